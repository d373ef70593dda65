<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p>Map these mandatory fields to a column: <%= request.getAttribute("requestcheck") %></p>
<p><a href="ImportRequest.do?operation=importRequestWizard1">Start again</a></p>
</body></html>
