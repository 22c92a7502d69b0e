package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A recorded transaction whose response may provide the value of a field.
 */
public interface AssignmentSource
{
	HttpTransaction getTransaction();

	HttpResponse getResponse();

	/**
	 * Returns the URL of the transaction's request.
	 */
	URL getUrl() throws MalformedURLException;
}
