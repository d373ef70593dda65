/*
 * Converts a Microsoft Graph message into the fields of an IncomingMail for the mail fetcher. It
 * is called once with BASIC_PROPERTIES to fill addresses, subject, dates and headers, and again
 * with OTHER_PROPERTIES to fill X-headers, body content and attachments. The header lookups in the
 * second call read the map stored by the first, so that order is required. Signed mails have their
 * raw MIME content downloaded and handed to ProcessMailMessage, while other mails are read from
 * Graph's body and attachment fields. Attached .eml items are downloaded and, depending on
 * processMsgFileConfig, kept as files, merged into the owner mail as forwarded content, or both.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailConstants.MailProperty;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentRequestBuilder;
import com.microsoft.graph.requests.FileAttachmentRequestBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

public class ProcessGraphMessage
{
    private static Logger logger = Logger.getLogger(ProcessGraphMessage.class.getName());

    /**
     * Single shared instance handed out by getInstance; the constructor is private so no other
     * instance can be made.
     */
    private static ProcessGraphMessage processGraphMessage = new ProcessGraphMessage();
    /**
     * Shared MailAPI helper, used for plain-text-to-HTML conversion and for reading the debug flag
     * in parseAddress.
     */
    private MailAPI mailAPI = MailAPI.getInstance();

    private ProcessGraphMessage()
    {
    }

    static ProcessGraphMessage getInstance()
    {
        return processGraphMessage;
    }

    /**
     * Fills the fields of the schedule bean's IncomingMail that its propertyType asks for. Each
     * field is gated by a contains check on that type. Most steps catch their own exceptions and
     * fall back to a default, so one bad field does not stop the rest; only a failure in
     * attachment extraction is thrown as FetcherException.
     */
    void loadProperties(MailScheduleBean msb) throws FetcherException
    {
        IncomingMail incomingMail = msb.getIncomingMail();
        msb.getConnectionMap().getGraphClientObject();
        PropertyType propertyType = incomingMail.propertyType;

        if (propertyType != null)
        {
            // The mail's message object must be a Graph Message here, otherwise this cast throws
            // ClassCastException.
            Message m = (Message) incomingMail.getMessage();
            if (propertyType == PropertyType.BASIC_PROPERTIES)
            {
                // The first single-value extended property on the current page is parsed as the
                // transport header block; To, Cc and Bcc come from it rather than from Graph's
                // recipient lists.
                String transportHeaders = m.singleValueExtendedProperties.getCurrentPage().get(0).value;
                InternetHeaders ih = null;
                try
                {
                    // If parsing fails, ih stays null and the To, Cc and Bcc steps below are
                    // skipped, leaving those fields unset.
                    ih = new InternetHeaders(new ByteArrayInputStream(transportHeaders.getBytes()));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                if (propertyType.contains(MailProperty.FROM_ADDRESS))
                {
                    String fromAddress = null;
                    try
                    {
                        Recipient fromRecipient = m.from;
                        if (fromRecipient != null)
                        {
                            // A missing from recipient leaves fromAddress null, and null is still
                            // stored.
                            fromAddress = m.from.emailAddress.address;
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");
                        logger.log(Level.SEVERE, "Exception in getting fromAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setFromAddress(fromAddress);
                }
                if (propertyType.contains(MailProperty.TO_ADDRESS) && ih != null)
                {
                    // getHeader returns every occurrence of the header, or null when it is absent;
                    // parseAddress turns null into "".
                    String[] addresses = ih.getHeader("To");
                    incomingMail.setToAddress(parseAddress(addresses));
                }
                if (propertyType.contains(MailProperty.CC_ADDRESS) && ih != null)
                {
                    String[] addresses = ih.getHeader("Cc");
                    incomingMail.setCcAddress(parseAddress(addresses));
                }
                if (propertyType.contains(MailProperty.BCC_ADDRESS) && ih != null)
                {
                    String[] addresses = ih.getHeader("Bcc");
                    incomingMail.setBccAddress(parseAddress(addresses));
                }
                if (propertyType.contains(MailProperty.SUBJECT))
                {
                    String subject = m.subject;
                    incomingMail.subject = subject;
                    logger.log(Level.INFO, "         subjectOfMail : " + subject);
                }
                if (propertyType.contains(MailProperty.MESSAGE_ID))
                {
                    String uniqueMailID = m.internetMessageId;
                    incomingMail.setMessageId(uniqueMailID);
                    logger.log(Level.INFO, "         uniqueMailID : " + uniqueMailID);

                }
                if (propertyType.contains(MailProperty.ALL_HEADERS))
                {
                    // Header names are lower-cased as keys, so "In-Reply-To" is stored as
                    // "in-reply-to". All lookups below and in the OTHER_PROPERTIES branch must use
                    // lower-case names. A later duplicate header replaces the earlier value.
                    HashMap<String, String> headersMap = new HashMap<>();
                    try
                    {
                        List<InternetMessageHeader> headersList = m.internetMessageHeaders;
                        if (headersList != null)
                        {
                            for (InternetMessageHeader internetMessageHeader : headersList)
                            {
                                String name = internetMessageHeader.name;
                                headersMap.put(name != null ? name.toLowerCase() : name, internetMessageHeader.value);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception in getting allHeader......" + e.getMessage());
                        e.printStackTrace();
                    }
                    // The map is stored even when reading headers failed, so getAllHeaders then
                    // returns an empty or partial map.
                    incomingMail.setAllHeaders(headersMap);
                }
                if (propertyType.contains(MailProperty.INREPLYTO_HEADER))
                {
                    String inReplyTo = null;
                    try
                    {
                        // Reads the map stored by the ALL_HEADERS step, so that step must have run
                        // first, in this call or an earlier one.
                        inReplyTo = incomingMail.getAllHeaders().get("in-reply-to");
                        logger.log(Level.INFO, "finalRef : " + inReplyTo);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......", e);
                    }
                    incomingMail.setInReplyTo(inReplyTo);
                    logger.log(Level.INFO, "         inReplyTo : " + inReplyTo);
                }
                if (propertyType.contains(MailProperty.REFERENCES_HEADER))
                {
                    String references = null;
                    try
                    {
                        references = incomingMail.getAllHeaders().get("references");
                        logger.log(Level.INFO, "finalRef : " + references);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......", e);
                    }
                    incomingMail.setReferencesHeader(references);
                    logger.log(Level.INFO, "         referencesHeader : " + references);
                }
                if (propertyType.contains(MailProperty.REPLY_ADDRESS))
                {
                    String replyTo = getRecipients(m.replyTo);
                    incomingMail.setReplyAddress(replyTo);
                }
                if (propertyType.contains(MailProperty.RECEIVED_DATE))
                {
                    // Defaults to the current time; if receivedDateTime is null the NPE is caught
                    // and, for example, a fetch at noon records noon as the received date.
                    long rcvdDate = new Date().getTime();
                    try
                    {
                        rcvdDate = m.receivedDateTime.toInstant().toEpochMilli();
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()");
                        logger.log(Level.SEVERE,"Exception in getting ReceivedDate...... {0}", e);
                    }
                    incomingMail.setReceivedDate(rcvdDate);
                    logger.log(Level.INFO, "         ReceivedDate : " + rcvdDate);
                }
                if (propertyType.contains(MailProperty.SENT_DATE))
                {
                    // Same fallback as the received date: the current time is kept when
                    // sentDateTime is missing.
                    long sentDate = new Date().getTime();
                    try
                    {
                        sentDate = m.sentDateTime.toInstant().toEpochMilli();
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");
                        logger.log(Level.SEVERE,"Exception in getting SentDateInLong......", e);
                    }
                    incomingMail.setSentDate(sentDate);
                    logger.log(Level.INFO, "         SentDate : " + sentDate);
                }
                if (propertyType.contains(MailProperty.SENDER_NAME))
                {
                    String sendersName = null;
                    try
                    {
                        // Only a NullPointerException is caught: a missing sender or emailAddress
                        // leaves the name null.
                        sendersName = m.sender.emailAddress.name;
                    }
                    catch (NullPointerException e)
                    {
                        logger.log(Level.SEVERE, "Exception in getting sendersName... so setting default");
                    }
                    incomingMail.setSenderName(sendersName);

                }
                if (propertyType.contains(MailProperty.MAILSIZE))
                {
                    int mailSize = 0;
                    try
                    {
                        // The second extended property value is parsed as the size; a missing
                        // entry or a non-numeric value is caught and the size stays 0.
                        mailSize = Integer.parseInt(m.singleValueExtendedProperties.getCurrentPage().get(1).value);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");
                        logger.log(Level.SEVERE, "Exception in getting mailSize......" , e);
                    }
                    incomingMail.setMailSize(mailSize);
                    logger.log(Level.INFO, "         mailSize : " + mailSize);
                }
            }
            else if (propertyType == PropertyType.OTHER_PROPERTIES)
            {
                if (propertyType.contains(MailProperty.XMAILER))
                {
                    // These X-header lookups are not wrapped in try blocks and depend on the
                    // header map filled by an earlier BASIC_PROPERTIES call.
                    String XMailer = incomingMail.getAllHeaders().get("x-mailer");
                    incomingMail.xMailer = XMailer;
                    logger.log(Level.INFO, "         XMailer : " + XMailer);
                }
                if (propertyType.contains(MailProperty.XCOMMENTS))
                {
                    String XComments = incomingMail.getAllHeaders().get("x-comments");
                    incomingMail.xComments = XComments;
                    logger.log(Level.INFO, "         XComments : " + XComments);
                }
                if (propertyType.contains(MailProperty.XCOMMENTS2))
                {
                    String XComments2 = incomingMail.getAllHeaders().get("x-comments2");
                    incomingMail.xComments2 = XComments2;
                    logger.log(Level.INFO, "         XComments2 : " + XComments2);
                }
                if (propertyType.contains(MailProperty.XPRIORITY))
                {
                    String XPriority = incomingMail.getAllHeaders().get("x-priority");
                    incomingMail.xPriority = XPriority;
                    logger.log(Level.INFO, "         XPriority : " + XPriority);
                }
                if (propertyType.contains(MailProperty.MAILCONTENT))
                {
                    try
                    {
                        // Signed mails are fetched as raw MIME through Graph's content endpoint
                        // and parsed with JavaMail, so ProcessMailMessage extracts body, inline
                        // images and attachments from the MIME parts.
                        if (incomingMail.isSignedMail())
                        {
                            logger.log(Level.INFO, "SIGNED EMAIL Processing via Javamail API for extracting mail content, inline image and attachment properties");
                            InputStream is = msb.getConnectionMap().getGraphClientObject().me().messages(m.id).content().buildRequest(new Option[0]).get();
                            // The MimeMessage constructor reads the whole stream, which is why the
                            // stream can be closed right after.
                            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), is);
                            is.close();
                            ProcessMailMessage.getInstance().processMailContent(incomingMail, message);
                            mailAPI.handlePlainTextMails(incomingMail);
                        }
                        else
                        {
                            // Plain text is always derived from the Graph body through the HTML
                            // parser, whichever body type the message has.
                            incomingMail.plainTextContent = HtmlParser.getInstance().getPlainTextFromHtml(m.body.content);

                            if (isPlainTextMail(m))
                            {
                                // A TEXT body is converted to HTML; an HTML body is used
                                // unchanged.
                                incomingMail.htmlContent = mailAPI.replaceTxtToHtml(mailAPI.handlePlainTextMails(m.body.content));
                            }
                            else
                            {
                                incomingMail.htmlContent = m.body.content;
                            }
                        }
                    }
                    catch (ClientException ce)
                    {
                        ce.printStackTrace();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // Signed mails are skipped because their attachments and inline images were
                // already taken from the MIME content above.
                if (!incomingMail.isSignedMail())
                {
                    if (propertyType.contains(MailProperty.ATTACHMENT) || propertyType.contains(MailProperty.INLINE))
                    {
                        try
                        {
                            extractAttachments(msb, m);
                        }
                        catch (Exception ex)
                        {
                            // Unlike the other steps, an attachment failure aborts processing by
                            // being rethrown as FetcherException.
                            throw new FetcherException("Exception while extracting attachments and inline images", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the attachments on the message's current page only. Inline parts are stored as inline
     * images when INLINE is requested. Non-inline file attachments are added directly, and item
     * attachments are downloaded and expanded when ATTACHMENT is requested. Any exception
     * propagates to loadProperties.
     */
    private void extractAttachments(MailScheduleBean msb, Message m) throws Exception
    {
        IncomingMail incomingMail = msb.getIncomingMail();
        AttachmentCollectionPage attachmentCollectionPage = m.attachments;

        if (attachmentCollectionPage != null)
        {
            List<Attachment> attachmentList = attachmentCollectionPage.getCurrentPage();

            for (Attachment attachment : attachmentList)
            {
                // Treats a null isInline as false, so such attachments take the non-inline path.
                boolean isInline = Boolean.TRUE.equals(attachment.isInline);
                if (isInline)
                {
                    if (incomingMail.propertyType.contains(MailConstants.MailProperty.INLINE))
                    {
                        // Inline attachments are assumed to be file attachments; an inline item
                        // attachment would throw ClassCastException here.
                        FileAttachment fileAttachment = (FileAttachment) attachment;
                        String fileName = attachment.name;
                        BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(fileAttachment.contentBytes));
                        // Prefixes the content id, so contentId "img1" becomes "cid:img1", the
                        // form an HTML body uses to reference the image.
                        String cidVal = "cid:" + fileAttachment.contentId;
                        incomingMail.addInlineImage(fileName, cidVal, bis, attachment.contentType);
                    }
                }
                else
                {
                    String fileName = attachment.name;
                    String contentType = attachment.contentType;
                    if (attachment instanceof FileAttachment)
                    {
                        FileAttachment fileAttachment = (FileAttachment) attachment;
                        if (incomingMail.isSignedMail())
                        {
                            // On signed mails the S/MIME container part named smime.p7m is
                            // skipped, matched without regard to case.
                            if ("smime.p7m".equalsIgnoreCase(fileName))
                            {
                                logger.log(Level.INFO, "'smime.p7m' attachment file got skipped from extraction since it was not attached by the user.");
                                continue;
                            }
                        }
                        // The third argument is false here and true for the .eml added in
                        // extractItemAttachment.
                        incomingMail.addAttachment(fileAttachment.name, new BufferedInputStream(new ByteArrayInputStream(fileAttachment.contentBytes)), false);
                    }
                    else if (attachment instanceof ItemAttachment)
                    {
                        if (incomingMail.propertyType.contains(MailProperty.ATTACHMENT))
                        {
                            extractItemAttachment(msb, (ItemAttachment) attachment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns header values into a comma-separated list of bare addresses. Each value may hold
     * several addresses and is split by InternetAddress.parse. For example, {"Ann <a@x>, b@y",
     * "c@z"} builds ",a@x,b@y,c@z", and the leading comma is dropped. A null array, only empty
     * values, or only unparseable values give "".
     */
    private String parseAddress(String[] addresses)
    {
        if (addresses != null)
        {
            StringBuilder sb = new StringBuilder();
            InternetAddress[] addressArray;
            boolean mailDebug = false;
            try
            {
                // The debug flag only decides whether an unparseable header's text is written to
                // the log; if it cannot be read, the text stays out of the log.
                mailDebug = mailAPI.isDebuggerEnabled();
            }
            catch (Exception ex)
            {
                logger.log(Level.INFO, "Failed to get mail debug property", ex);
            }
            for (String address : addresses)
            {
                if (!address.isEmpty())
                {
                    try
                    {
                        addressArray = InternetAddress.parse(address);
                        for (InternetAddress internetAddress : addressArray)
                        {
                            try
                            {
                                sb.append(",").append(internetAddress.getAddress());
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (AddressException ae)
                    {
                        // A value that fails to parse is skipped as a whole, while the addresses
                        // from other values are kept.
                        logger.log(Level.INFO, "Failed to parse address "+(mailDebug?address:""));
                    }
                }

            }
            if (sb.length() > 0)
            {
                return sb.substring(1);
            }
        }
        return "";
    }

    /**
     * Downloads an attached mail item as raw MIME bytes and applies processMsgFileConfig to it.
     * "processattachmentalone" keeps it as a file, "processcontentalone" merges its content into
     * the owner mail, and "processboth" does both. Any other value only downloads the bytes.
     */
    private void extractItemAttachment(MailScheduleBean msb, ItemAttachment itemAttachment) throws Exception
    {
        IncomingMail ownerMail = msb.getIncomingMail();
        // Builds the attachment URL under the Inbox folder using the owner message's Graph id,
        // then re-wraps it as a FileAttachmentRequestBuilder to reach the content endpoint that
        // returns the raw item.
        AttachmentRequestBuilder attachmentRequestBuilder = msb.getConnectionMap().getGraphClientObject().me().mailFolders("Inbox").messages(((Message) ownerMail.getMessage()).id).attachments(itemAttachment.id);
        FileAttachmentRequestBuilder builder = new FileAttachmentRequestBuilder(attachmentRequestBuilder.getRequestUrl(), attachmentRequestBuilder.getClient(), null);
        InputStream is = builder.content().buildRequest(new Option[0]).get();
        // The bytes are read fully because they are used twice: once as the attachment stream and
        // once for MIME parsing.
        byte[] bytes = IOUtils.toByteArray(is);
        is.close();
        if ("processattachmentalone".equals(ownerMail.processMsgFileConfig) || "processboth".equals(ownerMail.processMsgFileConfig))
        {
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
            // Removes every ".eml" in the name, so "report.eml" becomes "report"; a null name gets
            // a random UUID instead.
            String name = (itemAttachment.name != null) ? itemAttachment.name.replace(".eml", "") : UUID.randomUUID().toString();
            ownerMail.addAttachment(name, bis, true);
        }
        if ("processcontentalone".equals(ownerMail.processMsgFileConfig) || "processboth".equals(ownerMail.processMsgFileConfig))
        {
            // The nested mail gets its own IncomingMail and schedule bean. It is loaded through
            // ProcessMailMessage with BASIC_PROPERTIES first and then OTHER_PROPERTIES, the same
            // two-pass order loadProperties here expects.
            MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), new ByteArrayInputStream(bytes));
            IncomingMail incomingMail = new IncomingMail(message);
            ProcessMailMessage pmm = ProcessMailMessage.getInstance();
            MailScheduleBean scheduleBean = new MailScheduleBean();
            scheduleBean.setIncomingMail(incomingMail);
            incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
            pmm.loadProperties(scheduleBean);
            incomingMail.propertyType = MailConstants.PropertyType.OTHER_PROPERTIES;
            pmm.loadProperties(scheduleBean);
            // StringBuilder throws NullPointerException on a null string, so the owner's plain
            // text must already be set; in loadProperties the MAILCONTENT step runs before
            // attachments.
            StringBuilder sb = new StringBuilder(ownerMail.plainTextContent);
            sb.append("\n\n").append("========================= Forwarded Mail =========================").append("\n\n");
            sb.append(incomingMail.plainTextContent);
            sb.append("\n\n").append("====================== End of Forwarded Mail ======================").append("\n\n");
            ownerMail.plainTextContent = sb.toString();
            sb.setLength(0);
            sb.append(ownerMail.htmlContent);
            sb.append("<br><br>").append("========================= Forwarded Mail =========================").append("<br><br>");
            // Each header value goes through getNotNullValue, so it is HTML-escaped or shown as
            // "-" before being placed in the HTML summary block.
            sb.append("Message ID : ").append(getNotNullValue(incomingMail.getMessageId())).append("<br>");
            sb.append("Sent Date : ").append(getNotNullValue(new Date(incomingMail.getSentDate()).toString())).append("<br>");
            sb.append("From : ").append(getNotNullValue(incomingMail.getFromAddress())).append("<br>");
            sb.append("Name of Sender : ").append(getNotNullValue(incomingMail.getSenderName())).append("<br>");
            sb.append("Reply To : ").append(getNotNullValue(incomingMail.getReplyAddress())).append("<br>");
            sb.append("To : ").append(getNotNullValue(incomingMail.getToAddress())).append("<br>");
            sb.append("Cc : ").append(getNotNullValue(incomingMail.getCcAddress())).append("<br>");
            sb.append("Bcc : ").append(getNotNullValue(incomingMail.getBccAddress())).append("<br>");
            sb.append("Subject : ").append(getNotNullValue(incomingMail.subject)).append("<br>");
            sb.append(incomingMail.htmlContent);
            sb.append("<br><br>").append("====================== End of Forwarded Mail ======================").append("<br><br>");
            ownerMail.htmlContent = sb.toString();
            // Copies the nested mail's attachments and inline images into the owner's collections,
            // so they are stored as if attached to the outer mail; map entries with equal keys
            // replace the owner's.
            ownerMail.attachmentList.addAll(incomingMail.attachmentList);
            ownerMail.attachmentMap.putAll(incomingMail.attachmentMap);
            ownerMail.attachmentFileNameVsOriginalFileName.putAll(incomingMail.attachmentFileNameVsOriginalFileName);
            ownerMail.inlineCidVsFileNameMap.putAll(incomingMail.inlineCidVsFileNameMap);
            ownerMail.inlineFileNameVsStreamMap.putAll(incomingMail.inlineFileNameVsStreamMap);
        }

    }

    /**
     * Prepares a value for the forwarded-mail HTML block: null or empty becomes "-", anything else
     * is escaped, so "a<b" is shown as "a&lt;b".
     */
    private String getNotNullValue(String s)
    {
        if (MailUtilities.isNullOrEmptyString(s))
        {
            return "-";
        }
        return escapeHtml(s);
    }

    /**
     * Escapes the five HTML-special characters. For example, a<b & 'c' becomes a&lt;b &amp;
     * &#39;c&#39;. The input must not be null.
     */
    private static String escapeHtml(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True only for a Graph body of type TEXT; a null message or body counts as HTML, so the
     * content is used unchanged.
     */
    private boolean isPlainTextMail(Message m)
    {
        if (m != null && m.body != null)
        {
            return BodyType.TEXT == m.body.contentType;
        }
        return false;
    }

    /**
     * Joins recipient addresses with commas, skipping recipients without an emailAddress. For
     * example, [a@x, b@y] builds ",a@x,b@y,", and dropping the first and last characters returns
     * "a@x,b@y". A null list gives "", and so does an empty one.
     */
    private static String getRecipients(List<Recipient> recipientList)
    {
        try
        {
            if (recipientList == null)
            {
                return "";
            }
            StringBuilder sb = new StringBuilder(",");
            for (Recipient recipient : recipientList)
            {

                EmailAddress emailAddress = recipient.emailAddress;
                if (emailAddress != null)
                {
                    sb.append(emailAddress.address).append(",");
                }
            }
            // The null-pointer catch below covers a null entry in the list, which then yields ""
            // for the whole list.
            return (sb.length() > 1) ? sb.substring(1, sb.length() - 1) : "";
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        return "";
    }
}
