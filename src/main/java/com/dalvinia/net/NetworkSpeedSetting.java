package com.dalvinia.net;

import java.io.Serializable;

/**
 * A named network speed (download bandwidth) that users can pick for recording and playback.
 * Settings sort by speed, then by name, so two labels for the same speed are both kept in a sorted
 * set.
 */
public class NetworkSpeedSetting implements Comparable<NetworkSpeedSetting>, Serializable {
    /**
     * @param name the name shown to users
     * @param download_bps download speed in bits per second; {@link Double#POSITIVE_INFINITY} for
     *            no limit
     */
    public NetworkSpeedSetting(String name, double download_bps) {
        _name = name;
        _download_bps = download_bps;
    }

    public String getName() {
        return _name;
    }

    /**
     * @return the download speed in bits per second (infinite for no limit)
     */
    public double getDownloadSpeedBitsPerSec() {
        return _download_bps;
    }

    /**
     * The speed in the whole-number form of older settings and profiles: 0 stands for no limit,
     * and speeds above the int range are capped to it.
     *
     * @return the download speed in bits per second, rounded
     */
    public int getOldDownloadSpeedBitsPerSec() {
        if (Double.isInfinite(_download_bps) || Double.isNaN(_download_bps))
            return 0;
        if (_download_bps >= Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (int) Math.round(_download_bps);
    }

    public boolean isUnlimited() {
        return Double.isInfinite(_download_bps);
    }

    public int compareTo(NetworkSpeedSetting other) {
        int result = Double.compare(_download_bps, other._download_bps);
        if (result != 0)
            return result;
        if (_name == null)
            return other._name == null ? 0 : -1;
        if (other._name == null)
            return 1;
        return _name.compareTo(other._name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetworkSpeedSetting))
            return false;
        return compareTo((NetworkSpeedSetting) o) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(_download_bps);
        return (int) (bits ^ (bits >>> 32)) ^ (_name == null ? 0 : _name.hashCode());
    }

    @Override
    public String toString() {
        return _name;
    }

    private final String _name;
    private final double _download_bps;

    private static final long serialVersionUID = 1L;
}
