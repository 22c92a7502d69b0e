package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.io.Serializable;

/**
 * Settings of the bandwidth baseline estimate of a load profile.
 */
public class BaselineAnalysisSettings implements Serializable {

	public BaselineAnalysisSettings() {
	}

	/** The settings used by profiles that have none of their own. */
	public static synchronized BaselineAnalysisSettings getDefaultSettings() {
		if (DEFAULT_SETTINGS == null)
			DEFAULT_SETTINGS = new BaselineAnalysisSettings();
		return DEFAULT_SETTINGS;
	}

	/**
	 * The bytes per second one user of the profile transfers. A value set with
	 * {@link #setRecordingBandwidth(long)} is used as it is; otherwise it is estimated from the
	 * recordings: each HTTP testcase's recorded size over its estimated duration (with the entry's
	 * think time), weighted by the entry's share of the users.
	 */
	public long getRecordingBandwidth(LoadProfile profile) {
		if (_recording_bandwidth > 0)
			return _recording_bandwidth;
		double total_weight = 0;
		for (LoadProfileEntry entry : profile.getEntries())
			total_weight += entry.getWeight();
		if (total_weight <= 0)
			return 0;
		double bandwidth = 0;
		for (LoadProfileEntry entry : profile.getEntries()) {
			ITestcase testcase = entry.getITestcase();
			if (!(testcase instanceof HTTPTestCase))
				continue;
			HTTPTestCase http = (HTTPTestCase) testcase;
			long duration_ms = http.estimateDuration(1.0e6, 1.0e6, entry.getThinkTimeGenerator());
			double seconds = Math.max(duration_ms, 1) / 1000.0;
			bandwidth += (entry.getWeight() / total_weight) * (http.getSize() / seconds);
		}
		return Math.round(bandwidth);
	}

	/** Sets the bytes per second per user; 0 or less estimates it from the recordings. */
	public void setRecordingBandwidth(long bytes_per_second) {
		_recording_bandwidth = bytes_per_second;
	}

	/** How many network speed markers the bandwidth chart shows at most. */
	public int getNumberBandwidthMarkers() {
		return _number_bandwidth_markers;
	}

	private static BaselineAnalysisSettings DEFAULT_SETTINGS;

	private long _recording_bandwidth = 0;
	private int _number_bandwidth_markers = 3;

	private static final long serialVersionUID = 1L;
}
