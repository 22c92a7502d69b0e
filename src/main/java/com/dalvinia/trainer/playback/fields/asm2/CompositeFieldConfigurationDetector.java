/*
 * Runs a collection of configuration detectors in turn over one field, passing each the same
 * harness, collector and index. Before a detector runs, the collector is asked whether it still
 * accepts that detector's maximum confidence. Cancellation always propagates, while other runtime
 * failures are either logged and skipped or rethrown, depending on the flag given at construction.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;

//-------------------------------------------------------------------------------------------------
public class CompositeFieldConfigurationDetector extends
    CompositeFieldAssignmentFactory<FieldConfigurationDetector> implements FieldConfigurationDetector
{
  //-------------------------------------------------------------------------------------------------
  public CompositeFieldConfigurationDetector(Collection<? extends FieldConfigurationDetector> detectors, boolean graceful_failures)
  {
    super(detectors);
    _graceful_failures = graceful_failures;
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource,
      AssignmentCollector collector, ConfiguredTransactionIndex index)
  {
    for(FieldConfigurationDetector detector : _detectors)
    {
      try
      {
        AssignmentConfidence conf = detector.getMaximumConfidence();
        if (collector.willAcceptAssignments(conf))
          detector.findAssignments(harness, fieldsource, collector, index);
        else
        {
          // If the composite's own maximum is better than the refused level, later detectors may
          // still be accepted, so only this one is skipped. Otherwise the loop ends for every
          // remaining detector.
          if (getMaximumConfidence().isBetterThan(conf))
            continue;
          else
            break;
        }
      }
      catch(CancelledOperationException coe)
      {
        // This is caught ahead of RuntimeException so that cancellation still escapes even when
        // graceful failures would log the exception and continue.
        throw coe;
      }
      catch(RuntimeException re)
      {
        if (_graceful_failures == true)
          Debug.log.out("CompositeFieldConfigurationDetector.findAssignments - configuration detector failure", re);
        else
          throw re;
      }
    }
  }
  
  private final boolean _graceful_failures;
}
