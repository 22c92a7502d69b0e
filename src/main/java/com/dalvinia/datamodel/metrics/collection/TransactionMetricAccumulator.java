package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.Arrays;

/**
 * Collects UrlState data into samples.
 * 
 * Elapsed time; average wait; ttfb time (min/max/ave), duration (min/max/ave), bytesTransfered (ave/total), average speed,
 * # completions/successes/failures, failure rate, # abandoned, CAN stats
 * 
 */
public class TransactionMetricAccumulator
        implements MetricAccumulator
{
   /**
    * Sets up for data collection.
    * 
    * @param set_def The metric set definition describing the collected metrics.
    */
   public TransactionMetricAccumulator( TransactionMetricSetDefinition set_def )
   {
      _set_def = set_def;

      // -1 marks a slot whose metric is not in this set, so the >= 0 checks on the speed and CAN
      // duration slots treat unassigned slots as absent.
      Arrays.fill( _metric_index, - 1 );

      {
         //
         // predefined definitions
         //
         _metric_index[ PredefinedMetricDefinition.TYPE_ELAPSED_TIME ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.ELAPSED_TIME );

         // These slot numbers are fixed keys that extractSample reads back, so a slot changed here
         // must be changed there as well.
         _metric_index[ PredefinedMetricDefinition.TYPE_COMPLETIONS ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.COMPLETIONS );
         _metric_index[ PredefinedMetricDefinition.TYPE_SUCCESSES ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.SUCCESSES );
         _metric_index[ PredefinedMetricDefinition.TYPE_TOTAL_COMPLETIONS ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.TOTAL_COMPLETIONS );
         _metric_index[ PredefinedMetricDefinition.TYPE_FAILURES ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.FAILURES );

         _metric_index[ PredefinedMetricDefinition.TYPE_SIZE_TOTAL ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.SIZE_TOTAL );
         _metric_index[ PredefinedMetricDefinition.TYPE_SIZE_AVG ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.SIZE_AVG );
         _metric_index[ PredefinedMetricDefinition.TYPE_AVG_SPEED ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.AVG_SPEED );

         _metric_index[ PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.TRANSACTIONS_ABANDONED );

         _metric_index[ PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.CAN_ATTEMPTS );
         _metric_index[ PredefinedMetricDefinition.TYPE_AVG_CAN_DUR ] = _set_def.findDefinitionIndex( PredefinedMetricDefinition.AVG_CAN_DUR );
      }

      _ttfb_calc = LongSampleCalculator.createCalculator( _set_def, PredefinedMetricDefinition.MIN_TTFB,
                                                          PredefinedMetricDefinition.AVG_TTFB,
                                                          PredefinedMetricDefinition.MAX_TTFB,
                                                          PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION );



      _duration_calc = LongSampleCalculator.createCalculator( _set_def, PredefinedMetricDefinition.MIN_DUR,
                                                              PredefinedMetricDefinition.AVG_DUR,
                                                              PredefinedMetricDefinition.MAX_DUR,
                                                              PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION );
      _size_calc = new MinAveMaxCalculator( _set_def, null, null, PredefinedMetricDefinition.SIZE_AVG, null,
                                            PredefinedMetricDefinition.SIZE_TOTAL );
      _wait_calc = new AverageWaitTimeCalculator( _set_def );
      _success_fail_calc = new SuccessFailCompletionCalculator( _set_def,
                                                                PredefinedMetricDefinition.COMPLETIONS,
                                                                PredefinedMetricDefinition.TOTAL_COMPLETIONS,
                                                                PredefinedMetricDefinition.SUCCESSES,
                                                                PredefinedMetricDefinition.FAILURES, null,
                                                                PredefinedMetricDefinition.FAILURE_RATE );

      // The CAN duration calculator exists only when the set defines AVG_CAN_DUR; every later use
      // checks for null.
      if( _metric_index[ PredefinedMetricDefinition.TYPE_AVG_CAN_DUR ] >= 0 )
         _can_duration_calc = new MinAveMaxCalculator( _set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR,
                                                       null, null );
      else
         _can_duration_calc = null;

   }

   /** 
    * Notifies the metric that a transaction has started.
    * 
    * This is used to time avg_wait calculations!
    */
   public synchronized void startTransaction( long tx_start_NT )
   {
      _wait_calc.resourceStartedAt( tx_start_NT );

      if( _child != null )
         _child.startTransaction( tx_start_NT );
   }

   /**
    * Collects metric data for completed or abandoned transactions.
    * 
    * @param url The completed UrlState onject (can be a Transaction).
    * @param termination The state/juncture at which the transaction ended
    */
   public synchronized void finishTransaction( UrlState url,
                                               TransactionTerminationState termination )
   {
      // Wait time is fed for every finished transaction, abandoned ones included, to pair with the
      // start given in startTransaction.
      _wait_calc.resourceFinishedAt( url.getNanoTimeAtStart(), url.getNanoTimeAtStop() );

      // An abandoned transaction only raises the abandoned count; it records no completion,
      // success, failure, time or size.
      if( termination != TransactionTerminationState.ABANDONED )
      {
         // CHECK-ME: Is it correct to call successfully executed CAN transactions failures?
         _success_fail_calc.record( url.isCompleteHit(), ( termination == TransactionTerminationState.SUCCESS ) );

         // CAN attempts are counted whether or not the hit completed.
         if( url.isCANTransactionExecuted() )
            _can_attempts++;

         if( url.isCompleteHit() )
         {
            // Only bother collecting time info for actual results
            _ttfb_calc.record( url.getTTFBMs() );
            _duration_calc.record( url.getDurationMs() );
            _size_calc.record( url.getBytesTransfered() );

            // CAN duration is recorded only for complete hits, so an attempt that did not complete
            // adds to attempts but not to duration.
            if( url.isCANTransactionExecuted() && _can_duration_calc != null )
               _can_duration_calc.record( url.getCANDuration() );

         }
      }
      else
      {
         _transactions_abandoned++;
      }

      // The child receives the same transaction after this accumulator has recorded it.
      if( _child != null )
         _child.finishTransaction( url, termination );

   }

   /**
    * Peeks at, gathers and resets the stats collected since last time statistics were extracted.
    * 
    * @param time The time to assign to the extracted sample.
    * 
    * @return The extracted sample- never <code>null</code>.
    */
   @Override
   public synchronized SampleIdWrapper extractSample( long time )
   {

      // Each extraction fills a fresh sample sized to the set's definitions.
      ISample sample = new Sample( _set_def.getNumberDefinitions() );

      sample.setOptionalMetric( _metric_index[ PredefinedMetricDefinition.TYPE_ELAPSED_TIME ], time );

      _wait_calc.extract( sample );

      // Speed, TTFB, duration and size are written and reset only when there was at least one
      // completion in the interval.
      if( _success_fail_calc.getCompletions() > 0 )
      {
         // Always leave a trace if we completed
         int speed_column = _metric_index[ PredefinedMetricDefinition.TYPE_AVG_SPEED ];
         if( speed_column >= 0 )
         {
            // compute avg speed in bytes/sec
            long speed = 0;
            // Totals must be read before the reset below. Durations are in ms, hence the factor
            // 1000: 500000 bytes over 2000 ms total gives 250000 bytes/sec.
            long duration_total = _duration_calc.getTotalRecorded();

            // A zero duration total leaves speed at 0 instead of dividing by zero.
            if( duration_total > 0 )
               speed = ( _size_calc.getTotalRecorded() * 1000L ) / duration_total;

            sample.setMetric( speed_column, speed );
         }

         // Detailed totals only accrue if we actually completed
         _ttfb_calc.extractAndReset( sample );
         _duration_calc.extractAndReset( sample );
         _size_calc.extractAndReset( sample );
      }

      // completions_total, completions, successes, failures are always extracted
      _success_fail_calc.extractAndReset( sample );

      // Transactions abandoned is taken care of separately.
      sample.setOptionalMetric( _metric_index[ PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED ], _transactions_abandoned );

      // Reset only after the count is written, so each interval reports only its own abandons.
      _transactions_abandoned = 0;

      // CAN attempts apply each time a CAN is executed...or cheated on
      sample.setOptionalMetric( _metric_index[ PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS ], _can_attempts );

      // Reset after writing, as with the abandoned count.
      _can_attempts = 0;

      // Duration apply any time a CAN execution is completed. Cheating is not completing the execution.
      if( _can_duration_calc != null )
         _can_duration_calc.extractAndReset( sample );

      // The sample is tagged with the set id so it can be matched to its definition.
      return new SampleIdWrapper( sample, _set_def.getSetId() );
   }

   /**
    * @inheritDoc
    */
   @Override
   public MetricAccumulator getChild()
   {
      return _child;
   }

   /**
    * @inheritDoc
    */
   @Override
   public synchronized void setChild( MetricAccumulator child )
   {
      // Passing null detaches the child, so no further transactions are forwarded.
      if( child == null )
         _child = null;
      else
      {
         // The child must be this class because its calculators are reached directly below.
         if( ! ( child instanceof TransactionMetricAccumulator ) )
            throw new IllegalArgumentException( "child must be instanceof TransactionMetricAccumulator, not a " +
                                                child.getClass().getName() );

         _child = (TransactionMetricAccumulator)child;
         // The child starts from this accumulator's current wait, size, duration and completion
         // state.
         _child._wait_calc.copyStateFrom( _wait_calc );
         _child._size_calc.copyStateFrom( _size_calc );
         _child._duration_calc.copyStateFrom( _duration_calc );
         _child._success_fail_calc.copyStateFrom( _success_fail_calc );
      }
   }

   /**
    * @inheritDoc
    */
   @Override
   public void setTestStartTime( long test_start_NT )
   {
      // ignore
   }

   /** Gets the TransactionMetricSetDefiniton describing my content. */
   public TransactionMetricSetDefinition getSetDefinition()
   {
      return _set_def;
   }

   private TransactionMetricSetDefinition _set_def;
   private TransactionMetricAccumulator _child;
   private final LongSampleCalculator _ttfb_calc;
   /** Incremented each time a transaction is abandoned. Reset at the end of a measurement interval. */
   private int _transactions_abandoned = 0;
   /** Incremented each time a CAN transaction is executed (regardless of whether or not it result was used). Reset at the end of a measurement interval. */
   private int _can_attempts = 0;
   private final AverageWaitTimeCalculator _wait_calc;
   private final SuccessFailCompletionCalculator _success_fail_calc;
   private final MinAveMaxCalculator _duration_calc;
   private final MinAveMaxCalculator _size_calc;
   private final MinAveMaxCalculator _can_duration_calc;
   /**
    * One slot per metric type id.
    */
   private int[] _metric_index = new int[ PredefinedMetricDefinition.METRIC_TYPE_MAX + 1 ];

}
