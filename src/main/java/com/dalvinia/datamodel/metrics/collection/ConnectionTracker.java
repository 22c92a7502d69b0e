/*
 * Counts the request, response and failure events that virtual users report through a proxy
 * listener, and a timer logs and clears those counts each period. The open-request count is never
 * cleared: it rises on each start and falls on each completion or failure. shutdown stops the
 * timer and logs the last counts.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.Duration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic of the virtual users' connections: counts the requests started, the responses
 * completed and the transactions failed, and writes the counts to the diagnostic log once per
 * period.
 */
public class ConnectionTracker {

	public ConnectionTracker(Duration period) {
		// Periods under one second become 1000 ms, so 250 ms logs once a second.
		long period_ms = Math.max(1000, period.toMilliSeconds());
		_timer = new Timer("ConnectionTracker", true);
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				logCounts();
			}
		}, period_ms, period_ms);
		// The dynamic proxy routes every VUEventListener method to Counter, so only the three
		// counted events need code.
		_listener = (VUEventListener) Proxy.newProxyInstance(VUEventListener.class.getClassLoader(),
				new Class<?>[] { VUEventListener.class }, new Counter());
	}

	/** The listener to add to each virtual user. */
	public VUEventListener getListener() {
		return _listener;
	}

	/** Stops the periodic log, after writing the counts one last time. */
	public void shutdown() {
		_timer.cancel();
		logCounts();
	}

	private void logCounts() {
		// getAndSet reads and clears each counter in one step, so events arriving while logging
		// count toward the next period.
		long started = _requests_started.getAndSet(0);
		long completed = _responses_completed.getAndSet(0);
		long failed = _transactions_failed.getAndSet(0);
		long open = _open.get();
		Debug.log.out("ConnectionTracker - requests started: " + started + ", responses completed: " + completed
				+ ", transactions failed: " + failed + ", requests open: " + open);
	}

	/** Counts the events by name; every other event is ignored. */
	private class Counter implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			// Object methods called on the proxy are answered here: equals and hashCode by
			// identity, toString by a fixed label.
			if (method.getDeclaringClass() == Object.class) {
				if (name.equals("equals"))
					return proxy == args[0];
				if (name.equals("hashCode"))
					return System.identityHashCode(proxy);
				return "ConnectionTracker listener";
			}
			if (name.equals("requestStarted")) {
				_requests_started.incrementAndGet();
				_open.incrementAndGet();
			} else if (name.equals("responseCompleted")) {
				_responses_completed.incrementAndGet();
				decrementOpen();
			} else if (name.equals("transactionFailure")) {
				_transactions_failed.incrementAndGet();
				decrementOpen();
			}
			// For boolean, int and long return types a zero value is returned, since a null result
			// for a primitive return type would throw.
			return defaultValue(method.getReturnType());
		}

		private void decrementOpen() {
			// An end event without a counted start would drive the count below zero; it is set
			// back to zero instead.
			if (_open.decrementAndGet() < 0)
				_open.set(0);
		}

		private Object defaultValue(Class<?> type) {
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			return null;
		}
	}

	private final Timer _timer;
	private final VUEventListener _listener;
	private final AtomicLong _requests_started = new AtomicLong();
	private final AtomicLong _responses_completed = new AtomicLong();
	private final AtomicLong _transactions_failed = new AtomicLong();
	private final AtomicLong _open = new AtomicLong();
}
