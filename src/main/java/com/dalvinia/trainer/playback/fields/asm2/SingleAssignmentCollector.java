package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Keeps the first assignment of the best confidence offered. Detectors search the nearest sources
 * first, so the first of equal confidence is the nearest.
 */
public class SingleAssignmentCollector implements AssignmentCollector
{
	@Override
	public synchronized void addAssignment(Assignment assignment, AssignmentConfidence confidence)
	{
		if (assignment == null || confidence == null)
			return;
		if (willAcceptAssignments(confidence))
		{
			_best = assignment;
			_confidence = confidence;
		}
	}

	@Override
	public synchronized boolean willAcceptAssignments(AssignmentConfidence confidence)
	{
		if (confidence == null)
			return false;
		return _confidence == null || confidence.isBetterThan(_confidence);
	}

	@Override
	public synchronized Assignment getBestAssignment()
	{
		return _best;
	}

	@Override
	public synchronized AssignmentConfidence getBestConfidence()
	{
		return _confidence;
	}

	@Override
	public String toString()
	{
		return "SingleAssignmentCollector[" + _confidence + " " + _best + "]";
	}

	private Assignment _best;
	private AssignmentConfidence _confidence;
}
