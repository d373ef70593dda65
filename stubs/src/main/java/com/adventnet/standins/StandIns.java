/*
 * Starts the stand-ins of the outside servers the help desk talks to (each on the port of its
 * setting), for the README's start command.
 */
package com.adventnet.standins;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        java.io.File mailbox = new java.io.File(System.getProperty("graph.mailbox", "graphmailbox"));
        mailbox.mkdirs();
        stubs.graph.GraphStandIn.start(mailbox, Integer.getInteger("graph.port", 8095));
        PamServer.start(Integer.getInteger("pam.port", PamServer.DEFAULT_PORT));
        // The mail server: GreenMail takes the help desk's mail by SMTP and keeps a mailbox per
        // recipient, read by POP3 (user name and password: the address).
        new GreenMail(new ServerSetup[]{new ServerSetup(Integer.getInteger("mail.smtp.port", 2525), "localhost", "smtp"),
            new ServerSetup(Integer.getInteger("mail.pop3.port", 2110), "localhost", "pop3")}).start();
        CloudImportServer.start(Integer.getInteger("cloud.port", 8097));
        ZiaEngine.start(Integer.getInteger("zia.port", ZiaEngine.DEFAULT_PORT));
    }
}
