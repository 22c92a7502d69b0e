package com.aldelix.trainer.server;

/**
 * Smooths the processor load readings of an engine: the load is the average of the most recent
 * samples.
 */
public class EngineCPUFilter
{
	/**
	 * @param samples the number of samples averaged
	 */
	public EngineCPUFilter(int samples)
	{
		if (samples < 1)
			throw new IllegalArgumentException("samples " + samples);
		_samples = new int[samples];
	}

	public synchronized void reset()
	{
		_count = 0;
		_next = 0;
		_sum = 0;
	}

	public synchronized void recordSample(int load)
	{
		if (_count == _samples.length)
			_sum -= _samples[_next];
		else
			_count++;
		_samples[_next] = load;
		_sum += load;
		_next = (_next + 1) % _samples.length;
	}

	/**
	 * Returns the average of the recorded samples, or 0 without samples.
	 */
	public synchronized int getAverageLoad()
	{
		if (_count == 0)
			return 0;
		return (int) (_sum / _count);
	}

	private final int[] _samples;
	private int _count;
	private int _next;
	private long _sum;
}
