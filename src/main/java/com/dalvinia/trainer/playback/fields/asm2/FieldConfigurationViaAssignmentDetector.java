package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Uses an assignment detector as a configuration detector: the detector is run on the
 * transactions before the field's transaction, nearest first, until the collector takes no more
 * assignments of the detector's confidence.
 */
public class FieldConfigurationViaAssignmentDetector implements FieldConfigurationDetector
{
	public FieldConfigurationViaAssignmentDetector(FieldAssignmentDetector detector)
	{
		if (detector == null)
			throw new NullPointerException("detector");
		_detector = detector;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return _detector.getMaximumConfidence();
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector,
								ConfiguredTransactionIndex index)
	{
		AssignmentConfidence max = _detector.getMaximumConfidence();
		AssignmentProspectIterator prospect = harness.createProspectIterator(fieldsource);
		while (collector.willAcceptAssignments(max) && prospect.previous())
		{
			if (prospect.getResponse() == null)
				continue;
			_detector.findAssignments(fieldsource, prospect, collector);
		}
	}

	private final FieldAssignmentDetector _detector;
}
