/*
 * Runs each inner detector, in list order, on one field and source, and all of them feed the same
 * collector. Before each detector it compares that detector's maximum confidence with what the
 * collector will still accept. When graceful failures are on, a runtime failure is logged and the
 * loop goes on to the next detector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tries its detectors in order on each source, as long as the collector takes assignments of
 * their confidence. With graceful failures a failing detector is logged and skipped.
 */
public class CompositeFieldAssignmentDetector extends CompositeFieldAssignmentFactory<FieldAssignmentDetector>
	implements FieldAssignmentDetector
{
	public CompositeFieldAssignmentDetector(Collection<? extends FieldAssignmentDetector> detectors, boolean graceful_failures)
	{
		super(detectors);
		_graceful_failures = graceful_failures;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		// A linked set keeps the families in the order the detectors first report them and drops
		// the ones reported more than once.
		Set<String> families = new LinkedHashSet<String>();
		for (FieldAssignmentDetector detector : _detectors)
			families.addAll(detector.getFieldEquivalencyFamilies());
		return families;
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		for (FieldAssignmentDetector detector : _detectors)
		{
			try
			{
				AssignmentConfidence conf = detector.getMaximumConfidence();
				// A rejected detector is skipped while the composite's best confidence is better
				// than its own. Once a rejected detector holds the best confidence, the loop ends
				// without trying the rest.
				if (collector.willAcceptAssignments(conf))
					detector.findAssignments(fieldsource, source, collector);
				else if (getMaximumConfidence().isBetterThan(conf))
					continue;
				else
					break;
			}
			catch (CancelledOperationException coe)
			{
				// Cancellation is rethrown unchanged, so graceful failure handling never logs it
				// and goes on.
				throw coe;
			}
			catch (RuntimeException re)
			{
				if (_graceful_failures)
					Debug.log.out("CompositeFieldAssignmentDetector.findAssignments - assignment detector " + detector
								  + " failed on " + fieldsource, re);
				else
					throw re;
			}
		}
	}

	private final boolean _graceful_failures;
}
