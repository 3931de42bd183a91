/*
 * Plain data holder for one seal row. SealManager.getQueryCollection writes its package-private
 * fields when reading rows, and SealManager.add reads them when inserting. So id and granted come
 * only from the database, and the setters fill a new seal before add.
 */
package com.alvemex.pageoffice.zoomseal;

/** 电子印章：印章图片及其签章人、部门、类型和授权状态。 */
public class Seal {

	/**
	 * Stays 0 until the seal is read back from the database. add returns the new ID instead of
	 * setting it here.
	 */
	int id;
	String sealName;
	int signerID;
	String signerName;
	int deptID;
	/**
	 * Starts as an empty string, so a seal added without setDeptName stores "" rather than null.
	 */
	String deptName = "";
	byte[] sealImage;
	String sealImageType;
	String sealType;
	String authType;
	/**
	 * Set only from the Granted column when SealManager reads rows; getStatus turns it into the
	 * displayed text.
	 */
	boolean granted;

	public int getID() {
		return id;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public void setSignerID(int signerID) {
		this.signerID = signerID;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public void setDeptID(int deptID) {
		this.deptID = deptID;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public byte[] getSealImage() {
		return sealImage;
	}

	public void setSealImage(byte[] sealImage) {
		this.sealImage = sealImage;
	}

	public void setSealImageType(String sealImageType) {
		this.sealImageType = sealImageType;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	/** 授权状态：SealManager.Grant 之后为“已授权”。 */
	public String getStatus() {
		return granted ? "已授权" : "未授权";
	}
}
