package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.aldelix.util.Debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a browser instance and tells its listeners when the browser closes. Watching starts
 * when the first listener is added: a daemon thread checks the browser every
 * {@link #POLL_PERIOD_MS}. A close from outside gives browserClosed(true); a close announced by
 * {@link #closingInternally()} gives browserClosed(false) and ends the watch. Listeners are told
 * once at most.
 */
public abstract class BrowserInstanceCloseMonitor {

	public void addBrowserInstanceCloseListener(BrowserInstanceCloseListener listener) {
		_listeners.add(listener);
		synchronized (this) {
			if (_thread == null && !_finished) {
				startMonitoring();
				_thread = new Thread(new Runnable() {
					@Override
					public void run() {
						monitor();
					}
				}, getClass().getSimpleName());
				_thread.setDaemon(true);
				_thread.start();
			}
		}
	}

	/**
	 * The browser is about to be closed by the program: the close is not reported as external.
	 */
	public void closingInternally() {
		Thread thread;
		synchronized (this) {
			if (_finished) return;
			_finished = true;
			thread = _thread;
		}
		if (thread != null) thread.interrupt();
		notifyListeners(false);
	}

	private void monitor() {
		try {
			while (true) {
				Thread.sleep(POLL_PERIOD_MS);
				if (isFinished()) return;
				if (isBrowserClosed()) {
					synchronized (this) {
						if (_finished) return;
						_finished = true;
					}
					notifyListeners(true);
					return;
				}
			}
		} catch (InterruptedException e) {
			// closing internally
		} catch (RuntimeException e) {
			Debug.log.out(getClass().getSimpleName() + ".monitor() - stopped watching the browser", e);
		}
	}

	private synchronized boolean isFinished() {
		return _finished;
	}

	private void notifyListeners(boolean externally) {
		for (BrowserInstanceCloseListener listener : _listeners) {
			try {
				listener.browserClosed(externally);
			} catch (RuntimeException e) {
				Debug.log.out("BrowserInstanceCloseMonitor.notifyListeners()", e);
			}
		}
	}

	/**
	 * Called once, on the caller's thread, before the watch starts.
	 */
	protected void startMonitoring() {
	}

	/**
	 * Called on the monitor thread every poll period.
	 *
	 * @return true once the browser is known to be closed
	 */
	protected abstract boolean isBrowserClosed();

	public static final long POLL_PERIOD_MS = 1000;

	private final List<BrowserInstanceCloseListener> _listeners = new CopyOnWriteArrayList<BrowserInstanceCloseListener>();
	private Thread _thread;
	private boolean _finished = false;
}
