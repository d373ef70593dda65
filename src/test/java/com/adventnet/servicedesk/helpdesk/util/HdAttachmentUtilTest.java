/*
 * Checks HdAttachmentUtil on the test database. addModuleRow adds a row linking an attachment to a
 * module's entity inside the same DataObject, and addModuleJoins narrows an attachment query to
 * one module entity. readHistoryFiles reads a history snapshot from the attachment folder layout.
 * The first test builds every attachment and link row in one DataObject and persists it with a
 * single add; the id of the first attachment is read only afterwards.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.TestDB;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HdAttachmentUtilTest
{
    static HdAttachmentUtil util;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        // The shared singleton used by every test and helper.
        util = HdAttachmentUtil.getInstance();
    }

    private static SelectQuery attachments()
    {
        // Selects every SDeskAttachment column; the module filter is added later through
        // addModuleJoins.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        return query;
    }

    private static List<Object> values(SelectQuery query, String table, String column) throws Exception
    {
        List<Object> values = new ArrayList<>();
        // A joined query returns rows of several tables, so the caller names the table whose
        // column it wants.
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(table); it.hasNext();)
        {
            values.add(it.next().get(column));
        }
        return values;
    }

    private static Row attach(DataObject attDO, String name, String module, long modId, String desc) throws Exception
    {
        Row attRow = new Row("SDeskAttachment");
        attRow.set("ATTACHMENTNAME", name);
        attDO.addRow(attRow);
        // The 2L ends up as ATTACHEDBY on the assessment link row.
        util.addModuleRow(attDO, module, modId, attRow, 2L, 1000L, desc);
        return attRow;
    }

    @Test
    void attachmentsOfASolutionAChangeAndAChat() throws Exception
    {
        DataObject attDO = new DataObject();
        Row steps = attach(attDO, "steps.txt", "Solutions", 3401, null);
        attach(attDO, "plan.txt", "Change", 3402, null);
        attach(attDO, "risk.txt", "ChangeAssess", 3403, "Risk review");
        attach(attDO, "other.txt", "Unknown", 3404, null);
        assertEquals(4, attDO.size("SDeskAttachment"));
        // The unknown module gets its attachment row but no link row, so the DataObject holds the
        // attachment table plus three link tables.
        assertEquals(3, attDO.getTableNames().size() - 1, "one link row for each known module");
        DataAccessUtil.getInstance().add(attDO);

        assertEquals(List.of("steps.txt"), values(util.addModuleJoins(attachments(), "Solutions", 3401L), "SDeskAttachment", "ATTACHMENTNAME"));
        assertEquals(List.of("plan.txt"), values(util.addModuleJoins(attachments(), "Change", 3402L), "SDeskAttachment", "ATTACHMENTNAME"));
        assertEquals(List.of("risk.txt"), values(util.addModuleJoins(attachments(), "ChangeAssess", 3403L), "SDeskAttachment", "ATTACHMENTNAME"));
        // The join filters on the entity id as well as the module: Solutions with the Change
        // entity 3402 yields nothing.
        assertEquals(List.of(), values(util.addModuleJoins(attachments(), "Solutions", 3402L), "SDeskAttachment", "ATTACHMENTNAME"));
        // A null criteria fetches every row; the description given to addModuleRow is stored as
        // TITLE.
        Row assess = DataAccessUtil.getInstance().get("AssessmentFileAttachment", null).getRow("AssessmentFileAttachment");
        assertEquals("Risk review", assess.get("TITLE"));
        assertEquals(2L, assess.getLong("ATTACHEDBY"));

        // Two chat infos share chat 3700, but only 3501 gets an attachment, the one made for
        // steps.txt.
        TestDB.sql("INSERT INTO Chat_Info VALUES (3501, 3700), (3502, 3700)");
        TestDB.sql("INSERT INTO ChatAttachments VALUES (3501, ?)", steps.get("ATTACHMENTID"));
        SelectQuery chat = util.addModuleJoins(attachments(), "Chat", 3700L);
        // The Chat query returns both Chat_Info rows of chat 3700, while ChatAttachments holds
        // only the one attached row.
        assertEquals(List.of(3501L, 3502L), values(chat, "Chat_Info", "CHAT_INFOID"));
        assertEquals(List.of(steps.get("ATTACHMENTID")), values(chat, "ChatAttachments", "ATTACHMENTID"));
    }

    @Test
    void historySnapshotIsReadFromTheAttachmentLayout() throws Exception
    {
        // Snapshots live under History/<kind>/0_5000/<entity id>/<history id>_<name>.html,
        // resolved through AttachmentUtil.
        File request = new File(AttachmentUtil.getInstance().getAbsolutePath("../fileAttachments/History/Request/0_5000/3601/7_old.html"));
        File resolution = new File(AttachmentUtil.getInstance().getAbsolutePath("../fileAttachments/History/Resolution/0_5000/3601/7_old.html"));
        request.getParentFile().mkdirs();
        resolution.getParentFile().mkdirs();
        // Content of over 5000 characters shows that a long file is returned whole.
        String longText = "<p>" + "x".repeat(5000) + "</p>";
        Files.writeString(request.toPath(), longText);
        Files.writeString(resolution.toPath(), "<p>Replaced the roller</p>");
        try
        {
            // DESCRIPTION reads the Request folder, RESOLUTION reads the Resolution folder, and a
            // null field also reads Request.
            assertEquals(longText, util.readHistoryFiles(7L, "old", 3601L, "DESCRIPTION"));
            assertEquals("<p>Replaced the roller</p>", util.readHistoryFiles(7L, "old", 3601L, "RESOLUTION"));
            // A name with a leading "../" still reads the same snapshot as "old".
            assertEquals(longText, util.readHistoryFiles(7L, "../old", 3601L, null));
            // A missing snapshot gives an empty string, not an exception.
            assertEquals("", util.readHistoryFiles(8L, "old", 3601L, null));
        }
        finally
        {
            // Deleted in finally so that other runs do not find stale snapshots.
            request.delete();
            resolution.delete();
        }
    }
}
