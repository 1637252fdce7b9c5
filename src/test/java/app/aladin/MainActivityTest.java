/*
 * Tests MainActivity end to end through Host. Each test gets a fresh Host from setUp(), acts with
 * the same text commands a user session uses, and waits in real time with waitFor(). tearDown()
 * stops any VPN session so that its worker thread does not outlive the test. The assertions read
 * the screen, toasts, dialogs, preferences, the profile store and the service state.
 */
package app.aladin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.aladin.core.ProfileManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The two servers the panel lists; the app must pick one of these.
     */
    private static final List<String> PANEL_SERVERS = Arrays.asList("localhost:8766", "localhost:8767");

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.service.stopVPN();
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest dialog is still showing, so a dismissed dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void connect(String pin) throws Exception {
        // Each command pumps 300 ms, so the login click sees the typed PIN.
        host.run("type txtPin " + pin);
        host.run("click buttonLogin");
    }

    @Test
    public void startKeepsThePanelsServerListAndPicksOneOfItsServers() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        // Waits up to 10 s for selected_ip, after which the kept list and the URL are expected to
        // be there too.
        assertTrue(host.waitFor(() -> prefs.contains("selected_ip"), 10));
        ConfigAPI config = new ConfigAPI();
        // The backup is stored under the same key as the panel list, so decrypting it with
        // ConfigAPI's key must give JSON with a data array.
        JSONArray kept = new JSONObject(new McryptData(config.SECRET_KEY).decrypt(prefs.getString("SERVER_LIST_BACKUP", null))).getJSONArray("data");
        assertEquals(2, kept.length());
        assertEquals("localhost:8767", kept.getJSONObject(1).getString("ip"));
        assertTrue(PANEL_SERVERS.contains(prefs.getString("selected_ip", null)));
        // The URL in use must be the last endpoint plus the API version and a slash, that endpoint
        // being the first one tried.
        assertEquals(config.serverEndpoints[3] + config.API_VERSION + "/", prefs.getString("CURRENT_SERVER_URL", null));
    }

    @Test
    public void connectShowsConnectedWithDurationRatesAndUptime() throws Exception {
        connect("1234");
        // Both the status and the account duration must be in place before the checks.
        assertTrue(host.waitFor(() -> host.text("txtStatus").equals("Connected") && host.text("contentDuration").endsWith("days"), 10));
        // 1.5 s more lets at least one per-second update run and the uptime pass one second.
        host.run("wait 1.5");
        assertEquals(View.VISIBLE, host.view("connectForm").getVisibility());
        assertEquals(View.GONE, host.view("inputForm").getVisibility());
        assertTrue(host.text("contentDuration").matches("\\d+ days"));
        // Sent bytes may total zero, but the received total must be nonzero.
        assertTrue(host.text("tx").matches("[\\d.]+ [kM]?bit/s, [\\d.]+ (Ki)?B in all"));
        assertTrue(host.text("rx").matches("[\\d.]+ [kM]?bit/s, [1-9][\\d.]* (Ki)?B in all"));
        // Uptime must be between 1 and 9 seconds.
        assertTrue(host.text("uptime").matches("00:0[1-9]"));
        // Exactly one binding means no second connector was bound.
        assertEquals(1, shadowOf(host.activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void aFailingPanelIsAskedAgainOnlyAfterAPauseAndWhileTheVpnIsWanted() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free port; every request is counted and answered with 500 and no body
        // (-1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // configAPI is private in MainActivity, so reflection reaches it; filling the array in
        // place redirects every endpoint the activity will try.
        Field config = MainActivity.class.getDeclaredField("configAPI");
        config.setAccessible(true);
        Arrays.fill(((ConfigAPI) config.get(host.activity)).serverEndpoints, "http://localhost:" + failing.getAddress().getPort() + "/");

        connect("1234");
        assertTrue(host.waitFor(() -> host.text("txtStatus").equals("Connected"), 10));
        host.run("wait 1");
        // Two requests within the first connected second, and two more after three further
        // seconds.
        assertEquals(2, asked.get());
        host.run("wait 3");
        assertEquals(4, asked.get());
        // Clicking again disconnects, and four seconds with no new request show that asking stops
        // once the VPN is no longer wanted.
        host.run("click buttonLogin");
        host.run("wait 4");
        assertEquals(4, asked.get());
        failing.stop(0);
    }

    @Test
    public void refusedOrMistypedPinsAndNoNetworkDoNotConnect() throws Exception {
        // 5678 is a PIN the gateway refuses; its reason appears both as a toast and, with a
        // prefix, in the dialog.
        connect("5678");
        assertTrue(host.waitFor(() -> dialog() != null && ShadowToast.showedToast("Your account has expired"), 10));
        assertEquals("Refused by the gateway: Your account has expired", shadowOf(dialog()).getMessage().toString());
        assertEquals("Disconnected", host.text("txtStatus"));
        // Closes the dialog before the next attempt.
        host.run("dialog ok");

        // A PIN with a space is rejected before any connect: the field is cleared and a toast is
        // shown.
        connect("12 34");
        assertEquals("", host.text("txtPin"));
        assertEquals("Incorrect user or password", ShadowToast.getTextOfLatestToast());

        // With no active network, connect stops with a toast and leaves the service at 6,
        // STATE_DISCONNECTED.
        shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        connect("1234");
        assertEquals("internet connection is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(6, host.service.getConnectionState());
    }

    @Test
    public void tappingAgainDisconnects() throws Exception {
        connect("1234");
        assertTrue(host.waitFor(() -> host.text("txtStatus").equals("Connected"), 10));
        // A second click of the same button stops the session and brings back the login form.
        host.run("click buttonLogin");
        assertTrue(host.waitFor(() -> host.text("txtStatus").equals("Disconnected"), 5));
        assertEquals(View.VISIBLE, host.view("inputForm").getVisibility());
        assertEquals(View.GONE, host.view("connectForm").getVisibility());
        assertEquals("Connect", host.text("buttonLogin"));
    }

    @Test
    public void aServerUsedBeforeKeepsItsProfile() {
        MainActivity activity = (MainActivity) host.activity;
        // The test expects names that are equal after trimming spaces and line breaks to share one
        // profile, so three entries yield two profiles.
        activity.handleNewVPNEntry("localhost:8766");
        activity.handleNewVPNEntry(" localhost:8766\n");
        activity.handleNewVPNEntry("localhost:8767");
        assertEquals(2, ProfileManager.getProfiles().size());
    }

    @Test
    public void eyeIconTogglesMaskingAndItsIcon() throws Exception {
        TextView pin = (TextView) host.view("txtPin");
        ImageView eye = (ImageView) host.view("show_pass_btn");
        // Each click flips both the masking and the eye icon, so two clicks return to the masked
        // start.
        host.run("click show_pass_btn");
        assertFalse(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.hide_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
        host.run("click show_pass_btn");
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.show_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuOpensVpnSettingsAndAsksBeforeExit() throws Exception {
        host.run("click moreMenu");
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        // The VPN settings screen is recorded as an outside start by its action, not opened.
        host.run("menu pptpSetting");
        assertEquals(Arrays.asList(Settings.ACTION_VPN_SETTINGS), host.outside);

        host.run("click moreMenu");
        host.run("menu menuExit");
        assertNotNull(dialog());
        assertEquals("Exit Aladin VPN ?", shadowOf(dialog()).getTitle().toString());
        // Answering no closes the dialog and keeps the activity open.
        host.run("dialog no");
        assertEquals(null, dialog());
        assertFalse(host.activity.isFinishing());
    }
}
