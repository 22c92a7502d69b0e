package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The monitored servers: their resource use during the test.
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
			if (server.hasData())
				charts.add(WpiChartFactory.createServerSummaryChartAdvanced(getAnalysis().getResult(), server, true, true, false, false));
		}
		model.put("servers", servers);
		model.put("server_metrics", getAnalysis().getServerMetrics());
		model.put("server_charts", charts);
	}
}
