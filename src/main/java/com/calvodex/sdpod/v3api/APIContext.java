/*
 * Keeps the request that runs on the current thread, so code called below a handler can read it,
 * and the user it acts as, without having it passed in.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The API request running on this thread.
 */
public class APIContext
{
    /**
     * Per thread, so concurrent calls never see each other's request.
     */
    private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

    public static APIRequest getAPIRequest()
    {
        return REQUEST.get();
    }

    static void setAPIRequest(APIRequest request)
    {
        REQUEST.set(request);
    }

    /** The user the running request acts as, else the signed-in user. */
    public static Long getLoggedInUserId()
    {
        APIRequest request = REQUEST.get();
        return request != null && request.userId != null ? request.userId : ServiceDeskUtil.getInstance().getUserId();
    }
}
