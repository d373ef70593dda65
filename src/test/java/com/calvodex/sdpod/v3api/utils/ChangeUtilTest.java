/*
 * Exercises ChangeUtil's static helpers against records created through v3 ADD calls in setUp.
 * These records are a Testing stage with Queued and Running statuses, users Tara and Rita, a
 * Chennai site whose group holds Tara, a Reviewer role, a pre-approved Standard type, one change
 * with role assignments, and a CAB. The static ids are shared by all tests, and several tests add
 * their own records or rows on top, so expectations such as list positions assume that data.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.ChangeUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.Change;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.TestDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Change helpers on stages, statuses, users, roles, changes and CABs added through the v3 layer. */
class ChangeUtilTest
{
    /**
     * Ids filled once in setUp and read by every test.
     */
    static long stage, queued, running, tara, rita, site, reviewer, standard, change, cab;

    /**
     * Adds a record through the v3 layer, fails with the full result text unless the status is
     * success, and returns the new id.
     */
    static long add(String entity, String path, JSONObject json)
    {
        JSONObject result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.ADD, entity, json, path, null).er.getResultJSON(EntityOperation.ADD);
        assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
        return result.getJSONObject(entity).getLong("id");
    }

    static JSONObject ref(long id)
    {
        return new JSONObject().put("id", id);
    }

    static JSONObject named(String name)
    {
        return new JSONObject().put("name", name);
    }

    static Field field(String name)
    {
        return EntityFields.getFieldByName(Entity.getByName("change"), name);
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        TestDB.signIn("administrator");
        // With stage_index 9, Testing is expected at position 8 of getAllStages.
        stage = add("change_stage", "change_stages", named("Testing").put("internal_name", "testing").put("stage_index", 9));
        queued = add("change_status", "change_stages/" + stage + "/statuses", named("Queued").put("internal_name", "queued").put("is_default", true));
        // A leading slash in the path is accepted as well.
        running = add("change_status", "/change_stages/" + stage + "/statuses", named("Running").put("internal_name", "running"));
        tara = add("user", "users", named("Tara"));
        rita = add("user", "users", named("Rita"));
        site = add("site", "sites", named("Chennai"));
        // The group ties Tara to the change's site, which is what filterRoleTechsBySite checks
        // later in rolesAndCab.
        add("group", "groups", named("Chennai Techs").put("site", ref(site)).put("technicians", new JSONArray().put(ref(tara))));
        reviewer = add("change_role", "change_roles", named("Reviewer").put("internal_name", "reviewer").put("user_type", "TECH"));
        standard = add("change_type", "change_types", named("Standard").put("pre_approved", true));
        JSONArray roles = new JSONArray();
        // Pairs of role id and user id: Reviewer to Tara, Reviewer to user 2, and role 5 to Rita.
        for (long[] pair : new long[][]{{reviewer, tara}, {reviewer, 2}, {5, rita}})
        {
            roles.put(new JSONObject().put("role", ref(pair[0])).put("user", ref(pair[1])));
        }
        // The Standard type combined with approval_status 2 is what makes isPreApproved true in
        // fieldHelpers.
        change = add("change", "changes", new JSONObject().put("title", "Upgrade mail server").put("stage", ref(1)).put("status", ref(1))
            .put("site", ref(site)).put("change_type", ref(standard)).put("approval_status", ref(2)).put("change_owner", ref(tara))
            .put("change_manager", ref(2)).put("change_requester", ref(rita)).put("roles", roles));
        cab = add("cab", "cabs", named("Core CAB").put("members", new JSONArray().put(ref(tara))));
    }

    @Test
    void stagesAndStatuses() throws Exception
    {
        // Lookup by id or by display name gives the same internal name.
        assertEquals("testing", getStageInternalName(ref(stage)));
        assertEquals("testing", getStageInternalName(named("Testing")));
        assertNull(getStageDetails(999L, true));
        // Name lookup ignores case, since TESTING finds the Testing stage.
        assertEquals(9, getStageDetails("TESTING", false).getInt("stage_index"));
        assertNull(getStageID("nope"));
        assertEquals(running, getStatusID("running", "testing"));
        // Arguments are status then stage internal name: cancelled exists in the close stage with
        // id 9 but not in testing.
        assertEquals(9L, getStatusID("cancelled", "close"));
        assertNull(getStatusID("cancelled", "testing"));
        assertEquals("Running", getStatusDetails(running, true).getString("name"));
        assertEquals(stage, getStatusDetails(stage, "Queued", false).getEntityBeanObject("stage").getId());
        // The display-name lookup is limited to stage 1, so Running from Testing is not found.
        assertNull(getStatusDetailsByDisplayName(1L, "Running"));
        assertEquals("Queued", getDefaultStatusForStage(stage).getString("name"));
        assertEquals(0, getDefaultStatusesForStage(999L).length());
        assertTrue(statusBelongsToStage(stage, "Running"));
        assertFalse(statusBelongsToStage(stage, "Requested"));
        assertEquals("Testing", getAllStages().get(8).getString("name"));
        assertEquals(stage, getChangeStagesMap().get("testing").getLong("id"));
        assertEquals(stage, getChangeStageID("Testing"));
        assertEquals(running, getChangeStatusID("Running", stage));
        assertEquals(stage, getStageId("Testing"));
        assertEquals(queued, getStatusId("Testing", "Queued"));
        // An unmatched name leaves null in its slot; the order of the two found ids is not
        // asserted.
        Long[] ids = getStatusIdsArray("Testing", new String[]{"Queued", "Running", "Nope"});
        assertEquals(Set.of(queued, running), Set.of(ids[0], ids[1]));
        assertNull(ids[2]);
        assertEquals(1L, getChangeModuleID());
    }

    @Test
    void statusComments() throws Exception
    {
        long id = add("change", "changes", new JSONObject().put("title", "Patch").put("stage", ref(1)).put("status", ref(1)));
        Change added = getChangeDetails(id);
        // Three comments result in all: the default text, then Planning starts, then the default
        // text for the stage move without a comment. The event whose old and new beans are the
        // same bean adds none.
        handleStatusComment(new EntityEvent(EventType.ADD, null, added, null));
        JSONObject input = new JSONObject().put("stage", ref(2)).put("status", ref(2)).put("comment", "Planning starts");
        // getData gives the bean as saved by the update.
        EntityBeanObject updated = (EntityBeanObject) WorkflowSDPODAPIUtil.getAPIResultFormJSON(id, EntityOperation.UPDATE, "change", input, "changes", null).er.getData();
        APIRequest request = APIRequest.getInstance(new InputData(Entity.getByName("change"), input), null, false, EntityOperation.UPDATE);
        handleStatusComment(new EntityEvent(EventType.UPDATE, request, updated, added));
        handleStatusComment(new EntityEvent(EventType.UPDATE, request, updated, updated));
        // a stage change without a comment gets the default one
        JSONObject silent = new JSONObject().put("stage", ref(3)).put("status", ref(3));
        EntityBeanObject moved = (EntityBeanObject) WorkflowSDPODAPIUtil.getAPIResultFormJSON(id, EntityOperation.UPDATE, "change", silent, "changes", null).er.getData();
        handleStatusComment(new EntityEvent(EventType.UPDATE, APIRequest.getInstance(new InputData(Entity.getByName("change"), silent), null, false, EntityOperation.UPDATE), moved, updated));
        // An unknown change id adds nothing to this change and does not throw.
        addStatusComment(999L, ref(1), ref(1), "lost");
        JSONArray comments = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, "change_status_comment", null, "changes/" + id + "/status_comments",
            new JSONObject().put("sort_field", "id")).er.getResultJSON(EntityOperation.GET).getJSONArray("status_comments");
        assertEquals(3, comments.length());
        assertEquals("Stage or status changed without a comment", comments.getJSONObject(0).getString("comment"));
        assertEquals("Planning starts", comments.getJSONObject(1).getString("comment"));
        assertEquals("Planning", comments.getJSONObject(1).getJSONObject("stage").getString("name"));
        assertEquals("Stage or status changed without a comment", comments.getJSONObject(2).getString("comment"));
    }

    @Test
    void rolesAndCab() throws Exception
    {
        Change bean = getChangeDetails(change);
        // Roles are matched by internal name; reviewer returns both Tara and user 2.
        assertEquals(Set.of(tara, 2L), new HashSet<>(getUsersForRole(bean, "reviewer")));
        // Each role inside the role-user array is reduced to its id alone.
        assertEquals(Set.of("id"), getRoleUserJSONArray(bean.getRoles()).getJSONObject(0).getJSONObject("role").keySet());
        assertTrue(isChangeManager(bean, 2L));
        assertEquals("TECH", getChangeRoleDetails("REVIEWER", true).getString("user_type"));
        assertEquals(1L, getChangeRoleDetails("change_owner", false).getId());
        assertNull(getChangeRoleDetails("nobody", true));
        // filterRoleTechsBySite edits the bean, which is then saved. Reviewer keeps only Tara, who
        // is in a group of the change's site, while Rita stays under role 5.
        filterRoleTechsBySite(bean);
        WorkflowSDPODAPIUtil.getAPIResultFormJSON(change, EntityOperation.UPDATE, "change", bean, "changes", null);
        assertEquals(Map.of(reviewer, Set.of(tara), 5L, Set.of(rita)), getRoleUserIdMapping(getChangeDetails(change).getRoles()));
        assertEquals(tara, getCABsWithMembers().getJSONObject(0).getJSONArray("members").getJSONObject(0).getLong("id"));
        assertTrue(isCABMember(getCABDetails(cab, false), tara));
        assertFalse(isCABMember(getCABDetails(cab, false), 2L));
        // With the second argument true the members are left out; an unknown CAB id gives null.
        assertFalse(getCABDetails(cab, true).has("members"));
        assertNull(getCABDetails(999L, false));
        // The one-argument form checks membership across all CABs.
        assertTrue(isCABMember(tara));
        assertFalse(isCABMember(rita));
        // The path uses only the role id; the role name does not appear in it.
        assertEquals("change.roles[?(@.role.id==5)].user", getXPathForChangeRole(5L, "line_manager"));
    }

    @Test
    void lookupsByName() throws Exception
    {
        assertEquals(standard, getChangeType("Standard"));
        assertEquals("Standard", getChangeType(standard).getString("name"));
        assertNull(getChangeType("Nope"));
        assertEquals(add("change_risk", "change_risks", named("High")), getChangeRisk("High"));
        // Two closure codes share the name Success, with modules 2 and 1, and getClosureCode
        // returns the one of module 1.
        add("closure_code", "closure_codes", named("Success").put("module", ref(2)));
        assertEquals(add("closure_code", "closure_codes", named("Success").put("module", ref(1))), getClosureCode("Success"));
        assertEquals(add("reason_for_change", "reasons_for_change", named("Upgrade")), getReasonForChange("Upgrade"));
        long workflow = add("workflow", "workflows", named("Change Flow").put("module", ref(1)));
        long template = add("change_template", "change_templates", named("Std").put("is_default", true).put("workflow", ref(workflow)));
        // A template added without is_default does not become the default.
        add("change_template", "change_templates", named("Other"));
        assertEquals(template, getChangeTemplate("Std"));
        assertEquals(workflow, getChangeWorkflow("Change Flow"));
        assertNull(getChangeWorkflow("Nope"));
        assertEquals(template, getDefaultTemplateId());
        // The default workflow id stays 1 even though Change Flow was added for module 1.
        assertEquals(1L, getDefaultWorkflowId());
        assertEquals(workflow, getWorkflowAssosciatedToTemplate(template));
        assertNull(getWorkflowAssosciatedToTemplate(999L));
    }

    @Test
    void fieldHelpers() throws Exception
    {
        Change bean = getChangeDetails(change);
        assertTrue(isPreApproved(bean));
        // Same Standard type but approval_status 1, so pre-approval needs both the type and the
        // approval status.
        Change other = getChangeDetails(add("change", "changes", new JSONObject().put("change_type", ref(standard)).put("approval_status", ref(1))));
        assertFalse(isPreApproved(other));
        assertEquals(site, getFieldId(bean, "site"));
        assertNull(getFieldId(other, "site"));
        // Registers udf_char1 as a UDF on ChangeDetails so that isUDFField recognises it.
        TestDB.sql("INSERT INTO UDFFieldDefinition (UDFID, TABLENAME, FIELDNAME, COLUMNNAME) VALUES (1, 'ChangeDetails', 'udf_char1', 'UDF_CHAR1')");
        assertTrue(isUDFField("udf_char1"));
        assertFalse(isUDFField("title"));
        // Only the requested fields plus id are returned, and a missing change throws
        // SDPAPIException.
        assertEquals(Set.of("id", "title"), getChangeBeanWithReqFields(change, List.of("title")).keySet());
        assertThrows(SDPAPIException.class, () -> getChangeBeanWithReqFields(999L, List.of("title")));
        // Some fields get readable labels such as UAT description, while title comes back as its
        // raw name.
        assertEquals("Change Owner", getFieldDisplayName(field("change_owner")));
        assertEquals("UAT description", getFieldDisplayName(field("uat_description")));
        assertEquals("Description", getFieldDisplayName(field("description")));
        assertEquals("title", getFieldDisplayName(field("title")));
        // The stage and status are appended to the base type, with underscores between them.
        assertEquals("ChangeStatus_E-Mail_Close_cancelled", getNotificationType("Close", "cancelled"));
        assertEquals("ChangeStatus_E-Mail", getNotificationType());
        assertEquals("reply", getNotificationTypeDisplayName("CHG_REPLY"));
        // Even with the migration flag stored as true, isStatusMigrationRequired answers false.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ChangeMigration", "change_status_migration_required", "true");
        assertFalse(isStatusMigrationRequired());
    }

    @Test
    void roleNamesAreReadFromFieldsOfACopy() throws Exception
    {
        // A mutable list is passed and its size is checked afterwards to show the call leaves it
        // unchanged. The owner and requester give Tara and Rita, and line_manager adds nobody.
        List<String> names = new ArrayList<>(List.of("change_owner", "change_requester", "line_manager"));
        assertEquals(Set.of(tara, rita), getChangeRoleUsers(change, names));
        assertEquals(3, names.size());
        // Only the manager, user 2, is returned; the CAB name adds nobody.
        assertEquals(Set.of(2L), getChangeRoleUsers(change, List.of("change_manager", "CAB")));
        // A missing change gives an empty set rather than null.
        assertEquals(Set.of(), getChangeRoleUsers(999L, names));
    }

    @Test
    void htmlNullPatterns()
    {
        Change bean = new Change();
        // A bean with no description counts as HTML-null.
        assertTrue(isHTMLNull(bean, field("description")));
        // The expected answer is true for values without x that do not start with a space before a
        // tag. Blank text and div, br and nbsp markup count as empty, while " <div></div>" and
        // "<div>x</div>" do not.
        for (String value : new String[]{"  ", "<div><br/>&nbsp;</div>", "<div><br>  <br />&nbsp;</div>", " <div></div>", "<div>x</div>"})
        {
            bean.put("description", value);
            assertEquals(!value.contains("x") && !value.startsWith(" <"), isHTMLNull(bean, field("description")), value);
        }
    }

    @Test
    void cancelRequestIsCancelledOfClose()
    {
        // FieldDiff holds the old and new values. A move to status 9, cancelled in the close
        // stage, counts, while a move away from 9, a new value given as the string "9", or no
        // status diff do not.
        assertTrue(isCancelChangeRequest(Map.of("status", new FieldDiff(1L, 9L))));
        assertFalse(isCancelChangeRequest(Map.of("status", new FieldDiff(9L, 8L))));
        assertFalse(isCancelChangeRequest(Map.of("status", new FieldDiff(1L, "9"))));
        assertFalse(isCancelChangeRequest(Map.of()));
    }
}
