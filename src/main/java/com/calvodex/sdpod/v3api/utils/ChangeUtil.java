/*
 * Provides static helpers for the change module that turn stages, statuses, roles, CABs,
 * templates, workflows and other lookup entities into ids or bean objects. Lookups run three ways:
 * internal v3 API calls through WorkflowSDPODAPIUtil, entity-handler searches built from Rule
 * expressions, or direct SelectQuery reads on the stage and status definition tables. Stage and
 * status lookups chain, since an internal or display stage name is first resolved to a stage id,
 * which then scopes a status search by stage.id. Status-change comments are posted through the
 * change_status_comment API when a change is added, or when its stage or status id differs from
 * the old bean. Many detail lookups catch every exception and return null, so callers must check
 * for null before dereferencing.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.Change;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.WFLicenseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the logger is the only field, so no state is shared between calls
 * apart from what the called utilities keep.
 */
public class ChangeUtil extends ChangeFields {

    private static final Logger LOGGER = Logger.getLogger(ChangeUtil.class.getName());

    /**
     * Delegates with both names null, so the result is always the generic key
     * "ChangeStatus_E-Mail".
     */
    public static String getNotificationType() {
        return getNotificationType(null, null);
    }

    /**
     * Both names are needed for the specific key; for example stage "Close" and status "cancelled"
     * give "ChangeStatus_E-Mail_Close_cancelled", while a null in either one falls back to the
     * generic key.
     */
    public static String getNotificationType(String stageInternalName, String statusInternalName) {
        if (stageInternalName != null && statusInternalName != null) {
            return "ChangeStatus_E-Mail_" + stageInternalName + "_" + statusInternalName;
        }
        return "ChangeStatus_E-Mail";
    }
    
    /**
     * A null Criteria reads every StageDefinition row; NAME maps to STAGEID, and when two rows
     * share a NAME the row read later overwrites the earlier id.
     */
    private static HashMap<String, Long> getAllOldStatuses() throws Exception {
        HashMap<String, Long> oldStatusIds = new HashMap<>();
        DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("StageDefinition", (Criteria) null);
        Iterator rows = dobj.getRows("StageDefinition");
        while(rows.hasNext()) {
            Row row = (Row) rows.next();
            oldStatusIds.put((String)row.get("NAME"), (Long) row.get("STAGEID"));
        }
        return oldStatusIds;
    }
    
    /**
     * True only when the change module is enabled and the global config value parses as true;
     * Boolean.valueOf gives false for null or any text other than "true" (case ignored), and any
     * exception also gives false.
     */
    public static boolean isStatusMigrationRequired() {
    	try {
			return 
				WFLicenseUtil.isChangeModuleEnabled()
				&& Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ChangeMigration", "change_status_migration_required"));
		} catch (Exception ex) {
			return false;
		}
    }

    /**
     * Runs an internal GET on change_stages/{id}/statuses with the search criterion is_default eq
     * true; a success response gives the first matching status or null when none match, and any
     * other response status is logged and raised as SDPAPIException 4004.
     */
    public static JSONObject getDefaultStatusForStage(Long stageid) throws Exception {
    	JSONObject searchCriteriaJSON = new JSONObject();
        searchCriteriaJSON.put("field","is_default");
        searchCriteriaJSON.put("condition","eq");
        searchCriteriaJSON.put("value",true);
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria",searchCriteriaJSON);
        JSONObject resultJSON = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "change_status", null, "change_stages/" + stageid + "/statuses", listInfo).er.getResultJSON(EntityOperation.GET);
        // Success is judged only from the first entry of the response_status array.
        if ("success".equals(resultJSON.getJSONArray("response_status").getJSONObject(0).getString("status"))) {
        	JSONArray statuses = resultJSON.getJSONArray("statuses");
			// If the stage has more than one default status, only the first in response order is
			// returned.
			return statuses.length() > 0 ? statuses.getJSONObject(0) : null;
        } else {
        	LOGGER.log(Level.SEVERE, "Unable to fetch default change status for given stage, internally");
    		throw new SDPAPIException("sdp.change.error.internal.stageandstatus.fail", 4004);
        }
    }
    
    /**
     * Same query and error handling as getDefaultStatusForStage, but every default status is
     * returned, and the array may be empty.
     */
    public static JSONArray getDefaultStatusesForStage(Long stageid) throws Exception {
        JSONObject searchCriteriaJSON = new JSONObject();
        searchCriteriaJSON.put("field","is_default");
        searchCriteriaJSON.put("condition","eq");
        searchCriteriaJSON.put("value",true);
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria",searchCriteriaJSON);
        JSONObject resultJSON = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "change_status", null, "change_stages/" + stageid + "/statuses", listInfo).er.getResultJSON(EntityOperation.GET);
        if ("success".equals(resultJSON.getJSONArray("response_status").getJSONObject(0).getString("status"))) {
        	return resultJSON.getJSONArray("statuses");
        } else {
        	LOGGER.log(Level.SEVERE, "Unable to fetch default change statuses for given stage, internally");
    		throw new SDPAPIException("sdp.change.error.internal.stageandstatus.fail", 4004);
        }
    }

    /**
     * Matches the status by its display "name" field, and the request path limits the search to
     * the given stage, so any match at all means the status belongs to that stage.
     */
    public static boolean statusBelongsToStage(Long stageid, String statusName) throws Exception {
        JSONObject criteria = new JSONObject();
        criteria.put("field", "name");
        criteria.put("condition", "eq");
        criteria.put("value", statusName);
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", criteria);
        JSONObject resultJSON = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "change_status", null, "change_stages/" + stageid + "/statuses", listInfo).er.getResultJSON(EntityOperation.GET);
        if ("success".equals(resultJSON.getJSONArray("response_status").getJSONObject(0).getString("status"))) {
        	return resultJSON.getJSONArray("statuses").length() > 0;
        } else {
        	LOGGER.log(Level.SEVERE, "Unable to fetch change statuses to check for stage status uniqueness internally");
        	throw new SDPAPIException(4004);
        }
    }
    
    /**
     * Looks the status up by id across all change statuses, then compares that status's stage id,
     * as a string, with stageid; an empty result makes getJSONObject(0) throw instead of returning
     * false.
     */
    private static boolean statusBelongsToStage(String stageid, String statusid) throws Exception {
        JSONObject listInfo = new JSONObject();
        JSONObject searchCriteriaJSON = new JSONObject();
        searchCriteriaJSON.put("field", "id");
        searchCriteriaJSON.put("condition", "eq");
        searchCriteriaJSON.put("value", statusid);
        listInfo.put("search_criteria", searchCriteriaJSON);
        JSONObject resultJSON = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "change_status", null, "change_statuses", listInfo).er.getResultJSON(EntityOperation.GET);
        if ("success".equals(resultJSON.getJSONArray("response_status").getJSONObject(0).getString("status"))) {
        	return stageid.equals(((EntityBeanObject) resultJSON.getJSONArray("change_statuses").getJSONObject(0)).getEntityBeanObject("stage").getId().toString());
        } else {
        	LOGGER.log(Level.SEVERE, "Unable to fetch change statuses internally");
        	throw new SDPAPIException(4004);
        }
    }

    /**
     * A null old bean means there is no earlier state, so the pair counts as changed; otherwise a
     * different stage id or a different status id is enough to return true.
     */
    private static boolean isStageStatusChanged(Change newBeanObj, Change oldBeanObject) {
        if (oldBeanObject == null) {
            return true;
        }
        JSONObject newStageJson = newBeanObj.getJSONObject("stage");
        JSONObject newStatusJson = newBeanObj.getJSONObject("status");
        return !newStageJson.getString("id").equals(oldBeanObject.getJSONObject("stage").getString("id")) || !newStatusJson.getString("id").equals(oldBeanObject.getJSONObject("status").getString("id"));
    }

    /**
     * Finds the stage whose internal_name is "Submission" through search_fields, then sets it as
     * "stage" and its default status as "status" on the given bean; a failed lookup raises
     * SDPAPIException 4004.
     */
    private static void appendDefaultStageAndStatus(EntityBeanObject entityJSON) throws Exception {
        JSONObject searchFieldsJSON = new JSONObject();
        searchFieldsJSON.put("internal_name","Submission");
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_fields",searchFieldsJSON);
        JSONObject stage = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "change_stage", null, "/change_stages", listInfo).er.getResultJSON(EntityOperation.GET);
        if ("success".equals(stage.optJSONArray("response_status").getJSONObject(0).getString("status"))) {
        	// Only the first returned stage is used, and an empty change_stages array makes
        	// getJSONObject(0) throw.
        	JSONObject default_stage = stage.getJSONArray("change_stages").getJSONObject(0);
            entityJSON.put("stage",default_stage);
            // The status comes from a second API call scoped to the stage id found here, so the
            // stage must be resolved first.
            entityJSON.put("status",getDefaultStatusForStage(default_stage.getLong("id")));
        } else {
        	throw new SDPAPIException("sdp.change.error.internal.stageandstatus.fail", 4004);
        }
    }
    
    /**
     * A missing or blank comment is replaced by the localized default message. On update, a
     * comment is added only when the stage or status id changed, and its text comes from the
     * request's current input bean.
     */
    public static void handleStatusComment(EntityEvent event) throws JSONException, Exception {
        EntityBeanObject newBeanObj = event.new_beanobj;
        Long entityId = newBeanObj.getId();

        JSONObject newStageJson = newBeanObj.getJSONObject("stage");
        JSONObject newStatusJson = newBeanObj.getJSONObject("status");
        // On ADD the comment text is read from the new bean itself; for every other event type it
        // is read from the request's input data, and only after the change check passes.
        if(EventType.ADD.equals(event.getType())) {
            String comment = newBeanObj.optString("comment");
            addStatusComment(entityId, newStageJson, newStatusJson, comment == null || comment.trim().equals("") ? SDResourceBundle.getI18nMsg("sdp.change.comment.stage.status.noinput") : comment);
        } else {
            // Both beans are cast to Change; a null old bean counts as a change, so a comment is
            // still added.
            if (isStageStatusChanged((Change) event.new_beanobj, (Change) event.old_ro_beanobj)) {
                String comment = event.request.inputData.getCurrentBeanObject().optString("comment");
                addStatusComment(entityId, newStageJson, newStatusJson, comment == null || comment.trim().equals("") ? SDResourceBundle.getI18nMsg("sdp.change.comment.stage.status.noinput") : comment);
            }
        }
    }

    /**
     * Posts the stage, status and comment as one change_status_comment under
     * changes/{entityId}/status_comments; a failure is only logged, so callers are never told that
     * the comment was not stored.
     */
    public static void addStatusComment(Long entityId, JSONObject stage, JSONObject status, String comment) throws JSONException, Exception {
        JSONObject statusComment = new JSONObject();
        statusComment.put("stage",stage);
        statusComment.put("status",status);
        statusComment.put("comment",comment);
        // The commenter is the logged-in user only when an API request is bound to the current
        // context; otherwise null is passed.
        Long commenterId = APIContext.getAPIRequest() == null ? null : APIContext.getLoggedInUserId();
        JSONObject resultJSON = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.ADD, "change_status_comment", statusComment, "changes/" + entityId + "/status_comments",false,false,commenterId,null,false).er.getResultJSON(EntityOperation.ADD);
        if (!"success".equals(resultJSON.getJSONObject("response_status").getString("status"))) {
			LOGGER.log(Level.SEVERE, "Unable to add change status comment internally");
		}
    }
    
    /**
     * Any exception from the shared stage helper is swallowed and turned into null, even though
     * the method declares throws Exception.
     */
    public static EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception {
        try {
            return CommonStageBasedModuleUtil.getStageDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, stageId, partial);
        } catch (Exception e) {
            return null;
        }
    }

    public static EntityBeanObject getStageDetails(String stageInternalName, boolean partial) throws Exception {
        try {
        	// Partial data is fetched by internal name directly, while full data needs a Rule of
        	// internal_name equal to the given name.
        	if (partial) {
        		return CommonStageBasedModuleUtil.getStagePartialData(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, stageInternalName);
        	} else {
        		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("internal_name", stageInternalName, QueryConstants.EQUAL))).build();
	        	return CommonStageBasedModuleUtil.getStageDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
        	}
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Searches by display "name" rather than internal_name; for partial results the full bean is
     * reduced to the partial fields of the change stage entity.
     */
    public static EntityBeanObject getStageDetailsByName(String stageDisplayName, boolean partial) throws Exception {
        try {
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", stageDisplayName, QueryConstants.EQUAL))).build();
            EntityBeanObject changeEboByRule = CommonStageBasedModuleUtil.getStageDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
            if (!partial) {
            	return changeEboByRule;
            }
            Entity entity = Entity.getByName(CommonStageBasedModuleUtil.StageBasedModules.CHANGE.getModuleEntityObj().getStageEntityName());
            return CommonStageBasedModuleUtil.getPartialDataFromEntityJSON(entity, changeEboByRule);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Resolution order is id first, then internal_name as given, then display name, and null when
     * none of these keys is present; an id or name that does not resolve makes the lookup return
     * null, so getString throws NullPointerException.
     */
    public static String getStageInternalName(JSONObject stageJSONObject) throws Exception {
    	if (stageJSONObject.has("id"))
    		return getStageDetails(stageJSONObject.getLong("id"), true).getString("internal_name");
    	else if (stageJSONObject.has("internal_name"))
    		return stageJSONObject.getString("internal_name");
    	else if (stageJSONObject.has("name"))
    		return getStageDetailsByName(stageJSONObject.getString("name"), true).getString("internal_name");
    	else return null;
    }
    
    /**
     * Uses the partial stage data only for its id and gives null when the internal name does not
     * resolve.
     */
    public static Long getStageID(String stageInternalName) throws Exception {
    	JSONObject stage = getStageDetails(stageInternalName, true);
        if (stage != null) {
            return stage.getLong("id");
        }
        return null;
    }

    /**
     * Both steps must resolve; for example ("cancelled", "Close") first finds the id of stage
     * "Close", then the status with internal_name "cancelled" inside that stage, and any miss
     * gives null.
     */
    public static Long getStatusID(String statusInternalName, String stageInternalName) throws Exception {
    	Long stageId = getStageID(stageInternalName);
    	if (stageId != null) {
    		EntityBeanObject status = getStatusDetails(stageId, statusInternalName, true);
	        if (status != null) {
	            return status.getId();
	        }
    	}
    	return null;
    }

    /**
     * Exceptions are swallowed, so a missing or failing status id lookup returns null.
     */
    public static EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
        try {
        	return CommonStageBasedModuleUtil.getStatusDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, statusId, partial);
        } catch (Exception ex) {
            return null;
        }
    }

    public static EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean partial) throws Exception {
        try {
        	// The root criterion matches internal_name, and its single child adds stage.id equal
        	// to stageId with logical_operator "and", so a status name shared between stages
        	// resolves only inside the given stage.
        	JSONObject crit = RuleParser.getCriteriaObject("internal_name", statusName, QueryConstants.EQUAL);
    		JSONArray children = new JSONArray();
    		children.put(RuleParser.getCriteriaObject("stage.id", stageId, QueryConstants.EQUAL).put("logical_operator", "and"));
    		crit.put("children", children);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
            EntityBeanObject changeEboByRule = CommonStageBasedModuleUtil.getStatusDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
            if (!partial) {
            	return changeEboByRule;
            }
            // For partial results the full bean is reduced to the partial fields of the change
            // status entity.
            Entity entity = Entity.getByName(CommonStageBasedModuleUtil.StageBasedModules.CHANGE.getModuleEntityObj().getStatusEntityName());
            return CommonStageBasedModuleUtil.getPartialDataFromEntityJSON(entity, changeEboByRule);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Same stage-scoped criterion as getStatusDetails, but it matches the display "name" and
     * always returns full data, or null on any exception.
     */
    public static EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String displayName) throws Exception {
        try {
        	JSONObject crit = RuleParser.getCriteriaObject("name", displayName, QueryConstants.EQUAL);
    		JSONArray children = new JSONArray();
    		children.put(RuleParser.getCriteriaObject("stage.id", stageId, QueryConstants.EQUAL).put("logical_operator", "and"));
    		crit.put("children", children);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
            return CommonStageBasedModuleUtil.getStatusDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Lists every change stage ordered on stage_index as getList applies the flag, and copies the
     * elements into a List in that order.
     */
    public static List<JSONObject> getAllStages() throws Exception {
        JSONArray stagesJSON = WorkflowSDPODAPIUtil.getList("change_stage", null, "stage_index", true);
        List<JSONObject> stages = new ArrayList<>();
        for(int i = 0; i<stagesJSON.length(); i++) {
            stages.add(stagesJSON.getJSONObject(i));
        }
        return stages;
    }

    /**
     * Keys every stage by internal_name; a duplicate internal name keeps the stage that comes
     * later in stage_index order.
     */
    public static HashMap<String, JSONObject> getChangeStagesMap() throws Exception {
        JSONArray stages = WorkflowSDPODAPIUtil.getList("change_stage", null, "stage_index", true);
        HashMap<String, JSONObject> stageMap = new HashMap<>();
        for(int i = 0; i< stages.length(); i++){
            JSONObject stage = stages.getJSONObject(i);
            stageMap.put(stage.getString("internal_name"),stage);
        }
        return stageMap;
    }

	/**
	 * Any exception returns null, so an unknown role id cannot be told apart from a failing
	 * lookup.
	 */
	public static EntityBeanObject getChangeRoleDetails(Long changeRoleId, boolean partial) {
		try {
			return CommonStageBasedModuleUtil.getRoleDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, changeRoleId, partial);
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static EntityBeanObject getChangeRoleDetails(String roleName, boolean partial) {
		try {
			// Partial data is fetched by role name directly; full data needs a Rule on
			// internal_name.
			if (partial) {
				return CommonStageBasedModuleUtil.getRolePartialData(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, roleName);
			}
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("internal_name", roleName, QueryConstants.EQUAL))).build();
            return CommonStageBasedModuleUtil.getRoleDetails(CommonStageBasedModuleUtil.StageBasedModules.CHANGE, rule);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Builds an empty GET request on the cab entity and sets the convenience operation
	 * list_with_members, so the handler returns CABs together with their members.
	 */
	public static JSONArray getCABsWithMembers() throws Exception {
		Entity entity = Entity.getByName("cab");
        InputData inputData = new InputData(entity, new JSONObject());
        APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
        apiRequest.convenienceOperationName = "list_with_members";
        APIResult result = WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(entity, apiRequest);
        JSONObject response = result.er.getResultJSON(EntityOperation.GET);
        // Only a SUCCESS final status returns the cabs array; any other status gives an empty
        // array instead of an exception.
        if (result.er.getFinalStatus() == MessageType.SUCCESS) {
        	return response.getJSONArray("cabs");
        }
        return new JSONArray();
	}
	
	/**
	 * The partial flag chooses between the reduced partial bean and the full cab bean, both
	 * fetched by id.
	 */
	public static EntityBeanObject getCABDetails(Long cabId, boolean partial) {
		return partial ? WorkflowSDPODAPIUtil.getPartialData("cab", cabId) : WorkflowSDPODAPIUtil.getEntityBeanObject("cab", cabId);
	}

	/**
	 * Entries of members that are not JSON objects are skipped; Long.equals is used, so a null
	 * userId never matches.
	 */
	public static boolean isCABMember(EntityBeanObject cab, Long userId) {
		JSONArray members = cab.optJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject user = members.optJSONObject(i);
			if (user == null) {
				continue;
			}
			if (((EntityBeanObject) user).getId().equals(userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The fetched bean is cast to Change, so the "change" entity is expected to yield a Change
	 * instance.
	 */
	public static Change getChangeDetails(Long changeId) {
		return (Change) WorkflowSDPODAPIUtil.getEntityBeanObject("change", changeId);
	}
	
	public static Set<Long> getChangeRoleUsers(Long changeId, List<String> roleNames) {
		return getChangeRoleUsers(ChangeUtil.getChangeDetails(changeId), roleNames);
	}
	
	/**
	 * Works on a copy of roleNames so the removals below never change the caller's list.
	 */
	public static Set<Long> getChangeRoleUsers(Change change, List<String> roleNames) {
		try {
			List<String> remainingRoleNames = new ArrayList<>(roleNames);
			HashSet<Long> users = new HashSet<>();
			// List.remove drops only the first occurrence of each built-in field; for example
			// ["change_owner", "CAB", "approver"] adds the owner's id, handles CAB below, and
			// leaves ["CAB", "approver"] in the copy.
			for (String roleField : Arrays.asList("change_owner", "change_manager", "change_requester")) {	// NO I18N
				if (remainingRoleNames.remove(roleField)) {
					EntityBeanObject user = change.getEntityBeanObject(roleField);
					if (user != null) {
						users.add(user.getId());
					}
				}
			}
			// The CAB check reads the original list, but "CAB" is never removed from the copy, so
			// it is also passed to getUsersForRole as a role internal name.
			if (roleNames.contains("CAB")) {
				List<Long> cabUsers = getCabs(change);
				// getCabs may return null, so the null check is needed before addAll.
				if (cabUsers != null) {
					users.addAll(cabUsers);
				}
			}
			if (!remainingRoleNames.isEmpty()) {
				for (String roleName : remainingRoleNames) {
					users.addAll(getUsersForRole(change, roleName));
				}
			}
			return users;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while checking assigned users for change id: " + (change == null ? null : change.getId()));
			ex.printStackTrace();
			return new HashSet<>();
		}
	}

    /**
     * Searches change_stage by display name through the entity's DefaultEntityHandler and returns
     * the first match's id, or null when nothing matches.
     */
    public static Long getChangeStageID(String displayName) throws Exception {
        Entity entity = Entity.getByName("change_stage");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", displayName, QueryConstants.EQUAL))).build();
        JSONObject change_stage = handler.searchAndGet(rule);
        if(change_stage != null){
            return change_stage.getLong("id");
        }else{
            return null;
        }
    }

    /**
     * The name criterion is combined with stage.id through RuleParser.combine using "AND", so the
     * same status name under another stage is not matched.
     */
    public static Long getChangeStatusID(String displayName, Long stageId) throws Exception{
        Entity entity = Entity.getByName("change_status");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        JSONObject search = RuleParser.getCriteriaObject("name", displayName, QueryConstants.EQUAL);
        search = RuleParser.combine(search, RuleParser.getCriteriaObject("stage.id", stageId, QueryConstants.EQUAL), "AND");
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
        JSONObject change_status = handler.searchAndGet(rule);
        if(change_status != null){
            return change_status.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Resolves a change type display name to its id, or null when no type matches.
     */
    public static Long getChangeType(String name) throws Exception{
        Entity entity = Entity.getByName("change_type");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", name, QueryConstants.EQUAL))).build();
        JSONObject change_type = handler.searchAndGet(rule);
        if(change_type != null){
            return change_type.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Returns the whole change type object found by id, or null when the id does not match.
     */
    public static JSONObject getChangeType(Long id) throws Exception{
        Entity entity = Entity.getByName("change_type");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", id, QueryConstants.EQUAL))).build();
        JSONObject change_type = handler.searchAndGet(rule);
        if(change_type != null){
            return change_type;
        }else{
            return null;
        }
    }
    
    /**
     * Resolves a change risk display name to its id, or null.
     */
    public static Long getChangeRisk(String name) throws Exception{
        Entity entity = Entity.getByName("change_risk");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", name, QueryConstants.EQUAL))).build();
        JSONObject change_risk = handler.searchAndGet(rule);
        if(change_risk != null){
            return change_risk.getLong("id");
        }else{
            return null;
        }
    }
       
    /**
     * Closure codes are shared between modules, so the name is combined with module.name equal to
     * "change" to pick only change closure codes.
     */
    public static Long getClosureCode(String name)throws Exception
    {
        Entity entity = Entity.getByName("closure_code");
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        JSONObject crit = RuleParser.getCriteriaObject("name", name, QueryConstants.EQUAL);
        crit = RuleParser.combine(crit, RuleParser.getCriteriaObject("module.name", "change", QueryConstants.EQUAL), " AND ");
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
        JSONObject closure_code=handler.searchAndGet(rule);
        if(closure_code != null){
            return closure_code.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Resolves a reason-for-change display name to its id, or null.
     */
    public static Long getReasonForChange(String name)throws Exception
    {
        Entity entity = Entity.getByName("reason_for_change");
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", name , QueryConstants.EQUAL))).build();
        JSONObject reason_for_change = handler.searchAndGet(rule);
        if(reason_for_change != null){
            return reason_for_change.getLong("id");
        }else{
            return null;
        }
    }

    /**
     * Resolves a change template display name to its id, or null.
     */
    public static Long getChangeTemplate(String name)throws Exception
    {
        Entity entity = Entity.getByName("change_template");
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", name , QueryConstants.EQUAL))).build();
        JSONObject change_template_name = handler.searchAndGet(rule);
        if(change_template_name != null){
            return change_template_name.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Searches every workflow entity by name, with no module filter, and returns the first match's
     * id or null.
     */
    public static Long getChangeWorkflow(String name)throws Exception
    {
        Entity entity = Entity.getByName("workflow");
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("name", name , QueryConstants.EQUAL))).build();
        JSONObject change_workflow_name = handler.searchAndGet(rule);
        if(change_workflow_name != null){
            return change_workflow_name.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Returns the id of the template marked is_default, or null; if several are marked, the
     * handler's first match wins.
     */
    public static Long getDefaultTemplateId()throws Exception
    {
        Entity entity = Entity.getByName("change_template");
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("is_default", true , QueryConstants.EQUAL))).build();
        JSONObject change_template_name = handler.searchAndGet(rule);
        if(change_template_name != null){
            return change_template_name.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Returns the workflow id linked to the template; getJSONObject throws when the found template
     * holds no workflow object.
     */
    public static Long getWorkflowAssosciatedToTemplate(Long tempid)throws Exception
    {
        Entity entity = Entity.getByName("change_template");
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", tempid , QueryConstants.EQUAL))).build();
        JSONObject change_template_name = handler.searchAndGet(rule);
        if(change_template_name != null){
            return change_template_name.getJSONObject("workflow").getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Returns the id of the workflow marked is_default, or null.
     */
    public static Long getDefaultWorkflowId()throws Exception
    {
        Entity entity = Entity.getByName("workflow");
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("is_default", true , QueryConstants.EQUAL))).build();
        JSONObject change_workflow_id = handler.searchAndGet(rule);
        if(change_workflow_id != null){
            return change_workflow_id.getLong("id");
        }else{
            return null;
        }
    }
    
    /**
     * Rebuilds each mapping with only role.id and user.id; optLong turns a missing id into 0, and
     * a null input gives an empty array.
     */
    public static JSONArray getRoleUserJSONArray(JSONArray roleUserJSON){
        JSONArray roles = new JSONArray();
        if(roleUserJSON == null){
            return roles;
        }
        for(int i=0; i<roleUserJSON.length(); i++){
            roles.put(new JSONObject().put("role", new JSONObject().put("id", roleUserJSON.getJSONObject(i).getJSONObject("role").optLong("id"))).put("user", new JSONObject().put("id", roleUserJSON.getJSONObject(i).getJSONObject("user").optLong("id"))));
        }
        return roles;
    }
    
    /**
     * Reads Change_StageDefinition directly by NAME and returns the first WFSTAGEID; any failure
     * is rethrown wrapped with a fixed message.
     */
    public static Long getStageId(String name) throws Exception
	{

		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));
			Criteria stageCriteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), name, QueryConstants.EQUAL);
			sql.setCriteria(stageCriteria);
			DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			LOGGER.log(Level.FINE, "dataObject ......... " + dataObject);
			return (Long) dataObject.getFirstValue("Change_StageDefinition", "WFSTAGEID");
		}
		catch(Exception ex)
		{
			throw new Exception("Exception handling dynamic change stage id value for workflow", ex);
		}
	}    
    
    /**
     * Reuses getStatusIds with a single name and returns the first id, or null when the array is
     * empty.
     */
    public static Long getStatusId(String stageName, String statusName) throws Exception
	{
		try
		{
			Long statusId = null;
			JSONArray filteredStatuses = getStatusIds(stageName, new String[]{statusName});
			if(filteredStatuses.length() != 0){
				// getStatusIds stores the id as a string, and JSONObject.getLong parses it back
				// into a number.
				statusId = filteredStatuses.getJSONObject(0).getLong("id");
			}
			return statusId;
		}
		catch(Exception ex)
		{
			throw new Exception("Exception handling dynamic change status id value for workflow", ex);
		}
	}
    
	/**
	 * Inner-joins Change_StatusDefinition to Change_StageDefinition on WFSTAGEID and filters by
	 * stage NAME and STATUSNAME IN statusNames, so each result is a status of that stage carrying
	 * one of the given names.
	 */
	public static JSONArray getStatusIds(String stageName, String[] statusNames)
	{
		JSONArray filteredStatuses = new JSONArray();

		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
			sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
			sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));
			sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[] { "WFSTAGEID" }, new String[] { "WFSTAGEID" }, Join.INNER_JOIN));
			Criteria stageCriteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, QueryConstants.EQUAL);
			Criteria statusCriteria = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusNames, QueryConstants.IN);
			sql.setCriteria(stageCriteria.and(statusCriteria));
			DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			LOGGER.log(Level.FINE, "dataObject ......... "+ dataObject);
			if(dataObject != null){
				Iterator iter = dataObject.getRows("Change_StatusDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
	                Long statusId = (Long) row.get("WFSTATUSID");
	                JSONObject statusJSON = new JSONObject();
	            	// The id is stored as a string built by concatenation, not as a number.
	            	statusJSON.put("id","" + statusId);
	                filteredStatuses.put(statusJSON);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error in retrieving statusIds",e.getMessage());
		}
		return filteredStatuses;

	}
    
	/**
	 * The array is sized to statusNames, not to the matches; for example two names with one
	 * matching row give [id, null], and the ids follow row order, not the order of the names.
	 */
	public static Long[] getStatusIdsArray(String stageName, String[] statusNames)
	{
		JSONArray statusIds = getStatusIds(stageName, statusNames);
		Long[] statusIdsArray = new Long[statusNames.length];
		int length = statusIds.length();
		for(int i=0; i < length; i++){
			JSONObject statusIdObj = statusIds.getJSONObject(i);
			statusIdsArray[i] = statusIdObj.getLong("id");
		}
		return statusIdsArray;
	}
	
	/**
	 * Returns the SDPOD_Entity ID of the entity named "change", or null when the data object is
	 * null or the query fails.
	 */
	public static Long getChangeModuleID()
	{
		try
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SDPOD_Entity"));
			sql.addSelectColumn(Column.getColumn("SDPOD_Entity", "ID"));
			sql.setCriteria(new Criteria(Column.getColumn("SDPOD_Entity", "NAME"), "change", QueryConstants.EQUAL));
			DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			if (dobj == null)
			{
				return null;
			}
			return (Long) dobj.getFirstValue("SDPOD_Entity", "ID");
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Error in retrieving change module ID", ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Maps the four known change mail types to short labels, turns any other non-null type into
	 * "notification", and returns null for null.
	 */
	public static String getNotificationTypeDisplayName(String type){
		if(type!=null){
			if(type.equals("Approval_Change"))
				return "approval";
			else if(type.equals("CHG_REPLY"))
				return "reply";
			else if(type.equals("CHG_FORWARD"))
				return "forward";
			else if(type.equals("CHG_INCOMING"))
				return "incoming";
			else
				return "notification";
		}
		else
			return null;
		
	}
	
	/**
	 * Does nothing when the change has no roles; otherwise rebuilds the role list, keeping
	 * non-TECH roles as they are and keeping TECH roles only when SGTValidator accepts the
	 * change's site id for that user.
	 */
	public static void filterRoleTechsBySite(Change change) throws Exception{
		JSONArray oldRoles = change.optJSONArray("roles");
		if (oldRoles == null) {
			return;
		}
		JSONArray newRoles = new JSONArray();
		for (int i = 0; i < oldRoles.length(); i++) {
			// Fetches partial role details for each mapping to read user_type; a role id that does
			// not resolve gives null here and fails on getString.
			EntityBeanObject role = getChangeRoleDetails(oldRoles.getJSONObject(i).getJSONObject("role").getLong("id"), true);
			if (role.getString("user_type").equals("TECH")) {
				// getFieldId gives null when the change has no site, and that null is passed on to
				// the validator.
				if (SGTValidator.validateSGT(getFieldId(change, "site"), null, oldRoles.getJSONObject(i).getJSONObject("user").getLong("id"))) {
					newRoles.put(oldRoles.get(i));
				}
			} else {
				newRoles.put(oldRoles.get(i));
			}
		}
		// Tracking of user-given keys is switched on only around the roles put, then switched off
		// again.
		change.trackUserGivenJSONKeys(true);
		change.put("roles", newRoles);
		change.trackUserGivenJSONKeys(false);
	}
	
	/**
	 * Pre-approved needs both a change type flagged pre_approved and an approval status whose name
	 * is exactly "Approved", compared case-sensitively.
	 */
	public static boolean isPreApproved(Change change) {
		return !change.isNull("change_type") && change.getEntityBeanObject("change_type").optBoolean("pre_approved") && 
				!change.isNull("approval_status") && change.getEntityBeanObject("approval_status").optString("name").equals("Approved");
	}
	
	public static List<Long> getCabs(Change change) throws Exception{
		// CAB users are not resolved; callers must handle null
		return null;
	}
	
	/**
	 * Groups user ids into a set per role id, so duplicate pairs collapse; missing ids become 0
	 * through optLong, and a null input gives an empty map.
	 */
	public static HashMap<Long, Set<Long>> getRoleUserIdMapping(JSONArray roleUserJSON) {
        if (roleUserJSON == null){
            return new HashMap<>();
        }
        HashMap<Long, Set<Long>> roleUser = new HashMap<>();
        for(int i=0; i< roleUserJSON.length(); i++){
        	Long roleId  = roleUserJSON.getJSONObject(i).getJSONObject("role").optLong("id");
            Long userId = roleUserJSON.getJSONObject(i).getJSONObject("user").optLong("id");
            if(!roleUser.containsKey(roleId)){
                roleUser.put(roleId, new HashSet<>());
            }
            roleUser.get(roleId).add(userId);
        }
        return roleUser;
    }
	
	/**
	 * Collects user ids whose role internal_name equals roleName exactly, in role order; a user
	 * listed twice for the role appears twice.
	 */
	public static List<Long> getUsersForRole(Change change, String roleName) throws Exception {
		JSONArray mappings = change.getRoles();
		List<Long> users = new ArrayList<>();
		for (int i = 0; i < mappings.length(); i++) {
			JSONObject mapping = mappings.getJSONObject(i);
			if (mapping.getJSONObject("role").getString("internal_name").equals(roleName)) {
				users.add(mapping.getJSONObject("user").getLong("id"));
			}
		}
		return users;
	}
	
	/**
	 * An HTML field also counts as null when it is blank after trimming, or when the whole
	 * untrimmed string is one div holding only <br>, <br/>, &nbsp; or spaces. For example,
	 * "<div><br/>&nbsp;</div>" is null, but " <div></div>" is not, because matches() needs the
	 * entire string.
	 */
	public static boolean isHTMLNull(Change change, Field field) {
		boolean isnull = change.isNull(field);
		if(field.isHtml() && !isnull) {
			return change.optString(field).trim().isEmpty() || change.optString(field).matches("<div>(<br>|<br(\\s)*/>|&nbsp;| )*</div>");
		}
		return isnull;
	}
	
	/**
	 * A non-null field value is cast to EntityBeanObject for its id, and a missing or null field
	 * gives null.
	 */
	public static Long getFieldId(Change change, String fieldName) {
		Object fieldBean = change.opt(fieldName);
		if (!change.isNull(fieldName)) {
			return ((EntityBeanObject) fieldBean).getId();
		}
		return null;
	}
	
	/**
	 * True when any CABMembers row has this USERID, whichever CAB the row belongs to.
	 */
	public static boolean isCABMember(Long userId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("CABMembers"));
		sq.addSelectColumn(Column.getColumn("CABMembers", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("CABMembers", "USERID"), userId, QueryConstants.EQUAL));
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq).size("CABMembers") > 0;
	}
        
        /**
         * Checks each UDF holder field of the change entity and returns true when fieldName is one
         * of that holder's dynamic field keys.
         */
        public static Boolean isUDFField(String fieldName) throws Exception {
            for(Field udfHolder: EntityFields.getUDFHolderFields(Entity.getByName("change"))) {
                if(UDFValueHandler.getDynamicFields(udfHolder).keySet().contains(fieldName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The three built-in role fields map to direct paths, "CAB" maps to change.cabs, and any
         * other role filters the roles array by id; for example role id 42 gives
         * "change.roles[?(@.role.id==42)].user".
         */
        public static String getXPathForChangeRole(Long roleId, String roleName) {
            if("change_owner".equals(roleName) || "change_manager".equals(roleName) || "change_requester".equals(roleName)){
                return "change." + roleName; // No I18N
            } else if("CAB".equals(roleName)) {
                return "change.cabs"; // No I18N
            }
            return "change.roles[?(@.role.id=="+roleId+")].user"; // No I18N
        }

        /**
         * True only when the status diff's new value equals the id of status "cancelled" in stage
         * "Close". A missing status diff or an unresolved id gives false. Any exception, including
         * a value that is not a Long, is logged and treated as not-cancel.
         */
        public static boolean isCancelChangeRequest (Map<String, FieldDiff> differingValues) {
            try {
                if (!differingValues.containsKey("status")) {
                    return false;
                }
                Long statusId = (Long) differingValues.get("status").getNewValue();
                // Resolves the stage and then the status on every call, so each check runs both
                // lookups again.
                Long closeCancelledId = ChangeUtil.getStatusID("cancelled", "Close");
                if (!statusId.equals(closeCancelledId)) {
                    return false;
                }
                return true;
            }    
            catch (Exception e) {
                LOGGER.log(Level.INFO, "An error occured while checking if the request is to Cancel Change");
                return false;
            }        
        }

        /**
         * Fetches one change by id, restricted to the requested fields, through a GET run as the
         * system user; an empty or null result raises SDPAPIException 4001 naming change.id.
         */
        public static EntityBeanObject getChangeBeanWithReqFields(Long changeId, List<String> requiredFields) throws Exception { //No I18N
            JSONArray fieldsReq = new JSONArray(requiredFields);
            JSONObject searchRule = RuleParser.getCriteriaObject("id", changeId, QueryConstants.EQUAL);
            JSONObject inputData = new JSONObject()
                .put("list_info", new JSONObject()
                    .put("search_criteria",searchRule)
                    .put("fields_required", fieldsReq));
            APIRequest apiRequest = WorkflowSDPODAPIUtil.invokeAPICall("change", null, EntityOperation.GET, inputData, WorkflowSDPODAPIUtil.getNavigationInfo(Entity.getByName("change").getPath()), Boolean.TRUE, ServiceDeskUtil.getInstance().getSystemUser(), null);
            Object resp = apiRequest.er.getData();
            if(resp == null || ((JSONObject[])resp).length == 0 )
                throw new SDPAPIException(4001, "change.id");
            else
                return (EntityBeanObject) ((JSONObject[])resp)[0];
        }

        /**
         * Compares the user with the change manager's id; a change with no manager gives false for
         * a non-null userId.
         */
        public static boolean isChangeManager(Change change, Long userId) {
            return userId.equals(getFieldId(change, "change_manager"));
        }

        /**
         * Role fields take their label from the role's name; other fields with a display key whose
         * name starts with a known stage prefix get that stage's display name filled into the i18n
         * message.
         */
        public static String getFieldDisplayName(Field field) {
            String fieldName = field.getName();
            try {
                if(Arrays.asList("change_requester", "change_owner", "change_manager").contains(fieldName)) { // NO I18N
                    return getChangeRoleDetails(fieldName, true).getString("name");
                }
                String displayKey = field.getDisplayKey();
                if(displayKey != null) {
                    String stage = null;
                    // Prefixes are case-sensitive: "uat" and "release" are lower case while
                    // "Review" and "Close" are capitalized, so "review_x" takes none of these
                    // branches.
                    if(fieldName.startsWith("uat")) { // NO I18N
                        stage = getStageDetails("uat", true).getString("name");
                    } else if(fieldName.startsWith("release")) { // NO I18N
                        stage = getStageDetails("release", true).getString("name");
                    } else if(fieldName.startsWith("Review")) { // NO I18N
                        stage = getStageDetails("Review", true).getString("name");
                    } else if(fieldName.startsWith("Close")) { // NO I18N
                        stage = getStageDetails("Close", true).getString("name");
                    }
                    if(stage != null) {
                        return SDResourceBundle.getI18nMsg(displayKey, new String[]{ stage });
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while getting display value for field " + fieldName, ex); // no i18n
            }
            // Fallback for fields without a display key, fields without a stage prefix, and failed
            // lookups.
            return I18NUtil.getI18NFieldName("change", fieldName);
        }
}
