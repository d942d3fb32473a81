<%@ page import="java.util.List, ca.ualberta.proteus.logging.RuntimeCatalog, ca.ualberta.proteus.sequence.*, ca.ualberta.proteus.web.*, ca.ualberta.proteus.util.ProteusTools" %>
<% RuntimeCatalog logger = (RuntimeCatalog) request.getAttribute("logger");
   String id = (String) request.getAttribute("proteus_id");
   boolean isTM = Boolean.TRUE.equals(logger.getLogObject("is_TM"));
   boolean isBBTM = Boolean.TRUE.equals(logger.getLogObject("is_BBTM"));
   ScoreAnnotatedSequence result = (ScoreAnnotatedSequence) logger.getLogObject("final_w_hom");
   if (result == null) result = (ScoreAnnotatedSequence) logger.getLogObject("final");
   List<GappedStructureAnnotatedSequence> homologs = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("aligned_homolog_list");
   GappedStructureAnnotatedSequence query = (GappedStructureAnnotatedSequence) logger.getLogObject("alignedQuery"); %>
<html><head><title>Proteus 2.0: result <%= id %></title></head><body>
<% Object name = logger.getLogObject("sequence_name");
   if (name == null) { org.biojava.bio.seq.Sequence s = ((ca.ualberta.proteus.db.model.ProteusSettingsIntf) logger.getLogObject("settings")).getSequence();
     name = s.getAnnotation().containsProperty("sequence_name") ? s.getAnnotation().getProperty("sequence_name") : s.getName(); } %>
<h1><%= name %> (job <%= id %>)</h1>
<% if (result != null) { %>
<h2>Predicted structure</h2>
<pre id="structure"><%= ProteusFormatter.printFormattedSequencePlainText(result, isTM, isBBTM, true) %></pre>
<% } %>
<% for (String method : new String[] { "psipred", "jnet", "proteus" }) {
     ScoreAnnotatedSequence s = (ScoreAnnotatedSequence) logger.getLogObject(method);
     if (s != null) { %><h3><%= method %></h3><pre><%= ProteusFormatter.printFormattedSequencePlainText(s, false, false, true) %></pre><% } } %>
<% if (request.getAttribute("image_name") != null) { %>
<h2>Homologs</h2><img id="homologs" src="image.jsp?name=<%= request.getAttribute("image_name") %>">
<% } %>
<% if (request.getAttribute("TM_IMAGE_NAME") != null) { %>
<img id="tm_homologs" src="image.jsp?name=<%= request.getAttribute("TM_IMAGE_NAME") %>">
<% } %>
<% if (homologs != null && query != null) { %>
<pre><%= ProteusFormatter.printAlignmentPlainText(query, homologs, isTM, isBBTM) %></pre>
<% for (GappedStructureAnnotatedSequence h : homologs) { %><a href="ViewPDB.do?ID=<%= id %>&amp;PDBID=<%= h.getName() %>"><%= h.getName() %></a> <% } %>
<% } %>
<% List models = ProteusTools.getFinishedModels(logger);
   for (int i = 0; i < models.size(); i++) { %><p><a class="model" href="Download.do?ID=<%= id %>&amp;index=<%= i %>">Model <%= i + 1 %></a></p><% } %>
<p><a href="Rerun.do?ID=<%= id %>">Run again</a></p>
</body></html>
