/* Stand-in for the maker's sign-in framework: a credential that is still being built. */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

public class WritableCredential extends Credential
{
    public WritableCredential(Long userId, Long accountId, String loginName, String domainName)
    {
        this.userId = userId;
        this.accountId = accountId;
        this.loginName = loginName;
        this.domainName = domainName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public void addRole(String role)
    {
        if (!roles.contains(role))
        {
            roles.add(role);
        }
    }
}
