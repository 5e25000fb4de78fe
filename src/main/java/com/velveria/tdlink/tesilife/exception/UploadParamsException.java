/*
 * Unchecked exception with a fixed message that carries a TDLinkEnum.UploadParamErrorCode. Callers
 * read it through getErrorCode to tell which upload parameter problem occurred.
 */
package com.velveria.tdlink.tesilife.exception;

import com.velveria.tdlink.tesilife.constant.TDLinkEnum;

public class UploadParamsException extends RuntimeException{

	private static final long serialVersionUID = -6154959608717839835L;
	private TDLinkEnum.UploadParamErrorCode mErrorCode;

	public UploadParamsException(TDLinkEnum.UploadParamErrorCode errorCode) {
		super("Upload Params Error Exception");
		mErrorCode=errorCode;
	}
	
	public TDLinkEnum.UploadParamErrorCode getErrorCode(){
		return mErrorCode;
	}

}
