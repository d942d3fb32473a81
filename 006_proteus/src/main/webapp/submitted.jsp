<%@ page import="ca.ualberta.proteus.logging.RuntimeCatalog" %>
<% RuntimeCatalog logger = (RuntimeCatalog) request.getAttribute("logger");
   Object id = request.getAttribute("proteus_id"); %>
<html><head><title>Proteus 2.0: submitted</title></head><body>
<% if (request.getAttribute("multiple") != null) { %>
<p><%= request.getAttribute("numSequences") %> sequences submitted; the results will be mailed to <%= request.getAttribute("email") %>.</p>
<% } else if (id != null) { %>
<p>Job <span id="proteus_id"><%= id %></span>: <%= logger.getLogObject("sequence_name") %>, submitted <%= logger.getLogObject("submit_time") %>.</p>
<p><a href="Info.do?ID=<%= id %>">Progress</a> | <a href="Result.do?ID=<%= id %>">Result</a></p>
<% } else { %>
<p>Nothing was submitted.</p>
<% } %>
</body></html>
