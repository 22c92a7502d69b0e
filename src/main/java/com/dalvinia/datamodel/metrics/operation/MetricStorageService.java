package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.dalvinia.util.threads.Finishable;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Carries out scheduled changes of stored metric data on one background thread, in order of
 * priority and then of scheduling. Every change to stored metric data, scheduled or not, is made
 * while holding the modification lock.
 */
public final class MetricStorageService {

	private MetricStorageService() {
	}

	/** The lock that guards all stored metric data and definitions. */
	public static Object getModificationLock() {
		return MODIFICATION_LOCK;
	}

	/** Schedules a change; it is carried out on the storage thread. */
	public static void schedule(MetricSaveEvent event) {
		if (event == null)
			return;
		long sequence = SCHEDULED.incrementAndGet();
		QUEUE.add(new Entry(event, sequence));
		ensureStarted();
	}

	/**
	 * Returns an object that waits until every change scheduled so far has been carried out.
	 */
	public static Finishable getFlusher() {
		return FLUSHER;
	}

	private static synchronized void ensureStarted() {
		if (_thread != null && _thread.isAlive())
			return;
		// in the top thread group: started from a test's data collector, it would be stopped with the collectors
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group.getParent() != null)
			group = group.getParent();
		_thread = new Thread(group, MetricStorageService::run, "MetricStorageService");
		_thread.setDaemon(true);
		_thread.start();
	}

	private static void run() {
		while (true) {
			Entry entry;
			try {
				entry = QUEUE.take();
			} catch (InterruptedException e) {
				Debug.log.out("MetricStorageService - interrupted", e);
				return;
			}
			try {
				synchronized (MODIFICATION_LOCK) {
					entry._event.save();
				}
			} catch (RuntimeException e) {
				Debug.log.out("MetricStorageService - unable to save " + entry._event, e);
			} finally {
				synchronized (PROCESSED) {
					PROCESSED.incrementAndGet();
					PROCESSED.notifyAll();
				}
			}
		}
	}

	private static final class Entry implements Comparable<Entry> {
		Entry(MetricSaveEvent event, long sequence) {
			_event = event;
			_sequence = sequence;
		}

		@Override
		public int compareTo(Entry other) {
			int by_priority = _event.getPriority().compareTo(other._event.getPriority());
			if (by_priority != 0)
				return by_priority;
			return Long.compare(_sequence, other._sequence);
		}

		final MetricSaveEvent _event;
		final long _sequence;
	}

	private static final Finishable FLUSHER = new Finishable() {
		@Override
		public boolean finish(long time, TimeUnit unit) throws InterruptedException {
			long target = SCHEDULED.get();
			long deadline = System.currentTimeMillis() + unit.toMillis(time);
			synchronized (PROCESSED) {
				while (PROCESSED.get() < target) {
					long wait = deadline - System.currentTimeMillis();
					if (wait <= 0)
						return false;
					PROCESSED.wait(wait);
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return "MetricStorageService flusher";
		}
	};

	private static final Object MODIFICATION_LOCK = new Object();
	private static final PriorityBlockingQueue<Entry> QUEUE = new PriorityBlockingQueue<Entry>();
	private static final AtomicLong SCHEDULED = new AtomicLong();
	private static final AtomicLong PROCESSED = new AtomicLong();
	private static Thread _thread;
}
