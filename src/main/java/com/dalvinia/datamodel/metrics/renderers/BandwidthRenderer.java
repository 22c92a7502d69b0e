package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricRenderer;

/**
 * Renders a transfer rate. The value is bytes per second, or bits per second when the
 * bytes-to-bits conversion is enabled (the metric's scale then multiplies it by 8).
 */
public class BandwidthRenderer extends MetricRenderer {

	public static final BandwidthRenderer INSTANCE_BYTES = new BandwidthRenderer();

	private BandwidthRenderer() {
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (!(value instanceof Number))
			return value.toString();
		double rate = ((Number) value).doubleValue();
		if (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled())
			return BytesRenderer.format(rate, 1000, BIT_UNITS);
		return BytesRenderer.format(rate, 1024, BYTE_UNITS);
	}

	private Object readResolve() {
		return INSTANCE_BYTES;
	}

	private static final String[] BYTE_UNITS = { "B/s", "KB/s", "MB/s", "GB/s" };
	private static final String[] BIT_UNITS = { "bps", "Kbps", "Mbps", "Gbps" };

	private static final long serialVersionUID = 1L;
}
