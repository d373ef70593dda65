/*
 * Names the properties of a loaded mail and groups them into the two load passes.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.EnumSet;

public class MailConstants
{
    public enum MailProperty
    {
        FROM_ADDRESS, TO_ADDRESS, CC_ADDRESS, BCC_ADDRESS, SUBJECT, MESSAGE_ID, ALL_HEADERS, INREPLYTO_HEADER,
        REFERENCES_HEADER, REPLY_ADDRESS, RECEIVED_DATE, SENT_DATE, SENDER_NAME, MAILSIZE,
        XMAILER, XCOMMENTS, XCOMMENTS2, XPRIORITY, MAILCONTENT, ATTACHMENT, INLINE
    }

    /**
     * The two passes in which a mail is loaded: BASIC_PROPERTIES (addresses, ids, headers, dates,
     * size) first, then OTHER_PROPERTIES (X-headers, content, attachments and inline images).
     */
    public enum PropertyType
    {
        /**
         * EnumSet.range is inclusive and follows declaration order in MailProperty, so a constant
         * declared between FROM_ADDRESS and MAILSIZE joins the basic pass, and one declared after
         * INLINE joins neither.
         */
        BASIC_PROPERTIES(EnumSet.range(MailProperty.FROM_ADDRESS, MailProperty.MAILSIZE)),
        OTHER_PROPERTIES(EnumSet.range(MailProperty.XMAILER, MailProperty.INLINE));

        private final EnumSet<MailProperty> properties;

        PropertyType(EnumSet<MailProperty> properties)
        {
            this.properties = properties;
        }

        /**
         * True when the property is loaded in this pass.
         */
        public boolean contains(MailProperty property)
        {
            return properties.contains(property);
        }
    }
}
