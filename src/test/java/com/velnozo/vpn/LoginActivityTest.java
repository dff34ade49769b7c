/*
 * Runs LoginActivity under Robolectric against a local WebServer whose server list and PIN
 * accounts each test sets up. The tests check the spinner and the Application lists filled from
 * that list, the toast for each refused login, and what a good login saves and starts. setUp
 * points the JVM proxy settings at a fresh server for each test, and tearDown stops it. Answers
 * arrive asynchronously, so checks wait through Host.waitFor, which idles the main looper for up
 * to 500 rounds of 20 ms and then reports the condition instead of hanging.
 */
package com.velnozo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.openconnect.Application;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        // Two entries in JSON array order, so the tests below expect a count of 2, names "de","us"
        // and hosts in the same order.
        server = Host.serve("[{\"name\":\"de\",\"ip\":\"de.vpn.example\"},{\"name\":\"us\",\"ip\":\"us.vpn.example\"}]");
    }

    @After
    public void tearDown() {
        // serverListToastsNoServerRefusalAndNetworkError replaces this field, so whichever server
        // the test ends with is the one stopped here.
        server.stop();
    }

    private static boolean toasted(String text) throws InterruptedException {
        // Matches the latest toast exactly, quotes included, and returns false after the timeout
        // so the assertTrue fails.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private LoginActivity openWithServers() throws InterruptedException {
        // setup() runs create, start and resume, which is expected to send the server-list
        // request; the spinner has no adapter until that answer is handled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.dynamic_spinner);
        assertTrue(Host.waitFor(() -> spinner.getAdapter() != null));
        return activity;
    }

    /**
     * Does not wait, because only the empty-PIN check is immediate; callers wait for the toast or
     * the started activity when the PIN goes to the server.
     */
    private void logIn(LoginActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.password)).setText(pin);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void serverListFillsSpinnerAndApplication() throws Exception {
        LoginActivity activity = openWithServers();
        Application app = (Application) activity.getApplication();
        assertEquals(2, ((Spinner) activity.findViewById(R.id.dynamic_spinner)).getAdapter().getCount());
        // items holds the "name" fields and idserverList the "ip" fields, index for index, so
        // position 1 is "us" / "us.vpn.example".
        assertEquals(Arrays.asList("de", "us"), app.items);
        assertEquals(Arrays.asList("de.vpn.example", "us.vpn.example"), app.idserverList);
    }

    @Test
    public void serverListToastsNoServerRefusalAndNetworkError() throws Exception {
        // With an empty array the server answers the JSON string "\"no available vpn server\""
        // instead of a list, and the activity is expected to toast that body unchanged, quotes and
        // all.
        server.stop();
        server = Host.serve("[]");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(toasted("\"no available vpn server\""));

        // Every request now gets 403, which Volley reports as AuthFailureError, so the toast is
        // expected to name that class.
        server.refuse();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("AuthFailureError")));

        // The proxy properties still name the now-closed ports, so the connection itself fails and
        // the toast should name NoConnectionError.
        server.stop();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NoConnectionError")));
    }

    @Test
    public void chosenServerBecomesCurrent() throws Exception {
        LoginActivity activity = openWithServers();
        ((Spinner) activity.findViewById(R.id.dynamic_spinner)).setSelection(1);
        // The selection listener runs from the main looper, so it is idled before
        // currentServerIndex is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((Application) activity.getApplication()).currentServerIndex);
    }

    @Test
    public void pinLoginRefusesEmptyUnknownExpiredAndNamelessAccounts() throws Exception {
        LoginActivity activity = openWithServers();
        logIn(activity, "");
        // Checked without waiting: an empty PIN must be refused before any request is made.
        assertEquals("Fill in the blanks!", ShadowToast.getTextOfLatestToast());

        // No account exists for 1111, so the server answers api_status "0" with message "Invalid
        // PIN", which is what the toast should show.
        logIn(activity, "1111");
        assertTrue(toasted("Invalid PIN"));

        // The account exists, so the server answers api_status "1" with days "-1" (from today to
        // yesterday); the activity itself must refuse it as expired.
        server.addAccount("2222", "bob", LocalDate.now().minusDays(1));
        logIn(activity, "2222");
        assertTrue(toasted("Your account was expired!"));

        // The account is valid for 5 days but has an empty username, and that alone should get it
        // refused.
        server.addAccount("3333", "", LocalDate.now().plusDays(5));
        logIn(activity, "3333");
        assertTrue(toasted("Please input the correct PINCODE!"));
        // None of the four refused logins may have started an activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pinLoginSavesAccountAndOpensMain() throws Exception {
        LoginActivity activity = openWithServers();
        LocalDate expiresOn = LocalDate.now().plusDays(30);
        server.addAccount("4444", "alice", expiresOn);
        logIn(activity, "4444");
        // peek leaves the intent queued so that getNextStartedActivity below can still take it.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The server sends expired_on as an ISO date and days as a string: for today plus 30 that
        // is "30", which the activity should store as it came.
        assertEquals(expiresOn.toString(), sp.getString("expired_on", null));
        assertEquals("alice", sp.getString("usernameOC", null));
        assertEquals("30", sp.getString("days", null));
        assertEquals("4444", sp.getString("passwordOC", null));
        // idserver must be saved as an empty string; a missing key would give null here and fail.
        assertEquals("", sp.getString("idserver", null));
    }

    @Test
    public void rememberedPinFillsTheNextLoginScreen() throws Exception {
        LoginActivity activity = openWithServers();
        // Clicking the radio button before logging in is what should make the PIN be remembered.
        activity.findViewById(R.id.radioButton).performClick();
        server.addAccount("4444", "alice", LocalDate.now().plusDays(30));
        logIn(activity, "4444");
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        // A new activity in the same test reads the same default SharedPreferences, so the saved
        // name and PIN should already be in the fields.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", ((TextView) again.findViewById(R.id.username1)).getText().toString());
        assertEquals("4444", ((TextView) again.findViewById(R.id.password)).getText().toString());
    }
}
