/*
 * Unchecked exception, with or without a message; callers need not declare it.
 */
package com.velveria.pclinklibrary.exceptions;

public class ExceedRetryTimesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExceedRetryTimesException() {
        super();
    }

    public ExceedRetryTimesException(String message) {
        super(message);
    }
}
