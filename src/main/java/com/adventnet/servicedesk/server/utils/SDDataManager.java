package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's home (the parent of the working directory, bin/) and its build.
 */
public class SDDataManager
{
    private static SDDataManager instance = new SDDataManager();

    public static SDDataManager getInstance()
    {
        return instance;
    }

    public String getRootDir()
    {
        return System.getProperty("user.dir") + File.separator + "..";
    }

    /** The build number of product.properties. */
    public String getBuildNumber() throws Exception
    {
        try (InputStream in = SDDataManager.class.getClassLoader().getResourceAsStream("product.properties"))
        {
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("build.number");
        }
    }
}
