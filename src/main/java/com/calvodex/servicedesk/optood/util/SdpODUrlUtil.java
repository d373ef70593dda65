package com.calvodex.servicedesk.optood.util;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The cloud's data centers and their addresses, from the settings in optood.properties (each key
 * can be overridden by a system property of the same name).
 */
public class SdpODUrlUtil
{
    private static SdpODUrlUtil instance = new SdpODUrlUtil();

    public static SdpODUrlUtil getInstance()
    {
        return instance;
    }

    private String getSetting(String key) throws Exception
    {
        String value = System.getProperty(key);
        if (value == null)
        {
            try (InputStream in = SdpODUrlUtil.class.getClassLoader().getResourceAsStream("optood.properties"))
            {
                Properties props = new Properties();
                props.load(in);
                value = props.getProperty(key);
            }
        }
        return value;
    }

    public List<String> getOnDemandDataCenterAsList() throws Exception
    {
        return Arrays.asList(getSetting("optood.datacenters").split(","));
    }

    /** The address of the cloud's API in the data center. */
    public String getDomainUrlForOdDc(String dataCenter) throws Exception
    {
        return getSetting("optood." + dataCenter + ".domain.url");
    }

    /** The address of the data center's OAuth server. */
    public String getAccountsUrlForOdDc(String dataCenter) throws Exception
    {
        return getSetting("optood." + dataCenter + ".accounts.url");
    }
}
