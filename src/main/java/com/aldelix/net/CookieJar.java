package com.aldelix.net;

import com.dalvinia.net.http.HttpUrl;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The cookies of a user (or of one message), in the order they were stored. A cookie set again
 * (same name, domain and path) is updated in place, so the same {@link Cookie} object stands for it
 * across updates; a cookie set with an expiry in the past is removed.
 */
public class CookieJar implements Serializable {
    public CookieJar() {
    }

    /**
     * Empties the jar.
     */
    public void init() {
        _cookies.clear();
    }

    public int getTotalCookies() {
        return _cookies.size();
    }

    public Cookie getCookie(int index) {
        return _cookies.get(index);
    }

    /**
     * @return the cookies, in the order they were stored
     */
    public List<Cookie> getCookies() {
        return new ArrayList<Cookie>(_cookies);
    }

    /**
     * Stores a cookie, replacing the value of a stored one with the same name, domain and path.
     *
     * @return the stored cookie (the one already in the jar when it was replaced)
     */
    public Cookie addCookie(Cookie cookie) {
        Cookie existing = find(cookie.getName(), cookie.getDomain(), cookie.getPath());
        if (existing == null) {
            _cookies.add(cookie);
            return cookie;
        }
        existing.setValue(cookie.getValue());
        existing.setSecure(cookie.isSecure());
        existing.setHttpOnly(cookie.isHttpOnly());
        existing.setHostOnly(cookie.isHostOnly());
        existing.setExpires(cookie.getExpires());
        return existing;
    }

    /**
     * Adds the cookies of a Cookie request header ("a=1; b=2"). Such cookies have no domain or
     * path.
     */
    public void addRequestCookies(String header_value) {
        if (header_value == null)
            return;
        for (String pair : header_value.split(";")) {
            String p = pair.trim();
            if (p.length() == 0)
                continue;
            int eq = p.indexOf('=');
            String name = eq < 0 ? p : p.substring(0, eq).trim();
            String value = eq < 0 ? "" : p.substring(eq + 1).trim();
            _cookies.add(new Cookie(name, value));
        }
    }

    /**
     * Stores the cookie of a Set-Cookie response header.
     *
     * @param header_value value of the Set-Cookie header
     * @param request_url URL of the request the response answered; it gives the default domain and
     *            path. With null, the cookie keeps only the attributes the header gives.
     * @return the stored cookie, or null if the header is not a cookie or the cookie was deleted
     */
    public Cookie setCookie(String header_value, HttpUrl request_url) {
        String host = request_url == null ? null : request_url.getHost();
        String path = request_url == null ? null : request_url.getPathString();
        return setCookie(header_value, host, path, System.currentTimeMillis());
    }

    /**
     * Stores the cookie of a Set-Cookie response header.
     *
     * @param header_value value of the Set-Cookie header
     * @param request_host host of the request, or null
     * @param request_path path of the request, or null
     * @param now current time (ms), for expiry
     * @return the stored cookie, or null if the header is not a cookie or the cookie was deleted
     */
    public Cookie setCookie(String header_value, String request_host, String request_path, long now) {
        Cookie cookie = parseSetCookie(header_value, request_host, request_path, now);
        if (cookie == null)
            return null;
        if (cookie.isExpired(now)) {
            Cookie existing = find(cookie.getName(), cookie.getDomain(), cookie.getPath());
            if (existing != null)
                _cookies.remove(existing);
            return null;
        }
        return addCookie(cookie);
    }

    /**
     * Parses a Set-Cookie header value.
     *
     * @return the cookie, or null if the value has no name or its domain does not match the request host
     */
    public static Cookie parseSetCookie(String header_value, String request_host, String request_path, long now) {
        if (header_value == null)
            return null;
        String[] parts = header_value.split(";");
        String pair = parts[0].trim();
        int eq = pair.indexOf('=');
        if (eq <= 0)
            return null;
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        if (name.length() == 0)
            return null;
        String domain = null;
        String path = null;
        boolean secure = false;
        boolean http_only = false;
        long expires = -1;
        boolean max_age_set = false;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            int aeq = attr.indexOf('=');
            String aname = (aeq < 0 ? attr : attr.substring(0, aeq)).trim().toLowerCase(Locale.ROOT);
            String avalue = aeq < 0 ? "" : attr.substring(aeq + 1).trim();
            if ("domain".equals(aname)) {
                if (avalue.startsWith("."))
                    avalue = avalue.substring(1);
                if (avalue.length() > 0)
                    domain = avalue.toLowerCase(Locale.ROOT);
            } else if ("path".equals(aname)) {
                if (avalue.startsWith("/"))
                    path = avalue;
            } else if ("secure".equals(aname)) {
                secure = true;
            } else if ("httponly".equals(aname)) {
                http_only = true;
            } else if ("max-age".equals(aname)) {
                try {
                    long seconds = Long.parseLong(avalue);
                    expires = seconds <= 0 ? 0 : now + seconds * 1000L;
                    max_age_set = true;
                } catch (NumberFormatException nfe) {
                    // ignored, as browsers do
                }
            } else if ("expires".equals(aname) && !max_age_set) {
                long time = parseDate(avalue);
                if (time >= 0)
                    expires = time;
            }
        }
        if (domain != null && request_host != null) {
            String h = request_host.toLowerCase(Locale.ROOT);
            if (!h.equals(domain) && !h.endsWith("." + domain))
                return null;
        }
        boolean host_only = domain == null;
        if (domain == null && request_host != null)
            domain = request_host.toLowerCase(Locale.ROOT);
        if (path == null && request_path != null)
            path = defaultPath(request_path);
        Cookie cookie = new Cookie(Cookie.bytes(name), Cookie.bytes(value), Cookie.bytes(domain), Cookie.bytes(path),
                secure);
        cookie.setHttpOnly(http_only);
        cookie.setHostOnly(host_only);
        cookie.setExpires(expires);
        return cookie;
    }

    /**
     * The default path of a cookie: the directory of the request path.
     */
    static String defaultPath(String request_path) {
        String p = request_path;
        int query = p.indexOf('?');
        if (query >= 0)
            p = p.substring(0, query);
        if (!p.startsWith("/"))
            return "/";
        int slash = p.lastIndexOf('/');
        if (slash <= 0)
            return "/";
        return p.substring(0, slash);
    }

    private static long parseDate(String text) {
        String[] patterns = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz",
                "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(true);
            Date date = format.parse(text, new ParsePosition(0));
            if (date != null)
                return date.getTime();
        }
        return -1;
    }

    // **************************************************************************
    //      Matching cookies to requests
    // **************************************************************************

    /**
     * Tests whether a cookie may be sent to a host (domain matching): the host is the cookie's
     * domain, or, unless the cookie is host-only, a sub domain of it. When either domain is not
     * known, the cookie counts as valid.
     *
     * @param cookie the cookie
     * @param domain the host name
     */
    public boolean isValidDomain(Cookie cookie, byte[] domain) {
        byte[] cookie_domain = cookie.getDomain();
        if (cookie_domain == null || domain == null)
            return true;
        String host = Cookie.string(domain).toLowerCase(Locale.ROOT);
        String cd = Cookie.string(cookie_domain).toLowerCase(Locale.ROOT);
        if (cd.startsWith("."))
            cd = cd.substring(1);
        if (host.equals(cd))
            return true;
        if (cookie.isHostOnly())
            return false;
        return host.endsWith("." + cd);
    }

    /**
     * Tests whether a cookie may be sent with a request to a path.
     */
    public static boolean isValidPath(Cookie cookie, String request_path) {
        byte[] cookie_path = cookie.getPath();
        if (cookie_path == null)
            return true;
        String cp = Cookie.string(cookie_path);
        String rp = request_path == null || request_path.length() == 0 ? "/" : request_path;
        if (rp.equals(cp))
            return true;
        if (!rp.startsWith(cp))
            return false;
        return cp.endsWith("/") || rp.charAt(cp.length()) == '/' || rp.charAt(cp.length()) == '?';
    }

    /**
     * @return the stored cookies to send with a request, longest path first
     */
    public List<Cookie> findCookies(String host, String path, boolean secure) {
        long now = System.currentTimeMillis();
        List<Cookie> result = new ArrayList<Cookie>();
        byte[] host_bytes = Cookie.bytes(host);
        for (Cookie cookie : _cookies) {
            if (cookie.isExpired(now))
                continue;
            if (cookie.isSecure() && !secure)
                continue;
            if (!isValidDomain(cookie, host_bytes) || !isValidPath(cookie, path))
                continue;
            result.add(cookie);
        }
        // stable sort: longer paths first, otherwise in the order stored
        result.sort((a, b) -> Integer.compare(length(b.getPath()), length(a.getPath())));
        return result;
    }

    /**
     * @return the cookies to send with a request to the URL
     */
    public List<Cookie> findCookies(HttpUrl url, boolean secure) {
        return findCookies(url.getHost(), url.getPathString(), secure);
    }

    private static int length(byte[] b) {
        return b == null ? 0 : b.length;
    }

    private Cookie find(byte[] name, byte[] domain, byte[] path) {
        for (Cookie cookie : _cookies) {
            if (Arrays.equals(cookie.getName(), name) && equalsIgnoreCase(cookie.getDomain(), domain)
                    && Arrays.equals(cookie.getPath(), path))
                return cookie;
        }
        return null;
    }

    private static boolean equalsIgnoreCase(byte[] a, byte[] b) {
        if (a == null || b == null)
            return a == b;
        return Cookie.string(a).equalsIgnoreCase(Cookie.string(b));
    }

    @Override
    public String toString() {
        return _cookies.toString();
    }

    private final List<Cookie> _cookies = new ArrayList<Cookie>();

    private static final long serialVersionUID = 1L;
}
