<%@ page contentType="chemical/x-pdb" import="org.biojava.bio.structure.Structure" %><%= ((Structure) request.getAttribute("homodeller_result")).toPDB() %>
