package com.dalvinia.realbrowsers;

/**
 * Handles the messages of one type that the browser sends to the RBI endpoint.
 */
public interface RealBrowserMessageHandler {

	/**
	 * @param path the path the message was sent to (e.g. "/rbi/be/")
	 * @param data the body of the message (JSON text), or null
	 * @return the answer to send to the browser, or null to leave the answer to another handler
	 */
	RBIMessageResponse processEvent(String path, String data);
}
