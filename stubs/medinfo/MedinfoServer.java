// Stand-in for the app's server, which can't be had here: the config that SplashActivity fetches, the
// site's pages and its PDF files, on this machine's loopback. The JDK's own HTTP server does the work.
// By hand: java stubs/medinfo/MedinfoServer.java [port] [files folder]   (8080 and stubs/files by default)
package medinfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MedinfoServer {
    /** The resource and file name under which the app asks for its config (BuildConfig.RESOURCE, CONFIG). */
    public static final String CONFIG_PATH = "/medinfo/resource/1569221452000/MEDINFO_MobileApp_Config";
    public static final String PREFIX = "/s";

    /** The config's page fields and their paths; each page links to all the others and to the files. */
    public static final Map<String, String> PAGES = new LinkedHashMap<>();
    static {
        String[] pages = {"pageHome", "home", "pageLogIn", "login", "pageLogOut", "logout",
                "pageRegister", "register", "pageSearch", "search", "pageMyAccount", "account",
                "pageBookmarks", "bookmarks", "pageHelp", "help", "pageLiveChat", "chat",
                "pageSubmitInquiry", "inquiry", "pageUsProduct", "usproduct", "pageResources", "resources",
                "pageDossiers", "dossiers"};
        for (int i = 0; i < pages.length; i += 2) PAGES.put(pages[i], PREFIX + "/" + pages[i + 1]);
    }

    private final HttpServer server;
    private final Path files;

    public MedinfoServer(int port, Path files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public MedinfoServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's own address, the config's appUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String config() {
        StringBuilder json = new StringBuilder("{\"appUrl\":\"" + url() + "\",\"pagePrefix\":\"" + PREFIX + "\"");
        PAGES.forEach((field, path) -> json.append(",\"").append(field).append("\":\"").append(path).append('"'));
        json.append(",\"mobileParam\":\"mobile=1\"");
        for (String link : new String[]{"global", "terms", "privacy"})
            json.append(",\"").append(link).append("Url\":\"").append(url()).append("/about/").append(link).append('"');
        return json.append('}').toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals(CONFIG_PATH)) {
            send(exchange, 200, "application/json", config().getBytes(StandardCharsets.UTF_8));
        } else if (PAGES.containsValue(path) || path.startsWith("/about/")) {
            if (path.equals(PAGES.get("pageLogIn")))
                exchange.getResponseHeaders().add("Set-Cookie", "sid_Client=" + UUID.randomUUID() + "; Path=/");
            if (path.equals(PAGES.get("pageLogOut")))
                exchange.getResponseHeaders().add("Set-Cookie", "sid_Client=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
            send(exchange, 200, "text/html", page(path).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, path.substring("/files/".length()));
        } else if (path.endsWith("/servlet.FileDownload") && query != null && query.startsWith("file=")) {
            sendFile(exchange, query.substring("file=".length()) + ".pdf");
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String page(String path) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + path + "</h1>");
        PAGES.values().forEach(p -> html.append("<a href=\"").append(p).append("\">").append(p).append("</a><br>"));
        return html.append("<a href=\"/files/sample.pdf\">sample.pdf</a><br>")
                .append("<a href=\"/servlet/servlet.FileDownload?file=sample\">FileDownload</a></body></html>")
                .toString();
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = files.resolve(name).normalize();
        if (name.contains("/") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/pdf", Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MedinfoServer server = new MedinfoServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/files")).start();
        System.out.println("Stand-in server at " + server.url() + "; config at " + server.url() + CONFIG_PATH);
    }
}
