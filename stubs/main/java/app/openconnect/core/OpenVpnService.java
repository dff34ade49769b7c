/*
 * Stand-in for the OpenConnect library's OpenVpnService (app.openconnect.core). The VPN tunnel is a
 * device, so none is opened: a start with a profile's UUID makes the state 5 (connected), stopVPN()
 * makes it 6 (disconnected), and no traffic flows. Each change of state reaches every bound
 * VPNConnector on the main thread.
 */
package app.openconnect.core;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OpenVpnService extends Service {
    public VpnProfile profile;
    public Date startTime;

    private int state = 6;
    final List<VPNConnector> connectors = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile started = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (started != null) {
            profile = started;
            startTime = new Date();
            setState(5);
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return state;
    }

    public void stopVPN() {
        setState(6);
    }

    public void startActiveDialog(Activity activity) {
        // The stand-in tunnel asks the user nothing.
    }

    private void setState(int newState) {
        state = newState;
        for (final VPNConnector connector : new ArrayList<>(connectors)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connector.onUpdate(OpenVpnService.this);
                }
            });
        }
    }

    public static String formatElapsedTime(long start) {
        long seconds = (System.currentTimeMillis() - start) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // Speeds in bits (from kbit up), volumes in bytes.
    public static String humanReadableByteCount(long bytes, boolean speed) {
        String[] units = speed ? new String[] {"kbit", "Mbit", "Gbit"} : new String[] {"B", "KB", "MB", "GB"};
        int unit = speed ? 1000 : 1024;
        double value = speed ? bytes * 8 / 1000.0 : bytes;
        int i = 0;
        while (value >= unit && i < units.length - 1) {
            value /= unit;
            i++;
        }
        return new DecimalFormat("0.#").format(value) + " " + units[i];
    }
}
