/*
 * Unchecked exception whose fixed message says one meter must be selected in the setting function
 * before importing.
 */
package com.velveria.tdlink.tesilife.exception;

public class NeedSelectMeterException extends RuntimeException {

    private static final long serialVersionUID = -6262437209123761970L;

    public NeedSelectMeterException() {
        super("need select one meter to import in setting function.");
    }
}
