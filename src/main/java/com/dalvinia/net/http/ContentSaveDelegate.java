package com.dalvinia.net.http;

/**
 * Decides whether the content of a response must be kept, once its headers have arrived.
 */
public interface ContentSaveDelegate
{
    /**
     * Returns true if the content of the response to txn must be saved.
     */
    boolean checkSaveContentFor(HttpTransaction txn, HttpResponse response);
}
