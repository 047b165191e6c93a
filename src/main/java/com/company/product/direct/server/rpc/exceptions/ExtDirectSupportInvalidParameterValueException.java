/*
 * Checked exception for a parameter value that is not valid; its constructors take a message, a
 * cause, or both, and pass them to Exception.
 */
package com.company.product.direct.server.rpc.exceptions;

public class ExtDirectSupportInvalidParameterValueException extends Exception {
    public ExtDirectSupportInvalidParameterValueException(String message) {
        super(message);
    }

    public ExtDirectSupportInvalidParameterValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExtDirectSupportInvalidParameterValueException(Throwable cause) {
        super(cause);
    }
}
