/*
 * Runs as a JUnit method only so that Robolectric builds the app; it asserts nothing and passes
 * whatever the screen shows. It asks the package manager for the launcher activity instead of
 * naming it, waits for the server list or a toast, and writes the screen class, each server and
 * the last toast to standard output.
 */
package com.velnozo.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.WebServer;

/**
 * The start, not a test: opens the app under Robolectric as Android does, from the manifest's launcher,
 * against the web server stand-in with its data in stubs/servers.json, and prints the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The path is taken relative to the working directory; a missing file throws here, before
        // any server or activity exists.
        WebServer server = Host.serve(new String(Files.readAllBytes(Paths.get("stubs/servers.json")), StandardCharsets.UTF_8));
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry; with none this is null and the next line
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Spinner spinner = activity.findViewById(R.id.dynamic_spinner);
        // The result is ignored: after the timeout of about ten seconds it still prints whatever
        // is there.
        Host.waitFor(() -> spinner.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Screen: " + activity.getClass().getName());
        SpinnerAdapter servers = spinner.getAdapter();
        // servers is null when only a toast came back, and then no Server lines are printed.
        for (int i = 0; servers != null && i < servers.getCount(); i++) {
            System.out.println("Server: " + servers.getItem(i));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Not reached if an earlier step throws, so the server then keeps running until the JVM
        // exits.
        server.stop();
    }
}
