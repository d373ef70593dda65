/* Stand-in for the PAM (privileged access / password manager) server that PAMUtil calls: a small HTTP
   server holding its own resources, accounts, passwords, favourites, users and API keys, answering its
   JSON API (api/json/request operations and restapi/json/v1/resources paths). */
package com.adventnet.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PamServer
{
    public static final int DEFAULT_PORT = 7272;
    private static final Logger LOGGER = Logger.getLogger(PamServer.class.getName());

    private static class Resource
    {
        String id, name, type;
        Set<String> users = new HashSet<>();
        Map<String, String[]> accounts = new LinkedHashMap<>(); // account id -> {name, password}
    }

    private final Set<String> apiKeys = new HashSet<>();
    private final Set<String> users = new HashSet<>(); // user names, lower case, DOMAIN\\name for domain users
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>(); // user -> account ids

    PamServer()
    {
        apiKeys.add("PAM-STANDIN-APP-KEY-1");
        addResource("1", "web-server-01", "Windows", "administrator,corp\\tech1", "11", "Administrator", "Web#Pass-1", "12", "backup", "Backup#Pass-2");
        addResource("2", "db-server-01", "Linux", "administrator", "21", "root", "Db#Pass-3");
        addResource("3", "file-server-01", "Windows", "administrator,corp\\tech1", "31", "Administrator", "File#Pass-4");
        favourites.put("administrator", Set.of("11", "31"));
        favourites.put("corp\\tech1", Set.of("31"));
    }

    private void addResource(String id, String name, String type, String sharedWith, String... accounts)
    {
        Resource resource = new Resource();
        resource.id = id;
        resource.name = name;
        resource.type = type;
        for (String user : sharedWith.split(","))
        {
            resource.users.add(user);
            users.add(user);
        }
        for (int i = 0; i < accounts.length; i += 3)
        {
            resource.accounts.put(accounts[i], new String[]{accounts[i + 1], accounts[i + 2]});
        }
        resources.put(id, resource);
    }

    public static HttpServer start(int port) throws IOException
    {
        PamServer pam = new PamServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", pam::handle);
        server.start();
        LOGGER.info("PAM server stand-in on port " + port);
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.getInteger("pam.port", DEFAULT_PORT));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getRawPath();
        JSONObject reply;
        try
        {
            reply = answer(path, query, query.getOrDefault("APP_USERNAME", "").toLowerCase());
        }
        catch (Exception e)
        {
            reply = reply(path, "Failed", "Bad request: " + e.getMessage(), null);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> query, String user)
    {
        JSONObject details = query.containsKey("INPUT_DATA") ? new JSONObject(query.get("INPUT_DATA")).getJSONObject("operation").getJSONObject("Details") : new JSONObject();
        String operation = path.equals("/api/json/request") ? query.getOrDefault("OPERATION_NAME", "").toUpperCase() : path;
        if (!apiKeys.contains(query.get("APP_AUTHTOKEN")) || !users.contains(user))
        {
            return reply(operation, "Failed", "Invalid API key or user name", null);
        }
        if (path.startsWith("/restapi/json/v1/resources/"))
        {
            List<String> parts = new ArrayList<>();
            for (String part : path.substring("/restapi/json/v1/resources/".length()).split("/"))
            {
                parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
            if (parts.size() == 2 && parts.get(0).equals("resourcename"))
            {
                for (Resource resource : resources.values())
                {
                    if (resource.name.equalsIgnoreCase(parts.get(1)) && resource.users.contains(user))
                    {
                        return reply(operation, "Success", "Resource details fetched", new JSONObject().put("RESOURCEID", resource.id).put("RESOURCENAME", resource.name).put("RESOURCETYPE", resource.type));
                    }
                }
                return reply(operation, "Failed", "Resource " + parts.get(1) + " does not exist", null);
            }
            if (parts.size() == 2 && parts.get(1).equals("accounts"))
            {
                return accountList(operation, parts.get(0), user);
            }
            if (parts.size() == 4 && parts.get(1).equals("accounts") && (parts.get(3).equals("password") || parts.get(3).equals("helpdeskgetpassword")))
            {
                String[] account = account(parts.get(0), parts.get(2), user);
                return account == null ? reply(operation, "Failed", "Account " + parts.get(2) + " does not exist", null)
                    : reply(operation, "Success", "Password fetched", new JSONObject().put("PASSWORD", account[1]));
            }
        }
        else if (operation.equals("GET_RESOURCES"))
        {
            JSONArray list = new JSONArray();
            int start = details.optInt("STARTINDEX", 0);
            int limit = details.optInt("LIMIT", 0);
            int index = 0;
            for (Resource resource : resources.values())
            {
                boolean favourite = false;
                for (String accountId : resource.accounts.keySet())
                {
                    favourite |= favourites.getOrDefault(user, Set.of()).contains(accountId);
                }
                boolean shown = resource.users.contains(user) && (favourite || !"FAVOURITEPASSWORD".equals(details.optString("VIEWTYPE")))
                    && resource.name.toLowerCase().contains(details.optString("SEARCHVALUE").toLowerCase());
                if (shown && index++ >= start && (limit <= 0 || list.length() < limit))
                {
                    list.put(new JSONObject().put("RESOURCE ID", resource.id).put("RESOURCE NAME", resource.name).put("RESOURCE TYPE", resource.type).put("NOOFACCOUNTS", resource.accounts.size()));
                }
            }
            return reply(operation, "Success", "Resources fetched", list);
        }
        else if (operation.equals("GET_RESOURCEACCOUNTLIST"))
        {
            return accountList(operation, details.optString("RESOURCEID"), user);
        }
        else if (operation.equals("GET_OTPFORREMOTESESSION") || operation.equals("GET_OTPFORHELPDESKREMOTESESSION"))
        {
            String[] account = account(query.get("RESOURCEID"), query.get("ACCOUNTID"), user);
            return account == null ? reply(operation, "Failed", "Account " + query.get("ACCOUNTID") + " does not exist", null)
                : reply(operation, "Success", "Remote session token issued", new JSONObject().put("ONETIME_REMOTE_TOKEN", UUID.randomUUID().toString()));
        }
        else if (operation.equals("DELETE_APPDETAILS"))
        {
            apiKeys.remove(query.get("APP_AUTHTOKEN"));
            return reply(operation, "Success", "Application details deleted", null);
        }
        return reply(operation, "Failed", "Unknown operation", null);
    }

    private Resource resource(String resourceId, String user)
    {
        Resource resource = resources.get(resourceId);
        return resource != null && resource.users.contains(user) ? resource : null;
    }

    private String[] account(String resourceId, String accountId, String user)
    {
        Resource resource = resource(resourceId, user);
        return resource == null ? null : resource.accounts.get(accountId);
    }

    private JSONObject accountList(String operation, String resourceId, String user)
    {
        Resource resource = resource(resourceId, user);
        if (resource == null)
        {
            return reply(operation, "Failed", "Resource " + resourceId + " does not exist", null);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> account : resource.accounts.entrySet())
        {
            list.put(new JSONObject().put("ACCOUNT ID", account.getKey()).put("ACCOUNT NAME", account.getValue()[0]).put("ISFAVPASS", favourites.getOrDefault(user, Set.of()).contains(account.getKey())));
        }
        return reply(operation, "Success", "Accounts fetched", new JSONObject().put("RESOURCE ID", resource.id).put("RESOURCE NAME", resource.name).put("ACCOUNT LIST", list));
    }

    private static JSONObject reply(String name, String status, String message, Object details)
    {
        JSONObject operation = new JSONObject().put("name", name).put("result", new JSONObject().put("status", status).put("message", message));
        if (details != null)
        {
            operation.put("Details", details);
        }
        return new JSONObject().put("operation", operation);
    }
}
