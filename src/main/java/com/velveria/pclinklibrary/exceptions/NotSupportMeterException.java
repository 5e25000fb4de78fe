/*
 * Unchecked exception that may carry a message; methods need not declare it.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotSupportMeterException() {
        super();
    }

    public NotSupportMeterException(String message) {
        super(message);
    }
}
