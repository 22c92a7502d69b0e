/*
 * Builds the load test report by assembling sections around one shared analysis facade and
 * publishing global values for the report templates. The constructor derives a file name, applies
 * chart size and logo settings, then adds sections in a fixed order. Bandwidth-only tests skip the
 * executive summary, user capacity, performance goals, slowest pages and configuration sections.
 * It then fills the data provider with titles, mode flags, testcase-type flags and permalinks, and
 * calls initializeSharedDataProvider last, after all of that data is in place. getDefaultSection
 * repeats the bandwidth check to pick the landing section.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.FileUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoadtestReport2 extends CompoundReport {
	public static final String REPORT_ID = "loadtest2";
	
	private LoadtestAnalysisFacade _analysis ;
	
	// generate a suggested filename for this report
	private static String suggestFileName(LoadtestResult result) {
		StringBuilder builder = new StringBuilder();
		// The pattern gives 24-hour time down to seconds, so results sharing a name but created at
		// different seconds get different names; FileUtilities.suggestFileName then adapts the
		// combined string.
		builder.append(new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault()).format(new Date(result.getMetadata().getCreationTimestamp())));
		builder.append("_");
		builder.append(result.getName());
		
		return FileUtilities.suggestFileName(builder.toString());
	}
	
	public LoadtestReport2(LoadtestResult result) {
		super(suggestFileName(result));
		final LoadtestAnalysisSettings analysis_settings = result.getAnalysisSettings();
		_analysis = new LoadtestAnalysisFacade(result);
		setDefaultChartSize(analysis_settings.getChartSize());
		setCustomLogo(analysis_settings.getCustomLogoPath());
		// Read once here and used for both conditional groups of sections below.
		boolean bandwith_test = result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly(); 

		// header/footer sections
		setHeaderSection( new HeaderSection( getRootSection() ) );
		
		// create sections
		if ( !bandwith_test ) {
			addSection(new ExecutiveSummarySection(getRootSection(), _analysis));
			addSection(new UserCapacity2Section(getRootSection(), _analysis));
			addSection(new PerformanceGoalsSection(getRootSection(), _analysis));
			
			addSection(new SlowestPagesSection(getRootSection(), _analysis));
		}
		
		// sections added for every test type
		addSection(new ErrorsSection(getRootSection(), _analysis));
		
		addSection(new ServersSection(getRootSection(), _analysis));
		
		addSection(new DetailedMetricsSection(getRootSection(), _analysis));
		
		// master configuration section
		if ( !bandwith_test ) {
			addSection(new ConfigurationSection(getRootSection(), _analysis));
		}
		
		addSection( new EnginesSection(getRootSection(), _analysis));

		
		setFooterSection( new FooterSection( getRootSection() ) );

		// global data
		final EntireReportDataProvider provider = getReportDataProvider();
		provider.addString("header.title1", TextFactory.getText("Load_Test_Report"));
		provider.addString("header.title2", _analysis.getName());

		final boolean islite = _analysis.areLiteRestrictionsEnabled();
		provider.addBoolean("mode_is_lite", islite);
		// In lite mode analyze_by_users is forced false and analyze_by_time forced true whatever
		// the settings say; otherwise each flag follows its own setting.
		provider.addBoolean("analyze_by_users", !islite && _analysis.getResult().getAnalysisSettings().isAnalyzeByUsersEnabled());
		provider.addBoolean("analyze_by_time", islite || _analysis.getResult().getAnalysisSettings().isAnalyzeByTimeEnabled());
		
		// check for HTTP and RB tests
		boolean has_http_testcases = false;
		boolean has_rb_testcases = false;
		// Any entry whose testcase is not an HTTPTestCase counts as RB, so both flags can be true,
		// and an empty profile leaves both false.
		for(LoadProfileEntry entry : _analysis.getResult().getLoadProfile().getEntries()) {
			if(entry.getITestcase() instanceof HTTPTestCase) {
				has_http_testcases = true;
				
			} else {
				has_rb_testcases = true;
			}
		}
		provider.addBoolean("has_http_testcases", has_http_testcases);
		provider.addBoolean("has_rb_testcases", has_rb_testcases);
		
		// register the sample report permalink
		{
			String sample_link = getRootSection().getPermlink("sample-loadtest-report");
			// Guarantees a single trailing slash, so the published link always ends in "/".
			if (!sample_link.endsWith("/")) {
				sample_link += "/";
			}
			
			provider.addLink("sample-loadtest-report",
				sample_link
			);
			
			// These two resources are registered only for lite reports.
			if (islite) {
				provider.registerFileResource("sample-report-link.gif");
				provider.registerFileResource("loadtest/ProBanner.png");
			}
		}
		
		provider.addLink("application-mode-comparison",
			getRootSection().getPermlink("application-mode-comparison")
		);
		
		
		// load shared data
		initializeSharedDataProvider();
	}
	
	public ReportSection getDefaultSection() {
		// Must agree with the constructor's bandwidth check, since bandwidth-only reports get no
		// ExecutiveSummary section; they are looked up under "Summary" instead.
		if ( _analysis.getResult().getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly() ) {
			return getRootSection().getSectionByName("Summary");
		} else {
			return getRootSection().getSectionByName("ExecutiveSummary");
		}
	}

	public String getReportKey() {
		return REPORT_ID;
	}
	
	public LoadtestAnalysisFacade getAnalysis() {
		return _analysis;
	}
}
