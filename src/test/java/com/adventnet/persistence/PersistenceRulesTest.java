/*
 * Tests the persistence layer against a TestDB that is set up once for the class. It checks how
 * Criteria renders to SQL with bound parameters, how a joined query fills a DataObject per table,
 * and how add and update assign keys and write changes. The tests share the database, so the join
 * and add tests remove the rows they add.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.servicedesk.TestDB;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersistenceRulesTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
    }

    @Test
    void criteriaRenderAsParameterisedSQL()
    {
        List<Object> params = new ArrayList<>();
        // Operators are numbers: 0 with null renders IS NULL, 1 with null renders IS NOT NULL, 8
        // with values renders IN, 9 with an empty list renders 1 = 1, and 7 renders <.
        Criteria crit = new Criteria(Column.getColumn("A", "X"), null, 0)
            .and(new Criteria(Column.getColumn("A", "Y"), null, 1))
            .or(new Criteria(Column.getColumn("A", "Z"), new Long[]{1L, 2L}, 8))
            .and(new Criteria(Column.getColumn("A", "W"), new ArrayList<>(), 9))
            .and(new Criteria(Column.getColumn("A", "V"), 5, 7));
        // Each and/or wraps what came before in parentheses, so grouping runs left to right. Only
        // the three values become ? parameters, in order.
        assertEquals("((((A.X IS NULL AND A.Y IS NOT NULL) OR A.Z IN (?, ?)) AND 1 = 1) AND A.V < ?)", crit.toSQL(params));
        assertEquals(List.of(1L, 2L, 5), params);

        SelectQuery sub = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sub.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sub.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), "guest", 0));
        params.clear();
        // Under 9 (NOT IN), a DerivedColumn renders its query as a subquery, and that query's
        // parameters join the same list.
        assertEquals("AaaUser.USER_ID NOT IN (SELECT AaaLogin.USER_ID AS \"AaaLogin.USER_ID\" FROM AaaLogin WHERE AaaLogin.NAME = ?)",
            new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("ids", sub), 9).toSQL(params));
        assertEquals(List.of("guest"), params);
    }

    @Test
    void joinsAndStarColumnsSplitRowsByTable() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SiteUsers", "SITEID"));
        // The LEFT join is on AaaUser.USER_ID = SiteUsers.USERID. User 2 gets two SiteUsers rows
        // and user 3 gets none.
        query.addJoin(new Join("AaaUser", "SiteUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long[]{2L, 3L}, 8));
        TestDB.sql("INSERT INTO SiteUsers (USERID, SITEID) VALUES (2, 501), (2, 502)");
        DataObject dobj = DataAccess.get(query);
        // The three joined result rows give two AaaUser rows, one per user, and the two SiteUsers
        // rows. User 3's empty side adds none.
        assertEquals(2, dobj.size("AaaUser"));
        assertEquals(2, dobj.size("SiteUsers"));
        // Table and column names match regardless of case, and the seeded user 3 must be a
        // Requester.
        assertEquals("Requester", dobj.getValue("aaauser", "user_type", new Criteria(Column.getColumn("AaaUser", "USER_ID"), 3, 0)));
        TestDB.sql("DELETE FROM SiteUsers");
    }

    @Test
    void addGivesKeysAtOnceAndWritesChangesTogether() throws Exception
    {
        DataObject dobj = new DataObject();
        Row row = new Row("SystemLog");
        row.set("MODULE", "test");
        dobj.addRow(row);
        Long id = row.getLong("SYSTEMLOGID");
        // addRow assigns the key before anything is written, and generated ids are at least
        // 100000.
        assertTrue(id >= 100000);
        DataAccess.add(dobj);

        DataObject read = DataAccess.get("SystemLog", new Criteria(Column.getColumn("SystemLog", "SYSTEMLOGID"), id, 0));
        Row saved = read.getRow("SystemLog");
        saved.set("MESSAGE", "changed");
        read.updateRow(saved);
        Row bad = new Row("SystemLog");
        bad.set("NO_SUCH_COLUMN", 1);
        read.addRow(bad);
        // The bad column makes the whole update fail, so the MESSAGE change made in the same call
        // is not written either.
        assertThrows(DataAccessException.class, () -> DataAccess.update(read));
        assertNull(DataAccess.get("SystemLog", new Criteria(Column.getColumn("SystemLog", "SYSTEMLOGID"), id, 0)).getFirstValue("SystemLog", "MESSAGE"));

        read.deleteRow(bad);
        // Only rows in read that match MODULE test are deleted, which is the row added above.
        read.deleteRows("SystemLog", new Criteria(Column.getColumn("SystemLog", "MODULE"), "test", 0));
        DataAccess.update(read);
        assertTrue(DataAccess.get("SystemLog", new Criteria(Column.getColumn("SystemLog", "SYSTEMLOGID"), id, 0)).isEmpty());
    }
}
