/*
 * Unchecked exception, with or without a message; methods need not declare it.
 */
package com.velveria.pclinklibrary.exceptions;

public class MeterCmdWrongException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MeterCmdWrongException() {
        super();
    }

    public MeterCmdWrongException(String message) {
        super(message);
    }
}
