/*
 * Reads database settings through RelationalAPI. At start-up it makes sure the PostgreSQL database
 * exists, checking pg_database over the admin URL, and that the schema and seed scripts have been
 * loaded.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * The database server in use, and the filling of an empty database from schema.sql and seed.sql.
 */
public class ConnectionUtil
{
	public static String getActiveDBServer()
	{
		return RelationalAPI.getSetting("db.server");
	}

	/** Creates the database named in db.url when it is missing, then the schema and seed when it is empty. */
	public static void initDatabase() throws Exception
	{
		String url = RelationalAPI.getSetting("db.url");
		String dbName = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
		try (Connection admin = DriverManager.getConnection(RelationalAPI.getSetting("db.admin.url"), RelationalAPI.getSetting("db.user"), RelationalAPI.getSetting("db.password")))
		{
			PreparedStatement ps = admin.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?");
			ps.setString(1, dbName);
			if (!ps.executeQuery().next())
			{
				admin.createStatement().execute("CREATE DATABASE \"" + dbName.replace("\"", "") + "\"");
			}
		}
		Connection con = RelationalAPI.getInstance().getConnection();
		// The globalconfig table, looked up in lower case because PostgreSQL stores unquoted names
		// that way, marks a loaded schema; when it is missing, schema.sql runs before seed.sql.
		if (!con.getMetaData().getTables(null, null, "globalconfig", null).next())
		{
			try (Statement st = con.createStatement())
			{
				st.execute(resource("schema.sql"));
				st.execute(resource("seed.sql"));
			}
		}
	}

	private static String resource(String name) throws Exception
	{
		try (InputStream in = ConnectionUtil.class.getClassLoader().getResourceAsStream(name))
		{
			// Reads a whole classpath script as UTF-8; a missing resource leaves in null, and
			// readAllBytes then throws.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
