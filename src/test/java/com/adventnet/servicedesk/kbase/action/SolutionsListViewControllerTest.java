/*
 * Tests the query that SolutionsListViewController builds for the solutions list. The setup seeds
 * a topic tree, six solutions with various statuses, visibility, a user group and review or expiry
 * dates set relative to now, and two requests. Each test sets state parameters on a fresh view
 * context, runs the controller's query and reads solution ids in the returned order, which is
 * newest id first. The signed-in user matters: the administrator sees every status, while the
 * guest sees only public approved solutions and those of groups it belongs to. With getasjson and
 * requestID set, the controller suggests solutions for that request and reports refusals through
 * the apiForm attribute.
 */
package com.adventnet.servicedesk.kbase.action;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SolutionsListViewControllerTest
{
    static Properties views = new Properties();

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        try (InputStream in = SolutionsListViewControllerTest.class.getClassLoader().getResourceAsStream("views.properties"))
        {
            views.load(in);
        }
        // Dates are offsets from now, so the date-window views give the same result on any run
        // date; -1 marks a date as not set.
        long now = System.currentTimeMillis();
        long day = 86400000L;
        // 3012 sits under 3011, which sits under 3010; a topic filter also takes in subtopics, so
        // TopicId 3010 finds 3105 in 3011.
        TestDB.sql("INSERT INTO TopicDetails VALUES (3010, 'Hardware', NULL), (3011, 'Printers', 3010), (3012, 'Laser', 3011), (3020, 'Software', NULL)");
        // The tests show status 1 as approved (3101, 3102, 3104) and status 4 as rejected (3106);
        // neither 3103 nor 3105 appears in AllSolutions.
        TestDB.sql("INSERT INTO Solution (SOLUTIONID, TITLE, CONTENT, TOPICID, STATUSID) VALUES (3101, 'Printer paper jam', 'Open the tray', 3012, 1),"
            + " (3102, 'Reset a laptop', 'Hold the power button', 3010, 1), (3103, 'Office suite', 'Run the installer', 3020, 2),"
            + " (3104, 'VPN setup', 'Import the profile', 3020, 1), (3105, 'Old printer driver', 'Remove it', 3011, 5), (3106, 'Disk cleanup', 'Delete files', 3020, 4)");
        // Review and expiry per solution: 3102 has review at now−1 day and expiry at +5 days, 3103
        // +10/+40, 3104 unset/+20, 3105 unset/now−1 day, 3106 +40/unset. So 3102 is due for
        // review, 3103 is due within 30 days, 3102 expires within 15 days and 3105 has expired.
        TestDB.sql("INSERT INTO SolutionInfo (SOLUTIONID, ISPUBLIC, HAS_USER_GROUP, REVIEW_DATE, EXPIRY_DATE) VALUES (3101, true, false, -1, -1),"
            + " (3102, true, false, ?, ?), (3103, false, false, ?, ?), (3104, true, true, -1, ?), (3105, true, false, -1, ?), (3106, true, false, ?, -1)",
            now - day, now + 5 * day, now + 10 * day, now + 40 * day, now + 20 * day, now - day, now + 40 * day);
        // 3104 is public but limited to group 3500, so a guest sees it only as a member of that
        // group.
        TestDB.sql("INSERT INTO SolutionUserGroup VALUES (3104, 3500)");
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (3201, 'Paper jam on floor 2'), (3202, 'Laptop will not boot')");
        // 3202's status 3 makes the suggestion lookup refuse it as resolved or closed.
        TestDB.sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (3201, 1), (3202, 3)");
    }

    /** The solutions view for a request with these parameters (it has a session). */
    private static ViewContext view(Map<String, String> parameters)
    {
        HttpServletRequest base = TestDB.request(parameters);
        // Every session method returns null; the request proxy hands out this session for
        // getSession and passes every other call to the TestDB request.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class}, (p, m, a) -> null);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (p, m, a) -> "getSession".equals(m.getName()) ? session : m.invoke(base, a));
        return new ViewContext(new ViewModel("SDSolutionsListView", views), request);
    }

    private static List<Long> ids(ViewContext viewCtx) throws Exception
    {
        List<Long> ids = new ArrayList<>();
        // The controller's query is run as it is, with no setCriteria step, so filtering and
        // paging come from fetchAndCacheSelectQuery alone.
        for (Iterator<Row> it = DataAccess.get(new SolutionsListViewController().fetchAndCacheSelectQuery(viewCtx)).getRows("Solution"); it.hasNext();)
        {
            ids.add(it.next().getLong("SOLUTIONID"));
        }
        return ids;
    }

    private static List<Long> ids(String... state) throws Exception
    {
        ViewContext viewCtx = view(new HashMap<>());
        // State comes as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < state.length; i += 2)
        {
            viewCtx.setStateParameter(state[i], state[i + 1]);
        }
        return ids(viewCtx);
    }

    @Test
    void statusFiltersTopicsAndSearch() throws Exception
    {
        TestDB.signIn("administrator");
        assertEquals(List.of(3104L, 3102L, 3101L), ids("viewName", "AllApprovedSolutions"));
        assertEquals(List.of(3106L), ids("viewName", "RejectedSolutions"));
        // No viewName is given, yet the result of the last view, RejectedSolutions, comes back.
        assertEquals(List.of(3106L), ids(), "the view is kept as the user's preference");
        assertEquals(List.of(3101L), ids("viewName", "AllSolutions", "TopicId", "3011"));
        assertEquals(List.of(3105L), ids("viewName", "ExpiredSolutions", "TopicId", "3010"));
        // A "Field:term" search checks only that field: Title:printer finds 3101, and the other
        // printer title, 3105, is not listed in AllSolutions anyway.
        assertEquals(List.of(3101L), ids("viewName", "AllSolutions", "SearchString", "Title:printer"));
        assertEquals(List.of(3102L), ids("viewName", "AllSolutions", "SearchString", "Content:power"));
        assertEquals(List.of(), ids("viewName", "AllSolutions", "SearchString", "zz"));
        ViewContext viewCtx = view(new HashMap<>());
        // The query is paged to 25 rows from offset 0 by default.
        assertTrue(RelationalAPI.getInstance().getSelectSQL(new SolutionsListViewController().fetchAndCacheSelectQuery(viewCtx)).endsWith("LIMIT 25 OFFSET 0"));
    }

    @Test
    void customViewDateWindows() throws Exception
    {
        TestDB.signIn("administrator");
        assertEquals(List.of(3102L), ids("viewName", "DueForReviewSolutions"));
        assertEquals(List.of(3103L), ids("viewName", "DueForReviewNext30DaysSolutions"));
        assertEquals(List.of(3102L), ids("viewName", "ExpiringNext15DaysSolutions"));
        assertEquals(List.of(3106L, 3101L), ids("viewName", "ExpiryNotSetSolutions"));
        assertEquals(List.of(3104L, 3101L), ids("viewName", "ReviewNotSetSolutions"));
    }

    @Test
    void requesterSeesPublicApprovedAndPermittedSolutions() throws Exception
    {
        TestDB.signIn("guest");
        // The guest sees only the public approved 3102 and 3101; 3103 is private and 3104 is
        // limited to its group.
        assertEquals(List.of(3102L, 3101L), ids("viewName", "AllSolutions"));
        // Adding member 3 to group 3500 makes 3104 visible to the guest; finally removes it so
        // other tests see the seeded state.
        TestDB.sql("INSERT INTO UserGroupMembers VALUES (3500, 3)");
        try
        {
            assertEquals(List.of(3104L, 3102L, 3101L), ids("viewName", "AllSolutions"));
        }
        finally
        {
            TestDB.sql("DELETE FROM UserGroupMembers WHERE GROUPID = 3500");
        }
    }

    @Test
    void suggestionsForARequestAndTheFallBack() throws Exception
    {
        TestDB.signIn("administrator");
        // Mutable, so the same map can switch to request 3202 later.
        Map<String, String> parameters = new HashMap<>(Map.of("getasjson", "true", "requestID", "3201"));
        ViewContext viewCtx = view(parameters);
        // The controller reports suggestion errors into this form, which the assertions read
        // through toString.
        viewCtx.getRequest().setAttribute("apiForm", new SDPAPIForm());
        assertEquals(List.of(3101L), ids(viewCtx), "approved solutions matching the request's title");

        parameters.put("requestID", "3202");
        viewCtx = view(parameters);
        SDPAPIForm apiForm = new SDPAPIForm();
        viewCtx.getRequest().setAttribute("apiForm", apiForm);
        assertEquals(List.of(), ids(viewCtx));
        // For a resolved or closed request no rows come back, solutionid is set to -1 and the form
        // holds a message.
        assertEquals("-1", viewCtx.getStateParameter("solutionid"));
        assertTrue(apiForm.toString().contains("resolved or closed"));

        TestDB.signIn("guest");
        viewCtx = view(Map.of("getasjson", "true", "requestID", "3201"));
        apiForm = new SDPAPIForm();
        viewCtx.getRequest().setAttribute("apiForm", apiForm);
        assertEquals(List.of(), ids(viewCtx));
        // The guest is refused suggestions with a "not authorized" message.
        assertTrue(apiForm.toString().contains("not authorized"));
        // A solutionid of -1 gives an empty list even in AllSolutions.
        assertEquals(List.of(), ids("viewName", "AllSolutions", "solutionid", "-1"));
    }
}
