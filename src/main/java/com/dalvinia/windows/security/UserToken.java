package com.dalvinia.windows.security;

/**
 * The access token of a user logged on with LogonUser (XPSystem.logonUser). Created by the native
 * code.
 */
public class UserToken extends AccessToken {

    protected UserToken(long handle) {
        super(handle);
    }
}
