/*
 * Holds one Graph client per mailbox connection. The client is built on first use with an
 * authentication provider that always completes with a null token, and it is pointed at the
 * service root set in graph.url.
 */
package com.calvodex.servicedesk.mail.core;

import com.microsoft.graph.requests.GraphServiceClient;

import java.util.concurrent.CompletableFuture;

import okhttp3.Request;

/**
 * The connection of a Graph mailbox. The client goes to the service root of the graph.url setting
 * (the Graph stand-in, which asks for no access token).
 */
public class ConnectionMap
{
    private GraphServiceClient<Request> graphClient;

    public GraphServiceClient<Request> getGraphClientObject()
    {
        if (graphClient == null)
        {
            graphClient = GraphServiceClient.builder().authenticationProvider(url -> CompletableFuture.completedFuture((String) null)).buildClient();
            // The property is read only when the client is first built, so a later change does not
            // reach an existing connection.
            graphClient.setServiceRoot(System.getProperty("graph.url", "http://localhost:8095/v1.0"));
        }
        return graphClient;
    }
}
