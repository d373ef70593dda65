/*
 * Websocket endpoint that keeps each user's open notification connections and pushes messages to
 * them. The configurator stores the signed-in user's id on the handshake, onOpen moves it onto the
 * session and registers the session in SESSIONS, onClose removes it, and sendUserMessage and
 * getConnectedUsers read the same map.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The websocket endpoint of real-time notifications: a signed-in user connects to
 * /notifications and gets the messages sent to that user.
 */
@ServerEndpoint(value = "/notifications", configurator = NotificationServlet.SignedInUser.class)
public class NotificationServlet
{
    private static final Logger LOGGER = Logger.getLogger(NotificationServlet.class.getName());
    /**
     * User id to that user's open sessions; a user with no open session has no entry, since
     * onClose removes emptied sets.
     */
    private static final Map<String, Set<Session>> SESSIONS = new ConcurrentHashMap<>();

    /** Keeps the id of the user signed in on the handshake request with the connection. */
    public static class SignedInUser extends ServerEndpointConfig.Configurator
    {
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
        {
            config.getUserProperties().put("USERID", String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
        }
    }

    @OnOpen
    public void onOpen(Session session, EndpointConfig config)
    {
        String userId = (String) config.getUserProperties().get("USERID");
        session.getUserProperties().put("USERID", userId);
        // compute runs atomically per key, so two connections of one user opening at once both end
        // up in the same concurrent set.
        SESSIONS.compute(userId, (id, sessions) -> {
            Set<Session> set = sessions == null ? ConcurrentHashMap.newKeySet() : sessions;
            set.add(session);
            return set;
        });
        LOGGER.log(Level.INFO, "Notification connection of user {0} opened", userId);
    }

    @OnClose
    public void onClose(Session session)
    {
        SESSIONS.computeIfPresent((String) session.getUserProperties().get("USERID"), (id, sessions) -> {
            sessions.remove(session);
            // Returning null removes the user's entry, so the key set holds only users with at
            // least one connection.
            return sessions.isEmpty() ? null : sessions;
        });
    }

    /** The users with an open connection. */
    static Set<String> getConnectedUsers()
    {
        return SESSIONS.keySet();
    }

    /** Sends the message to every open connection of the user. */
    public static void sendUserMessage(String userId, Message message) throws IOException
    {
        // A user with no entry gets nothing; an IOException from one session ends the loop, so
        // later sessions of that user get no copy of this message.
        for (Session session : SESSIONS.getOrDefault(userId, Set.of()))
        {
            session.getBasicRemote().sendText(message.toString());
        }
    }
}
