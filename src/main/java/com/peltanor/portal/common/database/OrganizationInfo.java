package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * One of the user's organizations, with the user, key, secret and name that go with it.
 */
public class OrganizationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user;
    private String key;
    private String secret;
    private String name;

    public OrganizationInfo() {
    }

    public OrganizationInfo(String user, String key, String secret, String name) {
        this.user = user;
        this.key = key;
        this.secret = secret;
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getName() {
        return name;
    }
}
