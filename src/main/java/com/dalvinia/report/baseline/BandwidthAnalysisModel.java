package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * The bandwidth a number of users of a load profile needs, from the bandwidth one user needs.
 */
public class BandwidthAnalysisModel {

	/** The bandwidth of a single user. */
	public BandwidthAnalysisModel(LoadProfile profile, long bandwidth_per_user) {
		this(profile, 1, bandwidth_per_user);
	}

	/**
	 * @param profile the load profile
	 * @param users the number of users
	 * @param bandwidth_per_user bytes per second one user transfers
	 */
	public BandwidthAnalysisModel(LoadProfile profile, long users, long bandwidth_per_user) {
		_profile = profile;
		_users = users;
		_bandwidth_per_user = bandwidth_per_user;
	}

	public LoadProfile getProfile() {
		return _profile;
	}

	public long getTotalUsersValue() {
		return _users;
	}

	/** Bytes per second all users transfer together. */
	public long getTotalBandwidthValue() {
		return _users * _bandwidth_per_user;
	}

	public String getTotalUsers() {
		return PredefinedMetricDefinition.TOTAL_USERS.render(_users);
	}

	public String getTotalBandwidth() {
		return PredefinedMetricDefinition.BANDWIDTH_OUT.render(getTotalBandwidthValue());
	}

	/** The description of the slowest common network connection that carries the bandwidth. */
	public String getRequiredConnection() {
		long bits = getTotalBandwidthValue() * 8;
		for (int i = 0; i < NET_SPEEDS.length; i++) {
			if (NET_SPEEDS[i] >= bits)
				return NET_SPEED_DESCRIPTIONS[i];
		}
		return NET_SPEED_DESCRIPTIONS[NET_SPEEDS.length - 1];
	}

	/** Common network connection speeds in bits per second, ascending. */
	public static final long[] NET_SPEEDS = {
			56000L, 128000L, 512000L, 1544000L, 10000000L, 44736000L, 100000000L, 155520000L,
			622080000L, 1000000000L, 10000000000L };

	/** Names of the connection speeds in {@link #NET_SPEEDS}. */
	public static final String[] NET_SPEED_DESCRIPTIONS = {
			"56K modem", "128K ISDN", "512K DSL", "T1 (1.544 Mbps)", "10 Mbps Ethernet", "T3 (44.7 Mbps)",
			"100 Mbps Ethernet", "OC-3 (155 Mbps)", "OC-12 (622 Mbps)", "1 Gbps Ethernet", "10 Gbps Ethernet" };

	private final LoadProfile _profile;
	private final long _users;
	private final long _bandwidth_per_user;
}
