<%@ page import="ca.ualberta.proteus.util.BlastRunner, org.biojava.bio.seq.Sequence" %>
<% BlastRunner blast = (BlastRunner) request.getAttribute("blast"); %>
<html><head><title>Proteus 2.0: BLAST</title></head><body>
<form action="Blast.do" method="post"><textarea name="sequence" rows="6" cols="80"></textarea><input type="submit" value="BLAST"></form>
<% if (blast != null) { %><table id="hits">
<% for (Sequence s : blast.getUnalignedResult()) { %><tr><td><%= s.getName() %></td><td><%= s.getAnnotation().getProperty("e-value") %></td></tr><% } %>
</table><% } %>
</body></html>
