package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;

/**
 * Replaces the value of a header with a dataset value, a user variable or a constant.
 */
public class HeaderValueFilter extends HttpFilter
{
    /**
     * @param header_index index of the header in the recorded request
     * @param id the header, used to find it when the index does not name it
     * @param param_id dataset field giving the value, or null
     * @param variable_name user variable giving the value, or null
     * @param constant fixed value, used when neither param_id nor variable_name is given
     */
    public HeaderValueFilter(int header_index, HeaderID id, String param_id, String variable_name, byte[] constant,
                             int priority)
    {
        super(SEGMENT_HEADERS, priority);
        _header_index = header_index;
        _header_id = id;
        _param_id = param_id;
        _variable_name = variable_name;
        _constant = constant;
    }

    public int getHeaderIndex()
    {
        return _header_index;
    }

    public HeaderID getHeaderID()
    {
        return _header_id;
    }

    public String getParamID()
    {
        return _param_id;
    }

    @Override
    public String getVariableName()
    {
        return _variable_name;
    }

    public byte[] getConstant()
    {
        return _constant;
    }

    /**
     * Returns the index of the filtered header in the headers, or -1.
     */
    int findHeader(HeaderSet headers)
    {
        if (_header_index >= 0 && _header_index < headers.getNumberHeaders()
            && (_header_id == null || _header_id == HeaderID.CUSTOM || headers.getHeaderType(_header_index) == _header_id))
            return _header_index;
        if (_header_id != null && _header_id != HeaderID.CUSTOM)
            return headers.findHeaderByID(_header_id);
        return -1;
    }

    @Override
    public FilterTarget findTarget(HttpMessage message)
    {
        HeaderSet headers = message.getHeaders();
        int index = findHeader(headers);
        if (index < 0)
            return null;
        return new FilterTarget(this, headers.getHeaderValueStart(index), headers.getHeaderValueLength(index));
    }

    @Override
    public byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext context, FilterMap map,
                                FilterDataBuffer buffer, FilterTarget target)
        throws OutOfDataError
    {
        if (_param_id != null)
        {
            ParameterProvider provider = state.getParameterProvider();
            String value = provider.getValue(_param_id);
            return value.getBytes(HttpConstants.getDefaultHeaderCharset());
        }
        if (_variable_name != null)
            return state.getVariable(_variable_name);
        return _constant;
    }

    @Override
    public String toString()
    {
        String source = (_param_id != null) ? "dataset " + _param_id
            : (_variable_name != null) ? "variable " + _variable_name
            : "'" + new String(_constant, HttpConstants.getDefaultHeaderCharset()) + "'";
        return "HeaderValueFilter[" + _header_id + " <- " + source + ']';
    }

    private final int _header_index;
    private final HeaderID _header_id;
    private final String _param_id;
    private final String _variable_name;
    private final byte[] _constant;

    private static final long serialVersionUID = 1L;
}
