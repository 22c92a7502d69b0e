package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

/**
 * A failure of a load engine during a test, recorded among the test's errors.
 */
public class EngineError extends PlaybackError
{
	private static final long serialVersionUID = 5790402219227223311L;

	public EngineError(long time, String message, String engine_name)
	{
		super(time, message, -1);
		_engine_name = engine_name;
	}

	public String getEngineName()
	{
		return _engine_name;
	}

	/**
	 * Records an engine failure with a test.
	 *
	 * @param reason      What failed, e.g. "add_users_failure"; the message is the text "EngineError.&lt;reason&gt;".
	 * @param engine_name The engine.
	 * @param ex          The failure.
	 * @param service     The live service whose test gets the error; null for the active one.
	 * @param time        When it happened (ms since 1970).
	 * @param priority    How urgently the error is saved.
	 */
	public static void storeErrorInTest(String reason, String engine_name, Exception ex, LiveMetricService service, long time, SaveSchedulingPriority priority)
	{
		if(service == null)
			service = LiveMetricService.getActiveInstance();
		LoadtestResult test = service.getTest();
		long start = test == null ? 0 : test.getStartTime();
		long elapsed = start > 0 ? Math.max(0, time - start) : 0;
		String detail = ex == null ? "" : (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
		EngineError error = new EngineError(elapsed, TextFactory.getText("EngineError." + reason, new Object[]{engine_name, detail}), engine_name);
		error.setException(ex);
		MetricStorageService.schedule(new RecordErrorEvent(priority, error, service));
	}

	private final String _engine_name;
}
