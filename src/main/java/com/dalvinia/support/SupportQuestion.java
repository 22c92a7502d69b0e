package com.dalvinia.support;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.privilege.SupportForm;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Represents a user support question. This is a wrapper around fields required to submit a user support ticket
 * to Freshdesk
 */
public class SupportQuestion {

    /**
     * Creates an instance of the support question
     *
     * @param support_form    the support form
     * @param email           user's e-mail address
     */
    public SupportQuestion(SupportForm support_form, String email) {
        set(Keys.VER, VER_NUMBER);
        // The support_form argument is not stored; only the version and e-mail are set here. Title
        // and description must be set before send.
        setEmail(email);
    }

    /**
     * Sets the e-mail for the message
     *
     * @param email    e-mail value
     * @return the support message for chaining method calls
     */
    public SupportQuestion setEmail(String email) {
        set(Keys.EMAIL, email);
        return this;
    }

    /**
     * Sets the title for the message
     *
     * @param title    title value
     * @return the support message for chaining method calls
     */
    public SupportQuestion setTitle(String title) {
        set(Keys.TITLE, title.replace("\n", " ").replace("\r", " "));
        return this;
    }

    /**
     * Sets the description for the message
     *
     * @param desc    description value
     * @return the support message for chaining method calls
     */
    public SupportQuestion setDescription(String desc) {
        set(Keys.DESC, desc.replace("\n", " ").replace("\r", " "));
        return this;
    }

    private void set(String key, String value) {
        // Later values replace earlier ones for the same key. toString prints everything stored
        // here, e-mail included.
        _map.put(key, value);
    }

    /**
     * Attach files before send, because send builds the entity from whatever the builder holds at
     * that moment.
     */
    public void attachFile(String key, String filename, File contents, String type)
            throws IOException {
        // The limit is strict: a 20,000,000-byte file keeps its name, while a 20,000,001-byte
        // "log.zip" is sent as "p_log.zip".
        if (contents.length() > MAX_FILE_SIZE) {
            // large attachments get the p_ prefix on their file name
            filename = new StringBuilder().append(ATT_PREFIX).append(filename).toString();
        }
        // Every attachment goes under the same multipart field name, so several files are sent as
        // repeated parts.
        _attachments.add(new FileBody(contents, ContentType.create(type), filename));
    }

    /**
     * Returns at once, and the response arrives through the future. Failures from execute surface
     * from the future's get, not from this method.
     */
    public ListenableFuture<HttpResponse> send()  throws Exception {

        ProxyAddressFactoryFactory.createDefault();

        final RequestBuilder reqBuilder = RequestBuilder.post();
        final RequestConfig.Builder rcBuilder = RequestConfig.custom();
        final HttpClientBuilder hcBuilder = HttpClientBuilder.create();

        // Use POST method for freshdesk api call only. Set host url from system properties
        final URL url = new URL(SystemProperties.getInstance().getSupportRequestFormHOST() + FRESHDESK_UPLOAD_PATH);

        // URISyntaxException from toURI propagates to the caller of send.
        reqBuilder.setUri(url.toURI());

        // Explicitly set Basic as the only authentication scheme.
        final List<String> authPrefs = new ArrayList<String>();
        authPrefs.add(AuthSchemes.BASIC);
        rcBuilder.setTargetPreferredAuthSchemes(authPrefs);

        final CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // If the URL has no explicit port, getPort() is -1, and the scope then matches any port on
        // that host.
        credsProvider.setCredentials(
                new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM),
                new UsernamePasswordCredentials(FRESHDESK_API_KEY, "X"));

        final ProxyConfigurationManager proxy_manager = ProxyConfigurationManager.getInstance();
        final BrowserProxySettings settings = proxy_manager.getDefaultProxyConfiguration();
        // When a proxy is used, it is always the HTTPS proxy host and port from the default
        // configuration, reached with the "https" scheme.
        if(settings.useProxy()) {
            HttpHost prox = new HttpHost(settings.getHttpsProxyHost(), settings.getHttpsProxyPort(), "https");
            rcBuilder.setProxy(prox);
        }

        hcBuilder.setDefaultCredentialsProvider(credsProvider);

        // Make sure the same context is used to execute logically related requests
        final AuthCache authCache = new BasicAuthCache();
        BasicScheme scheme = new BasicScheme();
        // Putting a BasicScheme in the cache makes the client send credentials on the first
        // request instead of waiting for a 401 challenge. The host here must match the target
        // host, port and scheme for that to happen.
        authCache.put(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()), scheme);
        final HttpClientContext hccContext = HttpClientContext.create();
        hccContext.setAuthCache(authCache);

        // Attaching the parameters to the message
        _meb = MultipartEntityBuilder.create();
        for (ContentBody body : _attachments) {
            _meb.addPart(FRESHDESK_ATTACHMENTS_PATH, body);
        }
        _meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // _map.get returns null for an e-mail, title or description that was never set, or set to
        // null, and toString then throws NullPointerException.
        _meb.addTextBody(FRESHDESK_USER_EMAIL_PATH, _map.get(Keys.EMAIL).toString());
        _meb.addTextBody(FRESHDESK_SUBJECT_PATH, _map.get(Keys.TITLE).toString());
        _meb.addTextBody(FRESHDESK_DESCRIPTION_PATH, _map.get(Keys.DESC).toString());

        // Attachments added after this line are not part of this request.
        reqBuilder.setEntity(_meb.build());

        //Set default Authentication method as Basic and corresponding credential provider
        final RequestConfig rc = rcBuilder.build();
        reqBuilder.setConfig(rc);

        // Get the Apache HttpClient and build httpclient
        final HttpClient hc = hcBuilder.build();

        // execute httpclient
        final HttpUriRequest req = reqBuilder.build();
        // Kept before submission so getRequestForDebugging can see the request while it is still
        // executing.
        _request = req;

        // Every call creates its own single-thread executor, which runs just this one request.
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())
                .submit(new Callable<HttpResponse>() {

            @Override
            public HttpResponse call() throws Exception {
                return hc.execute(req, hccContext);
            }
        });
    }

    /**
     * For test and debugging use only.
     *
     * @return the request being sent.
     */
    public HttpRequest getRequestForDebugging() {
        return _request;
    }

    @Override
    public String toString() {
        return _map.toString();
    }

    private HttpRequest _request = null;
    private final HashMap<String, Object> _map = new HashMap<String, Object>();
    private MultipartEntityBuilder _meb;
    private final List<ContentBody> _attachments = new ArrayList<ContentBody>();
    public final static String VER_NUMBER = "1";

    private final static int MAX_FILE_SIZE = 20000000;   // 20 MB

    // Keys used in the json freshdesk support ticket
    private static class Keys {
        public static final String VER = "v";
        public static final String EMAIL = "email";
        public static final String TITLE = "title";
        public static final String DESC = "description";
    }

    private static final String ATT_PREFIX = "p_";

    // FRESHDESK API Configurations
    private static final String FRESHDESK_UPLOAD_PATH = "/helpdesk/tickets.json";
    private static final String FRESHDESK_API_KEY = "YOUR_FRESHDESK_API_KEY";
    private static final String FRESHDESK_DESCRIPTION_PATH = "helpdesk_ticket[description]";
    private static final String FRESHDESK_ATTACHMENTS_PATH = "helpdesk_ticket[attachments][][resource]";
    private static final String FRESHDESK_SUBJECT_PATH = "helpdesk_ticket[subject]";
    private static final String FRESHDESK_USER_EMAIL_PATH = "helpdesk_ticket[email]";
}
