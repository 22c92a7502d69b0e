/*
 * Picks a proxy for each request by running a proxy auto-configuration script fetched from a URL.
 * The first call to getProxyAddress makes getScript load the script into the platform JavaScript
 * engine once. The PAC helper functions are defined first, then the fetched source is evaluated.
 * Each lookup calls FindProxyForURL, and parseResult turns its answer into a "host:port" or null
 * for direct. When there is no engine, the script cannot be loaded, or a call throws, the fallback
 * chooser answers instead; it also supplies the proxy credentials.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.auth.FixedIdentity;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Chooses proxies with an automatic configuration script (PAC) loaded from a URL. The script is
 * run by the JavaScript engine of the platform; where there is none, or the script cannot be
 * loaded or fails, requests are sent as the fallback calculator says.
 */
public class AutoProxyCalculator implements iProxyAddressFactory
{
    public AutoProxyCalculator(URL script_url, iProxyAddressFactory fallback)
    {
        _script_url = script_url;
        // A null fallback becomes the direct-connection chooser, so later calls on _fallback need
        // no null checks.
        _fallback = (fallback == null) ? NoProxyCalculator.INSTANCE : fallback;
    }

    @Override
    public String getProxyAddress(String host, String url)
    {
        Invocable script = getScript();
        // A null script means loading failed or no engine exists; getScript does not try again, so
        // every later lookup goes to the fallback.
        if (script == null)
            return _fallback.getProxyAddress(host, url);
        try
        {
            Object result;
            // Calls into the one shared engine are serialized on this object, the same lock
            // getScript uses, so concurrent requests never run the script at once.
            synchronized (this)
            {
                // PAC functions take the URL first and the host second, matching
                // FindProxyForURL(url, host).
                result = script.invokeFunction("FindProxyForURL", url, host);
            }
            if (_debug_autoconfig_trap)
                Debug.log.out("AutoProxyCalculator - " + url + " -> " + result);
            return parseResult(result == null ? null : result.toString());
        }
        catch (Exception e)
        {
            // Any exception from the script, including a missing FindProxyForURL, is logged and
            // the request is routed by the fallback.
            Debug.log.out("AutoProxyCalculator - script failed for " + url, e);
            return _fallback.getProxyAddress(host, url);
        }
    }

    /**
     * Takes the first entry of a PAC result ("PROXY host:port; DIRECT"); DIRECT gives null.
     */
    static String parseResult(String result)
    {
        if (result == null)
            return null;
        // Entries are tried in order. With "PROXY p1:8080; DIRECT" the first entry gives
        // "p1:8080". With "DIRECT; PROXY p1:8080" the result is null.
        for (String entry : result.split(";"))
        {
            String e = entry.trim();
            if (e.length() == 0)
                continue;
            // A limit of 2 keeps anything after the first run of whitespace as the address. A bare
            // "PROXY" yields one part and is skipped.
            String[] parts = e.split("\\s+", 2);
            String type = parts[0].toUpperCase(java.util.Locale.ENGLISH);
            if (type.equals("DIRECT"))
                return null;
            // Other types, such as "SOCKS s:1080", fall through to the next entry. "SOCKS s:1080;
            // PROXY p:3128" gives "p:3128", and a result with no usable entry gives null.
            if ((type.equals("PROXY") || type.equals("HTTP") || type.equals("HTTPS")) && parts.length == 2)
                return parts[1].trim();
        }
        return null;
    }

    private synchronized Invocable getScript()
    {
        if (_loaded)
            return _script;
        // The flag is set before the attempt, so a failed load is never retried and its exception
        // is logged only once.
        _loaded = true;
        try
        {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
            // Without an Invocable engine, invokeFunction cannot be called at all, so the fallback
            // is used instead.
            if (engine == null || !(engine instanceof Invocable))
            {
                Debug.log.out("AutoProxyCalculator - no JavaScript engine to run " + _script_url
                    + "; using " + _fallback);
                return null;
            }
            String source = load(_script_url);
            if (_debug_autoconfig_trap)
                Debug.log.out("AutoProxyCalculator - loaded " + _script_url + ":\n" + source);
            // The helpers are evaluated before the script so that its functions can call them.
            engine.eval(PAC_FUNCTIONS);
            engine.eval(source);
            _script = (Invocable) engine;
        }
        catch (Exception e)
        {
            Debug.log.out("AutoProxyCalculator - unable to load " + _script_url, e);
        }
        return _script;
    }

    private static String load(URL url) throws java.io.IOException
    {
        // The script is fetched with a direct connection, never through any proxy.
        URLConnection connection = url.openConnection(Proxy.NO_PROXY);
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reading stops when read returns 0 or -1.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // ISO-8859-1 maps every byte to one character, so decoding cannot fail on any input.
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public boolean useProxy()
    {
        return true;
    }

    @Override
    public FixedIdentity getProxyCredentials()
    {
        return _fallback.getProxyCredentials();
    }

    @Override
    public String toString()
    {
        return "auto proxy " + _script_url;
    }

    /** The helper functions that PAC scripts may call. */
    private static final String PAC_FUNCTIONS =
        "function isPlainHostName(h){return h.indexOf('.')<0;}\n"
        + "function dnsDomainIs(h,d){return h.length>=d.length&&h.substring(h.length-d.length)==d;}\n"
        + "function localHostOrDomainIs(h,d){return h==d||d.indexOf(h+'.')==0;}\n"
        + "function dnsDomainLevels(h){return h.split('.').length-1;}\n"
        + "function shExpMatch(s,p){var r=p.replace(/[.+^${}()|[\\]\\\\]/g,'\\\\$&').replace(/\\*/g,'.*').replace(/\\?/g,'.');"
        + "return new RegExp('^'+r+'$').test(s);}\n"
        + "function isResolvable(h){try{java.net.InetAddress.getByName(h);return true;}catch(e){return false;}}\n"
        + "function dnsResolve(h){try{return ''+java.net.InetAddress.getByName(h).getHostAddress();}catch(e){return null;}}\n"
        + "function myIpAddress(){try{return ''+java.net.InetAddress.getLocalHost().getHostAddress();}catch(e){return '127.0.0.1';}}\n"
        + "function isInNet(h,p,m){var a=dnsResolve(h);if(a==null)return false;function n(x){var s=x.split('.');"
        + "return ((+s[0])*16777216)+((+s[1])*65536)+((+s[2])*256)+(+s[3]);}var mm=n(m);"
        + "return (n(a)&mm)==(n(p)&mm);}\n"
        + "function weekdayRange(){return true;}\nfunction dateRange(){return true;}\nfunction timeRange(){return true;}\n";

    /**
     * When the AutoProxyCalculator.trap debug property is on, the loaded source and each lookup's
     * result are logged.
     */
    public static boolean _debug_autoconfig_trap = DebugProperties.getDebugState("AutoProxyCalculator.trap");

    private final URL _script_url;
    private final iProxyAddressFactory _fallback;
    /**
     * Transient, so a deserialized copy starts unloaded and fetches the script again on first use.
     */
    private transient boolean _loaded = false;
    private transient Invocable _script;

    private static final long serialVersionUID = 1L;
}
