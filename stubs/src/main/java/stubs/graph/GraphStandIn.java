/*
 * Stand-in for Microsoft Graph (the mail part of it). A small HTTP server that serves the messages of
 * its own mailbox folder, given as MIME files (*.eml, one message each, id = the file name without
 * .eml), as Graph JSON: the Inbox listing with the requested extended properties (transport headers
 * 0x007D, size 0x0E08) and the attachments, /me/messages/{id}/$value and the $value of an attachment
 * of an Inbox message. As Graph does, a clear-signed mail comes as one smime.p7m attachment that holds
 * the whole MIME message. Start: main(mailbox folder, port), defaults graphmailbox and 8095.
 */
package stubs.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphStandIn
{
    private static Logger logger = Logger.getLogger(GraphStandIn.class.getName());
    private static final Session SESSION = Session.getInstance(new Properties());

    private final File mailbox;

    private GraphStandIn(File mailbox)
    {
        this.mailbox = mailbox;
    }

    public static HttpServer start(File mailbox, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1.0/me/", new GraphStandIn(mailbox)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        File mailbox = new File(args.length > 0 ? args[0] : "graphmailbox");
        mailbox.mkdirs();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8095;
        start(mailbox, port);
        logger.log(Level.INFO, "Graph stand-in on http://localhost:" + port + "/v1.0, mailbox " + mailbox.getAbsolutePath());
    }

    /**
     * Any request is answered without an access token, while Graph rejects calls that lack a valid
     * bearer token with 401.
     */
    private void handle(HttpExchange exchange) throws IOException
    {
        String[] p = exchange.getRequestURI().getPath().substring("/v1.0/me/".length()).split("/");
        byte[] body;
        int status = 200;
        try
        {
            if (p.length == 3 && p[0].equals("mailFolders") && p[1].equalsIgnoreCase("Inbox") && p[2].equals("messages"))
            {
                JSONArray value = new JSONArray();
                File[] files = mailbox.listFiles((dir, name) -> name.endsWith(".eml"));
                Arrays.sort(files);
                // Every .eml file in the folder comes back in one response with no
                // @odata.nextLink, whereas Graph pages message listings; $top, $filter and $select
                // are ignored here, and only the extended-property tags in the query are read.
                for (File file : files)
                {
                    value.put(toGraphMessage(file, exchange.getRequestURI().getQuery(), new ArrayList<>()));
                }
                body = new JSONObject().put("value", value).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            else if (p.length == 3 && p[0].equals("messages") && p[2].equals("$value"))
            {
                body = Files.readAllBytes(messageFile(p[1]).toPath());
            }
            else if (p.length == 7 && p[0].equals("mailFolders") && p[1].equalsIgnoreCase("Inbox") && p[4].equals("attachments") && p[6].equals("$value"))
            {
                List<byte[]> contents = new ArrayList<>();
                toGraphMessage(messageFile(p[3]), null, contents);
                body = contents.get(Integer.parseInt(p[5]));
            }
            else
            {
                throw new IOException("No such resource");
            }
        }
        catch (Exception ex)
        {
            // Every failure, including a malformed path or an unreadable file, becomes 404
            // ErrorItemNotFound here, whereas Graph answers other errors with other status codes,
            // such as 400 for a bad request.
            status = 404;
            body = new JSONObject().put("error", new JSONObject().put("code", "ErrorItemNotFound").put("message", String.valueOf(ex.getMessage()))).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private File messageFile(String id) throws IOException
    {
        File file = new File(mailbox, id + ".eml");
        if (!file.isFile())
        {
            throw new IOException("No message " + id);
        }
        return file;
    }

    /**
     * The Graph JSON of one message; the raw content of each attachment goes into contents, whose
     * index is the attachment's id.
     */
    private JSONObject toGraphMessage(File file, String query, List<byte[]> contents) throws Exception
    {
        MimeMessage mime;
        try (InputStream in = new FileInputStream(file))
        {
            mime = new MimeMessage(SESSION, in);
        }
        // receivedDateTime is the file's last-modified time, unlike Graph, where it is the time
        // the mailbox received the message.
        JSONObject m = new JSONObject().put("id", file.getName().replaceAll("\\.eml$", ""))
                .put("subject", mime.getSubject()).put("internetMessageId", mime.getMessageID())
                .put("receivedDateTime", Instant.ofEpochMilli(file.lastModified()).toString());
        if (mime.getSentDate() != null)
        {
            m.put("sentDateTime", mime.getSentDate().toInstant().toString());
        }
        Address[] from = mime.getFrom();
        if (from != null && from.length > 0)
        {
            m.put("from", recipient(from[0])).put("sender", recipient(mime.getSender() != null ? mime.getSender() : from[0]));
        }
        JSONArray replyTo = new JSONArray();
        String replyToHeader = mime.getHeader("Reply-To", ",");
        for (Address address : replyToHeader != null ? InternetAddress.parseHeader(replyToHeader, false) : new Address[0])
        {
            replyTo.put(recipient(address));
        }
        JSONArray headers = new JSONArray();
        for (Header header : Collections.list(mime.getAllHeaders()))
        {
            headers.put(new JSONObject().put("name", header.getName()).put("value", MimeUtility.unfold(header.getValue())));
        }
        // The extended properties asked for by the $expand filter, in its order.
        JSONArray properties = new JSONArray();
        Matcher matcher = Pattern.compile("(String|Integer) 0x(\\w{4})").matcher(query != null ? query : "");
        while (matcher.find())
        {
            String tag = matcher.group(2).toUpperCase();
            String value = tag.equals("007D") ? String.join("\r\n", Collections.list(mime.getAllHeaderLines())) + "\r\n" : tag.equals("0E08") ? String.valueOf(file.length()) : null;
            properties.put(new JSONObject().put("id", matcher.group()).put("value", value));
        }
        JSONObject body = new JSONObject().put("contentType", "text").put("content", "");
        JSONArray attachments = new JSONArray();
        if (mime.isMimeType("multipart/signed"))
        {
            attachments.put(attachment(contents, "smime.p7m", "multipart/signed", null, Files.readAllBytes(file.toPath()), false));
        }
        else
        {
            addParts(mime, body, attachments, contents);
        }
        return m.put("replyTo", replyTo).put("internetMessageHeaders", headers).put("singleValueExtendedProperties", properties)
                .put("body", body).put("attachments", attachments).put("hasAttachments", attachments.length() > 0);
    }

    private void addParts(Part part, JSONObject body, JSONArray attachments, List<byte[]> contents) throws Exception
    {
        boolean isBody = part.getFileName() == null && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                addParts(multipart.getBodyPart(i), body, attachments, contents);
            }
        }
        else if (isBody && part.isMimeType("text/html"))
        {
            body.put("contentType", "html").put("content", part.getContent());
        }
        else if (isBody && part.isMimeType("text/plain"))
        {
            if (body.getString("contentType").equals("text"))
            {
                body.put("content", part.getContent());
            }
        }
        else
        {
            byte[] bytes = IOUtils.toByteArray(part.getInputStream());
            String contentType = part.getContentType().split(";")[0].trim().toLowerCase();
            if (part.isMimeType("message/rfc822"))
            {
                String name = part.getFileName() != null ? part.getFileName() : new MimeMessage(SESSION, new ByteArrayInputStream(bytes)).getSubject();
                attachments.put(attachment(contents, name, contentType, null, bytes, true));
            }
            else
            {
                String contentId = ((MimePart) part).getContentID();
                JSONObject attachment = attachment(contents, part.getFileName(), contentType, contentId, bytes, false);
                attachments.put(attachment.put("isInline", contentId != null && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())));
            }
        }
    }

    private static JSONObject attachment(List<byte[]> contents, String name, String contentType, String contentId, byte[] bytes, boolean isItem)
    {
        // Attachment ids are the positions "0", "1" and so on in the order the parts are walked,
        // unlike Graph's opaque id strings; the attachment $value path relies on this index.
        JSONObject attachment = new JSONObject().put("id", String.valueOf(contents.size())).put("name", name)
                .put("contentType", contentType).put("size", bytes.length).put("isInline", false);
        contents.add(bytes);
        if (isItem)
        {
            return attachment.put("@odata.type", "#microsoft.graph.itemAttachment");
        }
        return attachment.put("@odata.type", "#microsoft.graph.fileAttachment").put("contentBytes", Base64.getEncoder().encodeToString(bytes))
                .put("contentId", contentId != null ? contentId.replaceAll("[<>]", "") : JSONObject.NULL);
    }

    private static JSONObject recipient(Address address)
    {
        InternetAddress ia = (InternetAddress) address;
        return new JSONObject().put("emailAddress", new JSONObject().put("name", ia.getPersonal() != null ? ia.getPersonal() : ia.getAddress()).put("address", ia.getAddress()));
    }
}
