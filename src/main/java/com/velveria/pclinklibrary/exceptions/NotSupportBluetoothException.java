/*
 * Unchecked exception thrown when the phone has no Bluetooth adapter, as when creating a
 * connection.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportBluetoothException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotSupportBluetoothException() {
        super();
    }

    public NotSupportBluetoothException(String message) {
        super(message);
    }
}
