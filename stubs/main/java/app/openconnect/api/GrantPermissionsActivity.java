/*
 * Stand-in for the OpenConnect library's GrantPermissionsActivity (app.openconnect.api). Asking the
 * device for VPN permission is the device's part, so this asks nothing: it hands the profile's UUID
 * (extra getPackageName() + ".UUID") on to OpenVpnService and finishes.
 */
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extra = getPackageName() + ".UUID";
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.putExtra(extra, getIntent().getStringExtra(extra));
        startService(intent);
        finish();
    }
}
