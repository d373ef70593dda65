/*
 * Stand-in for the cloud help desk service that the cloud migration imports into (and its OAuth
 * server). It keeps its own store, per portal, of the records it imported:
 * - POST /oauth/v2/token: client_credentials grant for the clients of cloud.clients ("id:secret,...");
 *   an access token valid for an hour.
 * - POST /app/<portal>/api/v3/imports: a zip as the multipart part "file"; answers the import id and
 *   imports the zip in the background.
 * - GET /app/<portal>/api/v3/imports/<id>: the import's status and, once COMPLETED, its counts.
 * - GET /app/<portal>/api/v3/import_history?input_data=...: the imported records of the jobs, filtered
 *   by job_id.id and status, paged by start_index and row_count.
 * Import rules: a request needs a subject of at most 250 characters and an id not imported before; a
 * sub-record (note, attachment) needs its request imported, an attachment also its file in the zip.
 */
package com.adventnet.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudImportServer
{
    private static final Logger LOGGER = Logger.getLogger(CloudImportServer.class.getName());
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> store = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> imports = new ConcurrentHashMap<>();
    private final List<JSONObject> history = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final ExecutorService importer = Executors.newSingleThreadExecutor();

    public static HttpServer start(int port) throws IOException
    {
        CloudImportServer cloud = new CloudImportServer();
        for (String client : System.getProperty("cloud.clients", "optood-client:optood-secret").split(","))
        {
            cloud.clients.put(client.split(":")[0], client.split(":")[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", cloud::handle);
        server.start();
        LOGGER.info("Cloud import stand-in on port " + server.getAddress().getPort());
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.getInteger("cloud.port", 8097));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/oauth/v2/token"))
            {
                Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
                if (!"client_credentials".equals(form.get("grant_type")) || form.get("client_secret") == null || !form.get("client_secret").equals(clients.get(form.get("client_id"))))
                {
                    send(exchange, 400, new JSONObject().put("error", "invalid_client"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + 3600000);
                send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
                return;
            }
            String[] parts = path.split("/");
            if (parts.length < 6 || !"app".equals(parts[1]) || !"v3".equals(parts[4]))
            {
                send(exchange, 404, failure("No such resource"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (expiry == null || expiry < System.currentTimeMillis())
            {
                send(exchange, 401, failure("Invalid or expired access token"));
                return;
            }
            String portal = parts[2];
            if ("imports".equals(parts[5]) && parts.length == 6 && "POST".equals(exchange.getRequestMethod()))
            {
                byte[] zip = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
                if (zip == null)
                {
                    send(exchange, 400, failure("No file"));
                    return;
                }
                long id = ids.incrementAndGet();
                JSONObject job = new JSONObject().put("id", id).put("portal", portal).put("status", "IN_PROGRESS");
                imports.put(id, job);
                importer.submit(() -> importZip(job, zip));
                send(exchange, 200, new JSONObject().put("import", job));
            }
            else if ("imports".equals(parts[5]) && parts.length == 7)
            {
                JSONObject job = imports.get(Long.valueOf(parts[6]));
                if (job == null || !portal.equals(job.getString("portal")))
                {
                    send(exchange, 404, failure("No such import"));
                    return;
                }
                send(exchange, 200, new JSONObject().put("import", job));
            }
            else if ("import_history".equals(parts[5]))
            {
                send(exchange, 200, importHistory(portal, new JSONObject(params(exchange.getRequestURI().getRawQuery()).get("input_data")).getJSONObject("list_info")));
            }
            else
            {
                send(exchange, 404, failure("No such resource"));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Cloud request failed", e);
            send(exchange, 400, failure(e.toString()));
        }
    }

    /** Imports the records of the zip's JSON files in their order into the portal's store. */
    private void importZip(JSONObject job, byte[] zipBytes)
    {
        Set<String> records = store.computeIfAbsent(job.getString("portal"), p -> ConcurrentHashMap.newKeySet());
        Map<String, byte[]> entries = new LinkedHashMap<>();
        int entityCount = 0;
        int success = 0;
        int failed = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes)))
        {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
            {
                entries.put(entry.getName(), zip.readAllBytes());
            }
            for (Map.Entry<String, byte[]> entry : entries.entrySet())
            {
                if (!entry.getKey().endsWith(".json"))
                {
                    continue;
                }
                JSONObject json = new JSONObject(new String(entry.getValue(), StandardCharsets.UTF_8));
                JSONObject meta = json.getJSONObject("meta");
                if (meta.optBoolean("isPostMigration"))
                {
                    continue;
                }
                String url = meta.getString("url");
                Object data = json.get(meta.getString("key"));
                JSONArray list = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
                for (int i = 0; i < list.length(); i++)
                {
                    JSONObject record = list.getJSONObject(i);
                    String error = null;
                    if (!url.contains("/"))
                    {
                        String subject = record.optString("subject", "");
                        if (records.contains(url + "/" + record.get("id")))
                        {
                            error = "Already imported";
                        }
                        else if ("request".equals(meta.getString("key")) && (subject.trim().isEmpty() || subject.length() > 250))
                        {
                            error = "The subject must have 1 to 250 characters";
                        }
                    }
                    else if (!records.contains(url.substring(0, url.lastIndexOf('/'))))
                    {
                        error = "Its parent " + url.substring(0, url.lastIndexOf('/')) + " is not imported";
                    }
                    else if (record.has("file_path") && !entries.containsKey(record.getString("file_path")))
                    {
                        error = "File " + record.getString("file_path") + " missing from the zip";
                    }
                    JSONObject status = new JSONObject().put("status", error == null ? "success" : "failed");
                    if (error == null)
                    {
                        records.add(url + "/" + record.get("id"));
                        success++;
                        entityCount += url.contains("/") ? 0 : 1;
                    }
                    else
                    {
                        failed++;
                        status.put("messages", new JSONArray().put(new JSONObject().put("message", error)));
                        if (url.contains("/"))
                        {
                            status.put("source_info", new JSONObject().put("url", url));
                        }
                    }
                    synchronized (history)
                    {
                        history.add(new JSONObject().put("job_id", job.getLong("id")).put("portal", job.getString("portal"))
                            .put("identifier_value", record.get("id")).put("status", error == null ? "success" : "failed").put("response_status", status));
                    }
                }
            }
            JSONObject summary = new JSONObject().put("entity_count", entityCount).put("import_success_count", success).put("import_failed_count", failed);
            // a new job object: the one the upload answers with may still be being written out
            imports.put(job.getLong("id"), new JSONObject(job.toString()).put("addl_job_details", new JSONObject().put("result_summary", summary).toString()).put("status", "COMPLETED"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Import " + job.get("id") + " failed", e);
            imports.put(job.getLong("id"), new JSONObject(job.toString()).put("status", "FAILED"));
        }
    }

    /** The page of the portal's import history that list_info asks for. */
    private JSONObject importHistory(String portal, JSONObject listInfo)
    {
        List<JSONObject> matching = new ArrayList<>();
        synchronized (history)
        {
            for (JSONObject record : history)
            {
                boolean match = portal.equals(record.getString("portal"));
                JSONArray criteria = listInfo.optJSONArray("search_criteria");
                for (int i = 0; criteria != null && i < criteria.length(); i++)
                {
                    JSONObject criterion = criteria.getJSONObject(i);
                    if ("job_id.id".equals(criterion.getString("field")))
                    {
                        match &= criterion.getJSONArray("values").toList().stream().anyMatch(v -> v.toString().equals(record.get("job_id").toString()));
                    }
                    else
                    {
                        match &= criterion.get("value").toString().equals(record.opt(criterion.getString("field")).toString());
                    }
                }
                if (match)
                {
                    matching.add(record);
                }
            }
        }
        int start = listInfo.optInt("start_index", 1);
        int rows = listInfo.optInt("row_count", 10);
        JSONArray page = new JSONArray();
        for (int i = start - 1; i >= 0 && i < matching.size() && i < start - 1 + rows; i++)
        {
            page.put(matching.get(i));
        }
        return new JSONObject().put("import_history", page)
            .put("list_info", new JSONObject().put("start_index", start).put("row_count", page.length()).put("has_more_rows", start - 1 + rows < matching.size()));
    }

    private static JSONObject failure(String message)
    {
        return new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("messages", new JSONArray().put(new JSONObject().put("message", message))));
    }

    private static Map<String, String> params(String encoded)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The content of the first part of a multipart/form-data body. */
    private static byte[] filePart(byte[] body, String contentType)
    {
        if (contentType == null || !contentType.contains("boundary="))
        {
            return null;
        }
        byte[] end = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int stop = start < 0 ? -1 : indexOf(body, end, start + 4);
        return stop < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, stop);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException
    {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
