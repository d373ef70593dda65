/*
 * Opens HTTP connections from a details map and reads the reply body. Callers open a connection
 * with getResponseAsConnection, can set up the request, and then read the body with
 * getResponseFromConnection, which also disconnects.
 */
package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP calls to the servers of integrated applications.
 */
public class CommonUtil
{
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
    private static CommonUtil commonUtil = new CommonUtil();

    public static CommonUtil getInstance()
    {
        return commonUtil;
    }

    /**
     * Opens a connection to details' "url" with its "requestType". With withProtectedParam, the
     * "protected_param" query (auth token, operation) is joined to the url only here, so the url
     * that is logged does not carry it.
     */
    public HttpURLConnection getResponseAsConnection(HashMap details, boolean withProtectedParam) throws Exception
    {
        String url = (String) details.get("url");
        LOGGER.log(Level.FINE, "Connecting to {0}", url);
        if (withProtectedParam && details.get("protected_param") != null)
        {
            // A url that already has a query gets "&", otherwise "?". For example, ".../api?x=1"
            // with "a=b" gives ".../api?x=1&a=b".
            url = url + (url.contains("?") ? "&" : "?") + details.get("protected_param");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // requestType must be a method HttpURLConnection accepts, such as GET or POST, or
        // setRequestMethod throws ProtocolException.
        connection.setRequestMethod((String) details.get("requestType"));
        return connection;
    }

    /** The body of the reply, also of an error reply; "" when there is none. */
    public String getResponseFromConnection(HttpURLConnection connection) throws Exception
    {
        // getResponseCode sends the request if it has not been sent yet. Codes of 400 and above
        // read the error stream, which can be null.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            // This runs even when reading fails, so the connection is disconnected either way.
            connection.disconnect();
        }
    }
}
