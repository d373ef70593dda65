/*
 * Checks that PendingApprovalsTask sends every user connected to NotificationServlet a JSON
 * message of type PendingApprovalsCount whose message is that user's number of pending approvals.
 * connect opens proxy websocket sessions through onOpen, with the user id in the user properties,
 * and each session collects what it is sent. The task runs twice, before and after one session is
 * closed with onClose, to show that a closed session gets nothing more and that a session whose
 * send throws does not stop delivery to the others.
 */
package com.calvodex.servicedesk.helpdesk.task;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.TestDB;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PendingApprovalsTaskTest
{
    /** A connection of the user to the notification endpoint; what it is sent goes to received (null: the send fails). */
    private static Session connect(String userId, List<String> received)
    {
        // The same map backs the session's getUserProperties and every call on the config proxy,
        // so onOpen finds USERID whichever of the two it reads.
        Map<String, Object> properties = new HashMap<>();
        properties.put("USERID", userId);
        RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[]{RemoteEndpoint.Basic.class},
            (proxy, method, args) -> {
                // A null list stands for a broken connection: every call on the remote throws
                // IOException.
                if (received == null) throw new java.io.IOException("closed");
                received.add((String) args[0]);
                return null;
            });
        Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[]{Session.class},
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getBasicRemote": return remote;
                    case "getUserProperties": return properties;
                    // Identity-based hashCode and equals let the session be found again in hashed
                    // collections, e.g. when onClose removes it.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return null;
                }
            });
        EndpointConfig config = (EndpointConfig) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[]{EndpointConfig.class}, (proxy, method, args) -> properties);
        // A fresh servlet handles each call, so the test depends on registrations outlasting the
        // servlet instance.
        new NotificationServlet().onOpen(session, config);
        return session;
    }

    @Test
    void connectedUsersGetTheirPendingApprovalsCount() throws Exception
    {
        TestDB.init();
        // User 71 has two pending approvals in different modules (7101 Request, 7102 Change), and
        // 7103 is Approved and not counted, so 71 expects "2"; user 72 has one pending Release, so
        // "1"; user 70 has no rows.
        TestDB.sql("INSERT INTO ApprovalDetails (APPROVALID, MODULE, ENTITYID, APPROVERID, STATUS, HELPDESKID) VALUES"
            + " (7101, 'Request', 1, 71, 'Pending', 1), (7102, 'Change', 2, 71, 'Pending', 1), (7103, 'Request', 3, 71, 'Approved', 1), (7104, 'Release', 4, 72, 'Pending', 1)");
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        Session firstSession = connect("71", first);
        connect("72", second);
        connect("70", null); // its failed send comes first and must not stop the others

        // The context carries an empty DataObject, so the task gets no input beyond the database
        // rows.
        new PendingApprovalsTask().executeTask(new TaskContext(null, new DataObject()));
        // Exactly one message per run, so the count is sent once per connected session.
        assertEquals(1, first.size());
        JSONObject message = new JSONObject(first.get(0));
        assertEquals("2", message.getString("message"));
        assertEquals("PendingApprovalsCount", message.getString("type"));
        assertEquals("1", new JSONObject(second.get(0)).getString("message"));

        // After 71's session is closed, a second run leaves first at one message, while 72 gets
        // its second.
        new NotificationServlet().onClose(firstSession);
        new PendingApprovalsTask().executeTask(new TaskContext(null, new DataObject()));
        assertEquals(1, first.size());
        assertEquals(2, second.size());
    }
}
