/*
 * Stores seals in an H2 database whose JDBC URL is the servlet context's zoomseal-jdbc-url init
 * parameter, and through execute also serves UserManager. Every operation opens its own connection
 * through connect, which runs the schema script first, and closes it when done. Nothing is shared
 * between calls, and no transaction spans two calls. The request given at construction is used
 * only to reach that context parameter.
 */
package com.alvemex.pageoffice.zoomseal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** 印章库：印章的添加、授权、查询和删除，存于 web.xml 的 zoomseal-jdbc-url 所指的 H2 数据库。 */
public class SealManager {

	private HttpServletRequest request;

	public SealManager(HttpServletRequest request) {
		this.request = request;
	}

	/** 打开印章库，缺表时按 zoomseal.sql 建表。 */
	static Connection connect(HttpServletRequest request) throws SQLException {
		// Loads the H2 driver so DriverManager can resolve the jdbc:h2 URL.
		org.h2.Driver.load();
		Connection conn = DriverManager.getConnection(request.getServletContext().getInitParameter("zoomseal-jdbc-url"), "sa", "");
		try (Statement st = conn.createStatement()) {
			// The script runs on every connect, not only the first.
			st.execute("runscript from 'classpath:/com/alvemex/pageoffice/zoomseal/zoomseal.sql'");
		} catch (SQLException ex) {
			// Closes the connection before rethrowing, so a failed script does not leave it open.
			conn.close();
			throw ex;
		}
		return conn;
	}

	/** 执行带参数的 SQL：select 返回首行首列（无行为 0），insert 返回新行的 ID，其余返回 0。 */
	static int execute(HttpServletRequest request, String sql, Object... values) throws SQLException {
		// RETURN_GENERATED_KEYS lets the same statement hand back the new ID when the SQL is an
		// insert.
		try (Connection conn = connect(request); PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are 1-based, so values[0] fills the first placeholder.
				ps.setObject(i + 1, values[i]);
			}
			// execute returns true only when the SQL yields a result set, as a select does;
			// otherwise the generated keys are read. For example, exists(5) reads the count from
			// the select's first column. Grant's update gives no key row, so rs.next() is false
			// and 0 comes back.
			ResultSet rs = ps.execute() ? ps.getResultSet() : ps.getGeneratedKeys();
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/** 添加印章，返回新印章的 ID。 */
	public int add(Seal seal) throws SQLException {
		// Values follow the order of the column list, so reordering one side alone puts values in
		// the wrong columns. Granted is not set here.
		return execute(request, "insert into Seals (SealName, SignerID, SignerName, DeptID, DeptName, SealImage, SealImageType, SealType, AuthType) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				seal.sealName, seal.signerID, seal.signerName, seal.deptID, seal.deptName, seal.sealImage, seal.sealImageType, seal.sealType, seal.authType);
	}

	/** 把印章授权给它的签章人。 */
	public void Grant(int sealID) throws SQLException {
		execute(request, "update Seals set Granted = true where ID = ?", sealID);
	}

	public boolean exists(int id) throws SQLException {
		// count(*) always returns exactly one row, so the result is the number of matching seals.
		return execute(request, "select count(*) from Seals where ID = ?", id) > 0;
	}

	public void Delete(int id) throws SQLException {
		execute(request, "delete from Seals where ID = ?", id);
	}

	/** 查询印章：strSql 接在 select * from Seals 之后，如 " order by ID desc"。 */
	public List<Seal> getQueryCollection(String strSql) throws SQLException {
		List<Seal> col = new ArrayList<Seal>();
		// strSql is appended directly, so it must be empty or begin with a space. An empty string
		// lists every seal with no ordering.
		try (Connection conn = connect(request); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from Seals" + strSql)) {
			while (rs.next()) {
				Seal seal = new Seal();
				seal.id = rs.getInt("ID");
				seal.sealName = rs.getString("SealName");
				seal.signerID = rs.getInt("SignerID");
				seal.signerName = rs.getString("SignerName");
				seal.deptID = rs.getInt("DeptID");
				seal.deptName = rs.getString("DeptName");
				seal.sealImage = rs.getBytes("SealImage");
				seal.sealImageType = rs.getString("SealImageType");
				seal.sealType = rs.getString("SealType");
				seal.authType = rs.getString("AuthType");
				seal.granted = rs.getBoolean("Granted");
				col.add(seal);
			}
		}
		return col;
	}
}
