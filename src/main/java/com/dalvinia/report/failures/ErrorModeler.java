package com.dalvinia.report.failures;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the errors of a test result into error models, keeping only the errors every filter
 * accepts.
 */
public class ErrorModeler {

	public ErrorModeler(LoadtestResult result, ErrorSummarizer summarizer) {
		_result = result;
		_summarizer = summarizer;
	}

	public void addFilter(ErrorFilter filter) {
		_filters.add(filter);
	}

	/** Sets how many errors each model lists at most; negative lists all. */
	public void setMaxListedErrors(int max) {
		_max_listed = max;
	}

	/**
	 * The modeler the report uses by default: errors grouped by description (or one model per error
	 * when duplicates are shown), errors matching the result's exclusion rules left out, and the
	 * number listed limited as the analysis settings say.
	 */
	public static ErrorModeler createDefaultTestErrors(final LoadtestResult result) {
		LoadtestAnalysisSettings settings = result.getAnalysisSettings();
		ErrorSummarizer summarizer = ErrorSummarizer.BY_DESCRIPTION;
		if (!settings.isHideDuplicateErrors())
			summarizer = new ErrorSummarizer() {
				private int _count = 0;

				@Override
				public String summarize(Error error) {
					return ErrorSummarizer.BY_DESCRIPTION.summarize(error) + "#" + (_count++);
				}
			};
		ErrorModeler modeler = new ErrorModeler(result, summarizer);
		modeler.addFilter(error -> !result.isErrorExcluded(error));
		if (settings.isLimitDisplayedErrors())
			modeler.setMaxListedErrors(settings.getLimitErrorDisplay());
		return modeler;
	}

	/** Builds the models, in order of each group's first error. */
	public List<ErrorModel> createModels() {
		Map<String, ErrorModel> models = new LinkedHashMap<String, ErrorModel>();
		for (Error error : _result.getErrors()) {
			if (!accept(error))
				continue;
			String summary = _summarizer.summarize(error);
			ErrorModel model = models.get(summary);
			if (model == null) {
				model = new ErrorModel(ErrorSummarizer.BY_DESCRIPTION.summarize(error), _max_listed);
				models.put(summary, model);
			}
			model.add(error);
		}
		return new ArrayList<ErrorModel>(models.values());
	}

	private boolean accept(Error error) {
		for (ErrorFilter filter : _filters) {
			if (!filter.accept(error))
				return false;
		}
		return true;
	}

	private final LoadtestResult _result;
	private final ErrorSummarizer _summarizer;
	private final List<ErrorFilter> _filters = new ArrayList<ErrorFilter>();
	private int _max_listed = -1;
}
