<%@ page import="org.biojava.bio.structure.Structure" %>
<% Structure pdb = (Structure) session.getAttribute("PDB"); %>
<html><head><title>Proteus 2.0: <%= request.getAttribute("PDBName") %></title></head><body>
<% if (session.getAttribute("error") != null) { %><p class="error"><%= session.getAttribute("error") %></p><% } %>
<% if (pdb != null) { %><pre id="pdb"><%= pdb.toPDB() %></pre><% } %>
</body></html>
