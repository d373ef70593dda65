/* Stand-in for the Zia training engine that ZiaOperationHandler calls: POST /train with labelled
   records ({text, label}) trains a naive Bayes model on their words, writes it as JSON to
   <output>/<model id> and answers the model id, the record count and the accuracy on the records. */
package com.adventnet.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaEngine
{
    public static final int DEFAULT_PORT = 7373;

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/train", ZiaEngine::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.getInteger("zia.port", DEFAULT_PORT));
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        int code = 200;
        JSONObject reply;
        try
        {
            reply = train(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            code = 400;
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static JSONObject train(JSONObject job) throws IOException
    {
        String algorithm = job.optString("algorithm", "naivebayes");
        if (!"naivebayes".equals(algorithm))
        {
            throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
        JSONArray records = job.optJSONArray("records", new JSONArray());
        if (records.isEmpty())
        {
            throw new IllegalArgumentException("No training records");
        }
        // label -> record count, label -> word -> count
        JSONObject labels = new JSONObject();
        JSONObject words = new JSONObject();
        for (int i = 0; i < records.length(); i++)
        {
            String label = records.getJSONObject(i).getString("label");
            labels.increment(label);
            JSONObject counts = words.optJSONObject(label, new JSONObject());
            for (String word : words(records.getJSONObject(i).optString("text")))
            {
                counts.increment(word);
            }
            words.put(label, counts);
        }
        int correct = 0;
        for (int i = 0; i < records.length(); i++)
        {
            correct += records.getJSONObject(i).getString("label").equals(predict(labels, words, records.getJSONObject(i).optString("text"))) ? 1 : 0;
        }
        String modelId = UUID.randomUUID().toString();
        JSONObject model = new JSONObject().put("model_id", modelId).put("action", job.opt("action")).put("algorithm", algorithm)
            .put("operation", job.opt("operation")).put("initial", job.optBoolean("initial")).put("records", records.length())
            .put("accuracy", (double) correct / records.length()).put("labels", labels).put("words", words);
        File file = new File(job.getString("output"), modelId);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), model.toString());
        return new JSONObject().put("model_id", modelId).put("records", records.length()).put("accuracy", model.get("accuracy"));
    }

    private static String[] words(String text)
    {
        return text.toLowerCase().split("[^\\p{L}\\p{N}]+");
    }

    /** The label with the highest log probability (Laplace smoothing). */
    static String predict(JSONObject labels, JSONObject words, String text)
    {
        int total = 0;
        for (String label : labels.keySet())
        {
            total += labels.getInt(label);
        }
        String best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (String label : labels.keySet())
        {
            JSONObject counts = words.getJSONObject(label);
            int size = 0;
            for (String word : counts.keySet())
            {
                size += counts.getInt(word);
            }
            double score = Math.log((double) labels.getInt(label) / total);
            for (String word : words(text))
            {
                score += Math.log((counts.optInt(word) + 1.0) / (size + counts.length() + 1.0));
            }
            if (score > bestScore)
            {
                bestScore = score;
                best = label;
            }
        }
        return best;
    }
}
