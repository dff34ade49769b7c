package com.velnozo.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import server.WebServer;

/** What the tests and the start share: the web server stand-in, reached through the JVM's proxy settings and trusted for TLS, and a bounded wait on the main thread. */
final class Host {
    static WebServer serve(String servers) throws Exception {
        WebServer server = new WebServer(servers);
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
        return server;
    }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
