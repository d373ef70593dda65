/*
 * Reads every message of the Inbox, page by page, and turns each one into a loaded IncomingMail. A
 * MailScheduleBean carries the connection and the mail into ProcessGraphMessage, which is called
 * twice per message. The mail's propertyType field is switched between the two calls to choose
 * what each pass loads.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.requests.MessageCollectionPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the Inbox of the Graph mailbox and loads each message into an IncomingMail.
 */
public class GraphMailFetcher
{
    private static final String SELECT = "id,subject,from,sender,replyTo,internetMessageId,internetMessageHeaders,receivedDateTime,sentDateTime,body";
    // The transport headers (PR_TRANSPORT_MESSAGE_HEADERS) first, then the mail size
    // (PR_MESSAGE_SIZE): ProcessGraphMessage reads them in this order.
    private static final String EXPAND = "singleValueExtendedProperties($filter=id eq 'String 0x007D' or id eq 'Integer 0x0E08'),attachments";

    public static List<IncomingMail> fetchInboxMails(ConnectionMap connectionMap, String processMsgFileConfig) throws FetcherException
    {
        List<IncomingMail> mails = new ArrayList<>();
        ProcessGraphMessage pgm = ProcessGraphMessage.getInstance();
        // Only the fields in SELECT are fetched, with the extended properties and the attachments
        // expanded, so one request per page brings all the data the passes need.
        MessageCollectionPage page = connectionMap.getGraphClientObject().me().mailFolders("Inbox").messages().buildRequest().select(SELECT).expand(EXPAND).get();
        while (page != null)
        {
            for (Message m : page.getCurrentPage())
            {
                IncomingMail incomingMail = new IncomingMail(m);
                // The setting goes onto the mail before loading, so the passes can read it while
                // they handle attached messages.
                incomingMail.processMsgFileConfig = processMsgFileConfig;
                MailScheduleBean msb = new MailScheduleBean();
                msb.setConnectionMap(connectionMap);
                msb.setIncomingMail(incomingMail);
                // The pass is chosen by propertyType rather than by an argument: BASIC_PROPERTIES
                // first, then OTHER_PROPERTIES.
                incomingMail.propertyType = PropertyType.BASIC_PROPERTIES;
                pgm.loadProperties(msb);
                incomingMail.propertyType = PropertyType.OTHER_PROPERTIES;
                pgm.loadProperties(msb);
                mails.add(incomingMail);
            }
            // getNextPage is null on the last page, which ends the loop. Otherwise the next page
            // is requested.
            page = (page.getNextPage() != null) ? page.getNextPage().buildRequest().get() : null;
        }
        return mails;
    }
}
