/*
 * Routes bodies sent to /rbi/ paths into the real-browser integration singleton and writes its
 * reply back as the HTTP response. The body is read whole and decoded as UTF-8 text, traced when
 * the RBI.debug property is on, and then CORS headers are added so pages on other origins can call
 * it. OPTIONS preflights end there. Other methods pass the path and the text to handleEvent, whose
 * reply is buffered before it is written. Requests outside /rbi/ are left unhandled for later
 * handlers in the chain.
 */
package com.peltanor.wptwebservice;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RBIntegrationHandler extends AbstractHandler
{
    /**
     * Read once when the class loads and held in a final field, so later changes to the property
     * are not seen here.
     */
    private static final boolean DEBUG_RBI = DebugProperties.getDebugState("RBI.debug");

    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        if(target.startsWith("/rbi/"))
        {
            // The body is read before the method check, so OPTIONS requests consume it too; a null
            // buffer becomes a null input_json that is passed on to handleEvent.
            ByteArrayBuffer input_content = StreamUtils.readFully(baseRequest.getInputStream());
            // Only getDataLength bytes are decoded, not the whole backing array.
            String input_json = input_content == null ? null :
                new String(input_content.peekByteArray(), 0, input_content.getDataLength(), StandardCharsets.UTF_8);

            if(DEBUG_RBI) {
                Debug.log.out("═══ [RBI-JETTY] POST Request Received ═══");
                Debug.log.out("[RBI] Path: " + target);
                Debug.log.out("[RBI] Content-Type: " + baseRequest.getContentType());
                Debug.log.out("[RBI] Content-Length: " + baseRequest.getContentLength());
                Debug.log.out("[RBI] Character Encoding: " + baseRequest.getCharacterEncoding());
                Debug.log.out("[RBI] Body Length: " + (input_content != null ? input_content.getDataLength() : "null") + " bytes");

                if (input_content != null && input_content.getDataLength() > 0) {
                    String bodyStr = input_json;
                    Debug.log.out("[RBI] Body Preview (first 200 chars): " + bodyStr.substring(0, Math.min(200, bodyStr.length())));

                    // Look for Host header in the JSON
                    if (bodyStr.contains("\"headers\"")) {
                        // Shows up to 100 characters starting at the "Host" key; for example,
                        // index 40 in a 90-character body shows characters 40 to 89.
                        int hostIndex = bodyStr.indexOf("\"Host\"");
                        if (hostIndex > 0) {
                            String hostSnippet = bodyStr.substring(hostIndex, Math.min(hostIndex + 100, bodyStr.length()));
                            Debug.log.out("[RBI] Host header snippet: " + hostSnippet);
                        } else {
                            Debug.log.out("[RBI] *** WARNING: No 'Host' header found in JSON ***");
                        }
                    }
                } else {
                    Debug.log.out("[RBI] *** BODY IS EMPTY OR NULL ***");
                }
                Debug.log.out("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            }

            // Set CORS headers
            response.setHeader("Access-Control-Allow-Origin", "*");
            // These headers are set before the OPTIONS check, so preflight replies carry them as
            // well.
            response.setHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
            response.setHeader("Access-Control-Allow-Headers", "Content-Type");

            // Handle OPTIONS request
            if("OPTIONS".equalsIgnoreCase(baseRequest.getMethod())) {
                // A preflight gets a bare 200 and never reaches the integration handler.
                response.setStatus(HttpServletResponse.SC_OK);
                baseRequest.setHandled(true);
                return;
            }

            RBIMessageResponse result = RealBrowserIntegration.getInstance().handleEvent(target, input_json);
            response.setHeader("Expires", Long.toString(System.currentTimeMillis()));
            response.setHeader(HeaderID.CACHE_CONTROL.toString(), "no-cache");
            response.setHeader(HeaderID.PRAGMA.toString(), "no-cache");

            // If handler returns null, return a default JSON response
            if(result == null) {
                // A null result is answered with a fixed body saying recording is off, rather than
                // with an error status.
                response.setContentType("application/json");
                response.setStatus(HttpServletResponse.SC_OK);
                byte[] empty = "{\"recording\":false}".getBytes();
                response.setContentLength(empty.length);
                response.getOutputStream().write(empty);
                baseRequest.setHandled(true);
                return;
            }

            response.setContentType(result.getContentType());
            // The content is buffered in full so Content-Length can be set exactly. If
            // writeContent throws, the status becomes 500 with an empty body, while the content
            // type already taken from the result stays set.
            byte[] content;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                result.writeContent(baos);
                content = baos.toByteArray();
            } catch(Exception e) {
                Debug.log.out("RBIntegrationHandler.handle()", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                content = new byte[0];
            }
            response.setContentLength(content.length);
            try {
                response.getOutputStream().write(content);
            } catch(Exception e) {
                Debug.log.out("RBIntegrationHandler.handle()", e);
            }
            baseRequest.setHandled(true);
        }
    }
}
