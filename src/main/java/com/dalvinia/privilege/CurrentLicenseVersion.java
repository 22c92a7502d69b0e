package com.dalvinia.privilege;

/**
 * The licence version of this build, as a fixed-precision integer: major * 10000 + minor * 1000
 * (the form read by {@link com.dalvinia.util.Version#fromFixedPrecisionInteger(int)}), e.g. 70000
 * for 7.0. A licence covers this build when its version is at least this value and its minimum
 * version is not above it.
 */
public final class CurrentLicenseVersion {

    private static final int VERSION = 70000;

    private CurrentLicenseVersion() {
    }

    public static int get() {
        return VERSION;
    }
}
