<%@ page import="java.io.*" %><%
// The result images that ResultAction writes to the temporary folder: only public_*.png names.
String name = request.getParameter("name");
File file = name == null || !name.matches("public_[A-Za-z0-9_.-]+\\.png") ? null : new File(System.getProperty("java.io.tmpdir"), name);
if (file == null || !file.isFile()) {
    response.sendError(404);
    return;
}
response.setContentType("image/png");
response.setContentLength((int) file.length());
OutputStream o = response.getOutputStream();
InputStream in = new FileInputStream(file);
byte[] buffer = new byte[8192];
for (int n; (n = in.read(buffer)) > 0; ) o.write(buffer, 0, n);
in.close();
o.flush();
%>
