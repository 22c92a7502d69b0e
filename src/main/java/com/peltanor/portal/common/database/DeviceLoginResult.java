package com.peltanor.portal.common.database;

import java.io.Serializable;

/**
 * Result of {@link PortalServiceDatabase#deviceLogin}: the issued device token plus the entitlement
 * snapshot at login time.
 */
public class DeviceLoginResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String token;
    private EntitlementResult entitlement;

    public DeviceLoginResult() {
    }

    public DeviceLoginResult(String token, EntitlementResult entitlement) {
        this.token = token;
        this.entitlement = entitlement;
    }

    public String getToken() {
        return token;
    }

    public EntitlementResult getEntitlement() {
        return entitlement;
    }
}
