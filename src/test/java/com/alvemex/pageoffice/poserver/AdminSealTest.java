package com.alvemex.pageoffice.poserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 各项功能经 web.xml 所接的 AdminSeal，运行在嵌入式 Jetty 中，每个测试一个新的内存库。 */
class AdminSealTest {

	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2 };
	static Server server;
	static WebAppContext app;
	static int testNo;
	String base;
	String dbUrl;
	HttpClient client;

	@BeforeAll
	static void start() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@BeforeEach
	void newDatabaseAndSession() {
		dbUrl = "jdbc:h2:mem:seals" + (++testNo) + ";DB_CLOSE_DELAY=-1";
		app.setInitParameter("zoomseal-jdbc-url", dbUrl);
		base = server.getURI().toString();
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return client.send(request.build(), BodyHandlers.ofString(UTF_8));
	}

	HttpResponse<String> get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)));
	}

	HttpResponse<String> post(String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], UTF_8));
		}
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(form.substring(1))));
	}

	void signIn() throws Exception {
		assertEquals(302, post("loginseal.do", "TextUserName", "admin", "TextPassword", "123456").statusCode());
	}

	/** 如页面的上传表单：添加表单的输入编码两次带在地址中。 */
	String upload(String sealName, String fileName, String type, byte[] data) throws Exception {
		String query = "op=upload&sealName=" + twice(sealName) + "&singerName=" + twice("张三") + "&deptName=" + twice("财务部") + "&sealType=" + twice("公章");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"sealImage\"; filename=\"" + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(UTF_8));
		body.write(data);
		body.write("\r\n--XyZ--\r\n".getBytes(UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + "adminseal.do?" + query)).header("Content-Type", "multipart/form-data; boundary=XyZ")
				.POST(BodyPublishers.ofByteArray(body.toByteArray()))).body();
	}

	static String twice(String value) {
		return URLEncoder.encode(URLEncoder.encode(value, UTF_8), UTF_8);
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex);
		return m.group(1);
	}

	String addSeal(String sealName, String signerName, String deptName, String tmpPicPath) throws Exception {
		return post("adminseal.do?op=add", "txtSealName", sealName, "txtSignerName", signerName, "SelectSealType", "公章",
				"txtDeptName", deptName, "ipt_ImageType", "image/png", "ipt_TmpPicPath", tmpPicPath).body();
	}

	String uploadedPath() throws Exception {
		return find("name=\"ipt_TmpPicPath\" value=\"(~pic\\d+\\.tmp)\"", upload("印章", "seal.png", "image/png", PNG));
	}

	@Test
	void signIn_opensAdminPage_wrongPasswordShowsFormAgain() throws Exception {
		assertEquals("/loginseal.do", URI.create(get("adminseal.do").headers().firstValue("Location").get()).getPath());
		String wrong = post("loginseal.do", "TextUserName", "admin", "TextPassword", "654321").body();
		assertTrue(wrong.contains("alert('用户名或密码错误！ ')") && wrong.contains("name=\"TextPassword\""), wrong);
		HttpResponse<String> right = post("loginseal.do", "TextUserName", "Admin", "TextPassword", "123456");
		assertTrue(right.headers().firstValue("Location").get().endsWith("/adminseal.do"));
		assertTrue(get("adminseal.do").body().contains("欢迎您，admin"));
	}

	@Test
	void signOut_sendsAdminPageBackToSignIn() throws Exception {
		signIn();
		assertEquals(200, get("adminseal.do").statusCode());
		assertTrue(get("loginseal.do?op=exit").body().contains("name=\"TextUserName\""));
		assertEquals(302, get("adminseal.do").statusCode());
	}

	@Test
	void list_withoutSeals_saysSo() throws Exception {
		signIn();
		String page = get("adminseal.do").body();
		assertTrue(page.contains("无印章。") && page.contains("if (!false)"), page);
		assertFalse(page.contains("<%="), page);
	}

	@Test
	void upload_keepsFieldsAndPreviewReturnsTheImage() throws Exception {
		signIn();
		String page = upload("财务章 A+B% $1\\<i>", "seal.png", "image/png", PNG);
		assertTrue(page.contains("id=\"keepSealName\" value=\"财务章 A+B% $1\\&lt;i&gt;\"") && page.contains("id=\"keepSignerName\" value=\"张三\""), page);
		URI preview = URI.create(base + find("changeImgUrl\\('([^']+)'\\)", page));
		assertEquals(302, HttpClient.newHttpClient().send(HttpRequest.newBuilder(preview).build(), BodyHandlers.discarding()).statusCode());
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(preview).build(), BodyHandlers.ofByteArray());
		assertEquals("image/png", image.headers().firstValue("Content-Type").get());
		assertArrayEquals(PNG, image.body());
	}

	@Test
	void upload_rejectsNonImageNoFileAndTooLargeFile() throws Exception {
		signIn();
		assertTrue(upload("印章", "a.txt", "text/plain", "hello".getBytes(UTF_8)).contains("alert('请上传类型为“.bmp|.gif|.jpg|.png”的图片！\\r\\n请选择上传的图片！')"));
		assertTrue(upload("印章", "", "application/octet-stream", new byte[0]).contains("alert('请选择上传的图片！')"));
		assertTrue(upload("印章", "big.png", "image/png", new byte[2097153]).contains("alert('上传失败，失败原因：文件大小超过2048KB！"));
	}

	@Test
	void add_listsSealsNewestFirstAndReusesTheSigner() throws Exception {
		signIn();
		String path = uploadedPath();
		assertTrue(addSeal("财务章 $1\\<i>", "张三", "财务部", path).contains("alert('添加成功')"));
		String page = addSeal("合同章", "张三", "", path);
		String rows = find("(?s)<tr id=\"listHead\">.*?</tr>(.*)</table>", page);
		assertTrue(rows.matches("(?s).*合同章.*公章</td>\\s*<td[^>]*></td>\\s*<td[^>]*>已授权</td>\\s*<td[^>]*>张三</td>.*财务章.*公章</td>\\s*<td[^>]*>财务部</td>\\s*<td[^>]*>已授权</td>.*"), rows);
		assertTrue(rows.contains("value=\"data:image/jpg;base64,iVBORw0KGgoAAQI=\"") && rows.contains("财务章 $1\\&lt;i&gt;</a>"), rows);
		assertTrue(get("adminseal.do").body().contains("财务章 $1\\&lt;i&gt;</a>"));
		try (Connection conn = DriverManager.getConnection(dbUrl, "sa", ""); ResultSet rs = conn.createStatement().executeQuery("select count(*) from Users")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void add_refusesEmptyNameAndMissingImage() throws Exception {
		signIn();
		assertTrue(addSeal(" ", "张三", "", uploadedPath()).contains("alert('请输入印章名称！ ')"));
		assertTrue(addSeal("财务章", "张三", "", "").contains("alert('未获得图片信息，请重新上传！')"));
		assertTrue(addSeal("长".repeat(101), "张三", "", uploadedPath()).matches("(?s).*alert\\('印章添加失败，失败原因：[^'\r\n]+'\\);</script>.*"));
		assertTrue(get("adminseal.do").body().contains("无印章。"));
	}

	@Test
	void delete_removesTheSeal() throws Exception {
		signIn();
		String path = uploadedPath();
		addSeal("财务章", "张三", "", path);
		String id = find("op=delete&id=(\\d+)", addSeal("合同章", "张三", "", path));
		assertTrue(get("adminseal.do?op=delete&id=1$").body().contains("alert('印章删除失败，失败原因：For input string: \\u00221$\\u0022')"));
		String page = get("adminseal.do?op=delete&id=" + id).body();
		assertTrue(page.contains("alert('删除成功')") && page.contains("财务章"), page);
		assertFalse(page.contains("合同章"), page);
	}
}
