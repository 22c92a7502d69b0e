package com.aldelix.trainer.model;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.ElementEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.model.iFilteredComposite;
import com.aldelix.net.HTTPTestCaseHints;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.trainer.model.tcloops.FixedIterationLoopCondition;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;
import com.aldelix.trainer.model.tcloops.LoopForTestDurationCondition;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.FilteredList;
import com.aldelix.util.TextFactory;
import com.aldelix.util.Timeable;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectInputStream;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.trainer.playback.SavedSslConnectionPreferences;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.threads.UILockableObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The HTTPTestCase class represents collection of WebPage objects
 * arranged in execution order. A list of the pages can be retrieved
 * via the getWebPages() method.
 *
 * <p>WebPage objects can also be targeted by the restart page index and/or
 * by the "run-to" page index (indicating that this testcase should only
 * execute up to including this page).
 */
public class HTTPTestCase extends TestCase
                                implements Serializable, iComposite, iFilteredComposite, UILockableObject, ITestcase, RepositoryItemReferrer
{
  private static final long serialVersionUID = -6237470293053500404L;
  
  public HTTPTestCase(String name)
  {
    super();

    setName(name);
    init();
    // Pick up the default duration goals
    // from the system properties
    SystemProperties sysprops = SystemProperties.getInstance();
    int page_goal = sysprops.getDefaultPageDurationGoal();
    // A default of 0 or below installs the "no goal" objects instead of a numeric goal.
    if (page_goal > 0) {
      setDefaultDurationGoal(new PageDurationGoal(page_goal));
    } else {
      setDefaultDurationGoal(new NoPageDurationGoal());
    }
    int txn_goal = sysprops.getDefaultTransactionDurationGoal();
    if (txn_goal > 0) {
      setTransactionDurationGoal(new TransactionDurationGoal(txn_goal));
    } else {
      setTransactionDurationGoal(new NoTransactionDurationGoal());
    }
  }

  public void init()
  {
    internalGetUnfilteredWebPages().clear();
  }

  public String toString()
  {
    return getName();
  }

  /**
   * Add a WebPage.
   * Required for the interface iComposite
   * (which means that WebPage must ALSO implement iComposite!)
   */
  public void add(iComposite element)
  {
    _filtered_pages_snapshot = null;
    add((WebPage) element);
  }

  public int getNumHits()
  {
    int iHits = 0;
    for (WebPage wp : internalGetWebPages())
      iHits += wp.getCompositeSize();
    return iHits;
  }

  public int getNumberPages()
  {
    return getCompositeSize();
  }

  public int getCompositeSize() {
    return getWebPages().size();
  }

  public int getNumberTransactions()
  {
    int num_txns = 0;
    for (int i = 0; i < getNumberPages(); i++) {
      WebPage page = getPage(i);
      num_txns += page.getCompositeSize();
    }
    return num_txns;
  }

  /**
   * Adds a web page to this composite.
   */
  public void add(WebPage wp)
  {
    // The event position is the visible page count taken before the page is added.
    int index;
    synchronized (internalGetModificationLock()) {
      index = getNumberPages();
      _filtered_pages_snapshot = null;
      wp.setModificationLock(getModificationLock(), _exclusively_modified_by);
      internalGetWebPages().add(wp);
    }
    // Calling setConfigured again pushes the testcase hints to every page, including the one just
    // added.
    if (isConfigured()) {
      setConfigured(true);
    }
    notify(new ElementEvent(this, 0, wp));

    // Fire off the event signifying that an item has been inserted
    // in the composite.
    CompositeEvent event = new CompositeEvent(this, wp, CompositeEvent.ADDED, Integer.valueOf(index));
    notifyListeners(event);
  }

  /**
   * Replaces an existing page with a different one. Posts
   * appropriate ElementEvents.
   */
  public void set(WebPage wp, int index) {
    WebPage original;
    _filtered_pages_snapshot = null;
    synchronized (internalGetModificationLock()) {
      wp.setModificationLock(getModificationLock(), _exclusively_modified_by);
      original = getPage(index);
      internalGetWebPages().set(index, wp);
    }
    if (isConfigured()) {
      setConfigured(true);
    }
    notify(new ElementEvent(this, 0, wp));
    // Fire off the event signifying that an item has been replaced
    // in the composite.
    notifyListeners(new CompositeEvent(this, original, CompositeEvent.REMOVED));
    notifyListeners(new CompositeEvent(this, wp, CompositeEvent.ADDED));
  }

  @Deprecated
  private void adjustTimeForInsertion(int index) {
    Timeable timePrev;
    if (index == 0) {
      if (internalGetWebPages().isEmpty())
        return;
      timePrev = internalGetWebPages().get(0);
    } else {
      timePrev = internalGetWebPages().get(index - 1);
    }

    // +full length of wp to this testcase
    WebPage pageAdded = internalGetWebPages().get(index);
    // Worked example: a page with a duration of 800 and a delay of 200 extends the testcase stop
    // time by 1000.
    long valueAdded = pageAdded.getDuration() + pageAdded.getTimeDelay();
    setStopTime(getStopTime() + valueAdded);

    for (int j = index; j < internalGetWebPages().size(); j++) {
      Timeable timeNow = internalGetWebPages().get(j);

      // Each page is placed to start where the previous page ends; time delays are not part of
      // this chain.
      long lStart = timePrev.getStartTime() + timePrev.getDuration();
      long nowDuration = timeNow.getDuration();
      timeNow.setStartTime(lStart);
      timeNow.setStopTime(timeNow.getStartTime() + nowDuration);
      timePrev = timeNow;
    }
  }

  @Deprecated
  private void adjustTimeForRemoval(int index, WebPage removed) {
    long valueRemoved = removed.getDuration() + removed.getTimeDelay();
    setStopTime(getStopTime() - valueRemoved);
    long timeRemoved;
    Timeable timePrev;
    if (index == 0) {
      if (internalGetWebPages().isEmpty())
        return;
      timePrev = internalGetWebPages().get(0);
      timeRemoved = timePrev.getStartTime();
    } else {
      if (index >= internalGetWebPages().size())
        return;
      timePrev = internalGetWebPages().get(index - 1);
      Timeable timeNow = internalGetWebPages().get(index);
      // Worked example: if the previous page stops at 2000 and the next starts at 2600, every
      // following page moves 600 earlier.
      timeRemoved = timeNow.getStartTime() - timePrev.getStopTime();
    }

    for (int j = index; j < internalGetWebPages().size(); j++) {
      Timeable timeNow = internalGetWebPages().get(j);

      timeNow.setStartTime(timeNow.getStartTime() - timeRemoved);
      timeNow.setStopTime(timeNow.getStopTime() - timeRemoved);
    }
  }

  /*
   * Inserts a page at the specified index.
   */
  public void add(iComposite wp, int index) {
    synchronized (internalGetModificationLock()) {
      ((WebPage) wp).setModificationLock(getModificationLock(), _exclusively_modified_by);
      _filtered_pages_snapshot = null;
      internalGetWebPages().add(index, (WebPage) wp);
    }
    // Recalculate time positions for all downstream
    // items.
    adjustTimeForInsertion(index);

    notify(new ElementEvent(this));

    // Fire off the event signifying that an item has been inserted
    // in the composite.
    CompositeEvent event = new CompositeEvent(this, wp, CompositeEvent.ADDED, Integer.valueOf(index));
    notifyListeners(event);
  }

  public void storeElement(int unfiltered_index, iComposite element) {
    WebPage wp = (WebPage) element;
    synchronized (internalGetModificationLock()) {
      _filtered_pages_snapshot = null;
      wp.setModificationLock(getModificationLock(), _exclusively_modified_by);
      internalGetUnfilteredWebPages().add(unfiltered_index, wp);
    }
    // The element is inserted by unfiltered position, but events report its filtered position.
    int filtered_index = indexOf(wp);
    if (filtered_index < 0) {
      // The newly inserted element isn't being displayed - so
      // don't inform any listeners.
      return;
    }
    
    adjustTimeForInsertion(filtered_index);

    notify(new ElementEvent(this));

    // Fire off the event signifying that an item has been inserted
    // in the composite.
    CompositeEvent event = new CompositeEvent(this, wp, CompositeEvent.ADDED, Integer.valueOf(filtered_index));
    notifyListeners(event);
  }

  /**
   * Removes the given page, if it is present.
   */
  public void remove(iComposite element) {
    _filtered_pages_snapshot = null;
    WebPage removed = null;
    int index;
    synchronized (internalGetModificationLock()) {
      index = internalGetWebPages().indexOf(element);
      if (index >= 0) {
        removed = doRemoveByIndex(index);
      }
    }
    if (index >= 0 && removed != null) {
      postRemove(index, removed);
    }
  }

  public void remove(int index) {
    _filtered_pages_snapshot = null;
    WebPage removed;
    synchronized (internalGetModificationLock()) {
      removed = doRemoveByIndex(index);
    }
    postRemove(index, removed);
  }
  
  public iComposite unstoreElement(int unfiltered_index) {
    WebPage page;
    int filtered_index;
    synchronized (internalGetModificationLock()) {
      List<WebPage> unfiltered_pages = internalGetUnfilteredWebPages();
      page = unfiltered_pages.get(unfiltered_index);
      // The filtered position must be looked up before the page is removed, because afterwards
      // indexOf gives -1.
      filtered_index = indexOf(page);
      unfiltered_pages.remove(unfiltered_index);
      _filtered_pages_snapshot = null;
    }
    if (filtered_index >= 0) {
      // it was visible, so give a chance for the display
      // to be notified:
      postRemove(filtered_index, page);
    }
    return page;
  }

  public boolean unstoreElement(iComposite element)
  {
    WebPage page = (WebPage) element;
    // Looked up before removal for the same reason, and outside the lock.
    int filtered_index = indexOf(element);
    synchronized (internalGetModificationLock()) {
      List<WebPage> unfiltered_pages = internalGetUnfilteredWebPages();
      if (!unfiltered_pages.remove(element))
        return false;
      _filtered_pages_snapshot = null;
    }
    if (filtered_index >= 0) {
      // it was visible, so give a chance for the display
      // to be notified:
      postRemove(filtered_index, page);
    }
    return true;
  }

  private WebPage doRemoveByIndex(int index) {
    _filtered_pages_snapshot = null;
    WebPage page = internalGetWebPages().get(index);
    // A page with no transactions left after filtering, but some before it, stays in _web_pages
    // and is only marked as filtered by hostname. The caller still receives it and still posts a
    // removal event for it.
    if (page.getTransactions(true).size() == 0
        && page.getTransactions(false).size() > 0) {
      /*
       * Page has been completely filtered out: instead of
       * removing it, we only mark it as filtered.
       */
      page.setFilteredByHostname(true);
    } else {
      internalGetWebPages().remove(index);
    }
    return page;
  }
  
  private void postRemove(int index, WebPage page) {
    adjustTimeForRemoval(index, page);
    setChanged();
    CompositeEvent event = new CompositeEvent(this, page, CompositeEvent.REMOVED, Integer.valueOf(index));
    notifyListeners(event);
    notify(new ElementEvent(this));
  }

  public Enumeration<WebPage> getChildren()
  {
    return internalGetWebPages().elements();
  }

  public iComposite childAt(int index)
  {
    return (iComposite) internalGetWebPages().get(index);
  }

  /**
   * This method is used in all tree-like displays.
   * Required for the interface iComposite
   * (which means that WebPage must ALSO implement iComposite!)
   */
  public int indexOf(iComposite element)
  {
    return internalGetWebPages().indexOf(element);
  }

  protected Long predictDuration()
  {
    // No estimate is given until the testcase is configured.
    if (!isConfigured()) {
      return null;
    }

    // Base the estimate on TTG replay
    return Long.valueOf(estimateDuration(1.0e6, 1.0e6, new RecordedTTG()));
  }

  /**
   * Calculate estimated length of this testcase when replayed
   * @param speed
   * @return long
   */
  public long estimateDuration(double speed, double original_speed, ThinkTimeGenerator generator)
  {
    // Only visible pages count, and an empty testcase estimates 0.
    int iSize = internalGetWebPages().size();
    if (iSize < 1) {
      return 0;
    }

    long lDur = 0;

    //Add up page durations and think times to estimate the duration of the entire test case:
    for (int i = 0; i < iSize; i++) {
      lDur += internalGetWebPages().get(i).estimateDuration(speed, original_speed, getNumberConnectionsPerHost(), generator);
      lDur += generator.getAverageThinkTime(internalGetWebPages().get(i).getTimeDelay());
    }

    return lDur;
  }

  public int getNumberStats()
  {
    int num_stats = 0;
    for (WebPage wp : internalGetWebPages())
      num_stats += wp.getNumberStats();

    return num_stats + 1;
  }

  public List<com.aldelix.util.Error> getErrors() {
    ArrayList<com.aldelix.util.Error> result =
        new ArrayList<com.aldelix.util.Error>();
    for (WebPage page : getAllElements(true)) {
      result.addAll(page.getErrors());
    }
    return result;
  }

  /**
   * Returns true if the last replay was successful.
   * Not in the sense that there were no events, but
   * successful as far as we care for our calculations
   */
  @Override
  public boolean lastReplayIsSuccessful()
  {
    int replay_count = getNumberReplays();
    // Only the newest replay is examined. Having no replay, or having a replay with no result,
    // counts as unsuccessful.
    if (replay_count <= 0) {
      return false;
    }

    HTTPTestCaseReplay replay = getReplay(replay_count-1);
    LoadtestResult result = replay.getResult();
    if (result == null) {
      return false;
    }

    return !result.hasSeriousError();
  }

  /**
   * Called just before this testcase is used in an actual testcase.
   * Assigns missing transaction IDs and reports duplicate ones.
   */
  @Override
  public void prepareForTest()
  {
    // Re-verify the IDs:
    BitSet txn_ids = new BitSet();
    
    // Find duplicate transaction IDs:
    for (WebPage page : internalGetWebPages()) {
      for (HttpTransaction txn : page.getTransactions()) {
        int txn_id = txn.getTransactionId();
        // Transactions with id 0 receive a fresh id from the counter before the duplicate check. A
        // duplicate is only logged and the test still proceeds.
        if (txn_id == 0) {
          // Find a free ID for it:
          txn_id = getNextTxnId();
          txn.setTestId(txn_id);
        }
        if (txn_ids.get(txn_id)) {
          // Duplicate IDs are only logged
          Debug.log.out("HTTPTestCase - duplicate transaction id (" + txn_id +
                        ") detected on URL :" + txn.getRequest().getFullURL(txn.isSecure()));
        } else {
          txn_ids.set(txn_id);
        }
      }
    }
  }

  /**
   * Returns a String representation of the duration as a string.
   * Includes units as part of the string (ie. 1.2 sec)
   */
  public String getDurationString()
  {
    return DateUtil.toDurationString(getDuration(), 0);
  }

  public long getSize()
  {
    long l = 0;
    for (WebPage wp : internalGetWebPages()) {
      l += wp.getTotalSize();
    }
    return l;
  }

  public boolean isKeepUserStateAfterLoop()
  {
    return _keep_user_state;
  }

  public void setKeepUserStateAfterLoop(boolean keep_user_state)
  {
    _keep_user_state = keep_user_state;
  }

  public boolean isKeepUserStateAfterTestcase() {
    return _keep_user_state_after_bc_completion;
  }
  
  public void setKeepUserStateAfterTestcase(boolean keep) {
    _keep_user_state_after_bc_completion = keep;
  }

  public boolean isOverrideRestartPage()
  {
    return _override_restart_page;
  }

  public void setOverrideRestartPage(boolean override_restart_page)
  {
    _override_restart_page = override_restart_page;
  }

  public int getRestartPageIndex()
  {
    try {
      // When the stored index and the reference disagree, the index wins and the reference is
      // reloaded from it. If getPage fails, for example when the index is past the page count, the
      // exception is swallowed and the old reference is kept.
      if ( _restart_page_index != indexOf(_restart_page) ) {
        if ( _restart_page_index >= 0) {
          _restart_page = getPage(_restart_page_index);
        } else {
          _restart_page = null;
        }
      }
    } catch ( Throwable e ) {
    }

    return indexOf(_restart_page);
  }

  public void setRestartPageIndex(int index )
  {
    _restart_page_index = index;
    if (index >= 0) {
      _restart_page = getPage(index);
    } else {
      _restart_page = null;
    }
  }

  /**
   * Return the 'runto' page index.
   * The testcase will be terminated (or looped, if looping is on)
   * once this page is executed.
   * @return int - the 'runto' page index
   */
  public int getRuntoPageIndex()
  {
    // Sanity check - make sure that the runto page index matches the actual page
    try {
      if ( _runto_page_index != indexOf(_runto_page) ) {
        if ( _runto_page_index >= 0) {
            _runto_page = getPage(_runto_page_index);
        } else {
            _runto_page = null;
        }
      }
    } catch ( Throwable e ) {
    }

    return indexOf(_runto_page);
  }

  /**
   * Set the 'runto' page index.
   * The testcase will be terminated (or looped, if looping is on)
   * once this page is executed.
   */
  public void setRuntoPageIndex(int index) {
    _runto_page_index = index;
    if (index >= 0) {
      _runto_page = getPage(index);
    } else {
      _runto_page = null;
    }
  }

  public boolean isOverrideRuntoPage()
  {
    return _override_runto_page;
  }

  public void setOverrideRuntoPage(boolean override_runto_page)
  {
    _override_runto_page = override_runto_page;
  }

  public String getTitle(HttpTransaction txn)
  {
    if (txn == null)
      return TextFactory.getText("HTTPTestCase.no_txn");
    String title = txn.getTitle();
    if (title != null)
      return title;

    // Renumbering retitles every transaction, so later calls for any transaction return the stored
    // title directly.
    renumberTitles();

    title = txn.getTitle();
    return title;
  }
  
  public String getTitle(WebPage page) {
    String page_title = page.getUserDefinedTitle();
    if (page_title != null)
      return page_title;
    return getTitle(page.getTransaction(page.findPageTransaction()));
  }

  /**
   * This method will iterate through all the transactions and renumber
   * their titles.
   * 
   * Note that the renumbered titles are set implicitly.
   */
  private void renumberTitles()
  {
    // The whole renumbering pass runs under the modification lock, so pages cannot change part-way
    // through.
    synchronized (getModificationLock()) {
      class Renumberer extends TestCaseEnumerationAdapter {

        /**
         * Remembers the page's main transaction so that transaction() can tell it apart from the
         * page's other transactions.
         */
        @Override
        public void webPage(WebPage page, int ignored) {
          _current_page_transaction = page.getTransaction(page.findPageTransaction());
        }

        @Override
        public void transaction(HttpTransaction txn, int ignored) {
          boolean iswp = txn == _current_page_transaction;
          // _titles is shared across the whole pass, so numbering continues from page to page. A
          // new Renumberer starts numbering from scratch.
          String title = Recorder.renumberTitle(txn, txn.extractTitle(iswp), _titles);
          txn.setTitle(title);
          examineInterceptedTransactions(title, iswp, txn);
        }

        private void examineInterceptedTransactions(String title, boolean iswp, HttpTransaction txn) {
          List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
          if (intercepts == null || intercepts.isEmpty())
            return;
          // For the page's main transaction the last intercepted transaction takes its title;
          // otherwise the first does. The remaining intercepts are renumbered recursively.
          if (iswp) {
            int lastidx = intercepts.size() - 1;
            intercepts.get(lastidx).setTitle(title);
            intercepts = intercepts.subList(0, lastidx);
          } else {
            intercepts.get(0).setTitle(title);
            intercepts = intercepts.subList(1, intercepts.size());
          }
          for (HttpTransaction intercept : intercepts) {
            transaction(intercept, -1);
          }
        }

        HashMap<String,Object> _titles = new HashMap<String,Object>();
        HttpTransaction _current_page_transaction;
      }
      
      new TestCaseEnumerator(this, new Renumberer()).enumerate();
    }
  }

  /**
   * Copies this testcase with clones of its pages. The copy
   * has no replays and no listeners.
   */
  public Object clone() throws CloneNotSupportedException
  {
    HTTPTestCase tc = (HTTPTestCase) super.clone();

    // The copy must not share the replay list, page list, snapshot or listeners of this testcase.
    // Its lock is left null so it creates its own on first use.
    tc._replays = null; // for readability, do before allocating the new list
    tc._replays = new ArrayList<HTTPTestCaseReplay>();
    tc._web_pages = new ArrayList<WebPage>();
    tc._filtered_pages_snapshot = null;
    tc._vecFastListeners = new FastVector();
    tc._modification_lock = null;
    
    try {
      // _restart_page and _runto_page are not remapped to the cloned pages. Because indexOf in the
      // copy gives -1 for them, the next index getter reloads them from the stored indexes.
      tc._strName = _strName;
      // Iterate through the pages in our original and record
      // them (as clones of their originals) in the new test case
      for (WebPage wp : internalGetUnfilteredWebPages()) {
        tc._web_pages.add((WebPage) wp.clone());
      }
    } catch (CloneNotSupportedException ex) {
      System.err.println(ex);
      return null;
    }

    return tc;
  }

  /**
   * Copies this testcase with deep clones of its pages.
   */
  public Object deepClone() throws CloneNotSupportedException
  {
    HTTPTestCase tc = (HTTPTestCase) super.clone();
    tc._replays = new ArrayList<HTTPTestCaseReplay>();
    tc._vecFastListeners = new FastVector();
    tc._modification_lock = null;
    
    try {
      tc._web_pages = new ArrayList<WebPage>();
      tc._filtered_pages_snapshot = null;
      for (WebPage wp : internalGetUnfilteredWebPages()) {
        tc._web_pages.add((WebPage) wp.deepClone());
      }
    } catch ( CloneNotSupportedException ex) {
      Debug.log.out("HTTPTestCase.deepClone()", ex);
      return null;
    }

    return tc;
  }

  /**
   * Notify listeners of an event
   */
  protected void notifyListeners(CompositeEvent event)
  {
    if (_vecFastListeners == null) {
      return;
    }

    int iSize = _vecFastListeners.size();
    // A listener that throws is logged, so the remaining listeners still receive the event.
    for (int i = 0; i < iSize; i++) {
      iCompositeListener listener = (iCompositeListener) _vecFastListeners.elementAt(i);
      try {
        listener.compositeEventOccurred(event);
      } catch (Exception e) {
        Debug.log.out("Exception thrown from a listener - ", e);
      }
    }
  }

  /**
   * Add a composite listener
   * Contract defined by the iComposite interface
   */
  public void addCompositeListener(iCompositeListener listener)
  {
    if (_vecFastListeners == null) {
      _vecFastListeners = new FastVector();
    }
    _vecFastListeners.addElement(listener);
  }

  /**
   * Remove a composite listener
   * Contract defined by the iComposite interface
   */
  public void removeCompositeListener(iCompositeListener listener)
  {
    if (_vecFastListeners == null) {
      _vecFastListeners = new FastVector();
    }
    _vecFastListeners.removeElement(listener);
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    // Listeners are transient, so they are recreated empty here. The repository is known only when
    // the stream supplies one; otherwise it stays null and replay changes are not mirrored.
    stream.defaultReadObject();

    _vecFastListeners = new FastVector();
    cleanupReplayList();

    /*
     * Re-apply the configuration hints to the WebPages.
     */
    setConfigured(isConfigured());
    if (stream instanceof ExtendedWptObjectInputStream)
      _repository = ((ExtendedWptObjectInputStream) stream).getRepository();
  }

  private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException
  {
    /* Make sure the ID is allocated prior to invoking
     * writeObject - otherwise it'll be lazily allocated
     * in the middle of the stream write, which will corrupt
     * the resulting stream:
     */
    getId();
    if (stream instanceof ExtendedWptObjectOutputStream)
      ((ExtendedWptObjectOutputStream) stream).getContext().startObject(this);
    stream.defaultWriteObject();
    if (stream instanceof ExtendedWptObjectOutputStream)
      ((ExtendedWptObjectOutputStream) stream).getContext().finishObject(this);
  }

  /**
   * Return true if at least one transaction in the test case uses SSL
   */
  public boolean usesSSL()
  {
    // Only visible pages and their children are examined; each child wraps a transaction.
    Enumeration pages = getChildren();

    while (pages.hasMoreElements()) {
      WebPage page = (WebPage) pages.nextElement();
      Enumeration e = page.getChildren();

      while (e.hasMoreElements()) {
        HttpTransaction txn = (HttpTransaction) ((CompositeWrapper) e.nextElement()).getWrappedObject();
        if (txn.isSecure())
          return true;
      }
    }
    return false;
  }

  /**
   * Returns an unmodifiable list of the replays of this HTTPTestCase object.
   *
   * @return java.util.List
   */
  public List<HTTPTestCaseReplay> getReplays() {
    if ( _replays == null )
      _replays = new ArrayList<HTTPTestCaseReplay>(2);

    return Collections.unmodifiableList(_replays);
  }
  
  /**
   * Returns the list of replays, without triggering lazy-creation of
   * an empty one. 
   */
  public Object peekReplayList() {
    return _replays;
  }

  public void setReplays(List<HTTPTestCaseReplay> replays) {
    if (replays == null)
      throw new NullPointerException("replays");
    // Returning early is needed here. When the argument is the live list, removeAllReplays would
    // empty it before the loop could copy anything back.
    if (replays == _replays)
      return;
    // No retention limit is applied to the replays passed in.
    removeAllReplays();
    for (HTTPTestCaseReplay replay : replays) {
      _replays.add(replay);
      if (_repository != null)
        _repository.addReplay(replay);
    }
  }

  public void removeAllReplays() {
    // Each replay is removed from the end, and each removal is mirrored in the repository when one
    // is attached.
    while (_replays.size() > 0) {
      HTTPTestCaseReplay replay = _replays.remove(_replays.size()-1);
      if (_repository != null)
        _repository.removeReplay(replay);
    }
  }

  public void removeReplay(HTTPTestCaseReplay replay) {
    if (_replays.contains(replay)) {
      if (_repository != null)
        _repository.removeReplay(replay);
      _replays.remove(replay);
    }
  }

  public int getNumberReplays()
  {
    if ( _replays == null )
      return 0;

    return _replays.size();
  }

  /**
   * This method returns a replay testcase.
   *
   * @param index int replay number
   * @return HTTPTestCase
   */
  public HTTPTestCase getReplayTestcase( int index )
  {
    if ( _replays != null && index >= 0 && index < _replays.size() )
      return _replays.get(index).getTestcase();
    throw new IllegalArgumentException("Replay " + index + " does not exist for this testcase.");
  }

  /**
   * This method returns a replay testcase.
   *
   * @param name - replay name
   * @return HTTPTestCase
   */
  public HTTPTestCase getReplayTestcase( String name )
  {
    for ( int i = 0; i < _replays.size(); i++ ) {
      HTTPTestCase replay = _replays.get(i).getTestcase();
      if ( replay.getName().equals(name) )
        return replay;
    }
    return null;  // not found
  }

  /**
   * Returns replay of the TestCase.
   *
   * @param index int
   * @return  HTTPTestCaseReplay
   */
  public HTTPTestCaseReplay getReplay( int index )
  {
    if ( _replays != null && index >= 0 && index < _replays.size() )
      return _replays.get(index);
    throw new IllegalArgumentException("Replay " + index + " does not exist for this testcase.");
  }

  /**
   * Returns a HTTPTestCaseReplay for the replay with the given name.
   * Returns null if this replay name is not present in this testcase.
   *
   * @return HTTPTestCaseReplay
   */
  public HTTPTestCaseReplay getReplay(String name)
  {
    for (int i = 0; i < _replays.size(); i++) {
      HTTPTestCaseReplay replay = _replays.get(i);
      if ( replay.getTestcase().getName().equals(name) )
        return replay;
    }
    return null;
  }

  /**
   * Returns the HTTPTestCaseReplay for the given replay testcase.
   * Returns null if this replay testcase is not present in this testcase.
   * 
   * Note that this does not use equal(), only '==' which is by
   * design.
   *
   * @return HTTPTestCaseReplay or null if no such replay exists
   */
  public HTTPTestCaseReplay getReplay(HTTPTestCase testcase)
  {
    for (int i = 0; i < _replays.size(); i++) {
      HTTPTestCaseReplay replay = _replays.get(i);
      if ( replay.getTestcase() == testcase )
        return replay;
    }
    return null;
  }

  /**
   * Checks if a replay with the given name exists in this testcase.
   *
   * @return true if the replay exists.
   */
  public boolean replayExists(String name)
  {
    HTTPTestCase replay = getReplayTestcase(name);
    if ( replay == null )
      return false;

    return true;
  }

  /**
   * Stores a replay with this testcase.
   */
  public HTTPTestCaseReplay addReplay( HTTPTestCase testcase )
  {
    // Trimming runs before the add so the list never exceeds the limit, even briefly.
    removeUnnecessaryReplays(1);
    HTTPTestCaseReplay replay = new HTTPTestCaseReplay(testcase, this);
    _replays.add(replay);
    if (_repository != null)
      _repository.addReplay(replay);
    return replay;
  }

  private void removeUnnecessaryReplays(int required_room) {
    if (required_room < 0)
      throw new IllegalArgumentException(Integer.toString(required_room));
    int limit = getEffectiveReplayRetentionLimit();
    // A limit of 0 or below means replays are never trimmed.
    if (limit <= 0)
      return;
    
    // Make sure the list isn't longer than limit:
    int remove = _replays.size() - limit + required_room;
    if (remove > 0) {
      for (int i = 0; i < remove && !_replays.isEmpty(); i++) {
        // Remove the oldest replays first
        HTTPTestCaseReplay replay = _replays.remove(0);
        if (_repository != null)
          _repository.removeReplay(replay);
      }
    }
  }

  public void setReplayRetentionLimit(int replay_limit) {
    _max_replays_retained = replay_limit;
    removeUnnecessaryReplays(0);
  }
  
  public int getEffectiveReplayRetentionLimit() {
    // A negative field, such as the initial -1, means the system-wide default limit applies.
    if (_max_replays_retained < 0)
      return SystemProperties.getInstance().getDefaultReplayRententionLimit();
    return _max_replays_retained;
  }

  private void cleanupReplayList() {
    if (_replays == null) {
      _replays = new ArrayList<HTTPTestCaseReplay>();
      return;
    }

    // This is for upgrading to format where list contains replays, not test cases...
    for (int i =0; i < _replays.size(); i++) {
      Object object = _replays.get(i);

      if ( object instanceof HTTPTestCase ) {
        HTTPTestCaseReplay replay = new HTTPTestCaseReplay((HTTPTestCase)object, this);
        _replays.set(i, replay);
      }
    }
  }

  /**
   * Returns the default page duration goal
   * @return default page duration goal
   */
  public PageDurationGoal getDefaultDurationGoal()
  {
    return _page_duration_goal;
  }

  /**
   * Returns duration goal of the Page.
   * if WebPage's own goal is set, it will be returned,
   * if not, defaulting to the TestCase's own goal.
   *
   * @param page WebPage
   * @return PageDurationGoal
   */
  public PageDurationGoal getPageDurationGoal(WebPage page)
  {
    PageDurationGoal goal = page.getPerformanceGoal();
    if (goal != null)
      return goal;

    if (_page_duration_goal == null) {
      // The system threshold is multiplied by 1000 when creating this fallback, so a threshold of
      // 8 gives a goal of 8000.
      _page_duration_goal = new PageDurationGoal(SystemProperties.getInstance().getUCDurationThreshold()*1000);
    }
    return _page_duration_goal;
  }

  @Override
  public PageDurationGoal getDurationGoal(Object element) {
    if (element instanceof WebPage)
      return getPageDurationGoal((WebPage) element);
    else
      return null;
  }

  /**
   * Set default Duration goal
   * @param page_duration_goal
   */
  public void setDefaultDurationGoal(PageDurationGoal page_duration_goal)
  {
    _page_duration_goal = page_duration_goal;
  }

  public TransactionDurationGoal getDefaultTransactionDurationGoal() {
    return _txn_duration_goal;
  }
  
  public TransactionDurationGoal getTransactionDurationGoal(HttpTransaction txn) {
    TransactionDurationGoal goal = txn.getDurationGoal();
    if (goal != null) {
      return goal;
    }
    if (_txn_duration_goal == null) {
      _txn_duration_goal = new NoTransactionDurationGoal();
    }
    return _txn_duration_goal;
  }
  
  public void setTransactionDurationGoal(TransactionDurationGoal txn_duration_goal) {
    _txn_duration_goal = txn_duration_goal;
  }

  /**
   * Returns a reference to the page.
   * @return WebPage
   */
  public WebPage getPage(int index)
  {
    return (WebPage) childAt(index);
  }

  public int findContainingPageIndex(HttpTransaction txn) {
    int pagenum = 0;
    for (WebPage page : internalGetWebPages()) {
      Enumeration children = page.getChildren();
      while (children.hasMoreElements()) {
        CompositeWrapper wrapper = (CompositeWrapper) children.nextElement();
        // Compares by identity. The result is a visible-page position, and it is -1 when the
        // transaction is not found or its page is hidden.
        if (wrapper.getWrappedObject() == txn)
          return pagenum;
      }
      pagenum++;
    }
    return -1;
  }

  public boolean isConfigured()
  {
    return _configured;
  }

  public void setConfigured(boolean configured)
  {
    _configured = configured;
    // When configured is false, every page receives null hints. Otherwise each page receives hints
    // that read the live _configured flag of this testcase.
    HTTPTestCaseHints hints = !configured ? null : new HTTPTestCaseHints() {
      public boolean testcaseHasBeenConfigured()
      {
        return _configured;
      }

      // This path caches DEFAULT_CONNECTION_LIMIT when the count is still 0, while
      // getNumberConnectionsPerHost caches the value derived from the user agent. Whichever runs
      // first while the field is 0 decides the stored value.
      public int numberOfConcurrentConnections()
      {
        if (_number_connections_per_host == 0) {
          _number_connections_per_host = DEFAULT_CONNECTION_LIMIT;
        }
        return _number_connections_per_host;
      }
    };

      // Propagate the information that the testcase has been configured to the web pages
      // so that they can update their transactions:
    for (WebPage wp : internalGetUnfilteredWebPages()) {
      wp.setTestcaseHints(hints);
    }
  }

  /**
   * Setting a limit of 0 indicates that looping will continue for the duration of the test.
   *
   * @param limit The limit to set
   * @deprecated Use setLoopExitCondition
   */
  @Deprecated
  public void setLoopIterationLimit(int limit)
  {
    if (limit < 0)
      throw new IllegalArgumentException("Invalid limit " + limit);
    _loop_iteration_limit = limit;
    // The condition is cleared so that the next getLoopExitCondition rebuilds it from this limit.
    _loop_exit_condition = null;
  }

  /**
   * @see HTTPTestCase#setLoopExitCondition(LoopExitCondition)
   * @deprecated Use getLoopExitCondition()
   */
  @Deprecated
  public int getLoopIterationLimit()
  {
    return _loop_iteration_limit;
  }
  
  public void setLoopExitCondition(LoopExitCondition condition) {
    _loop_exit_condition = condition;
    // The int limit is kept in step with the condition for callers of the deprecated getter. Any
    // condition other than a fixed iteration count sets it to 0.
    if (condition instanceof FixedIterationLoopCondition)
      _loop_iteration_limit = ((FixedIterationLoopCondition) condition).getLoopIterations();
    else
      _loop_iteration_limit = NO_LOOP_ITERATION_LIMIT;
  }
  
  public synchronized LoopExitCondition getLoopExitCondition() {
    // When no condition is set, one is built from the iteration limit: 0 means loop for the test
    // duration, any other value means a fixed number of iterations.
    if (_loop_exit_condition == null) {
      if (_loop_iteration_limit == NO_LOOP_ITERATION_LIMIT)
        _loop_exit_condition = LoopForTestDurationCondition.INSTANCE;
      else
        _loop_exit_condition = new FixedIterationLoopCondition(_loop_iteration_limit);
    }
    return _loop_exit_condition;
  }
  
  /** Gets the next available transaction id for this testcase */
  public int getNextTxnId() {
    // Pre-increment makes the first id 1, which leaves 0 free to mean "no id yet", as
    // prepareForTest relies on.
    return ++_nextTestId;
  }

  /** Returns the transaction with the given transaction ID */
  public HttpTransaction findTransactionById(int id) {
    for (Enumeration<WebPage> pages = getChildren(); pages.hasMoreElements();) {
      WebPage page = pages.nextElement();
      int i = page.findTransactionIndexByTestId(id);
      if (i >= 0)
        return page.getTransaction(i);
    }
    return null;
  }

  public ContentReplacementToken importTransactions(HTTPTestCase replay_testcase) {
    // The replay testcase's own list object is adopted, not copied, so later page-list changes in
    // either testcase appear in both.
    return replacePageList(replay_testcase.internalGetUnfilteredWebPages());
  }
  
  /**
   * Replaces the test case page list with the passed-in
   * list and returns a token that can be invoked
   * to restore the original list.
   * 
   * <b>Caution:</b> Does not notify listeners.
   * 
   * @param pages
   * @return token that can passed to undo()
   * 
   * TODO: The filtered version of the list should also be
   * preserved (for undo()). Currently, effects of filtering are
   * lost.
   */
  ContentReplacementToken replacePageList(List<WebPage> pages) {
    // The token has to be created before _web_pages is reassigned, because its constructor
    // captures the list that is about to be replaced.
    ContentReplacementToken undo_token = new ContentReplacementToken();
    _web_pages = pages;
    _filtered_pages_snapshot = null;
    return undo_token;
  }

  public class ContentReplacementToken {
    private final List<WebPage> _unfiltered_pages;
    
    /**
     * Captures the current unfiltered list as the one to restore.
     */
    ContentReplacementToken() {
      _unfiltered_pages = internalGetUnfilteredWebPages();
    }
    
    /** undo the content replacement */
    public ContentReplacementToken undo() {
      // Undo returns a new token that holds the list being swapped out, so undoing that token
      // restores the replacement again.
      return replacePageList(_unfiltered_pages);
    }
  }

  /** Generic limit for the number of concurrent connections */
  public static final int MAX_CONNECTIONS_PER_HOST = 100;

  /** Returns the number of concurrent connections */
  public int getNumberConnectionsPerHost() {
    // Zero means "not yet determined". The analysed value is cached here, so later changes to the
    // first request do not change it.
    if (_number_connections_per_host == 0) {
      _number_connections_per_host = analyzeNumberConnections();
    }
    return _number_connections_per_host;
  }

  /** Tries to determine this testcase's number of concurrent connections */
  private int analyzeNumberConnections() {
    String user_agent = null;
    try {
      // Only the User-Agent header of the first transaction on the first visible page is examined.
      if (getNumberPages() > 0
          && getPage(0).getTransactions().size() > 0
          && getPage(0).getTransaction(0).getRequest() != null)
        user_agent = getPage(0).getTransaction(0).getRequest().getHeaders().getHeaderValueByID(HeaderID.USER_AGENT);
    } catch (IndexOutOfBoundsException ioobe) {
      user_agent = null;
    }
    
    if (user_agent == null) {
      return DEFAULT_CONNECTION_LIMIT;
    }
    
    Properties browser_connection_map = getBrowserConnectionMap();
    if (browser_connection_map == null)
      return DEFAULT_CONNECTION_LIMIT;
    for (Enumeration<?> keys = browser_connection_map.propertyNames(); keys.hasMoreElements();) {
      // Properties enumeration order is not file order, so when more than one key occurs in the
      // user agent, which key wins is not fixed. A non-numeric value makes parseInt throw
      // NumberFormatException, which nothing here catches.
      String browser = (String) keys.nextElement();
      if (user_agent.contains(browser))
        return Integer.parseInt(browser_connection_map.getProperty(browser));
    }
    
    return DEFAULT_CONNECTION_LIMIT;
  }

  /**
   * Sets whether this test case should use SNI.
   * @param usesni set to true to send SNI extension
   */
  public void setUseSNI(boolean usesni) {
    _use_sni = usesni;
  }

  /** Returns whether this test case should use SNI. */
  public boolean getUseSNI()
  {
    return _use_sni;
  }

  /** Gets the socket receive buffer size setting */
  public int getSocketReceiveBufferSize() {
    return _socket_receive_buffer_size;
  }
  
  /** Sets the socket receive buffer size setting */
  public void setSocketReceiveBufferSize(int size) {
    if (size < 0)
      throw new IllegalArgumentException(Integer.toString(size));
    _socket_receive_buffer_size = size;
  }
  
  private static final int DEFAULT_CONNECTION_LIMIT = 2;
  
  private static synchronized Properties getBrowserConnectionMap() {
    // The file is loaded once for all testcases. If reading fails, the map stays null, every
    // caller falls back to DEFAULT_CONNECTION_LIMIT, and the load is tried again on the next call.
    if (BROWSER_CONNECTION_MAP == null) {
      File file = new File(SystemProperties.getConfigFile("DefaultBrowserConnections.properties"));
      try {
        FileInputStream instream = new FileInputStream(file);
        try {
          Properties props = new Properties();
          props.load(new BufferedInputStream(instream));
          BROWSER_CONNECTION_MAP = props;
        } finally {
          instream.close();
        }
      } catch (IOException e) {
        Debug.log.out("HTTPTestCase.analyzeNumberConnections()", e);
      }
    }

    return BROWSER_CONNECTION_MAP;
  }
  
  public Identity getIdentity(String realm) {
    if (_identities == null)
      return null;
    // An identity stored under the null realm serves as the fallback for any named realm that has
    // none of its own; HashMap permits the null key.
    Identity id = _identities.get(realm);
    if (id == null && realm != null)
      id = _identities.get(null);
    return id;
  }
  
  public void setIdentity(String realm, Identity identity) {
    // The map is created only when the first non-null identity is stored. Passing null removes the
    // entry for that realm.
    if (_identities == null) {
      if (identity == null)
        return;
      _identities = new HashMap<String,Identity>(5);
    }
    if (identity != null)
      _identities.put(realm, identity);
    else
      _identities.remove(realm);
  }
  
  public Map<String,Identity> getIdentities() {
    if (_identities == null)
      return Collections.emptyMap();
    return Collections.unmodifiableMap(_identities);
  }
  
  public int getNumberIdentities() {
    if (_identities == null)
      return 0;
    return _identities.size();
  }
  
  public boolean useSpeculativeAuthentication() {
    return _use_speculative_authentication;
  }
  
  public void setSpeculativeAuthentication(boolean use) {
    _use_speculative_authentication = use;
  }
  
  public boolean useIdentitiesForProxies() {
    return _use_identities_for_proxy;
  }
  
  public void setUseIdentitiesForProxy(boolean use) {
    _use_identities_for_proxy = use;
  }

  /**
   * Sets the number of concurrent connections per host.
   *
   * @param number_connections_per_host int
   */
  public void setNumberConnectionsPerHost(int number_connections_per_host) {
    // Zero is reserved to mean "not yet determined", so only positive counts are accepted.
    if (number_connections_per_host <= 0)
      throw new IllegalArgumentException("Must allow at least one connection per host: " + number_connections_per_host);
    _number_connections_per_host = number_connections_per_host;
  }

  /** @deprecated Pro content is legacy, don't build new functionality on top of it */
  @Deprecated
  public boolean getProContentSupport() {
    Debug.log.out("This method is discouraged.", new UnsupportedOperationException());
    // The scan result is cached, but the field is transient, so the scan runs again after loading.
    if (_dynamic_content_support == null)
      scanForProContent();
    return _dynamic_content_support;
  }

  /** @deprecated Pro content is legacy, don't build new functionality on top of it */
  @Deprecated
  public boolean scanForProContent() {
    Debug.log.out("HTTPTestCase.scanForProContent() - Use of this method is discouraged");
    boolean result = hasTransactionsWithProContent()
                      || hasIdentitiesWithProContent();
    _dynamic_content_support = result;
    return result;
  }

  public boolean hasDataSourceAuthor(Object author) {
    for (HttpTransaction txn : getTransactions()) {
      if (txn.hasDataSourceAuthor(author))
        return true;
    }
    return false;
  }
  
  @Deprecated
  private boolean hasTransactionsWithProContent() {
    for (HttpTransaction txn : getTransactions()) {
      if (txn.hasProContent())
        return true;
    }
    return false;
  }
  
  @Deprecated
  private boolean hasIdentitiesWithProContent() {
    if (_identities == null)
      return false;
    for (Identity ident : _identities.values()) {
      if (ident.hasProContent())
        return true;
    }
    return false;
  }
  
  /** Resets the content of all transactions and removes all identities. */
  public void resetAllContent() {
    for (HttpTransaction txn: getTransactions(false))
      txn.resetAllContent();
    if (_identities != null)
      for (Iterator<Identity> i = _identities.values().iterator(); i.hasNext(); ) {
        i.next();
        i.remove();
      }
  }
  

  @Deprecated
  public void downgradeToLite() {
    for (HttpTransaction txn: getTransactions(false))
      txn.downgradeToLite();
    if (_identities != null)
      for (Iterator<Identity> i = _identities.values().iterator(); i.hasNext(); ) {
        Identity ident = i.next();
        if (ident.hasProContent())
          i.remove();
      }
  }

  /**
   * @return unmodifiable list of all pages
   */
  public List<WebPage> getWebPages() {
    return getWebPages(true);
  }
  
  /**
   * @return unmodifiable list of all pages (filtered or unfiltered)
   */
  public List<WebPage> getWebPages(boolean filtered) {
    /*
     * The filtered pages are served from a lazily created snapshot
     */
    if (filtered && _filtered_pages_snapshot == null)
      return _filtered_pages_snapshot = Collections.unmodifiableList(
          new ArrayList<WebPage>(internalGetWebPages()));
    /*
     * If the snapshot does exist, return it. It may however be stale
     * if the page list was changed after it was created.
     */
    return filtered ? _filtered_pages_snapshot : Collections.unmodifiableList(internalGetUnfilteredWebPages());
  }

  @Override
  public List<WebPage> getAllElements(boolean filtered)
  {
    return getWebPages(filtered);
  }

  /** @return unmodifiable collection of all (filtered) httptransactions in the test case */
  public Collection<HttpTransaction> getTransactions() {
    return getTransactions(true);
  }

  public Collection<HttpTransaction> getTransactions(boolean filtered) {
    ArrayList<HttpTransaction> result = new ArrayList<HttpTransaction>();
    for (WebPage wp : getWebPages(filtered))
      result.addAll(wp.getTransactions(filtered));
    return Collections.unmodifiableCollection(result);
  }
  
  /**
   * Builds a new FilteredList over _web_pages with a HostnameFilter on every call. Positions in
   * this view are filtered positions, and they differ from positions in _web_pages whenever pages
   * are hidden.
   */
  private FilteredList<WebPage> internalGetWebPages() {
    return new FilteredList<WebPage>(
        internalGetUnfilteredWebPages(),
        new HostnameFilter());
  }

  private List<WebPage> internalGetUnfilteredWebPages() {
    // On first access after loading an older file, pages are copied out of the legacy _vecFast.
    if (_web_pages == null) {
      _web_pages = new ArrayList<WebPage>();
      
      /*
       * Migrate data from the legacy list
       * (older testcase files had the WebPage objects saved in _vecFast)
       */
      if (_vecFast != null) {
        Enumeration e = _vecFast.elements();
        while (e.hasMoreElements()) {
          _web_pages.add((WebPage) e.nextElement());
        }
      }
    }
    return _web_pages;
  }
  
  public Set<String> getRecordedHostnames(boolean filtered) {
    HashSet<String> result = new HashSet<String>();
    for (HttpTransaction txn : getTransactions(filtered))
      result.add(txn.getRequest().getRecordedHostname());
    return result;
  }
  
  /**
   * Filters the pages by the selected hostnames
   */
  public void setFilteredHostnames(Set<String> selection) {
    // Calling the getters first brings _restart_page and _runto_page in line with their stored
    // indexes while those indexes still refer to the old filtering.
    getRestartPageIndex();
    getRuntoPageIndex();
    long gifted_time = 0;
    List<WebPage> pages = internalGetUnfilteredWebPages();
    // Pages are walked from last to first so that gifted_time holds the summed delays of the
    // hidden pages that follow a visible page. For example, visible A followed by hidden B (delay
    // 300) and hidden C (delay 200) gives A a gifted delay of 500. Hidden pages before the first
    // visible page have their delays dropped when the loop ends.
    for (int i = pages.size() - 1; i >= 0; i--) {
      // Every page's gift is cleared first, so a page that is now hidden keeps no gift from an
      // earlier selection.
      pages.get(i).setGiftedTimeDelay(0);
      boolean originally_filtered = pages.get(i).getFilteredByHostname();
      
      // Invalidate the filtered snapshot before
      // making any actual changes to the page list:
      _filtered_pages_snapshot = null;
      // Make sure the page is filtered through the new set of hostnames
      pages.get(i).setFilteredHostnames(selection);
      
      // Invalidate the filtered snapshot again,
      // in case the page-level filter has changed it:
      _filtered_pages_snapshot = null;
      if (pages.get(i).getFilteredByHostname()) {
        // Keep track of time gifted
        gifted_time += pages.get(i).getTimeDelay();
        if (!originally_filtered) {
          CompositeEvent event = new CompositeEvent(this, pages.get(i), CompositeEvent.REMOVED);
          notifyListeners(event);
        }
      } else {
        // The time delay of the following filtered pages is gifted to this page
        pages.get(i).setGiftedTimeDelay(gifted_time);
        gifted_time = 0;
        if (originally_filtered) {
          CompositeEvent event = new CompositeEvent(this, pages.get(i), CompositeEvent.ADDED);
          notifyListeners(event);
        }
      }
    }
    // The indexes are rebuilt from the page references under the new filter. If the referenced
    // page is now hidden, indexOf gives -1 and the reference is cleared.
    setRestartPageIndex(indexOf(_restart_page));
    setRuntoPageIndex(indexOf(_runto_page));
  }
  

  /** Checks for concurrent modification and returns the modification lock */
  public Object internalGetModificationLock() {
    // Checks the calling thread first, and logs a warning if it is not the designated worker
    // thread.
    checkConcurrentModification();
    return getModificationLock();
  }
  
  public Object getModificationLock() {
    if (_modification_lock == null) {
      // Lazily create our own lock
      _modification_lock = new Object();
    }
    return _modification_lock;
  }
  
  public void monitorThreadAccess(Thread workerThread) {
    // Pages added later receive the same thread through setModificationLock.
    _exclusively_modified_by = workerThread;
    for (WebPage wp: getWebPages(false))
      wp.monitorThreadAccess(workerThread);
  }

  /**
   * Logs a warning (only once) if the test case is modified from
   * a thread other than the designated worker thread.
   */
  public void checkConcurrentModification() {
    // The flag is static, so at most one warning is logged for all testcases together. A null
    // worker thread turns the check off.
    if (!_has_warned_about_modification_once
        && _exclusively_modified_by != null
        && Thread.currentThread() != _exclusively_modified_by) {
      _has_warned_about_modification_once = true;
      Debug.log.out("Unexpected modification from: " + Thread.currentThread() + " - ", new Exception());
    }
  }
  
  public ResourceMetadata getMetadata(){
    if (_metadata == null){
      _metadata = super.getMetadata();
      // The creation timestamp is set from the start time only once, on first access.
      _metadata.setCreationTimestamp(getStartTime());
    }
      
    return _metadata;
  }
  
  public void setDynaTraceVUPropertyHint(DataSource source) {
    _dynatrace_vu_datasource_hint = source;
  }
  
  public DataSource getDynaTraceVUPropertyHint() {
    return _dynatrace_vu_datasource_hint;
  }

  /**
   * Returns this Test Case's unique ID.
   * If this testcase has no ID, a random ID is generated.
   */
  @Override
  public RepositoryItemID getId() {
    // The UUID is persisted and stays fixed once assigned. A new id wrapper is returned on each
    // call.
    if (_testcase_id == null)
      _testcase_id = UUID.randomUUID();
    return new UuidItemId(_testcase_id);
  }

  public SavedSslConnectionPreferences getSslConnectionPreferences() {
    if (_ssl_connection_preferences == null)
      _ssl_connection_preferences = new SavedSslConnectionPreferences();
    return _ssl_connection_preferences;
  }
  
  /** Sets the saved SSL preferences */
  public void setSslConnectionPreferences(SavedSslConnectionPreferences prefs) {
    _ssl_connection_preferences = prefs;
  }

  
  /**
   * Legacy page list, only read to migrate its pages.
   */
  @Deprecated
  private FastVector _vecFast = null;
  
  /** The actual pages stored in this testcase */
  private List<WebPage> _web_pages = null;
  /** The visible pages */
  private transient List<WebPage> _filtered_pages_snapshot = null;

  private transient FastVector  _vecFastListeners = new FastVector();
  
  private boolean _keep_user_state;
  private boolean _keep_user_state_after_bc_completion;
  private boolean _override_restart_page;
  /**
   * Index of the restart page, kept in addition to the page reference.
   */
  @Deprecated
  private int  _restart_page_index;
  private WebPage _restart_page;

  private boolean _override_runto_page;
  /**
   * Index of the runto page, kept in addition to the page reference.
   */
  @Deprecated
  private int _runto_page_index = -1;
  private WebPage _runto_page;

  private int  _loop_iteration_limit;
  public final static int NO_LOOP_ITERATION_LIMIT = 0;
  /** 
   * Our counter to decide on when to exit. Can be set by the UI, or
   * lazy-created if the user has set _loop_iteration_limit.
   */
  private LoopExitCondition _loop_exit_condition;
  
  private ArrayList<HTTPTestCaseReplay> _replays = new ArrayList <HTTPTestCaseReplay>(2);

  private PageDurationGoal _page_duration_goal;
  
  private TransactionDurationGoal _txn_duration_goal;
  
  private boolean _configured = false;

  /**
   * Last known connections per host. Default (0) means determine it from the recorded user agent.
   */
  private int _number_connections_per_host = 0;
  private transient Object _modification_lock = null;
  private transient Thread _exclusively_modified_by = null;
  private transient Repository _repository;
  
  /** A simple boolean used to have a unique occurrence in our logging if something has
   * accessed the testcase from some other thread but the designated worker thread
   */
  private static boolean _has_warned_about_modification_once = false;

  private transient Boolean _dynamic_content_support = null;
  
  private boolean _use_sni;
  
  private int _socket_receive_buffer_size;
  
  private int _max_replays_retained = -1;
  
  private DataSource _dynatrace_vu_datasource_hint;
  private SavedSslConnectionPreferences _ssl_connection_preferences;

  private static Properties BROWSER_CONNECTION_MAP = null;
  
  private int _nextTestId = 0;
  
  /** Unique ID of this testcase - generated
   *  lazily, see getId()
   */
  private UUID _testcase_id;

  private Map<String,Identity> _identities;
  private boolean _use_speculative_authentication;
  private boolean _use_identities_for_proxy;
  
}
