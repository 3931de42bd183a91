/*
 * Plain holder for a new user's name, password and department; UserManager.add reads its
 * package-private fields when inserting.
 */
package com.alvemex.pageoffice.zoomseal;

/** 用户：印章的签章人。 */
public class User {

	String userName;
	String password;
	int deptID;
	String deptName;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDeptID(int deptID) {
		this.deptID = deptID;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
}
