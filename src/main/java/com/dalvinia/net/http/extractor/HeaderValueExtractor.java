/*
 * Copies the value of one response header into a user variable during playback. If the response
 * lacks that header, the value built from an optional initial data source is used instead. The
 * extractor reads only headers, never the body. getDependencies exposes the initial source.
 * extractData tries the header first, then the initial source, and throws when neither gives a
 * value.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Collections;
import java.util.Set;

/**
 * Copies the value of a response header into a user variable. When the response lacks the
 * header, the value of the initial source is used (if one is given).
 */
public class HeaderValueExtractor extends BaseExtractor
{
    public HeaderValueExtractor(HeaderID header, String variable_name, DataSource initial_source)
    {
        _header = header;
        _variable_name = variable_name;
        _initial_source = initial_source;
    }

    public HeaderID getHeader()
    {
        return _header;
    }

    @Override
    public String getVariableName()
    {
        return _variable_name;
    }

    @Override
    public boolean requiresContent()
    {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<DataSource<Http>> getDependencies()
    {
        // With no initial source this returns null rather than an empty set.
        if (_initial_source == null)
            return null;
        // The field is a raw DataSource, so it is cast to DataSource<Http>; this unchecked cast is
        // what the annotation on the method suppresses.
        return Collections.singleton((DataSource<Http>) _initial_source);
    }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException, OutOfDataError
    {
        // A null response is handled like a response without the header, so the initial-source
        // fallback still gets a chance.
        String value = (response == null) ? null : response.getHeaders().getHeaderValueByID(_header);
        if (value != null)
        {
            // The header text is turned into bytes with the default header charset, not with the
            // charset of the response content.
            user.setVariable(_variable_name, value.getBytes(HttpConstants.getDefaultHeaderCharset()));
            return;
        }
        // The fallback needs both an initial source and an assembler. If either is missing, the
        // method throws even though a source may be configured.
        if (_initial_source != null && assembler != null)
        {
            user.setVariable(_variable_name, DataSourceAssembler.getValueAsByteArray(assembler, _initial_source));
            return;
        }
        throw new ExtractorSourceNotFoundException("Response has no " + _header + " header");
    }

    @Override
    public Object[] getMatchComponents()
    {
        // Only the header identifies what this extractor looks for; the variable name is not part
        // of it.
        return new Object[] { _header };
    }

    @Override
    public String toString()
    {
        return "HeaderValueExtractor, extract header '" + _header + "' into user variable '" + _variable_name + "'"
            + getSuperString();
    }

    private final HeaderID _header;
    private final String _variable_name;
    private final DataSource _initial_source;

    private static final long serialVersionUID = 1L;
}
