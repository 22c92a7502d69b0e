package com.peltanor.wptwebservice;

import com.aldelix.util.Debug;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;

/**
 * The local web service: one Jetty server on 127.0.0.1 that serves the real browser integration
 * (/rbi/) and to which other service handlers (dashboard, ...) are added. There is at most one; it
 * exists once started.
 */
public class WebServiceHub {

	/**
	 * @return the running hub, or null if none was started
	 */
	public static synchronized WebServiceHub getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts the hub on the given port of 127.0.0.1 (0 for any free port). If a hub is already
	 * running, that one is returned.
	 */
	public static synchronized WebServiceHub start(int port) throws Exception {
		if (INSTANCE == null) {
			WebServiceHub hub = new WebServiceHub(port);
			try {
				hub._server.start();
			} catch (Exception e) {
				// a failed start (a port in use) leaves Jetty's threads running
				hub._server.stop();
				throw e;
			}
			INSTANCE = hub;
			Debug.log.out("WebServiceHub: listening on http://127.0.0.1:" + hub.getPort() + "/");
		}
		return INSTANCE;
	}

	/**
	 * Stops the running hub, if any.
	 */
	public static synchronized void stop() throws Exception {
		if (INSTANCE != null) {
			INSTANCE._server.stop();
			INSTANCE = null;
		}
	}

	private WebServiceHub(int port) {
		_server = new Server();
		_connector = new ServerConnector(_server);
		_connector.setHost("127.0.0.1");
		_connector.setPort(port);
		_server.addConnector(_connector);
		_server.setHandler(_handlers);
		// the real browser integration (/rbi/) is served by every hub
		_handlers.addHandler(new RBIntegrationHandler());
	}

	/**
	 * Adds a handler; each request is offered to the handlers in the order they were added. A
	 * handler that is already added is not added again.
	 */
	public synchronized void addHandler(Handler handler) {
		for (Handler existing : _handlers.getHandlers() == null ? new Handler[0] : _handlers.getHandlers()) {
			if (existing == handler) return;
		}
		_handlers.addHandler(handler);
	}

	/**
	 * @return the port the hub listens on
	 */
	public int getPort() {
		return _connector.getLocalPort();
	}

	private static WebServiceHub INSTANCE;

	private final Server _server;
	private final ServerConnector _connector;
	private final HandlerCollection _handlers = new HandlerCollection(true);
}
