package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;

/**
 * Takes samples from an accumulator once per sample period on its own thread and hands them to a
 * cache. When stopped it takes a last sample and then delivers {@link #NO_MORE_SAMPLES}.
 */
public class VUSampler {

	/** Delivered to the cache after the last sample. */
	public static final EngineSampleList NO_MORE_SAMPLES = EngineSampleList.createEndMarker();

	/** Creates a sampler that is only used through {@link #sampleNow(long)}. */
	public VUSampler(long sample_period_ms, EngineSampleSource source) {
		this(sample_period_ms, source, null);
	}

	public VUSampler(long sample_period_ms, EngineSampleSource source, VUSampleCache cache) {
		_period = Math.max(1, sample_period_ms);
		_source = source;
		_cache = cache;
	}

	public void setPriority(int priority) {
		_priority = priority;
		Thread thread = _thread;
		if (thread != null)
			thread.setPriority(priority);
	}

	/**
	 * Starts sampling. Sample times are measured from the given start time (ms).
	 */
	public synchronized void start(long start_time) {
		if (_thread != null)
			return;
		_start_time = start_time;
		_running = true;
		Thread thread = new Thread(this::run, "VUSampler");
		thread.setDaemon(true);
		thread.setPriority(_priority);
		_thread = thread;
		thread.start();
	}

	/** Stops sampling after a last sample; the cache then receives {@link #NO_MORE_SAMPLES}. */
	public void stop() {
		Thread thread;
		synchronized (this) {
			if (!_running)
				return;
			_running = false;
			thread = _thread;
			notifyAll();
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(STOP_WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Takes a sample at once, at the given elapsed time, and returns it. */
	public EngineSampleList sampleNow(long time) {
		return _source.extractSamples(time);
	}

	private void run() {
		long next = _start_time + _period;
		try {
			while (true) {
				synchronized (this) {
					long wait = next - System.currentTimeMillis();
					while (_running && wait > 0) {
						wait(wait);
						wait = next - System.currentTimeMillis();
					}
					if (!_running)
						break;
				}
				deliver(sampleNow(System.currentTimeMillis() - _start_time));
				next += _period;
				// periods missed while sampling took long are skipped, not sampled in a burst
				long now = System.currentTimeMillis();
				while (next <= now)
					next += _period;
			}
			deliver(sampleNow(System.currentTimeMillis() - _start_time));
		} catch (InterruptedException e) {
			Debug.log.out("VUSampler.run() - interrupted", e);
		} catch (RuntimeException e) {
			Debug.log.out("VUSampler.run() - sampling failed", e);
		} finally {
			deliver(NO_MORE_SAMPLES);
			synchronized (this) {
				_thread = null;
			}
		}
	}

	private void deliver(EngineSampleList samples) {
		if (_cache != null)
			_cache.cacheSamples(samples);
	}

	/** How long stop() waits for the last sample to be delivered. */
	private static final long STOP_WAIT_MS = 10000;

	private final long _period;
	private final EngineSampleSource _source;
	private final VUSampleCache _cache;
	private volatile Thread _thread;
	private volatile boolean _running = false;
	private long _start_time;
	private int _priority = Thread.NORM_PRIORITY;
}
