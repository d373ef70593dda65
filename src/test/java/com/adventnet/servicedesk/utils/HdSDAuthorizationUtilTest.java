/*
 * Checks that HdSDAuthorizationUtil builds tab and quick-link maps, grants or refuses pages and
 * permissions, and reads login and editor rows according to who is signed in. Requests carry no
 * parameters, so every result depends on the latest TestDB.signIn call, and each check signs in
 * first. The test that turns the ChangeModule setting off restores it in a finally block so that
 * the other tests still see the module enabled.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.servicedesk.TestDB;

import java.util.HashMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HdSDAuthorizationUtilTest
{
    /**
     * One instance, taken once in setUp and shared by every test.
     */
    static HdSDAuthorizationUtil auth;

    @BeforeAll
    static void setUp() throws Exception
    {
        // The database is prepared before the instance is taken.
        TestDB.init();
        auth = HdSDAuthorizationUtil.getInstance();
    }

    /**
     * An empty parameter map, so the user the utility sees is the one set by the latest signIn.
     */
    private static HttpServletRequest request()
    {
        return TestDB.request(new HashMap<>());
    }

    @Test
    void tabsFollowRolesUserTypeAndModules() throws Exception
    {
        TestDB.signIn("administrator");
        // The map is a TreeMap keyed by tab label, so firstKey is the lowest label in sort order,
        // which is expected to be Admin here.
        TreeMap tabs = auth.showTabsForUser(request());
        assertEquals("Changes.cc", tabs.get("Changes"));
        assertEquals("app#/admin", tabs.get("Admin"));
        assertEquals("app#/support", tabs.get("Community"));
        assertEquals("SolutionsHome.do", tabs.get("Solutions"));
        // Administrators get no My Details tab; the guest checks below get one and lose Changes
        // and Admin.
        assertNull(tabs.get("My Details"));
        assertEquals("Admin", tabs.firstKey());

        TestDB.signIn("guest");
        tabs = auth.showTabsForUser(request());
        // The id=3 in the link matches the guest user id asserted in credentialLoginAndEditor.
        assertEquals("RequesterDef.do?id=3&showUserDetails=true&mode=edit", tabs.get("My Details"));
        assertNull(tabs.get("Changes"));
        assertNull(tabs.get("Admin"));

        // With ChangeModule set to false, Changes and Releases leave the administrator's tabs
        // while Problems stays.
        TestDB.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'ChangeModule'");
        try
        {
            TestDB.signIn("administrator");
            tabs = auth.showTabsForUser(request());
            assertNull(tabs.get("Changes"));
            assertNull(tabs.get("Releases"));
            assertNotNull(tabs.get("Problems"));
        }
        finally
        {
            TestDB.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'ChangeModule'");
        }
    }

    @Test
    void quickLinksFollowRolesAndUserType() throws Exception
    {
        TestDB.signIn("administrator");
        TreeMap links = auth.showLinksForUser(request());
        assertEquals("WorkOrder.do", links.get("New Incident"));
        assertEquals("AddNewChange.cc", links.get("New Change"));
        assertEquals("ProjectAction.do?submitaction=NewProject", links.get("New Project"));
        assertEquals("RequesterDef.do?viewType=add", links.get("New Requester"));
        assertEquals("ProductDef.do?toShowView=addForm", links.get("New Product"));

        TestDB.signIn("guest");
        links = auth.showLinksForUser(request());
        assertEquals("WorkOrder.do", links.get("New Request"));
        // The guest gets exactly one link, labelled New Request rather than New Incident.
        assertEquals(1, links.size());
    }

    @Test
    void pageAuthorization() throws Exception
    {
        // The same request is reused, and its tabName attribute is what checkIfAuthorizedPage is
        // given, so each check sets it after the matching signIn.
        HttpServletRequest request = request();
        TestDB.signIn("guest");
        request.setAttribute("tabName", "Reports");
        assertFalse(auth.checkIfAuthorizedPage(request));
        request.setAttribute("tabName", "Admin");
        assertFalse(auth.checkIfAuthorizedPage(request));
        request.setAttribute("tabName", "Solutions");
        assertTrue(auth.checkIfAuthorizedPage(request));
        assertFalse(auth.isUserPermitted(request, "ViewChanges"));

        TestDB.signIn("administrator");
        request.setAttribute("tabName", "Admin");
        assertTrue(auth.checkIfAuthorizedPage(request));
        assertTrue(auth.isUserPermitted(request, "ViewChanges"));
        // A null tabName is refused even for the administrator.
        request.setAttribute("tabName", null);
        assertFalse(auth.checkIfAuthorizedPage(request));
    }

    @Test
    void credentialLoginAndEditor() throws Exception
    {
        TestDB.signIn("guest");
        assertTrue(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"));
        assertFalse(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));
        assertEquals(Long.valueOf(3), ServiceDeskUtil.getInstance().getUserId());
        // An unknown account name makes signIn throw.
        assertThrows(Exception.class, () -> TestDB.signIn("nobody"));

        assertEquals("guest", auth.hasLogin(3L).getString("NAME"));
        // An unknown login id gives null rather than an exception.
        assertNull(auth.hasLogin(999L));

        // Order 71 has editor 3 (the signed-in guest) with status 1, and order 72 has editor 2
        // with status 0. isEditor is true only for 71, while getEditorId returns the stored editor
        // whatever the status, and null when no row exists.
        TestDB.sql("INSERT INTO WorkOrderStates (WORKORDERID, EDITORID, EDITING_STATUS) VALUES (71, 3, 1), (72, 2, 0)");
        assertTrue(auth.isEditor(71L));
        assertFalse(auth.isEditor(72L));
        assertEquals(Long.valueOf(2), auth.getEditorId(72L));
        assertNull(auth.getEditorId(73L));
    }
}
