package com.calvodex.servicedesk.optood.util;

import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads a zip of <home>/Conversion/Zip_Files to the cloud portal's imports.
 */
public class UploadUtil
{
    private static UploadUtil instance = new UploadUtil();

    public static UploadUtil getInstance()
    {
        return instance;
    }

    /** The id of the import the cloud started for the zip, or null when it gave none. */
    public Long uploadZipFile(String zipName) throws Exception
    {
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        File zip = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName);
        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
        String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter()) + "/app/" + coreConfig.getCloudPortalName() + "/api/v3/imports";
        JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url, null, accessToken, "POST", zip, true);
        JSONObject importJson = output == null ? null : output.optJSONObject("import");
        return importJson == null || !importJson.has("id") ? null : importJson.getLong("id");
    }
}
