package com.peltanor.wptwebservice;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler for serving dashboard SPA files
 *
 * This handler serves the dashboard files from the resource directory.
 * It maps /dashboard/* to the physical resource directory and falls back to
 * index.html for client-side routing (SPA behavior).
 *
 * Dashboard URL format: http://localhost:{port}/dashboard/
 */
public class DashboardHandler extends AbstractHandler {

    private File _resourceDir;
    private static DashboardHandler INSTANCE;

    public static DashboardHandler getInstance() {
        // Check if instance is still valid (resource directory exists)
        if (INSTANCE != null && !INSTANCE._resourceDir.exists()) {
            Debug.log.out("DashboardHandler: Resource directory no longer exists, resetting instance");
            INSTANCE = null;
        }
        return INSTANCE;
    }

    /**
     * Initialize the dashboard handler with the resource directory path.
     * A new instance is created only if none exists or the previous resource directory is gone.
     *
     * @param resourceDirectory the directory holding the dashboard files
     */
    public static void initialize(File resourceDirectory) {
        if (INSTANCE == null || !INSTANCE._resourceDir.exists()) {
            INSTANCE = new DashboardHandler(resourceDirectory);
            Debug.log.out("DashboardHandler: Initialized with resources at " + resourceDirectory.getAbsolutePath());
        }
    }

    /**
     * Register the dashboard handler with the WebServiceHub.
     * This should be called after the WebServiceHub and its HTTP server have been initialized.
     */
    public static void register() {
        if (INSTANCE != null) {
            WebServiceHub hub = WebServiceHub.getInstance();
            if (hub != null) {
                hub.addHandler(INSTANCE);
                Debug.log.out("DashboardHandler: Registered with WebServiceHub");
            }
        }
    }

    /**
     * Build and return the URL to access the dashboard.
     * @return URL string like "http://localhost:{port}/dashboard/" or null if hub not available
     */
    public static String getDashboardUrl() {
        WebServiceHub hub = WebServiceHub.getInstance();
        if (hub != null) {
            return String.format("http://localhost:%d/dashboard/", hub.getPort());
        }
        return null;
    }

    private DashboardHandler(File resourceDirectory) {
        _resourceDir = resourceDirectory;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // Check if request is for dashboard
        if (!target.startsWith("/dashboard")) {
            return;
        }

        // Strip /dashboard prefix to get the path
        String path = target.substring("/dashboard".length());
        if (path.isEmpty() || path.equals("/")) {
            path = "/index.html";
        }

        // Security: prevent directory traversal
        if (path.contains("..")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            baseRequest.setHandled(true);
            return;
        }

        // Try to serve the requested file
        File file = new File(_resourceDir, path.substring(1)); // Remove leading slash

        // SPA fallback: if file doesn't exist and it's not a request for static assets,
        // serve index.html instead (client-side routing)
        if (!file.exists() || file.isDirectory()) {
            // Check if it looks like a request for a static file (has extension)
            if (path.contains(".")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                baseRequest.setHandled(true);
                return;
            }
            // Otherwise serve index.html for SPA routing
            file = new File(_resourceDir, "index.html");
        }

        if (!file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            baseRequest.setHandled(true);
            return;
        }

        // For index.html, do config injection. See serveIndexHtml below.
        if (file.getName().equalsIgnoreCase("index.html")) {
            serveIndexHtml(file, request, response, baseRequest);
            return;
        }

        // Set content type based on file extension
        String contentType = getContentType(file.getName());
        response.setContentType(contentType);

        // Set caching headers
        if (path.startsWith("/assets/") || path.startsWith("/static/")) {
            response.setHeader("Cache-Control", "public, max-age=31536000");
        } else {
            response.setHeader("Cache-Control", "no-cache");
        }

        // Write file to response
        response.setStatus(HttpServletResponse.SC_OK);
        try (InputStream in = new FileInputStream(file); OutputStream out = response.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }

        baseRequest.setHandled(true);
    }

    /**
     * Serves index.html with the optional `cfg` query param base64-decoded and injected as
     * `window.loadTesterConfig` right after the opening <head> tag.
     *
     * Rejects anything that isn't a simple JSON object or that contains "</" to prevent script
     * breakout. Also rejects on decode error so a malformed cfg param can't corrupt the
     * response.
     */
    private void serveIndexHtml(File file, HttpServletRequest request, HttpServletResponse response, Request baseRequest)
            throws IOException {
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        String cfg = request.getParameter("cfg");
        if (cfg != null && !cfg.isEmpty()) {
            try {
                String json = new String(Base64.getUrlDecoder().decode(cfg),
                        StandardCharsets.UTF_8);
                if (json.startsWith("{") && json.endsWith("}") && !json.contains("</")) {
                    String marker = "<head>";
                    int idx = html.indexOf(marker);
                    if (idx >= 0) {
                        String inject = "<script>try{window.loadTesterConfig=JSON.parse(" + toJsStringLiteral(json)
                                + ");}catch(e){}</script>";
                        html = html.substring(0, idx + marker.length()) + inject
                                + html.substring(idx + marker.length());
                        Debug.log.out("DashboardHandler: inlined embedded config into index.html (" + json.length()
                                + " chars)");
                    } else {
                        Debug.log.out("DashboardHandler: <head> not found in index.html; config not inlined");
                    }
                } else {
                    Debug.log.out("DashboardHandler: cfg param rejected (not a safe JSON object)");
                }
            } catch (IllegalArgumentException e) {
                Debug.log.out("DashboardHandler: failed to decode cfg param: " + e.getMessage());
            }
        }

        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        response.setContentType("text/html; charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getOutputStream().write(bytes);
        baseRequest.setHandled(true);
    }

    private static String toJsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('"').toString();
    }

    private String getContentType(String filename) {
        String lower = filename.toLowerCase();

        if (lower.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (lower.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        } else if (lower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        } else if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (lower.endsWith(".ico")) {
            return "image/x-icon";
        } else if (lower.endsWith(".woff")) {
            return "font/woff";
        } else if (lower.endsWith(".woff2")) {
            return "font/woff2";
        } else if (lower.endsWith(".ttf")) {
            return "font/ttf";
        } else {
            return "application/octet-stream";
        }
    }
}
