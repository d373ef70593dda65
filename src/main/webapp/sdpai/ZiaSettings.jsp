<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p>Zia actions: <%= request.getAttribute("actionlist") %></p>
</body></html>
