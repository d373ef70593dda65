/* Stand-in for the maker's sign-in framework: the credential of the current thread. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;

public class AuthUtil
{
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential transform(WritableCredential credential)
    {
        return credential;
    }

    public static void setUserCredential(Credential credential)
    {
        CREDENTIAL.set(credential);
    }

    public static Credential getUserCredential()
    {
        return CREDENTIAL.get();
    }
}
