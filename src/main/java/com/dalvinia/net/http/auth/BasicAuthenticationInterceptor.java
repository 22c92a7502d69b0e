package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Answers Basic challenges: "Basic base64(user:password)".
 */
public class BasicAuthenticationInterceptor extends AuthenticationInterceptor
{
    public BasicAuthenticationInterceptor(HttpAssemblerAdapter assembler, AuthenticationStateRegistry registry,
                                          boolean proxy)
    {
        super(assembler, registry, proxy);
    }

    @Override
    public HttpAuthenticationType getType()
    {
        return HttpAuthenticationType.BASIC;
    }

    @Override
    protected String createAuthorization(Identity identity, Map<String, String> challenge, String request_url)
    {
        String user = identity.getUsername();
        if (identity.getDomain() != null && identity.getDomain().length() > 0)
            user = identity.getDomain() + '\\' + user;
        String password = identity.getPassword() == null ? "" : identity.getPassword();
        String credentials = user + ':' + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
