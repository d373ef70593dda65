/*
 * Carries what one fetch works on between calls: the IncomingMail being filled and the
 * ConnectionMap of its mailbox, both set and read through plain accessors with no checks or
 * defaults.
 */
package com.calvodex.servicedesk.mail.core;

/**
 * What one fetch works on: the mail being loaded and the connection of its mailbox.
 */
public class MailScheduleBean
{
    private IncomingMail incomingMail;
    private ConnectionMap connectionMap;

    public IncomingMail getIncomingMail()
    {
        return incomingMail;
    }

    public void setIncomingMail(IncomingMail incomingMail)
    {
        this.incomingMail = incomingMail;
    }

    public ConnectionMap getConnectionMap()
    {
        return connectionMap;
    }

    public void setConnectionMap(ConnectionMap connectionMap)
    {
        this.connectionMap = connectionMap;
    }
}
