<% Object trace = request.getAttribute("trace"); %>
<html><head><title>Proteus 2.0: error</title></head><body>
<p class="error"><%= request.getAttribute("message") %></p>
<pre><% if (trace instanceof StackTraceElement[]) for (StackTraceElement e : (StackTraceElement[]) trace) out.println(e); %></pre>
</body></html>
