/*
 * Shared helper that turns mail bodies into HTML-safe text and completes a mail's missing HTML or
 * plain body.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.utils.HtmlParser;

public class MailAPI
{
    private static MailAPI mailAPI = new MailAPI();

    private MailAPI()
    {
    }

    public static MailAPI getInstance()
    {
        return mailAPI;
    }

    /**
     * Escapes a plain text body so that it shows as text once put into HTML.
     */
    public String handlePlainTextMails(String text)
    {
        if (text == null)
        {
            return "";
        }
        // The ampersand is replaced first; replacing it last would turn the &lt; just produced
        // into &amp;lt;. Example: "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Completes the content of a mail read with JavaMail: a mail without HTML gets its text as
     * HTML, and one without text gets the text of its HTML.
     */
    public void handlePlainTextMails(IncomingMail incomingMail)
    {
        if (MailUtilities.isNullOrEmptyString(incomingMail.htmlContent))
        {
            // The text is escaped before its line breaks become <br>, so the tags added here are
            // not escaped themselves.
            incomingMail.htmlContent = replaceTxtToHtml(handlePlainTextMails(incomingMail.plainTextContent));
        }
        else if (MailUtilities.isNullOrEmptyString(incomingMail.plainTextContent))
        {
            incomingMail.plainTextContent = HtmlParser.getInstance().getPlainTextFromHtml(incomingMail.htmlContent);
        }
    }

    public String replaceTxtToHtml(String text)
    {
        // \r\n goes first so a Windows line break gives one <br>, not two.
        return text.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    /**
     * The mail.debug setting.
     */
    public boolean isDebuggerEnabled()
    {
        // True only when the system property is set to "true", ignoring case.
        return Boolean.getBoolean("mail.debug");
    }
}
