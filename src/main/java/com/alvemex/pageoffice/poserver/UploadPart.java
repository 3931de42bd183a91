/*
 * Holds one uploaded file's name, content type and full bytes, filled in by UploadRequest.parse.
 */
package com.alvemex.pageoffice.poserver;

/** 上传的一个文件。 */
public class UploadPart {

	public String fileName;
	public String contentType;
	public byte[] data;
}
