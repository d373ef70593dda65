/*
 * Starts the stand-ins of the outside servers the help desk talks to (each on the port of its
 * setting), for the README's start command.
 */
package com.adventnet.standins;

public class StandIns
{
    public static void main(String[] args) throws Exception
    {
        CloudImportServer.start(Integer.getInteger("cloud.port", 8097));
    }
}
