/*
 * Shows the VPN connection screen, with state, session time, traffic figures and account expiry,
 * and starts or stops the tunnel. onResume creates a VPNConnector whose onUpdate calls updateUI,
 * and onPause unbinds it. Connecting takes the entry at Application.currentServerIndex from
 * Application.idserverList. That entry is either used directly as the profile host, or first
 * posted to getOCSVpnServerURL to obtain a hostname, and the new profile's UUID is then passed to
 * GrantPermissionsActivity. The options menu lists the shared server names and changes
 * currentServerIndex.
 */
package com.velnozo.vpn;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.Application;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onResume and unbound in onPause. The click handlers, updateUI and the Log Out
     * and Exit items all read it, so they expect a bound connector.
     */
    private VPNConnector mConn;

    private ImageView connectImageView;
    private LinearLayout connectInfo;
    private TextView btnStateTextView;
    private TextView downloadSpeed;
    private TextView uploadSpeed;
    private TextView downloadVolume;
    private TextView uploadVolume;
    private TextView expireDateTxtView;
    private TextView daysLeftTxtView;
    private TextView userNameTxtView;
    private TextView servernameTxtView;
    private TextView locationTxtView;
    private TextView smartlocationCountryTxtView;
    private TextView timeDelayTxtView;
    private TextView btn_connectBtnTxtView;
    private Space connectspace1;
    private Button connectBtn;

    /**
     * Kept from onCreateOptionsMenu so serverSetIcon can add items; it is null until the menu is
     * created.
     */
    private Menu mOptionsMenu;
    private ImageView logoImageView;
    /**
     * Created on the first getOCSVpnServer call and reused afterwards.
     */
    private RequestQueue requestQueue;

    /**
     * Stores the selected server entry under idserver in preferences and posts it as the idserver
     * form field. On a JSON reply with hostname, it creates a profile for that host and starts it.
     * The index must lie within idserverList, which LoginActivity fills; with an empty list, get
     * throws before any request is made.
     */
    private void getOCSVpnServer(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = sp.edit();
        final String idserver = ((Application) getApplication()).idserverList.get(((Application) getApplication()).currentServerIndex);
        editor.putString("idserver", idserver);
        editor.commit();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.getOCSVpnServerURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Exact match against the quoted JSON string; any other body is parsed as
                        // an object.
                        if(response.equals("\"no available vpn server\"")){
                            Toast.makeText(MainActivity.this, response, Toast.LENGTH_LONG).show();
                        }else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String hostname = jsonObject.getString("hostname");
                                // A reply that is not an object or has no hostname lands in the
                                // catch, and no VPN starts.
                                VpnProfile profile = ProfileManager.create(hostname);
                                startVPN(profile);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this,error.toString(),Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams(){
                Map<String,String> map = new HashMap<>();
                map.put("idserver",idserver);
                return map;
            }
        };

        // Rethrowing in retry means there is no second attempt after the 50000 ms timeout or an
        // error.
        stringRequest.setRetryPolicy(new RetryPolicy() {

            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(stringRequest);

    }

    /**
     * Passes only the profile's UUID, as a string extra keyed by the package name plus ".UUID".
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        this.startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called on each connector update, and also calls startActiveDialog on the service with this
     * activity. Only states 5 and 6 change the views. Under any other state, labels such as
     * "Connecting..." set by the click handlers stay as they are.
     */
    private void updateUI(OpenVpnService service) {
        int state = service.getConnectionState();
        service.startActiveDialog(this);

        // 5: connected
        if (state == 5)  {
            // The label doubles as a flag. The warning dialog appears only on the first update
            // after reaching state 5, because the label is set to "VPN connected" right after and
            // later updates skip the dialog. Passing through state 6 resets the label, so the
            // dialog shows again on the next connection.
            if(!btnStateTextView.getText().toString().equals("VPN connected")){
                AlertDialog.Builder alBuilder = new AlertDialog.Builder(MainActivity.this);
                alBuilder.setTitle("Warning!");
                alBuilder.setCancelable(true);
                alBuilder.setMessage("if You use This PIN on other Mobiles, Your PIN will be Blocked " +
                        "\u0986\u09aa\u09a8\u09bf \u09af\u09a6\u09bf \u098f\u0987 \u09aa\u09bf\u09a8 \u0985\u09a8\u09cd\u09af \u09ae\u09cb\u09ac\u09be\u0987\u09b2\u09c7 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c7\u09a8 \u09a4\u09be\u09b9\u09b2\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u09aa\u09bf\u09a8\u099f\u09bf \u09ac\u09cd\u09b2\u0995 \u09b9\u09af\u09bc\u09c7 \u09af\u09be\u09ac\u09c7");
                alBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alBuilder.show();
            }

            connectImageView.setImageResource(R.drawable.ic_connected);
            btnStateTextView.setText("VPN connected");
            String sdet = getString(R.string.state_connected_to,
                    service.profile.getName());
            // Elapsed time comes from the service start time. The speed and volume fields format
            // the same rx and tx totals, with the flag set to true for speed and false for volume.
            timeDelayTxtView.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
            downloadSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, true));
            uploadSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, true));
            downloadVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            uploadVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
        }

        // 6: disconnected
        if(state == 6){
            // Resets the views to the idle values whenever the service reports state 6.
            connectImageView.setImageResource(R.drawable.connect);
            btnStateTextView.setText("VPN connect");
            timeDelayTxtView.setText("00:00:00");
            uploadVolume.setText("0 B");
            downloadVolume.setText("0 B");
            uploadSpeed.setText("0 kbit");
            downloadSpeed.setText("0 kbit");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh connector is created on each resume; its onUpdate override routes every service
        // update to updateUI.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                MainActivity.this.updateUI(service);
            }
        };
    }

    @Override
    protected void onPause() {
        // Stops the dialog and unbinds before super.onPause, pairing with the connector created in
        // onResume.
        mConn.stopActiveDialog();
        mConn.unbind();

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        downloadSpeed =findViewById(R.id.downloadSpeed);
        uploadSpeed = findViewById(R.id.uploadSpeed);
        downloadVolume = findViewById(R.id.downloadVolume);
        uploadVolume = findViewById(R.id.uploadVolume);
        connectInfo = findViewById(R.id.connectionInfo);
        connectImageView = findViewById(R.id.connectImgView);
        expireDateTxtView = findViewById(R.id.expireDate);
        servernameTxtView = findViewById(R.id.servername);
        btnStateTextView = findViewById(R.id.connectStateTextView);
        connectspace1 = findViewById(R.id.connectspace1);
        logoImageView = findViewById(R.id.logoImageView);
        locationTxtView = findViewById(R.id.smartlocation);
        timeDelayTxtView = findViewById(R.id.sessiontime);
        daysLeftTxtView = findViewById(R.id.daysleft);
        btn_connectBtnTxtView = findViewById(R.id.btn_connectBtn);
        connectBtn = findViewById(R.id.connectBtn);
        smartlocationCountryTxtView = findViewById(R.id.smartlocationCountry);


        // The image connects by building a profile straight from the selected idserverList entry,
        // without any server request, and any state other than 6 disconnects. The Runnable runs
        // inline on the main thread and is not posted.
        connectImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Runnable() {
                    @Override
                    public void run() {
                        if (mConn.service.getConnectionState() == 6) {
                            btnStateTextView.setText("VPN Connecting...");
                            final String idserver = ((Application) getApplication()).idserverList.get(((Application) getApplication()).currentServerIndex);
                            VpnProfile profile = ProfileManager.create(idserver);
                            startVPN(profile);

                        } else {
                            btnStateTextView.setText("VPN Disconnecting...");
                            mConn.service.stopVPN();
                        }
                    }
                }.run();
            }
        });

        // The text button instead goes through getOCSVpnServer to get a hostname from the server
        // before starting; any state other than 6 disconnects.
        btn_connectBtnTxtView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Runnable() {
                    @Override
                    public void run() {
                        if (mConn.service.getConnectionState() == 6) {
                            btnStateTextView.setText("Connecting...");
                            getOCSVpnServer();

                        } else {
                            btnStateTextView.setText("Disconnecting...");
                            mConn.service.stopVPN();

                        }
                    }
                }.run();
            }
        });


        // Shows values saved by LoginActivity.parseData.
        setExpireDate();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Missing keys fall back to the literal "expired_on" and "1". With days "12", the label reads
     * "12 DAYS LEFT".
     */
    private void setExpireDate(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String expired_on = sp.getString("expired_on", "expired_on");
        final String days = sp.getString("days", "1");
        String newdays = days + " DAYS LEFT";
        expireDateTxtView.setText(expired_on);
        daysLeftTxtView.setText(newdays);
    }

    /**
     * Adds Log Out with id 0, then one entry per server name with ids 1..n and labels numbered
     * from 0, then Exit with id 100. For three servers, the ids are 1, 2 and 3, labelled
     * ServerList 0 to 2, and onOptionsItemSelected maps id 3 back to index 2.
     */
    private void serverSetIcon(){
        if (mOptionsMenu != null) {
            mOptionsMenu.add(1, 0, 0, "Log Out");
            final ArrayList<String> items = ((Application) getApplication()).items;

            for (int i = 0; i < items.size(); i++) {
                mOptionsMenu.add(1, i + 1, i + 1, "ServerList " + i);
            }

            mOptionsMenu.add(1, 100, 100, "Exit");

            for (int i = 0; i < items.size(); i++) {
                // Each server name picks its icon by lowercased drawable name, and "do" is mapped
                // to "dom".
                String iconName = items.get(i).toLowerCase();
                if (iconName.equals("do")) {
                    iconName = "dom";
                }
                //if not available server icon
                try {
                    // getIdentifier returns 0 for a missing drawable and getDrawable then throws,
                    // so the catch sets the R.drawable.de fallback.
                    mOptionsMenu.getItem(i + 1).setIcon(ContextCompat.getDrawable(this, getResources().getIdentifier(iconName, "drawable", getPackageName())));
                } catch (Exception e) {
                    mOptionsMenu.getItem(i + 1).setIcon(ContextCompat.getDrawable(this, R.drawable.de));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_setting, menu);
        mOptionsMenu = menu;

        // Icons in the overflow menu are shown only when the support MenuBuilder is told to show
        // them.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        // Runs after mOptionsMenu is set, since serverSetIcon does nothing while it is null.
        serverSetIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id other than 0 or 100 is treated as a server entry and sets currentServerIndex to
        // the id minus 1, which takes effect on the next connect.
        if (item.getItemId() != 0 && item.getItemId() != 100) {
            ((Application) getApplication()).currentServerIndex = item.getItemId() - 1;
            return true;
        }

        switch (item.getItemId()) {
            // Log Out stops the VPN and finishes this activity.
            case 0:
                btnStateTextView.setText("Disconnecting...");
                mConn.service.stopVPN();
                finish();
                return true;

            // Exit stops the VPN and sends the user to the home screen without finishing this
            // activity.
            case 100:
                btnStateTextView.setText("Disconnecting...");
                mConn.service.stopVPN();
                Intent ex = new Intent(Intent.ACTION_MAIN);
                ex.addCategory(Intent.CATEGORY_HOME);
                ex.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(ex);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
