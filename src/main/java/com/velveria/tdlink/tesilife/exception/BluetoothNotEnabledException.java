/*
 * Unchecked exception carrying a fixed message about Bluetooth not being enabled, so callers need
 * not declare it.
 */
package com.velveria.tdlink.tesilife.exception;

public class BluetoothNotEnabledException extends RuntimeException {

    private static final long serialVersionUID = 6451619776280639013L;

    public BluetoothNotEnabledException() {
        super("Bluetooth was not enalbed.");
    }
}
