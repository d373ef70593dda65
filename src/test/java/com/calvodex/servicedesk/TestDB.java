/*
 * Builds a fresh test database once per JVM run and gives tests helpers to run parameterised SQL,
 * read a single value, sign a user in and build a fake servlet request. init must run before the
 * other helpers, because it points the db.url property at the test database before RelationalAPI
 * is reset and the schema is loaded. The static ready flag and the synchronized lock make later
 * calls to init return at once.
 */
package com.calvodex.servicedesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A database of the tests' own (test.db, default sd_test), made anew once per test run from the
 * schema and seed as the start makes it (default workflows with ids); helpers to run SQL, sign in
 * and fake a request.
 */
public class TestDB
{
    /**
     * Set only after every step of init succeeds, so a failed init is retried in full by the next
     * caller.
     */
    private static boolean ready;

    public static synchronized void init() throws Exception
    {
        if (ready)
        {
            return;
        }
        String name = System.getProperty("test.db", "sd_test");
        // Connects through the admin URL rather than db.url, because a database cannot be dropped
        // over a connection to itself.
        try (Statement st = DriverManager.getConnection(RelationalAPI.getSetting("db.admin.url"), RelationalAPI.getSetting("db.user"), RelationalAPI.getSetting("db.password")).createStatement())
        {
            // The name is put into the SQL unquoted, so test.db must be a plain identifier;
            // PostgreSQL's WITH (FORCE) ends other sessions still on the database.
            st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
        String url = RelationalAPI.getSetting("db.url");
        System.setProperty("db.url", url.substring(0, url.lastIndexOf('/') + 1) + name + url.substring(url.indexOf('?')));
        RelationalAPI.getInstance().reset();
        ConnectionUtil.initDatabase();
        // Runs after initDatabase, so the default workflows it updates already exist.
        WorkflowUtil.updateDynamicDataForDefWorkflow();
        ready = true;
    }

    /** Runs SQL; values go as parameters (the ? marks of the SQL, in order). */
    public static void sql(String sql, Object... params) throws Exception
    {
        // The number of params must match the ? marks, e.g. sql("... VALUES (?, ?)", 1, "x") binds
        // 1 to the first mark and "x" to the second.
        try (PreparedStatement st = RelationalAPI.getInstance().getConnection().prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameter indexes start at 1, hence i + 1.
                st.setObject(i + 1, params[i]);
            }
            st.execute();
        }
    }

    public static void signIn(String login) throws Exception
    {
        // Signs in with no domain; a test that needs a domain calls loadUserCredential itself, as
        // PAMUtilTest does with CORP.
        HdSDAuthorizationUtil.getInstance().loadUserCredential(login, null);
    }

    /** A request that answers getLocale, getParameter(Names) and get/setAttribute. */
    public static HttpServletRequest request(Map<String, String> parameters)
    {
        // Each request gets its own attribute map, held by the handler, so a setAttribute on this
        // proxy is seen by later getAttribute calls on it; any other method answers null.
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(TestDB.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getLocale": return Locale.ENGLISH;
                // A parameter not in the map yields null, as a real request would.
                case "getParameter": return parameters.get(args[0]);
                case "getParameterNames": return java.util.Collections.enumeration(parameters.keySet());
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                default: return null;
            }
        });
    }

    /** The first column of the first row of the query, as text (null without rows); values go as parameters, as in sql. */
    public static String query(String sql, Object... params) throws Exception
    {
        try (PreparedStatement st = RelationalAPI.getInstance().getConnection().prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                st.setObject(i + 1, params[i]);
            }
            try (java.sql.ResultSet rs = st.executeQuery())
            {
                // Only the first row is read, and getString turns any column type into text.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
