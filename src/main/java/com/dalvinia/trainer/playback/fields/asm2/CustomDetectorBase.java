package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;

import java.util.Properties;

/**
 * Common part of the detectors that custom rule files configure. The property "confidence"
 * (definite, partial, lookslike or misdirected) sets the confidence of the rule's assignments;
 * without it the detector's default applies.
 */
public abstract class CustomDetectorBase extends CustomFieldConfigurationRule
{
	protected CustomDetectorBase(Properties props)
	{
		super(props);
		_confidence = props.getProperty("confidence") == null ? null
				: lookupEnum(props, "confidence", AssignmentConfidence.DEFINITE);
		if (_confidence == AssignmentConfidence.ExternallyConfigured)
			throw new IllegalArgumentException("confidence " + _confidence + " cannot be configured");
	}

	protected CustomDetectorBase(String name, AssignmentConfidence confidence)
	{
		super(name);
		_confidence = confidence;
	}

	/**
	 * Returns the confidence of the rule's assignments.
	 */
	public AssignmentConfidence getMaximumConfidence()
	{
		return _confidence != null ? _confidence : getDefaultConfidence();
	}

	/**
	 * Returns the confidence used when the rule sets none.
	 */
	protected AssignmentConfidence getDefaultConfidence()
	{
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getName() + "]";
	}

	private final AssignmentConfidence _confidence;
}
