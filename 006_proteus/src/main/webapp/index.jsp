<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Proteus 2.0</title></head><body>
<h1>Proteus 2.0</h1>
<% ca.ualberta.proteus.web.WebHitCounter.getInstance().logHit(request); %>
<% if (request.getAttribute("message") != null) { %>
<p class="error"><%= request.getAttribute("message") %></p>
<% } %>
<form action="Submit.do" method="post" enctype="multipart/form-data">
<p>Sequences (FASTA, or the residues of one):<br><textarea name="sequence" rows="8" cols="80"></textarea></p>
<p>or a FASTA file: <input type="file" name="file"></p>
<p>Method: <select name="method"><option value="all">all</option><option value="psipred">psipred</option>
<option value="jnet">jnet</option><option value="transsec">transsec</option></select>
Organism (signal peptides): <select name="organism"><option value="">none</option><option value="euk">eukaryote</option>
<option value="gram-">gram-</option><option value="gram+">gram+</option></select></p>
<p><input type="checkbox" name="runSecondaryStructure" checked> secondary structure
<input type="checkbox" name="runHomodeller"> homology model
<input type="checkbox" name="runEnergyMinimization"> energy minimization</p>
<p>Template PDB ID: <input name="templateID" size="6"> or file: <input type="file" name="template3d"></p>
<p>E-mail: <input name="emailInput" size="30"></p>
<p><input type="submit" value="Submit"></p>
</form>
<p><a href="blast.jsp">BLAST</a> | <a href="xalign.jsp">XAlign</a> | <a href="test.jsp">Test</a></p>
</body></html>
