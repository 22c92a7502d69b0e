/*
 * Builds a JFreeChart from a WpiChart and can save it as a PNG. createChart chooses the bar path
 * or the XY path by the chart's class. Both paths read sample values through addValues, name
 * series through seriesName and build value axes through createRangeAxis and createAxis, so tick
 * labels come from the metric's renderer. The XY path gives each item its own dataset and renderer
 * index, so colour, stroke and axis are set per item; the bar path puts every item into one
 * category dataset, keyed by series name. No state is kept; every method is static.
 */
package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.storage.IntegerMetricStorage;
import com.dalvinia.datamodel.metrics.storage.LongMetricStorage;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;

/**
 * Draws the chart a {@link WpiChart} describes with JFreeChart: a {@link BarChart} as grouped bars,
 * any other chart as lines (or points) over the x metric, each series on its value axis, with the
 * marker lines of the descriptor. Axis ticks are rendered by the metrics' own renderers.
 */
public final class ChartImageWriter {

	private ChartImageWriter() {
	}

	/** Draws the chart and writes it to the file as a PNG image of the size. */
	public static void writePNG(WpiChart chart, File file, Dimension size) throws IOException {
		// A new chart is built on every call; width and height are in pixels.
		ChartUtilities.saveChartAsPNG(file, createChart(chart), size.width, size.height);
	}

	public static JFreeChart createChart(WpiChart chart) {
		// Subclasses of BarChart take the bar path too. The white set here covers the area around
		// the plot; each plot sets its own background.
		JFreeChart result = chart instanceof BarChart ? createBarChart(chart) : createXYChart(chart);
		result.setBackgroundPaint(Color.WHITE);
		return result;
	}

	private static JFreeChart createXYChart(WpiChart chart) {
		ChartDescriptor descriptor = chart.getChartDescriptor();
		XYPlot plot = new XYPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		NumberAxis domain = createAxis(descriptor.isShowAxisLabels() ? name(descriptor.getXAxisMetric()) : null,
				descriptor.getXAxisMetric());
		// Zero is left out of the x range, so x values from 1000 to 1100 fill the axis instead of
		// being squeezed against its right end.
		domain.setAutoRangeIncludesZero(false);
		plot.setDomainAxis(domain);

		for (int i = 0; i < chart.getNumberChartItemDescriptors(); i++) {
			ChartItemDescriptor item = chart.getChartItemDescriptor(i);
			// Auto-sort is off, so points keep their sample order, and duplicate x values are
			// kept.
			XYSeries series = new XYSeries(seriesName(chart, i), false, true);
			addValues(item, series, null, null);
			// Lines are drawn unless the item is a scatter chart; shapes are drawn for scatter
			// items or when asked for, so a scatter item shows points only.
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(!item._scatter_chart,
					item._plot_shapes || item._scatter_chart);
			// Series 0 is the only series in this dataset. Without its own colour, an item gets
			// the default colour for its position i.
			renderer.setSeriesPaint(0, item._color == null ? WpiChartFactory.getDefaultColor(i) : item._color);
			renderer.setSeriesStroke(0, item.isDashedLine()
					? new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f)
					: new BasicStroke(2f));
			plot.setDataset(i, new XYSeriesCollection(series));
			plot.setRenderer(i, renderer);
			// A negative axis number means axis 0. The first item mapped to an axis creates it,
			// labelled from that item's y metric; later items on that axis reuse it.
			int axis = Math.max(0, item.getAxis());
			if (plot.getRangeAxis(axis) == null)
				plot.setRangeAxis(axis, createRangeAxis(descriptor, axis, item.getYMetric()));
			plot.mapDatasetToRangeAxis(i, axis);
		}
		// Gives the plot an axis 0 even with no items, or when every item uses a higher axis.
		if (plot.getRangeAxis(0) == null)
			plot.setRangeAxis(0, createRangeAxis(descriptor, 0, null));

		for (MarkerDescriptor marker : descriptor.getMarkers()) {
			ValueMarker line = new ValueMarker(marker.getValue(), marker.getColor() == null ? Color.RED : marker.getColor(),
					new BasicStroke(1.5f));
			if (marker.isShowLabel() && marker.getLabel() != null) {
				line.setLabel(marker.getLabel());
				line.setLabelAnchor(RectangleAnchor.TOP_LEFT);
				line.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
			}
			// A marker whose axis has no range axis is drawn against axis 0 instead.
			int axis = plot.getRangeAxis(marker.getAxis()) == null ? 0 : marker.getAxis();
			plot.addRangeMarker(axis, line, Layer.FOREGROUND);
		}
		return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, descriptor.isShowLegend());
	}

	private static JFreeChart createBarChart(WpiChart chart) {
		ChartDescriptor descriptor = chart.getChartDescriptor();
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		BarRenderer renderer = new BarRenderer();
		renderer.setShadowVisible(false);
		for (int i = 0; i < chart.getNumberChartItemDescriptors(); i++) {
			ChartItemDescriptor item = chart.getChartItemDescriptor(i);
			String key = seriesName(chart, i);
			addValues(item, null, data, key);
			// An item with no usable samples adds no row, so getRowIndex gives -1 and the item
			// gets no colour. Items with the same series name share one row.
			int row = data.getRowIndex(key);
			if (row >= 0)
				renderer.setSeriesPaint(row, item._color == null ? WpiChartFactory.getDefaultColor(i) : item._color);
		}
		String x_label = descriptor.isShowAxisLabels() ? name(descriptor.getXAxisMetric()) : null;
		// A bar chart has a single value axis, 0, labelled from the first item's y metric. Item
		// axis numbers and descriptor markers are not used here.
		CategoryPlot plot = new CategoryPlot(data, new CategoryAxis(x_label),
				createRangeAxis(descriptor, 0, chart.getNumberChartItemDescriptors() > 0 ? chart.getChartItemDescriptor(0).getYMetric() : null),
				renderer);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, descriptor.isShowLegend());
	}

	/**
	 * Adds the (x, y) values of the item's samples to the series, or to the category data in the
	 * row named key (x rendered as the category). Samples whose control metric is zero or absent
	 * are left out.
	 */
	private static void addValues(ChartItemDescriptor item, XYSeries series, DefaultCategoryDataset data, String key) {
		int x_index = item.getXMetricIndex();
		int y_index = item.getYMetricIndex();
		// Each set is read with the definition at the same position, so defs needs an entry for
		// every set. The x and y indexes apply to all sets; a set missing either part, or too
		// short for either index, is skipped whole.
		List<MetricSetDefinition> defs = item.getSetDefinitions();
		List<IMetricSet> sets = item.getMetricSets();
		for (int k = 0; k < sets.size(); k++) {
			IMetricSet set = sets.get(k);
			MetricSetDefinition def = defs.get(k);
			if (set == null || def == null || x_index < 0 || y_index < 0 || y_index >= def.getNumberDefinitions()
					|| x_index >= def.getNumberDefinitions())
				continue;
			MetricDefinition x_metric = def.getDefinition(x_index);
			MetricDefinition y_metric = def.getDefinition(y_index);
			for (ISample sample : set.getSampleList()) {
				// A control value of 0, or a non-numeric one, drops the sample. For example,
				// control 0 with y 250 plots nothing.
				if (item._control_metric_index >= 0) {
					Number control = toNumber(sample.getMetric(item._control_metric_index));
					if (control == null || control.doubleValue() == 0)
						continue;
				}
				Object x = sample.getMetric(x_index);
				// Only y goes through the metric's scaling; x is used raw. After scaling, y must
				// be a Number or a UserLevel, or the sample is dropped.
				Number y = toNumber(y_metric.scale(sample.getMetric(y_index)));
				if (y == null || x == null)
					continue;
				if (data != null) {
					// The column is x's rendered text, so two x values that render alike fall into
					// the same column.
					data.addValue(y, key, x_metric.render(x));
				} else {
					// On the XY path a non-numeric x drops the sample.
					Number x_value = toNumber(x);
					if (x_value != null)
						series.add(x_value, y);
				}
			}
		}
	}

	/**
	 * The name of the item's series: its own name, or the name of its metric set when the chart
	 * shows one statistic of several sets (e.g. the duration of each page).
	 */
	private static String seriesName(WpiChart chart, int index) {
		ChartItemDescriptor item = chart.getChartItemDescriptor(index);
		// A name counts as shared if the chart is a SingleStatMultiSourceChart or another item has
		// the same non-null name. For example, two items named "Duration" with sets "Home" and
		// "Login" become series "Home" and "Login". Without a set name, the item's name is used,
		// or its index such as "2".
		boolean shared = chart instanceof SingleStatMultiSourceChart;
		for (int i = 0; i < chart.getNumberChartItemDescriptors() && !shared; i++)
			shared = i != index && item._name != null && item._name.equals(chart.getChartItemDescriptor(i)._name);
		MetricSetDefinition set = item.getSetDefinitions().isEmpty() ? null : item.getSetDefinitions().get(0);
		if (shared && set != null && set.getName() != null)
			return set.getName();
		return item._name == null ? Integer.toString(index) : item._name;
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number)
			return (Number) value;
		// A UserLevel is plotted by its value; any other non-Number gives null, and the caller
		// skips it.
		if (value instanceof UserLevel)
			return ((UserLevel) value).getValue();
		return null;
	}

	private static NumberAxis createRangeAxis(ChartDescriptor descriptor, int axis, MetricDefinition metric) {
		// When labels are shown, the descriptor's label for the axis is used before the metric's
		// name. A fixed range from the axis descriptor replaces the automatic range.
		String label = null;
		if (descriptor.isShowAxisLabels()) {
			label = descriptor.getAxisLabel(axis);
			if (label == null)
				label = name(metric);
		}
		NumberAxis range = createAxis(label, metric);
		if (axis < descriptor.getAxisDescriptors().size() && descriptor.getAxisDescriptors().get(axis).isRangeSet())
			range.setRange(descriptor.getAxisDescriptors().get(axis).getMinimum(), descriptor.getAxisDescriptors().get(axis).getMaximum());
		return range;
	}

	private static NumberAxis createAxis(String label, MetricDefinition metric) {
		NumberAxis axis = new NumberAxis(label);
		if (metric != null) {
			axis.setNumberFormatOverride(new RendererFormat(metric.getRenderer()));
			// Integer and long metrics get integer tick units, so ticks never fall on fractions
			// such as 2.5.
			if (metric.getStorage() instanceof IntegerMetricStorage || metric.getStorage() instanceof LongMetricStorage)
				axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		}
		LineChart.setAxisAppearance(axis);
		return axis;
	}

	private static String name(MetricDefinition metric) {
		return metric == null ? null : metric.getName();
	}

	/** Formats axis ticks (already scaled values) with a metric's renderer. */
	private static final class RendererFormat extends NumberFormat {

		RendererFormat(MetricRenderer renderer) {
			// Without its own renderer, a metric's ticks use the default renderer.
			_renderer = renderer == null ? MetricRenderer.DEFAULT : renderer;
		}

		@Override
		public StringBuffer format(double number, StringBuffer to, FieldPosition pos) {
			// Double ticks go to the renderer as Double and long ticks as Long, so the renderer
			// sees the matching type.
			return to.append(_renderer.render(Double.valueOf(number)));
		}

		@Override
		public StringBuffer format(long number, StringBuffer to, FieldPosition pos) {
			return to.append(_renderer.render(Long.valueOf(number)));
		}

		@Override
		public Number parse(String source, ParsePosition pos) {
			// The format is used only to print ticks. Returning null with the position unchanged
			// tells NumberFormat.parse callers that nothing was parsed.
			return null;
		}

		private final MetricRenderer _renderer;
	}
}
