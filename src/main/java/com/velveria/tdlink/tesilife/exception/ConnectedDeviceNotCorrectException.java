/*
 * Unchecked exception whose fixed message says the connected meter differs from the one chosen in
 * the setting function.
 */
package com.velveria.tdlink.tesilife.exception;

public class ConnectedDeviceNotCorrectException extends RuntimeException {

    private static final long serialVersionUID = 5046671185256764853L;

    public ConnectedDeviceNotCorrectException() {
        super("connected meter is not the same in setting function.");
    }
}
