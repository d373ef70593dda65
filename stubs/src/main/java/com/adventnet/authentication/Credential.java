/* Stand-in for the maker's sign-in framework: who the current user is, with the roles they hold. */
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

public class Credential
{
    protected Long userId;
    protected Long accountId;
    protected String loginName;
    protected String domainName;
    protected String hostName;
    protected List<String> roles = new ArrayList<>();

    public Long getUserId()
    {
        return userId;
    }

    public Long getAccountId()
    {
        return accountId;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public List<String> getRoles()
    {
        return roles;
    }
}
