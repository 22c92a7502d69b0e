package com.peltanor.portal.common.database.upgrades;

import java.io.Serializable;

/**
 * Metadata about a licence that the portal offers: its name, its code and its price.
 *
 * @deprecated replaced by {@link LicenseMetaData2}
 */
@Deprecated
public class LicenseMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int code;
    private double price;

    public LicenseMetaData() {
    }

    public LicenseMetaData(String name, int code, double price) {
        this.name = name;
        this.code = code;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public double getPrice() {
        return price;
    }
}
