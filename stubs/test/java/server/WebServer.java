/*
 * Stand-in for the app's web server (serverinfo.php and apps.php), a sign-in and subscription service
 * that can't be had here. It listens on a loopback port; the app reaches it through the JVM's
 * http.proxyHost / http.proxyPort, so it routes the absolute request line by its path.
 * serverinfo.php answers its server list (a JSON array of {"name","ip"}). apps.php answers a PIN: it
 * starts with no account and refuses every PIN; only a test's own call to addAccount adds one.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {
    private final HttpServer http;
    private final String servers;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    private record Account(String username, LocalDate expiresOn) {
    }

    public WebServer(String servers) throws IOException {
        this.servers = servers;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void addAccount(String pin, String username, LocalDate expiresOn) {
        accounts.put(pin, new Account(username, expiresOn));
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/serverinfo.php":
                    answer = new JSONArray(servers).length() == 0 ? "\"no available vpn server\"" : servers;
                    break;
                case "/apps.php":
                    answer = login(body).toString();
                    break;
                default:
                    status = 404;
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
