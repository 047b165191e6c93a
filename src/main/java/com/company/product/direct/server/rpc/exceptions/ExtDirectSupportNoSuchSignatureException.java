/*
 * Checked exception raised by RemotingSupportService lookups; its constructors take a message, a
 * cause, or both, and pass them to Exception.
 */
package com.company.product.direct.server.rpc.exceptions;

public class ExtDirectSupportNoSuchSignatureException extends Exception {
    public ExtDirectSupportNoSuchSignatureException(String message) {
        super(message);
    }

    public ExtDirectSupportNoSuchSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtDirectSupportNoSuchSignatureException(Throwable cause) {
        super(cause);
    }
}
