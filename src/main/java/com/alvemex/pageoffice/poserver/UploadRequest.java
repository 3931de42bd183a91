/*
 * Reads the files of a multipart/form-data request into memory through the container's Part API,
 * grouped by form field name. parse builds the instance and fills the map; getFieldNames and
 * getParts then read that map. Call them only on a non-null result from parse.
 */
package com.alvemex.pageoffice.poserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/** multipart/form-data 请求中上传的文件，按表单字段名分组；由容器的 Part 接口解析。 */
public class UploadRequest {

	/**
	 * LinkedHashMap keeps field names in the order each first appeared, and a field with several
	 * files keeps them in upload order.
	 */
	private Map<String, List<UploadPart>> fields = new LinkedHashMap<String, List<UploadPart>>();

	/** 取出请求中上传的文件；不是 multipart/form-data 请求时返回 null，文件超过 maxBytes 时抛出 UploadException。 */
	public static UploadRequest parse(HttpServletRequest request, int maxBytes) throws UploadException, IOException, ServletException {
		String type = request.getContentType();
		// A lowercased prefix test still matches when a boundary parameter follows or the case
		// differs. Any other request gives null rather than an empty result.
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
			return null;
		}
		UploadRequest upReq = new UploadRequest();
		for (Part part : request.getParts()) {
			String fileName = part.getSubmittedFileName();
			// A plain form field has no submitted file name, and a file input left empty sends an
			// empty one, so both are skipped.
			if (fileName == null || fileName.length() == 0) { // 不是文件，或未选择文件
				continue;
			}
			// The limit is inclusive. With maxBytes 2097152, a 2097152-byte part passes and a
			// 2097153-byte part throws with 2097152 / 1024 = 2048KB in the message. Integer
			// division drops any remainder, and throwing mid-loop discards the files already read.
			if (part.getSize() > maxBytes) {
				throw new UploadException("文件大小超过" + maxBytes / 1024 + "KB");
			}
			UploadPart upPart = new UploadPart();
			upPart.fileName = fileName;
			upPart.contentType = part.getContentType();
			// try-with-resources closes the part stream once the whole file has been copied into
			// memory.
			try (InputStream in = part.getInputStream()) {
				upPart.data = in.readAllBytes();
			}
			upReq.fields.computeIfAbsent(part.getName(), k -> new ArrayList<UploadPart>()).add(upPart);
		}
		return upReq;
	}

	/** 带有文件的表单字段名。 */
	public Enumeration<String> getFieldNames() {
		return Collections.enumeration(fields.keySet());
	}

	/**
	 * Only names given by getFieldNames have a list here. The array returned is a new copy of that
	 * list.
	 */
	public UploadPart[] getParts(String name) {
		return fields.get(name).toArray(new UploadPart[0]);
	}
}
