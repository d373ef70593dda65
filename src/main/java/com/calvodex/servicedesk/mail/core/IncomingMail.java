/*
 * Holds one fetched mail: its source message and what the loading passes extract, namely headers,
 * addresses, dates, size, bodies, attachments and inline images. Loaders fill it through the
 * public fields and the setters, and propertyType tells them which pass is running. Attachments
 * are kept under unique stored names, each with its stream and its original name. Inline images
 * are mapped from content id to file name, and from file name to stream.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One fetched mail: the message it was read from (a Graph Message or a JavaMail MimeMessage) and
 * what the two loading passes take from it.
 */
public class IncomingMail
{
    /**
     * The fetcher sets this before each loadProperties call.
     */
    public PropertyType propertyType;
    public String subject;
    public String plainTextContent;
    public String htmlContent;
    public String xMailer;
    public String xComments;
    public String xComments2;
    public String xPriority;
    /** How an attached message is taken: processattachmentalone, processcontentalone or processboth. */
    public String processMsgFileConfig;
    /** Stored file names of the attachments, in the order they were added. */
    public List<String> attachmentList = new ArrayList<>();
    /**
     * The stream of each attachment, keyed by its stored name.
     */
    public HashMap<String, BufferedInputStream> attachmentMap = new HashMap<>();
    /**
     * Maps a stored name to the name before numbering, for example "1_a.pdf" to "a.pdf".
     */
    public HashMap<String, String> attachmentFileNameVsOriginalFileName = new HashMap<>();
    /**
     * A repeated cid keeps the file name added last.
     */
    public HashMap<String, String> inlineCidVsFileNameMap = new HashMap<>();
    /**
     * Two images with the same file name keep only the stream added later.
     */
    public HashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new HashMap<>();

    private Object message;
    private String fromAddress;
    private String toAddress;
    private String ccAddress;
    private String bccAddress;
    private String replyAddress;
    private String senderName;
    private String messageId;
    private String inReplyTo;
    private String referencesHeader;
    private long receivedDate;
    private long sentDate;
    private int mailSize;
    /**
     * isSignedMail looks up the key "content-type" in lower case, so it only finds the header when
     * it was stored under that key.
     */
    private HashMap<String, String> allHeaders;

    public IncomingMail(Object message)
    {
        this.message = message;
    }

    /**
     * An attached message (isMsgFile) is stored as name + ".eml". A name already taken in this mail
     * gets a number in front; the original name is kept beside the stored one.
     */
    public void addAttachment(String fileName, BufferedInputStream stream, boolean isMsgFile)
    {
        // Example: a message file named "note" is stored as "note.eml".
        String originalName = isMsgFile ? fileName + ".eml" : fileName;
        String name = originalName;
        // Numbering starts at 1 and goes up until a name is free: a second "a.pdf" becomes
        // "1_a.pdf" and a third becomes "2_a.pdf".
        for (int i = 1; attachmentMap.containsKey(name); i++)
        {
            name = i + "_" + originalName;
        }
        attachmentList.add(name);
        attachmentMap.put(name, stream);
        attachmentFileNameVsOriginalFileName.put(name, originalName);
    }

    /**
     * An image without a name is named from a random id and the subtype of its content type.
     */
    public void addInlineImage(String fileName, String cid, BufferedInputStream stream, String contentType)
    {
        if (fileName == null)
        {
            // Example: "image/png; name=x" splits on / and ; into "png", giving a random id plus
            // ".png". Without a slash, or with no content type, the name has no extension.
            fileName = UUID.randomUUID() + (contentType != null && contentType.contains("/") ? "." + contentType.split("[/;]")[1].trim() : "");
        }
        inlineCidVsFileNameMap.put(cid, fileName);
        inlineFileNameVsStreamMap.put(fileName, stream);
    }

    /**
     * Read off the Content-Type header stored by the BASIC pass: a clear-signed or an opaque
     * signed S/MIME mail.
     */
    public boolean isSignedMail()
    {
        String contentType = allHeaders != null ? allHeaders.get("content-type") : null;
        // Only the header value is lower-cased, so its case does not matter. When there are no
        // headers yet, the result is false.
        return contentType != null && (contentType.toLowerCase().contains("multipart/signed") || contentType.toLowerCase().contains("signed-data"));
    }

    public Object getMessage()
    {
        return message;
    }

    public String getFromAddress()
    {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress)
    {
        this.fromAddress = fromAddress;
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public void setToAddress(String toAddress)
    {
        this.toAddress = toAddress;
    }

    public String getCcAddress()
    {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress)
    {
        this.ccAddress = ccAddress;
    }

    public String getBccAddress()
    {
        return bccAddress;
    }

    public void setBccAddress(String bccAddress)
    {
        this.bccAddress = bccAddress;
    }

    public String getReplyAddress()
    {
        return replyAddress;
    }

    public void setReplyAddress(String replyAddress)
    {
        this.replyAddress = replyAddress;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getInReplyTo()
    {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo)
    {
        this.inReplyTo = inReplyTo;
    }

    public void setReferencesHeader(String referencesHeader)
    {
        this.referencesHeader = referencesHeader;
    }

    public long getReceivedDate()
    {
        return receivedDate;
    }

    public void setReceivedDate(long receivedDate)
    {
        this.receivedDate = receivedDate;
    }

    public long getSentDate()
    {
        return sentDate;
    }

    public void setSentDate(long sentDate)
    {
        this.sentDate = sentDate;
    }

    public int getMailSize()
    {
        return mailSize;
    }

    /**
     * Held as an int, the size the loading pass sets.
     */
    public void setMailSize(int mailSize)
    {
        this.mailSize = mailSize;
    }

    public HashMap<String, String> getAllHeaders()
    {
        return allHeaders;
    }

    public void setAllHeaders(HashMap<String, String> allHeaders)
    {
        this.allHeaders = allHeaders;
    }
}
