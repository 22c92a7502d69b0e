package com.dalvinia.chart;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.analysis.PerformanceTrendDatasource;
import com.dalvinia.datamodel.analysis.TabularDatasource;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.NoFailureRateGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisItem;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.report.baseline.BandwidthAnalysisModel;
import com.dalvinia.report.baseline.BandwidthRequirementAnalysisFacade;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.SparseArrayList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/** 
 * Creates a chart object along with an appropriate ChartDescriptor to describe how 
 * the chart should be displayed.  
 *
 */
public class WpiChartFactory {
  // lazily filled by getDefaultColorList()
  public static Color COLORS[];
  
  
  /**
   * Delegates to the labelled overload with null axis labels, so setAxisLabels is never called and
   * every other argument passes through unchanged.
   */
  public static WpiChart createChart(MetricSetDefinition set_def, 
      IMetricSet metric_set, MetricDefinition metrics[], 
      MetricDefinition x_axis_metric, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, boolean plot_shapes){
    return createChart(set_def, metric_set, metrics, null, x_axis_metric, show_legend, show_axis_labels, listen_for_updates, plot_shapes);
  }
  
  /**
   * @param set_def -- definition for the metric set
   * @param metric_set -- the metric set, contains data for the chart 
   * @param metrics -- the metrics to display on the chart
   * @param x_axis_metric -- the metric to plot on the x-axis
   * @param show_legend -- whether to show the chart legend (applies to Java only)
   * @param show_axis_labels -- whether to show axis labels (applies to Java only)
   * @param listen_for_updates -- whether to chart real time (live) data 
   * @return
   */
  public static WpiChart createChart(MetricSetDefinition set_def, 
      IMetricSet metric_set, MetricDefinition metrics[], 
      String axis_labels[],
      MetricDefinition x_axis_metric, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, boolean plot_shapes){
    
    // The one x index is reused for every series below, so every metric in metrics must come from
    // the same set_def as x_axis_metric.
    int x_metric_index = set_def.findDefinitionIndex(x_axis_metric);
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[metrics.length];
    for (int i=0;i<metrics.length;i++){
      int y_metric_index = set_def.findDefinitionIndex(metrics[i]);
      // The loop counter is passed as the trailing axis number, so each metric gets its own value
      // there: three metrics produce items numbered 0, 1 and 2, unlike the left/right overload,
      // which uses only 0 and 1.
      chart_items[i] = new ChartItemDescriptor(set_def, metric_set, x_metric_index, y_metric_index, i);
      chart_items[i]._plot_shapes = plot_shapes;
    }
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, x_axis_metric);
    // Labels are applied only when the caller supplies them; a null array leaves the descriptor's
    // labels untouched.
    if (axis_labels != null) {
      chart_descriptor.setAxisLabels(axis_labels, true);
    }
    // The live sample count comes from the global SystemProperties singleton, so every rolling
    // chart built in this class uses the same configured value whatever listen_for_updates is.
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * @param set_def -- definition for the metric set
   * @param metric_set -- the metric set, contains data for the chart 
   * @param left_axis_metrics
   * @param right_axis_metric
   * @param x_axis_metric
   * @param show_legend
   * @param show_axis_labels
   * @param listen_for_updates
   * @return
   */
  public static WpiChart createChart(MetricSetDefinition set_def, 
      IMetricSet metric_set, MetricDefinition left_axis_metrics[], 
      String left_axis_title, MetricDefinition right_axis_metric,
      MetricDefinition x_axis_metric, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, boolean plot_shapes){
    // As in the other overload, one x index taken from set_def is shared by the left series and
    // the optional right series.
    int x_metric_index = set_def.findDefinitionIndex(x_axis_metric);
    
    // The array holds one slot per left metric plus one more when a right metric is given; for
    // example, three left metrics plus a right metric give four slots, and the right series lands
    // at index 3.
    int num_items = left_axis_metrics.length;
    if (right_axis_metric != null)
      num_items++;
    
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[num_items];
    for (int i=0;i<left_axis_metrics.length;i++){
      int y_metric_index = set_def.findDefinitionIndex(left_axis_metrics[i]);
      // Every left metric is given axis number 0, so they all share one scale; only the optional
      // right metric is put on axis 1.
      chart_items[i] = new ChartItemDescriptor(set_def, metric_set, x_metric_index, y_metric_index, 0);
      chart_items[i]._plot_shapes = plot_shapes;
    }
    String right_axis_name = null;
    if (right_axis_metric != null) {
      int y_metric_index = set_def.findDefinitionIndex(right_axis_metric);
      // The right series always occupies the last slot, directly after the left series, which is
      // the slot the extra count above reserved.
      chart_items[left_axis_metrics.length] = new ChartItemDescriptor(set_def, metric_set, x_metric_index, y_metric_index, 1);
      chart_items[left_axis_metrics.length]._plot_shapes = plot_shapes;
      // The right metric's own display name becomes the second axis label, but only if a left
      // title is also supplied below.
      right_axis_name = right_axis_metric.getName();
    }
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, x_axis_metric);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    
    // Labels are set only when a left title exists: with no right metric there is one label,
    // otherwise two, in left-then-right order. A right metric with no left title leaves the labels
    // unset.
    if (left_axis_title != null) {
      if (right_axis_name == null)
        chart_descriptor.setAxisLabels(new String[]{left_axis_title}, true);
      else
        chart_descriptor.setAxisLabels(new String[]{left_axis_title, right_axis_name}, true);
      
    }
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  
  /**
   * Plots one metric of one set against elapsed time on axis 0. The x index is always the set's
   * ELAPSED_TIME position, whatever the y metric is.
   */
  public static WpiChart createChart(IMetricSet set, 
      MetricSetDefinition set_def, int metric_index, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates){
    
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[1];
    chart_items[0] = new ChartItemDescriptor(set_def, set, 
        set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), metric_index, 0);
    // The raw per-page-duration metric is drawn as a scatter of points instead of a line; any
    // other metric keeps the default line rendering.
    if (set_def.getDefinition(metric_index).equals(PredefinedMetricDefinition.PAGE_DURATION_DETAIL))
      chart_items[0]._scatter_chart = true;
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Draws the same metric from several metric sets on one chart, one series per set that contains
   * it, all against elapsed time.
   */
  public static WpiChart createChart(MetricSetMap map, 
      MetricSetDefinition[] set_def, MetricDefinition metric_def, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates){
    
    // A list is used instead of an array because sets lacking the metric are skipped, so the final
    // series count is not known until the loop ends.
    ArrayList<ChartItemDescriptor> chart_items = new ArrayList<ChartItemDescriptor>();
    for (int i=0;i<set_def.length;i++){
      int index = set_def[i].findDefinitionIndex(metric_def);
      if (index >= 0){ //chart contains this metric
        // The data set is fetched from the map by the definition's set id, and each set's own
        // ELAPSED_TIME index is looked up, so the sets need not share column positions.
        ChartItemDescriptor descriptor = new ChartItemDescriptor(set_def[i], 
            map.getSet(set_def[i].getSetId()), 
            set_def[i].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
            index, 0);
        // Each series is named after its set definition, so the legend tells the sets apart rather
        // than repeating the shared metric name.
        descriptor._name = set_def[i].getName();
        // The colour follows the set's position in set_def, not the count of series added, so
        // colours stay stable when sets are skipped. For example, if only sets 0 and 2 contain the
        // metric, their series get colours 0 and 2.
        descriptor._color = getDefaultColor(i);
        chart_items.add(descriptor);
      }
        
    }
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, 
        PredefinedMetricDefinition.ELAPSED_TIME);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, 
        chart_items.toArray(new ChartItemDescriptor[chart_items.size()]));
  }
  
  /**
   * Creates average/max/min page duration chart for a full Loadtest
   * @param test_results -- loadtest results
   * @param set_def
   * @param metric_set
   * @param right_axis_metric -- another metric to display on the right side of chart
   * @param x_axis_metric -- typically Elapsed Time, but may be User Level
   * @param show_legend
   * @param show_axis_labels
   * @param listen_for_updates
   * @param plot_shapes -- used to display dots for each measurement 
   * @return
   */
  public static WpiChart createLoadtestPageDurationMinMaxAvgChart(LoadtestAnalysisFacade test_results, MetricSetDefinition set_def, 
      IMetricSet metric_set, MetricDefinition right_axis_metric, MetricDefinition x_axis_metric,
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, boolean plot_shapes){
    // Reuses the left/right overload: average, maximum and minimum page duration share the left
    // axis under the seconds title, and right_axis_metric, when not null, goes on the right axis.
    WpiChart chart = createChart(set_def, metric_set, new MetricDefinition[]{
        PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.MAX_PAGE_DUR,
        PredefinedMetricDefinition.MIN_PAGE_DUR}, PredefinedMetricDefinition.GENERAL_DURATION_TITLE_IN_SECONDS, right_axis_metric, x_axis_metric, 
        show_legend, show_axis_labels, listen_for_updates, plot_shapes);
    
    // Only the first three items, which are average, maximum and minimum, are recoloured with
    // palette entries 0, 1 and 2; a fourth item for the right-axis metric keeps whatever colour
    // its descriptor already has.
    for (int i=0;i<chart.getNumberChartItemDescriptors();i++){
      ChartItemDescriptor item = chart.getChartItemDescriptor(i);
      if (i == 0)
        item._color = getDefaultColorList()[0];
      else if (i == 1)
        item._color = getDefaultColorList()[1]; 
      else if (i == 2)
        item._color = getDefaultColorList()[2];
    }
    
    // The marker is added only when every testcase in the load profile shares one duration goal;
    // the overload below explains the scan.
    addPageDurationGoalMarker(test_results, chart.getChartDescriptor());
    return chart;
  }
  
  /**
   * @param entry
   * @param sets
   * @param metric -- usually PredefinedMetricDefinition.AVG_OF_COMPOSITE_PAGE_DURATION
   * @param axis_label -- Y axis label
   * @param show_legend
   * @param show_axis_labels
   * @return
   */
  public static WpiChart createLoadtestTestcasePageSummaryChart(ProfileEntryAnalysisFacade entry, 
      MetricSetMap sets, 
      MetricDefinition metric, String axis_label, 
      boolean show_legend, boolean show_axis_labels){
    // Builds one series per page step of a profile entry. The x index and the control index both
    // come from the entry definition and are applied to every page definition, so pages must place
    // ELAPSED_TIME and REPEATS where the entry does.
    ProfileEntryMetricSetDefinition entry_def = entry.getEntryDefinition();
    int x_metric_index = entry_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    List<PageStepMetricSetDefinition> pages = entry_def.getPageStepMetricDefinitions();
    int num_pages = pages.size();
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[num_pages];
    
    for (int i=0;i<num_pages;i++) {
      PageStepMetricSetDefinition page_def = pages.get(i);
      // The y index is looked up per page, so different page definitions may store the charted
      // metric at different positions.
      int y_metric_index = page_def.findDefinitionIndex(metric);
      chart_items[i] = new ChartItemDescriptor(page_def, 
          sets.getSet(page_def.getSetId()), 
          x_metric_index, y_metric_index, 0);
      // Every page gets the entry-level REPEATS index as its control metric index; the same lookup
      // is repeated on each pass although its value never changes.
      chart_items[i]._control_metric_index = entry_def.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
      // Pages are coloured by position; with the ten-colour table, the eleventh page reuses the
      // first page's colour.
      chart_items[i]._color = getDefaultColor(i);
    }
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, 
        PredefinedMetricDefinition.ELAPSED_TIME);
    // One caller-supplied label is set for the y axis, since every page series here uses axis 0.
    chart_descriptor.setAxisLabels(new String[]{axis_label}, true);
    // The goal marker comes from the profile entry's testcase goal, not from the per-page goals.
    addPageDurationGoalMarker(entry, chart_descriptor);
    // Returns a SingleStatMultiSourceChart rather than a SimpleChart, because each series draws
    // its data from a different page set.
    return new SingleStatMultiSourceChart(chart_descriptor, chart_items);
  }
  
  
  /**
   * Peak page duration chart
   * @param peakpages
   * @param metric -- usually PredefinedMetricDefinition.DUR
   * @param axis_label -- Y axis label
   * @param show_legend
   * @param show_axis_labels
   * @return
   */
  public static WpiChart createPeakPageDurationSummaryChart(PeakPageAnalysisFacade peakpages, 
      MetricDefinition metric, String axis_label, 
      boolean show_legend, boolean show_axis_labels, boolean users_on_domain){
    // The array is sized by getNumberPages, while the loop fills it from getPageList, so the two
    // must agree: more pages in the list than the count would overflow the array, and fewer would
    // leave null slots.
    int num_pages = peakpages.getNumberPages();
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[num_pages];
    int index = 0;
    for (PeakPageAnalysisItem item : peakpages.getPageList()){
      
      PageStepAnalysisFacade page_facade = item.getPage();
      MetricSetDefinition page_def;
      IMetricSet page_set;
      // With users on the domain, each page's user-level set and definition replace its time-based
      // ones, so both the data and the x metric change together.
      if (users_on_domain){
        page_def = page_facade.getUserLevelMetricSetDefinition();
        page_set = page_facade.getUserLevelMetricSet();
      }
      else{
        page_def = page_facade.getSetDefinition();
        page_set = page_facade.getMetricSet();
      }
      
      // The x metric is looked up in whichever definition was chosen above, so the user-level and
      // elapsed-time variants each use their own column layout.
      int x_metric_index;
      if (users_on_domain)
        x_metric_index = page_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
      else
        x_metric_index = page_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      
      int y_metric_index = page_def.findDefinitionIndex(metric);
      
      
      chart_items[index] = new ChartItemDescriptor(page_def, 
          page_set, 
          x_metric_index, y_metric_index, 0);
      // Point markers are drawn only in the user-level view; on the time axis the series are plain
      // lines.
      chart_items[index]._plot_shapes = users_on_domain;
      // Colours go by visit order, counted by index, not by any page id.
      chart_items[index]._color = getDefaultColor(index);
      index++;
      
    }
    ChartDescriptor chart_descriptor;
    if (users_on_domain)
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, 
          PredefinedMetricDefinition.USER_LEVEL);
    else
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, 
        PredefinedMetricDefinition.ELAPSED_TIME);
    chart_descriptor.setAxisLabels(new String[]{axis_label}, true);
    // The marker is drawn only when every testcase in the whole test shares one duration goal, not
    // per page.
    addPageDurationGoalMarker(peakpages.getTestAnalysis(), chart_descriptor);
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Passes false for the built-in page-duration marker so that only the transaction's own duration
   * goal marker is added afterwards.
   */
  public static WpiChart createTransactionDurationMinMaxAvgChart(TransactionAnalysisFacade txn, MetricSetDefinition set_def, 
      IMetricSet set, boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain){
   
    WpiChart chart = createDurationMinMaxAvgChart(txn.getTestAnalysis(), set_def, set, 
        show_legend, show_axis_labels, users_on_domain, false); 
    
    addTransactionDurationGoalMarker(txn, chart.getChartDescriptor());
    return chart;
  }
  
  /**
   * @param test_results
   * @param set
   * @param show_legend
   * @param show_axis_labels
   * @param users_on_domain -- show user level on x axis, otherwise elapsed time
   * @return
   */
  private static WpiChart createDurationMinMaxAvgChart(LoadtestAnalysisFacade test_results, MetricSetDefinition set_def, 
      IMetricSet set, boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain, boolean add_page_duration_goal_marker){
    // Draws average, maximum and minimum duration from one set, plus a total-users series when
    // time is on the x axis.
    ChartItemDescriptor chart_items[];
    
    MetricDefinition user_metric = PredefinedMetricDefinition.USER_LEVEL;
    int domain_index;
    // Three slots suffice for the user-level view; the time view needs a fourth slot for the
    // concurrent-users series that only it adds.
    if (users_on_domain){
      chart_items = new ChartItemDescriptor[3];
      domain_index = set_def.findDefinitionIndex(user_metric);
    }
    else{
      chart_items = new ChartItemDescriptor[4];
      MetricDefinition time_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_index = set_def.findDefinitionIndex(time_metric);
    }
    // REPEATS is attached to each duration series as its control metric index.
    int control_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
    
    MetricDefinition metric = PredefinedMetricDefinition.AVG_DUR;
    // Slots 0 to 2 are fixed as average, maximum and minimum, each on axis 0 and coloured with
    // palette entries 0, 1 and 2, so any caller relying on series order can count on this layout.
    chart_items[0] = new ChartItemDescriptor(set_def, 
        set, domain_index, 
        set_def.findDefinitionIndex(metric), 0);
    chart_items[0]._control_metric_index = control_index;
    chart_items[0]._color = getDefaultColorList()[0];
    
    metric = PredefinedMetricDefinition.MAX_DUR;
    chart_items[1] = new ChartItemDescriptor(set_def, 
        set, domain_index, 
        set_def.findDefinitionIndex(metric), 0);
    chart_items[1]._control_metric_index = control_index;
    chart_items[1]._color = getDefaultColorList()[1];
    
    metric = PredefinedMetricDefinition.MIN_DUR;
    chart_items[2] = new ChartItemDescriptor(set_def, 
        set, domain_index, 
        set_def.findDefinitionIndex(metric), 0);
    chart_items[2]._control_metric_index = control_index;
    chart_items[2]._color = getDefaultColorList()[2];
    
    // add a chart item for number of concurrent users if we are charting vs. time
    if (!users_on_domain){
      // The users series comes from the test summary set rather than from set, and it uses the
      // summary set's own ELAPSED_TIME index and axis 1.
      LoadtestResult result = test_results.getResult();
      TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
      int summary_time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      chart_items[3] = new ChartItemDescriptor(summary_def, 
          result.getMetricSetMap().getSet(summary_def.getSetId()), 
          summary_time_index, 
          summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
    }
    
    // Shape plotting follows the domain for every slot, including the users series.
    for (int i=0;i<chart_items.length;i++){
      chart_items[i]._plot_shapes = users_on_domain;
      
    }
  
    ChartDescriptor chart_descriptor;
    if (users_on_domain)
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.USER_LEVEL);
    else
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    
    // The y-axis label is a localised text key; it is the only label set, so axis 1 stays
    // unlabelled.
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("Duration_(min:sec)")}, true);
    
    // Page and transaction wrappers pass false and then add their own, more specific goal marker
    // instead.
    if (add_page_duration_goal_marker)
      addPageDurationGoalMarker(test_results, chart_descriptor);
    
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Same three duration series, then the page's own duration goal is added as a marker in place of
   * the test-wide one.
   */
  public static WpiChart createPageDurationMinMaxAvgChart(PageStepAnalysisFacade page, MetricSetDefinition set_def, 
      IMetricSet set, boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain){
    
    WpiChart chart = createDurationMinMaxAvgChart(page.getTestAnalysis(), set_def, set, 
        show_legend, show_axis_labels, users_on_domain, false);
    
    addPageDurationGoalMarker(page, chart.getChartDescriptor());
    return chart;
  }
  
  /**
   * @param test_results
   * @param set_def
   * @param metric_set
   * @param show_legend
   * @param show_axis_labels
   * @param users_on_domain -- true result in chart of failures versus user level, otherwise versus elapsed time
   * @return
   */
  public static WpiChart createTestFailuresChart(LoadtestAnalysisFacade test_results, MetricSetDefinition set_def, IMetricSet metric_set, 
      boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain){
    
    // Whether a failure-rate goal may be shown comes from the summary-level analysis setting, but
    // goal is null, so this chart never gets a goal marker.
    return createFailuresChart(test_results, set_def, metric_set, show_legend, show_axis_labels, 
        users_on_domain, test_results.getResult().getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled(), 
        null);
  }
  
  /**
   * @param test_results
   * @param set_def
   * @param set
   * @param show_legend
   * @param show_axis_labels
   * @param users_on_domain
   * @return
   */
  public static WpiChart createPageFailuresChart(LoadtestAnalysisFacade test_results, MetricSetDefinition set_def, IMetricSet set, 
      boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain){
    // As with the test chart, the page-level setting is read but the null goal means no marker is
    // drawn.
    return createFailuresChart(test_results, set_def, set, show_legend, show_axis_labels, 
        users_on_domain, test_results.getResult().getAnalysisSettings().isPageLevelFailureAnalysisEnabled(), null);
  }
  
  /**
   * The only entry point that passes a real goal, so only transaction failure charts can show a
   * failure-rate goal line.
   */
  public static WpiChart createTransactionFailuresChart(LoadtestAnalysisFacade test_results, 
      MetricSetDefinition set_def, IMetricSet set, 
      boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain, FailureRateGoal goal){
    

    return createFailuresChart(test_results, set_def, set, show_legend, show_axis_labels, 
        users_on_domain, test_results.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled(), goal);
  }
  
  
  
  /**
   * @param set_def
   * @param set
   * @return
   */
  private static WpiChart createFailuresChart(LoadtestAnalysisFacade analysis, MetricSetDefinition set_def,
      IMetricSet set, boolean show_legend, boolean show_axis_labels, 
      boolean users_on_domain, boolean failure_goal_display_enabled, 
      FailureRateGoal goal){
    
    // FAILURES is preferred and PAGES_FAILED is the fallback, so the same code serves set
    // definitions that name the failure count either way.
    int failures_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
    if (failures_index == -1)
      failures_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGES_FAILED);
    
    int num_items;
    // The slot count depends on whether a failure-count metric was found and on the domain; for
    // example, a set with FAILURES, FAILURE_RATE and time on the x axis gets three slots:
    // failures, users and failure rate.
    if (failures_index < 0)//if chart will display errors only
      num_items = 2;
    else
      num_items = 3;
    
    // The user-level view has no users series, so one slot fewer is needed.
    if (users_on_domain)
      num_items--;
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[num_items];
    int domain_index;
    if (users_on_domain){
      MetricDefinition domain_metric_def = PredefinedMetricDefinition.USER_LEVEL;
      domain_index = set_def.findDefinitionIndex(domain_metric_def);
    }
    else{
      MetricDefinition domain_metric_def = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_index = set_def.findDefinitionIndex(domain_metric_def);
    }
    
    int axis_index = 0;
    // When neither failure-count metric exists, ERRORS is charted in the first slot instead.
    if (failures_index < 0)
      failures_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
    // The post-increment passes 0 as this item's axis and leaves axis_index at 1 for the next
    // series.
    chart_items[axis_index] = new ChartItemDescriptor(set_def, 
        set, domain_index, 
        failures_index, axis_index++);
    
    if (!users_on_domain){
      LoadtestResult result = analysis.getResult();
      TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
      int summary_time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      // The users series is built from the summary set with its own time index, takes axis 1, and
      // pushes the next free axis to 2.
      chart_items[axis_index] = new ChartItemDescriptor(summary_def, 
          result.getMetricSetMap().getSet(summary_def.getSetId()), 
          summary_time_index, summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), axis_index);
      axis_index++;
    }
    
    // FAILURE_RATE is preferred over PAGE_FAILURE_RATE, mirroring the failure-count lookup above.
    int failure_rate_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE);
    if (failure_rate_index == -1)
      failure_rate_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
    
    int failure_rate_axis = -1;
    if (failure_rate_index >= 0){
      // The failure-rate series gets the next free axis, which is 2 on the time view and 1 on the
      // user-level view.
      chart_items[axis_index] = new ChartItemDescriptor(set_def, 
          set, domain_index, 
          failure_rate_index, axis_index);
      
      //TODO: improve by finding the scale of metric, multiplying it by 100,
      //and appending percent sign.  Or hiding scale
      chart_items[axis_index]._name = set_def.getDefinition(failure_rate_index).getName() + " (%)";
      // Remembers which axis holds the failure rate, so the goal marker below is attached only
      // when such a series exists.
      failure_rate_axis = axis_index;
    }
    
     
    
    for (int i=0;i<chart_items.length;i++){
      chart_items[i]._plot_shapes = users_on_domain;
      
    }
  
    ChartDescriptor chart_descriptor;
    if (users_on_domain)
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.USER_LEVEL);
    else
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    
    
    // A marker needs a failure-rate series, the display setting turned on, and a real goal that is
    // not the NoFailureRateGoal placeholder.
    if (failure_rate_axis >= 0 && failure_goal_display_enabled){
      if (goal != null && !(goal instanceof NoFailureRateGoal))
        chart_descriptor.addMarker(new MarkerDescriptor(TextFactory.getText("Failure_Rate_Goal"), goal.getMaxRate() * 100f,//convert to percent 
          getDefaultColorList()[3], true, axis_index));
      
    }
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  private static FailureRateGoal findFailureRateGoal(LoadtestAnalysisFacade analysis, MetricSetDefinition set_def){
    FailureRateGoal goal = null;
    if (set_def instanceof TransactionMetricSetDefinition){
      TransactionMetricSetDefinition txn_def = (TransactionMetricSetDefinition)set_def;
      goal = txn_def.getTransaction().getFailureRateGoal();
    }
    //if no goal is defined at transaction level, use the goal defined for the entire profile
    if (goal == null)
      goal = analysis.getResult().getParentProfile().getFailureRateGoal();
    
    if (goal instanceof NoFailureRateGoal)
      return null;
    
    return goal;
  }
  
  
  /**
   * @param analysis
   * @param show_legend
   * @param show_axis_labels
   * @param add_page_duration_goal_marker
   * @param monochrome -- to display page durations as plain dots with no coloring for profile entries
   * @return
   */
  public static WpiChart createPageDurationDetailChart(LoadtestAnalysisFacade analysis, 
      boolean show_legend, boolean show_axis_labels, boolean add_page_duration_goal_marker, 
      boolean monochrome){
    // Builds the raw page-duration scatter for every page of every profile entry; the monochrome
    // flag picks between one combined series and one series per entry.
    WpiChart chart;
    if (monochrome){
      // Monochrome flattens every page of every entry into two parallel lists, which become a
      // single combined series.
      ArrayList<MetricSetDefinition> set_defs = new ArrayList<MetricSetDefinition>();
      ArrayList<IMetricSet> sets = new ArrayList<IMetricSet>();
      
      for (ProfileEntryAnalysisFacade profile_analysis : analysis.getProfileEntries()){
        for (PageStepAnalysisFacade page : profile_analysis.getPages()){
          set_defs.add(page.getSetDefinition());
          sets.add(page.getMetricSet());
        }
      }
      chart = createMultiPageDurationDetailChart(analysis.getResult(), set_defs, sets, show_legend, show_axis_labels, monochrome);
    }
    else{
      // The coloured path groups pages per profile entry, so each entry becomes one series with
      // its own colour; the lists at the same index describe the same entry.
      ArrayList<List<MetricSetDefinition>> testcase_defs = new ArrayList<List<MetricSetDefinition>>();
      ArrayList<List<IMetricSet>> testcase_sets = new ArrayList<List<IMetricSet>>();
      for (ProfileEntryAnalysisFacade profile_analysis : analysis.getProfileEntries()){
        ArrayList<MetricSetDefinition> set_defs = new ArrayList<MetricSetDefinition>();
        ArrayList<IMetricSet> sets = new ArrayList<IMetricSet>();
        for (PageStepAnalysisFacade page : profile_analysis.getPages()){
          set_defs.add(page.getSetDefinition());
          sets.add(page.getMetricSet());
        }
        testcase_defs.add(set_defs);
        testcase_sets.add(sets);
      }
      // show_legend is not passed on: the grouped overload always hides the legend.
      chart = createMultiPageDurationDetailChart(analysis.getResult(), testcase_defs, testcase_sets, show_axis_labels);
    }
    
    // The test-wide page-duration marker is optional here, unlike the page overload below, which
    // always adds its page goal.
    if (add_page_duration_goal_marker)
      addPageDurationGoalMarker(analysis, chart.getChartDescriptor());
    
    return chart;
  }
  
  public static WpiChart createPageDurationDetailChart(LoadtestAnalysisFacade test_results, 
      ProfileEntryAnalysisFacade profile_analysis, 
      boolean show_legend, boolean show_axis_labels, 
      boolean add_page_duration_goal_marker, 
      boolean monochrome){
    // Collects the pages of one profile entry in order; definitions and sets stay paired by index.
    ArrayList<MetricSetDefinition> set_defs = new ArrayList<MetricSetDefinition>();
    ArrayList<IMetricSet> sets = new ArrayList<IMetricSet>();
    for (PageStepAnalysisFacade page : profile_analysis.getPages()){
      set_defs.add(page.getSetDefinition());
      sets.add(page.getMetricSet());
    }
    // Each page becomes its own coloured series unless monochrome merges them.
    WpiChart chart = createMultiPageDurationDetailChart(test_results.getResult(), set_defs, sets, show_legend, show_axis_labels, monochrome);
    
    if (add_page_duration_goal_marker)
      addPageDurationGoalMarker(test_results, chart.getChartDescriptor());
    
    return chart;
  }
  
  public static WpiChart createPageDurationDetailChart(LoadtestResult test_results, 
      PageStepAnalysisFacade page, 
      boolean show_legend, boolean show_axis_labels){
    // A single page is always drawn monochrome, which gives a users series plus one scatter
    // series.
    ArrayList<MetricSetDefinition> set_defs = new ArrayList<MetricSetDefinition>();
    set_defs.add(page.getSetDefinition());
    ArrayList<IMetricSet> sets = new ArrayList<IMetricSet>();
    sets.add(page.getMetricSet());
    
    WpiChart chart = createMultiPageDurationDetailChart(test_results, set_defs, sets, 
        show_legend, show_axis_labels, true);
    
    // The page's own goal marker is always added, with no flag to skip it.
    addPageDurationGoalMarker(page, chart.getChartDescriptor());
    
    return chart;
  }
  
  
  /**
   * Users always take slot 0 on axis 1; duration data fills the rest on axis 0. The lists must be
   * non-empty and index-aligned, since get(0) is read unconditionally.
   */
  private static WpiChart createMultiPageDurationDetailChart(LoadtestResult test_results, 
      List<MetricSetDefinition> set_defs, 
      List<IMetricSet> sets, boolean show_legend, boolean show_axis_labels, boolean monochrome){
    
    //one chart item designated for users (list at right axis)
    //the rest of items are for each testcase+page
    ChartItemDescriptor chart_items[];
    // Monochrome needs two slots, while per-page colouring needs one slot per page plus the users
    // slot; for example, four pages give five slots.
    if (monochrome)
      chart_items = new ChartItemDescriptor[2];//1st = users, 2nd = all page duration data
    else
      chart_items = new ChartItemDescriptor[1 + set_defs.size()];
  
    TestSummaryMetricDefinition summary_def = test_results.getDefinition().getTestSummaryDefinition();
    //users wrt time
    int summary_time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    // Total users come from the test summary set, plotted against that set's own ELAPSED_TIME
    // index.
    chart_items[0] = new ChartItemDescriptor(summary_def, 
        test_results.getMetricSetMap().getSet(summary_def.getSetId()),
        summary_time_index, summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
    
    MetricSetDefinition set_def = set_defs.get(0);
    // The first page's ELAPSED_TIME index is reused for every page, so all page definitions must
    // place elapsed time at the same position.
    int page_time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    if (!monochrome){
      for (int i=0;i<set_defs.size();i++){
        set_def = set_defs.get(i);
        
        // Page i goes into slot i + 1 because slot 0 is taken by users; its colour is palette
        // entry i.
        chart_items[i + 1] = new ChartItemDescriptor(set_def, 
            sets.get(i), 
            page_time_index, 
            set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
        chart_items[i + 1]._scatter_chart = true;
        chart_items[i + 1]._color = getDefaultColor(i);
      }
    }//monochrome
    else{
      // The list-taking constructor merges all pages into one series. Its y index is looked up
      // only in the first definition, so all pages must also share the PAGE_DURATION_DETAIL
      // position.
      chart_items[1] = new ChartItemDescriptor(set_defs, 
          sets, 
          page_time_index, 
          set_defs.get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
      chart_items[1]._scatter_chart = true;
    }
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, 
        PredefinedMetricDefinition.ELAPSED_TIME);
    // There are two labels, in order: the localised duration text for axis 0 and the users metric
    // name for axis 1.
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("Duration_(min:sec)"), 
        PredefinedMetricDefinition.USERS.getName()}, true);
    
    return new SimpleChart(chart_descriptor, chart_items);
    
  }
  
  /**
   * One series per profile entry, each spanning that entry's pages, plus the users series in slot
   * 0.
   */
  private static WpiChart createMultiPageDurationDetailChart(LoadtestResult test_results, 
      List<List<MetricSetDefinition>> set_defs, 
      List<List<IMetricSet>> sets, boolean show_axis_labels){
    
    //one chart item designated for users (list at right axis)
    //the rest of items are for each testcase+page
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[1 + set_defs.size()];
  
    TestSummaryMetricDefinition summary_def = test_results.getDefinition().getTestSummaryDefinition();
    //users wrt time
    int summary_time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    chart_items[0] = new ChartItemDescriptor(summary_def, 
        test_results.getMetricSetMap().getSet(summary_def.getSetId()),
        summary_time_index, summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
    
    // The time index comes from the first page of the first entry and is reused everywhere, and
    // each entry's y index is taken from its own first page.
    MetricSetDefinition set_def = set_defs.get(0).get(0);
    int page_time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

    for (int i=0;i<set_defs.size();i++){
      List<MetricSetDefinition> item_definitions = set_defs.get(i);
      
      // Both lists are indexed by entry; entry i fills slot i + 1 and gets palette colour i, so
      // entries beyond ten repeat colours.
      chart_items[i + 1] = new ChartItemDescriptor(item_definitions, 
          sets.get(i), 
          page_time_index, 
          item_definitions.get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
      chart_items[i + 1]._scatter_chart = true;
      chart_items[i + 1]._color = getDefaultColor(i);
    }
   
    // The legend is forced off here, whatever the calling overload was given.
    ChartDescriptor chart_descriptor = new ChartDescriptor(false/*don't show long legend*/, show_axis_labels, 
        PredefinedMetricDefinition.ELAPSED_TIME);
    
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("Duration_(min:sec)"), 
        PredefinedMetricDefinition.USERS.getName()}, true);
    
    return new SimpleChart(chart_descriptor, chart_items);
    
  }
  
  /**
   * @param page
   * @param set_def
   * @param metric_set
   * @param show_legend
   * @param users_on_domain
   * @param show_axis_labels
   * @return
   */
  public static WpiChart createWaitingUsersChart(PageStepAnalysisFacade page, MetricSetDefinition set_def, IMetricSet metric_set, 
      boolean show_legend,
      boolean users_on_domain, boolean show_axis_labels){
    // The test-wide marker is turned off so that only this page's own goal is drawn.
    WpiChart chart = createWaitingUsersChart(page.getTestAnalysis(), set_def, metric_set, 
        show_legend, show_axis_labels, 
        users_on_domain, false);
    
    addPageDurationGoalMarker(page, chart.getChartDescriptor());
    return chart;
  }
  
  public static WpiChart createWaitingUsersChart(TransactionAnalysisFacade txn, MetricSetDefinition set_def, IMetricSet metric_set, 
      boolean show_legend,
      boolean users_on_domain, boolean show_axis_labels){
    // Same construction as the page variant, with the transaction duration goal as the only
    // marker.
    WpiChart chart = createWaitingUsersChart(txn.getTestAnalysis(), set_def, metric_set, 
        show_legend, show_axis_labels, 
        users_on_domain, false);
    addTransactionDurationGoalMarker(txn, chart.getChartDescriptor());
    return chart;
  }
  
  /**
   * Shows average wait time and average duration on axis 0, and waiting users plus, on the time
   * view, total users on axis 1.
   */
  public static WpiChart createWaitingUsersChart(LoadtestAnalysisFacade test_results, MetricSetDefinition set_def, IMetricSet metric_set, 
      boolean show_legend,
      boolean show_axis_labels, boolean users_on_domain, boolean add_page_duration_goal_marker){
    ChartItemDescriptor chart_items[];
    
    // The time view needs a fourth slot for the total-users series.
    if (users_on_domain)
      chart_items = new ChartItemDescriptor[3];
    else//users over time adds 1 chart item for user count
      chart_items = new ChartItemDescriptor[4];
    
    TestSummaryMetricDefinition summary_def = test_results.getResult().getDefinition().getTestSummaryDefinition();
    
    //page duration
    int page_domain_index;
    if (users_on_domain)
      page_domain_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
    else
      page_domain_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    
    // When the resource-level wait-time metric is absent, the page-level one is read and the item
    // is described with summary_def, while the data still comes from metric_set.
    MetricSetDefinition wait_time_set_def = set_def;
    int wait_time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
    if (wait_time_index < 0){//could be summary metric set if there is only a single item 
      wait_time_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
      wait_time_set_def = summary_def;
    }
    chart_items[0] = new ChartItemDescriptor(wait_time_set_def, 
        metric_set, page_domain_index, 
        wait_time_index, 0);
    
    MetricSetDefinition avg_dur_set_def = set_def;
    // The same fallback for average duration: missing AVG_DUR switches the lookup to AVG_PAGE_DUR
    // in the summary definition, which then describes the item.
    int avg_dur_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
    if (avg_dur_index < 0){//summary-level metric set definition
      avg_dur_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
      avg_dur_set_def = summary_def;
    }
    chart_items[1] = new ChartItemDescriptor(avg_dur_set_def, 
        metric_set, page_domain_index, 
        avg_dur_index, 0);

    int summary_domain_index;
    
    //users over time.
    if (users_on_domain)
      summary_domain_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
    else
      summary_domain_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    
    // Slots 0 and 1 are fixed; the counter places total users and then waiting users without gaps,
    // giving index 3 for waiting users on the time view and index 2 on the user-level view.
    int next_chart_index = 2;
    if (!users_on_domain){
      
      // Total users are read from the summary set in the result's map, not from metric_set.
      chart_items[next_chart_index++] = new ChartItemDescriptor(summary_def, 
          test_results.getResult().getMetricSetMap().getSet(summary_def.getSetId()),
          summary_domain_index, summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
    }
    
    MetricSetDefinition waiting_users_set_def = set_def;
    // Waiting users fall back from BUSY_USERS to BUSY_PAGE_USERS in summary_def, the same pattern
    // as the two metrics above; the item goes on axis 1.
    int waiting_users_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
    if (waiting_users_index < 0){//summary-level metric set definition
      waiting_users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS);
      waiting_users_set_def = summary_def;
    }
    chart_items[next_chart_index++] = new ChartItemDescriptor(waiting_users_set_def, 
        metric_set, page_domain_index, 
        waiting_users_index, 1);
    
    for (int i=0;i<chart_items.length;i++){
      chart_items[i]._plot_shapes = users_on_domain;
      
    }
  
    ChartDescriptor chart_descriptor;
    if (users_on_domain)
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.USER_LEVEL);
    else
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    
    // Only axis 0 gets a label; the users axis has none.
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("Duration_(min:sec)")}, true);
    if (add_page_duration_goal_marker)
      addPageDurationGoalMarker(test_results, chart_descriptor);
    
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Chart for utilization of server resources
   * @param results
   * @return
   */
  public static WpiChart createServerStatsChart(LoadtestResult results, ServerMetricDefinition server_def, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates){
    // The elapsed-time index comes from the summary definition and is used for the server series
    // too, so the server set must place elapsed time at the same position.
    MetricSetDefinition main_set_def = results.getDefinition().getTestSummaryDefinition();
    int x_metric_index = main_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    
    //memory and CPU on one axis, users on second
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[3];
    // CPU and memory percentages share axis 0 and read the server's set from the result map by set
    // id.
    chart_items[0] = new ChartItemDescriptor(server_def, 
        results.getMetricSetMap().getSet(server_def.getSetId()),
        x_metric_index, 
        server_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT), 0); 
    chart_items[1] = new ChartItemDescriptor(server_def, 
        results.getMetricSetMap().getSet(server_def.getSetId()),
        x_metric_index, 
        server_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT), 0);
    
    // Total users go on axis 1 from the summary set.
    chart_items[2] = new ChartItemDescriptor(main_set_def, 
             results.getMetricSetMap().getSet(main_set_def.getSetId()),
             x_metric_index, 
             main_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    // The one label combines both localised percentage names with a slash, because both series
    // share that axis.
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("CPU_%") + " / " + 
        TextFactory.getText("Memory_%")}, true);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Each server metric is added only if present. Axes: CPU and memory share 0, network transmit is
   * 1, disk I/O time is 2, and users are 3 on the time view only.
   */
  public static WpiChart createServerSummaryChartAdvanced(LoadtestResult results, ServerAnalysisFacade server,
      boolean show_legend, boolean show_axis_labels, 
      boolean listen_for_updates, boolean users_on_domain){
    
    MetricSetDefinition main_set_def = results.getDefinition().getTestSummaryDefinition();
    int x_metric_index;
    MetricSetDefinition set_def;
    IMetricSet metric_set;
    MetricDefinition domain_metric;
    
    // The user-level view takes both the definition and the data from the server facade; the time
    // view reads the data set from the result map by the server definition's id.
    if (users_on_domain){
      set_def = server.getUserlevelSetDefinition();
      metric_set = server.getUserlevelMetricSet();
      domain_metric = PredefinedMetricDefinition.USER_LEVEL;
      x_metric_index = set_def.findDefinitionIndex(domain_metric);
    }
    else{
      set_def = server.getServerDefinition();
      metric_set = results.getMetricSetMap().getSet(set_def.getSetId());
      domain_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      // In the time view the x index comes from the summary definition, so the server definition
      // must store elapsed time at the same position.
      x_metric_index = main_set_def.findDefinitionIndex(domain_metric);
    }
    
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    //Object-specific CPU utilization
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT) >=0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          x_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT), 0));
    }
    
    //Object-specific Memory utilization
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT) >=0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          x_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT), 0));
    }
    
    //Bytes Transmitted on network interface
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC) >=0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          x_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC), 1));
    }
    
    //Disk Utilization
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) >=0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          x_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME), 2));
    }
    
    if (!users_on_domain){
      // Total users come last, on axis 3, even when some of axes 0 to 2 were left unused.
      chart_item_list.add(new ChartItemDescriptor(main_set_def, 
          results.getMetricSetMap().getSet(main_set_def.getSetId()),
          x_metric_index, 
          main_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 3));
    }
    
    // toArray returns the same descriptor objects the list holds, so setting the flag through the
    // list below also changes the array entries.
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[chart_item_list.size()];
    chart_items = chart_item_list.toArray(chart_items);
    for (int i=0;i<chart_items.length;i++){
      chart_item_list.get(i)._plot_shapes = users_on_domain;
    }
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, domain_metric);
    // Only one label is set, for axis 0, even though up to four axes may be used.
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("CPU_%") + " / " + 
        TextFactory.getText("Memory_%")}, true);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Axes are allocated in order for disk service time, reads and writes together, and I/O time,
   * with users last on the time view. Labels are appended in the same order.
   */
  public static WpiChart createServerDiskChart(LoadtestResult results, ServerAnalysisFacade server,
      boolean show_legend, boolean show_axis_labels, 
      boolean listen_for_updates, boolean users_on_domain){
    
    MetricSetDefinition main_set_def = results.getDefinition().getTestSummaryDefinition();
    MetricSetDefinition set_def;
    IMetricSet metric_set;
    MetricDefinition domain_metric;
    int domain_metric_index;
    
    if (users_on_domain){
      set_def = server.getUserlevelSetDefinition();
      metric_set = server.getUserlevelMetricSet();
      domain_metric = PredefinedMetricDefinition.USER_LEVEL;
      domain_metric_index = set_def.findDefinitionIndex(domain_metric);
    }
    else{
      set_def = server.getServerDefinition();
      metric_set = results.getMetricSetMap().getSet(set_def.getSetId());
      domain_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_metric_index = main_set_def.findDefinitionIndex(domain_metric);
    }
    
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    ArrayList<String> chart_axis_labels = new ArrayList<String>();
    
    int axes_used = 0;
    //Average Disk service time
    int index = set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME);
    // Presence is tested with index > 0 here, so a metric stored at position 0 of the definition
    // is treated as absent.
    if (index > 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, index, 0));
      chart_axis_labels.add(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME.getName());
      axes_used++;
    }
    
    //Reads/sec and writes/sec on one chart
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_READS_PERSEC) > 0 || 
        set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_WRITES_PERSEC) > 0){
      index = set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_READS_PERSEC);
      if (index > 0){
        chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, index, axes_used));
      }
      
      index = set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_WRITES_PERSEC);
      if (index > 0){
        chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, index, axes_used));
      }
      chart_axis_labels.add(TextFactory.getText("Read_/_Writes_per_sec"));
      axes_used++;
    }
    
    //Disk Utilization
    index = set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
    if (index > 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, index, axes_used));
      chart_axis_labels.add(PredefinedMetricDefinition.DISK_PCT_IOTIME.getName());
      axes_used++;
    }
    
    // When exactly two axes are in use, users jump to axis 3: service time on 0 and read/write on
    // 1 give axes_used 2, so users go on 3 and axis 2 stays empty.
    if (axes_used == 2)  axes_used++;
    if (!users_on_domain){
      chart_item_list.add(new ChartItemDescriptor(main_set_def, 
          results.getMetricSetMap().getSet(main_set_def.getSetId()),
          domain_metric_index, 
          main_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), axes_used));
      // Labels are appended, so the users label is the list's next entry, not one placed at axis
      // 3.
      chart_axis_labels.add(PredefinedMetricDefinition.TOTAL_USERS.getName());
    }
    
    //plot data point shapes when user level is on the x axis
    for (ChartItemDescriptor descriptor : chart_item_list)
      descriptor._plot_shapes = users_on_domain;
    
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[chart_item_list.size()];
    chart_items = chart_item_list.toArray(chart_items);
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, domain_metric);
    // The label array's order follows the order of the appends above.
    chart_descriptor.setAxisLabels(chart_axis_labels.toArray(new String[chart_axis_labels.size()]), true);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  public static WpiChart createServerNetworkTrafficChart(LoadtestResult results, ServerAnalysisFacade server,
      boolean show_legend, boolean show_axis_labels, 
      boolean listen_for_updates, boolean users_on_domain){
    
    MetricSetDefinition main_set_def = results.getDefinition().getTestSummaryDefinition();
    MetricSetDefinition set_def;
    IMetricSet metric_set;
    MetricDefinition domain_metric;
    
    int domain_metric_index;
    if (users_on_domain){
      set_def = server.getUserlevelSetDefinition();
      metric_set = server.getUserlevelMetricSet();
      domain_metric = PredefinedMetricDefinition.USER_LEVEL;
      domain_metric_index = set_def.findDefinitionIndex(domain_metric);
    }
    else{
      set_def = server.getServerDefinition();
      metric_set = results.getMetricSetMap().getSet(set_def.getSetId());
      domain_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_metric_index = main_set_def.findDefinitionIndex(domain_metric);
    }
    
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    // Labels are placed with set at each axis number, which relies on SparseArrayList accepting
    // indexes at or past its current end.
    ArrayList<String> chart_axis_labels = new SparseArrayList<String>();
    
    int axis = 0;
    //Recieved and Transmitted Bytes/sec on one chart
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC) >= 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          domain_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC), 
          axis));
      
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          domain_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC), 
          axis));
      
      
      // The label is stored at this pair's axis number, so labels line up with axes even when one
      // group is missing.
      chart_axis_labels.set(axis, TextFactory.getText("Bandwidth"));
      axis++;
    }
    
    //Packets Recieved and Transmitted / sec
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC) >= 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          domain_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC), 
          axis));
      
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          domain_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC), 
          axis));
      
      chart_axis_labels.set(axis, TextFactory.getText("Packets_/_sec"));
      axis++;
    }
    
    // Users skip axis 0 when no network series exist and skip axis 2 when both groups exist. For
    // example, bandwidth and packets give axis 2, so users go to axis 3.
    if (axis == 0 || axis == 2)  axis++;
    if (!users_on_domain){
      chart_item_list.add(new ChartItemDescriptor(main_set_def, 
          results.getMetricSetMap().getSet(main_set_def.getSetId()),
          domain_metric_index, 
          main_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), axis));
      // The users label is set at the possibly bumped axis, which can leave a gap in the sparse
      // label list.
      chart_axis_labels.set(axis, PredefinedMetricDefinition.TOTAL_USERS.getName());
    }
    
    for (ChartItemDescriptor descriptor : chart_item_list)
      descriptor._plot_shapes = users_on_domain;
      
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[chart_item_list.size()];
    chart_items = chart_item_list.toArray(chart_items);
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, domain_metric);
    chart_descriptor.setAxisLabels(chart_axis_labels.toArray(new String[chart_axis_labels.size()]), true);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  public static WpiChart createServerNetworkErrorChart(LoadtestResult results, ServerAnalysisFacade server,
      boolean show_legend, boolean show_axis_labels, 
      boolean listen_for_updates, boolean users_on_domain){
    
    // Collisions, TCP retransmissions and receive/transmit errors each get the next free axis when
    // present, with users after them on the time view.
    MetricSetDefinition summary_set_def = results.getDefinition().getTestSummaryDefinition();
    MetricSetDefinition set_def;
    IMetricSet metric_set;
    MetricDefinition domain_metric;
    
    int domain_metric_index;
    if (users_on_domain){
      set_def = server.getUserlevelSetDefinition();
      metric_set = server.getUserlevelMetricSet();
      domain_metric = PredefinedMetricDefinition.USER_LEVEL;
      domain_metric_index = set_def.findDefinitionIndex(domain_metric);
    }
    else{
      set_def = server.getServerDefinition();
      metric_set = results.getMetricSetMap().getSet(set_def.getSetId());
      domain_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_metric_index = summary_set_def.findDefinitionIndex(domain_metric);
    }
    
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    ArrayList<String> chart_axis_labels = new SparseArrayList<String>();
    
    int axis = 0;
    //collisions
    int y_metric_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS);
    // A present metric claims the next axis, and its label is stored at the same position.
    if (y_metric_index >= 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, y_metric_index, axis));
      chart_axis_labels.set(axis, PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS.getName());
      axis++;
    }
    
    //TCP segment retransmissions
    y_metric_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC);
    if (y_metric_index >= 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, y_metric_index, axis));
      chart_axis_labels.set(axis, PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC.getName());
      axis++;
    }
    
    //Errors, received and transmitted share one axis
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_RX_ERRORS) >= 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          domain_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_RX_ERRORS), 
          axis));
      
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          metric_set,
          domain_metric_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_TX_ERRORS), 
          axis));
      
      
      chart_axis_labels.set(axis, TextFactory.getText("Network_Transmit/Receive_Errors"));
      axis++;
    }
    
    // This uses the same bump rule as the network traffic chart; for example, collisions and
    // retransmissions only give axis 2, so users move to 3.
    if (axis == 0 || axis == 2) axis++;
    // The users series gets no label here, unlike in the traffic chart.
    if (!users_on_domain){
      chart_item_list.add(new ChartItemDescriptor(summary_set_def, 
          results.getMetricSetMap().getSet(summary_set_def.getSetId()),
          domain_metric_index, 
          summary_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), axis));
    }
    
    for (ChartItemDescriptor descriptor : chart_item_list)
      descriptor._plot_shapes = users_on_domain;
      
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[chart_item_list.size()];
    chart_items = chart_item_list.toArray(chart_items);

    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, domain_metric);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    chart_descriptor.setAxisLabels(chart_axis_labels.toArray(new String[chart_axis_labels.size()]), true);
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Puts GC time percentage on one axis and garbage-collection counts on a shared axis, with users
   * after them on the time view.
   */
  public static WpiChart createDotNetGarbageCollectionChart(LoadtestResult results, ServerAnalysisFacade server,
      boolean show_legend, boolean show_axis_labels, 
      boolean listen_for_updates, boolean users_on_domain){
    
    MetricSetDefinition summary_set_def = results.getDefinition().getTestSummaryDefinition();
    MetricSetDefinition set_def;
    IMetricSet metric_set;
    MetricDefinition domain_metric;
    
    int domain_metric_index;
    if (users_on_domain){
      set_def = server.getUserlevelSetDefinition();
      metric_set = server.getUserlevelMetricSet();
      domain_metric = PredefinedMetricDefinition.USER_LEVEL;
      domain_metric_index = set_def.findDefinitionIndex(domain_metric);
    }
    else{
      set_def = server.getServerDefinition();
      metric_set = results.getMetricSetMap().getSet(set_def.getSetId());
      domain_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_metric_index = summary_set_def.findDefinitionIndex(domain_metric);
    }
    
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    ArrayList<String> chart_axis_labels = new SparseArrayList<String>();
    
    int axis = 0;
    
    //Percent of time spent running garbage collection (aka GC)
    int y_metric_index = set_def.findDefinitionIndex(PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME);
    if (y_metric_index >= 0){
      chart_item_list.add(new ChartItemDescriptor(set_def, metric_set, domain_metric_index, y_metric_index, axis));
      chart_axis_labels.set(axis, PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME.getName());
      axis++;
    }
    
    //Total number of garbabge collections performed
    if (set_def.findDefinitionIndex(PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS[0]) >= 0){
      
      createItemsOnSameChartAxis(set_def,  metric_set, chart_item_list, domain_metric_index, axis, 
          PredefinedMetricDefinition.CLR_GC_COLLECTION_METRICS);
      chart_axis_labels.set(axis, TextFactory.getText("Garbage_Collections"));
      axis++;
    }
    
    // The same rule moves users off axis 0 or 2, so two used axes push users to axis 3.
    if (axis == 0 || axis == 2) axis++;
    if (!users_on_domain){
      chart_item_list.add(new ChartItemDescriptor(summary_set_def, 
          results.getMetricSetMap().getSet(summary_set_def.getSetId()),
          domain_metric_index, 
          summary_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), axis));
    }
    
    for (ChartItemDescriptor descriptor : chart_item_list)
      descriptor._plot_shapes = users_on_domain;
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, domain_metric);
    chart_descriptor.setAxisLabels(chart_axis_labels.toArray(new String[chart_axis_labels.size()]), true);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, 
        chart_item_list.toArray(new ChartItemDescriptor[chart_item_list.size()]));
    
  }
  
  /**
   * Always uses elapsed time and has no user-level variant.
   */
  public static WpiChart createDotNetApplicationsChart(LoadtestResult results, ServerAnalysisFacade server, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates){
  
  //x axis is always elapsed time
    MetricSetDefinition main_set_def = results.getDefinition().getTestSummaryDefinition();
    int x_metric_index = main_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    
    //total users and related metrics
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    // Here total users take axis 0, ahead of the server metrics.
    chart_item_list.add(new ChartItemDescriptor(main_set_def, 
         results.getMetricSetMap().getSet(main_set_def.getSetId()),
         x_metric_index, 
         main_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 0));
    
    // Each CLR loading metric present in the server definition gets its own axis starting at 1;
    // the returned count is not used.
    createItemsOnOwnChartAxes(server.getServerDefinition(), server.getMetricSet(), chart_item_list, x_metric_index, 1, 
        PredefinedMetricDefinition.CLR_LOADING_METRICS);
   
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, 
        PredefinedMetricDefinition.ELAPSED_TIME);
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_item_list.toArray(new ChartItemDescriptor[chart_item_list.size()]));
  }
  
  /**
   * Defaults to one axis per metric with no label.
   */
  public static WpiChart createServerMetricsChart(LoadtestResult results, ServerAnalysisFacade server, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, 
      boolean users_on_domain, MetricDefinition metric_defs[]){
    return createServerMetricsChart(results, server, show_legend, show_axis_labels, listen_for_updates, 
    users_on_domain, metric_defs, false, null);
  }
  
  /**
   * Adds the shared-axis flag and label, with no extra group of shared metrics.
   */
  public static WpiChart createServerMetricsChart(LoadtestResult results, ServerAnalysisFacade server, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, 
      boolean users_on_domain, MetricDefinition metric_defs[], 
      boolean on_shared_axis, String axis_label){
    return createServerMetricsChart(results, server, show_legend, show_axis_labels, listen_for_updates, 
        users_on_domain, metric_defs, on_shared_axis, axis_label, null);
  }
  
  /**
   * Chart with user level or elapsed time on x-axis
   * @param results -- test results
   * @param server -- server that is displayed on chart 
   * @param show_legend
   * @param show_axis_labels
   * @param listen_for_updates
   * @param users_on_domain -- if true then chart displays user level on x  axis, otherwise elapsed time
   * @param metric_defs -- list of metrics to display
   * @param on_shared_axis -- whether to plot all metrics on same axis
   * @param shared_axis_label -- label for axis (applies only if on_shared_axis==true)
   * @param shared_axis_metric_defs -- if given, these share one axis while metric_defs get their own axes
   * @return
   */
  public static WpiChart createServerMetricsChart(LoadtestResult results, ServerAnalysisFacade server, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates, 
      boolean users_on_domain, MetricDefinition metric_defs[], 
      boolean on_shared_axis, String shared_axis_label, MetricDefinition shared_axis_metric_defs[]){
    
    // Axis plan: either every metric on one shared axis, or metric_defs on their own axes followed
    // by shared_axis_metric_defs on one axis, or every metric on its own axis; users come last on
    // the time view.
    MetricSetDefinition main_set_def = results.getDefinition().getTestSummaryDefinition();
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    
    MetricSetDefinition set_def;
    IMetricSet metric_set;
    MetricDefinition domain_metric;
    int domain_metric_index;
    
    if (users_on_domain){
      set_def = server.getUserlevelSetDefinition();
      metric_set = server.getUserlevelMetricSet();
      domain_metric = PredefinedMetricDefinition.USER_LEVEL;
      domain_metric_index = set_def.findDefinitionIndex(domain_metric);
    }
    else{
      set_def = server.getServerDefinition();
      metric_set = results.getMetricSetMap().getSet(set_def.getSetId());
      domain_metric = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_metric_index = main_set_def.findDefinitionIndex(domain_metric);
    }
    
    int shared_axis_num = -1;
    int axis_num = 0;
    if (on_shared_axis){
      // With no separate shared list, the metric_defs themselves share axis 0.
      if (shared_axis_metric_defs == null)
        createItemsOnSameChartAxis(set_def,  metric_set, chart_item_list, domain_metric_index, axis_num, metric_defs);
      else{
        // Own axes are numbered from 0, and the count they return moves axis_num to the first free
        // axis, which the shared group then takes. For example, two present metrics use 0 and 1,
        // and the shared group uses 2.
        axis_num += createItemsOnOwnChartAxes(set_def,  metric_set, chart_item_list, domain_metric_index, axis_num, metric_defs);
        createItemsOnSameChartAxis(set_def,  metric_set, chart_item_list, domain_metric_index, axis_num, shared_axis_metric_defs);
      }
      // The shared axis number is remembered for the label, and axis_num moves past it.
      shared_axis_num = axis_num;
      axis_num++;
    }
    else
      axis_num = createItemsOnOwnChartAxes(set_def, metric_set, chart_item_list, domain_metric_index, axis_num, metric_defs);
    
    if (!users_on_domain){
      int users_axis;
      // Two used axes push users to 3, leaving axis 2 empty; otherwise users take the next free
      // axis.
      if (axis_num == 2)
        users_axis = 3;
      else
        users_axis = axis_num;
      
      chart_item_list.add(new ChartItemDescriptor(main_set_def, 
          results.getMetricSetMap().getSet(main_set_def.getSetId()),
          domain_metric_index, 
          main_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), users_axis));
    }
    
    for (ChartItemDescriptor descriptor : chart_item_list)
      descriptor._plot_shapes = users_on_domain;
      
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, domain_metric);
    if (shared_axis_num >= 0){
      // The label array is sized by the series count, and only the shared axis slot is filled; the
      // rest stay null.
      String axis_labels[] = new String[chart_item_list.size()];
      axis_labels[shared_axis_num] = shared_axis_label;
      chart_descriptor.setAxisLabels(axis_labels, true);
    }
    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, 
        chart_item_list.toArray(new ChartItemDescriptor[chart_item_list.size()]));
  }
  
  /**
   * Chart items on their own axes and returns number items added.  Only metrics that are actually present in set_def are added.
   */
  private static int createItemsOnOwnChartAxes(MetricSetDefinition set_def, IMetricSet set, 
      ArrayList<ChartItemDescriptor> chart_item_list,
      int x_metric_index, int axis, MetricDefinition metric_defs[]){
    
    // Each present metric gets the next axis number, starting from axis; the returned count lets
    // callers find the next free axis. Absent metrics consume no axis.
    int items_added = 0;
    List<MetricDefinition> metric_defs_present = findDefinitions(set_def, metric_defs);
    for (MetricDefinition metric_def : metric_defs_present){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          set, 
          x_metric_index, 
          set_def.findDefinitionIndex(metric_def), axis++));
      items_added++;
    }
    return items_added;
  }
  
  private static int createItemsOnSameChartAxis(MetricSetDefinition set_def, IMetricSet set, 
      ArrayList<ChartItemDescriptor> chart_item_list,
      int x_metric_index, int axis, MetricDefinition metric_defs[]){
    
    // All present metrics share the given axis number; the returned count equals the number of
    // series added.
    int items_added = 0;
    List<MetricDefinition> metric_defs_present = findDefinitions(set_def, metric_defs);
    for (MetricDefinition metric_def : metric_defs_present){
      chart_item_list.add(new ChartItemDescriptor(set_def, 
          set, 
          x_metric_index, 
          set_def.findDefinitionIndex(metric_def), axis));
      items_added++;
    }
    return items_added;
  }
  
  /**
   * Returns the subset of metric_defs that are also present in set_def.  The returned metrics
   * are to be added to a chart that was created using set_def.   
   * @param set_def
   * @param metric_defs
   * @return
   */
  private static List<MetricDefinition> findDefinitions(MetricSetDefinition set_def, MetricDefinition metric_defs[]){
    // The original order is kept and absent metrics are dropped; a null metric_defs array throws
    // when the loop reads it.
    ArrayList<MetricDefinition> definitions = new ArrayList<MetricDefinition>();
    for (MetricDefinition metric_def : metric_defs){
      if (set_def.findDefinitionIndex(metric_def) >= 0)
        definitions.add(metric_def);
    }
    return definitions;
  }

  /**
   * Creates a chart with only that server metric data and elapsed time.  Typically used to display same-type data for multiple servers.
   */
  public static WpiChart createServerMetricChart(LoadtestResult test_results, MetricDefinition metric, 
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates,
      MetricDefinition additional_summary_metric, boolean users_on_domain){
    // One series per server that has the metric, optionally with total users and one summary
    // metric; returns null if no server has the metric.
    AllServersMetricDefinition all_servers = test_results.getDefinition().getServerDefinition();
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    TestSummaryMetricDefinition summary_def = test_results.getDefinition().getTestSummaryDefinition();

    int count = 0;
    for (ServerMetricDefinition server_def : all_servers.getServerMetricDefinitions()){
      
      // The metric and domain indexes are looked up per server, so servers may use different
      // column layouts.
      int metric_index = server_def.findDefinitionIndex(metric);
      if (metric_index >= 0){
        int domain_index;
        if (users_on_domain)
          domain_index = server_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        else
          domain_index = server_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        
        ChartItemDescriptor descriptor = new ChartItemDescriptor(server_def, 
            test_results.getMetricSetMap().getSet(server_def.getSetId()),
            domain_index, 
            metric_index, 0); 
        // With ten palette entries, count + 10 gives the same colour as count, since the offset is
        // taken modulo the table length.
        descriptor._color = getDefaultColor(count + 10);
        descriptor._name = server_def.getName(); 
        chart_item_list.add(descriptor);
      }
      
      // The counter advances for every server, including skipped ones, so each server's colour
      // follows its position among all servers.
      count++;
    }
    
    // The null return tells callers no server had this metric; they must check for it.
    if (chart_item_list.size() == 0)
      return null;
    
    // Extra slots are added for the users series on the time view and for the optional summary
    // metric; for example, three servers with both extras give five slots.
    int num_chart_items = chart_item_list.size();
    if (!users_on_domain)
      num_chart_items++;

    if (additional_summary_metric != null)
      num_chart_items++;
    
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[num_chart_items];
    int start_item_index = 0;
    
    if (!users_on_domain){
      //users on right axis
      ChartItemDescriptor users_descriptor = new ChartItemDescriptor(summary_def, 
          test_results.getMetricSetMap().getSet(summary_def.getSetId()),
          summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
          summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1); 
      // Users take slot 0 on axis 1 when present, so the server series are moved down by
      // start_item_index.
      chart_items[0] = users_descriptor;
      start_item_index++;
    }
    
    if (additional_summary_metric != null){
      ChartItemDescriptor additional_metric_descriptor = new ChartItemDescriptor(summary_def, 
          test_results.getMetricSetMap().getSet(summary_def.getSetId()),
          summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 
          summary_def.findDefinitionIndex(additional_summary_metric), 0);
      // The extra summary metric is drawn dashed in the last palette colour on axis 0, to set it
      // apart from the server series.
      additional_metric_descriptor.setDashedLine(true);
      additional_metric_descriptor._color = getLastColor();
      chart_items[start_item_index++] = additional_metric_descriptor; 
    }
    
    for (int i=0;i<chart_item_list.size();i++){
      // The server series fill the remaining slots in the order they were found.
      chart_items[i + start_item_index] = chart_item_list.get(i);
    }

    //plot data point shapes when user level is on the x axis
    for (int i=0;i<chart_items.length;i++){
      chart_items[i]._plot_shapes = users_on_domain;
    }
    
    ChartDescriptor chart_descriptor;
    if (users_on_domain)
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.USER_LEVEL);
    else
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    
    // Axis descriptors are added in axis order: first the metric name, then total users.
    ChartAxisDescriptor axis_descriptor = new ChartAxisDescriptor();
    axis_descriptor.setLabel(metric.getName());
    chart_descriptor.addAxisDescriptor(axis_descriptor);
    
    //add axis for total users
    axis_descriptor = new ChartAxisDescriptor();
    axis_descriptor.setLabel(PredefinedMetricDefinition.TOTAL_USERS.getName());
    chart_descriptor.addAxisDescriptor(axis_descriptor);

    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Plots every metric in set_def except the domain and users metrics on axis 0, with total users
   * on axis 1 in the time view.
   */
  public static WpiChart createMultipleServersMetricChart(MetricSetDefinition set_def, IMetricSet set, String axis_label,
      boolean show_legend, boolean show_axis_labels, boolean listen_for_updates,
      boolean users_on_domain){
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    
    int domain_index;
    if (users_on_domain){
      MetricDefinition domain_metric_def = PredefinedMetricDefinition.USER_LEVEL;
      domain_index = set_def.findDefinitionIndex(domain_metric_def);
          }
    else{
      MetricDefinition domain_metric_def = PredefinedMetricDefinition.ELAPSED_TIME;
      domain_index = set_def.findDefinitionIndex(domain_metric_def);
      //users on right axis
      ChartItemDescriptor users_descriptor = new ChartItemDescriptor(set_def, 
          set,
          domain_index, 
          set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1); 
      chart_item_list.add(users_descriptor);
    }
    
    // Every remaining definition, by index, becomes one series, so the chart grows with the set
    // definition.
    for (int i=0;i<set_def.getNumberDefinitions();i++){
      MetricDefinition metric_def = set_def.getDefinition(i);
      if (metric_def.equals(PredefinedMetricDefinition.USER_LEVEL) || 
          metric_def.equals(PredefinedMetricDefinition.ELAPSED_TIME) || 
          metric_def.equals(PredefinedMetricDefinition.TOTAL_USERS))
        continue;
      ChartItemDescriptor descriptor = new ChartItemDescriptor(set_def, 
          set,
          domain_index, 
          i, 0); 
      chart_item_list.add(descriptor);
    }
    
    for (ChartItemDescriptor cd : chart_item_list){
      cd._plot_shapes = users_on_domain;
    }
    
    ChartDescriptor chart_descriptor;
    if (users_on_domain)
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.USER_LEVEL);
    else
      chart_descriptor = new ChartDescriptor(show_legend, show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    
    ChartAxisDescriptor axis_descriptor = new ChartAxisDescriptor();
    axis_descriptor.setLabel(axis_label);
    chart_descriptor.addAxisDescriptor(axis_descriptor);
    
    //add axis for total users if duration is on the x axis
    if (!users_on_domain){
      axis_descriptor = new ChartAxisDescriptor();
      axis_descriptor.setLabel(PredefinedMetricDefinition.TOTAL_USERS.getName());
      chart_descriptor.addAxisDescriptor(axis_descriptor);
    }

    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    // Passes the list itself instead of an array to SimpleChart.
    return new SimpleChart(chart_descriptor, 
        chart_item_list);
  }
  
  /**
   * Chart with elapsed time on x-axis
   * @param test_results -- test results
   * @param metric -- metric charted for each server that has it
   * @param metric_map -- source of the server metric sets
   * @param show_legend
   * @param show_axis_labels
   * @param listen_for_updates
   * @param min -- lower bound of the axis range; the range is only set if this is not negative
   * @param max -- upper bound of the axis range
   * @return
   */
  public static WpiChart createMultipleServersChart(LoadtestResult test_results, 
      MetricDefinition metric, MetricSetMap metric_map, 
      boolean show_legend, boolean show_axis_labels, 
      boolean listen_for_updates, double min, double max){
    
    // One series per server that reports the metric, all on axis 0 against each server's own
    // ELAPSED_TIME index.
    AllServersMetricDefinition all_servers = test_results.getDefinition().getServerDefinition();
    ArrayList<ChartItemDescriptor> chart_item_list = new ArrayList<ChartItemDescriptor>();
    
    int count = 0;
    for (ServerMetricDefinition server_def : all_servers.getServerMetricDefinitions()){
      
      int metric_index = server_def.findDefinitionIndex(metric);
      if (metric_index >= 0){
        int time_index = server_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            
        ChartItemDescriptor descriptor = new ChartItemDescriptor(server_def, 
            metric_map.getSet(server_def.getSetId()),
            time_index, 
            metric_index, 0); 
        // Colour follows the server's position among all servers, counting skipped ones.
        descriptor._color = getDefaultColor(count);
        descriptor._name = server_def.getName(); 
        chart_item_list.add(descriptor);
      }
      
      count++;
    }
    
    // A null return means no server reported the metric.
    if (chart_item_list.size() == 0)
      return null;
    
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[chart_item_list.size()];
    chart_items = chart_item_list.toArray(chart_items);
    ChartAxisDescriptor axis_descriptor = new ChartAxisDescriptor();
    axis_descriptor.setLabel(metric.getName());
    // A negative min, such as -1, leaves the axis range unset, so callers use it to request
    // automatic scaling.
    if (min >= 0)
      axis_descriptor.setRange(min, max);
      
    ChartDescriptor chart_descriptor = new ChartDescriptor(show_legend, 
        show_axis_labels, PredefinedMetricDefinition.ELAPSED_TIME);
    chart_descriptor.addAxisDescriptor(axis_descriptor);

    chart_descriptor.setRollingChart(listen_for_updates, SystemProperties.getInstance().getLiveChartSamples());
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Bar chart of passed, failed and not-evaluated goal counts at each user level, all on axis 0.
   */
  public static WpiChart createUserCapacity2Chart(UserCapacity2AnalysisFacade capacity_analysis){
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[3];
    //passed
    MetricSetDefinition set_def = capacity_analysis.getSetDefinition();
    chart_items[0] = new ChartItemDescriptor(set_def, 
        capacity_analysis.getMetricSet(),
        set_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL),//x axis = user level
        set_def.findDefinitionIndex(UserCapacity2AnalysisFacade.getGoalsPassedDefinition()),//y axis = passed goals 
        0);
    // Passed is dark green, failed is red and unevaluated is blue; these fixed colours do not come
    // from the palette.
    chart_items[0]._color = Color.GREEN.darker().darker();
    
    chart_items[1] = new ChartItemDescriptor(set_def, 
        capacity_analysis.getMetricSet(),
        set_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL),//x axis = user level
        set_def.findDefinitionIndex(UserCapacity2AnalysisFacade.getGoalsFailedDefinition()),//y axis = failed goals 
        0);
    chart_items[1]._color = Color.RED;
    
    chart_items[2] = new ChartItemDescriptor(set_def, 
        capacity_analysis.getMetricSet(),
        set_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL),//x axis = user level
        set_def.findDefinitionIndex(UserCapacity2AnalysisFacade.getGoalsNotEvaluatedDefinition()),//y axis = unevaluated goals 
        0);
    chart_items[2]._color = Color.BLUE;
    
    
    // The legend and axis labels are always on; the x metric is user level.
    ChartDescriptor chart_descriptor = new ChartDescriptor(true, true, PredefinedMetricDefinition.USER_LEVEL);
    ChartAxisDescriptor axis_descriptor = new ChartAxisDescriptor();
    axis_descriptor.setLabel(TextFactory.getText("Goals"));
    chart_descriptor.addAxisDescriptor(axis_descriptor);
    return new BarChart(chart_descriptor, chart_items);
  }
  
  /**
   * Wraps offset with modulo, so 13 gives entry 3 of the ten colours; a negative offset gives a
   * negative index and throws.
   */
  public static Color getDefaultColor(int offset){
    Color colors[] = getDefaultColorList();
    return colors[offset % colors.length];
  }
  
  /**
   * Returns entry 9 of the ten-colour table.
   */
  public static Color getLastColor(){
    Color colors[] = getDefaultColorList();
    return colors[colors.length - 1];
  }
  
  /**
   * Converts the palette colour at the wrapped offset to an HTML colour code, for output outside
   * the chart.
   */
  public static String getDefaultColorHtmlCode(int offset){
    return ColorUtils.getHtmlColorCode(getDefaultColor(offset));
  }
  
  /**
   * Synchronized so the table is built once even if the first calls race. Every call returns the
   * same array instance, so a change to an entry affects all later charts.
   */
  public static synchronized Color[] getDefaultColorList(){
    if (COLORS != null)
      return COLORS;
    Color colors[] = {
        new Color(204, 204, 0), //olive-green
        new Color(255,  0,  0),//red
        new Color(153, 102, 204),//light-purple
                Color.RED, //red
                new Color(31, 119, 180),// steel blue
                new Color(255, 127, 14), //orange
                new Color(44, 160, 44), //green
                new Color(148, 103, 189), //purple
                new Color(140, 86, 75), //brown-orange
                new Color(227, 119, 194) //pink
    };
    // COLORS is assigned only after the array is fully built.
    COLORS = colors;
    return COLORS;
  }

  /**
   * One series of outgoing bandwidth against total users, with marker lines at the standard
   * network speeds that fall inside the measured range.
   */
  public static WpiChart createBandwidthRequirementsChart(BaselineReportModel model){
    ChartItemDescriptor chart_items[] = new ChartItemDescriptor[1];
    MetricSetDefinition set_def = model.getMetricSetDefinition();
    IMetricSet set = model.getMetricSet();
   
    chart_items[0] = new ChartItemDescriptor(set_def, 
        set, 
        set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS),//x axis = total users
        set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT), 
        0);
    
    ChartDescriptor chart_descriptor = new ChartDescriptor(false, true, PredefinedMetricDefinition.TOTAL_USERS);
    //add marker lines for common network speeds
    BandwidthRequirementAnalysisFacade analysis = model.getBandwidthRequirementAnalysis();
    long min_bandwidth = analysis.getMinimumBandwidth();
    long max_bandwidth = analysis.getMaximumBandwidth();
    
    // The setting converts bytes to bits, so 1000 bytes/sec becomes 8000 before the speeds are
    // compared.
    if (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()){//convert bytes to bits/sec
      min_bandwidth *= 8;
      max_bandwidth *= 8;
    }
    
    int max_markers = model.getProfile().getAnalysisSettings().getNumberBandwidthMarkers();
    // Walks NET_SPEEDS from its last entry to its first, so when more speeds qualify than
    // max_markers allows, the entries nearest the end of the array are kept.
    for (int i=BandwidthAnalysisModel.NET_SPEEDS.length-1;i>=0;i--){
      long speed = BandwidthAnalysisModel.NET_SPEEDS[i];
      //only mark speeds that fall between the minimum and maximum bandwidth
      if (speed > min_bandwidth && speed < max_bandwidth){
        // A limit of zero or less adds no markers.
        if (max_markers > 0){
          chart_descriptor.addMarker(new MarkerDescriptor(BandwidthAnalysisModel.NET_SPEED_DESCRIPTIONS[i], 
              BandwidthAnalysisModel.NET_SPEEDS[i], PredefinedMetricDefinition.BANDWIDTH_OUT.getDefaultColor(), true, 0));
          max_markers--;
        }
      }
      
    }
    
    chart_descriptor.setAxisLabels(new String[]{TextFactory.getText("Minimum_Required_Bandwidth")}, true);
    return new SimpleChart(chart_descriptor, chart_items);
  }
  
  /**
   * Builds a JFreeChart line chart directly from a performance trend data source, outside the
   * descriptor framework used by the other methods.
   */
  public static JFreeChart createTrendChart(HTTPTestCase testcase, int type, 
      String x_legend, String y_legend){
    
    // type and testcase pass straight to the data source, together with an empty property map.
    TabularDatasource datasource = new PerformanceTrendDatasource(type, new PropertyMap(), testcase);
    DefaultCategoryDataset data = createDataset(datasource);
    //create a line chart with default look
    JFreeChart chart = ChartFactory.createLineChart(null, //chart title
          x_legend,                      // domain axis label
          y_legend,                     // range axis label
          data,                     // data
          PlotOrientation.VERTICAL,    // orientation
          false,                       // include legend
          true,                       // tooltips
          false                       // urls
          );
   
      // get a reference to the plot for further customisation...
      CategoryPlot plot = chart.getCategoryPlot();
      // Zero insets remove the gap between the axes and the plot area.
      plot.setAxisOffset(new RectangleInsets(0d, 0d, 0d, 0d));

      plot.setDomainGridlinesVisible(true);
      // Both axes get the shared look defined by LineChart.
      LineChart.setAxisAppearance(plot.getRangeAxis());
      LineChart.setAxisAppearance(plot.getDomainAxis());
      
      // set the background color for the chart
      chart.setBackgroundPaint(Color.white);
      
      // The cast relies on createLineChart installing a LineAndShapeRenderer; filled shapes mark
      // each data point.
      final LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
      renderer.setShapesVisible(true);
      renderer.setShapesFilled(true);
      
      
      return chart;
  }
  
  /**
   * Each graphable row becomes a series and each column a category; data is read as strings and
   * parsed to doubles.
   */
  private static DefaultCategoryDataset createDataset(TabularDatasource datasource){
    // row keys...
    DefaultCategoryDataset data = new DefaultCategoryDataset();
    
    
    for (int row=0;row<datasource.getNumberRows();row++){
      
      // Rows the data source marks as not graphable are left out entirely.
      if (!datasource.isRowGraphable(row))
        continue;
      
      String row_name = datasource.getRowLabel(row);
      
      int num_fields = datasource.getNumberColumns();
      for (int column=0;column<num_fields;column++){
        Object value = datasource.getValueObject(row, column);
        
        // A null cell is skipped, so that row has no value in that category rather than a zero.
        if (value == null)
          continue;
        
        String field_name = datasource.getColumnLabel(column);
        // The value string is parsed with Double.valueOf, so a non-numeric string throws
        // NumberFormatException.
        data.addValue(Double.valueOf(datasource.getValueString(row, column)), 
            row_name, field_name);
      }
      
      
    }
    
    return data;
  }
    
  private static void addPageDurationGoalMarker(LoadtestAnalysisFacade test_results, ChartDescriptor chart_descriptor){
    // Under lite restrictions no goal marker is added.
    if (test_results.areLiteRestrictionsEnabled())
      return;
    //add marker line for max execution duration goal
    //if the goals differ between testcases, then do not display the goal
    DurationGoal test_goal = null;
    // Outcome of the scan: goals A, A, A give marker A; A, B gives none; an empty profile gives
    // none, because test_goal stays null.
    for (LoadProfileEntry entry : test_results.getResult().getLoadProfile().getEntries()){
      DurationGoal testcase_goal = entry.getITestcase().getDefaultDurationGoal();
      // The scan ends at the first testcase without a goal, and then no marker
      // is drawn.
      if (testcase_goal == null){
        test_goal = null;
        break;
      }
      else if (test_goal == null){
        test_goal = testcase_goal;
        continue;
      }
      else if (!test_goal.equals(testcase_goal)){//difference found
        test_goal = null;
        break;
      }
    }
    // The NoPageDurationGoal placeholder is never drawn; the maximum is cast to float and drawn on
    // axis 0 in palette entry 3.
    if (test_goal != null && !(test_goal instanceof NoPageDurationGoal))
      chart_descriptor.addMarker(new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float)test_goal.getMaxDuration(), 
          WpiChartFactory.getDefaultColorList()[3], true, 0));
  }
  
  /**
   * Uses only the profile entry's testcase default goal, with no comparison against other entries.
   */
  private static void addPageDurationGoalMarker(ProfileEntryAnalysisFacade entry, ChartDescriptor chart_descriptor){
    if (entry.getTestAnalysis().areLiteRestrictionsEnabled())
      return;

    ITestcase testcase = entry.getProfileEntry().getITestcase();
    DurationGoal testcase_goal = testcase.getDefaultDurationGoal();
    if (testcase_goal != null && !(testcase_goal instanceof NoPageDurationGoal))
      chart_descriptor.addMarker(new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), 
          (float)testcase_goal.getMaxDuration(), WpiChartFactory.getDefaultColorList()[3], true, 0));
  }
  
  /**
   * Uses the goal for this page's performance goal target, so different pages of one testcase can
   * show different lines.
   */
  private static void addPageDurationGoalMarker(PageStepAnalysisFacade page, ChartDescriptor chart_descriptor){
    if (page.getTestAnalysis().areLiteRestrictionsEnabled())
      return;
    
    DurationGoal goal = page.getTestcase().getDurationGoal(page.getPerformanceGoalTarget());
    if (goal != null && !(goal instanceof NoPageDurationGoal))
      chart_descriptor.addMarker( new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float)goal.getMaxDuration(), 
          WpiChartFactory.getDefaultColorList()[3], true, 0));
  }
  
  /**
   * The transaction's goal is drawn on axis 0 unless it is the NoTransactionDurationGoal
   * placeholder.
   */
  private static void addTransactionDurationGoalMarker(TransactionAnalysisFacade txn, ChartDescriptor chart_descriptor){
    if (txn.getTestAnalysis().areLiteRestrictionsEnabled())
      return;
    
    TransactionDurationGoal txn_goal = txn.getTestcaseObject().getTransactionDurationGoal(txn.getTransaction());
    if (!(txn_goal instanceof NoTransactionDurationGoal)){
      chart_descriptor.addMarker(new MarkerDescriptor(TextFactory.getText("Transaction_Duration_Goal"), 
          (float)txn_goal.getMaxDuration(), WpiChartFactory.getDefaultColorList()[3], true, 0));
    }
  }
  
  private static void addFailureRateGoalMarker(LoadtestAnalysisFacade result, ChartDescriptor chart_descriptor, int axis_index){
    if (result.areLiteRestrictionsEnabled())
      return;
    
    FailureRateGoal goal = result.getResult().getParentProfile().getFailureRateGoal();
    
    if (goal != null)
      chart_descriptor.addMarker( new MarkerDescriptor(TextFactory.getText("Failure_Rate_Goal"), goal.getMaxRate() * 100f,
          WpiChartFactory.getDefaultColorList()[3], true, axis_index));
  }
  
}
