<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h3>Import requests from Excel</h3>
<% if (request.getAttribute("operation_failed_simple") != null) { %>
<p class="error"><%= request.getAttribute("operation_failed_simple") %></p>
<% } %>
<form action="ImportRequest.do" method="post" enctype="multipart/form-data">
<input type="hidden" name="operation" value="parseXLSFile">
<input type="file" name="chooseXLS"> <input type="submit" value="Next">
</form>
<p><a href="ImportRequest.do?operation=sampleXLS">Sample file</a></p>
</body></html>
