/*
 * Keeps per-thread call state: the CallMetadata of the call being handled and a nonce made on
 * first use. Both live in ThreadLocals, so a value set on one thread is not seen on another, and
 * the nonce stays on its thread until getNonceAndClear or clearNonce removes it.
 */
package com.company.product.direct.server.controller;

import java.security.SecureRandom;
import java.util.Base64;

public class CallContext {

    private static ThreadLocal<CallMetadata> contexts = new ThreadLocal<>();
    private static final ThreadLocal<String> nonceHolder = new ThreadLocal<>();

    public static CallMetadata getCallMetadata() {
        return contexts.get();
    }

    public static void setCallMetadata(CallMetadata cm) {
        contexts.set(cm);
    }

    /**
     * Returns the nonce of the current thread, creating a random URL-safe one
     * on first use.
     */
    public static String getNonce() {
        String nonce = nonceHolder.get();
        if (nonce == null) {
            SecureRandom secureRandom = new SecureRandom();
            Base64.Encoder base64Encoder = Base64.getUrlEncoder();
            byte[] nonceBytes = new byte[16];
            secureRandom.nextBytes(nonceBytes);
            // 16 random bytes encode to a 24-character URL-safe Base64 string, padding included.
            nonce = base64Encoder.encodeToString(nonceBytes);
            nonceHolder.set(nonce);
        }
        return nonce;
    }

    /**
     * Returns null if getNonce has not run on this thread since the last clear.
     */
    public static String getNonceAndClear() {
        String nonce = nonceHolder.get();
        clearNonce();
        return nonce;
    }

    protected static void clearNonce() {
        nonceHolder.remove();
    }

}
