<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<p>You are not authorized to do this.</p>
</body></html>
