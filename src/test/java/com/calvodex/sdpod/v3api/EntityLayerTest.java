/*
 * Checks the v3 entity layer in three areas: RuleParser turning JSON search criteria into SQL
 * criteria, the response_status that getAPIResultFormJSON reports for GET and ADD including
 * failures, and the plain-column partial data of a change_status. call runs a request and returns
 * the result JSON shaped for its operation.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.CommonStageBasedModuleUtil;
import com.calvodex.servicedesk.TestDB;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityLayerTest
{
    /**
     * Shorthands for the two operations used by these tests.
     */
    static final EntityOperation GET = EntityOperation.GET;
    static final EntityOperation ADD = EntityOperation.ADD;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
    }

    @Test
    void searchCriteriaBecomeSql() throws Exception
    {
        // From the expected SQL, condition code 0 yields =, 1 yields <>, and 2 yields ILIKE with *
        // turned into %. The nested child carries its own logical_operator, giving (A AND B) OR (C
        // AND D).
        JSONObject crit = RuleParser.combine(RuleParser.getCriteriaObject("name", "Queued", 0), RuleParser.getCriteriaObject("stage.id", 5L, 0), " AND ");
        crit.getJSONArray("children").put(RuleParser.getCriteriaObject("stage.name", "T*", 2).put("logical_operator", "or")
            .put("children", new JSONArray().put(RuleParser.getCriteriaObject("is_default", true, 1).put("logical_operator", "and"))));
        SelectQuery query = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
        // stage.name resolves through Change_StageDefinition, so building the criteria also adds
        // that table to the query, as the next assertion shows. The bound values follow in order:
        // Queued, 5, T%, true.
        assertEquals("((Change_StatusDefinition.STATUSNAME = ? AND Change_StatusDefinition.WFSTAGEID = ?) OR (Change_StageDefinition.NAME ILIKE ? AND "
            + "Change_StatusDefinition.ISDEFAULT <> ?)) [Queued, 5, T%, true]", RuleParser.getRule(crit).getCriteria(Entity.getByName("change_status"), query).toString());
        assertTrue(query.getTableNames().contains("Change_StageDefinition"));
        // An unknown field fails when criteria are built for an entity, while an unknown condition
        // already fails in getRule.
        assertThrows(SDPAPIException.class, () -> RuleParser.getRule(RuleParser.getCriteriaObject("colour", 1, 0)).getCriteria(Entity.getByName("change_status"), query));
        assertThrows(SDPAPIException.class, () -> RuleParser.getRule(new JSONObject().put("field", "name").put("condition", "near")));
    }

    static JSONObject call(Long id, EntityOperation operation, String entity, JSONObject input, String path, JSONObject listInfo)
    {
        // er holds the outcome, and getResultJSON shapes it according to the operation.
        return WorkflowSDPODAPIUtil.getAPIResultFormJSON(id, operation, entity, input, path, listInfo).er.getResultJSON(operation);
    }

    @Test
    void responseStatusOfGetAndAdd()
    {
        JSONObject list = call(null, GET, "change_stage", null, "change_stages", null);
        // A list GET puts response_status in an array with status_code 2000. A GET or ADD of one
        // record puts it in a single object.
        assertEquals(2000, list.getJSONArray("response_status").getJSONObject(0).getInt("status_code"));
        assertTrue(list.getJSONArray("change_stages").length() >= 8);
        assertEquals("1", call(1L, GET, "change_stage", null, "change_stages", null).getJSONObject("change_stage").get("id"));
        // A missing id gives status_code 4007 and leaves out the entity key.
        JSONObject missing = call(999L, GET, "change_stage", null, "change_stages", null);
        assertEquals(4007, missing.getJSONObject("response_status").getInt("status_code"));
        assertFalse(missing.has("change_stage"));
        // A bad search criterion inside listInfo is reported as a failed status rather than
        // thrown.
        JSONObject badSearch = call(null, GET, "change_stage", null, "change_stages", new JSONObject().put("search_criteria", RuleParser.getCriteriaObject("colour", 1, 0)));
        assertEquals("failed", badSearch.getJSONArray("response_status").getJSONObject(0).getString("status"));
        JSONObject added = call(null, ADD, "change_risk", new JSONObject().put("name", "Low"), "change_risks", null);
        assertEquals("success", added.getJSONObject("response_status").getString("status"));
        assertEquals("Low", added.getJSONObject("change_risk").getString("name"));
        // A path whose parent change 999 does not exist also gives 4007.
        JSONObject noParent = call(null, ADD, "change_status_comment", new JSONObject().put("comment", "x"), "changes/999/status_comments", null);
        assertEquals(4007, noParent.getJSONObject("response_status").getInt("status_code"));
        JSONObject unknown = call(null, ADD, "change_risk", new JSONObject().put("colour", "red"), "change_risks", null);
        // An unknown input field is named in the field of the first message.
        assertEquals("colour", unknown.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
    }

    @Test
    void partialDataHoldsPlainColumns()
    {
        EntityBeanObject full = WorkflowSDPODAPIUtil.getEntityBeanObject("change_status", 9L);
        // The full bean nests the stage with four keys, while the partial data keeps only plain
        // columns such as is_default and no stage. Building partial data from the full bean gives
        // the same map, and a missing id gives null.
        assertEquals(Set.of("id", "name", "internal_name", "stage_index"), full.getEntityBeanObject("stage").keySet());
        EntityBeanObject partial = WorkflowSDPODAPIUtil.getPartialData("change_status", 9L);
        assertEquals(Set.of("id", "name", "internal_name", "is_default"), partial.keySet());
        assertEquals(partial.toMap(), CommonStageBasedModuleUtil.getPartialDataFromEntityJSON(Entity.getByName("change_status"), full).toMap());
        assertNull(WorkflowSDPODAPIUtil.getPartialData("change_status", 999L));
    }
}
