package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * One row of a metric set: one value per metric definition of the set, addressed by column index.
 */
public interface ISample extends Serializable {

	/** Returns the value in the column, or null when the column holds no value. */
	Object getMetric(int index);

	/** Sets the value of the column. */
	void setMetric(int index, Object value);

	/** Sets the value of the column if the index is valid; a negative index is ignored. */
	void setOptionalMetric(int index, Object value);

	/** Number of columns in this sample. */
	int getNumberMetrics();
}
