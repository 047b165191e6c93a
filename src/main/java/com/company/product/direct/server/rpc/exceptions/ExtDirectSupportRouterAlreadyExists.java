/*
 * Checked exception; the no-argument constructor leaves the message and cause null, and the other
 * constructors pass them on to Exception.
 */
package com.company.product.direct.server.rpc.exceptions;

public class ExtDirectSupportRouterAlreadyExists extends Exception {
    public ExtDirectSupportRouterAlreadyExists() {
    }

    public ExtDirectSupportRouterAlreadyExists(String message) {
        super(message);
    }

    public ExtDirectSupportRouterAlreadyExists(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtDirectSupportRouterAlreadyExists(Throwable cause) {
        super(cause);
    }
}
