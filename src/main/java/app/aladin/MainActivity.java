/*
 * Runs the VPN client's main screen. At creation it stores a device identifier and a network
 * address in PropertiesSession and builds a one-entry fallback server list. It then fetches an
 * encrypted server list from the configured endpoints, trying them from last to first until one
 * answers. The Connect button picks a random server from serverListArray, sends a validation
 * request, and starts the VPN through GrantPermissionsActivity. A VPNConnector created in
 * onStart/onResume passes service updates to updateUI, which switches between the input and
 * connected forms. SharedPreferences hold the shared state: endpoint countdowns, the backup list,
 * the current server URL and the durationCheckWithVPN flag that gates delayed retries.
 */
package app.aladin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.aladin.api.GrantPermissionsActivity;
import app.aladin.core.OpenVpnService;
import app.aladin.core.ProfileManager;
import app.aladin.core.VPNConnector;
import app.aladin.serverDialog.model.ServerListModel;

import butterknife.ButterKnife;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Also serves as a Retrofit callback for string responses: a failed call, an unsuccessful response
 * or an empty body shows an error dialog and sets the status text to "Dialing failed".
 */
public class MainActivity extends AppCompatActivity implements retrofit2.Callback<String> {
    public static final String TAG = "OpenConnect";
    /**
     * Holds the VPN username; the whitespace filter set in onCreate and the ShowHidePass masking
     * toggle both act on this field.
     */
    private EditText txtPin;

    private Toast mToastToShow;


    private SharedPreferences prefs;



    /**
     * When the model already begins with the manufacturer, only the model is capitalized.
     * Otherwise the two are joined. For example, manufacturer "samsung" with model "SM-G950F"
     * fails the case-sensitive startsWith and gives "Samsung SM-G950F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    // Upper-cases the first letter of every word
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : s.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }





    private TextView txtInfo;
    private TextView uptime;
    private TextView txInfo;
    private TextView rxInfo;
    private Button buttonLogin;
    private LinearLayout connectForm;
    private LinearLayout inputForm;
    private RelativeLayout mainLayout;
    private TextInputEditText txtServer;
    private VPNConnector mConn;
    private ActionBar mBar;
    private boolean mTabsActive;
    /**
     * Written to the saved-instance bundle under "active_tab" in onSaveInstanceState.
     */
    private int mLastTab;
    private ImageView moreMenu;

    /**
     * Replaced wholesale by serverListInitial. An empty list makes the Connect button reject the
     * attempt with the "Incorrect user or password" toast.
     */
    ArrayList<ServerListModel> serverListArray = new ArrayList<>();
    private TextView contentDuration;
    private ConfigAPI configAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        configAPI = new ConfigAPI();
//        Server Random Call
        serverListEncryptDefault = defaultServerRand(configAPI.getDefaultServer());
        // Both identifiers must be in PropertiesSession before the requests below, since every
        // request sends them as headers. The permission prompt is asynchronous, so on a first run
        // the IMEI path may fall back to another identifier.
        getUniqueIMEIId(this);
        getWifiMacAddress();

        buttonLogin = findViewById(R.id.buttonLogin);
        mainLayout = findViewById(R.id.mainLayout);
        txtPin = findViewById(R.id.txtPin);
        inputForm = findViewById(R.id.inputForm);
        connectForm = findViewById(R.id.connectForm);
        uptime = findViewById(R.id.uptime);
        txInfo = findViewById(R.id.tx);
        rxInfo = findViewById(R.id.rx);
        moreMenu = findViewById(R.id.moreMenu);
        moreMenu.setOnClickListener(v -> showPopupMenu(v, true, R.style.AppTheme));


        // If any character in the inserted range is whitespace, returning "" drops the whole
        // insertion; returning null accepts it unchanged. For example, pasting "ab c" inserts
        // nothing, while "abc" goes through.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        txtPin.setFilters(new InputFilter[]{filter});

        contentDuration = findViewById(R.id.contentDuration);
        txtInfo = findViewById(R.id.txtStatus);


//        Duration
        if(PropertiesSession.getUserExpiryDate().equals(""))
        {
            contentDuration.setText(PropertiesSession.getUserExpiryDate());
        }
        // Rewrites the stored URL with itself, or seeds it with endpoint index 3 when absent, so
        // serverEndpoints needs at least four entries.
        prefs.edit().putString("CURRENT_SERVER_URL",prefs.getString("CURRENT_SERVER_URL",configAPI.serverEndpoints[3])).commit();
        // Resets the countdown to the endpoint count, so multipleServerChecks starts at the last
        // endpoint. With five endpoints it first decrements to 4 and queries serverEndpoints[4].
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length).commit();
        multipleServerChecks();
        // The connected-VPN refresh runs only when a tun0 interface is up. Its own countdown key
        // is not reset here, so it continues from whatever value was stored last.
        if(checkVPNConnection())
        {
            multipleServerChecksForVPNConnected();
        }





//        Server List Initial
        serverListInitial(prefs.getString("SERVER_LIST_BACKUP",serverListEncryptDefault),false,1);


//        VPN configuration
        String userName = PropertiesSession.getUserName();
        if(userName != null)
        {
            txtPin.setText(userName);
        }



        // Checks run in this order: network available, device identifier present, server list
        // non-empty, username well formed. Only then does the click toggle between connecting and
        // disconnecting, based on the service's current state.
        buttonLogin.setOnClickListener(view -> {

            if(isNetworkAvailable(getApplicationContext())==false)
            {
                Toast.makeText(this, "internet connection is not available", Toast.LENGTH_LONG).show();
            }else{
                if(PropertiesSession.getImeiUniqueId() == null)
                {
                    Toast.makeText(this, "Device is not supported or permission denied", Toast.LENGTH_LONG).show();
                }else{


                    String username = txtPin.getText().toString();
                    PropertiesSession.setUserName(username);

                    if(serverListArray.size() > 0) {

                        // Each connect picks a uniformly random server from the current list,
                        // independent of the selected_ip stored by multipleServerChecks.
                        Random rand = new Random();
                        int n = rand.nextInt(serverListArray.size());
                        String serverIp = serverListArray.get(n).getmIp();
                        if(username.contains(" ") || username.isEmpty()){
                            Toast.makeText(this, "Incorrect user or password", Toast.LENGTH_LONG).show();
                            txtInfo.setText("");
                        }else{
                            try {
                                // mConn is null between onPause and onResume, and its service may
                                // not be bound yet; the resulting exception is caught below and
                                // reported as "VPN service is not ready".
                                if (mConn.service.getConnectionState() == OpenVpnService.STATE_DISCONNECTED) {

                                    // Setting this flag lets retryLater re-send the validation and
                                    // duration requests; clearing it on disconnect stops any
                                    // pending retries.
                                    prefs.edit().putBoolean("durationCheckWithVPN",true).commit();
                                    txtInfo.setText("prepared");

                                    String password = "Accept";
                                    Application.User = username;
                                    Application.Pass = password;
                                    // Validation is asynchronous and does not gate the VPN start
                                    // that follows; a negative answer only shows the server's
                                    // message as a toast.
                                    userValidation(username,password);
                                    handleNewVPNEntry(serverIp);
                                } else{
                                    prefs.edit().putBoolean("durationCheckWithVPN",false).commit();
                                    //                      DISCONNECT VPN
                                    mConn.service.stopVPN();
                                }
                            }catch(Exception e)
                            {
                                Log.i(TAG, "onCreate: null Exception");
                                Toast.makeText(this, "VPN service is not ready. Please try again.", Toast.LENGTH_LONG).show();
                            }


                        }


                    }else{

                        Toast.makeText(this, "Incorrect user or password", Toast.LENGTH_LONG).show();

                    }



                }

            }
        });




    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("active_tab", mLastTab);
    }


    /**
     * Flips the PIN field between masked and plain text by comparing its transformation with the
     * shared PasswordTransformationMethod instance, and swaps the button icon to match. Views
     * other than show_pass_btn are ignored.
     */
    public void ShowHidePass(View view){
        if(view.getId()==R.id.show_pass_btn){
            if(txtPin.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                ((ImageView)(view)).setImageResource(R.drawable.hide_password);
                txtPin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else{
                ((ImageView)(view)).setImageResource(R.drawable.show_password);
                txtPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }


    }



    /**
     * Last state drawn by updateUI. It starts as DISCONNECTED, so a first update in that state
     * changes no views and the layout's initial visibility stays.
     */
    private int mConnectionState = OpenVpnService.STATE_DISCONNECTED;

    /**
     * Called on every service update. Traffic and uptime are redrawn on each call while connected,
     * but text and form visibility change only when the state differs from mConnectionState.
     */
    private void updateUI(OpenVpnService service) {

        int connectionState = service.getConnectionState();

        // The server message is toasted on every update for as long as the service keeps it
        // non-null.
        if(service.responseVPNServerString != null)
        {
            Toast.makeText(this, service.responseVPNServerString, Toast.LENGTH_LONG).show();
        }


        service.startActiveDialog(this);

        if(connectionState == OpenVpnService.STATE_CONNECTED)
        {
            // Each line shows the delta since the last update first and the running total second,
            // both taken from mConn's stats.
            writeStatusField(txInfo, R.string.tx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));

            writeStatusField(rxInfo, R.string.rx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));

            writeStatusField(uptime, R.string.uptime, OpenVpnService.formatElapsedTime(service.startTime.getTime()));
        }



//        Update UI
        if (mConnectionState != connectionState) {
            if (connectionState == OpenVpnService.STATE_DISCONNECTED) {

                prefs.edit().putBoolean("durationCheckWithVPN",false).commit();
                txtInfo.setText("Disconnected");
                buttonLogin.setText("Connect");
                inputForm.setVisibility(View.VISIBLE);
                connectForm.setVisibility(View.GONE);


            }
            else if (connectionState == OpenVpnService.STATE_CONNECTED)
            {
                // Reaching CONNECTED triggers the expiry lookup with the same fixed password used
                // at connect time.
                userDuration(txtPin.getText().toString(),"Accept");

                prefs.edit().putString("server_error_message",null).commit();

                txtInfo.setText("Connected");
                buttonLogin.setText("Disconnect");
                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                inputForm.setVisibility(View.GONE);
                connectForm.setVisibility(View.VISIBLE);

            }

            else if (connectionState == OpenVpnService.STATE_AUTHENTICATING)
            {

                txtInfo.setText("Authenticating");

                inputForm.setVisibility(View.VISIBLE);
                connectForm.setVisibility(View.GONE);

            }
            else if (connectionState == OpenVpnService.STATE_AUTHENTICATED)
            {

                txtInfo.setText("Authenticated");

                inputForm.setVisibility(View.VISIBLE);
                connectForm.setVisibility(View.GONE);

            }
            else if (connectionState == OpenVpnService.STATE_CONNECTING)
            {

                txtInfo.setText("Connecting");


                inputForm.setVisibility(View.VISIBLE);
                connectForm.setVisibility(View.GONE);
            }

            mConnectionState = connectionState;


        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onStart always creates a connector, so this only builds one when returning from a pause
        // without a stop, after onPause has set mConn to null.
        if (mConn == null) mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };


//        CHECKING NETWORK CHANGING
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, so the receiver is never
        // registered twice.
        registerReceiver(networkChangeReceiver, filter);
    }
    @Override
    protected void onStart() {
        super.onStart();
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
    }
    @Override
    protected void onPause() {
        // Stops the dialog and unbinds before dropping the reference. The null reference is what
        // lets onResume know it must rebuild the connector.
        mConn.stopActiveDialog();
        mConn.unbind();
        mConn = null;
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }






    /**
     * Only the failure path acts; a successful, non-empty body is just logged.
     */
    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        Log.d(TAG, "onResponse: " + response.body());
        if (!response.isSuccessful() || TextUtils.isEmpty(response.body())) {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            txtInfo.setText("Dialing failed");
            onError("Response error. Please try again.");
            return;
        }
    }
    @Override
    public void onFailure(Call<String> call, Throwable t) {
        onError("Network error. Please try again. " + t.getMessage());
        txtInfo.setText("Dialing failed");

    }
    /**
     * Shows a plain error dialog with the message and no buttons of its own, so it is dismissed by
     * the usual back or outside touch.
     */
    private void onError(String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(msg).setTitle("Error");
        dialogBuilder.create().show();
    }

    private void onSuccessAlert(String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(msg).setTitle("Success");
        dialogBuilder.create().show();
    }






    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {



        }
    };






    public void handleNewVPNEntry(String ipServer) {

        String inputName = ipServer.replaceAll("\\s","");
        if (!inputName.equals("")) {
            for (VpnProfile p : ProfileManager.getProfiles())
                if (p.mName.equals(inputName)) {
                    startVPN(p);
                    return;
                }

            startVPN(ProfileManager.create(inputName));
        }

    }




    /**
     * Passes the profile's UUID under "<package name>.UUID" to GrantPermissionsActivity, which
     * handles starting the VPN from there.
     */
    private void startVPN(VpnProfile p) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", p.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }




    /**
     * The countdown is stored before the request, so each failure callback's recursive call reads
     * the already-decremented value. With three endpoints: stored 3 gives 2, then 1, then 0, then
     * -1, which resets the counter to 3 and sends nothing more.
     */
    public void multipleServerChecks(){
        Log.i(TAG, "multipleServerChecks: ");
        int count = prefs.getInt("DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length) - 1;
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",count).commit();


        if (count < 0)
        {
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length).commit();
        }else{

            try {
                AsyncHttpClient client = new AsyncHttpClient();
                // Every panel request carries the API key, the Firebase token, the MAC or IP
                // stored in PropertiesSession, the device identifier and the reseller id.
                client.addHeader ("token",configAPI.API_KEY);

                client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
                client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
                client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
                client.addHeader("device_reseller_id", configAPI.resellerID);

                RequestParams params = new RequestParams();
                // Built as endpoint + API_VERSION + "/" + serverList; the same base without the
                // list path is kept as the current server URL if this endpoint answers.
                String link = configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/"+configAPI.serverList;
                String currentServerLink = configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/";

                client.get(link,params,new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Moves on to the next lower endpoint; the recursion ends once the counter
                        // goes below zero.
                        multipleServerChecks();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        // Records the base URL of the endpoint that answered, then rebuilds
                        // serverListArray from the response.
                        prefs.edit().putString("CURRENT_SERVER_URL",currentServerLink).commit();
                        serverListInitial(response,false,2);


                        // The backup is replaced only when the response decrypts, parses and holds
                        // at least one server, so an empty or unreadable answer never overwrites a
                        // usable backup.
                        try {
                            McryptData mcryptData = new McryptData(configAPI.SECRET_KEY);
                            String decryptedData = mcryptData.decrypt(response);
                            JSONObject mainJSONObject = new JSONObject(decryptedData);
                            int serverCount = mainJSONObject.getJSONArray("data").length();
                            if(serverCount > 0)
                            {
                                prefs.edit().putString("SERVER_LIST_BACKUP",response).commit();
                            }

                        }catch (Exception e)
                        {

                        }


                        // Stores a random server's ip, country and label as the current selection.
                        // An empty list makes nextInt throw, which is caught, and the previous
                        // selection stays.
                        try {
                            Random rand = new Random();
                            int n = rand.nextInt(serverListArray.size());
                            prefs.edit().putString("selected_ip",serverListArray.get(n).getmIp()).commit();

                            prefs.edit().putString("selected_img",serverListArray.get(n).getmCountry()).commit();
                            prefs.edit().putString("selected_label",serverListArray.get(n).getmLabel()).commit();
                        }catch (Exception e)
                        {

                        }


                    }
                });
            }catch (Exception e){
                Log.i(TAG, "multipleServerChecks: no server available");
            }
        }


    }

    /**
     * Walks the endpoints with its own countdown key, like multipleServerChecks. On success it
     * only refreshes SERVER_LIST_BACKUP; serverListArray and CURRENT_SERVER_URL are left as they
     * are.
     */
    public void multipleServerChecksForVPNConnected(){
        int count = prefs.getInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length) - 1;
        prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT",count).commit();
        if (count < 0)
        {
            prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT",configAPI.serverEndpoints.length).commit();
        }else{

            try {
                AsyncHttpClient client = new AsyncHttpClient();
                client.addHeader ("token",configAPI.API_KEY);
                client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
                client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
                client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
                client.addHeader("device_reseller_id", configAPI.resellerID);

                RequestParams params = new RequestParams();
                String link = configAPI.serverEndpoints[count]+configAPI.API_VERSION+"/"+configAPI.serverList;

                client.get(link,params,new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        multipleServerChecksForVPNConnected();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        try {
                            McryptData mcryptData = new McryptData(configAPI.SECRET_KEY);
                            String decryptedData = mcryptData.decrypt(response);
                            JSONObject mainJSONObject = new JSONObject(decryptedData);
                            int serverCount = mainJSONObject.getJSONArray("data").length();
                            if(serverCount > 0)
                            {
                                prefs.edit().putString("SERVER_LIST_BACKUP",response).commit();
                            }

                        }catch (Exception e)
                        {
                            Log.i(TAG, "serverListInitial: " + e.getMessage());
                        }


                    }
                });


            }catch (Exception e){

            }


        }


    }





    /**
     * Asks a random endpoint for the remaining duration. Timeouts are three seconds and the
     * client's own retries are set to zero; repeats come only from retryLater, and only while
     * durationCheckWithVPN is true.
     */
    public void userDuration(String vpnUsername,String vpnPassword){
        Random rand = new Random();
        int n = rand.nextInt(configAPI.serverEndpoints.length);

        String link = configAPI.serverEndpoints[n] +"/"+ configAPI.API_VERSION+"/";

        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader ("token",configAPI.API_KEY);
            client.setTimeout(3000);
            client.setConnectTimeout(3000);
            client.setMaxRetriesAndTimeout(0,3000);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);
            RequestParams params = new RequestParams();

            // The path is the duration route followed by the URL-encoded username and password,
            // separated by "/"; for example, "a b" is sent as "a%20b".
            client.get(link+ configAPI.duration +Uri.encode(vpnUsername)+"/"+Uri.encode(vpnPassword),params,new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    retryLater(() -> userDuration(vpnUsername,vpnPassword));
                    Log.i(TAG, "userDuration onFailure: "+responseString);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {

                    if(response!=null){
                        try {
                            JSONObject mainJSONObject = new JSONObject(response);
                            JSONObject dataObject = mainJSONObject.getJSONArray("data").getJSONObject(0);
                            String duration = dataObject.getString("duration");
                            // A duration starting with '-' is ignored, so the previously stored
                            // expiry stays on screen.
                            if(duration.charAt(0) == '-')
                            {

                            }else{
                                // Stores the duration in PropertiesSession, where onCreate and
                                // updateUI also read it, and shows it at once.
                                PropertiesSession.setUserExpiryDate(duration);
                                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                            }

                        } catch (JSONException e) {

                            retryLater(() -> userDuration(vpnUsername,vpnPassword));
                        }
                    }else{

                        retryLater(() -> userDuration(vpnUsername,vpnPassword));
                    }
                }
            });


        }catch (Exception e){

        }


    }

    // Asks the panel again after a pause, if the user still wants the VPN on by then.
    private void retryLater(Runnable request){
        txtInfo.postDelayed(() -> {
            if (prefs.getBoolean("durationCheckWithVPN",false)) request.run();
        }, 3000);
    }

    /**
     * Picks a random endpoint for each attempt. A "status" of "true", in any case, is accepted
     * silently; any other value shows the accompanying "message". Network failures retry through
     * retryLater, while JSON errors are only logged.
     */
    public void userValidation(String vpnUsername,String vpnPassword){
        Random rand = new Random();
        int n = rand.nextInt(configAPI.serverEndpoints.length);

        String link = configAPI.serverEndpoints[n] +"/"+ configAPI.API_VERSION+"/";

        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader ("token",configAPI.API_KEY);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);
            RequestParams params = new RequestParams();

            client.get(link+ configAPI.userValidity +Uri.encode(vpnUsername)+"/"+Uri.encode(vpnPassword),params,new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    retryLater(() -> userValidation(vpnUsername,vpnPassword));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {

                    if(response!=null){
                        try {
                            JSONObject mainJSONObject = new JSONObject(response);
                            JSONObject dataObject = mainJSONObject.getJSONArray("data").getJSONObject(0);
                            String validStatus = dataObject.getString("status");
                            if(validStatus.equalsIgnoreCase("true")){

                            }else{
                                String messageStatus = dataObject.getString("message");
                                Toast.makeText(MainActivity.this, messageStatus, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {

                            Log.i(TAG, "JSONException: vpnConnectProcess"+ e.getMessage());
                        }
                    }
                }
            });


        }catch (Exception e){ }
    }

        //    Initial Server List
    private void serverListInitial(String response,boolean demo,int iSTartService){


        try {
            McryptData mcryptData = new McryptData(configAPI.SECRET_KEY);
            String decryptedData = mcryptData.decrypt(response);
            JSONObject mainJSONObject = new JSONObject(decryptedData);
            JSONArray jsonArray = mainJSONObject.getJSONArray("data");

            serverListArray = new ArrayList<ServerListModel>();

            if(jsonArray.length() > 0){
                for (int i = 0; i < jsonArray.length(); i++){
                    final JSONObject json = jsonArray.getJSONObject(i);


                    serverListArray.add(new ServerListModel(
                            json.getInt("id"),
                            json.getString("ip"),
                            json.getString("label"),
                            null,
                            null,
                            json.getString("country").toLowerCase()
                    ));
                }
            }

        }catch (Exception e) {
            Log.i(TAG, "serverListInitial: " + e.getMessage());
        }





    }






    private boolean serverCheckValidUser = false;

    public String serverListEncryptDefault = null;



    /**
     * Decrypts the list, keeps one random entry wrapped as {"data":[entry]}, and encrypts that
     * again. With four entries and random index 2, only the third entry survives. On a
     * JSONException the input is returned unchanged.
     */
    public String defaultServerRand(String serverData){
        McryptData mcryptData = new McryptData(configAPI.SECRET_KEY);
        String decryptedData = mcryptData.decrypt(serverData);
        String encryptedData=serverData;
        try {
            JSONObject mainJSONObject = new JSONObject(decryptedData);
            JSONArray jsonArray = mainJSONObject.getJSONArray("data");

            int maxValue = jsonArray.length();
            int idForSelection = new Random().nextInt(maxValue);
            JSONObject jsonObject = jsonArray.getJSONObject(idForSelection);
            jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            mainJSONObject = new JSONObject();
            mainJSONObject.put("data",jsonArray);

            encryptedData = mcryptData.encrypt(mainJSONObject.toString());
        } catch (JSONException e) {
        }


        return encryptedData;


    }


    /**
     * Opens the system VPN settings screen in a new task.
     */
    private void pptpAction(){
        Intent intent = new Intent(android.provider.Settings.ACTION_VPN_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }



//        Dialog for exit application
    private void exitApplication(){
        String appName = getString(R.string.app);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit "+appName+" ?");
        // On API 16–20 the task's activities are finished with finishAffinity; on 21 and above the
        // task is also removed from recents. System.exit(0) then ends the process in every case.
        builder.setMessage("Click yes to exit!").setCancelable(false).setPositiveButton("Yes", (dialog, which)->{
            // if this button is clicked, close
            // current activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                finishAffinity();
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                finishAndRemoveTask();
            }
            System.exit(0);

        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }




    /**
     * Uses the active NetworkInfo; no active network, or one that is not connected, counts as
     * unavailable.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }





    //    MAC
    public String getWifiMacAddress()
    {    if( Utils.getMACAddress("wlan0") !=null)
    {
        PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("wlan0"));
        return  PropertiesSession.getMacAddressNetWifi();
    }
    else if( Utils.getMACAddress("eth0")!=null)
    {
        PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("eth0"));
        return  PropertiesSession.getMacAddressNetWifi();
    }
    else if(Utils.getIPAddress(true)!=null)
    {
        PropertiesSession.setMacAddressNetWifi(Utils.getIPAddress(true));
        return  PropertiesSession.getMacAddressNetWifi();
    }
    else if(Utils.getIPAddress(false)!=null)
    {
        PropertiesSession.setMacAddressNetWifi(Utils.getIPAddress(false));
        return  PropertiesSession.getMacAddressNetWifi();
    }
    else
    {
        return "MAC_NOT_ALLOWED";
    }

    }

//        IMEI
    private String imeiNumber = null;
    /**
     * Tries getImei on API 26+ and getDeviceId below, then Build.SERIAL if the result is empty.
     * Any exception, such as a missing READ_PHONE_STATE grant while the asynchronous prompt is
     * still pending, switches to ANDROID_ID. An empty result is turned into null and not stored,
     * so the Connect button's null check then blocks connecting.
     */
    public String getUniqueIMEIId(Context context) {
        try{
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imeiNumber = telephonyManager.getImei();
            } else{
                imeiNumber = telephonyManager.getDeviceId();
            }
            if (imeiNumber == null || imeiNumber.isEmpty()) {
                imeiNumber = Build.SERIAL;
            }
        }catch (Exception e){
            imeiNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if(imeiNumber == null || imeiNumber.isEmpty()){
            imeiNumber = null;
        }else{
            PropertiesSession.setImeiUniqueId(imeiNumber);

        }
        return imeiNumber;
    }



    //    VPN is considered active when a tun0 interface is up
    private boolean checkVPNConnection() {
        // Any exception while listing interfaces counts as not connected; only an interface that
        // is up and named exactly "tun0" counts as connected.
        List<String> interfaceNames = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    interfaceNames.add(networkInterface.getName());
                }
            }
        } catch (Exception e) {
            return false;
        }
        return interfaceNames.contains("tun0");
    }



    /**
     * Renders content as HTML into the view, which must be a TextView or the cast throws.
     */
    private void writeStatusField(View view,  int id, String content) {
        TextView tv = (TextView) view;
        Spanned text = Html.fromHtml(content);
        tv.setText(text);
    }

    //    custom popup menu with icon
    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View v, boolean forceShowIcon, int theme) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, theme);
        PopupMenu popup = new PopupMenu(wrapper, v);

        if (forceShowIcon) {

            try {
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Method m = menuPopupHelper.getClass().getMethod("setForceShowIcon", boolean.class);
                        m.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        popup.getMenuInflater().inflate(R.menu.menu_setting, popup.getMenu());
        // Opens the system VPN settings or the exit dialog. Returning true marks every click as
        // handled.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.pptpSetting:
                    pptpAction();
                    break;
                case R.id.menuExit:
                    exitApplication();
                    break;
            }
            return true;
        });
        popup.show();
    }
}
