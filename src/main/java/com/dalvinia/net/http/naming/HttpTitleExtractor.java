package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Works out a title for a transaction.
 */
public interface HttpTitleExtractor
{
    /**
     * @param is_webpage true if the transaction is the main transaction of a page
     */
    String extractTitle(HttpTransaction txn, boolean is_webpage);
}
