package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * Looks at each response of a connection before it is reported and may answer it by sending a
 * changed request on the same transaction (e.g. with credentials after a 401, or to the location
 * of a redirect). The new request is pushed onto the connection's assembler.
 */
public abstract class TransactionInterceptor
{
    protected TransactionInterceptor(HttpAssemblerAdapter assembler)
    {
        _assembler = assembler;
    }

    /**
     * Decides whether the response is answered with another request. If so, the new request is
     * made the next request of the assembler, which is made ready to write it.
     *
     * @return true if the request must be sent again
     */
    public boolean reissueRequest(HttpResponse response) throws OutOfDataError, TransactionInterceptException
    {
        if (_assembler == null)
            return false;
        RequestDataSource base = getRequestToModify();
        if (base == null)
            return false;
        RequestDataSource next = reissueRequest(base, response);
        if (next == null)
            return false;
        _assembler.pushSource(next);
        _assembler.init();
        return true;
    }

    /**
     * Returns the request to send in answer to response, derived from base, or null if the
     * response needs no answer.
     */
    protected abstract RequestDataSource reissueRequest(RequestDataSource base, HttpResponse response)
        throws OutOfDataError, TransactionInterceptException;

    /**
     * Returns the request that a new request is derived from: by default the last one written.
     */
    protected RequestDataSource getRequestToModify()
    {
        return _assembler.getNextRequest();
    }

    /**
     * Returns the data source assembler that resolves the values of the requests.
     */
    protected DataSourceAssembler getDataSourceAssembler()
    {
        return _assembler.getAssembler();
    }

    public HttpAssemblerAdapter getAssembler()
    {
        return _assembler;
    }

    /**
     * Forgets any state kept for the connection; called when the connection closes.
     */
    public abstract void reset();

    protected final HttpAssemblerAdapter _assembler;
}
