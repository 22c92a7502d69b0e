package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Common part of detectors made of other detectors, which are tried in order.
 *
 * @param <T> the kind of detector: {@link FieldAssignmentDetector} or
 *            {@link FieldConfigurationDetector}
 */
public abstract class CompositeFieldAssignmentFactory<T>
{
	protected CompositeFieldAssignmentFactory(Collection<? extends T> detectors)
	{
		_detectors = Collections.unmodifiableList(new ArrayList<T>(detectors));
		AssignmentConfidence max = null;
		for (T detector : _detectors)
			max = AssignmentConfidence.bestConfidence(max, getMaximumConfidence(detector));
		_max_confidence = max;
	}

	private static AssignmentConfidence getMaximumConfidence(Object detector)
	{
		if (detector instanceof FieldAssignmentDetector)
			return ((FieldAssignmentDetector) detector).getMaximumConfidence();
		if (detector instanceof FieldConfigurationDetector)
			return ((FieldConfigurationDetector) detector).getMaximumConfidence();
		return null;
	}

	/**
	 * Returns the best confidence any of the detectors gives, or null if there are none.
	 */
	public AssignmentConfidence getMaximumConfidence()
	{
		return _max_confidence;
	}

	protected final List<T> _detectors;
	private final AssignmentConfidence _max_confidence;
}
