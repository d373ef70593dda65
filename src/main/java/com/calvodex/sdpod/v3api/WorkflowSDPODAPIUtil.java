/*
 * Runs v3 API calls from program code. The getAPIResultFormJSON overloads fill in defaults and
 * pass through SDPAPIUtil.invokeAPICall. getAPIResultForAPIRequest does the run itself: it picks
 * the entity's handler, puts the request in APIContext for the length of the call, keeps the
 * response in the request, and then runs the queued sub-requests under the id just read or
 * written. getList and the bean readers build on these, and getNavigationInfo turns a path string
 * into the key and parent a request uses.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs v3 API calls inside the program. A GET without an entity id lists; a failure is kept in the
 * response (never thrown) and its status is FAILED.
 */
public class WorkflowSDPODAPIUtil
{
    private static final Logger LOGGER = Logger.getLogger(WorkflowSDPODAPIUtil.class.getName());

    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject input, String path)
    {
        // Defaults: no list_info, not internal, no permission bypass, no user and no new
        // transaction.
        return getAPIResultFormJSON(entityId, operation, entityName, input, path, null);
    }

    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject input, String path, boolean beginNewTxn)
    {
        return getAPIResultFormJSON(entityId, operation, entityName, input, path, null, beginNewTxn);
    }

    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject input, String path, JSONObject listInfo, boolean beginNewTxn)
    {
        return getAPIResultFormJSON(entityId, operation, entityName, input, path, false, false, null, listInfo, beginNewTxn);
    }

    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject input, String path, JSONObject listInfo)
    {
        return getAPIResultFormJSON(entityId, operation, entityName, input, path, false, false, null, listInfo, false);
    }

    /**
     * userId is the user the call acts as (null: the signed-in user). The flags internal and
     * bypassPermissions and beginNewTxn change nothing here: this layer checks no permissions and
     * writes in the caller's transaction.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject input, String path, boolean internal, boolean bypassPermissions, Long userId, JSONObject listInfo, boolean beginNewTxn)
    {
        // The path is parsed before the call, so a path such as "changes/x/notes" throws
        // NumberFormatException here instead of returning a failed response.
        return new APIResult(SDPAPIUtil.invokeAPICall(entityName, entityId, operation, input, getNavigationInfo(path), null, internal, userId, beginNewTxn, listInfo).er);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo, Boolean internal, Long userId, JSONObject listInfo)
    {
        return SDPAPIUtil.invokeAPICall(entityName, entityId, operation, input, navigationInfo, null, internal, userId, false, listInfo);
    }

    /**
     * Runs the request through the entity's handler and puts the response in apiRequest.er; then
     * its sub-requests (a convenience operation through its entity's handler), whose failures are
     * logged, and drops what the cache built from a table that was written.
     */
    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest)
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // A list is a GET without an id; a list key is set in no other case, so single GETs and
        // writes answer with a response_status object.
        boolean list = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
        if (list)
        {
            // The list key is the navigation's key, which is the last part of the path, and falls
            // back to the plural name; for example, "/change_stages/5/statuses" lists under
            // "statuses".
            er.setListKey(apiRequest.navigationInfo == null ? entity.getPluralName() : apiRequest.navigationInfo.getKey());
        }
        // Stored before the run, so the caller finds the response in the request even when the run
        // throws.
        apiRequest.er = er;
        // The request already on the thread is saved here and put back in finally, so a nested
        // call, such as a sub-request, hands the thread back to its parent.
        APIRequest outer = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try
        {
            DefaultEntityHandler handler = EntityLocator.getEntityHandler(entity);
            switch (apiRequest.operation)
            {
                case GET:
                    er.setData(list ? handler.list(apiRequest.inputData.getListInfo(), apiRequest.navigationInfo, apiRequest.convenienceOperationName) : handler.get(apiRequest.entityId));
                    if (er.getData() == null)
                    {
                        // A null from the handler becomes a failure with status 4007 on the field
                        // "id".
                        throw new SDPAPIException(4007, "id");
                    }
                    break;
                case ADD:
                    er.setData(handler.add(apiRequest.inputData.getCurrentBeanObject(), apiRequest.navigationInfo));
                    break;
                case UPDATE:
                    er.setData(handler.update(apiRequest.entityId, apiRequest.inputData.getCurrentBeanObject()));
                    break;
                default:
                    // Any other operation, which is DELETE, stores no data, so its response has no
                    // entity key.
                    handler.delete(apiRequest.entityId);
            }
            if (apiRequest.operation != EntityOperation.GET)
            {
                // Reached only when the write threw nothing, so a GET or a failed write leaves the
                // cache alone.
                CacheUtil.tableChanged(entity.getTableName());
            }
            // A bean result gives the id of the entity just added or changed, so the sub-requests
            // of an add attach to the new record; for any other result, the request's own id is
            // used.
            Long parentId = er.getData() instanceof EntityBeanObject ? ((EntityBeanObject) er.getData()).getId() : apiRequest.entityId;
            for (APIRequest subRequest : apiRequest.subRequests)
            {
                // Keeps the key set by addSubRequest but swaps in this entity and the id found
                // above as the parent.
                subRequest.navigationInfo = new NavigationInfo(subRequest.navigationInfo.getKey(), entity, parentId);
                Entity subEntity = subRequest.inputData.getEntity();
                // A sub-request without a convenience operation runs through this method again, so
                // its own sub-requests run the same way.
                APIResult result = subRequest.convenienceOperationName == null ? getAPIResultForAPIRequest(subEntity, subRequest)
                        : EntityLocator.getEntityHandler(subEntity).invokeOperation(subRequest);
                // A failed sub-request is logged and the loop goes on; the parent's response stays
                // a success.
                if (result.er.getFinalStatus() == MessageType.FAILED)
                {
                    LOGGER.log(Level.WARNING, "Sub-request on " + subEntity.getName() + " failed: " + result.er.getResultJSON(subRequest.operation));
                }
            }
        }
        catch (Exception e)
        {
            // An SDPAPIException logs at FINE and any other exception at SEVERE; either way it
            // becomes the response's failure and is not thrown.
            LOGGER.log(e instanceof SDPAPIException ? Level.FINE : Level.SEVERE, "API call on " + entity.getName() + " failed", e);
            er.setFailure(e);
        }
        finally
        {
            APIContext.setAPIRequest(outer);
        }
        return new APIResult(er);
    }

    public static JSONArray getList(String entityName, JSONObject searchCriteria) throws SDPAPIException
    {
        return getList(entityName, searchCriteria, null, true);
    }

    public static JSONArray getList(String entityName, JSONObject searchCriteria, String sortField, boolean ascending) throws SDPAPIException
    {
        return getList(entityName, searchCriteria, sortField, ascending, null);
    }

    /** The beans of the entity that match the criteria (null: all), sorted on sortField, with the fields required (null: all). */
    public static JSONArray getList(String entityName, JSONObject searchCriteria, String sortField, boolean ascending, String[] fieldsRequired) throws SDPAPIException
    {
        // putOpt drops a null criteria, sort field or field list, so getList("change", null) sends
        // just {"sort_order":"asc"}.
        JSONObject listInfo = new JSONObject().putOpt("search_criteria", searchCriteria).putOpt("sort_field", sortField).put("sort_order", ascending ? "asc" : "desc")
                .putOpt("fields_required", fieldsRequired == null ? null : new JSONArray(fieldsRequired));
        EntityOrRelationshipResponse er = getAPIResultFormJSON(null, EntityOperation.GET, entityName, null, Entity.getByName(entityName).getPath(), listInfo).er;
        if (er.getFinalStatus() == MessageType.FAILED)
        {
            // Any failure becomes 4004 with no field, and the original cause is not passed on.
            throw new SDPAPIException(4004);
        }
        return new JSONArray(er.getData());
    }

    /** Null when there is no such entity. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId)
    {
        return SDPAPIUtil.getEntityBeanObject(entityName, entityId);
    }

    /** Null when there is no such entity or it cannot be read. */
    public static EntityBeanObject getPartialData(String entityName, Long entityId)
    {
        try
        {
            // Entity.getByName throws for an unknown name, and that too ends in null here.
            return EntityLocator.getEntityHandler(Entity.getByName(entityName)).getPartialData(entityId);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Partial data of " + entityName + " cannot be read", e);
            return null;
        }
    }

    /** For example "/change_stages/5/statuses": list key "statuses", parent change_stage 5. */
    public static NavigationInfo getNavigationInfo(String path)
    {
        // Leading and trailing slashes are removed first, so "/change_stages/5/statuses/" splits
        // into exactly three parts.
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String key = parts[parts.length - 1];
        // Fewer than three parts means no parent. From three parts on, the first two give the
        // parent entity, found by path, and its id; a fourth part or more leaves the middle ones
        // unread, and a non-numeric id throws NumberFormatException.
        return parts.length < 3 ? new NavigationInfo(key, null, null) : new NavigationInfo(key, Entity.getByPath(parts[0]), Long.valueOf(parts[1]));
    }
}
