/*
 * Tests PAMUtil against a local PamServer HTTP server, which each test starts on a free port and
 * writes into the PAM row of IntegrationServiceConfig before signing in as administrator. setUp
 * runs once per class: it initialises the test database and adds tech1, a technician whose login
 * has domain CORP. The tests cover connection checks with good and wrong keys, each getActionData
 * action, RDP accounts and remote URLs, revoke and permission checks, the domain part of the user
 * name, replies that are not PAM JSON, and missing input keys. The static pam instance is shared,
 * while server and port are renewed for each test.
 */
package com.calvodex.servicedesk.integrations;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.standins.PamServer;
import com.calvodex.servicedesk.TestDB;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PAMUtilTest
{
    /**
     * The key the server accepts; any other key is answered with invalid_apikey.
     */
    static final String KEY = "PAM-STANDIN-APP-KEY-1";
    static PAMUtil pam;
    HttpServer server;
    /**
     * Held as long because testPamConnection takes the port as a long.
     */
    long port;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        pam = PAMUtil.getInstance();
        // tech1: a technician without SDAdmin, signed in with domain CORP
        TestDB.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME, USER_TYPE) VALUES (9001, 'Tech One', 'Technician')");
        TestDB.sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (9001, 9001, 'tech1', 'CORP')");
        TestDB.sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_NAME) VALUES (9001, 9001, 'AdventNetServiceDesk')");
        TestDB.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (9001, 3)");
    }

    @BeforeEach
    void startPam() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = PamServer.start(0);
        port = server.getAddress().getPort();
        // Calls that take only the service name reach the server through this row, which is why
        // server_url below reads localhost and this port.
        TestDB.sql("UPDATE IntegrationServiceConfig SET PORT = ? WHERE SERVICENAME = 'PAM'", port);
        // Signed in again before each test, because tests switch to guest or tech1.
        TestDB.signIn("administrator");
    }

    @AfterEach
    void stopPam()
    {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static JSONObject action(String json) throws Exception
    {
        return pam.getActionData("PAM", new JSONObject(json));
    }

    private static String status(JSONObject reply)
    {
        // Reads the status PAM put in operation.result ("Success"/"Failed"), not the lower-case
        // top-level status PAMUtil adds to some replies.
        return reply.getJSONObject("operation").getJSONObject("result").getString("status");
    }

    @Test
    void connectionWithGoodAndBadKey() throws Exception
    {
        // Good key gives "success"; any other key gives "invalid_apikey".
        assertEquals("success", pam.testPamConnection("PAM", "http", "localhost", port, KEY));
        assertEquals("invalid_apikey", pam.testPamConnection("PAM", "http", "localhost", port, "WRONG-KEY"));
    }

    @Test
    void eachAction() throws Exception
    {
        JSONObject all = action("{action:getAllResources}");
        // The administrator sees all three resources; tech1 sees two in domainPrefixOfUserName.
        assertEquals(3, all.getJSONObject("operation").getJSONArray("Details").length());
        assertEquals("localhost:" + port, all.getString("server_url"));
        JSONObject accounts = action("{action:getAccountsForResource, resource_id:'1'}");
        // Index 1 is the second account of resource 1.
        assertEquals("backup", accounts.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST").getJSONObject(1).getString("ACCOUNT NAME"));
        JSONObject password = action("{action:getPasswordForAccount, resource_id:'2', account_id:'21', ticket_id:'7'}");
        assertEquals("Db#Pass-3", password.getJSONObject("operation").getJSONObject("Details").getString("PASSWORD"));
        // getAccountPassword and getPasswordForAccount both return the password under
        // Details.PASSWORD.
        assertEquals("Web#Pass-1", action("{action:getAccountPassword, resource_id:'1', account_id:'11', ticket_id:'7'}").getJSONObject("operation").getJSONObject("Details").getString("PASSWORD"));
        // The upper-case key finds the lower-case name, and only that one resource.
        JSONObject found = action("{action:searchResources, search_key:'DB-'}");
        assertEquals("db-server-01", found.getJSONObject("operation").getJSONArray("Details").getJSONObject(0).getString("RESOURCE NAME"));
        assertEquals(1, found.getJSONObject("operation").getJSONArray("Details").length());
        JSONObject remote = action("{action:getRemoteURL, resource_id:'1', account_id:'12', reason:'Fix%20disk'}");
        assertEquals("success", remote.getString("status"));
        assertFalse(remote.getString("remote_otp").isEmpty());
        assertEquals("success", action("{action:getOTP, resource_id:'3', account_id:'31', ticket_id:'7'}").getString("status"));
        // An unknown action gives an empty object rather than an exception.
        assertTrue(action("{action:noSuchAction}").isEmpty());
    }

    @Test
    void rdpAccountsAndRemoteUrlFailures() throws Exception
    {
        // The resource is looked up by name; its id comes back as text, with its two accounts and
        // the server's host and port.
        JSONObject rdp = pam.getResourceRDPAccounts("web-server-01", "PAM");
        assertEquals("success", rdp.getString("status"));
        assertEquals("1", rdp.getString("resource_id"));
        assertEquals("localhost:" + port, rdp.getString("server_name"));
        assertEquals(2, rdp.getJSONArray("accounts").length());
        // An unknown resource gives status failed and a message that names it.
        JSONObject missing = pam.getResourceRDPAccounts("nowhere", "PAM");
        assertEquals("failed", missing.getString("status"));
        assertEquals("Resource nowhere does not exist", missing.getString("message"));

        JSONObject noAccount = pam.getRemoteURL("2", "99", "patching", "7", "PAM");
        assertEquals("failed", noAccount.getString("status"));
        assertEquals("Account 99 does not exist", noAccount.getString("message"));
    }

    @Test
    void revokeAndPermissions() throws Exception
    {
        // As guest, actions are refused with a reason, and neither guest nor tech1 may revoke; the
        // key still works afterwards.
        TestDB.signIn("guest");
        assertEquals("User doesn't have enough permission", action("{action:getAllResources}").getString("reason"));
        assertEquals("failed", pam.revokePamAPIKey("PAM").getString("status"));
        HdSDAuthorizationUtil.getInstance().loadUserCredential("tech1", "CORP");
        assertEquals("failed", pam.revokePamAPIKey("PAM").getString("status"));
        assertEquals("success", pam.testPamConnection("PAM", "http", "localhost", port, KEY));

        TestDB.signIn("administrator");
        // The administrator's revoke returns PAM's own result, Success, with no top-level status
        // added.
        JSONObject revoked = pam.revokePamAPIKey("PAM");
        assertEquals("Success", status(revoked));
        assertFalse(revoked.has("status"));
        // From here on KEY is refused, so later calls in this test fail, e.g. the RDP lookup at
        // the end.
        assertEquals("invalid_apikey", pam.testPamConnection("PAM", "http", "localhost", port, KEY));
        // A refused revoke is passed on as PAM answered it, without a status of ours.
        JSONObject again = pam.revokePamAPIKey("PAM");
        assertEquals("Failed", status(again));
        assertFalse(again.has("status"));
        assertEquals("failed", pam.getResourceRDPAccounts("web-server-01", "PAM").getString("status"));
    }

    @Test
    void domainPrefixOfUserName() throws Exception
    {
        HdSDAuthorizationUtil.getInstance().loadUserCredential("tech1", "CORP");
        // With domain CORP, PAM answers with tech1's own view: two of the three resources, and
        // Failed for the accounts of resource 2.
        assertEquals(2, action("{action:getAllResources}").getJSONObject("operation").getJSONArray("Details").length());
        assertEquals("Failed", status(action("{action:getAccountsForResource, resource_id:'2'}")));
        TestDB.sql("UPDATE AaaLogin SET DOMAINNAME = '-' WHERE LOGIN_ID = 9001");
        try
        {
            // "-" counts as no domain: PAM gets plain "tech1", which it does not know
            assertEquals("Invalid API key or user name", action("{action:getAllResources}").getJSONObject("operation").getJSONObject("result").getString("message"));
        }
        finally
        {
            // Restored in finally because setUp runs once per class and other tests sign tech1 in
            // with CORP.
            TestDB.sql("UPDATE AaaLogin SET DOMAINNAME = 'CORP' WHERE LOGIN_ID = 9001");
        }
    }

    @Test
    void repliesThatAreNotPamJson() throws Exception
    {
        // A second server answers every path with HTTP 500 and the 5-byte body "oops!", matching
        // the declared length.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, 5);
            exchange.getResponseBody().write("oops!".getBytes());
            exchange.close();
        });
        other.start();
        try
        {
            // testPamConnection takes the port directly and reports "failure", unlike the "failed"
            // status of the other calls.
            assertEquals("failure", pam.testPamConnection("PAM", "http", "localhost", (long) other.getAddress().getPort(), KEY));
            // The other calls read the port from the config row, so it is pointed at this server;
            // the next test's startPam points it back.
            TestDB.sql("UPDATE IntegrationServiceConfig SET PORT = ? WHERE SERVICENAME = 'PAM'", other.getAddress().getPort());
            assertEquals("failed", pam.getResourceRDPAccounts("web-server-01", "PAM").getString("status"));
            assertEquals("failed", pam.getRemoteURL("1", "11", "", null, "PAM").getString("status"));
            assertEquals("failed", pam.revokePamAPIKey("PAM").getString("status"));
        }
        finally
        {
            other.stop(0);
        }
    }

    @Test
    void missingKeysInInput() throws Exception
    {
        // A missing action, a missing ticket_id for getAccountPassword and a missing search_key
        // each throw JSONException before any request goes out.
        assertThrows(JSONException.class, () -> action("{resource_id:'1'}"));
        assertThrows(JSONException.class, () -> action("{action:getAccountPassword, resource_id:'1', account_id:'11'}"));
        assertThrows(JSONException.class, () -> action("{action:searchResources}"));
        // optString: the request goes out with an empty id, and PAM answers it does not exist
        JSONObject noId = action("{action:getAccountsForResource}");
        assertEquals("Resource  does not exist", noId.getJSONObject("operation").getJSONObject("result").getString("message"));
    }
}
