package com.aldelix.trainer.model;

/**
 * Estimates whether the controller has the memory to keep the samples of a load test.
 */
public final class MemoryEstimator
{
	private MemoryEstimator()
	{
	}

	/**
	 * Every metric set of the profile (one per page and transaction, plus summaries) keeps one
	 * sample per sample period; a sample takes about {@link #BYTES_PER_SAMPLE} bytes.
	 *
	 * @param test_seconds the length of the test
	 * @param sample_seconds the sample period
	 */
	public static boolean isMemoryAvailable(LoadProfile profile, long test_seconds, int sample_seconds)
	{
		return estimateRequiredMemory(profile, test_seconds, sample_seconds) < getAvailableMemory();
	}

	public static long estimateRequiredMemory(LoadProfile profile, long test_seconds, int sample_seconds)
	{
		long samples = test_seconds / Math.max(1, sample_seconds) + 1;
		long sets = Math.max(1, profile.getNumberStats());
		return samples * sets * BYTES_PER_SAMPLE;
	}

	/**
	 * Returns the heap memory that may still be used (a part is kept free for the rest of the
	 * program).
	 */
	public static long getAvailableMemory()
	{
		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		if (max == Long.MAX_VALUE)
			max = runtime.totalMemory();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return (long) ((max - used) * USABLE_SHARE);
	}

	public static final long BYTES_PER_SAMPLE = 256;
	private static final double USABLE_SHARE = 0.75;
}
