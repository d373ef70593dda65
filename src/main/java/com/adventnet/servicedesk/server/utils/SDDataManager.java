/*
 * Gives the product name from the UI configuration, the home folder as the parent of the working
 * directory, and the build number read from product.properties on the classpath.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's name and home folder (the parent of the bin working directory).
 */
public class SDDataManager
{
	private static SDDataManager sdDataManager = new SDDataManager();

	public static SDDataManager getInstance()
	{
		return sdDataManager;
	}

	public String getProductName()
	{
		try
		{
			return ServiceDeskUtil.getInstance().getUIConfigurationPropertyValue("product.name");
		}
		catch (Exception e)
		{
			// Wraps the checked exception so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public String getRootDir()
	{
		// A working directory of /opt/sd/bin gives /opt/sd, while a filesystem root gives null.
		return new File(System.getProperty("user.dir")).getAbsoluteFile().getParent();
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
