/*
 * Records browser traffic into a test case by running two proxy servers, one plain and one secure,
 * that share one NetworkContext and one InterceptList. Each connection the proxies accept gets
 * this recorder as its transaction listener. Timing info is created when a transaction begins,
 * updated at each request and response step, and on completion handed to a TransactionProcessor,
 * whose thread retitles the transaction, groups it into WebPages and adds those pages to the test
 * case. setRecording switches recording on and off; it starts a new processor, or stops the old
 * one on a RecorderStopper thread that drains its queue before telling listeners. A static
 * instance is built by initialize, or lazily by getInstance, and setupPorts rebuilds the servers
 * and context when the ports change.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserLaunchIntercept;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.net.TransactionTimingInfo;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyActivityListener;
import com.dalvinia.net.http.proxy.ProxyActivityMonitor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.server.proxy.FileDownloadIntercept;
import com.dalvinia.net.http.server.proxy.HostPassThroughIntercept;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.dalvinia.net.http.server.proxy.WebProxyListener;
import com.dalvinia.net.http.server.proxy.WebProxyServer;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.SavedSslConnectionPreferences;
import com.dalvinia.trainer.playback.SslConnectionPreferences;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Testcase recorder.
 */
public class Recorder implements ProxyConfigurationChangeListener, iRecorder,
    ConnectionListener, TransactionListener, ProxyActivityListener, MultiProtocolServer, TestcaseFactory {
  /**
   * Replaced with a fresh HTTPConnectionMonitor on every init(), so callers of getMonitor should
   * not keep the old one across start, stop or a change of recording state.
   */
  private iConnectionMonitor _monitor;

  /**
   * Creates no proxy servers, so _http_proxy and _ssl_proxy stay null: the port getters return -1,
   * and start and stop skip both servers.
   */
  public Recorder() {
    _networkContext = new NetworkContext();
    _networkContext.setProxyCalculator(null, null);
    _monitor = new HTTPConnectionMonitor();
  }

  /**
   * When nc is null, a default context is built with the recording SSL preferences. setupPorts
   * later carries those preferences into its replacement context.
   */
  public Recorder(int port, int sslPort, NetworkContext nc) throws Exception {
    if (nc == null) {
      nc = new NetworkContext();
      nc.setProxyCalculator(null, null);
      nc.setSslConnectionPreferences(SslConnectionPreferences.RECORDING_CONNECTION_PREFERENCES);
    }
    // Only logs (with a stack trace to show the caller); a context that has an authentication
    // state factory is still accepted.
    if (nc.getProxyAuthenticationStateFactory() != null)
      Debug.log.out("Recorder.<init> - recorder configured with context for transparent authentication.", new Exception());
    _networkContext = nc;
    _iPort = port;
    _iSSLPort = sslPort;
    // The servers must exist before the listener and intercepts are added below, because both
    // calls go to _http_proxy and _ssl_proxy.
    initializeProxyServers();
    // Makes this recorder a listener for every connection either server accepts;
    // connectionInitiated then attaches it to that connection's transactions.
    addServerConnectionListener(this);

    final SystemProperties props = SystemProperties.getInstance();
    // setupPorts registers this same set of intercepts, in the same order, after it clears the
    // list; a change here should be made there as well.
    _interceptList.registerIntercept
      (new FileDownloadIntercept(props.getRootcaCerHPQ(),
                                 CredentialsGenerator.getRootcaCerFile(),
                                 Integer.MAX_VALUE,
                                 true));
    _interceptList.registerIntercept
      (new FileDownloadIntercept(props.getRootcaPemHPQ(),
                                 CredentialsGenerator.getRootcaPemFile(),
                                 Integer.MAX_VALUE,
                                 true));

    // Adds all the browser launch intercepts in one call, after the two file download intercepts.
    _interceptList.registerIntercepts(BrowserLaunchIntercept.getAllBrowserIntercepts());

    _interceptList.registerIntercept(HostPassThroughIntercept.getInstance());
  }

  public iConnectionMonitor getMonitor() { return _monitor; }

  /**
   * Goes into the list shared by both proxy servers, so it applies to plain and secure traffic
   * alike. setupPorts clears the list, which removes intercepts added here.
   */
  public void registerIntercept(ProxyIntercept intercept) {
    _interceptList.registerIntercept(intercept);
  }
  /**
   * Also used with the recorder itself; the listener must be added to each server for both kinds
   * of traffic to reach it.
   */
  public void addServerConnectionListener(ConnectionListener listener) {
    _http_proxy.addServerConnectionListener(listener);
    _ssl_proxy.addServerConnectionListener(listener);
  }
  public void removeServerConnectionListener(ConnectionListener listener) {
    _http_proxy.removeServerConnectionListener(listener);
    _ssl_proxy.removeServerConnectionListener(listener);
  }

  /**
   * @see ProxyConfigurationChangeListener#proxyConfigurationChanged(BrowserProxySettings)
   */
  public void proxyConfigurationChanged(BrowserProxySettings settings) throws InvalidProxyConfigurationException {
    if (!setProxyCalculator(settings)) {
      throw new InvalidProxyConfigurationException();
    }
  }

  /**
   * Returns false only when areSettingsUseable rejects the settings. Null settings return true and
   * change nothing. A failure while building the calculator is logged, and true is still returned
   * while the previous calculator stays in place.
   */
  private boolean setProxyCalculator(BrowserProxySettings settings) {
    if (settings == null) {
      return true;
    }

    Debug.log.out(new StringBuilder("Recorder.setProxyCalculator() - using proxy settings ")
                    .append(settings.getName())
                    .append(settings.toString())
                    .toString());

    if (!areSettingsUseable(settings)) {
      return false;
    }

    try {
      _networkContext.setProxyCalculator(ProxyAddressFactoryFactory.create(settings), null);
    } catch (Exception e) {
      Debug.log.out("Recorder.setProxyCalculator()", e);
    }
    return true;
  }

  /**
   * Automatic proxy settings and direct connection are always accepted. Manual settings are
   * rejected if the HTTP or HTTPS proxy is this host on the matching recorder port, because the
   * recorder would then forward requests back to itself.
   */
  private boolean areSettingsUseable(BrowserProxySettings settings) {
    if (settings.useAutoProxy() || !settings.useProxy()) {
      return true;
    }

    //a manual proxy that points back at the recorder itself is not usable
    if (isRecorderHostName(settings.getHttpProxyHost()) && settings.getHttpProxyPort() == _iPort) {
      return false;
    }
    if (isRecorderHostName(settings.getHttpsProxyHost()) && settings.getHttpsProxyPort() == _iSSLPort) {
      return false;
    }
    return true;
  }

  /**
   * InetAddress.getByName may perform a DNS lookup, so this can block. An unresolvable name or a
   * network-interface error is logged and counts as another host.
   */
  private static boolean isRecorderHostName(String host) {
    if (host == null) {
      return false;
    }
    //loopback or any address of a local network interface counts as this host
    try {
      final InetAddress address = InetAddress.getByName(host);
      if (address.isLoopbackAddress()) {
        return true;
      }
      return NetworkInterface.getByInetAddress(address) != null;
    } catch (IOException ie) {
      Debug.log.out("Recorder.isRecorderHostName(" + host +"):", ie);
      return false;
    }
  }

  /**
   * Returns the server's port whether or not the server is running; use getInUseHttpPort for a
   * port that is actually in use.
   */
  public int getHttpPort() {
    if (_http_proxy != null) {
      return _http_proxy.getPort();
    } else {
      return -1;
    }
  }

  /**
   * Returns -1 unless the plain server exists and is running; getHttpPort reports the port either
   * way.
   */
  public int getInUseHttpPort()
  {
    if ( _http_proxy != null && _http_proxy.isRunning() )
      return _http_proxy.getPort();
    else
      return -1;
  }

  /**
   * Returns -1 unless the secure server exists and is running.
   */
  public int getInUseSslPort()
  {
    if ( _ssl_proxy != null && _ssl_proxy.isRunning() )
      return _ssl_proxy.getPort();
    else
      return -1;
  }

  public int getHttpsPort() {
    if (_ssl_proxy != null) {
      return _ssl_proxy.getPort();
    } else {
      return -1;
    }
  }

  public Browser getBrowser() { return _browser; }
  public void setBrowser(Browser browser) { _browser = browser; }

  /**
   * Takes one read of the volatile processor field, so a stopper that clears it at the same time
   * cannot cause a null dereference. With no processor the request is dropped.
   */
  public void forceNewPage() {
    if (_debug_actions) {
      Debug.log.out("Recorder.forceNewPage()");
    }
    final TransactionProcessor tp = _txn_processor;
    if (tp != null) {
      tp.forceNewPage();
    }
  }

  /**
   * Synchronous path that skips the processor queue. It removes the transaction's timing info from
   * the pending list; if there is none, test timing info is built from the transaction, so the
   * transaction is still recorded.
   */
  public synchronized void processTransaction(HttpTransaction txn) {
    if (!isRecordable(txn)) {
      return;
    }

    TransactionTimingInfo info;
    try {
      info = getTransactionInfoFor(txn, true);
    } catch (NoSuchElementException nsee) {
      //have no timing info, but we can still record the transaction
      info = TransactionTimingInfo.createTestInfo(txn);
    }
    addPage(_testcase, examineTransaction(info));
  }

  /**
   * Null test case or null page is ignored; a page is null whenever the grouper did not start a
   * new one.
   */
  static void addPage(HTTPTestCase testcase, WebPage page) {
    if (testcase != null && page != null) {
      testcase.add(page);
    }
  }

  /**
   * Log usage info, give the transaction a unique title and pass it to the page grouper.
   * @param tti The timing information.
   * @return A WebPage if one was created
   */
  WebPage examineTransaction(TransactionTimingInfo tti) {
    HttpTransaction txn = tti.getTransaction();
    updateUsages(txn);
    // The flag from isWebPage is passed through, so the extracted title can differ for page and
    // non-page transactions.
    String title = txn.extractTitle(WebPageGrouper.isWebPage(txn));
    title = renumberTitle(txn, title, _titles);
    txn.setTitle(title);

    // finishedCommand is sent for every transaction; finishedWebPage is sent only when the grouper
    // returns a new page.
    final WebPage page = _grouper.analyze(tti);
    _listener.finishedCommand(txn);

    if (page != null) {
      _listener.finishedWebPage(page);
      if (_debug_actions) {
        Debug.log.out("Recorder.processTransaction() - started a new page: " + page.getURL());
      }
    }
    return page;
  }

  /**
   * Precedence makes this !recording || (!record_ssl && secure): nothing is recorded while
   * stopped, and secure transactions are dropped only when SSL recording is off.
   */
  boolean isRecordable(HttpTransaction txn) {
    if (!getRecording() || !_record_ssl && txn.isSecure()) {
      return false;
    }
    return true;
  }

  /**
   * Each distinct User-Agent and Server value is logged once per recorder, since the sets are
   * never cleared. Browsers go to list 0 and servers to list 1, and a missing header counts as
   * SessionLog.UNKNOWN.
   */
  private void updateUsages(HttpTransaction txn) {
    String browser = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.USER_AGENT);
    if (browser == null) {
      browser = SessionLog.UNKNOWN;
    }
    if (_browsers.add(browser)) {
      UsageLoggingManager.getInstance().getSessionLog().addListItem(0, browser);
    }

    String server = txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.SERVER);
    if (server == null) {
      server = SessionLog.UNKNOWN;
    } else if (server.startsWith("Oracle") && server.indexOf('(') > 0) {
      server = server.substring(0, server.indexOf('('));
    }
    if (_servers.add(server)) {
      UsageLoggingManager.getInstance().getSessionLog().addListItem(1, server);
    }
  }

  public void updatePorts() throws IOException {
    setupPorts();
  }

  private void initializeProxyServers() {
    _http_proxy = new WebProxyServer("Recorder", _networkContext, _interceptList);
    _ssl_proxy = new WebProxyServer("Recorder SSL", _networkContext, _interceptList);
    _ssl_proxy.setSecure(true);
  }

  /**
   * Full rebuild: stop the servers, pick the ports, replace the context, build new servers and
   * start them. Servers built here are new objects, so listeners added to the old servers through
   * addConnectionListener or addServerConnectionListener are not moved over; only this recorder is
   * added back.
   */
  private void setupPorts() throws IOException {
    synchronized (this) {
      final SystemProperties props = SystemProperties.getInstance();
      // stop() also runs init() and drops the current test case, so a recording in progress loses
      // its test case here.
      stop();
      //settling delay before the ports are reassigned
      try {
        // An interrupt only ends this wait early; the flag is not restored.
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
      }
      if (_http_proxy != null) {
        // Resets the port on the old servers before they are replaced.
        _http_proxy.setPort(0);
      }
      if (_ssl_proxy != null) {
        _ssl_proxy.setPort(0);
      }
      // Manual configuration takes the user's ports; otherwise the default ports are used. These
      // become the ports start() binds.
      if (props.isManualConfigurePorts()) {
        _iPort = props.getPort();
        _iSSLPort = props.getSecurePort();
      } else {
        _iPort = props.getDefaultPort();
        _iSSLPort = props.getDefaultSecurePort();
      }
      // Removed now and added back only after a successful start, so this recorder is not
      // registered twice.
      removeServerConnectionListener(this);
      //unregister all intercepts before reconfiguring this recorder
      _interceptList.removeAll();
      // A new context replaces the old one before initializeProxyServers, so the new proxy servers
      // are built on it. It keeps the old one's local address and SSL preferences (the recording
      // preferences, unless a context was supplied).
      final NetworkContext previous = _networkContext;
      _networkContext = new NetworkContext(null, previous.getLocalAddress(), null);
      // The calculator is set straight from the current network settings, and then set again
      // through setProxyCalculator, which logs the settings and skips ones that point back at this
      // recorder.
      _networkContext.setProxyCalculator(ProxyAddressFactoryFactory.create(
        ProxyConfigurationManager.getInstance().getNetworkProxySettings()));
      _networkContext.setSslConnectionPreferences(previous.getSslConnectionPreferences());
      setProxyCalculator(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
      initializeProxyServers();
      //this prevents us from sending a started message to listeners
      _restarting = true;
      try {
        start();
      } catch (IOException ex) {
        // Cleared on failure too, so a later plain start() still notifies listeners.
        _restarting = false;
        throw ex;
      }
      _restarting = false;
      addServerConnectionListener(this);

      // Same intercept set and order as the constructor, re-registered because the list was
      // cleared above.
      _interceptList.registerIntercept
        (new FileDownloadIntercept(props.getRootcaCerHPQ(),
                                   CredentialsGenerator.getRootcaCerFile(),
                                   Integer.MAX_VALUE,
                                   true));
      _interceptList.registerIntercept
        (new FileDownloadIntercept(props.getRootcaPemHPQ(),
                                   CredentialsGenerator.getRootcaPemFile(),
                                   Integer.MAX_VALUE,
                                   true));

      _interceptList.registerIntercepts(BrowserLaunchIntercept.getAllBrowserIntercepts());

      _interceptList.registerIntercept(HostPassThroughIntercept.getInstance());
    }
  }

  public NetworkContext getNetworkContext() { return _networkContext; }

  public WebPageGrouper getWebPageGrouper() { return _grouper; }

  public RecordingHealth getRecordingHealthInfo() { return _recording_health; }

  /**
   * Switching on: a new processor queue, receive buffer averaging, fresh timing state, settings
   * read from SystemProperties and saved into the test case, and proxy and activity listeners
   * attached. Switching off: the current test case is stopped and dropped, and the processor is
   * stopped on a separate thread. Call setTestcase before turning recording on, because the new
   * processor copies the test case when it is created.
   */
  public synchronized void setRecording(boolean recording) {
    if (recording)
      UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_RECORD);
System.out.println("DEBUG Recorder.setRecording: recording="+recording+", _bRecording="+_bRecording+", _last_txn_end_time="+_last_txn_end_time);
    // The count includes every transaction offered to the processor, so zero means the browser
    // sent nothing through the recorder during this recording.
    if (_bRecording && !recording) {
      if (_txn_processor.getNumberTransactionsRecorded() == 0) {
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_RECORD_FAIL);
      }
      if (_testcase != null) {
System.out.println("DEBUG Recorder.setRecording: Stopping testcase with _last_txn_end_time="+_last_txn_end_time);
        _testcase.stop();
        // The stop time is the end of the last response, not the time of this call.
        // _last_txn_end_time is set at the first request and after each response.
        _testcase.setStopTime(_last_txn_end_time);
        _testcase = null;
      }
      _repository = null;
    }
    // Runs only when the state actually changes, so calling setRecording(true) twice does not
    // start a second processor.
    if (recording ^ _bRecording) {
      if (recording) {
        startTransactionQueue();
        _receive_synchronizer = new ReceiveBufferSynchronizer();
      } else {
        // The stopper takes the current processor when it is constructed, here, before any later
        // call can start a new one.
        initiateTransactionQueueStop(new RecorderStopper());
        _receive_synchronizer = null;
      }
      if (_http_proxy != null) {
        _http_proxy.reset();
      }
      if (_ssl_proxy != null) {
        _ssl_proxy.reset();
      }
    }
    _bRecording = recording;
    // Called on every setRecording, including repeat calls with the same value, so grouping state
    // and title numbering restart each time.
    init();
    if (recording & _debug_actions) {
      if (_http_proxy == null || !_http_proxy.isRunning()) {
        Debug.log.out("Recorder.setRecording() - http proxy null or not running");
      }
      if (_ssl_proxy == null || !_ssl_proxy.isRunning()) {
        Debug.log.out("Recorder.setRecording() - ssl proxy null or not running");
      }
    }
    if (recording) {
      _recording_health = new RecordingHealth();

      // Timing info left pending from an earlier recording would otherwise match no new
      // transaction and only slow the linear search.
      _transaction_info_list.clear();

      // fresh start
      _txns_started = 0;

      // grab sysprop settings
      final SystemProperties sysprops = SystemProperties.getInstance();
      final boolean usesni = sysprops.useSNIDuringRecording();
      // The SNI, socket receive size and SSL preference settings are applied to the live context
      // and copied into the test case, presumably so playback can use the same values.
      _networkContext.setDisableSNI(!usesni);
      

      // save settings into test case
      final int sock_recv_size =sysprops.getRecordingSocketReceiveWindowOverride();
      // The configured override goes into the context; during recording, ReceiveBufferSynchronizer
      // later overwrites the test case value with an average of what connections report.
      _networkContext.setSocketReceiveBufferSize(sock_recv_size);
      if (_testcase != null) {
        _testcase.start(System.currentTimeMillis());
        _testcase.setUseSNI(usesni);
        _testcase.setSocketReceiveBufferSize(sock_recv_size);
        _testcase.setSslConnectionPreferences(new SavedSslConnectionPreferences(_networkContext.getSslConnectionPreferences()));
      }
      
      _grouper.setPageAnalysisMode(sysprops.isPageAnalysisGroupingEnabled());

      _networkContext.setUseStrictSSLSecurityChecks(sysprops.willUseStrictSslSecurityChecks());

      if (_http_proxy != null) {
        _http_proxy.addWebProxyListener(_web_proxy_listener);
      }
      if (_ssl_proxy != null) {
        _ssl_proxy.addWebProxyListener(_web_proxy_listener);
      }
      // With activity grouping on, the monitor watches both servers and calls activityStarted and
      // activityStopped on this recorder; _activity_timeout sets how long a quiet period must last
      // to start a new page.
      if (sysprops.isActivityBasedGroupingEnabled()) {
        _activity_monitor = new ProxyActivityMonitor();
        if (_http_proxy != null) {
          _http_proxy.addConnectionListener(_activity_monitor);
        }
        if (_ssl_proxy != null) {
          _ssl_proxy.addConnectionListener(_activity_monitor);
        }
        _activity_timeout = sysprops.getActivityBasedGroupingTimeout();
        _activity_monitor.addProxyActivityListener(this);
        _grouper.setActivityMonitorMode(true);
      } else {
        _grouper.setActivityMonitorMode(false);
      }
      _networkContext.setHostnameResolver(LocalHostnameResolverFactory.INSTANCE.createResolver());
      
      ProxyConfigurationManager.getInstance().getNetworkProxySettings();
      _listener.started();
    } else {
      // Undoes the listener registrations made when recording began, so a later recording does not
      // attach a second copy of them.
      if (_activity_monitor != null) {
        if (_http_proxy != null) {
          _http_proxy.removeConnectionListener(_activity_monitor);
        }
        if (_ssl_proxy != null) {
          _ssl_proxy.removeConnectionListener(_activity_monitor);
        }
        _activity_monitor = null;
      }
      if (_http_proxy != null) {
        _http_proxy.removeWebProxyListener(_web_proxy_listener);
      }
      if (_ssl_proxy != null) {
        _ssl_proxy.removeWebProxyListener(_web_proxy_listener);
      }
    }
    // Wakes all threads in waitUntilEndOfRecording, which wait on this recorder's monitor.
    notifyAll();
  }

  /**
   * Resets per-recording state: page grouping, the title numbering map and the connection monitor.
   */
  protected void init() {
    _grouper.init();
    _titles.clear();
    _monitor = new HTTPConnectionMonitor();
  }

  public final boolean getRecording() {
    return _bRecording;
  }

  /**
   * Holds this recorder's monitor while waiting, and wait() releases it; setRecording is also
   * synchronized and calls notifyAll after each change, so the loop checks again after every
   * change.
   */
  public final synchronized void waitUntilEndOfRecording()
      throws InterruptedException {
    while (getRecording()) {
      wait();
    }
  }

  public HTTPTestCase getTestcase() {
    return _testcase;
  }

  public void setTestcase(HTTPTestCase testcase) {
    _testcase = testcase;
  }

  public void setRepository(Repository repository) { _repository = repository; }
  public Repository getRepository() { return _repository; }

  /**
   * Returns null while not recording, even if a test case has been set.
   */
  public HTTPTestCase getCurrentTestcase() {
    HTTPTestCase testcase = null;
    if (getRecording()) {
      testcase = getTestcase();
    }
    return testcase;
  }

  public void addFactoryListener(TestcaseFactoryListener listener) {
    _factory_listeners.addTarget(listener);
  }

  public void removeFactoryListener(TestcaseFactoryListener listener) {
    _factory_listeners.removeTarget(listener);
  }

  public void addTransactionListener(TransactionListener listener) {
    _transaction_listeners.addTarget(listener);
  }

  public void removeTransactionListener(TransactionListener listener) {
    _transaction_listeners.removeTarget(listener);
  }

  public void setRecordSsl(boolean record_ssl) {
    _record_ssl = record_ssl;
  }

  /**
   * Make a transaction title unique by appending a number when the title was
   * already used. The first transaction with that title is retitled " [1]".
   *
   * @param txn The current transaction.
   * @param title Transaction title, to be adjusted to be unique. On entry, it's
   * the title, but on exit, the return value should be used.
   * @param title_list titles keyed by title, value is the first HttpTransaction or the last number used
   *
   * @return The (possibly new) title value.
   */
  public static String renumberTitle(HttpTransaction txn, String title,
                                     HashMap<String,Object> title_list) {
    String new_title = title;

    final Object marker = title_list.get(title);
    if (marker == null) {
      title_list.put(title, txn);
    } else {
      int number;
      if (marker instanceof HttpTransaction) {
        final HttpTransaction first_txn = (HttpTransaction) marker;
        first_txn.setTitle(title + " [1]");
        number = 1;
      } else {
        number = (Integer) marker;
      }
      number++;
      new_title = title + " [" + number + "]";
      txn.setTitle(new_title);
      title_list.put(title, number);
    }

    return new_title;
  }

  /**
   * Restarts each existing server on its configured port; a running server is stopped first so it
   * can rebind. An IOException from either start is passed to the caller, and any server started
   * before it stays running.
   */
  public void start() throws IOException {
    init();
    if (_http_proxy != null) {
      if (_http_proxy.isRunning()) {
        _http_proxy.stop();
      }
      _http_proxy.setPort(_iPort);
      _http_proxy.start();
    }
    if (_ssl_proxy != null) {
      if (_ssl_proxy.isRunning()) {
        _ssl_proxy.stop();
      }
      _ssl_proxy.setPort(_iSSLPort);
      _ssl_proxy.start();
    }
    Debug.log.out("Recorder.start() - starting on ports: HTTP=" +
      getHttpPort() + ", SSL=" + getHttpsPort());
    if (!_restarting) {
      _listener.started();
    }
  }

  /**
   * The constructor does all the work: it registers itself as _txn_processor and starts its own
   * thread.
   */
  public void startTransactionQueue() {
    new TransactionProcessor();
  }

  /**
   * True when either server is running.
   */
  public boolean isRunning() {
    if (!isRunning(_http_proxy) && !isRunning(_ssl_proxy)) {
      return false;
    } else {
      return true;
    }
  }

  private boolean isRunning(WebProxyServer svr) {
    if (svr != null && svr.isRunning()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Does not stop the transaction processor; only setRecording(false) does that.
   */
  public void stop() {
    if (_http_proxy != null) {
      _http_proxy.stop();
    }
    if (_ssl_proxy != null) {
      _ssl_proxy.stop();
    }
    init();
    _testcase = null;
  }

  /**
   * Stop the processor but do not wait for return. Instead, launch the
   * stopper as a separate thread.
   */
  public void initiateTransactionQueueStop(RecorderStopper stopper) {
    if (_txn_processor == null) {
      return;
    }

    // The thread is in the queueing thread group at low priority, so the caller of setRecording
    // does not wait for the queue to drain.
    final Thread t = new Thread(_queueing_group, stopper, stopper.getClass().getSimpleName());
    t.setPriority(3);
    t.start();
  }

  /**
   * <b>Do not use this during a recording!</b>
   * Set a filter based on a list of allowed/prohibited hostnames. If both are null,
   * no filter is installed. If existing filter is in place, it is removed.
   * Although you can install a filter by calling this anytime, it should be
   * set before you start recording.
   *
   * Instead of this method, use
   * {@link HostPassThroughIntercept#newDomainFilter(java.util.Set, java.util.Set)}
   * to create a filter yourself and then use {@link Recorder#registerIntercept(com.dalvinia.net.http.server.proxy.ProxyIntercept)}
   * to add the filter.
   * @param allow May be null.
   * @param deny May be null.
   */
  @Deprecated
  public void setDomainFilter(Set<String> allow, Set<String> deny) {
    if (_domain_filter != null) {
      _interceptList.removeIntercept(_domain_filter);
      _domain_filter = null;
    }
    if (allow != null || deny != null) {
      _domain_filter = HostPassThroughIntercept.newDomainFilter(allow, deny);
      _interceptList.registerIntercept(_domain_filter);
    }
  }

  public ProxyActivityMonitor getActivityMonitor() { return _activity_monitor; }
  public void addConnectionListener(ConnectionListener listener)
  {
    _http_proxy.addConnectionListener(listener);
    _ssl_proxy.addConnectionListener(listener);
  }
  public void removeConnectionListener(ConnectionListener listener)
  {
    _http_proxy.removeConnectionListener(listener);
    _ssl_proxy.removeConnectionListener(listener);
  }

  /**
   * Every transaction on this connection then reports its request and response events to this
   * recorder; connectionClosed detaches it again.
   */
  public void connectionInitiated(ChannelConnectionHandler handler) {
    handler.addTransactionListener(this);
  }

  public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
  {
    handler.removeTransactionListener(this);
  }

  public void connectionOpened(ChannelConnectionHandler handler)
  {
  }

  /**
   * The first transaction after setRecording(true) reset the counter marks the test case start
   * time. Each transaction's timing info is added to the pending list here and is later found by
   * transaction equality.
   */
  public void requestInitiated(HttpTransaction txn) {
    if (_txns_started == 0 && _testcase != null) {
      _testcase.setStartTime(System.currentTimeMillis());
      _last_txn_end_time = System.currentTimeMillis();
    }
    _txns_started++;
    final TransactionTimingInfo info = new TransactionTimingInfo(txn);
    info.requestInitiated();
    _transaction_info_list.add(info);
  }

  public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
    _transaction_listener.transactionRestartedForCAN(txn, handler);
  }

  public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
    try {
      // Lookup without removal, because later events for the same transaction still need the info.
      final TransactionTimingInfo info = getTransactionInfoFor(txn, false);
      info.requestStarted();
    } catch (NoSuchElementException nsee) {
      Debug.log.out("Request started, but have no initial timing information: " + nsee.getMessage());
    }
    if (_debug_timing) {
      Debug.log.out("Recorder.requestStarted() - " + System.currentTimeMillis());
    }
    _transaction_listener.requestStarted(txn, handler);
  }

  public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
    // Ignored while no processor exists, which is the case outside a recording.
    if (_txn_processor == null) {
      return;
    }
    try {
      final TransactionTimingInfo info = getTransactionInfoFor(txn, false);
      // Request metrics are computed from the start time saved at requestStarted, before the info
      // itself is marked completed.
      HttpTransactionFactory.setRequestMetrics(txn, info._request_start_time_ns);
      info.requestCompleted();
      if (_debug_timing) {
        Debug.log.out("Recorder.requestCompleted() - Request Duration = " + txn.getMetrics().getRequestDuration());
      }
    } catch (NoSuchElementException nsee) {
      Debug.log.out("Request completed, but have no initial timing information: " + nsee.getMessage());
    }
    _transaction_listener.requestCompleted(txn, handler);
  }

  public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
    if (_txn_processor == null) {
      return;
    }
    try {
      final TransactionTimingInfo info = getTransactionInfoFor(txn, false);
      info.responseStarted();
      if (_debug_timing) {
        Debug.log.out("Recorder.responseStarted() - TTFB = " + txn.getMetrics().getTimeToFirstByte());
      }
    } catch (NoSuchElementException nsee) {
      Debug.log.out("Response completed, but have no initial timing information: " + nsee.getMessage());
    }
    _transaction_listener.responseStarted(txn, handler);
  }

  /**
   * The end time is updated even when not recording. From here on the timing info is removed from
   * the pending list, and the response is cloned from the server handler so later handler activity
   * does not change the recorded copy. The handler must be a ServerConnectionHandler, because it
   * is cast to one.
   */
  public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
    _last_txn_end_time = System.currentTimeMillis();
    final TransactionProcessor tp = _txn_processor;
    if (tp == null) {
      return;
    }
    try {
      final TransactionTimingInfo info = getTransactionInfoFor(txn, true);
      info.responseCompleted();
      txn.setResponse(HttpResponseFactory.cloneResponse(((ServerConnectionHandler) handler).peekResponse()));
      // Response size comes from the cloned response's length, so it is set only after the clone.
      txn.getMetrics().setResponseSize(txn.getResponse().getLength());
      if (_debug_timing) {
        Debug.log.out("Recorder.responseCompleted() - Response Duration = " + txn.getMetrics().getResponseDuration());
      }
      // Queues the transaction for the processor thread and returns without waiting for it to be
      // recorded.
      tp.process(info);
    } catch (NoSuchElementException nsee) {
      Debug.log.out("Completed transaction, but have no initial timing information: " + nsee.getMessage());
    }
    // Takes a sample from every completed response, even one whose timing info was missing.
    if (_receive_synchronizer != null) {
      _receive_synchronizer.update((ServerConnectionHandler) handler);
    }
    _transaction_listener.responseCompleted(txn, handler);
  }

  /**
   * Failed transactions are queued only when network errors are to be recorded; otherwise their
   * pending timing info stays in the list until the next recording clears it.
   */
  public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler,
                                 com.aldelix.util.Error error) {
    final TransactionProcessor tp = _txn_processor;
    if (tp == null) {
      return;
    }
    if (SystemProperties.getInstance().getRecordNetworkErrors()) {
      try {
        tp.process(getTransactionInfoFor(txn, true));
      } catch (NoSuchElementException nsee) {
        Debug.log.out("Failed transaction, but have no initial timing information: " + nsee.getMessage());
      }
    }
    _transaction_listener.transactionFailure(txn, handler, error);
  }

  /**
   * Find the timing information recorded for a transaction.
   * @param txn The transaction.
   * @param remove If true, the information is removed from the pending list.
   * @return The timing information.
   * @throws NoSuchElementException if no information exists for the transaction.
   */
  private TransactionTimingInfo getTransactionInfoFor(HttpTransaction txn, boolean remove)
      throws NoSuchElementException {
    synchronized (_transaction_info_list) {
      final Iterator<TransactionTimingInfo> i = _transaction_info_list.iterator();
      while (i.hasNext()) {
        final TransactionTimingInfo tti = i.next();
        if (tti.getTransaction().equals(txn)) {
          if (remove) {
            i.remove();
          }
          return tti;
        }
      }
    }
    // The message is the transaction's full URL, which callers log.
    throw new NoSuchElementException(txn.getRequest().getFullURL(txn.isSecure()));
  }

  /**
   * Replaces any existing instance and only logs that one existed. The new recorder gets the
   * current network proxy settings, is registered for configuration changes, and is started.
   * Returns false if those settings point back at the recorder; an exception from start is thrown
   * after the instance is already assigned.
   */
  public static boolean initialize() throws Exception {
    final SystemProperties props = SystemProperties.getInstance();
    if (RECORDER_INSTANCE != null) {
      Debug.log.out("Recorder.initialize() - invalid initialization order, instance exists");
      Debug.log.identifyThread(RECORDER_INSTANCE);
    }
    if (props.isManualConfigurePorts()) {
      RECORDER_INSTANCE = new Recorder(props.getPort(), props.getSecurePort(), null);
    } else {
      RECORDER_INSTANCE = new Recorder(props.getDefaultPort(), props.getDefaultSecurePort(), null);
    }
    final ProxyConfigurationManager proxymanager = ProxyConfigurationManager.getInstance();
    final boolean settings_restored = RECORDER_INSTANCE.setProxyCalculator(proxymanager.getNetworkProxySettings());
    proxymanager.addProxyConfigurationChangeListener(RECORDER_INSTANCE);
    RECORDER_INSTANCE.start();
    return settings_restored;
  }

  public void activityStarted() {
    //start a new page after a long enough period of inactivity
    if (_activity_stopped >= 0 && System.currentTimeMillis() - _activity_stopped > _activity_timeout) {
      forceNewPage();
    }
    _activity_stopped = -1;
  }

  public void activityStopped() {
    _activity_stopped = System.currentTimeMillis();
  }

  // recorder specific states
  private int _txns_started = 0;
  private long _last_txn_end_time = 0;
  /**
   * Volatile so getRecording, which is not synchronized, sees changes made by setRecording on
   * other threads.
   */
  private volatile boolean _bRecording = false;
  private boolean _record_ssl = true;
  private NetworkContext _networkContext;
  private WebProxyServer _http_proxy;
  private WebProxyServer _ssl_proxy;
  private int _iPort = 80;
  private int _iSSLPort = 443;
  /**
   * Set only while setupPorts calls start().
   */
  private boolean _restarting = false;
  private ReceiveBufferSynchronizer _receive_synchronizer = null;

  final WebPageGrouper _grouper = new WebPageGrouper();
  private final Collection<TransactionTimingInfo> _transaction_info_list =
      Collections.synchronizedCollection(new LinkedList<TransactionTimingInfo>());
  HTTPTestCase _testcase;
  private Repository _repository;
  /**
   * Set by the TransactionProcessor constructor and cleared by RecorderStopper. It is volatile
   * because transaction callbacks on proxy threads read it without a lock.
   */
  volatile TransactionProcessor _txn_processor = null;
  private static volatile int INSTANCE_ID = 0;
  /**
   * The prefix increment runs once per instance as fields are initialised, giving each recorder's
   * queueing thread group its own number.
   */
  final ThreadGroup _queueing_group = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Recorder " + ++INSTANCE_ID +" queueing");
  private final Set<String> _browsers = new HashSet<String>();
  private final Set<String> _servers = new HashSet<String>();
  /**
   * Time in ms when activity last stopped, or -1 while activity is ongoing.
   */
  private long _activity_stopped = -1;
  private ProxyActivityMonitor _activity_monitor = null;
  private int _activity_timeout = -1;
  private Browser _browser = null;
  // title -> first transaction with that title, or the last number used
  private transient HashMap _titles = new HashMap();
  public void addRecorderListener(iHTTPRecorderListener l) {
    _listener_manager.addTarget(l);
  }
  public void removeRecorderListener(iHTTPRecorderListener l) {
    _listener_manager.removeTarget(l);
  }
  HostPassThroughIntercept _domain_filter = null;

  /**
   * Holds the iHTTPRecorderListener targets managed by addRecorderListener and
   * removeRecorderListener.
   */
  private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(iHTTPRecorderListener.class);
  /**
   * Calls made on this object go out through _listener_manager; the recorder sends started,
   * stopped, finishedCommand and finishedWebPage through it.
   */
  private final iHTTPRecorderListener _listener =
      (iHTTPRecorderListener) MethodDispatcher.getImplementation(_listener_manager);
  private final MethodDispatcher _factory_listeners =
      new ConcurrentMethodDispatcher(TestcaseFactoryListener.class);
  private final WebProxyListener _web_proxy_listener = new RecorderWebProxyListener();
  private final TestcaseFactoryListener _factory_listener = (TestcaseFactoryListener)
      MethodDispatcher.getImplementation(_factory_listeners);
  private InterceptList _interceptList = new InterceptList();
  private final MethodDispatcher _transaction_listeners =
      new ConcurrentMethodDispatcher(TransactionListener.class);
  /**
   * After its own timing work, each TransactionListener callback of the recorder passes the event
   * on through this object to the listeners added with addTransactionListener.
   */
  private final TransactionListener _transaction_listener =
      (TransactionListener) MethodDispatcher.getImplementation(_transaction_listeners);
  private RecordingHealth _recording_health = new RecordingHealth();
  /**
   * These flags are read once, when the class loads.
   */
  public static boolean _debug_timing = DebugProperties.getDebugState("Recorder.timing");
  public static boolean _debug_actions = DebugProperties.getDebugState("Recorder.actions");
  public static boolean _debug_txn_queue_launch = DebugProperties.getDebugState("Recorder.transaction_queue_start_stop");
  private static Recorder RECORDER_INSTANCE = null;

  /**
   * Creates the instance on first use through initialize. If that throws, the error is logged and
   * the field may still be null (the constructor failed) or hold an instance that did not start.
   */
  public static synchronized Recorder getInstance() {
    if (RECORDER_INSTANCE == null)
    {
      try
      {
        Debug.log.out("Recorder.getInstance() - invalid initialization order, instance exists");
        Debug.log.identifyThread(Recorder.class);
        Recorder.initialize();
      } 
      catch (Exception e)
      {
        Debug.log.out("Recorder.getInstance()", e);
      }
    }
    return (RECORDER_INSTANCE);
  }

  /**
   * Keeps a running mean of the receive buffer sizes reported by completed connections and writes
   * it into the current test case. Example: samples 65536 and 131072 give 196608 / 2 = 98304.
   * Sizes of zero or less are skipped. A new one is made for each recording.
   */
  private class ReceiveBufferSynchronizer {
    private long _buffer_sample_sum;
    private int _samples;

    ReceiveBufferSynchronizer() {
      
    }

    public void update(ServerConnectionHandler handler) {
      final int receivesize = handler.getNetworkContext().getSocketReceiveBufferSize();
      if (receivesize <= 0) {
        return;
      }
      _buffer_sample_sum += receivesize;
      _samples++;
      // Reads the outer test case once, so a stop that sets it to null during this call is not a
      // problem.
      final HTTPTestCase testcase = _testcase;
      if (testcase != null) {
        testcase.setSocketReceiveBufferSize((int) (_buffer_sample_sum / _samples));
      }
    }
  }

  /**
   * beginTransaction starts a transaction's timing info; createdConnection flags that the request
   * needed a new connection.
   */
  private class RecorderWebProxyListener implements WebProxyListener {
    RecorderWebProxyListener() { }

    public void beginTransaction(HttpTransaction txn) {
      requestInitiated(txn);
    }

    public void createdConnection(HttpTransaction txn) {
      try {
        final TransactionTimingInfo info = getTransactionInfoFor(txn, false);
        info.setNewConnectionCreatedForRequest(true);
      } catch (NoSuchElementException nsee) {
        Debug.log.out("Connection created, but have no initial timing information: " + nsee.getMessage());
      }
    }
  }

  public class RecorderStopper implements Runnable {
    // The processor of the recording being stopped, taken when recording is switched off, so a
    // recording started again before this runs keeps its own processor.
    private final TransactionProcessor _stopped_processor = _txn_processor;

    public void run() {
      final TransactionProcessor tp = _stopped_processor;
      synchronized (Recorder.this) {
        // Cleared only if no newer processor has replaced this one; clearing it lets the run loop
        // end once the queue is empty.
        if (_txn_processor == tp)
          _txn_processor = null;
      }
      if (tp != null) {
        try {
          // Interrupts the processor thread and waits until it has drained its queue, so every
          // queued transaction is added before listeners hear that the recording stopped.
          tp.finishUp();
        } catch (InterruptedException ie) {
          Debug.log.out("Interrupted while waiting for TransactionProcessor to finish " +
            '(' + tp._transactions.size() + " transactions pending)");
        }
      }
      _listener.stopped();
      // Passes the test case the processor recorded into, since setRecording has already cleared
      // the outer field by this point.
      _factory_listener.testcaseCompleted(Recorder.this, tp != null ? tp._testcase : getTestcase());
    }
  }
  /**
   * Each recording gets one processor and one daemon thread. Transactions and the new-page marker
   * are taken from an unbounded queue in arrival order and added to the test case copied when the
   * processor was created. The thread keeps running while this is the current processor or the
   * queue still holds items.
   */
  class TransactionProcessor implements Runnable {
    TransactionProcessor() {
      _testcase = Recorder.this._testcase;
      _transactions = new LinkedBlockingQueue<Object>();
      _runner = new Thread(_queueing_group, this, "Recorder$TransactionProcessor");
      _runner.setPriority(3);
      _runner.setDaemon(true);
      // Registered before the thread starts, so the run loop's condition already holds on its
      // first check.
      _txn_processor = this;
      _runner.start();
    }

    /**
     * Called with a TransactionTimingInfo, this public overload is chosen over the private Object
     * one. It checks isRecordable again, so transactions finishing after recording stopped are
     * counted but not queued.
     */
    public void process(TransactionTimingInfo info) {
      _number_txns_recorded++;
      if (isRecordable(info._txn) && !_transactions.offer(info)) {
        Debug.log.out(new StringBuilder("Recorder$TransactionProcessor.process() - Failed to record transaction ").append(info.getFullURL()).toString());
      }
    }

    void finishUp() throws InterruptedException {
      _runner.interrupt();
      _runner.join();
    }

    void forceNewPage() {
      // Goes into the queue after any transactions already queued, so the page break falls between
      // them in arrival order.
      _transactions.offer(FORCE_NEW_PAGE_MARKER);
    }

    public int getNumberTransactionsRecorded() {
      return (_number_txns_recorded);
    }

    private void recordTransaction(TransactionTimingInfo info) {
      addPage(_testcase, examineTransaction(info));
    }

    /**
     * Receives queued items as Object: the marker starts a new page in the grouper, and anything
     * else must be TransactionTimingInfo.
     */
    private void process(Object info) {
      if (FORCE_NEW_PAGE_MARKER.equals(info)) {
        _grouper.forceNewPage();
      } else {
        recordTransaction((TransactionTimingInfo) info);
      }
    }

    public void run() {
      if (_debug_txn_queue_launch) {
        Debug.log.out("Recorder$TransactionProcessor - started for recorder " + Recorder.this);
      }
      while (_txn_processor == this || !_transactions.isEmpty()) {
        try {
          // Blocks until an item arrives; finishUp's interrupt ends the wait.
          process(_transactions.take());
        } catch (InterruptedException ie) {
          Object remain;
          // After an interrupt, what is already queued is processed without blocking; the loop
          // condition then ends the thread once this processor has been cleared and the queue is
          // empty.
          while ((remain = _transactions.poll()) != null) {
            process(remain);
          }
        } catch (Throwable t) {
          Debug.log.out("Recorder$TransactionRunner - uncaught exception during dispatch:", t);
        }
      }
      if (_debug_txn_queue_launch) {
        Debug.log.out("Recorder$TransactionProcessor - stopped for recorder " + Recorder.this);
      }
    }

    private int _number_txns_recorded = 0;
    private final Thread _runner;
    private final HTTPTestCase _testcase;
    final BlockingQueue<Object> _transactions;
  }
  /**
   * A plain Object, so equals is identity and no transaction can match it.
   */
  static final Object FORCE_NEW_PAGE_MARKER = new Object();

}
