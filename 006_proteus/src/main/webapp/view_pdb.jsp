<%@ page import="java.io.*, ca.ualberta.proteus.program.transsec.Config" %>
<% String jobId = request.getParameter("job_id"); %>
<html><head><title>Proteus 2.0: models</title></head><body>
<% File list = new File(Config.getConfig().getStringValue("jobs.list"), jobId == null ? "" : new File(jobId).getName());
   if (jobId != null && list.isFile()) {
     BufferedReader in = new BufferedReader(new FileReader(list));
     for (String id; (id = in.readLine()) != null; ) { %><p><a href="Download.do?ID=<%= id %>">Model of job <%= id %></a></p><% }
     in.close();
   } else { %><p>No such job list.</p><% } %>
</body></html>
