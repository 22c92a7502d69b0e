package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.io.TransactionInterceptException;
import com.dalvinia.net.http.io.TransactionInterceptor;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers an authentication challenge (401 from a server, 407 from a proxy) of one scheme by
 * sending the request again with credentials. A second challenge after credentials were sent
 * means they were refused, which fails the transaction.
 */
public abstract class AuthenticationInterceptor extends TransactionInterceptor
{
    protected AuthenticationInterceptor(HttpAssemblerAdapter assembler, AuthenticationStateRegistry registry,
                                        boolean proxy)
    {
        super(assembler);
        _registry = registry;
        _proxy = proxy;
    }

    /**
     * Returns the scheme this interceptor answers.
     */
    public abstract HttpAuthenticationType getType();

    /**
     * Returns the value of the Authorization header that answers the challenge, or null if the
     * challenge cannot be answered.
     *
     * @param challenge the parameters of the challenge (keys in lower case)
     * @param request_url the URL of the request being answered
     */
    protected abstract String createAuthorization(Identity identity, Map<String, String> challenge,
                                                  String request_url)
        throws OutOfDataError, TransactionInterceptException;

    @Override
    protected RequestDataSource reissueRequest(RequestDataSource base, HttpResponse response)
        throws OutOfDataError, TransactionInterceptException
    {
        int status = response.getStatusLine().getStatusCode();
        int challenge_status = _proxy ? 407 : 401;
        String url = getRequestUrl(base);
        if (status != challenge_status)
        {
            if (_last_issued != null && base == _last_issued)
                _registry.authenticationSucceeded(url, _last_realm, getType(), _last_authorization);
            _last_issued = null;
            return null;
        }
        Map<String, String> challenge = findChallenge(response.getHeaders(),
                                                      _proxy ? HeaderID.PROXY_AUTHENTICATE : HeaderID.WWW_AUTHENTICATE);
        if (challenge == null)
            return null;
        String realm = challenge.get("realm");
        if (_last_issued != null && base == _last_issued && !isStale(challenge))
        {
            _last_issued = null;
            throw new TransactionInterceptException("credentials refused by " + (_proxy ? "proxy" : "server")
                + " for realm " + realm + " (" + getType().getScheme() + ')');
        }
        String authorization = null;
        if (!_proxy)
            authorization = _registry.getPreemptiveAuthorization(url);
        if (authorization == null || getType() != HttpAuthenticationType.BASIC)
        {
            Identity identity = _registry.findIdentity(realm);
            if (identity == null)
                throw new TransactionInterceptException("no identity for realm " + realm);
            authorization = createAuthorization(identity, challenge, url);
            if (authorization == null)
                return null;
        }
        RequestDataSource origin = (_last_issued != null && base == _last_issued) ? _last_base : base;
        RequestDataSource next = addHeader(origin, (_proxy ? "Proxy-Authorization: " : "Authorization: ") + authorization);
        _last_issued = next;
        _last_base = origin;
        _last_realm = realm;
        _last_authorization = authorization;
        return next;
    }

    /**
     * Tests whether the challenge says that the credentials were right but outdated (Digest).
     */
    protected boolean isStale(Map<String, String> challenge)
    {
        return "true".equalsIgnoreCase(challenge.get("stale"));
    }

    @Override
    public void reset()
    {
        _last_issued = null;
        _last_realm = null;
        _last_authorization = null;
    }

    /**
     * Returns the full URL of the request.
     */
    protected String getRequestUrl(RequestDataSource base) throws OutOfDataError
    {
        return DataSourceAssembler.getValueAsString(getDataSourceAssembler(), base.getUrlSource());
    }

    /**
     * Finds the challenge of this interceptor's scheme among the headers and returns its
     * parameters, or null.
     */
    protected Map<String, String> findChallenge(HeaderSet headers, HeaderID header)
    {
        int index = -1;
        while ((index = headers.findHeaderByID(header, index)) >= 0)
        {
            Map<String, String> params = parseChallenge(headers.getHeaderValue(index), getType().getScheme());
            if (params != null)
                return params;
        }
        return null;
    }

    /**
     * Parses the challenge of the scheme out of a header value ("Scheme a=b, c="d", Other ..."),
     * or returns null if the value holds none.
     */
    static Map<String, String> parseChallenge(String value, String scheme)
    {
        String lower_scheme = scheme.toLowerCase(Locale.ENGLISH);
        int i = 0;
        int n = value.length();
        Map<String, String> params = null;
        while (i < n)
        {
            while (i < n && (value.charAt(i) == ' ' || value.charAt(i) == ','))
                i++;
            int start = i;
            while (i < n && value.charAt(i) != ' ' && value.charAt(i) != '=' && value.charAt(i) != ',')
                i++;
            String token = value.substring(start, i);
            while (i < n && value.charAt(i) == ' ')
                i++;
            if (i < n && value.charAt(i) == '=' && params != null)
            {
                i++;
                while (i < n && value.charAt(i) == ' ')
                    i++;
                String param_value;
                if (i < n && value.charAt(i) == '"')
                {
                    StringBuilder buf = new StringBuilder();
                    i++;
                    while (i < n && value.charAt(i) != '"')
                    {
                        if (value.charAt(i) == '\\' && i + 1 < n)
                            i++;
                        buf.append(value.charAt(i++));
                    }
                    i++;
                    param_value = buf.toString();
                }
                else
                {
                    int vstart = i;
                    while (i < n && value.charAt(i) != ',')
                        i++;
                    param_value = value.substring(vstart, i).trim();
                }
                params.put(token.toLowerCase(Locale.ENGLISH), param_value);
            }
            else if (token.length() > 0)
            {
                // a new scheme starts
                if (params != null)
                    return params;
                if (token.toLowerCase(Locale.ENGLISH).equals(lower_scheme))
                    params = new LinkedHashMap<String, String>();
                else if (i < n && value.charAt(i) == '=')
                {
                    // parameter of another scheme: skip its value
                    i++;
                    if (i < n && value.charAt(i) == '"')
                    {
                        i++;
                        while (i < n && value.charAt(i) != '"')
                            i++;
                        i++;
                    }
                    else
                    {
                        while (i < n && value.charAt(i) != ',')
                            i++;
                    }
                }
            }
            else
            {
                i++;
            }
        }
        return params;
    }

    /**
     * Returns a request like base with one more header line before its other headers.
     */
    protected static RequestDataSource addHeader(RequestDataSource base, String header_line)
    {
        final DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Authenticator);
        final DataSource headersource = base.getHeaderSource();
        final ConstantDataSource added = new ByteArrayDataSource<Http>(dsinit,
            (header_line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        DataSourceReplacementContext<Http> replacer = new DataSourceReplacementContext<Http>(
            new DataSourceReplacementContext.PostChildReplacementFilter<Http>()
            {
                @Override
                public DataSource map(DataSource orig, DataSourceReplacementContext context)
                {
                    return orig;
                }

                @Override
                public DataSource finishReplacement(CompoundDataSource orig, DataSource childrenreplaced,
                                                    DataSourceReplacementContext context)
                {
                    if (orig == headersource)
                        return new ConcatenatingDataSource<Http>(dsinit, added, childrenreplaced);
                    return childrenreplaced;
                }
            }, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED, null);
        return (RequestDataSource) base.replaceReferences(replacer);
    }

    protected final AuthenticationStateRegistry _registry;
    private final boolean _proxy;
    private RequestDataSource _last_issued;
    private RequestDataSource _last_base;
    private String _last_realm;
    private String _last_authorization;
}
