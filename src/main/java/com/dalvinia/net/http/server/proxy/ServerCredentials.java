package com.dalvinia.net.http.server.proxy;

import com.aldelix.net.ssl.CredentialsGenerator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TLS credentials with which the recording proxy answers clients in the name of the servers
 * they ask for: a certificate for each host, issued by the recorder's certificate authority (see
 * {@link CredentialsGenerator}), which the clients are expected to trust.
 */
public final class ServerCredentials
{
    private ServerCredentials()
    {
    }

    public static ServerCredentials getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the factory of server sockets that present a certificate for the host.
     */
    public SSLSocketFactory getSocketFactory(String host) throws IOException
    {
        String key = host.toLowerCase(Locale.ENGLISH);
        SSLContext context = _contexts.get(key);
        if (context == null)
        {
            try
            {
                context = createContext(key);
            }
            catch (GeneralSecurityException gse)
            {
                throw new IOException("unable to create a certificate for " + host, gse);
            }
            _contexts.put(key, context);
        }
        return context.getSocketFactory();
    }

    private static SSLContext createContext(String host) throws GeneralSecurityException, IOException
    {
        KeyStore.PrivateKeyEntry credentials = CredentialsGenerator.generateServerCredentials(host);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("site", credentials.getPrivateKey(), PASSWORD, credentials.getCertificateChain());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static final char[] PASSWORD = "site".toCharArray();
    private static final ServerCredentials INSTANCE = new ServerCredentials();

    private final Map<String, SSLContext> _contexts = new ConcurrentHashMap<String, SSLContext>();
}
