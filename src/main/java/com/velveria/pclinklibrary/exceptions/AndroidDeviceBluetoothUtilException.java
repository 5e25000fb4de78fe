/*
 * Unchecked exception thrown when there is no Bluetooth adapter or a device address is not valid.
 */
package com.velveria.pclinklibrary.exceptions;

public class AndroidDeviceBluetoothUtilException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AndroidDeviceBluetoothUtilException() {
        super();
    }

    public AndroidDeviceBluetoothUtilException(String message) {
        super(message);
    }
}
