/*
 * Scans every transaction of a test case for fields whose values can be traced to assignments,
 * then applies what it found. The context supplies the configuration detector, parser registry and
 * ignore lists. findAssignments walks the transactions, indexes each one and calls
 * collectAssignments on its request field, either in this thread or on a fixed thread pool.
 * collectAssignments recurses through child fields and stores results in a FieldAssignmentMap,
 * which assignFields later hands to an applicator. IgnoreCheck filters fields by value or by name.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FieldAssignmentMapper extends FieldAssignmentHarness
{
	//#############################################################	
	public FieldAssignmentMapper(FieldAssignmentDetectorContext context, HTTPTestCase testcase)
	{
		// Empty ignore lists become null checks, which shouldIgnore skips.
		super(context.getConfigurationDetector(testcase), context.getParserConfiguration().getParserRegistry(), testcase);
		_ignored_names = toIgnoreCheck(context.getIgnoredFieldNames());
		_ignored_values = toIgnoreCheck(context.getIgnoredFieldValues());
	}

	//#############################################################	
	public int countAssignmentProgressSteps()
	{
		// findAssignments reports one completed step to the progress listener per transaction.
		return CompositeTools.getChildCount(_testcase,2);
	}	
	
	private FieldAssignmentMap _assignments;
	
	/**
	 * 75 MiB, or 78,643,200 bytes.
	 */
	private static final int SUGGESTED_MEMORY_PER_THREAD = 75*1024*1024;
	
	public FieldAssignmentMap findAssignments()
	{
		// A configured count of zero means choose automatically. For example, 8 processors and 300
		// MiB free give min(8, 4) = 4 threads, while less than 75 MiB free gives 0 and the
		// sequential path.
		int threads = SystemProperties.getInstance().getAsmThreadCount();
		
		if (threads==0)
		{
			Runtime runtime = Runtime.getRuntime();
			threads = Math.min(runtime.availableProcessors(),(int)(runtime.freeMemory()/SUGGESTED_MEMORY_PER_THREAD));
			
		}
						
		// Shared by all tasks; each transaction is indexed before its fields are collected, in
		// transaction order.
		ConfiguredTransactionIndex index = new ConfiguredTransactionIndex();

		if (threads<=1)
		{
			// Sequential path for one thread or fewer; the map is created with false here and with
			// true on the pooled path.
			_assignments = new FieldAssignmentMap(false);
			
			TransactionIterator active_field_origin = new TransactionIterator(_testcase);

			while( active_field_origin.next() )
			{
				HttpTransaction txn = active_field_origin.getTransaction();

				index.indexTransaction(active_field_origin.getCursor(),txn);
				
				collectAssignments(getRequestField(txn), active_field_origin.getCursor(), _assignments, index);

				_progress_listener.stepCompleted();
			}
		}
		else
		{
			_assignments = new FieldAssignmentMap(true);
			
			SimpleThreadFactory stf = new SimpleThreadFactory();
			
			// Worker threads live in their own group under the utilities group.
			ThreadGroup threadgroup = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(),"ASM");
			
			stf.setThreadGroup(threadgroup);
			
			ExecutorService service = Executors.newFixedThreadPool(threads,stf);
						
			boolean terminated = false;
			
			try
			{			
				TransactionIterator active_field_origin = new TransactionIterator(_testcase);
	
				while( active_field_origin.next() )
				{
					HttpTransaction txn = active_field_origin.getTransaction();
					
					index.indexTransaction(active_field_origin.getCursor(),txn);
					
					// Copied into final locals at submission time, because the iterator moves on
					// before the task runs.
					final HttpRequestFieldFacade requestfield = getRequestField(txn);
					final TransactionCursor cursor = active_field_origin.getCursor();
					
					service.submit(new Runnable() { public void run() 
						{ 
							try
							{
								collectAssignments(requestfield, cursor, _assignments, index);
								_progress_listener.stepCompleted();
							}
							catch (RuntimeException re)
							{
								// submit keeps a thrown exception inside the discarded Future, so
								// this log line is where a task failure shows.
								Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ",re);
								throw re;
							}
							catch (Error err)
							{
								Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ",err);
								throw err;								
							}
						} } );
					
					// Cancellation is checked after each submission and every 750 ms while waiting
					// for the pool to drain.
					_progress_listener.checkForCancellation();
				}
				
				service.shutdown();
				
				while (true)
				{
					if (service.awaitTermination(750,TimeUnit.MILLISECONDS))
						break;
					
					_progress_listener.checkForCancellation();
				}
					
				terminated = true;
						
				_progress_listener.checkForCancellation();				
			}
			catch (InterruptedException ie)
			{
				// An interrupted wait is reported as a cancellation.
				throw new CancelledOperationException(ie);
			}	
			finally
			{
							
				// A daemon group is destroyed once its last thread ends. If the wait did not
				// finish, because a cancellation check threw or the wait was interrupted, running
				// tasks are interrupted through shutdownNow.
				threadgroup.setDaemon(true);
				
				if (!terminated)
					service.shutdownNow();
			}
		}
		
		return _assignments;
	}
	//#############################################################
	
	//#############################################################
	private boolean _map_all = false;
	
	/**
	 * When true, every visited field is recorded even without a best confidence.
	 */
	public void setMapAllFields(boolean mapall) { _map_all = mapall; }
	//#############################################################
	
	//#############################################################
	public void assignFields()
	{
		// Runs the search first if it has not been done yet.
		if (_assignments==null)
			findAssignments();

		FieldAssignmentApplicator applicator = new FieldAssignmentApplicator();
		_assignments.assignFields(applicator);
		// Dependencies still unsatisfied after every assignment is applied are resolved last.
		applicator.resolveWithUnsatisfiedDependencies();
	}
	//#############################################################
	
	//#############################################################
	private final IgnoreCheck _ignored_names;
	private final IgnoreCheck _ignored_values;
	
	private static IgnoreCheck toIgnoreCheck(Set<String> ignored)
	{
		if (ignored == null || ignored.isEmpty())
			return null;
		
		return new IgnoreCheck(ignored);
	}
	
	private boolean shouldIgnore(FieldFacade field)
	{
        // Authorization header values and request roots are never ignored. The value list is
        // checked before the name list, and a name check looks at the field's name field.
        if (isAuthorizationHeaderField(field))
        {
            return false;
        }
        
		if (field instanceof HttpRequestFieldFacade)
			return false;
		
		if (_ignored_values!=null && _ignored_values.shouldIgnore(field))
			return true;
		
		if (_ignored_names!=null)
		{
			FieldFacade namefield = FieldFacades.lookupNameField(field);
			if (namefield != null && _ignored_names.shouldIgnore(namefield))
				return true;
		}
		
		return false;
	}

    private boolean isAuthorizationHeaderField(FieldFacade field)
    {
        // Matches only a value field whose parent is a name/value pair inside a header set, with
        // the header name equal to Authorization in any letter case.
        if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
            return false;

        FieldFacade parent = field.getParent();

        if (!(parent instanceof NameValueFieldFacade))
            return false;

        FieldFacade grandparent = parent.getParent();

        if (!(grandparent instanceof HeaderSetFacade))
            return false;

        String headerName = FieldFacades.lookupName(field);

        return "Authorization".equalsIgnoreCase(headerName);
    }

	//#############################################################
	
	//#############################################################

    protected AssignmentConfidence collectAssignments( FieldFacade field,
                                                       TransactionCursor cursor,
                                                       FieldAssignmentMap assigned_fields,
                                                       ConfiguredTransactionIndex index )
	{
		FieldSource fs = new FieldSource( field, cursor );
		AssignmentCollector collector = new SingleAssignmentCollector();
		// An ignored field gets no assignments of its own, but its children are still visited
		// below.
		boolean isIgnored = shouldIgnore(field);
		if (!isIgnored)
		{
			collectAssignments( fs, collector, index );
		}
		
		// The harness's highest confidence is the starting point; if the collector does not accept
		// even that, the children are not examined.
		AssignmentConfidence recombined_conf = getMaxConfidence();
		
		if (collector.willAcceptAssignments(recombined_conf))
		{
			Collection<? extends FieldFacade> children = field.getChildren();
						
			if (children != null && !children.isEmpty())
			{
				// Children are collected into their own map; the worst child confidence
				// becomes the confidence of the recombined compound assignment.
				
				FieldAssignmentMap child_assignments = new FieldAssignmentMap(false);

				for (FieldFacade child : children)
				{
					AssignmentConfidence childconf = collectAssignments( child, cursor, child_assignments, index );

					if (recombined_conf != null)
					{
						// Once any child has null confidence, the recombined value stays null.
						// Otherwise it drops to the worst child: children at levels A and B, with
						// B worse than A, give B.
						if (childconf == null || childconf.isWorseThan(recombined_conf))
						{
							recombined_conf = childconf;
						}
					}					
				}

				if (recombined_conf != null)
				{
					// When every child reached a confidence, the children are recorded as one
					// compound assignment in this field's collector.
					collector.addAssignment( new CompoundFieldAssignment(child_assignments), recombined_conf );
				}
				else if (collector.getBestAssignment()==null)
				{
					// No confidence for the whole field - keep the children's own assignments
					assigned_fields.mergeAssignments(child_assignments);
					// The children's own assignments are kept in the caller's map, and the field
					// itself is not added, even when all fields are mapped.
					return null;
				}
			}
		}
		
		// When the recombined confidence is null but the field has its own assignment, the
		// children's map is dropped and the field is recorded on its own.
		AssignmentConfidence bestconf = collector.getBestConfidence();
		
		// With map-all set, fields without a confidence are still added with their empty
		// collector.
		if (bestconf != null || _map_all)				
			assigned_fields.addAssignment( field, collector );		

		// The calling level uses this to lower its own recombined confidence.
		return bestconf;
	}
	//#############################################################

	//#############################################################
	static class IgnoreCheck
	{
		private final Set<String> _ignored;
		
		/**
		 * Four times the length of the longest ignored string. A longest entry of 3 characters
		 * gives a limit of 12, so a value with 13 remaining is never converted.
		 */
		private final int _max_binary_length_on_ignore_list;
		 
		IgnoreCheck(Set<String> ignored)
		{
			_ignored = ignored;
			
			// With an empty set the limit would be -4 and every binary value would be passed over,
			// but toIgnoreCheck never builds one from an empty set.
			int maxlength = -1;
			
			for (String str : ignored)
			{
				int len = str.length();
				if (len > maxlength)
				{
					maxlength = len;
				}				
			}
			
			_max_binary_length_on_ignore_list = maxlength*4;
		}
		
		public boolean shouldIgnore(FieldFacade field)
		{
			// Binary values too long to match any ignored string are skipped
			// without converting them to strings.
			
			if (field instanceof BaseBinaryFieldFacade)
			{
				BinaryValueFieldData binfield = ((BaseBinaryFieldFacade)field).getField();
				
				if (binfield.getValue().remaining() > _max_binary_length_on_ignore_list)
					return false;
			}
			
			// Matches only the whole string value exactly.
			return _ignored.contains(field.getStringValue());
		}
	}
	//#############################################################
}
// *** EOF ***
