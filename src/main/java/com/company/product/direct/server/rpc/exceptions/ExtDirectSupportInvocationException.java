/*
 * Checked exception for a failure while invoking a remote method. Its constructors pass the
 * message, the cause and the suppression and stack-trace flags on to Exception; the no-argument
 * form leaves message and cause null.
 */
package com.company.product.direct.server.rpc.exceptions;

public class ExtDirectSupportInvocationException extends Exception {

    public ExtDirectSupportInvocationException() {
    }

    public ExtDirectSupportInvocationException(String message) {
        super(message);
    }

    public ExtDirectSupportInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtDirectSupportInvocationException(Throwable cause) {
        super(cause);
    }

    public ExtDirectSupportInvocationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
