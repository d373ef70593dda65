/*
 * Answers the release module's workflow lookups: stage and status ids by name, and stage, status
 * and role details by id. Stages, statuses and roles go through CommonStageBasedModuleUtil with
 * StageBasedModules.RELEASE, and status lists go through WorkflowSDPODAPIUtil on release_status.
 * Names become criteria built with RuleParser: a single name for a stage, and a stage name with a
 * list of status names for statuses. A single instance is created when the class loads, and it
 * hands "release" to ChangeWorkflowUtil as its module.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.CommonStageBasedModuleUtil.StageBasedModules;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow rules of the release module: those of changes, over the release stages, statuses and
 * roles.
 */
public class ReleaseWorkflowUtil extends ChangeWorkflowUtil
{
    private static final ReleaseWorkflowUtil INSTANCE = new ReleaseWorkflowUtil();

    private ReleaseWorkflowUtil()
    {
        super("release");
    }

    public static ReleaseWorkflowUtil getInstance()
    {
        return INSTANCE;
    }

    public Long getStageId(String stageName) throws Exception
    {
        // The stage is found through a rule on its name. When no stage matches, the id is null
        // rather than an exception.
        EntityBeanObject stage = CommonStageBasedModuleUtil.getStageDetails(StageBasedModules.RELEASE, RuleParser.getRule(RuleParser.getCriteriaObject("name", stageName, 0)));
        return stage == null ? null : stage.getId();
    }

    public Long getStatusId(String stageName, String statusName) throws Exception
    {
        JSONArray ids = getStatusIds(stageName, new String[]{statusName});
        // Only the first matching status is used. getStatusIds holds ids as strings, and getLong
        // parses them; no match gives null.
        return ids.length() == 0 ? null : ids.getJSONObject(0).getLong("id");
    }

    /** As ChangeUtil.getStatusIds: {"id": "<id>"} for each status of the stage with one of the names. */
    public JSONArray getStatusIds(String stageName, String[] statusNames) throws Exception
    {
        // The two conditions are joined with "and", so a status with the same name in another
        // stage is not returned. All names go in as one JSONArray value.
        JSONObject criteria = RuleParser.combine(RuleParser.getCriteriaObject("stage.name", stageName, 0), RuleParser.getCriteriaObject("name", new JSONArray(statusNames), 8), "and");
        JSONArray statuses = WorkflowSDPODAPIUtil.getList("release_status", criteria);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < statuses.length(); i++)
        {
            // Each status is reduced to an object holding only its id as text. No match gives an
            // empty array.
            ids.put(new JSONObject().put("id", statuses.getJSONObject(i).getString("id")));
        }
        return ids;
    }

    public EntityBeanObject getStageDetails(Long stageId, boolean withDetails) throws Exception
    {
        // withDetails is passed on negated, so asking for details here sends false as the helper's
        // third argument.
        return CommonStageBasedModuleUtil.getStageDetails(StageBasedModules.RELEASE, stageId, !withDetails);
    }

    public EntityBeanObject getStageDetailsByInternalName(String internalName, boolean withDetails) throws Exception
    {
        // With details, the stage is fetched through a rule on internal_name. Without them,
        // getStagePartialData is asked by the internal name directly.
        return withDetails ? CommonStageBasedModuleUtil.getStageDetails(StageBasedModules.RELEASE, RuleParser.getRule(RuleParser.getCriteriaObject("internal_name", internalName, 0)))
                : CommonStageBasedModuleUtil.getStagePartialData(StageBasedModules.RELEASE, internalName);
    }

    public EntityBeanObject getStatusDetails(Long statusId, boolean withDetails) throws Exception
    {
        return CommonStageBasedModuleUtil.getStatusDetails(StageBasedModules.RELEASE, statusId, !withDetails);
    }

    public EntityBeanObject getRoleDetails(Long roleId) throws Exception
    {
        // Always passes true as the third argument, unlike the stage and status lookups, which
        // take it from the caller.
        return CommonStageBasedModuleUtil.getRoleDetails(StageBasedModules.RELEASE, roleId, true);
    }
}
