package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a file of this machine for one URL (given without protocol: host, path and query),
 * e.g. the certificate of the recorder's certificate authority for browsers to install.
 */
public class FileDownloadIntercept implements ProxyIntercept
{
    /**
     * @param host_path_query the URL without protocol, e.g. "localdownload/rootca.cer"
     * @param file the file served
     * @param max_uses how often the file is served
     * @param attachment true to have browsers save (or install) the file rather than show it
     */
    public FileDownloadIntercept(String host_path_query, File file, int max_uses, boolean attachment)
    {
        _host_path_query = host_path_query;
        _file = file;
        _max_uses = max_uses;
        _attachment = attachment;
    }

    @Override
    public HttpResponse getResponse(HttpRequest request, boolean secure)
    {
        if (_host_path_query == null || _file == null)
            return null;
        String url = request.getFullURL(secure);
        int scheme = url.indexOf("://");
        String host_path_query = (scheme < 0) ? url : url.substring(scheme + 3);
        if (!host_path_query.equals(_host_path_query))
            return null;
        synchronized (this)
        {
            if (_uses >= _max_uses)
                return null;
            _uses++;
        }
        try
        {
            byte[] content = Files.readAllBytes(_file.toPath());
            String name = _file.getName();
            int dot = name.lastIndexOf('.');
            String type = (dot >= 0) ? MimeTypeMap.INSTANCE.getMimeTypeForExtension(name.substring(dot + 1)) : null;
            List<Header> headers = new ArrayList<Header>(3);
            headers.add(new Header(HeaderID.CONTENT_TYPE, type != null ? type : "application/octet-stream"));
            if (_attachment)
                headers.add(new Header(HeaderID.CONTENT_DISPOSITION, "attachment; filename=\"" + name + '"'));
            headers.add(new Header(HeaderID.CACHE_CONTROL, "no-cache"));
            return HttpResponseFactory.createResponse(200, "OK", headers.toArray(new Header[headers.size()]), content);
        }
        catch (IOException ioe)
        {
            Debug.log.out("FileDownloadIntercept - unable to read " + _file, ioe);
            return HttpResponseFactory.createTextResponse(404, "Not Found", "File not available: " + _file.getName());
        }
    }

    public synchronized int getUsageCount()
    {
        return _uses;
    }

    public synchronized void resetUsageCount()
    {
        _uses = 0;
    }

    private final String _host_path_query;
    private final File _file;
    private final int _max_uses;
    private final boolean _attachment;
    private int _uses = 0;
}
