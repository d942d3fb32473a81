<%@ page import="java.util.List" %>
<% List<String> errors = (List<String>) request.getAttribute("errors");
   List<String> success = (List<String>) request.getAttribute("success"); %>
<html><head><title>Proteus 2.0: self-test</title></head><body>
<form action="Test.do" method="post">
<p>SeqSee entry to find by BLAST: <input name="sequenceID"></p>
<p><input type="checkbox" name="sequence0"> entry <input name="id0" value="0" size="3">
<input type="checkbox" name="sequence4"> the membrane protein</p>
<p><input type="submit" value="Test"></p>
</form>
<% if (success != null) for (String s : success) { %><p class="success"><%= s %></p><% } %>
<% if (errors != null) for (String e : errors) { %><p class="error"><%= e %></p><% } %>
</body></html>
