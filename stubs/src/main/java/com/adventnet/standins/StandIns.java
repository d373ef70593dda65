/*
 * Starts the stand-ins of the outside servers the help desk talks to (each on the port of its
 * setting), for the README's start command.
 */
package com.adventnet.standins;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        java.io.File mailbox = new java.io.File(System.getProperty("graph.mailbox", "graphmailbox"));
        mailbox.mkdirs();
        stubs.graph.GraphStandIn.start(mailbox, Integer.getInteger("graph.port", 8095));
        PamServer.start(Integer.getInteger("pam.port", PamServer.DEFAULT_PORT));
        ZiaEngine.start(Integer.getInteger("zia.port", ZiaEngine.DEFAULT_PORT));
    }
}
