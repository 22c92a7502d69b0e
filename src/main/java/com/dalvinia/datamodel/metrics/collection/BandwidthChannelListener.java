package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.ChannelIOListener;

/**
 * Counts the bytes moved over a user's server connection into the accumulator of its test.
 */
class BandwidthChannelListener implements ChannelIOListener {

	BandwidthChannelListener(VUMetricsAccumulator accumulator) {
		_accumulator = accumulator;
	}

	@Override
	public void bytesRead(BaseChannelHandler handler, int count) {
		_accumulator.bytesRead(count);
	}

	@Override
	public void bytesWritten(BaseChannelHandler handler, int count) {
		_accumulator.bytesWritten(count);
	}

	private final VUMetricsAccumulator _accumulator;
}
