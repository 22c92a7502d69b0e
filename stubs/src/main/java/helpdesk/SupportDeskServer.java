/*
 * Stand-in for the support desk (an outside helpdesk web service) to which SupportQuestion posts
 * user support tickets. It listens on 127.0.0.1 and takes, as the helpdesk does, a multipart
 * POST to /helpdesk/tickets.json with Basic authentication (any API key is taken) and the fields
 * helpdesk_ticket[email], helpdesk_ticket[subject], helpdesk_ticket[description] and
 * helpdesk_ticket[attachments][][resource] (one part per attached file). Each ticket is stored
 * in its own folder under the tickets folder: ticket.properties holds the text fields and every
 * attachment is saved under its file name. The answer is the ticket's number in JSON.
 *
 * usage: SupportDeskServer FOLDER [PORT]   (PORT 0 or none: any free port; the address is printed)
 */
package helpdesk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import org.eclipse.jetty.http.MultiPartFormInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SupportDeskServer {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: SupportDeskServer FOLDER [PORT]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("support desk on http://127.0.0.1:" + server.getAddress().getPort() + ", tickets in " + args[0]);
    }

    /**
     * Starts the desk on 127.0.0.1 at the port (0: any free port); tickets go under the folder.
     */
    public static HttpServer start(final File folder, int port) throws IOException {
        // numbering goes on after the highest ticket already in the folder
        int highest = 0;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names)
            if (name.matches("ticket-\\d{1,9}"))
                highest = Math.max(highest, Integer.parseInt(name.substring(7)));
        final AtomicInteger count = new AtomicInteger(highest);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(TICKETS_PATH, exchange -> {
            try {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals(TICKETS_PATH))
                    answer(exchange, 404, "{\"errors\":\"not found\"}");
                else if (auth == null || !auth.startsWith("Basic "))
                    answer(exchange, 401, "{\"require_login\":true}");
                else {
                    int number = count.incrementAndGet();
                    store(exchange, new File(folder, "ticket-" + number));
                    answer(exchange, 200, "{\"helpdesk_ticket\":{\"display_id\":" + number + "}}");
                }
            } catch (IOException ex) {
                answer(exchange, 400, "{\"errors\":\"" + ex.getMessage() + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static void store(HttpExchange exchange, File ticket) throws IOException {
        File attachments = new File(ticket, "attachments");
        attachments.mkdirs();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        MultiPartFormInputStream parts = new MultiPartFormInputStream(exchange.getRequestBody(), type,
                new MultipartConfigElement(ticket.getPath()), ticket);
        Properties fields = new Properties();
        for (Part part : parts.getParts()) {
            try (InputStream in = part.getInputStream()) {
                if (part.getSubmittedFileName() == null)
                    fields.setProperty(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                else
                    Files.copy(in, new File(attachments, new File(part.getSubmittedFileName()).getName()).toPath());
            }
        }
        parts.deleteParts();
        try (OutputStream out = new FileOutputStream(new File(ticket, "ticket.properties"))) {
            fields.store(out, "support ticket");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 401)
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"helpdesk\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final String TICKETS_PATH = "/helpdesk/tickets.json";
}
