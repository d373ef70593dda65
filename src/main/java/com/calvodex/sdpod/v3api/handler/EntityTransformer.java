/*
 * Converts values on their way out to the API. putInJSONObject types one stored text per field.
 * transformEntityJSON hands statement beans to the workflow helper of the module named by the
 * statement's module "name". Other beans pass through unchanged.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.NavigationInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns stored values into the API's JSON: a stored text becomes the field's type, and a statement
 * gets the values its module derives from its attributes.
 */
public class EntityTransformer
{
    /** Puts the stored text as a JSON array (security type JSONArray), a boolean (type boolean) or text; skipped when null or not required by the list. */
    public void putInJSONObject(EntityBeanObject bean, Field field, Object value, ListInfo listInfo)
    {
        if (value == null || (listInfo != null && !listInfo.isRequired(field.getName())))
        {
            return;
        }
        JSONObject security = field.getSecurityAttr();
        String text = value.toString();
        // The security type is checked first, so a field with both security type JSONArray and
        // type boolean becomes an array. Text that is not a JSON array makes the JSONArray
        // constructor throw.
        bean.put(field, security != null && "JSONArray".equals(security.optString("type")) ? new JSONArray(text) : "boolean".equals(field.getType()) ? Boolean.valueOf(text) : text);
    }

    /** fieldsInfo is not used by this layer. */
    public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, JSONObject fieldsInfo, NavigationInfo navigationInfo) throws Exception
    {
        if (bean instanceof StatementBean)
        {
            StatementBean statement = (StatementBean) bean;
            WorkflowUtil.getInstance(statement.getModule().getString("name")).getTransformedStatement(statement);
        }
    }
}
