/*
 * Walks a test case page by page and transaction by transaction through the testCase, webPage,
 * transaction, webPageCompleted and testCaseCompleted callbacks, in that order. For each
 * transaction it stores the indices of transactions on the same page that it must wait for. These
 * indices come from user variables read after an extractor on the page assigned them, from cookies
 * whose value a cookie processor on the page changed, from redirect targets, and from filter
 * prerequisites. Usages and assignments of each variable are kept in VariableTimeLine objects
 * inside a stack of scopes: one for the whole test case, one for the restart-to-runto loop, and
 * one for a page that reloads on refresh. When a scope closes, its timelines merge outward or are
 * terminated. Termination prunes extractors whose values are not needed and may add a clearance
 * post-processor where a value stops being read; testCaseCompleted then writes the surviving
 * extractors back to each transaction.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.extractor.AbstractCookieProcessor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.processor.PageRefreshProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.processor.UserVariableClearanceProcessor;
import com.dalvinia.trainer.playback.datasource.CookieSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DependencyAnalyzer extends LoadProfileEnumerationAdapter
{
	/**
	 * Index of the page being visited, as passed to webPage. It also indexes _active_extractors,
	 * which only lines up when pages arrive numbered 0, 1, 2 in order, because webPage appends one
	 * list per page.
	 */
	private int _webpage_index;
	private int _txn_index;
	/**
	 * First and last page of the test case loop, set in testCase; webPage opens a loop scope at
	 * the start page and webPageCompleted closes it at the end page.
	 */
	private int _tc_loop_page_start;
	private int _tc_loop_page_end;
	/**
	 * Page and transaction of the transaction being visited; null after a page starts and before
	 * its first transaction.
	 */
	private TransactionCursor _current_location;
	/**
	 * Set per page by findPageRefreshLoop; when true the page gets its own scope, which is closed
	 * with state kept.
	 */
	private boolean _page_has_refresh_loop;
	private HttpTransaction _txn;
	private WebPage _webpage;
	private HTTPTestCase _testcase;
	
	@Override
	public void testCase( HTTPTestCase tc, int number )
	{
		// Clears what the previous test case left behind; the cookie jar, scopes and pooled
		// extractors would otherwise carry over.
		_cookie_analyzer.reset();
		_variable_scopes.clear();
		_unused_extractor_references.clear();
		_current_location = null;
		_testcase = tc;
		_tc_loop_page_start = 0;
		// Math.max keeps the end at 0 for an empty test case. The overrides go through Utils.bind
		// with the page bounds, and the run-to index uses the chosen start as its lower bound.
		_tc_loop_page_end = Math.max( 0, _testcase.getCompositeSize() - 1 );
		if ( _testcase.isOverrideRestartPage() )
			_tc_loop_page_start = Utils.bind( 0, _testcase.getRestartPageIndex(), _tc_loop_page_end );
		if ( _testcase.isOverrideRuntoPage() )
			_tc_loop_page_end = Utils.bind( _tc_loop_page_start, _testcase.getRuntoPageIndex(), _tc_loop_page_end );

		// One list per page, filled by webPage and computeExtractors and consumed by
		// assignExtractors.
		_active_extractors = new ArrayList<List<List<HttpExtractor>>>( _testcase.getNumberPages() );
		// Outermost scope for the whole test case; the loop scope opened in webPage sits on top of
		// it.
		startLoop();
	}
	
	@Override
	public void testCaseCompleted( HTTPTestCase tc )
	{
		// Pops the outermost scope. With no parent left, endLoop terminates every variable still
		// tracked, so this must run before assignExtractors reads the pruned lists.
		endLoop( _testcase.isKeepUserStateAfterTestcase() );
		assignExtractors();
	}
	
	@Override
	public void webPage( WebPage page, int number )
	{
		_webpage = page;
		_webpage_index = number;
		// Cleared so that a cursor from the previous page is not carried into this one.
		_current_location = null;
		// The loop scope is pushed before the refresh scope, so the refresh scope is the inner one
		// and is the first to close in webPageCompleted.
		if ( _webpage_index == _tc_loop_page_start )
			startLoop();
		
		_page_has_refresh_loop = findPageRefreshLoop( page );
		if ( _page_has_refresh_loop )
		{
			startLoop();
		}

		// Cookie and redirect dependencies are page-local because prerequisite indices point into
		// this page's transactions; the cookie jar itself persists across pages.
		_cookie_analyzer.clearAssignments();
		_redirect_analyzer.reset();
		// Slot for this page's per-transaction extractor lists, appended in visit order.
		_active_extractors.add( new ArrayList<List<HttpExtractor>>( page.getCompositeSize() ) );
	}
	
	@Override
	public void webPageCompleted( WebPage page )
	{
		// Closes the refresh scope before the loop scope, the reverse of the order webPage opened
		// them; the refresh scope keeps its state.
		if ( _page_has_refresh_loop )
			endLoop( true );
		if ( _webpage_index == _tc_loop_page_end )
			endLoop( _testcase.isKeepUserStateAfterLoop() );
	}
	
	/**
	 * Reports whether any post-processor of any transaction on the page is a PageRefreshProcessor
	 * that reloads resources on refresh; the scan order does not change the answer.
	 */
	private static boolean findPageRefreshLoop( WebPage webpage )
	{
		for ( int txidx = webpage.getCompositeSize() - 1; txidx >= 0; txidx-- )
		{
			HttpTransaction txn = webpage.getTransaction( txidx );
			TransactionProcessorList procs = txn.getPostProcessors();
			for ( int pidx = procs.size() - 1; pidx >= 0; pidx-- )
			{
				TransactionProcessor proc = procs.get( pidx );
				if ( proc instanceof PageRefreshProcessor )
					if ( ((PageRefreshProcessor)proc).willReloadResourcesOnRefresh() )
						return true;
			}
		}
		return false;
	}
	
	@Override
	public void transaction( HttpTransaction txn, int number )
	{
		_txn = txn;
		_txn_index = number;
		// Cursor shared by every requirement and assignment recorded for this transaction.
		_current_location = new TransactionCursor( _webpage_index, _txn_index );
		
		// Holds the same-page transaction indices this transaction must wait for; the TreeSet
		// keeps them unique and ascending.
		_current_transaction_dependancy_indicies.clear();
		// Variables and cookies read by the request are handled before this transaction's own
		// extractors are recorded, so a read finds an earlier transaction's assignment rather than
		// this one's.
		DataSource source = txn.peekRequestDataSource();
		if ( source != null )
		{
			foundVariableRequirements( DataSourceAnalyzer.findReferencedUserVariables( source ) );
			_cookie_analyzer.addDependencies( source, _current_transaction_dependancy_indicies );
		}
		// Optional pass, switched on by a system property, that matches the recorded request
		// cookies against the jar.
		if ( _force_browser_cookie_order )
			_cookie_analyzer.examineUsagesForDependencies( txn, _current_transaction_dependancy_indicies );
		_redirect_analyzer.collectDependencies( txn, _current_transaction_dependancy_indicies );
		
		analyzeFilters();
		analyzeExtractors();
		analyzeActors( txn.getValidators() );
		analyzePostProcessors();
		
		// Uses the shared empty constant when nothing was found instead of allocating an empty
		// array.
		final int [] dependancies;
		if ( _current_transaction_dependancy_indicies.isEmpty() )
			dependancies = HttpTransaction.NO_DEPENDANCIES;
		else
			dependancies = ArrayUtils.toArray( _current_transaction_dependancy_indicies );
		txn.setPrerequisiteTransactionIndicies( dependancies );
		
		// Registered only after dependencies are collected, so a transaction does not depend on
		// its own redirect; later transactions on this page that request its Location target will.
		_redirect_analyzer.examineNewRedirect( txn, number );
	}
	
	/**
	 * Marks the variable and cookie dependencies of each non-null actor; here it is used for the
	 * validators.
	 */
	private void analyzeActors( ActorList<? extends Actor> actors )
	{
		for ( int idx = actors.size() - 1; idx >= 0; idx-- )
		{
			Actor a = actors.get( idx );
			if ( a != null )
				markDependencies( a );
		}
	}

	private void analyzeFilters()
	{
        HttpFilterList filters = _txn.getFilters();
        for ( int idx = filters.size() - 1; idx >= 0; idx-- )
        {
        	HttpFilter filter = filters.get( idx );
        	markDependencies( filter );
        	String var = filter.getVariableName();
        	if ( var != null )
        		foundVariableRequirement( var );
        	// A prerequisite test id of 0 means none. Any other id is mapped to an index on the
        	// current page; an id that is not found there (negative index) is dropped, and so is a
        	// reference to the transaction itself.
        	int depid = filter.getPrerequisiteTransactionID();
        	if ( depid != 0 )
        	{
        		if ( depid ==  _txn.getTransactionId() )
        		{
        			Debug.log.out( "WebPage.prepareForTest() - TXN TCID:" 
        						   + depid + " appears to have dependancy on itself, ignoring" );
        		}
        		else
        		{
        			int index = _webpage.findTransactionIndexByTestId( depid );
        			if ( index >= 0 )
        				_current_transaction_dependancy_indicies.add( index );
        		}
        	}
        }
	}
	
	/**
	 * Orders this transaction's extractors so that one assigning a variable comes before the first
	 * already-placed extractor that reads it; all others keep their recorded order. Example:
	 * recorded [A reads x, B assigns x] gives [B, A]. The list is also stored for this page and
	 * transaction, so transactions must be visited in index order.
	 */
	private List<HttpExtractor> computeExtractors()
	{
		HttpExtractorList allextractors = _txn.getExtractors();
		final int size = allextractors.size();
		List<HttpExtractor> orderedextractors = new ArrayList<HttpExtractor>( size );
		for ( int idx = 0; idx < size; idx++ )
		{
			HttpExtractor extractor = allextractors.get( idx );
			Set<String> vars = extractor.getUserVariableNames();
			ListIterator<HttpExtractor> li = orderedextractors.listIterator();
			while ( li.hasNext() )
			{
				HttpExtractor existing = li.next();
				if ( !Collections.disjoint( getExtractorVariableDependencies( existing ), vars ) )
				{
					// Steps back so that add inserts before the conflicting extractor rather than
					// after it.
					li.previous();
					break;
				}
			}
			li.add( extractor );
		}
		
		_active_extractors.get( _webpage_index ).add( orderedextractors );
		return orderedextractors;
	}

	private void analyzeExtractors()
	{
		for ( HttpExtractor extractor : computeExtractors() )
		{
			// The extractor's inputs are recorded as requirements before its assignments, so the
			// timeline shows the read ahead of the new value.
			foundVariableRequirements( getExtractorVariableDependencies( extractor ) );
	        markCookieDependencies( extractor );
			Set<String> vars = extractor.getUserVariableNames();
			if ( vars == null )
				continue;
			for ( String var : vars )
			{
				VariableTimeLine timeline = getTimeLine( var );
				// Each variable the extractor sets gets an assignment at this transaction; a null
				// name set means it sets none.
				timeline.addAssignment( _current_location, extractor );
				if ( DEBUG_DETECT_USAGES )
				{
					Debug.log.out( "UserVariableDependencyAnalyzer: SOURCE " + var 
							+ " on page: " + _webpage_index + ", txn: " + _txn_index 
							+ ", required=" + extractor.isRequired() );
				}
			}
		}		
	}

	/**
	 * Walks backwards so that removing a processor by index does not shift the ones still to
	 * visit. Every UserVariableClearanceProcessor is stripped, including any that
	 * configureTermination added on an earlier run; cookie processors feed the cookie analyzer
	 * with this transaction's index.
	 */
	private void analyzePostProcessors()
	{
		TransactionProcessorList processors = _txn.getPostProcessors();
		for ( int idx = processors.size() - 1; idx >= 0; idx-- )
		{
			TransactionProcessor processor = processors.get( idx );
			if ( processor instanceof UserVariableClearanceProcessor )
			{
				processors.removeProcessor( idx );
			}
			else
			{
		        markDependencies( processor );
				if ( processor instanceof AbstractCookieProcessor )
					_cookie_analyzer.addCookieAssignments( _txn, (AbstractCookieProcessor)processor, _txn_index );
			}
		}
	}
	
	/**
	 * Variables an extractor reads: those referenced by its data sources plus its dependant
	 * variable. The result may be an immutable empty set or a singleton, hence the singleton
	 * instead of add, and callers must not modify it.
	 */
	private static Set<String> getExtractorVariableDependencies( HttpExtractor extractor )
	{
		Set<String> dependencies = getUserVariableDependencies( extractor );
		final String dep = extractor.getDependantVariable();
		if ( dep != null )
		{
			if ( dependencies.isEmpty() )
				dependencies = Collections.singleton( dep );
			else
				dependencies.add( dep );
		}
		return dependencies;
	}
	
	/**
	 * Collects the user variable names referenced by the actor's data sources; returns an
	 * immutable empty set when there are none.
	 */
	private static Set<String> getUserVariableDependencies( Actor a )
	{
		Set<DataSource<Http>> referenced = a.getDependencies();
		if ( (referenced == null) || referenced.isEmpty() )
			return Collections.emptySet();
		
		Set<String> uservars = new HashSet<String>();
		for ( DataSource ref : referenced )
			DataSourceAnalyzer.findReferencedUserVariables( ref, uservars );
		return uservars;
	}
	
	private void markDependencies( Actor a )
	{
		foundVariableRequirements( getUserVariableDependencies( a ) );
		markCookieDependencies( a );
	}
	
	/**
	 * Adds, for each data source the actor depends on, the same-page transactions that assigned
	 * cookies it reads.
	 */
	private void markCookieDependencies( Actor a )
	{
		Set<DataSource<Http>> referenced = a.getDependencies();
		if ( (referenced == null) || referenced.isEmpty() )
			return;
		
		for ( DataSource ds : referenced )
			_cookie_analyzer.addDependencies( ds, _current_transaction_dependancy_indicies );
	}
	
	private void foundVariableRequirements( Collection<String> vars )
	{
		for ( String var : vars )
			foundVariableRequirement( var );
	}

	private void foundVariableRequirement( String var )
	{
		VariableTimeLine timeline = getTimeLine( var );
		if ( DEBUG_DETECT_USAGES )
		{
			Debug.log.out( "UserVariableDependencyAnalyzer: USAGE " + var 
					+ " on page: " + _webpage_index + ", txn: " + _txn_index );
		}
		// findLastRequirement returns the cursor of the latest assignment in the innermost scope.
		// A dependency is added only if that assignment is on this page and in another
		// transaction. Example: x assigned at page 2 txn 1 and read at page 2 txn 4 adds index 1;
		// an assignment on page 1 adds nothing.
		TransactionCursor dependency = timeline.findLastRequirement();
		
		if ( (dependency != null) && (dependency.page_index == _webpage_index) 
				&& (dependency.txn_index != _txn_index) )
		{
			_current_transaction_dependancy_indicies.add( dependency.txn_index );
		}
		// The read is recorded after the check and may move the variable's removal point forward.
		timeline.addRequirement( _current_location, _webpage );
	}
	
	/**
	 * Searches only the innermost scope: a variable first met in a new scope gets a fresh timeline
	 * there, and it is joined with enclosing timelines only when that scope ends.
	 */
	private VariableTimeLine getTimeLine( String var )
	{
		Map<String,VariableTimeLine> vars = _variable_scopes.peek();
		VariableTimeLine timeline = vars.get( var );
		if ( timeline == null )
		{
			timeline = new VariableTimeLine();
			vars.put( var, timeline );
		}
		return timeline;
	}
	
	private void startLoop()
	{
		// Every push needs a matching endLoop, which pops it.
		_variable_scopes.push( new HashMap<String, VariableTimeLine>() );
	}
	
	private void endLoop( boolean keepstate )
	{
		Map<String,VariableTimeLine> endscope = _variable_scopes.pop();
		
		// Keeping state: each timeline is extended past the loop if its value is read before any
		// required reassignment, then merged into the enclosing scope. With no enclosing scope,
		// the variable is terminated at once under keeping-state rules.
		if ( keepstate )
		{
			Map<String,VariableTimeLine> parentscope = _variable_scopes.peek();
			// Cursor for the first transaction of the next page, used as the point just past the
			// loop.
			TransactionCursor outofloop = new TransactionCursor( _webpage_index + 1, 0 );
			for ( Map.Entry<String, VariableTimeLine> me : endscope.entrySet() )
			{
				VariableTimeLine vtl = me.getValue();
				vtl.markEndOfLoop( outofloop );
				String varname = me.getKey();
				if ( parentscope != null )
				{
					VariableTimeLine parenttime = parentscope.get( varname );
					if ( parenttime != null )
						parenttime.mergeScope( vtl );
					else
						parentscope.put( varname, vtl );
				}
				else
				{
					configureTermination( varname, vtl, true );
				}
			}
		}
		else
		{
			// Not keeping state: the ended scope is folded into each remaining scope from
			// innermost to outermost, clearing the previous map at each step. Every timeline thus
			// ends up in the outermost scope and every scope left on the stack is empty; those
			// variables are then all terminated.
			for ( Map<String,VariableTimeLine> scope : _variable_scopes )
			{
				for ( Map.Entry<String, VariableTimeLine> me : endscope.entrySet() )
				{
					String varname = me.getKey();
					VariableTimeLine parenttime = scope.get( varname );
					VariableTimeLine childtime = me.getValue();
					if ( parenttime != null )
						parenttime.mergeScope( childtime );
					else
						scope.put( varname, childtime );
				}
				endscope.clear();
				endscope = scope;
			}
			
			for ( Map.Entry<String, VariableTimeLine> me : endscope.entrySet() )
				configureTermination( me.getKey(), me.getValue(), false );
			endscope.clear();
		}
	}
	
	/**
	 * Runs once per test case, after the last scope is closed. Each stored per-transaction list,
	 * already stripped of single-variable extractors, loses the multi-variable extractors marked
	 * unused for every variable they set, and then becomes that transaction's active extractor
	 * array.
	 */
	private void assignExtractors()
	{
		HttpExtractor [] noextractors = new HttpExtractor[0];
		final ListIterator<List<List<HttpExtractor>>> pageit = _active_extractors.listIterator();
		while ( pageit.hasNext() )
		{
			final ListIterator<List<HttpExtractor>> txnit = pageit.next().listIterator();
			// previousIndex gives the index of the element just returned by next, which is the
			// page index here and the transaction index below.
			final WebPage page = _testcase.getPage( pageit.previousIndex() );
			while ( txnit.hasNext() )
			{
				List<HttpExtractor> extractors = txnit.next();
				Iterator<HttpExtractor> exit = extractors.iterator();
				while ( exit.hasNext() )
				{
					if ( isExtractorRemoved( pageit.previousIndex(), txnit.previousIndex(), exit.next() ) )
						exit.remove();
				}
				page.getTransaction( txnit.previousIndex() ).getExtractors().setActiveExtractors( extractors.toArray( noextractors ) );
			}
		}
	}
	
	/**
	 * Prunes the variable's unneeded extractors, then adds a tagged clearance post-processor at
	 * its removal point. Nothing is added for a missing or invalid point, nor, when not keeping
	 * state, for a point at or after the current transaction. Example: current (3,2) and removal
	 * (3,5) is skipped; removal (2,4) puts a processor on page 2 txn 4.
	 */
	private void configureTermination( String varname, VariableTimeLine timeline, boolean iskeepingstate )
	{
		markUnusedExtractorsForRemoval( varname, timeline.removeUnnecessaryExtractors() );
		TransactionCursor lastref = timeline.getRemovalPoint();
		if ( (lastref == null) || !lastref.isValid( _testcase ) )
			return;
		
		if ( !iskeepingstate && (lastref.compareTo( _current_location ) >= 0) )
			return;
		
		UserVariableClearanceProcessor wiper = new UserVariableClearanceProcessor( varname );
		wiper.setTag( ACTOR_TAG );
		lastref.getTransaction( _testcase ).getPostProcessors().addProcessor( wiper );
	}
	
	/**
	 * Single-variable extractors leave their transaction's list at once. Extractors setting
	 * several variables are pooled under this variable, and isExtractorRemoved drops them only if
	 * every one of their variables pooled them.
	 */
	private void markUnusedExtractorsForRemoval( String varname, List<VariableAssignment> unusedextractors )
	{
		for ( VariableAssignment extractor : unusedextractors )
		{
			if ( extractor._extractor.getUserVariableNames().size() <= 1 )
			{
				final TransactionCursor cursor = extractor._cursor;
				_active_extractors.get( cursor.page_index ).get( cursor.txn_index ).remove( extractor._extractor );
			}
			else
			{
				Collection<VariableAssignment> unusedpool = _unused_extractor_references.get( varname );
				if ( unusedpool == null )
				{
					unusedpool = new LinkedList<VariableAssignment>();
					_unused_extractor_references.put( varname, unusedpool );
				}
				unusedpool.add( extractor );
			}
		}
	}

	/**
	 * True only when each variable the extractor sets has a pooled entry with this exact extractor
	 * object at this page and transaction. Example: an extractor setting a and b that is pooled
	 * only under a stays active. An empty variable set also keeps it.
	 */
	private boolean isExtractorRemoved( int pageindex, int txnindex, HttpExtractor extractor )
	{
		Set<String> vars = extractor.getUserVariableNames();
		if ( vars.isEmpty() )
			return false;
		
		for ( String var : vars )
		{
			Collection<VariableAssignment> removals = _unused_extractor_references.get( var );
			if ( removals == null )
				return false;
		
			boolean found = false;
			for ( VariableAssignment assignment : removals )
			{
				if ( (assignment._extractor == extractor) && (assignment._cursor.page_index == pageindex) 
						&& (assignment._cursor.txn_index == txnindex) )
				{
					found = true;
					break;
				}
				
			}
			if ( !found )
				return false;
		}
		return true;
	}

	/**
	 * Reset for each transaction and copied into it as its prerequisite indices.
	 */
	private final Set<Integer> _current_transaction_dependancy_indicies = new TreeSet<Integer>();
	/**
	 * Stack of variable scopes with the innermost on top; push and iteration both start from the
	 * innermost.
	 */
	private final Deque<Map<String,VariableTimeLine>> _variable_scopes = new ArrayDeque<Map<String,VariableTimeLine>>( 5 );
	/**
	 * Ordered extractor lists per page and per transaction; rebuilt for each test case and trimmed
	 * before assignment.
	 */
	private List<List<List<HttpExtractor>>> _active_extractors;
	/**
	 * Maps a variable name to the assignments of multi-variable extractors found unused for that
	 * variable.
	 */
	private final Map<String,Collection<VariableAssignment>> _unused_extractor_references = new HashMap<String,Collection<VariableAssignment>>();
	/**
	 * Dependency values are transaction indices within the current page.
	 */
	private final CookieAnalyzer<Integer> _cookie_analyzer = new CookieAnalyzer<Integer>();
	private final RedirectAnalyzer<Integer> _redirect_analyzer = new RedirectAnalyzer<Integer>();
	/**
	 * Read once, when the analyzer is constructed.
	 */
	private final boolean _force_browser_cookie_order = SystemProperties.getInstance().useRecordedCookieOrder();

	/**
	 * Tag set on each inserted clearance processor.
	 */
	private static final String ACTOR_TAG = "UserVariableDependancyAnalyzer";	
	/**
	 * Read from debug properties when the class loads; turns on logging of each usage and
	 * assignment.
	 */
	public static boolean DEBUG_DETECT_USAGES = DebugProperties.getDebugState( "UserVariableDependencyAnalyzer.progress" );

	
	/**
	 * Tracks cookies set by cookie processors in a jar and, per cookie object, the transaction
	 * that last changed its value on the current page. The maps use identity, so a cookie counts
	 * as the same only when the jar returns the same object.
	 */
	static class CookieAnalyzer<I>
	{
		public void reset()
		{
			_cookie_values.clear();
			_cookie_assignments.clear();
			_active_cookies.init();
		}
		
		public void clearAssignments()
		{
			_cookie_assignments.clear();
		}
		
		/**
		 * Extracts cookies from the recorded exchange into the jar and records this transaction as
		 * assigner of each jar cookie whose value differs from the last one seen, new cookies
		 * included. A value unchanged since an earlier page records nothing. A RuntimeException is
		 * logged and the transaction is skipped.
		 */
		public void addCookieAssignments( HttpTransaction txn, AbstractCookieProcessor processor, I assignmentvalue )
		{
			try
			{
				processor.extractCookies( txn.getRequest(), txn.getResponse(), _active_cookies, null );
				for ( int idx = _active_cookies.getTotalCookies() - 1; idx >= 0; idx-- )
				{
					Cookie cookie = _active_cookies.getCookie( idx );
					byte [] value = cookie.getValue();
					byte [] oldvalue = _cookie_values.put( cookie, value );
					if ( !Arrays.equals( value, oldvalue ) )
						_cookie_assignments.put( cookie, new TransactionDependencyValue<I>( txn, assignmentvalue ) );
				}
			}
			catch ( RuntimeException re )
			{
				Debug.log.out( "DependencyAnalyzer$CookieAnalyzer - unable to examine recorded cookie assignments", re );
			}
		}
		
		/**
		 * Finds cookie sources anywhere in the data source, asks each which jar cookies it depends
		 * on, and adds the assigner of each such cookie that has one on this page.
		 */
		public void addDependencies( DataSource source, Set<I> dependencies )
		{
	        Set<CookieSource> cookieusers = DataSourceAnalyzer.findReferencedDataSourcesOfType( source, CookieSource.class );
	        if ( cookieusers.isEmpty() )
	        	return;
	        	
	        Set<Cookie> usedcookies = new HashSet<Cookie>();
	        for ( CookieSource cookieuser : cookieusers )
	        	usedcookies.addAll( cookieuser.getDependantCookies( _active_cookies ) );
	        
	        for ( Cookie cookie : usedcookies )
	        {
	        	TransactionDependencyValue<I> assignment = _cookie_assignments.get( cookie );
	        	if ( assignment != null )
	        	{
	        		dependencies.add( assignment._dependency_value );
	        	}
	        }
		}
		
		/**
		 * Matches each cookie sent in the recorded request to a jar cookie and adds that cookie's
		 * assigner; a request without a cookie jar adds nothing.
		 */
		public void examineUsagesForDependencies( HttpTransaction txn, Set<I> dependencies )
		{
			CookieJar requestcookies = txn.getRequest().getCookies();
			if ( requestcookies == null )
				return;
			
			for ( int idx = requestcookies.getTotalCookies() - 1; idx >= 0; idx-- )
			{
				Cookie match = findAssigningCookie( requestcookies.getCookie( idx ), txn );
				if ( match != null )
				{
					TransactionDependencyValue<I> assignment = _cookie_assignments.get( match );
					if ( assignment != null )
						dependencies.add( assignment._dependency_value );
				}
			}
		}

		/**
		 * Returns the latest jar cookie with the same name and value whose domain is valid for the
		 * sent cookie, that is secure only if the transaction is, and where the request path
		 * starts with the sent cookie's path; null if none matches.
		 */
		private Cookie findAssigningCookie( Cookie cookie, HttpTransaction txn )
		{
			for ( int idx = _active_cookies.getTotalCookies() - 1; idx >= 0; idx-- )
			{
				Cookie match = _active_cookies.getCookie( idx );
				if ( ByteArrayUtils.equals( match.getName(), cookie.getName() )
						&& ByteArrayUtils.equals( match.getValue(), cookie.getValue() )
						&& _active_cookies.isValidDomain( match, cookie.getDomain() )
						&& ( txn.isSecure() || !match.isSecure() ) )
				{
					HttpUrl url = txn.getRequest().getRequestLine().getUrl();
					if ( ByteArrayUtils.startsWith( url.getPath(), cookie.getPath() ) )
						return match;
				}
			}
			return null;
		}
		
		/**
		 * Last value seen per jar cookie, used to tell a real change from a repeat.
		 */
		private final IdentityHashMap<Cookie, byte []> _cookie_values = new IdentityHashMap<Cookie, byte []>();
		/**
		 * Page-local assigner per cookie; emptied by clearAssignments.
		 */
		private final IdentityHashMap<Cookie, TransactionDependencyValue<I>> _cookie_assignments
				= new IdentityHashMap<Cookie, TransactionDependencyValue<I>>();
		private final CookieJar _active_cookies = new CookieJar();
	}
	
	/**
	 * Maps each redirect target URL on the current page to the transaction whose response pointed
	 * there; lookups need an exact match on the full URL string.
	 */
	static class RedirectAnalyzer<I>
	{
		public void reset()
		{
			_active_redirects.clear();
		}
		
		public void collectDependencies( HttpTransaction txn, Set<I> dependencies )
		{
			String url = txn.getRequest().getFullURL( txn.isSecure() );
			TransactionDependencyValue<I> assignment = _active_redirects.get( url );
			if ( assignment != null )
				dependencies.add( assignment._dependency_value );
		}
		
		/**
		 * Resolves the Location header against the request URL, so a relative value of c on a
		 * request for path /a/b is stored as /a/c on the same scheme and host. A malformed URL is
		 * logged and ignored.
		 */
		public void examineNewRedirect( HttpTransaction txn, I depvalue )
		{
			String location = txn.getResponse().getHeaders().getHeaderValueByID( HeaderID.LOCATION );
			if ( location == null )
				return;
			
			try
			{
				URL origin = new URL( txn.getRequest().getFullURL( txn.isSecure() ) );
				final URL destination = new URL( origin, location );
				_active_redirects.put( destination.toExternalForm(), 
						new TransactionDependencyValue<I>( txn, depvalue ) );
			}
			catch ( MalformedURLException mue )
			{
				Debug.log.out( "DependencyAnalyzer$RedirectAnalyzer: unable to resolve redirection location " + location, mue );
			}
		}
		
		private final Map<String, TransactionDependencyValue<I>> _active_redirects
					= new HashMap<String, TransactionDependencyValue<I>>();
	}
	
	/**
	 * Pairs the assigning transaction with the value callers add to a dependency set; only the
	 * value is read in this class.
	 */
	static class TransactionDependencyValue<I>
	{
		public TransactionDependencyValue( HttpTransaction txn, I value)
		{
			_transaction = txn;
			_dependency_value = value;
		}
		
		public final HttpTransaction _transaction;
		public final I _dependency_value;
	}

	/**
	 * Usages and assignments of one variable in visit order, plus the point after which its value
	 * is no longer read.
	 */
	static class VariableTimeLine
	{
		/**
		 * Records a usage and may move the removal point forward. If the point is already on this
		 * page at or after the index page.findPageTransaction returns, it jumps to the next page's
		 * first transaction instead. Example: point (2,5), usage (2,7) and a returned index of 3
		 * gives (3,0); an index of 6 gives (2,7).
		 */
		public void addRequirement( TransactionCursor requirement, WebPage page )
		{
			_references.add( new VariableReference( requirement ) );
			if ( _removal_point == null )
				_removal_point = requirement;
			else if ( _removal_point.compareTo( requirement ) < 0 )
			{
				if ( (_removal_point.page_index == requirement.page_index)
				   		&& (_removal_point.txn_index >= page.findPageTransaction() ) )
				{
					_removal_point = new TransactionCursor( requirement.page_index + 1, 0 );
				}
				else
				{
					_removal_point = requirement;
				}
			}
		}
		
		/**
		 * Returns the cursor of the latest assignment, or null if the variable has only been read.
		 */
		public TransactionCursor findLastRequirement()
		{
			for ( final ListIterator<VariableReference> li = _references.listIterator( _references.size() ); li.hasPrevious(); )
			{
				VariableReference ref = li.previous();
				if ( ref instanceof VariableAssignment )
					return ref._cursor;
			}
			return null;
		}
		
		public void addAssignment( TransactionCursor cursor, HttpExtractor extractor )
		{
			_references.add( new VariableAssignment( cursor, extractor ) );
		}
		
		/**
		 * Appends the other timeline's references after this one's and keeps the later removal
		 * point.
		 */
		void mergeScope( VariableTimeLine timeline )
		{
			_references.addAll( timeline._references );
			if ( _removal_point == null )
				_removal_point = timeline._removal_point;
			else if ( timeline._removal_point != null )
				_removal_point = Utils.max( _removal_point, timeline._removal_point );
		}
		
		/**
		 * If a usage comes before any required assignment, the value from the previous pass is
		 * read, so a usage just past the loop is added and the removal point moved there.
		 * Returning right after the add keeps the for-each iterator from advancing over the
		 * changed list.
		 */
		void markEndOfLoop( TransactionCursor outofloop )
		{
			for ( VariableReference ref : _references )
			{
				if ( !(ref instanceof VariableAssignment) )
				{
					_references.add( new VariableReference( outofloop ) );
					if ( (_removal_point == null) || (_removal_point.compareTo( outofloop ) < 0) )
						_removal_point = outofloop;
					return;
				}
				VariableAssignment assignment = (VariableAssignment)ref;
				if ( assignment._extractor.isRequired() )
					return;
			}
		}
		
		/**
		 * True when a usage appears before any required assignment in refs; false if a required
		 * assignment comes first or nothing is read.
		 */
		private boolean isValueRequiredAhead( List<VariableReference> refs )
		{
			for ( VariableReference ref : refs )
			{
				if ( !(ref instanceof VariableAssignment) )
					return true;
				VariableAssignment va = (VariableAssignment)ref;
				if ( va._extractor.isRequired() )
					return false;
			}
			return false;
		}
		
		/**
		 * Removes each tagged assignment whose value is not read before a required reassignment,
		 * and returns them. Example: [A1 tagged, A2 required, U] drops A1, while [A1 tagged, U]
		 * keeps it. Untagged assignments always stay.
		 */
		List<VariableAssignment> removeUnnecessaryExtractors()
		{
			List<VariableAssignment> removedextractors = new LinkedList<VariableAssignment>();
			for ( final ListIterator<VariableReference> li = _references.listIterator(); li.hasNext(); )
			{
				VariableReference ref = li.next();
				if ( !(ref instanceof VariableAssignment) )
					continue;
				
				VariableAssignment assignment = (VariableAssignment)ref;
				if ( (assignment._extractor.getTag() != null)
						&& !isValueRequiredAhead( _references.subList( li.nextIndex(), _references.size() ) ) )
				{
					li.remove();
					removedextractors.add( assignment );
				}
			}
			return removedextractors;
		}
		
		/**
		 * Latest usage after the final assignment, counted only once a required assignment has
		 * appeared; each assignment resets it. Example: [A required, U(1,2), U(1,4)] gives (1,4),
		 * and [A required, U, B] gives null.
		 */
		private TransactionCursor findLastRemovableUsage()
		{
			boolean requiredextractorfound = false;
			TransactionCursor lastusage = null;
			for ( VariableReference vr : _references )
			{
				if ( vr instanceof VariableAssignment )
				{
					lastusage = null;
					VariableAssignment va = (VariableAssignment)vr;
					if ( va._extractor.isRequired() )
						requiredextractorfound = true;
				}
				else
				{
					if ( requiredextractorfound )
					{
						if ( lastusage == null )
							lastusage = vr._cursor;
						else
							lastusage = Utils.max( lastusage, vr._cursor );
					}
				}
			}
			return lastusage;
		}
		
		/**
		 * Later of findLastRemovableUsage and the tracked removal point, or whichever of them is
		 * not null.
		 */
		public TransactionCursor getRemovalPoint()
		{
			TransactionCursor lastref = findLastRemovableUsage();
			if ( lastref == null )
				return _removal_point;
			
			if ( _removal_point == null )
				return lastref;
			
			return Utils.max( lastref, _removal_point );
		}
		
		private TransactionCursor _removal_point = null;
		private final LinkedList<VariableReference> _references = new LinkedList<VariableReference>();
	}
	
	/**
	 * A usage of a variable at a cursor; the VariableAssignment subclass marks an assignment
	 * instead.
	 */
	static class VariableReference
	{
		public final TransactionCursor _cursor;
		
		public VariableReference( TransactionCursor cursor )
		{
			_cursor = cursor;
		}
	}
	
	/**
	 * Assignment made by an extractor; isExtractorRemoved matches on the identity of _extractor
	 * together with the cursor.
	 */
	static class VariableAssignment extends VariableReference
	{
		VariableAssignment( TransactionCursor cursor, HttpExtractor extractor )
		{
			super( cursor );
			_extractor = extractor;
		}
		
		public final HttpExtractor _extractor;
	}
}
