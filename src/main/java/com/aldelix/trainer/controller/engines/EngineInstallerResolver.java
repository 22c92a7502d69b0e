package com.aldelix.trainer.controller.engines;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.dalvinia.util.Version;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves which engine installer archive to download for a given version.
 *
 * <p>The engine <b>major.minor</b> line is taken from the requested version. Within
 * that line, the highest build is picked from an anonymous S3 listing, comparing
 * versions numerically.
 *
 * <p>Filename contract: {@code wploadengine-x64_<dotted-version>.tar.gz}.
 *
 * @see com.dalvinia.util.Version#matchesMajorMinor(com.dalvinia.util.Version)
 * @see com.dalvinia.util.Version#compareTo(com.dalvinia.util.Version)
 */
public final class EngineInstallerResolver
{
    private EngineInstallerResolver() {}

    /**
     * Engine installer filenames embedded in S3 object keys, e.g.
     * {@code release/wploadengine-x64_9.7.4.8.tar.gz}. Capture group 1 is the
     * full dotted version; the key must end in {@code .tar.gz}.
     */
    private static final Pattern ENGINE_KEY =
        Pattern.compile("wploadengine-x64_(\\d+(?:\\.\\d+)+)\\.tar\\.gz$");

    /** A {@code <Key>} element in an S3 {@code ListObjects} XML response. */
    private static final Pattern S3_KEY_ELEMENT = Pattern.compile("<Key>([^<]+)</Key>");

    /**
     * Applies separately to the connect and read phases.
     */
    private static final int LIST_TIMEOUT_MS = 8000;

    // -------- Version/selection logic --------

    /**
     * From {@code keys}, selects the engine installer whose version matches the
     * requested major.minor and is the highest build within that line, compared
     * numerically.
     *
     * @param keys         candidate object keys (engine installers and unrelated files)
     * @param majorMinor   the requested version; only its major.minor must match
     * @return the best-matching key, or {@code null} if no key matches the line
     */
    public static String selectHighestBuildKey(List<String> keys, Version majorMinor)
    {
        String best_key = null;
        Version best_version = null;
        for(String key:keys)
        {
            // Null keys, non-installer keys, unparseable versions and other major.minor lines are
            // skipped instead of failing the whole selection.
            if(key==null)
            {
                continue;
            }
            Matcher m = ENGINE_KEY.matcher(key);
            if(!m.find())
            {
                continue;
            }
            Version candidate;
            try
            {
                candidate = new Version(m.group(1));
            }
            catch(RuntimeException malformed)
            {
                continue; // not a well-formed version; skip
            }
            if(!candidate.matchesMajorMinor(majorMinor))
            {
                continue; // outside the requested major.minor line
            }
            // Strictly greater, so among equal versions the first key in list order wins. Numeric
            // comparison ranks 9.7.10 above 9.7.9.
            if(best_version==null||candidate.compareTo(best_version)>0)
            {
                best_version = candidate;
                best_key = key;
            }
        }
        return best_key;
    }

    // -------- Resolution: latest build for the requested major.minor --------

    /**
     * Resolves the latest engine installer on {@code host} for the requested
     * major.minor of {@code majorMinor}.
     *
     * @param host           S3 host to list and download from
     * @param channelPrefix  key prefix of the release channel
     * @param majorMinor     the requested version (only its major.minor is used)
     * @return a URL to the latest matching installer, or {@code null} if the line
     *         cannot be listed or has no matching build
     */
    public static URL highestReleasedInstallerUrl(String host, String channelPrefix, Version majorMinor)
    {
        // Anchor the scan at the requested major.minor so we don't list the whole tree.
        String list_prefix = channelPrefix + "wploadengine-x64_" + majorMinor.take(2).toString() + ".";
        URL list_url;
        try
        {
            // The prefix ends in "." after major.minor, so a 9.7 request does not list 9.70
            // builds. Only this one listing response is read, and S3 returns at most 1000 keys per
            // response.
            list_url = new URL("https", host, "/?list-type=2&prefix=" + list_prefix);
        }
        catch(MalformedURLException mue)
        {
            Debug.log.out("EngineInstallerResolver - bad list URL for host "+host+" prefix "+list_prefix, mue);
            return null;
        }

        String body = fetchListing(list_url);
        // Null means the listing failed. Callers get null and the failure is already logged.
        if(body==null)
        {
            return null;
        }

        List<String> keys = new ArrayList<String>();
        Matcher m = S3_KEY_ELEMENT.matcher(body);
        while(m.find())
        {
            keys.add(m.group(1));
        }

        String best_key = selectHighestBuildKey(keys, majorMinor);
        if(best_key==null)
        {
            Debug.log.out("EngineInstallerResolver - no "+majorMinor.take(2)+" engine found in anonymous listing of "+list_url);
            return null;
        }
        try
        {
            // the resolved object is fetched over HTTPS from the same host as the listing
            URL resolved = new URL("https", host, "/"+best_key);
            Debug.log.out("EngineInstallerResolver - requested "+majorMinor+", resolved highest available engine for "+majorMinor.take(2)+" = "+best_key);
            return resolved;
        }
        catch(MalformedURLException mue)
        {
            Debug.log.out("EngineInstallerResolver - bad resolved URL for key "+best_key, mue);
            return null;
        }
    }

    /**
     * Returns the raw listing text, or null on any IOException. Other exceptions propagate to the
     * caller.
     */
    private static String fetchListing(URL list_url)
    {
        try
        {
            URLConnection conn = list_url.openConnection();
            conn.setConnectTimeout(LIST_TIMEOUT_MS);
            conn.setReadTimeout(LIST_TIMEOUT_MS);
            Reader reader = StreamUtils.openTextStream(conn);
            return StreamUtils.readAndClose(reader).toString();
        }
        catch(IOException io)
        {
            // Listing unavailable; signal the caller to fall back to exact-version resolution.
            Debug.log.out("EngineInstallerResolver - could not list "+list_url+" (will fall back to exact-version resolution)", io);
            return null;
        }
    }
}
