package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Finds the images of this server (src starting with a single "/") in the HTML fields of an
 * element and points each at the place it takes in the zip: entityName/entityId/index plus the
 * extension.
 */
public class InlineImageMigrationHandler
{
    private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])(/[^/\"'][^\"']*)([\"'])", Pattern.CASE_INSENSITIVE);
    private static InlineImageMigrationHandler instance = new InlineImageMigrationHandler();

    public static InlineImageMigrationHandler getInstance()
    {
        return instance;
    }

    /** The paths of the images, in the order the zip numbers them. */
    public ArrayList<String> processInlineImages(JSONObject jsonObject, String entityName, Long entityId, List<String> htmlFieldNames)
    {
        ArrayList<String> paths = new ArrayList<>();
        JSONObject data = jsonObject.optJSONObject(entityName);
        for (String field : htmlFieldNames)
        {
            String html = data == null ? null : data.optString(field, null);
            if (html == null)
            {
                continue;
            }
            Matcher m = IMG_SRC.matcher(html);
            StringBuffer sb = new StringBuffer();
            while (m.find())
            {
                String path = m.group(2);
                String zipPath = entityName + "/" + entityId + "/" + paths.size() + path.substring(Math.max(path.lastIndexOf('.'), 0));
                paths.add(path);
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + zipPath + m.group(3)));
            }
            m.appendTail(sb);
            data.put(field, sb.toString());
        }
        return paths;
    }
}
