/*
 * Checked exception for an upload that breaks a rule, such as its size cap.
 */
package com.alvemex.pageoffice.poserver;

/** 上传的文件不合要求（如超过大小上限）。 */
public class UploadException extends Exception {

	public UploadException(String message) {
		super(message);
	}
}
