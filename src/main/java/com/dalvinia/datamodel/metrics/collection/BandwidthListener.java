package com.dalvinia.datamodel.metrics.collection;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes sent and received over network connections into two shared counters. A child
 * listener receives the same counts.
 */
public class BandwidthListener {

	public BandwidthListener(AtomicLong bytes_received, AtomicLong bytes_written) {
		_bytes_received = bytes_received;
		_bytes_written = bytes_written;
	}

	/** Counts bytes read from the network. */
	public void bytesRead(long bytes) {
		if (bytes <= 0)
			return;
		_bytes_received.addAndGet(bytes);
		BandwidthListener child = _child;
		if (child != null)
			child.bytesRead(bytes);
	}

	/** Counts bytes written to the network. */
	public void bytesWritten(long bytes) {
		if (bytes <= 0)
			return;
		_bytes_written.addAndGet(bytes);
		BandwidthListener child = _child;
		if (child != null)
			child.bytesWritten(bytes);
	}

	public BandwidthListener getChild() {
		return _child;
	}

	public void setChild(BandwidthListener child) {
		_child = child;
	}

	private final AtomicLong _bytes_received;
	private final AtomicLong _bytes_written;
	private volatile BandwidthListener _child;
}
