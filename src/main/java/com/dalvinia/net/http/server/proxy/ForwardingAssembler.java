/*
 * Sits between the proxy and the plain assembler that writes messages to a server connection.
 * setMessage rewrites a request into its wire form and hands that to the inner SimpleAssembler,
 * and every other call passes straight through to it. getMessage still answers the message as
 * given, so callers see the client's request while the bytes written follow the wire form.
 * Non-request messages are passed on unchanged.
 */
package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.SimpleAssembler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes a request received by the proxy to its server: the request target is put in the form
 * the next hop expects (origin form to a server, absolute form to another proxy) and the headers
 * meant for this proxy are left out. The transaction keeps the request as the client sent it.
 */
class ForwardingAssembler implements HttpAssembler<HttpMessage>
{
    /**
     * via_proxy tells whether the next hop is another proxy, which decides the target form chosen
     * in toWireRequest.
     */
    ForwardingAssembler(boolean via_proxy)
    {
        _via_proxy = via_proxy;
    }

    @Override
    public void setMessage(HttpMessage message, HttpTransaction txn)
    {
        // Setting the same message again returns early, so the inner assembler is not handed a
        // second converted copy.
        if (message == _original)
            return;
        _original = message;
        HttpMessage wire = message;
        if (message instanceof HttpRequest)
            wire = toWireRequest((HttpRequest) message, txn != null && txn.isSecure());
        _assembler.setMessage(wire, txn);
    }

    private HttpRequest toWireRequest(HttpRequest request, boolean secure)
    {
        RequestLine line = request.getRequestLine();
        RequestLine wire_line = line;
        // Secure requests always leave in origin form, even through another proxy. Plain requests
        // leave in absolute form only when via_proxy is set.
        if (line.isProxified() && (!_via_proxy || secure))
        {
            wire_line = new RequestLine(line.getMethod().getName() + ' ' + line.getUrl().getFile() + ' ' + line.getVersion());
        }
        else if (!line.isProxified() && _via_proxy && !secure)
        {
            // The absolute form is the protocol constant, then the Host header, then the request
            // URI. For example, a Host of h and a URI of /a give the constant followed by h/a.
            String host = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
            wire_line = new RequestLine(line.getMethod().getName() + ' ' + HttpConstants.HTTP_PROTOCOL + host + line.getUri()
                + ' ' + line.getVersion());
        }
        HeaderSet headers = request.getHeaders();
        List<Integer> remove = new ArrayList<Integer>(2);
        for (int i = 0; i < headers.getNumberHeaders(); i++)
        {
            HeaderID id = headers.getHeaderType(i);
            if (id == HeaderID.PROXY_CONNECTION || id == HeaderID.PROXY_AUTHORIZATION)
                remove.add(Integer.valueOf(i));
        }
        // When neither the line nor the headers change, the same request object is returned and
        // nothing is copied.
        if (wire_line == line && remove.isEmpty())
            return request;
        // A new header set is made only when there is something to drop, from the original and the
        // collected indices, with nothing added.
        HeaderSet wire_headers = remove.isEmpty() ? headers
            : HeaderSet.createHeaderSet(headers, Collections.<com.dalvinia.net.http.Header>emptyList(), remove);
        return new HttpRequest(wire_line, wire_headers, request.getBody());
    }

    @Override
    public HttpMessage getMessage()
    {
        return _original;
    }

    @Override
    public void init()
    {
        _assembler.init();
    }

    @Override
    public boolean isInitialized()
    {
        return _assembler.isInitialized();
    }

    @Override
    public int writeBytes(ByteBuffer buffer)
    {
        // The bytes come from the wire form set in setMessage, not from the message getMessage
        // returns.
        return _assembler.writeBytes(buffer);
    }

    @Override
    public boolean isComplete()
    {
        return _assembler.isComplete();
    }

    @Override
    public int getTotalBytes()
    {
        return _assembler.getTotalBytes();
    }

    @Override
    public int getBytesWritten()
    {
        return _assembler.getBytesWritten();
    }

    @Override
    public int countHeldMessages()
    {
        return _assembler.countHeldMessages();
    }

    @Override
    public HttpMessage captureWrittenMessage(int index)
    {
        return _assembler.captureWrittenMessage(index);
    }

    @Override
    public int captureIndexOfBaseMessage()
    {
        return _assembler.captureIndexOfBaseMessage();
    }

    private final boolean _via_proxy;
    private final SimpleAssembler _assembler = new SimpleAssembler();
    private HttpMessage _original;
}
