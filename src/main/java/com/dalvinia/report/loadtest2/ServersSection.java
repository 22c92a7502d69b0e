/*
 * Fills the model of the servers page with one summary chart per monitored server that has data,
 * and with a list of checklist results. Each result compares a metric's maximum during the test
 * with the limit set for that metric id. Both passes walk the same server list from the analysis
 * and skip servers without data. Each check is a map that the template reads by key.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklistSettings;
import com.dalvinia.report.builder.RootSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The monitored servers: their resource use during the test, and the checks of the server
 * checklist: a check is enabled by a setting named by a metric id, whose value is the highest
 * value of that metric the server may reach.
 */
public class ServersSection extends LoadtestReportSection {

	public ServersSection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "Servers");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		List<ServerAnalysisFacade> servers = getAnalysis().getServers();
		List<WpiChart> charts = new ArrayList<WpiChart>();
		for (ServerAnalysisFacade server : servers) {
			// Servers without data get no chart, so the chart list can be shorter than the server
			// list and its positions need not match.
			if (server.hasData())
				charts.add(WpiChartFactory.createServerSummaryChartAdvanced(getAnalysis().getResult(), server, true, true, false, false));
		}
		model.put("servers", servers);
		model.put("server_metrics", getAnalysis().getServerMetrics());
		model.put("server_charts", charts);

		ServerPerformanceChecklistSettings checklist = ServerPerformanceChecklistSettings.getInstance();
		List<Map<String, Object>> checks = new ArrayList<Map<String, Object>>();
		for (ServerAnalysisFacade server : servers) {
			for (MetricDefinition metric : server.getSetDefinition().getDefinitionList()) {
				// The data test sits inside the metric loop, so a server without data yields no
				// checks at all.
				if (!server.hasData() || !checklist.isCheckEnabled(metric.getId()))
					continue;
				long limit = checklist.getCheckValue(metric.getId());
				Number maximum = server.computeMetricMaximum(metric);
				Map<String, Object> check = new LinkedHashMap<String, Object>();
				check.put("server", server.getName());
				check.put("metric", metric.getName());
				check.put("limit", metric.render(limit));
				check.put("maximum", metric.render(maximum));
				// The raw maximum is compared with the limit as a double, not the rendered text.
				// For example, a maximum of 85.5 against a limit of 85 fails, while 85.0 passes.
				check.put("passed", maximum.doubleValue() <= limit);
				checks.add(check);
			}
		}
		model.put("checks", checks);
	}
}
