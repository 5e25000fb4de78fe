/*
 * Unchecked exception with a fixed message signalling that no Internet connection is available.
 */
package com.velveria.tdlink.tesilife.exception;

public class NoInternetException extends RuntimeException {

    private static final long serialVersionUID = -4367686906003892334L;

    public NoInternetException() {
        super("No Internet Exception");
    }

}
