package com.peltanor.portal.common.database.upgrades;

import java.io.Serializable;

/**
 * The portal's upgrade recommendation for a user's licences: the licence to upgrade to, and why.
 */
public class UpgradeRecommendation implements Serializable {
    private static final long serialVersionUID = 1L;

    private LicenseMetaData2 recommended;
    private String reason;

    public UpgradeRecommendation() {
    }

    public UpgradeRecommendation(LicenseMetaData2 recommended, String reason) {
        this.recommended = recommended;
        this.reason = reason;
    }

    public LicenseMetaData2 getRecommended() {
        return recommended;
    }

    public String getReason() {
        return reason;
    }
}
