<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.adventnet.servicedesk.utils.SDResourceBundle" %>
<% List headers = (List) request.getAttribute("headers"); SDResourceBundle bnd = new SDResourceBundle(request); %>
<html><body>
<h3>Map the columns of <%= request.getAttribute("xlsfile") %></h3>
<p>Sheets: <%= request.getAttribute("totalsheetcount") %>; rows per sheet: <%= request.getAttribute("rowcount") %></p>
<form action="ImportRequest.do" method="post">
<input type="hidden" name="operation" value="importRequestsCheck">
<input type="hidden" name="xlsfile" value="<%= request.getAttribute("xlsfile") %>">
Sheet <select name="sheetcount">
<% for (int i = 1; i <= (Integer) request.getAttribute("totalsheetcount"); i++) { %><option value="<%= i %>"><%= i %></option><% } %>
</select><br>
<% for (String field : new String[]{"subject", "description", "requester", "resolution", "createdtime"}) { String label = bnd.getString("sdp.request.import.field." + field); %>
<%= label %> <select name="<%= field %>"><option value=""></option>
<% for (Object h : headers) { %><option<%= h.equals(label) ? " selected" : "" %>><%= h %></option><% } %>
</select><br>
<% } %>
<input type="submit" value="Import">
</form>
</body></html>
