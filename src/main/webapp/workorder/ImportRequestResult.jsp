<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p>Requests added: <%= request.getAttribute("successcount") %>; rows failed: <%= request.getAttribute("failurecount") %></p>
<% if (!Integer.valueOf(0).equals(request.getAttribute("failurecount"))) { %>
<p><a href="ImportRequest.do?operation=failedRequestsList">Failed rows</a>
 | <a href="ImportRequest.do?operation=failedRequestsListWithErrors">Failed rows with errors</a></p>
<% } %>
</body></html>
