// Stand-in for the rules server (https://api.firewall.example/): a local HTTP server that serves the
// files of a folder (lists/*.json and the icons they name), answering HEAD and GET with the file's
// Last-Modified date, and 404 for a file it does not have.
package app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RulesServer {

    public final File root;
    public HttpServer server;

    public RulesServer(File root) {
        this.root = root;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:4711/ */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
        } else if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Conditional headers such as If-Modified-Since are not read, so a GET always gets 200
            // and the whole file, never 304 Not Modified.
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                // No Content-Type header is sent with the body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        }
        exchange.close();
    }
}
