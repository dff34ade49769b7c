/*
 * Lets the user sign in with a PIN and pick a VPN server before opening MainActivity. On creation
 * it restores a remembered PIN from default SharedPreferences, then posts for the server list,
 * which fills lists held on the Application object and the spinner. Tapping the login text posts
 * the PIN, and parseData checks the JSON reply; on success it saves account details to
 * SharedPreferences and starts MainActivity. The spinner writes the chosen position to
 * Application.currentServerIndex, which MainActivity later uses to pick an entry from the same
 * shared server list. Both requests share one lazily created Volley queue.
 */
package com.velnozo.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity  {

    private Button signInButton;
    private ProgressBar progressBar;
    private EditText username;
    private EditText password;
    private RadioButton rememberPin;
    private Spinner dynamicSpinner;
    /**
     * Mirrors the last spinner position; the copy MainActivity reads is
     * Application.currentServerIndex.
     */
    private Integer dynamicSpinnerPosition;

    private ArrayAdapter<String> adapter;

    private TextView loginTxtView;
    private TextView emailView;
    /**
     * Separate from the Application list of the same name that getOCSVpnServerList fills; that
     * method's local variable shadows this field.
     */
    private List<String> idserverList;
    /**
     * Created by the first request from either loginUser or getOCSVpnServerList and reused
     * afterwards.
     */
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        rememberPin = findViewById(R.id.radioButton);
        username = findViewById(R.id.username1);
        password = findViewById(R.id.password);

        // Clicking the radio button stores rememberPIN as "1", which the block below reads on the
        // next launch to refill the fields.
        rememberPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("rememberPIN", "1");
                editor.commit();

            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String rememberPIN = sp.getString("rememberPIN", "");

        // Only the exact value "1" restores the saved credentials; an absent key reads as empty
        // and leaves the fields blank. usernameOC and passwordOC are written by parseData after a
        // successful login.
        if(rememberPIN.equals("1")){
            rememberPin.setChecked(true);
            String user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("usernameOC", "");
            String pass = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("passwordOC", "");
            username.setText(user);
            password.setText(pass);

        }else{
            rememberPin.setChecked(false);
        }

        idserverList = new ArrayList<>();
        signInButton = findViewById(R.id.Login);
        loginTxtView = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        // Sign-in is driven by the loginTxtView text, while the button stays disabled.
        signInButton.setEnabled(false);
        loginTxtView.setEnabled(true);
        loginTxtView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the PIN field is checked for emptiness; the progress bar shown here is
                // hidden by either listener in loginUser.
                if(password.getText().toString().isEmpty()){
                    showToast("Fill in the blanks!");
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    attemptLogin();
                }
            }
        });

        dynamicSpinner = findViewById(R.id.dynamic_spinner);
        dynamicSpinnerPosition = 0;

        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position goes to the shared Application so MainActivity can pick the same
                // server. For example, choosing the third entry sets index 2, and MainActivity
                // then reads idserverList.get(2), the ip of the third object in the server list
                // reply.
                dynamicSpinnerPosition = position;
                ((Application) getApplication()).currentServerIndex = position;
                Log.v("item", (String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Started after the spinner listener is set, so the adapter installed by the reply reports
        // its selections to that listener.
        getOCSVpnServerList();
    }



    private void attemptLogin(){
        loginUser();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    private void showToast(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Posts the trimmed PIN as the password form field. The success listener passes the raw body
     * to parseData, the error listener shows the Volley error, and both hide the progress bar.
     */
    private void loginUser(){
        final String username =this.username.getText().toString().trim();
        final String password=this.password.getText().toString().trim();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://vpn.example/apps.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseData(response);
                        progressBar.setVisibility(View.GONE);
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LoginActivity.this,error.toString(),Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);

                    }
                }) {

            @Override
            protected Map<String, String> getParams(){
                Map<String,String> map = new HashMap<>();
                map.put("password",password);
                return map;
            }
        };

        // The timeout is 50000 ms, and retry rethrows the error, so Volley makes no second attempt
        // and the request fails on the first timeout or error.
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

        // The queue is created lazily and shared with getOCSVpnServerList.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(stringRequest);

    }

    /**
     * Expects a JSON object with api_status. A value of "0" shows its message, and any other value
     * requires username, expired_on and days. On a JSON error, such as a missing key or a body
     * that is not an object, the exception text is shown as a toast.
     */
    public void parseData(String token) {
        token = token.trim();

        try{
            JSONObject jsonObject = new JSONObject(token);
            String apistauts = jsonObject.getString("api_status");

            if(apistauts.equals("0")){
                String messageerr =jsonObject.getString("message");
                showToast(messageerr);
            }else{

                String username=jsonObject.getString("username");
                // The PIN saved later comes from the input field, not from the response.
                String password=this.password.getText().toString();
                String expired_on=jsonObject.getString("expired_on");
                String days=jsonObject.getString("days");

                // An empty username in a reply with a non-zero status is treated as a wrong PIN.
                if(username.isEmpty()){
                    showToast("Please input the correct PINCODE!");
                }else{
                    // days must be an integer string. For example, "-3" shows the expired toast,
                    // while "0" or "12" goes on to save the details and open MainActivity.
                    int intDays = Integer.valueOf(days);
                    if(intDays < 0){
                        showToast("Your account was expired!");
                    }else{

                        if(this.password.getText().toString().equals(password)){
                            progressBar.setVisibility(View.GONE);
                            Intent intent = new Intent(this, MainActivity.class);
                            // NEW_TASK with CLEAR_TOP opens MainActivity and closes any activities
                            // above an existing instance of it in its task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Saves what MainActivity.setExpireDate shows (expired_on, days) and
                            // what onCreate restores when remember is set. idserver is reset to
                            // empty until MainActivity.getOCSVpnServer stores the chosen server.
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("expired_on", expired_on);
                            editor.putString("usernameOC",username);
                            editor.putString("days",days);
                            editor.putString("passwordOC",password);
                            editor.putString("idserver","");
                            // commit writes synchronously, so the values are in place before
                            // MainActivity reads them in onCreate.
                            editor.commit();
                            startActivity(intent);

                        }else{
                            showToast("Please input the correct PINCODE!");
                        }
                    }
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
            showToast(e.toString());
        }
    }

    /**
     * Fills the Application's shared items (names) and idserverList (ips) from a JSON array of
     * objects with name and ip. The two lists are index-aligned, so spinner position i matches ip
     * i.
     */
    private void getOCSVpnServerList(){
        final ArrayList<String> items = ((Application) getApplication()).items;
        final List<String> idserverList = ((Application) getApplication()).idserverList;
        // Both lists are emptied before the request, so they stay empty if the request fails or
        // the reply is not an array.
        items.clear();
        idserverList.clear();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://vpn.example/serverinfo.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is compared with a JSON string literal, quotes included, and
                        // only an exact match takes this branch.
                        if(response.equals("\"no available vpn server\"")){
                            Toast.makeText(LoginActivity.this,response,Toast.LENGTH_LONG).show();
                        }else{
                            try {
                                JSONArray res = new JSONArray(response);
                                // Cleared again so the lists hold only this reply's entries.
                                items.clear();
                                idserverList.clear();
                                for(int i = 0; i < res.length(); i++){
                                    JSONObject jsonObject = res.getJSONObject(i);
                                    items.add(jsonObject.getString("name"));
                                    idserverList.add(jsonObject.getString("ip"));
                                }

                                // The adapter wraps the shared items list, so spinner positions
                                // follow the same order as idserverList.
                                adapter = new ArrayAdapter<String>(LoginActivity.this,
                                        R.layout.simple_spinner_item, items);
                                dynamicSpinner.setAdapter(adapter);
                                loginTxtView.setEnabled(true);
                            } catch (JSONException e) {
                                // A malformed entry stops the loop; the lists keep the entries
                                // parsed so far, and no adapter is set.
                                e.printStackTrace();
                            }
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LoginActivity.this,error.toString(),Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams(){
                // No form fields are sent with this request.
                Map<String,String> map = new HashMap<>();
                return map;
            }
        };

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

}
