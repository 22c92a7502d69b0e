/*
 * Builds one entry per load engine, in the order of the result's engine list. Each entry holds the
 * engine's name, the rendered maxima of CPU, memory and user count, and, when samples exist, a
 * chart over elapsed time. The list goes to the template as engines.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The load engines of the test: their load, memory use and users.
 */
public class EnginesSection extends LoadtestReportSection {

	public EnginesSection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "Engines");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		LoadtestResult result = getAnalysis().getResult();
		List<Map<String, Object>> engines = new ArrayList<Map<String, Object>>();
		for (EngineMetricSetDefinition engine_def : result.getDefinition().getEngineDefinition().getEngineList()) {
			// Pairs each engine definition with its metric set, looked up by the definition's set
			// id, so the maxima and the chart read that engine's samples.
			MetricSetAnalysisFacade engine = new MetricSetAnalysisFacade(engine_def, result.getMetricSetMap().getSet(engine_def.getSetId()));
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("name", engine.getName());
			entry.put("max_cpu", engine.renderMetricMaximum(PredefinedMetricDefinition.CPU_PCT));
			entry.put("max_memory", engine.renderMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT));
			entry.put("max_users", engine.renderMetricMaximum(PredefinedMetricDefinition.ENGINE_USERS));
			// With no metric set or zero samples, the entry gets no chart key, so the template has
			// to handle its absence.
			if (engine.getMetricSet() != null && engine.getNumberSamples() > 0) {
				List<MetricDefinition> metrics = new ArrayList<MetricDefinition>();
				for (MetricDefinition metric : new MetricDefinition[] { PredefinedMetricDefinition.CPU_PCT,
						PredefinedMetricDefinition.MEMORY_PCT, PredefinedMetricDefinition.ENGINE_USERS }) {
					// Only metrics that the engine definition records are plotted; if none apply,
					// the chart is created with an empty metric array.
					if (engine_def.hasMetric(metric))
						metrics.add(metric);
				}
				entry.put("chart", WpiChartFactory.createChart(engine_def, engine.getMetricSet(),
						metrics.toArray(new MetricDefinition[metrics.size()]), PredefinedMetricDefinition.ELAPSED_TIME,
						true, true, false, false));
			}
			engines.add(entry);
		}
		model.put("engines", engines);
	}
}
