/*
 * Fills an IncomingMail from the MimeMessage it holds, in one of two passes chosen by the mail's
 * PropertyType. The basic pass reads addresses, subject, ids, all headers into a map with
 * lowercase keys, dates and size. The other pass reads X-headers back out of that map, walks the
 * MIME tree to collect bodies, inline images and attachments, and lets MailAPI derive whichever
 * body is missing, so the basic pass must run first. Any failure inside a pass is rethrown as a
 * FetcherException.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;

import java.io.BufferedInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * The JavaMail counterpart of ProcessGraphMessage: fills an IncomingMail from a MimeMessage in the
 * same two passes.
 */
public class ProcessMailMessage
{
    private static Logger logger = Logger.getLogger(ProcessMailMessage.class.getName());

    /**
     * One shared instance, created eagerly and handed out by getInstance; it keeps no per-mail
     * state, so each mail travels only through the arguments.
     */
    private static ProcessMailMessage processMailMessage = new ProcessMailMessage();
    private MailAPI mailAPI = MailAPI.getInstance();

    private ProcessMailMessage()
    {
    }

    static ProcessMailMessage getInstance()
    {
        return processMailMessage;
    }

    void loadProperties(MailScheduleBean msb) throws FetcherException
    {
        IncomingMail incomingMail = msb.getIncomingMail();
        MimeMessage m = (MimeMessage) incomingMail.getMessage();
        try
        {
            // Each call runs one pass only; a property type other than these two leaves the mail
            // untouched.
            if (incomingMail.propertyType == PropertyType.BASIC_PROPERTIES)
            {
                Address[] from = m.getFrom();
                // Only the first From address is used; with no From header both the address and
                // the sender name stay null.
                InternetAddress fromAddress = (from != null && from.length > 0) ? (InternetAddress) from[0] : null;
                incomingMail.setFromAddress(fromAddress != null ? fromAddress.getAddress() : null);
                incomingMail.setSenderName(fromAddress != null ? fromAddress.getPersonal() : null);
                // An absent recipient list becomes an empty string, not null, through
                // getAddresses.
                incomingMail.setToAddress(getAddresses(m.getRecipients(RecipientType.TO)));
                incomingMail.setCcAddress(getAddresses(m.getRecipients(RecipientType.CC)));
                incomingMail.setBccAddress(getAddresses(m.getRecipients(RecipientType.BCC)));
                incomingMail.setReplyAddress(getAddresses(m.getReplyTo()));
                incomingMail.subject = m.getSubject();
                incomingMail.setMessageId(m.getMessageID());
                HashMap<String, String> headersMap = new HashMap<>();
                // Names are lowercased so the later lookups by lowercase name match any casing;
                // when a header repeats, put keeps only the last value, so of two Received headers
                // only the second survives.
                for (Enumeration<Header> headers = m.getAllHeaders(); headers.hasMoreElements();)
                {
                    Header header = headers.nextElement();
                    headersMap.put(header.getName().toLowerCase(), header.getValue());
                }
                incomingMail.setAllHeaders(headersMap);
                incomingMail.setInReplyTo(headersMap.get("in-reply-to"));
                incomingMail.setReferencesHeader(headersMap.get("references"));
                // A parsed message has no received date, and one without a usable Date header
                // keeps the current time.
                long now = new Date().getTime();
                incomingMail.setReceivedDate(now);
                // Example: a message with no Date header gets a sent date equal to its received
                // date, both the same now value.
                incomingMail.setSentDate(m.getSentDate() != null ? m.getSentDate().getTime() : now);
                // JavaMail's getSize gives -1 when the size cannot be determined, and that value
                // is stored as is.
                incomingMail.setMailSize(m.getSize());
            }
            else if (incomingMail.propertyType == PropertyType.OTHER_PROPERTIES)
            {
                // These read the map stored by the basic pass, so that pass must already have run
                // on the same IncomingMail.
                incomingMail.xMailer = incomingMail.getAllHeaders().get("x-mailer");
                incomingMail.xComments = incomingMail.getAllHeaders().get("x-comments");
                incomingMail.xComments2 = incomingMail.getAllHeaders().get("x-comments2");
                incomingMail.xPriority = incomingMail.getAllHeaders().get("x-priority");
                processMailContent(incomingMail, m);
                // Runs after the content walk, since it fills in the HTML or text body only when
                // the walk left it empty.
                mailAPI.handlePlainTextMails(incomingMail);
            }
        }
        catch (Exception ex)
        {
            // Wraps every failure, checked or not, so callers handle only FetcherException.
            throw new FetcherException("Exception while loading the mail", ex);
        }
    }

    /**
     * Takes the text and HTML bodies, the inline images and the attachments of the message.
     */
    void processMailContent(IncomingMail incomingMail, MimeMessage message) throws Exception
    {
        // Reset to empty because processPart appends with +=; without it a second call would add
        // the bodies again after the first ones.
        incomingMail.plainTextContent = "";
        incomingMail.htmlContent = "";
        processPart(incomingMail, message);
    }

    private void processPart(IncomingMail incomingMail, Part part) throws Exception
    {
        // Name, disposition and Content-ID are read up front because several branches below test
        // them.
        String fileName = part.getFileName();
        boolean isAttachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
        String contentId = (part instanceof MimePart) ? ((MimePart) part).getContentID() : null;
        // Containers are walked depth-first in part order, so bodies and attachments are collected
        // in the order they appear in the message.
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                processPart(incomingMail, multipart.getBodyPart(i));
            }
        }
        else if (incomingMail.isSignedMail() && part.isMimeType("application/pkcs7-signature"))
        {
            logger.log(Level.INFO, "Signature part got skipped from extraction since it was not attached by the user.");
        }
        else if (!isAttachment && fileName == null && part.isMimeType("text/plain"))
        {
            incomingMail.plainTextContent += (String) part.getContent();
        }
        else if (!isAttachment && fileName == null && part.isMimeType("text/html"))
        {
            incomingMail.htmlContent += (String) part.getContent();
        }
        else if (!isAttachment && contentId != null)
        {
            incomingMail.addInlineImage(fileName, "cid:" + contentId.replaceAll("[<>]", ""), new BufferedInputStream(part.getInputStream()), part.getContentType());
        }
        else if (part.isMimeType("message/rfc822"))
        {
            // An attached message keeps its file name minus every ".eml" in it, so "note.eml"
            // becomes "note"; without a name it gets a random UUID.
            String name = (fileName != null) ? fileName.replace(".eml", "") : UUID.randomUUID().toString();
            incomingMail.addAttachment(name, new BufferedInputStream(part.getInputStream()), true);
        }
        else
        {
            // Everything else, including parts with an attachment disposition, is stored as an
            // attachment, named by a random UUID when the part has no file name.
            incomingMail.addAttachment(fileName != null ? fileName : UUID.randomUUID().toString(), new BufferedInputStream(part.getInputStream()), false);
        }
    }

    /**
     * Joins only the bare addresses, without display names, with commas: recipients A and B give
     * "A,B", and a null or empty array gives an empty string.
     */
    private static String getAddresses(Address[] addresses)
    {
        StringBuilder sb = new StringBuilder();
        if (addresses != null)
        {
            for (Address address : addresses)
            {
                sb.append(sb.length() > 0 ? "," : "").append(((InternetAddress) address).getAddress());
            }
        }
        return sb.toString();
    }
}
