/*
 * Runs MainActivity with the Application server lists and account preferences written directly, so
 * no server list is fetched, and with one OpenVpnService built in-process. Robolectric is told to
 * hand that service's binder to any bindService for it, so the activity's connector and the test
 * observe the same instance. Connecting is replayed by hand in connectWithImage, because
 * Robolectric records started activities and services without running them. States 5 and 6 are
 * that service's connected and disconnected values.
 */
package com.velnozo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import app.openconnect.Application;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private OpenVpnService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Three servers, the second named "do", so the menu can show a server icon that differs
        // from the others.
        app.items.addAll(Arrays.asList("de", "do", "us"));
        app.idserverList.addAll(Arrays.asList("de.vpn.example", "do.vpn.example", "us.vpn.example"));
        // Written and committed before the activity is built, so its onCreate already finds them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("expired_on", "2027-01-15")
                .putString("days", "30").commit();
        service = Robolectric.setupService(OpenVpnService.class);
        // Without this registration the activity's bind would not reach this service instance, and
        // the connector would never get onUpdate.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Delivers the pending service connection, whose onUpdate fills the screen before any test
        // looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int connectImage() {
        // Drawables are compared by the resource id they were inflated from, since two loads of
        // one resource are different objects.
        return shadowOf(((ImageView) activity.findViewById(R.id.connectImgView)).getDrawable()).getCreatedFromResId();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the image and plays Android's part: starts what the app starts (the last service intent; binding adds its own). */
    private void connectWithImage() {
        activity.findViewById(R.id.connectImgView).performClick();
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
        // create runs its onCreate, which starts OpenVpnService with the profile UUID from the
        // grant intent and finishes.
        Robolectric.buildActivity(GrantPermissionsActivity.class, grant).create();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // onStartCommand finds the profile by that UUID; if none is found the state stays 6 and
        // the next assertion fails.
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        // setState only posts onUpdate to the main looper, so the UI changes only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, service.getConnectionState());
    }

    @Test
    public void accountShowsExpiryAndDaysLeft() {
        assertEquals("2027-01-15", text(R.id.expireDate));
        // The stored days "30" followed by " DAYS LEFT".
        assertEquals("30 DAYS LEFT", text(R.id.daysleft));
    }

    @Test
    public void menuListsServersWithIconsAndPicksOne() {
        Menu menu = menu();
        // Five items: Log Out, one per server (three), Exit.
        assertEquals(5, menu.size());
        assertEquals("Log Out", menu.getItem(0).getTitle());
        // Position 3 is the third server, titled by its zero-based index 2; selecting item id 3
        // below picks index 2, so a server's item id is its index plus one.
        assertEquals("ServerList 2", menu.getItem(3).getTitle());
        assertEquals("Exit", menu.getItem(4).getTitle());
        assertEquals(R.drawable.de, shadowOf(menu.getItem(1).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.dom, shadowOf(menu.getItem(2).getIcon()).getCreatedFromResId());
        // "us" is expected to show the same de icon as "de", while only "do" gets dom.
        assertEquals(R.drawable.de, shadowOf(menu.getItem(3).getIcon()).getCreatedFromResId());

        menu.performIdentifierAction(3, 0);
        assertEquals(2, app.currentServerIndex);
    }

    @Test
    public void imageConnectsTheCurrentServerAndDisconnects() {
        // Index 1 is chosen before connecting, so the profile must be named after idserverList[1],
        // "do.vpn.example".
        app.currentServerIndex = 1;
        connectWithImage();
        assertEquals("do.vpn.example", service.profile.getName());
        assertEquals("VPN connected", text(R.id.connectStateTextView));
        assertEquals(R.drawable.ic_connected, connectImage());
        // startTime was set less than a second ago, so formatElapsedTime gives 00:00:00.
        assertEquals("00:00:00", text(R.id.sessiontime));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("PIN"));

        // Pausing and resuming must not show the PIN warning again: the total of dialogs shown in
        // this test stays 1.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Tapping again while connected stops the VPN; the counters then show zero, as
        // humanReadableByteCount gives "0 B" for a volume and "0 kbit" for a speed.
        activity.findViewById(R.id.connectImgView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, service.getConnectionState());
        assertEquals("VPN connect", text(R.id.connectStateTextView));
        assertEquals(R.drawable.connect, connectImage());
        assertEquals("00:00:00", text(R.id.sessiontime));
        assertEquals("0 B", text(R.id.downloadVolume));
        assertEquals("0 kbit", text(R.id.uploadSpeed));
    }

    @Test
    public void textButtonAsksForTheServerAndDisconnects() throws Exception {
        // The text button does not connect directly: it stores the host of server 0 as idserver,
        // shows "Connecting..." and sends a request.
        activity.findViewById(R.id.btn_connectBtn).performClick();
        assertEquals("Connecting...", text(R.id.connectStateTextView));
        assertEquals("de.vpn.example", PreferenceManager.getDefaultSharedPreferences(app).getString("idserver", null));
        // No WebServer is started in this class, so the request is expected to fail, and the toast
        // begins with a Volley error class name.
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("com.android.volley")));

        connectWithImage();
        // Pressed while connected, the same button disconnects instead.
        activity.findViewById(R.id.btn_connectBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, service.getConnectionState());
        assertEquals("VPN connect", text(R.id.connectStateTextView));
    }

    @Test
    public void logOutAndExitStopTheVpn() {
        connectWithImage();
        // Item id 0 (Log Out) stops the VPN and finishes the activity.
        menu().performIdentifierAction(0, 0);
        assertEquals(6, service.getConnectionState());
        assertTrue(activity.isFinishing());

        // Under Robolectric the finishing activity still accepts clicks, so the same activity can
        // be connected again.
        connectWithImage();
        // Exit is found by its id 100, not by its position 4; it stops the VPN and starts the home
        // screen.
        menu().performIdentifierAction(100, 0);
        assertEquals(6, service.getConnectionState());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
