/*
 * Holds TransactionProcessors in an ActorList. The named methods pass straight on to its get, add
 * and remove by index.
 */
package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The post-processors of a transaction.
 */
public class TransactionProcessorList extends ActorList<TransactionProcessor>
{
    public TransactionProcessorList()
    {
    }

    public TransactionProcessor getProcessor(int index)
    {
        return get(index);
    }

    public void addProcessor(TransactionProcessor processor)
    {
        add(processor);
    }

    public TransactionProcessor removeProcessor(int index)
    {
        return remove(index);
    }

    private static final long serialVersionUID = 1L;
}
