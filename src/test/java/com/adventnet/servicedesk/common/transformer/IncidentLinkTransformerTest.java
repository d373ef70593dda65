/*
 * Tests IncidentLinkTransformer against the test database. The one-time setup loads view
 * definitions and seeds three work orders, two of them tied to change 3900, plus a technician
 * login, auditor3, that is granted only the ViewChanges role. view builds a context for a named
 * view, render runs the transformer on one cell and returns what it produced, and requests runs
 * the view's query to list work order ids. Each test signs in first, because the current user
 * decides which columns render and whether links appear. The seeded rows and the loaded views are
 * shared by every test.
 */
package com.adventnet.servicedesk.common.transformer;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IncidentLinkTransformerTest
{
    /**
     * Filled once in setUp and handed to every ViewModel, so all view names used below must be
     * defined in views.properties.
     */
    static Properties views = new Properties();

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDB.init();
        // The resource must be on the test classpath; if it is absent the stream is null and
        // Properties.load throws, failing the whole class.
        try (InputStream in = IncidentLinkTransformerTest.class.getClassLoader().getResourceAsStream("views.properties"))
        {
            views.load(in);
        }
        // 3302 is archived, so it is expected only in archive mode; 3303 is never linked to change
        // 3900, so it is a candidate for the "new incidents" view.
        TestDB.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, ISARCHIVED) VALUES (3301, 'Printer jam', false), (3302, 'Old mail', true), (3303, 'Other', false)");
        TestDB.sql("INSERT INTO ChangeIncidents VALUES (3900, 3301), (3900, 3302)");
        // These four rows are what signIn("auditor3") needs; the role comes from a sub-select, so
        // this login holds only ViewChanges and not the permission that request links require.
        TestDB.sql("INSERT INTO AaaUser VALUES (3304, 'Auditor', 'Technician'); INSERT INTO AaaLogin VALUES (3304, 3304, 'auditor3', NULL);"
            + " INSERT INTO AaaAccount VALUES (3304, 3304, 'AdventNetServiceDesk'); INSERT INTO AaaAuthorizedRole SELECT 3304, ROLE_ID FROM AaaRole WHERE NAME = 'ViewChanges'");
    }

    private static ViewContext view(String viewName, boolean archive)
    {
        // The request carries no parameters; everything a test varies goes through state
        // parameters instead.
        ViewContext viewCtx = new ViewContext(new ViewModel(viewName, views), TestDB.request(new HashMap<>()));
        if (archive)
        {
            // Only the archive case sets ISARCHIVE; the non-archive case leaves it unset rather
            // than setting "false".
            viewCtx.setStateParameter("ISARCHIVE", "true");
        }
        return viewCtx;
    }

    private static Map render(ViewContext viewCtx, String column, Object woId) throws Exception
    {
        // The cell's data holds the work order id under WOID and the plain value "text" under the
        // column's own name, so a test can check that the unlinked value comes through unchanged.
        TransformerContext cell = new TransformerContext(viewCtx, column, Map.of("WOID", woId, column, "text"));
        new IncidentLinkTransformer().renderCell(cell);
        // The tests read the keys LINK, TARGET, VALUE and ACTION_LINK from this map.
        return cell.getRenderedAttributes();
    }

    private static List<Long> requests(ViewContext viewCtx) throws Exception
    {
        SDTableRetrieverAction retriever = new SDTableRetrieverAction();
        SelectQuery query = retriever.fetchAndCacheSelectQuery(viewCtx);
        // The view's state parameters, such as CHANGEID and ISARCHIVE, are applied to the fetched
        // query here, before it runs.
        retriever.setCriteria(query, viewCtx);
        List<Long> ids = new ArrayList<>();
        // Only the WorkOrder rows of the result are read, in the order DataAccess returns them.
        for (Iterator<Row> it = DataAccess.get(query).getRows("WorkOrder"); it.hasNext();)
        {
            ids.add(it.next().getLong("WORKORDERID"));
        }
        return ids;
    }

    @Test
    void incidentViewsOfAChange() throws Exception
    {
        TestDB.signIn("administrator");
        ViewContext viewCtx = view("AssociatedChangeIncidents", false);
        viewCtx.setStateParameter("CHANGEID", "3900");
        // Both 3301 and 3302 are linked to change 3900, but only the unarchived 3301 is listed
        // outside archive mode.
        assertEquals(List.of(3301L), requests(viewCtx));
        assertEquals("javascript:parent.showIncidentPView('3301')", render(viewCtx, "Title", 3301L).get("LINK"));
        Map link = render(viewCtx, "RequestLink", 3301L);
        // The RequestLink column opens the full request page in a new window, with a tooltip
        // inside VALUE.
        assertEquals("WorkOrder.do?woMode=viewWO&woID=3301&", link.get("LINK"));
        assertEquals("_blank", link.get("TARGET"));
        assertTrue(link.get("VALUE").toString().contains("title='Go to the request'"));

        // The archive flag switches both the query, which now lists only 3302, and the links,
        // which now use the archive variants.
        viewCtx = view("AssociatedChangeIncidents", true);
        viewCtx.setStateParameter("CHANGEID", "3900");
        assertEquals(List.of(3302L), requests(viewCtx));
        assertEquals("javascript:parent.showArcIncidentPView('3302')", render(viewCtx, "Title", 3302L).get("LINK"));
        assertEquals("SDArchiveWorkOrder.do?woMode=viewWO&woID=3302&", render(viewCtx, "RequestLink", 3302L).get("LINK"));

        viewCtx = view("AssociateNewChangeIncidents", false);
        viewCtx.setStateParameter("CHANGEID", "3900");
        // The "new incidents" view lists requests that are not yet linked to the change: 3303
        // appears and 3301 does not.
        assertTrue(requests(viewCtx).contains(3303L));
        assertFalse(requests(viewCtx).contains(3301L));
    }

    @Test
    void linkPerViewKind() throws Exception
    {
        TestDB.signIn("administrator");
        // Id 5 has no seeded row; the link is built from the WOID value alone, and its target
        // depends only on the view name and the archive flag.
        Map plain = render(view("RequestsList", false), "Title", 5L);
        assertEquals("/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details,share_request,history,conversations,resolution,worklog,notes&woID=5&", plain.get("LINK"));
        assertEquals("PreviewFrame", plain.get("TARGET"));
        assertEquals("SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar&woID=5&", render(view("RequestsList", true), "Title", 5L).get("LINK"));
        assertEquals("WorkOrder.do?woMode=viewWO&woID=5&", render(view("DependencyRequests", false), "Title", 5L).get("LINK"));
        assertEquals("SDArchiveWorkOrder.do?woMode=viewWO&woID=5&", render(view("DependencyRequests", true), "Title", 5L).get("LINK"));
        assertEquals("javascript:parent.showIncidentPView('5')", render(view("AssociatedIncidentsCausedByChange", false), "Title", 5L).get("LINK"));
    }

    @Test
    void requestLinkColumnAndLinksNeedViewRequests() throws Exception
    {
        TestDB.signIn("administrator");
        IncidentLinkTransformer transformer = new IncidentLinkTransformer();
        // RequestLink renders only in the two views of incidents tied to a change; Title stays
        // renderable in the request list.
        assertTrue(transformer.checkIfColumnRendererable(new TransformerContext(view("AssociatedChangeIncidents", false), "RequestLink", null)));
        assertTrue(transformer.checkIfColumnRendererable(new TransformerContext(view("AssociatedIncidentsCausedByChange", false), "RequestLink", null)));
        assertFalse(transformer.checkIfColumnRendererable(new TransformerContext(view("AssociateNewChangeIncidents", false), "RequestLink", null)));
        assertFalse(transformer.checkIfColumnRendererable(new TransformerContext(view("RequestsList", false), "RequestLink", null)));
        assertTrue(transformer.checkIfColumnRendererable(new TransformerContext(view("RequestsList", false), "Title", null)));

        TestDB.signIn("auditor3");
        // Without the request permission, the RequestLink column is hidden and Title falls back to
        // plain text with neither LINK nor ACTION_LINK.
        assertFalse(transformer.checkIfColumnRendererable(new TransformerContext(view("AssociatedChangeIncidents", false), "RequestLink", null)));
        Map title = render(view("AssociatedChangeIncidents", false), "Title", 3301L);
        assertNull(title.get("LINK"));
        assertNull(title.get("ACTION_LINK"));
        assertEquals("text", title.get("VALUE"));
    }
}
