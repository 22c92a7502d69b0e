/*
 * Holds a transaction's validators in an ActorList, with typed get and add methods that pass
 * straight to the list's own get and add.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The validators of a transaction.
 */
public class HttpValidatorList extends ActorList<HttpValidator>
{
    public HttpValidatorList()
    {
    }

    public HttpValidator getValidator(int index)
    {
        return get(index);
    }

    public void addValidator(HttpValidator validator)
    {
        add(validator);
    }

    private static final long serialVersionUID = 1L;
}
