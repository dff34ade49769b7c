/*
 * Stand-in for the app's web server (serverinfo.php and apps.php), a sign-in and subscription service
 * that can't be had here. It listens on loopback ports; the app reaches it through the JVM's
 * http.proxyHost / http.proxyPort for serverinfo.php, and https.proxyHost / https.proxyPort for
 * apps.php, which it serves over TLS only: a CONNECT tunnel joins the app to a listener whose
 * certificate for vpn.example is made once by the JDK's keytool.
 * serverinfo.php answers its server list (a JSON array of {"name","ip"}). apps.php answers a PIN: it
 * starts with no account and refuses every PIN; only a test's own call to addAccount adds one.
 * A test's own call to refuse makes it answer every request with 403 Forbidden.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs three loopback listeners, each on a free port, all opened by the constructor: a plain HTTP
 * server and a TLS server, both answered by handle, and a raw socket. The raw socket's accept
 * thread reads each connection up to the blank line that ends the CONNECT request, replies 200,
 * then pipes bytes to and from the TLS server on two daemon threads. The TLS context is static, so
 * every instance in one JVM shares the key pair made by the first construction. The refusing flag
 * is volatile because refuse runs on the test's thread while the servers' own threads read it.
 * Accounts are keyed by PIN, so calling addAccount again with the same PIN replaces the earlier
 * account.
 */
public class WebServer {
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private static SSLContext tls;
    private volatile boolean refusing;
    private final String servers;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    private record Account(String username, LocalDate expiresOn) {
    }

    public WebServer(String servers) throws IOException, GeneralSecurityException, InterruptedException {
        this.servers = servers;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/serverinfo.php", this::handle);
        http.start();
        if (tls == null) {
            tls = selfSigned();
        }
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/apps.php", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel);
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** Trusts this server's certificate alone. */
    public SSLSocketFactory socketFactory() {
        return tls.getSocketFactory();
    }

    public void refuse() {
        refusing = true;
    }

    public void addAccount(String pin, String username, LocalDate expiresOn) {
        accounts.put(pin, new Account(username, expiresOn));
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static SSLContext selfSigned() throws IOException, GeneralSecurityException, InterruptedException {
        Path store = Files.createTempDirectory("webserver").resolve("tls.p12");
        char[] password = "webserver".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", new String(password), "-keyalg", "EC",
                "-dname", "CN=vpn.example", "-ext", "san=dns:vpn.example", "-validity", "2").start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** Answers each CONNECT with 200, then copies bytes both ways between the app and the TLS listener. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
                    last = last << 8 | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                copy(in, server.getOutputStream());
                copy(server.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void copy(InputStream from, OutputStream to) {
        Thread copy = new Thread(() -> {
            try (from; to) {
                from.transferTo(to);
            } catch (IOException ignored) {
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        int status = 200;
        try {
            switch (refusing ? "" : exchange.getRequestURI().getPath()) {
                case "/serverinfo.php":
                    answer = new JSONArray(servers).length() == 0 ? "\"no available vpn server\"" : servers;
                    break;
                case "/apps.php":
                    answer = login(body).toString();
                    break;
                default:
                    status = refusing ? 403 : 404;
                    answer = "";
            }
        } catch (JSONException e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject login(String body) throws JSONException {
        String pin = "";
        for (String pair : body.split("&")) {
            if (pair.startsWith("password=")) {
                pin = URLDecoder.decode(pair.substring("password=".length()), StandardCharsets.UTF_8);
            }
        }
        Account account = accounts.get(pin);
        if (account == null) {
            return new JSONObject().put("api_status", "0").put("message", "Invalid PIN");
        }
        return new JSONObject().put("api_status", "1").put("username", account.username)
                .put("expired_on", account.expiresOn.toString())
                .put("days", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), account.expiresOn)));
    }
}
