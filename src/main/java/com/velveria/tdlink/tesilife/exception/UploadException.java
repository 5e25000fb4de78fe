/*
 * Unchecked exception for a failed upload. Besides the message, it keeps the HTTP status code and
 * a result code string. Both are exposed through getters so callers can branch on them.
 */
package com.velveria.tdlink.tesilife.exception;

public class UploadException extends RuntimeException {

    private static final long serialVersionUID = 9161189939238995313L;
    private int mHttpResponseStatusCode;
    private String mResponseResultCode;

    public UploadException(String errorMessage, int httpResponseStatusCode,
                           String responseResultCode) {
        super(errorMessage);
        mHttpResponseStatusCode = httpResponseStatusCode;
        mResponseResultCode = responseResultCode;
    }

    public int getHttpResponseStatusCode() {
        return mHttpResponseStatusCode;
    }

    public String getResponseResultCode() {
        return mResponseResultCode;
    }

}
