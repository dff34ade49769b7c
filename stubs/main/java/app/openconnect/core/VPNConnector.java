/*
 * Stand-in for the OpenConnect library's VPNConnector (app.openconnect.core): binds to OpenVpnService
 * and calls onUpdate on the main thread once bound and at each change of the service's state.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    public final VPNStats newStats = new VPNStats();

    private final Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static class VPNStats {
        public long txBytes;
        public long rxBytes;
    }

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        // The stand-in service shows no dialog.
    }

    public void unbind() {
        if (service != null) {
            service.connectors.remove(this);
        }
        context.unbindService(connection);
    }
}
