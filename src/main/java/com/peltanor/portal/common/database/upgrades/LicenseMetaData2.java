package com.peltanor.portal.common.database.upgrades;

import java.io.Serializable;

/**
 * Metadata about a licence that the portal offers: its name, the concurrency it grants, its bundle
 * level and its price.
 */
public class LicenseMetaData2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int concurrency;
    private int bundle;
    private double price;

    public LicenseMetaData2() {
    }

    public LicenseMetaData2(String name, int concurrency, int bundle, double price) {
        this.name = name;
        this.concurrency = concurrency;
        this.bundle = bundle;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public int getBundle() {
        return bundle;
    }

    public double getPrice() {
        return price;
    }
}
