/*
 * Appends one playback error to the test summary data of a live metric service's result when the
 * storage thread carries out this event. The latest sample of the summary set gets the error added
 * to its error list. With no samples yet, a new sample holding the elapsed time, zero users and
 * the error is added instead. A missing service, result, error column or summary set makes it do
 * nothing.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Records an error with the test of a live metric service: the error is added to the error list of
 * the latest test summary sample (a sample holding only the error is added when there is none).
 */
public class RecordErrorEvent extends MetricSaveEvent {

	public RecordErrorEvent(SaveSchedulingPriority priority, PlaybackError error, LiveMetricService service) {
		super(priority);
		_error = error;
		_service = service;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void save() {
		if (_service == null)
			return;
		LoadtestResult result = _service.getTest();
		if (result == null)
			return;
		TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		int error_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
		if (error_index < 0)
			return;
		IMetricSet set = result.getMetricSetMap().getSet(summary_def.getSetId());
		if (set == null)
			return;
		ISample last = set.getLastSample();
		if (last != null) {
			Object errors = last.getMetric(error_index);
			List<Object> list;
			if (errors instanceof List) {
				// A copy is extended and stored back, so the list object the sample held before is
				// left unchanged.
				list = new ArrayList<Object>((List<Object>) errors);
			} else {
				list = new ArrayList<Object>();
			}
			// Errors are appended without checking for duplicates.
			list.add(_error);
			last.setMetric(error_index, list);
		} else {
			ISample sample = new Sample(summary_def.getNumberDefinitions());
			// Elapsed time is measured from the result's start; a start time of 0 or less gives 0.
			long elapsed = result.getStartTime() > 0 ? System.currentTimeMillis() - result.getStartTime() : 0;
			sample.setOptionalMetric(summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), elapsed);
			sample.setOptionalMetric(summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 0);
			List<Object> list = new ArrayList<Object>();
			list.add(_error);
			sample.setMetric(error_index, list);
			set.addSample(sample);
		}
	}

	private final PlaybackError _error;
	private final LiveMetricService _service;
}
