package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The intercepts of the recording proxies, asked in the order they were registered; the first
 * one that returns a response answers the request. The list may be changed while the proxies use
 * it.
 */
public class InterceptList implements ProxyIntercept {
    public InterceptList() {
    }

    public void registerIntercept(ProxyIntercept intercept) {
        if (intercept != null)
            _intercepts.add(intercept);
    }

    public void registerIntercepts(Collection<? extends ProxyIntercept> intercepts) {
        if (intercepts == null)
            return;
        for (ProxyIntercept intercept : intercepts)
            registerIntercept(intercept);
    }

    /**
     * @return true if the intercept was registered
     */
    public boolean removeIntercept(ProxyIntercept intercept) {
        return _intercepts.remove(intercept);
    }

    public void removeAll() {
        _intercepts.clear();
    }

    /**
     * @return the registered intercepts, in order
     */
    public List<ProxyIntercept> getIntercepts() {
        return new ArrayList<ProxyIntercept>(_intercepts);
    }

    public int size() {
        return _intercepts.size();
    }

    /**
     * @return the response of the first intercept that answers the request, or null
     */
    public HttpResponse getResponse(HttpRequest request, boolean secure) {
        for (ProxyIntercept intercept : _intercepts) {
            HttpResponse response = intercept.getResponse(request, secure);
            if (response != null)
                return response;
        }
        return null;
    }

    private final CopyOnWriteArrayList<ProxyIntercept> _intercepts = new CopyOnWriteArrayList<ProxyIntercept>();
}
