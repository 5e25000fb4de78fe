/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package com.velveria.pclinklibrary.exceptions;

public class CommunicationTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommunicationTimeoutException() {
        super();
    }

    public CommunicationTimeoutException(String message) {
        super(message);
    }
}
