// Stand-in for the outside web hosts the app calls (its news feed at blog.example and its sign-up
// service at setuphelp.vendor.example), which can't be reached here: an HTTPS server, JDK only,
// with the key that stubs/web/keys.sh makes. It serves the RSS file the run gives it for any
// .../feed path and answers the sign-up requests, keeping each one it got.
//
// Run: java stubs/web/web/WebHost.java KEYSTORE RSS_FILE [PORT (443)]
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebHost {
    private final HttpsServer server;
    private final File rss;
    /** The sign-up requests received, as path and query. */
    public final List<String> signUps = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        WebHost host = start(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("web host stand-in on port " + host.server.getAddress().getPort());
    }

    public static WebHost start(File keystore, File rss, int port) throws IOException, GeneralSecurityException {
        return new WebHost(keystore, rss, port);
    }

    private WebHost(File keystore, File rss, int port) throws IOException, GeneralSecurityException {
        this.rss = rss;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/feed")) {
            send(ex, 200, "application/rss+xml", Files.readAllBytes(rss.toPath()));
        } else if (path.startsWith("/setup_request/")) {
            signUps.add(ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
            send(ex, 200, "text/plain", "ok".getBytes());
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
