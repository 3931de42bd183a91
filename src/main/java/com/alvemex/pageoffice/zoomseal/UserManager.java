/*
 * Looks up, adds and deletes rows in the Users table through SealManager.execute. Each call
 * therefore opens a fresh connection to the same database as the seals.
 */
package com.alvemex.pageoffice.zoomseal;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/** 用户库：签章人的查找、添加和删除，与印章同库。 */
public class UserManager {

	private HttpServletRequest request;

	public UserManager(HttpServletRequest request) {
		this.request = request;
	}

	/** 返回该用户名的用户 ID，没有时为 0。 */
	public int exists(String userName) throws SQLException {
		// execute returns the ID from the first matching row, or 0 when no row matches.
		return SealManager.execute(request, "select ID from Users where UserName = ?", userName);
	}

	/** 添加用户，返回新用户的 ID。 */
	public int add(User user) throws SQLException {
		// Values follow the column list order, and the value returned is the generated key of the
		// new row.
		return SealManager.execute(request, "insert into Users (UserName, Password, DeptID, DeptName) values (?, ?, ?, ?)",
				user.userName, user.password, user.deptID, user.deptName);
	}

	public void Delete(int id) throws SQLException {
		SealManager.execute(request, "delete from Users where ID = ?", id);
	}
}
