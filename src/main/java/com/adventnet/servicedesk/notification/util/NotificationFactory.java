/*
 * Finds a user's mail address in AaaContactInfo and sends HTML mail with JavaMail. Each send
 * reloads mail.properties from the classpath and lets JVM system properties of the same names
 * override it. It then builds a fresh Session from the result, so changed settings apply from the
 * next mail on.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Addresses of users and the sending of notification mails through the SMTP server of
 * mail.properties.
 */
public class NotificationFactory
{
    private static NotificationFactory notificationFactory = new NotificationFactory();

    public static NotificationFactory getInstance()
    {
        return notificationFactory;
    }

    /** The user's address for the medium ("E-Mail"), or null when the user has none. */
    public String getNotifyToAddress(Long userId, String medium) throws Exception
    {
        // Any medium other than the exact string E-Mail returns null without running a query.
        if (!"E-Mail".equals(medium))
        {
            return null;
        }
        return (String) DataAccessUtil.getInstance().get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaContactInfo", "EMAILID");
    }

    /** Sends one HTML mail to the comma-separated to and bcc addresses (either may be null). */
    public void sendMailNotification(String to, String subject, String content, String bcc) throws Exception
    {
        Properties settings = new Properties();
        try (InputStream in = NotificationFactory.class.getClassLoader().getResourceAsStream("mail.properties"))
        {
            // If mail.properties is missing, in is null and load throws NullPointerException.
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames())
        {
            // Only keys already in the file are overridden; a system property with a key the file
            // lacks is not added.
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        MimeMessage message = new MimeMessage(Session.getInstance(settings));
        // setFrom with no argument takes the sender from the session, using mail.from or else the
        // local user and host properties.
        message.setFrom();
        if (to != null)
        {
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        }
        if (bcc != null)
        {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        message.setSubject(subject, "UTF-8");
        message.setContent(content, "text/html; charset=UTF-8");
        Transport.send(message);
    }
}
