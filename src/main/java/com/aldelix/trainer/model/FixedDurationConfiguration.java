/*
 * Runs a load test for a fixed length of time. It holds a non-null duration and reports it as the
 * estimate, ignoring the profile. It builds a completion monitor that compares wall-clock time
 * since the test result's start against that duration. The start time is read once, when the
 * monitor is created.
 */
package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

/**
 * The test runs for a fixed time.
 */
public class FixedDurationConfiguration extends TestDurationConfiguration
{
	/**
	 * Uses the default playback duration of the settings (units 0 = minutes, 1 = hours).
	 */
	public FixedDurationConfiguration()
	{
		SystemProperties props = SystemProperties.getInstance();
		// Any units value other than 1 falls back to minutes.
		Duration.Unit unit = props.getPlaybackDurationUnits() == 1 ? Duration.Unit.HOURS : Duration.Unit.MINUTES;
		_duration = new Duration(props.getPlaybackDuration(), unit);
	}

	public FixedDurationConfiguration(Duration duration)
	{
		setDuration(duration);
	}

	public Duration getDuration()
	{
		return _duration;
	}

	public void setDuration(Duration duration)
	{
		if (duration == null)
			throw new NullPointerException("duration");
		_duration = duration;
	}

	@Override
	public Duration getEstimatedDuration(LoadProfile profile)
	{
		return _duration;
	}

	/**
	 * The test is complete when the configured time since its start has passed.
	 */
	@Override
	public TestCompletionMonitor startCompletionMonitorFor(final LoadtestController controller)
	{
		final long start = controller.getTestResult().getStartTime();
		// Clamped to at least 1 ms, so the percentage division below never divides by zero and a
		// zero duration completes at once.
		final long length = Math.max(1, _duration.toMilliSeconds());
		return new TestCompletionMonitor()
		{
			@Override
			public int pollPercentComplete()
			{
				long elapsed = System.currentTimeMillis() - start;
				// For a 600000 ms test, 150000 ms elapsed gives 25. A clock before start gives 0,
				// and time past the end stays at 100.
				return (int) Math.min(100, Math.max(0, elapsed * 100 / length));
			}

			@Override
			public boolean isComplete()
			{
				return System.currentTimeMillis() - start >= length;
			}

			@Override
			public TestDurationConfiguration getSource()
			{
				return FixedDurationConfiguration.this;
			}
		};
	}

	@Override
	public String toString()
	{
		return String.valueOf(_duration);
	}

	private Duration _duration;
	private static final long serialVersionUID = 1L;
}
