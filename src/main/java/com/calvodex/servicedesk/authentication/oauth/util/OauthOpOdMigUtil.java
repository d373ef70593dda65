/*
 * Returns an access token for a stored OAuth credential, fetching a new one with a
 * client-credentials grant when the stored token is absent or about to expire. The credential row
 * comes from OauthCredential. The token endpoint is built from the accounts URL of the configured
 * cloud data center. A new token and its expiry are written back into the same row, so later calls
 * reuse it until it nears expiry.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Access tokens of the migration's OAuth credential (OauthCredential): the stored token while it
 * is valid for another minute, else a new one from the data center's OAuth server.
 */
public class OauthOpOdMigUtil
{
    private static OauthOpOdMigUtil instance = new OauthOpOdMigUtil();

    public static OauthOpOdMigUtil getInstance()
    {
        return instance;
    }

    public String getAccessTokenValue(Long credentialID) throws Exception
    {
        DataObject dobj = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
        Row row = dobj.getRow("OauthCredential");
        // An unknown credential id is reported as an exception, not as a null token.
        if (row == null)
        {
            throw new Exception("No OAuth credential " + credentialID);
        }
        Long expiry = row.getLong("EXPIRY_TIME");
        // A refresh happens when there is no token, no expiry, or less than 60 seconds left. A
        // token expiring at now + 30000 ms is renewed; one at now + 120000 ms is reused.
        if (row.get("ACCESS_TOKEN") == null || expiry == null || expiry < System.currentTimeMillis() + 60000)
        {
            String url = SdpODUrlUtil.getInstance().getAccountsUrlForOdDc(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter()) + "/oauth/v2/token";
            // The client id and secret are URL-encoded as UTF-8, so characters such as & or =
            // cannot break the form.
            String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(row.getString("CLIENT_ID"), StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(row.getString("CLIENT_SECRET"), StandardCharsets.UTF_8);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream finishes the request body before the response code is read.
            try (OutputStream out = con.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            // For status 400 and above the error stream is read, so an error reply is still parsed
            // and shown in the exception below. A body that is not JSON makes the constructor
            // throw.
            JSONObject token = new JSONObject(new String((code < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
            if (!token.has("access_token"))
            {
                throw new Exception("No access token from " + url + ": " + token);
            }
            row.set("ACCESS_TOKEN", token.getString("access_token"));
            // expires_in is in seconds: 3600 gives an expiry one hour from now, in milliseconds.
            row.set("EXPIRY_TIME", System.currentTimeMillis() + token.getLong("expires_in") * 1000);
            dobj.updateRow(row);
            // The row is updated in the DataObject and then persisted, which is what lets the next
            // call reuse the token.
            DataAccessUtil.getInstance().update(dobj);
        }
        // Returns the token from the row, whether it was stored before or just set.
        return row.getString("ACCESS_TOKEN");
    }
}
