/*
 * Writes five raw messages into a temporary mailbox directory and serves that directory over HTTP
 * through GraphStandIn, so that GraphMailFetcher.fetchInboxMails reads them back as IncomingMail
 * objects. The tests check addresses, headers, dates, size, plain and HTML bodies, inline images,
 * attachments, signed mail, and an attached message under each processing config. Every fetch must
 * return all five mails in file order m1 to m5, because the tests pick mails by position. The
 * mailbox and the server are shared by every test and are set up once.
 */
package com.calvodex.servicedesk.mail.core;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.graph.GraphStandIn;

class GraphMailFetcherTest
{
    /**
     * Static, so JUnit creates one directory for the whole class, and start() can fill it before
     * any test runs.
     */
    @TempDir
    static File mailbox;
    static HttpServer server;

    /**
     * An HTML body and an inline PNG inside a multipart/related part, plus a PDF attachment. The
     * tests expect the plain text Logo, cid:logo@x mapped to logo.png, and report.pdf as the only
     * attachment.
     */
    static final String HTML = "From: Ann <ann@x.com>\nTo: desk@x.com\nSubject: Html\nContent-Type: multipart/mixed; boundary=A\n\n"
            + "--A\nContent-Type: multipart/related; boundary=B\n\n"
            + "--B\nContent-Type: text/html\n\n<p>Logo <img src=\"cid:logo@x\"></p>\n"
            + "--B\nContent-Type: image/png; name=logo.png\nContent-ID: <logo@x>\nContent-Transfer-Encoding: base64\n\niVBORw==\n--B--\n"
            + "--A\nContent-Type: application/pdf; name=report.pdf\nContent-Disposition: attachment; filename=report.pdf\n\nPDF\n--A--\n";
    /**
     * A text part followed by a message/rfc822 part with its own text body and an inner.txt
     * attachment. The inner subject holds angle brackets, so the tests can see it HTML-escaped and
     * used as a file name.
     */
    static final String FORWARD = "From: ann@x.com\nTo: desk@x.com\nSubject: Fwd\nContent-Type: multipart/mixed; boundary=A\n\n"
            + "--A\nContent-Type: text/plain\n\nSee below\n"
            + "--A\nContent-Type: message/rfc822\n\nFrom: Carl <carl@x.com>\nSubject: Old <1>\n"
            + "Content-Type: multipart/mixed; boundary=C\n\n--C\nContent-Type: text/plain\n\nInner text\n"
            + "--C\nContent-Type: text/plain; name=inner.txt\nContent-Disposition: attachment; filename=inner.txt\n\nabc\n--C--\n--A--\n";

    @BeforeAll
    static void start() throws Exception
    {
        // Covers display names, several To and Reply-To addresses, a header written in upper case
        // that is later looked up as x-mailer, and a body with a < that must be escaped.
        write("m1", "From: Ann Lee <ann@x.com>\nTo: desk@x.com, Bob <bob@x.com>\nCc: carl@x.com\nSubject: Plain\n"
                + "Reply-To: a@x.com, b@x.com\nMessage-ID: <m1@x.com>\nIn-Reply-To: <m0@x.com>\nX-MAILER: Tester\nDate: Tue, 2 Jan 2024 10:00:00 +0000\n\nLine one\na < b\n");
        write("m2", HTML);
        write("m3", FORWARD);
        // A multipart/signed wrapper around a mixed part. Only notes.txt is expected as an
        // attachment, not the smime.p7s signature part.
        write("m4", "From: ann@x.com\nTo: desk@x.com\nSubject: Signed\n"
                + "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=S\n\n"
                + "--S\nContent-Type: multipart/mixed; boundary=T\n\n--T\nContent-Type: text/plain\n\nSigned body\n"
                + "--T\nContent-Type: text/plain; name=notes.txt\nContent-Disposition: attachment; filename=notes.txt\n\nn\n--T--\n"
                + "--S\nContent-Type: application/pkcs7-signature; name=smime.p7s\nContent-Transfer-Encoding: base64\n\nMIAG\n--S--\n");
        // Two To headers, of which only the second parses, plus a Cc and a Date that do not parse.
        // These feed the fallback checks in parsesAddressesHeadersDatesAndSize.
        write("m5", "From: dan@x.com\nTo: <broken@, eve@x.com\nTo: frank@x.com\nCc: a@@b\nDate: not a date\nSubject: Bad\n\nx\n");
        // Port 0 lets the system choose a free port. The graph.url value is built from the port
        // actually bound.
        server = GraphStandIn.start(mailbox, 0);
        System.setProperty("graph.url", "http://localhost:" + server.getAddress().getPort() + "/v1.0");
    }

    static void write(String id, String mime) throws Exception
    {
        File file = new File(mailbox, id + ".eml");
        // MIME lines end in CRLF, so every \n is written as \r\n. The file length that the size
        // test compares against therefore includes the CR bytes.
        Files.writeString(file.toPath(), mime.replace("\n", "\r\n"));
        // A fixed modification time, which the size and date test expects back unchanged as the
        // received date.
        file.setLastModified(1700000000000L);
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    /**
     * Uses a fresh ConnectionMap for each call. The config string selects how attached messages
     * are handled. The size check guards every positional get in the tests.
     */
    static List<IncomingMail> fetch(String processMsgFileConfig) throws Exception
    {
        List<IncomingMail> mails = GraphMailFetcher.fetchInboxMails(new ConnectionMap(), processMsgFileConfig);
        assertEquals(5, mails.size());
        return mails;
    }

    @Test
    void fetchesAndLoadsTheInbox() throws Exception
    {
        List<IncomingMail> mails = fetch("processboth");
        IncomingMail plain = mails.get(0);
        assertEquals("ann@x.com", plain.getFromAddress());
        assertEquals("Ann Lee", plain.getSenderName());
        assertEquals("desk@x.com,bob@x.com", plain.getToAddress());
        assertEquals("carl@x.com", plain.getCcAddress());
        assertEquals("a@x.com,b@x.com", plain.getReplyAddress());
        assertEquals("<m1@x.com>", plain.getMessageId());
        assertEquals("<m0@x.com>", plain.getInReplyTo());
        assertEquals("Tester", plain.xMailer);
        // A plain-text body becomes HTML: each line ends in <br>, and < becomes &lt;.
        assertEquals("Line one<br>a &lt; b<br>", plain.htmlContent);

        IncomingMail html = mails.get(1);
        // The plain text of an HTML-only mail is the text of its markup, without the img element.
        assertEquals("Logo", html.plainTextContent);
        assertEquals("logo.png", html.inlineCidVsFileNameMap.get("cid:logo@x"));
        assertEquals(List.of("report.pdf"), html.attachmentList);
        // trim drops the CRLF that ends the attachment's part body.
        assertEquals("PDF", new String(html.attachmentMap.get("report.pdf").readAllBytes()).trim());

        IncomingMail signed = mails.get(3);
        assertTrue(signed.isSignedMail());
        assertEquals("Signed body", signed.plainTextContent.trim());
        assertEquals(List.of("notes.txt"), signed.attachmentList);
    }

    @Test
    void parsesAddressesHeadersDatesAndSize() throws Exception
    {
        // Captured before fetching, because a Date header that does not parse yields a sent date
        // no earlier than this moment.
        long before = System.currentTimeMillis();
        IncomingMail plain = fetch("processboth").get(0);
        IncomingMail bad = fetch("processboth").get(4);
        // A To value that does not parse is dropped whole; a Cc that does not parse leaves "".
        assertEquals("frank@x.com", bad.getToAddress());
        assertEquals("", bad.getCcAddress());
        // Header names are stored in lower case, since X-MAILER is found as x-mailer.
        assertTrue(plain.getAllHeaders().containsKey("x-mailer"));
        assertEquals("frank@x.com", bad.getAllHeaders().get("to"));
        // The Date header of m1 as epoch milliseconds.
        assertEquals(1704189600000L, plain.getSentDate());
        assertEquals(1700000000000L, plain.getReceivedDate());
        assertTrue(bad.getSentDate() >= before);
        // The mail size is the byte length of the .eml file as written, CRLF included.
        assertEquals(new File(mailbox, "m1.eml").length(), plain.getMailSize());
    }

    @Test
    void attachedMessageUnderEachConfig() throws Exception
    {
        // With processattachmentalone, the attached message is kept as a file named after its
        // subject plus .eml, and its text is not merged into the body.
        IncomingMail alone = fetch("processattachmentalone").get(2);
        assertEquals(List.of("Old <1>.eml"), alone.attachmentList);
        assertFalse(alone.plainTextContent.contains("Inner text"));

        // With processcontentalone, the inner text is merged between forwarded-mail markers, and
        // the inner attachment is listed in place of the message itself.
        IncomingMail content = fetch("processcontentalone").get(2);
        assertEquals(List.of("inner.txt"), content.attachmentList);
        assertTrue(content.plainTextContent.matches("(?s)See below.*Forwarded Mail.*Inner text.*End of Forwarded Mail.*"));
        assertTrue(content.htmlContent.contains("Subject : Old &lt;1&gt;<br>"));

        // With processboth, the message file comes first, then the inner attachment. With none,
        // neither is listed.
        assertEquals(List.of("Old <1>.eml", "inner.txt"), fetch("processboth").get(2).attachmentList);
        assertTrue(fetch("none").get(2).attachmentList.isEmpty());
    }
}
