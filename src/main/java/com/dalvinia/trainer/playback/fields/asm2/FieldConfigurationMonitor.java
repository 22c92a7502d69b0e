package com.dalvinia.trainer.playback.fields.asm2;

/**
 * The first configuration detector of a search: it assigns nothing, but stops the search with a
 * CancelledOperationException when it was cancelled.
 */
public class FieldConfigurationMonitor implements FieldConfigurationDetector
{
	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.ExternallyConfigured;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector,
								ConfiguredTransactionIndex index)
	{
		harness._progress_listener.checkForCancellation();
	}
}
