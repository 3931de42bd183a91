/*
 * Serves a seal-administration web page and its login page from one servlet, and picks the branch
 * by the suffix of the request URL. The session attribute ZSUserName acts as the login marker: a
 * correct POST to loginseal.do sets it, every other page checks it first, and op=exit clears it.
 * Seal creation takes two round trips. An upload POST writes the image to a temporary file and
 * renders that file's bare name and content type back into the form. A later add POST reads those
 * values back, loads the file from java.io.tmpdir and stores the seal through SealManager. Pages
 * are built from the class resources loginseal.dat and adminseal.dat by replacing their <%=...%>
 * placeholders.
 */
package com.alvemex.pageoffice.poserver;

import com.alvemex.pageoffice.zoomseal.Seal;
import com.alvemex.pageoffice.zoomseal.SealManager;
import com.alvemex.pageoffice.zoomseal.User;
import com.alvemex.pageoffice.zoomseal.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminSeal extends HttpServlet {

	/**
	 * Charset used for request and response text. It is re-read at the start of every doPost and
	 * doGet from the adminseal-charset context parameter, and is UTF-8 when that parameter is
	 * absent, so the field holds whatever the latest request set.
	 */
	private String charset = "";
	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * URLs ending in /loginseal.do are treated as login submissions. Every other URL is an
	 * admin-page post, which may carry op=upload or op=add before the admin template is rendered
	 * again.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String strRequestURL = request.getRequestURL().toString();
		charset = request.getSession().getServletContext().getInitParameter("adminseal-charset");
    if(charset == null)
    {
	    charset = "UTF-8";
    }
		// Must run before the first getParameter call, otherwise the form fields would already
		// have been decoded with the container's default encoding.
		request.setCharacterEncoding(charset);  //解决POST中文乱码问题
		if (strRequestURL.endsWith("/loginseal.do")) {
			String uname = request.getParameter("TextUserName");
			String upassword = request.getParameter("TextPassword");
			response.setCharacterEncoding(charset);
			
			//获取admin权限的登录密码
			String pwd = request.getSession().getServletContext().getInitParameter("adminseal-password");
      if(pwd == null)
      {
    	  pwd = "123456";
      }
      
			// The user name is compared without regard to case, so ADMIN also matches, but the
			// password must match exactly.
			if (uname != null && uname.equalsIgnoreCase("admin") && upassword != null && upassword.equals(pwd)) {

				// Any non-empty value here counts as logged in for the other branches, and the
				// value is later shown through the <%=userName %> placeholder.
				request.getSession().setAttribute("ZSUserName", "admin");  //向会话中写入变量ZSUserName
				response.sendRedirect("adminseal.do");  //重定向到印章管理页面
				return;
			} else {
				// The alert script is written first, and the login template is then appended to
				// the same writer, so the browser shows the form again under the message.
				response.getWriter().write("<script language=\"javascript\" type=\"text/javascript\"> alert('用户名或密码错误！ ');</script>");
				String strText = "";
				Reader objReader = null;
				InputStream templateStream = null;
				StringWriter out = new StringWriter();
				char[] buffer = new char[1024];
				int n = 0;
				try {
					// The template is always decoded as UTF-8, whatever the configured charset,
					// and copied into the StringWriter in chunks of up to 1024 characters.
					templateStream = this.getClass().getResourceAsStream("loginseal.dat");
					objReader = new InputStreamReader(templateStream, "utf-8");
					while ((n = objReader.read(buffer)) > 0) {
						for (int i = 0; i < n; i++) {
							out.write(buffer[i]);
						}
					}
					objReader.close();
					strText = out.toString();
					// Drops the first two characters of the resource text; every template load in
					// this class does the same before using it.
					strText = strText.substring(2);
					// Makes the page's declared content type match the response encoding; with
					// adminseal-charset set to GBK, "text/html; charset=UTF-8" becomes "text/html;
					// charset=GBK".
					strText = strText.replace("text/html; charset=UTF-8", "text/html; charset=" + charset);
				} catch (Exception ex) {

				} finally {
					try {
						out.close();
						templateStream.close();
					} catch (IOException ex1) {
					}
				}
				// If reading the template failed, the exception was swallowed and strText is still
				// empty, so only the alert script reaches the client.
				PrintWriter printWriter = response.getWriter();
				printWriter.print(strText);
				printWriter.close();
			}
		} else {
			response.setCharacterEncoding(charset);
			String strText = "";
			Reader objReader = null;
			InputStream templateStream = null;
			StringWriter out = new StringWriter();
			char[] buffer = new char[1024];
			int n = 0;
			try {
				// The admin template is read before the login check; when the check fails, the
				// redirect below discards the text.
				templateStream = this.getClass().getResourceAsStream("adminseal.dat");
				objReader = new InputStreamReader(templateStream, "utf-8");
				while ((n = objReader.read(buffer)) > 0) {
					for (int i = 0; i < n; i++) {
						out.write(buffer[i]);
					}
				}
				objReader.close();
				strText = out.toString();
				strText = strText.substring(2);
				strText = strText.replace("text/html; charset=UTF-8", "text/html; charset=" + charset);
			} catch (Exception ex) {

			} finally {
				try {
					out.close();
					templateStream.close();
				} catch (IOException ex1) {
				}
			}

			// Only a session that went through a successful login has this attribute; everyone
			// else is sent to the login page.
			Object obj = request.getSession().getAttribute("ZSUserName");
			if (obj == null || obj.toString().length() <= 0) {
				response.sendRedirect("loginseal.do"); // 未登录，重定向到登录页
				return;
			}
			// The form values gathered below are echoed into the template so the add form keeps
			// them. Upload and add outcomes are held in separate strings and turned into a single
			// script further down.
			String sealName = "";
			String signerName = "";
			String sealType = "";
			String deptName = "";
			String strImageType = "";
			String strTmpPicPath = "";
			int ImageLength = 0;
			boolean flag = true;
			String errMsg = "";
			String strUploadMsg = "";
			String strUploadRes = "";
			String strAddErr = "";
			String strAddRes = "";
			StringBuffer sb = new StringBuffer();
			Seal mySeal = null;

			// Both managers are built from the current request and are used only within this call.
			SealManager zSealManage = new SealManager(request);
			UserManager zUserManage = new UserManager(request);
			String act = request.getParameter("op");
			if (act != null && act.trim().equalsIgnoreCase("upload")) // 上传图片请求
			{
				// These values arrive in the query string, URL-encoded, and are decoded as UTF-8.
				// signerName is read from the parameter named singerName.
				sealName = java.net.URLDecoder.decode(request.getParameter("sealName"), "UTF-8");
				signerName = java.net.URLDecoder.decode(request.getParameter("singerName"), "UTF-8");
				deptName = java.net.URLDecoder.decode(request.getParameter("deptName"), "UTF-8");
				sealType = java.net.URLDecoder.decode(request.getParameter("sealType"), "UTF-8");
				strImageType = "";

				try {

					// A null result makes the method return after rendering the admin page through
					// doGet, so the GET path produces the response for that request.
					UploadRequest upReq = UploadRequest.parse(request,2097152);
					if(upReq == null)
        	{
            errMsg = "上传失败！请确认页面中表单的编码为 multipart/form-data 形式。 如确认，可能你的浏览器不支持此编码方式。";
            doGet(request,response);
            return;
        	}
					// Every part of every field is written to its own new temp file. strTmpPicPath
					// keeps only the name of the last file written, and that name is what the form
					// carries on to the add step.
					Enumeration names = upReq.getFieldNames();
					while (names.hasMoreElements()) {
						String name = (String) names.nextElement();
						UploadPart[] uploadParts = upReq.getParts(name);
						for (int j = 0; j < uploadParts.length; j++) {
							String pictureFilename = uploadParts[j].fileName; // 取得原上传文件名						
              File f;
              // With a null suffix, createTempFile uses ".tmp" in the default temp directory,
              // which is java.io.tmpdir. Only the bare file name is kept, because later steps
              // rebuild the full path from java.io.tmpdir.
              f= File.createTempFile("~pic",null);      //创建临时文件获得一个可靠、唯一的文件名。
							BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(f));
							output.write(uploadParts[j].data);
							output.close();
							strTmpPicPath= f.getName();
							int dotIndex = pictureFilename.lastIndexOf(".");
							// 验证文件的类型
							String contenttype = uploadParts[j].contentType;
							// A part counts as an image when its content type contains "image/"
							// anywhere. Any other part adds a message; its \r\n reaches the
							// browser as an escape inside the JavaScript alert string, so the
							// alert shows a line break.
							if(contenttype.indexOf("image/")>=0){
                ImageLength=(uploadParts[j].data).length;  //获得上传的图片大小
                strImageType = contenttype;
                strUploadRes = "上传成功！";
	        	  }
	        	  else{
	        	    errMsg += "请上传类型为“.bmp|.gif|.jpg|.png”的图片！\\r\\n";}                                                                             
						}
					}

				} catch (UploadException ex) {
					// Double quotes in the exception text are swapped for a full-width quote
					// before the text is placed inside the alert script.
					errMsg +="上传失败，失败原因："+ex.getMessage().replaceAll("\"", "”")+"！";
				}

				// Example: if the only part is a PDF, errMsg already holds the type message and
				// strImageType is still empty, so the "select an image" message is appended as
				// well.
				if ((errMsg.trim().length() == 0 && ImageLength == 0)||strImageType.equals("")) { //未上传图片
					errMsg += "请选择上传的图片！"; 
				}
				// Upload errors are moved out of errMsg so that the later generic-alert step does
				// not show them a second time.
				if (errMsg.trim().length() > 0) {
					strUploadMsg = errMsg;   //错误信息放置到上传格子
					errMsg = "";
				} 					
			}

			// The image type and temp file name come from hidden inputs that the earlier upload
			// response filled in.
			if (act != null && act.trim().equalsIgnoreCase("add")) // 添加提交
			{
				sealName = request.getParameter("txtSealName");
				signerName = request.getParameter("txtSignerName");
				sealType = request.getParameter("SelectSealType");
				deptName = request.getParameter("txtDeptName");
				strImageType = request.getParameter("ipt_ImageType");            //要保存的印章图片类型
		    strTmpPicPath = request.getParameter("ipt_TmpPicPath");             //要保存的临时文件名	        			     		

				if (request.getParameter("txtSealName") == null || request.getParameter("txtSealName").trim().length() == 0) {
					errMsg = "请输入印章名称！ ";
				}
		    if (request.getParameter("txtSignerName") == null || request.getParameter("txtSignerName").trim().length() == 0 ) {
					errMsg += "请输入签章人姓名！";
				}			
				if (strTmpPicPath.equals("") || strImageType.equals("")) {  //未获得上传的图片信息
					errMsg += "未获得图片信息，请重新上传！";
				}				
				if (errMsg.length() == 0) {
					String sealName1 = request.getParameter("txtSealName").trim();
					String signerName1 = request.getParameter("txtSignerName").trim();
					String deptName1 = request.getParameter("txtDeptName").trim();
					String sealType1 = request.getParameter("SelectSealType");
					String authType1 = "密码";
					// Only the last name element of the posted path is kept and joined to
					// java.io.tmpdir, so the file read is the one that the upload step wrote under
					// that name.
					FileInputStream pictureInput=new FileInputStream(System.getProperty("java.io.tmpdir") + "/" + new File(strTmpPicPath).getName());
          // The buffer is sized from available() and filled by a single read call.
          byte[] sealImage=new byte[pictureInput.available()];
					pictureInput.read(sealImage);				
					pictureInput.close();
					int signerID = 0;
					Boolean bIsNewUser = false;
					mySeal = new Seal();
					
					try {

						// A result of zero or less means no user has this name. A new user is then
						// created with department ID 1 and a fixed initial password, and
						// bIsNewUser records that it was created in this request.
						signerID = zUserManage.exists(signerName1);
						if (signerID <= 0) { //不存在这个用户，则创建用户
							User signer = new User();
							signer.setDeptID(1);
							if (deptName1.length() > 0)
								signer.setDeptName(deptName1);
							signer.setPassword("111111");
							signer.setUserName(signerName1);
							signerID = zUserManage.add(signer);	
							if (signerID > 0) {
								bIsNewUser = true;
							} else {
								bIsNewUser = false;
								errMsg += "用户添加失败！";
							}
						}

			  		// Every seal saved here gets department ID 1 and the fixed auth type set
			  		// above; the department name is set only when one was entered.
			  		mySeal.setSealName(sealName1);
						mySeal.setSignerID(signerID);
						mySeal.setSignerName(signerName1);
						mySeal.setDeptID(1);
						if (deptName1.length() > 0)
							mySeal.setDeptName(deptName1);

						mySeal.setSealImage(sealImage);
						mySeal.setSealImageType(strImageType);
						mySeal.setSealType(sealType1);
						mySeal.setAuthType(authType1);

						// A positive ID means the seal was stored, and Grant is then called for
						// that ID. On failure, a user created in this same request is deleted, so
						// a failed add does not leave a new signer behind.
						int nSealID = zSealManage.add(mySeal);
						if (nSealID > 0) { //新增印章成功
							zSealManage.Grant(nSealID);
							strImageType = "";
							strAddRes = "印章添加成功！";
						} else {
							errMsg += "用户添加失败！";
							if (bIsNewUser) {
								zUserManage.Delete(signerID);
							}
						}
					} catch (Exception ex) {
						// jsEncode is needed because this text is later placed inside a
						// single-quoted alert('...') string.
						errMsg += "印章添加失败，失败原因：" + jsEncode(ex.getMessage());
						System.out.println(errMsg);
					}
				}
				if (errMsg.trim().length() > 0) {
					strAddErr = errMsg;   //错误信息放置到印章添加格子
					errMsg = "";
				} 
			}

			// Each of the following checks replaces errMsg, so the last match wins: add success,
			// then add error, then upload success, then upload error, then the generic alert.
			// Example: an upload with one image part and one text part sets both strUploadMsg and
			// strUploadRes, and the changeImgUrl script wins.
			if (errMsg.trim().length() > 0) {
				errMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('" + errMsg + "');</script>";
			}		
			

			if(strUploadMsg.length() >0) {
				errMsg= "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();alert('"+ strUploadMsg +"');</script>";
			} 
			
			if(strUploadRes.trim().length() >0) {
				double r = Math.random();					
				// The random rnd value makes each image URL different so the browser fetches it
				// again. imgtype and imgpath are URL-encoded and are handled by the sealimage.do
				// branch of doGet.
				errMsg= "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();changeImgUrl('sealimage.do?imgtype="+ java.net.URLEncoder.encode(strImageType,"UTF-8") + "&rnd="+r+"&imgpath="+java.net.URLEncoder.encode(strTmpPicPath,"UTF-8")+"');</script>";
			} 			
			
			if(strAddErr.length() >0) {
				errMsg= "<script language=\"javascript\" type=\"text/javascript\">ShowAdd();setParamToInput();alert('"+ strAddErr +"');</script>";
			} 
			
			if(strAddRes.trim().length() >0) {
				errMsg= "<script language=\"javascript\" type=\"text/javascript\">ShowList();clearContent();alert('添加成功');</script>";
			} 
			 
             //显示条目内容
			List col;
			try {
				// Lists every seal, newest ID first. Each row carries the seal image as a base64
				// data URI in a hidden input whose ID ends with the seal ID, and it has a delete
				// link that sends a GET with op=delete.
				col = zSealManage.getQueryCollection(" order by ID desc");
				if (col.size() > 0) {
					flag = true;
					for (int j = 0; j < col.size(); j++) {
						sb.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + ((Seal) col.get(j)).getID() + "</td>\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
										+ "<a href=\"javascript:void(0);\" style=\"color:#3366CC;\" onclick=\"showSealImg(this,"+((Seal) col.get(j)).getID()+")\">"
										+ htmlEncode(((Seal) col.get(j)).getSealName())+"</a>");
						sb.append("<input type=\"hidden\" id=\"ipt_sealImgCode_"+ ((Seal) col.get(j)).getID()+"\" ");
						sb.append("value=\"data:image/jpg;base64,"+ Base64.getEncoder().encodeToString(((Seal) col.get(j)).getSealImage()) + "\" /></td>\r\n");
						sb.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + htmlEncode(((Seal) col.get(j)).getSealType()) + "</td>\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + htmlEncode(((Seal) col.get(j)).getDeptName()) + "</td>\r\n");
						sb.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + ((Seal) col.get(j)).getStatus() + "</td>\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + htmlEncode(((Seal) col.get(j)).getSignerName()) + "</td>\r\n");
						String del = "<a href=\"adminseal.do?op=delete&id="+ ((Seal) col.get(j)).getID() + "\" onclick=\"if(confirm('你确认要删除编号为“" + ((Seal) col.get(j)).getID() + "”的印章吗？')) return true; return false;\" style=\"color:#3366CC\">删除</a>";
						sb.append("<td style=\"text-align: center; height: 32px; color:#3366CC; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + del + "</td>\r\n");
						sb.append("</tr>\r\n");
					}
				} else {
					// flag is false only when no seals exist; it reaches the page through the
					// <%=flg %> placeholder.
					flag = false;
          sb.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
					sb.append("<td colspan='7' style='text-align: center; color: #666666'> 无印章。</td>");
					sb.append("</tr>\r\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String tableStringRows = sb.toString();

			// The pattern gives year/month/day followed by the full weekday name, formatted in the
			// JVM's default locale.
			SimpleDateFormat sim = new SimpleDateFormat("yyyy/MM/dd/EEEE");
			String date1 = sim.format(new java.util.Date());

			// replaceFirst treats each placeholder as a regex and swaps only its first occurrence.
			// quoteReplacement keeps $ and \ in the inserted text literal; it is used for the
			// table, the script and the form values, but not for the user name or the date.
			String res = strText.replaceFirst("<%=userName %>", obj.toString());
			res = res.replaceFirst("<%=strNowDate %>", date1);
			res = res.replaceFirst("<%=flg %>", String.valueOf(flag));
			res = res.replaceFirst("<%=strTableRows %>", java.util.regex.Matcher.quoteReplacement(tableStringRows));
			res = res.replaceFirst("<%=errMsg %>", java.util.regex.Matcher.quoteReplacement(errMsg));
			
			// Form values are HTML-escaped first and then quoted for the regex replacement, so
			// characters such as & or $ show up as typed.
			res = res.replaceFirst("<%=strSealType %>", java.util.regex.Matcher.quoteReplacement(htmlEncode(sealType)));
			res = res.replaceFirst("<%=strSealName %>", java.util.regex.Matcher.quoteReplacement(htmlEncode(sealName)));
			res = res.replaceFirst("<%=strSignerName %>", java.util.regex.Matcher.quoteReplacement(htmlEncode(signerName)));
			res = res.replaceFirst("<%=strDeptName %>", java.util.regex.Matcher.quoteReplacement(htmlEncode(deptName)));
			res = res.replaceFirst("<%=strImageType %>", java.util.regex.Matcher.quoteReplacement(htmlEncode(strImageType)));
			res = res.replaceFirst("<%=strTmpPicPath %>", java.util.regex.Matcher.quoteReplacement(htmlEncode(strTmpPicPath)));

			PrintWriter printWriter = response.getWriter();
			printWriter.print(res);
			printWriter.close();
		}

	}

	/**
	 * Serves the temporary seal image for sealimage.do, the login page for loginseal.do and the
	 * admin page for every other URL. doPost also calls it when an upload body cannot be parsed.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String strRequestURL = request.getRequestURL().toString();
		charset = request.getSession().getServletContext().getInitParameter("adminseal-charset");
    if(charset == null)
    {
	  charset = "UTF-8";
    }
		if (strRequestURL.endsWith("/sealimage.do")) { // 返回上传的临时图片

			// The image is returned only to a logged-in session; everyone else is redirected to
			// the login page.
			Object obj = request.getSession().getAttribute("ZSUserName");
			if (obj == null || obj.toString().length() <= 0) {
				response.sendRedirect("loginseal.do"); // 未登录，重定向到登录页
				return;
			}
			// 只取文件名部分，限定在临时目录内
			String tmpPicPath = new File(java.net.URLDecoder.decode(request.getParameter("imgpath"),"UTF-8")).getName();
			String tmpFile = System.getProperty("java.io.tmpdir") + "/" + tmpPicPath;
	    FileInputStream pictureInput2=new FileInputStream(tmpFile);
			
      byte[] sealImage=new byte[pictureInput2.available()];
	    pictureInput2.read(sealImage);
	    pictureInput2.close();
			//返回前端Image
			response.reset();
			// The imgtype parameter supplies both the content type and the text after "down." in
			// the download file name.
			response.setContentType(request.getParameter("imgtype").toString());
			response.setHeader("Content-Disposition", "attachment; filename=down."+ request.getParameter("imgtype").toString());
			response.setContentLength(sealImage.length);
			OutputStream output = response.getOutputStream();
			output.write(sealImage);
			output.flush();
			output.close();

		} else if (strRequestURL.endsWith("/loginseal.do")) {
			
			
			String strAct = request.getParameter("op");
			// op=exit removes the login marker, and the login page is then shown as for a plain
			// GET.
			if (strAct != null && strAct.equalsIgnoreCase("exit")) {
				request.getSession().setAttribute("ZSUserName", null);  //退出登录，清除会话中的变量ZSUserName
			}
			response.setCharacterEncoding(charset);
			String strText = "";
			Reader objReader = null;
			InputStream templateStream = null;
			StringWriter out = new StringWriter();
			char[] buffer = new char[1024];
			int n = 0;
			try {
				templateStream = this.getClass().getResourceAsStream("loginseal.dat");
				objReader = new InputStreamReader(templateStream, "utf-8");
				while ((n = objReader.read(buffer)) > 0) {
					for (int i = 0; i < n; i++) {
						out.write(buffer[i]);
					}
				}
				objReader.close();
				strText = out.toString();
				strText = strText.substring(2);
				strText = strText.replace("text/html; charset=UTF-8", "text/html; charset=" + charset);
			} catch (Exception ex) {

			} finally {
				try {
					out.close();
					templateStream.close();
				} catch (IOException ex1) {
				}
			}
			PrintWriter printWriter = response.getWriter();
			printWriter.print(strText);
			printWriter.close();

		} else {
			response.setCharacterEncoding(charset);
			String strText = "";
			Reader objReader = null;
			InputStream templateStream = null;
			StringWriter out = new StringWriter();
			char[] buffer = new char[1024];
			int n = 0;
			try {
				templateStream = this.getClass().getResourceAsStream("adminseal.dat");
				objReader = new InputStreamReader(templateStream, "utf-8");
				while ((n = objReader.read(buffer)) > 0) {
					for (int i = 0; i < n; i++) {
						out.write(buffer[i]);
					}
				}
				objReader.close();
				strText = out.toString();
				strText = strText.substring(2);
				strText = strText.replace("text/html; charset=UTF-8", "text/html; charset=" + charset);
			} catch (Exception ex) {

			} finally {
				try {
					out.close();
					templateStream.close();
				} catch (IOException ex1) {
				}
			}
			Object obj = request.getSession().getAttribute("ZSUserName");
			if (obj == null || obj.toString().length() <= 0) {
				response.sendRedirect("loginseal.do"); // 未登录，重定向到登录页
				return;
			}
			String sealName = "";
			String signerName = "";
			String sealType = "";
			String deptName = ""; 
			String imgType = "";
			String picPath = "";
			boolean flag = true;
			String errMsg = "";
			String delRes = "";
			StringBuffer sb = new StringBuffer();
			SealManager zSealManage = new SealManager(request);
			String act = request.getParameter("op");

			// Deletion happens only when the ID exists. Example: id=abc makes parseInt throw, and
			// the message becomes an alert; a missing or blank id does nothing.
			if (act != null && act.equalsIgnoreCase("delete")) { // 删除请求
				String id_str = request.getParameter("id");
				if (id_str != null && id_str.trim().length() > 0) {
					try {
						int id = Integer.parseInt(id_str);
						if (zSealManage.exists(id) == true) {
							zSealManage.Delete(id);
							delRes = "印章删除成功";
						}
					} catch (Exception e) {
						errMsg = "印章删除失败，失败原因：" + jsEncode(e.getMessage());
					}
				}
			}

			if (errMsg.trim().length() > 0) {
				errMsg = "<script language=\"javascript\" type=\"text/javascript\">alert('" + errMsg + "');</script>";
			}
			
			// A successful delete replaces any error script with one that shows the list and
			// confirms the deletion.
			if(delRes.trim().length() >0){
				errMsg = "<script language=\"javascript\" type=\"text/javascript\">ShowList();alert('删除成功');</script>";
			} 

			List col;
			try {
				col = zSealManage.getQueryCollection(" order by ID desc");
				if (col.size() > 0) {
					flag = true;
					for (int j = 0; j < col.size(); j++) {
						sb.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + ((Seal) col.get(j)).getID() + "</td>\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">"
										+ "<a href=\"javascript:void(0);\" style=\"color:#3366CC;\" onclick=\"showSealImg(this,"+((Seal) col.get(j)).getID()+")\">"
										+ htmlEncode(((Seal) col.get(j)).getSealName())+"</a>");
						sb.append("<input type=\"hidden\" id=\"ipt_sealImgCode_"+ ((Seal) col.get(j)).getID()+"\" ");
						sb.append("value=\"data:image/jpg;base64,"+ Base64.getEncoder().encodeToString(((Seal) col.get(j)).getSealImage()) + "\" /></td>\r\n");
						sb.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + htmlEncode(((Seal) col.get(j)).getSealType()) + "</td>\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + htmlEncode(((Seal) col.get(j)).getDeptName()) + "</td>\r\n");
						sb.append("<td style=\"text-align: center; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + ((Seal) col.get(j)).getStatus() + "</td>\r\n");
						sb.append("<td style=\"text-align: left; height: 32px; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + htmlEncode(((Seal) col.get(j)).getSignerName()) + "</td>\r\n");
						String del = "<a href=\"adminseal.do?op=delete&id="+ ((Seal) col.get(j)).getID() + "\" onclick=\"if(confirm('你确认要删除编号为“" + ((Seal) col.get(j)).getID()+ "”的印章吗？')) return true; return false;\" style=\"color:#3366CC\">删除</a>";
						sb.append("<td style=\"text-align: center; height: 32px; color:#3366CC; border-color: #A4C8DE; border-width: 1px; border-style: solid;\">" + del + "</td>\r\n");
						sb.append("</tr>\r\n");
					}
				} else {
					flag = false;
          sb.append("<tr style=\"color: #000066; height: 25px; border-color: #A4C8DE; border-width: 1px; border-style: solid; height: 32px; color:#666666\">\r\n");
					sb.append("<td colspan='7' style='text-align: center; color: #666666'> 无印章。</td>");
					sb.append("</tr>\r\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String tableStringRows = sb.toString();

			SimpleDateFormat sim = new SimpleDateFormat("yyyy/MM/dd/EEEE");
			String date1 = sim.format(new java.util.Date());

			String res = strText.replaceFirst("<%=userName %>", obj.toString());
			res = res.replaceFirst("<%=strNowDate %>", date1);
			res = res.replaceFirst("<%=flg %>", String.valueOf(flag));
			res = res.replaceFirst("<%=strTableRows %>", java.util.regex.Matcher.quoteReplacement(tableStringRows));
			res = res.replaceFirst("<%=errMsg %>", java.util.regex.Matcher.quoteReplacement(errMsg));
			
			// All of these values are empty on this path, so the add form is rendered blank and no
			// escaping is needed.
			res = res.replaceFirst("<%=strSealType %>", sealType);
			res = res.replaceFirst("<%=strSealName %>", sealName);
			res = res.replaceFirst("<%=strSignerName %>", signerName);
			res = res.replaceFirst("<%=strDeptName %>", deptName);
			res = res.replaceFirst("<%=strImageType %>", imgType);
			res = res.replaceFirst("<%=strTmpPicPath %>", picPath);

			PrintWriter printWriter = response.getWriter();
			printWriter.print(res);
			printWriter.close();
		}

	}

	/** 作为 HTML 文本或属性值输出 */
	private static String htmlEncode(Object value) {
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again; a null value becomes the text "null". Example: a<"b" becomes a&lt;&quot;b&quot;.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** 作为 JavaScript 单引号字符串的内容输出 */
	private static String jsEncode(Object value) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(value).toCharArray()) {
			sb.append("\\'\"<>\r\n".indexOf(c) >= 0 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return sb.toString();
	}

}
