/* Starts the stand-ins of the outside servers with the program: the PAM server (port pam.port). */
package com.adventnet.standins;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        PamServer.start(Integer.getInteger("pam.port", PamServer.DEFAULT_PORT));
    }
}
