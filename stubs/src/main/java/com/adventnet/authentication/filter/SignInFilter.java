/*
 * Stand-in for the maker's sign-in: the user name of the HTTP Basic header is taken as the login
 * (no password is checked) and its credential is set on the thread for the request.
 */
package com.adventnet.authentication.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter
{
    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        String header = ((HttpServletRequest) req).getHeader("Authorization");
        try
        {
            String login = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":")[0];
            HdSDAuthorizationUtil.getInstance().loadUserCredential(login, null);
        }
        catch (Exception e)
        {
            ((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try
        {
            chain.doFilter(req, res);
        }
        finally
        {
            AuthUtil.setUserCredential(null);
        }
    }

    public void destroy()
    {
    }
}
