package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the program lives: its home is the parent of the working directory (bin/).
 */
public class SDDataManager
{
	private static SDDataManager sdDataManager = new SDDataManager();

	public static SDDataManager getInstance()
	{
		return sdDataManager;
	}

	public String getRootDir()
	{
		return new File(System.getProperty("user.dir")).getAbsoluteFile().getParent();
	}
}
