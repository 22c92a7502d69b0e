package com.aldelix.net;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.Timeable;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.net.http.HttpTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page of a testcase: the transactions a browser makes to show one page (the document and the
 * images, scripts and other resources it loads), in the order they were recorded, and the think
 * time before the next page.
 * <p>
 * Transactions can be hidden by host name ({@link #setFilteredHostnames(Set)}); the methods that
 * take no "filtered" argument see only the visible transactions. A page whose transactions are
 * all hidden is itself hidden ({@link #getFilteredByHostname()}).
 */
public class WebPage implements iComposite, Timeable, Serializable, Cloneable {
    public WebPage() {
    }

    // **************************************************************************
    //      Transactions
    // **************************************************************************

    /**
     * @return the visible transactions
     */
    public List<HttpTransaction> getTransactions() {
        return getTransactions(true);
    }

    /**
     * @param filtered true for the visible transactions only, false for all of them
     * @return the transactions, in order (a list that cannot be changed)
     */
    public List<HttpTransaction> getTransactions(boolean filtered) {
        synchronized (getModificationLock()) {
            if (!filtered || _filtered_hostnames == null)
                return Collections.unmodifiableList(new ArrayList<HttpTransaction>(_transactions));
            List<HttpTransaction> visible = new ArrayList<HttpTransaction>(_transactions.size());
            for (HttpTransaction txn : _transactions) {
                if (isVisible(txn))
                    visible.add(txn);
            }
            return Collections.unmodifiableList(visible);
        }
    }

    /**
     * @return the visible transaction at the index
     */
    public HttpTransaction getTransaction(int index) {
        return getTransactions(true).get(index);
    }

    /**
     * Adds a transaction at the end of the page.
     */
    public void addTransaction(HttpTransaction txn) {
        int index;
        synchronized (internalGetModificationLock()) {
            _transactions.add(txn);
            index = indexOfTransaction(txn);
        }
        if (index >= 0)
            notifyListeners(new CompositeEvent(this, new CompositeWrapper(txn), CompositeEvent.ADDED, Integer.valueOf(index)));
    }

    /**
     * Inserts a transaction before the visible transaction at the index (at the end if the index
     * is the number of visible transactions).
     */
    public void addTransaction(int index, HttpTransaction txn) {
        synchronized (internalGetModificationLock()) {
            List<HttpTransaction> visible = getTransactions(true);
            int position = index >= visible.size() ? _transactions.size() : _transactions.indexOf(visible.get(index));
            _transactions.add(position, txn);
        }
        notifyListeners(new CompositeEvent(this, new CompositeWrapper(txn), CompositeEvent.ADDED, Integer.valueOf(index)));
    }

    /**
     * @return true if the transaction was in the page
     */
    public boolean removeTransaction(HttpTransaction txn) {
        int index;
        synchronized (internalGetModificationLock()) {
            index = indexOfTransaction(txn);
            if (!_transactions.remove(txn))
                return false;
            if (_page_transaction == txn)
                _page_transaction = null;
        }
        notifyListeners(new CompositeEvent(this, new CompositeWrapper(txn), CompositeEvent.REMOVED, Integer.valueOf(index)));
        return true;
    }

    /**
     * @return the index of the transaction among the visible ones, or -1
     */
    public int indexOfTransaction(HttpTransaction txn) {
        List<HttpTransaction> visible = getTransactions(true);
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i) == txn)
                return i;
        }
        return -1;
    }

    /**
     * Adds a recorded transaction and widens the page's time span to cover it.
     *
     * @param start when the transaction started (ms since the epoch)
     * @param end when its response was complete
     */
    void addRecordedTransaction(HttpTransaction txn, long start, long end) {
        synchronized (getModificationLock()) {
            if (_transactions.isEmpty() || start < _start_time)
                _start_time = start;
            if (_transactions.isEmpty() || end > _stop_time)
                _stop_time = end;
        }
        addTransaction(txn);
    }

    /**
     * @return the index of the visible transaction that returned the page's document (the first
     *         transaction when it is not known)
     */
    public int findPageTransaction() {
        List<HttpTransaction> visible = getTransactions(true);
        if (_page_transaction != null) {
            for (int i = 0; i < visible.size(); i++) {
                if (visible.get(i) == _page_transaction)
                    return i;
            }
        }
        for (int i = 0; i < visible.size(); i++) {
            if (WebPageGrouper.isWebPage(visible.get(i)))
                return i;
        }
        return 0;
    }

    /**
     * @return the visible transaction that returned the page's document, or null for an empty page
     */
    public HttpTransaction getPageTransaction() {
        List<HttpTransaction> visible = getTransactions(true);
        if (visible.isEmpty())
            return null;
        int index = findPageTransaction();
        return visible.get(index < visible.size() ? index : 0);
    }

    /**
     * Sets the transaction that returned the page's document.
     */
    public void setPageTransaction(HttpTransaction txn) {
        _page_transaction = txn;
    }

    boolean hasPageTransaction() {
        return _page_transaction != null;
    }

    /**
     * @return the index of the visible transaction with the test id, or -1
     */
    public int findTransactionIndexByTestId(int id) {
        List<HttpTransaction> visible = getTransactions(true);
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).getTransactionId() == id)
                return i;
        }
        return -1;
    }

    /**
     * @return the URL of the page's document, or null for an empty page
     */
    public String getURL() {
        HttpTransaction txn = getPageTransaction();
        if (txn == null || txn.getRequest() == null)
            return null;
        return txn.getRequest().getFullURL(txn.isSecure());
    }

    // **************************************************************************
    //      iComposite (the children are the visible transactions, wrapped)
    // **************************************************************************

    public int getCompositeSize() {
        return getTransactions(true).size();
    }

    public Enumeration getChildren() {
        List<CompositeWrapper> children = new ArrayList<CompositeWrapper>();
        for (HttpTransaction txn : getTransactions(true))
            children.add(new CompositeWrapper(txn));
        return Collections.enumeration(children);
    }

    public iComposite childAt(int index) {
        return new CompositeWrapper(getTransaction(index));
    }

    public int indexOf(iComposite element) {
        Object txn = unwrap(element);
        if (!(txn instanceof HttpTransaction))
            return -1;
        return indexOfTransaction((HttpTransaction) txn);
    }

    public void add(iComposite element) {
        addTransaction((HttpTransaction) unwrap(element));
    }

    public void add(iComposite element, int index) {
        addTransaction(index, (HttpTransaction) unwrap(element));
    }

    public void remove(iComposite element) {
        Object txn = unwrap(element);
        if (txn instanceof HttpTransaction)
            removeTransaction((HttpTransaction) txn);
    }

    public void remove(int index) {
        removeTransaction(getTransaction(index));
    }

    public void addCompositeListener(iCompositeListener listener) {
        getListeners().addIfAbsent(listener);
    }

    public void removeCompositeListener(iCompositeListener listener) {
        getListeners().remove(listener);
    }

    private static Object unwrap(Object element) {
        if (element instanceof CompositeWrapper)
            return ((CompositeWrapper) element).getWrappedObject();
        return element;
    }

    private synchronized CopyOnWriteArrayList<iCompositeListener> getListeners() {
        if (_listeners == null)
            _listeners = new CopyOnWriteArrayList<iCompositeListener>();
        return _listeners;
    }

    private void notifyListeners(CompositeEvent event) {
        if (_listeners == null)
            return;
        for (iCompositeListener listener : _listeners) {
            try {
                listener.compositeEventOccurred(event);
            } catch (Exception e) {
                Debug.log.out("WebPage - exception thrown from a listener", e);
            }
        }
    }

    // **************************************************************************
    //      Filtering by host name
    // **************************************************************************

    /**
     * Shows only the transactions to the selected hosts.
     *
     * @param selection host names to show; null shows all
     */
    public void setFilteredHostnames(Set<String> selection) {
        synchronized (getModificationLock()) {
            _filtered_hostnames = selection == null ? null : new java.util.HashSet<String>(selection);
            _filtered_by_hostname = !_transactions.isEmpty() && getTransactions(true).isEmpty();
        }
    }

    /**
     * @return true if the page is hidden because all its transactions are
     */
    public boolean getFilteredByHostname() {
        return _filtered_by_hostname;
    }

    public void setFilteredByHostname(boolean filtered) {
        _filtered_by_hostname = filtered;
    }

    private boolean isVisible(HttpTransaction txn) {
        if (_filtered_hostnames == null || txn.getRequest() == null)
            return true;
        return _filtered_hostnames.contains(txn.getRequest().getRecordedHostname());
    }

    // **************************************************************************
    //      Times (Timeable)
    // **************************************************************************

    public long getStartTime() {
        return _start_time;
    }

    public void setStartTime(long time) {
        _start_time = time;
    }

    public long getStopTime() {
        return _stop_time;
    }

    public void setStopTime(long time) {
        _stop_time = time;
    }

    /**
     * @return the time (ms) from the start of the first transaction to the end of the last
     */
    public long getDuration() {
        long duration = _stop_time - _start_time;
        return duration > 0 ? duration : 0;
    }

    /**
     * @return the think time (ms) after this page: its own, plus the think times of the hidden
     *         pages that follow it
     */
    public long getTimeDelay() {
        return _time_delay + _gifted_time_delay;
    }

    public void setTimeDelay(long delay) {
        _time_delay = delay;
    }

    /**
     * Sets the think time that hidden pages following this one pass on to it.
     */
    public void setGiftedTimeDelay(long delay) {
        _gifted_time_delay = delay;
    }

    /**
     * Estimates how long (ms) the page takes to load at another network speed: the recorded
     * duration, with the time the bytes took to arrive at the original speed replaced by the time
     * they take at the new speed (spread over the connections).
     *
     * @param speed download speed (bits per second) to estimate for
     * @param original_speed download speed at which the page was recorded
     * @param connections connections a user opens per host
     * @param generator think times (not part of the page duration)
     */
    public long estimateDuration(double speed, double original_speed, int connections, ThinkTimeGenerator generator) {
        long bytes = getTotalSize();
        int parallel = Math.max(1, Math.min(connections, Math.max(1, getCompositeSize())));
        double original = transferTime(bytes, original_speed, parallel);
        double estimated = transferTime(bytes, speed, parallel);
        double duration = getDuration() - original + estimated;
        return duration > 0 ? Math.round(duration) : 0;
    }

    private static double transferTime(long bytes, double speed, int parallel) {
        if (speed <= 0 || Double.isInfinite(speed) || Double.isNaN(speed))
            return 0;
        return bytes * 8.0 * 1000.0 / speed / parallel;
    }

    // **************************************************************************
    //      Other properties
    // **************************************************************************

    /**
     * @return the title the user gave the page, or null
     */
    public String getUserDefinedTitle() {
        return _user_title;
    }

    public void setUserDefinedTitle(String title) {
        _user_title = title;
    }

    /**
     * @return the duration goal of this page, or null to use the testcase's
     */
    public PageDurationGoal getPerformanceGoal() {
        return _performance_goal;
    }

    /**
     * @return the errors recorded with the page
     */
    public List<com.aldelix.util.Error> getErrors() {
        synchronized (getModificationLock()) {
            return new ArrayList<com.aldelix.util.Error>(_errors);
        }
    }

    public void addError(com.aldelix.util.Error error) {
        synchronized (getModificationLock()) {
            _errors.add(error);
        }
    }

    /**
     * @return the number of statistics kept for the page: one per visible transaction and one for
     *         the page
     */
    public int getNumberStats() {
        return getCompositeSize() + 1;
    }

    /**
     * @return the bytes of the responses of the visible transactions
     */
    public long getTotalSize() {
        long size = 0;
        for (HttpTransaction txn : getTransactions(true)) {
            int response_size = txn.getMetrics().getResponseSize();
            if (response_size <= 0 && txn.getResponse() != null)
                response_size = txn.getResponse().getLength();
            if (response_size > 0)
                size += response_size;
        }
        return size;
    }

    public void setTestcaseHints(HTTPTestCaseHints hints) {
        _hints = hints;
    }

    // **************************************************************************
    //      Concurrency
    // **************************************************************************

    /**
     * Shares the lock of the testcase, and the thread that alone should change it.
     */
    public void setModificationLock(Object lock, Thread worker) {
        _modification_lock = lock;
        _exclusively_modified_by = worker;
    }

    public void monitorThreadAccess(Thread worker) {
        _exclusively_modified_by = worker;
    }

    public Object getModificationLock() {
        Object lock = _modification_lock;
        if (lock == null) {
            synchronized (this) {
                if (_modification_lock == null)
                    _modification_lock = new Object();
                lock = _modification_lock;
            }
        }
        return lock;
    }

    private Object internalGetModificationLock() {
        Thread worker = _exclusively_modified_by;
        if (worker != null && Thread.currentThread() != worker && !_warned_once) {
            _warned_once = true;
            Debug.log.out("WebPage - unexpected modification from " + Thread.currentThread(), new Exception());
        }
        return getModificationLock();
    }

    // **************************************************************************
    //      Copies
    // **************************************************************************

    /**
     * @return a copy with its own transaction list (the transactions are shared)
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WebPage page = (WebPage) super.clone();
        synchronized (getModificationLock()) {
            page._transactions = new ArrayList<HttpTransaction>(_transactions);
            page._errors = new ArrayList<com.aldelix.util.Error>(_errors);
        }
        page._filtered_hostnames = _filtered_hostnames == null ? null
                : new java.util.HashSet<String>(_filtered_hostnames);
        page._listeners = null;
        page._modification_lock = null;
        return page;
    }

    /**
     * @return a copy with copies of the transactions
     */
    public Object deepClone() throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            synchronized (getModificationLock()) {
                out.writeObject(this);
            }
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            WebPage copy = (WebPage) in.readObject();
            in.close();
            copy._hints = _hints;
            return copy;
        } catch (IOException ioe) {
            CloneNotSupportedException cnse = new CloneNotSupportedException("WebPage.deepClone(): " + ioe);
            cnse.initCause(ioe);
            throw cnse;
        } catch (ClassNotFoundException cnfe) {
            CloneNotSupportedException cnse = new CloneNotSupportedException("WebPage.deepClone(): " + cnfe);
            cnse.initCause(cnfe);
            throw cnse;
        }
    }

    @Override
    public String toString() {
        String title = _user_title;
        if (title != null)
            return title;
        String url = getURL();
        return url == null ? "(empty page)" : url;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (_transactions == null)
            _transactions = new ArrayList<HttpTransaction>();
        if (_errors == null)
            _errors = new ArrayList<com.aldelix.util.Error>();
    }

    private List<HttpTransaction> _transactions = new ArrayList<HttpTransaction>();
    private HttpTransaction _page_transaction;
    private List<com.aldelix.util.Error> _errors = new ArrayList<com.aldelix.util.Error>();
    private String _user_title;
    private PageDurationGoal _performance_goal;
    private long _start_time;
    private long _stop_time;
    private long _time_delay;
    private long _gifted_time_delay;
    private java.util.HashSet<String> _filtered_hostnames;
    private boolean _filtered_by_hostname;

    private transient HTTPTestCaseHints _hints;
    private transient CopyOnWriteArrayList<iCompositeListener> _listeners;
    private transient Object _modification_lock;
    private transient Thread _exclusively_modified_by;
    private transient boolean _warned_once;

    private static final long serialVersionUID = 1L;
}
