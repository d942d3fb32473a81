<%@ page import="ca.ualberta.proteus.logging.RuntimeCatalog, ca.ualberta.proteus.web.SubmissionQueue" %>
<% RuntimeCatalog logger = (RuntimeCatalog) request.getAttribute("logger");
   String id = (String) request.getAttribute("proteus_id"); %>
<html><head><title>Proteus 2.0: job <%= id %></title></head><body>
<p>Job <%= id %>: <span id="state"><%= logger == null ? "not found" : logger.isFinished() ? "done" : "running" %></span>,
queue position <%= SubmissionQueue.find(id) %>
<% if (request.getAttribute("time_elapsed") != null) { %>, <%= ((java.util.Date) request.getAttribute("time_elapsed")).getTime() / 1000 %> s<% } %>.</p>
<% if (logger != null) { %><pre><%= logger.getLogBuffer() %></pre><% } %>
<p><a href="Result.do?ID=<%= id %>">Result</a></p>
</body></html>
