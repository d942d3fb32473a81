<%@ page import="java.util.Iterator, ca.ualberta.proteus.util.XAlignRunner, org.biojava.bio.alignment.Alignment" %>
<% XAlignRunner xalign = (XAlignRunner) request.getAttribute("xalign");
   Alignment alignment = xalign == null ? null : xalign.getAlignment(); %>
<html><head><title>Proteus 2.0: XAlign</title></head><body>
<form action="XAlign.do" method="post"><textarea name="sequenceList" rows="8" cols="80"></textarea><input type="submit" value="Align"></form>
<% if (alignment != null) { %><pre id="alignment"><% for (Iterator i = alignment.getLabels().iterator(); i.hasNext();) {
   String label = (String) i.next(); %><%= label %> <%= alignment.symbolListForLabel(label).seqString() %>
<% } %></pre><% } %>
</body></html>
