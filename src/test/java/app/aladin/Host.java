/*
 * Drives the app inside Robolectric through start(), run() and print(). start() sets up the
 * environment in a fixed order, and run() turns one text command into a UI action. pump() moves
 * the main looper forward in step with real time, because the service's worker thread runs on real
 * time, and it delivers the activities and services the app started. Calls share the current
 * activity, the one service instance, the pending outside actions and the last printed toast.
 */
package app.aladin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import app.aladin.api.GrantPermissionsActivity;
import app.aladin.core.OpenVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stub.Panel;

/**
 * The app's host here: Robolectric plays the device. It brings up the panel stand-in, gives the
 * device an IMEI and READ_PHONE_STATE, launches MainActivity, starts and binds what the app asks
 * for, answers the VPN prompt as a user accepting it and keeps the main looper running. Its main()
 * takes the user's actions as lines on standard input and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public Activity activity;
    public OpenVpnService service;
    /**
     * Actions of activities the app started outside itself, gathered by pump() and emptied by
     * print().
     */
    public final List<String> outside = new ArrayList<>();
    /**
     * The toast printed last, so that each toast prints only once.
     */
    private Toast shownToast;
    /**
     * A rising start id handed to onStartCommand for each delivered service start.
     */
    private int startId;

    public static void main(String[] args) {
        // Runs session() under Robolectric; the exit code is 0 only on success.
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Host host = start();
        host.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input. Blank lines are skipped, and a RuntimeException from a command
        // is printed without ending the session, while a checked exception ends it.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            try {
                host.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            host.print();
        }
    }

    public static Host start() throws Exception {
        // The panel starts first, so it is already up when MainActivity is created.
        Panel.start();
        Host host = new Host();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The permission and the IMEI are set before the activity exists, so they are in place
        // when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        // One service instance is created and its LocalBinder is registered for bindService, so
        // every VPNConnector binds to this same object. onBind gets a plain intent here, not the
        // system VPN action, hence LocalBinder.
        host.service = Robolectric.setupService(OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                host.service.onBind(new Intent(app, OpenVpnService.class)));
        host.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives startup work a second to run.
        host.pump(1000);
        return host;
    }

    // One user action: type ID TEXT, click ID, menu ID, dialog BUTTON-TEXT, wait SECONDS.
    public void run(String line) throws Exception {
        // The split limit of 3 keeps spaces in the text: "type txtPin 12 34" sets the field to "12
        // 34".
        String[] word = line.split(" ", 3);
        String arg = word.length > 1 ? word[1] : "";
        switch (word[0]) {
            // With no text given, the field is emptied.
            case "type":
                ((TextView) view(arg)).setText(word.length > 2 ? word[2] : "");
                break;
            case "click":
                view(arg).performClick();
                break;
            case "menu":
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                // The popup is dismissed as a real tap would do, and then its listener gets the
                // item whose id name is arg.
                popup.dismiss();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id(arg)));
                break;
            case "dialog":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Button text is matched ignoring case, so "dialog ok" clicks an "OK" button; only
                // the positive and negative buttons are checked.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getText().toString().equalsIgnoreCase(arg)) button.performClick();
                }
                break;
            case "wait":
                pump((long) (Double.parseDouble(arg) * 1000));
                // A wait pumps exactly the asked time, without the 300 ms that every other command
                // adds.
                return;
            default:
                throw new IllegalArgumentException("type ID TEXT, click ID, menu ID, dialog BUTTON or wait SECONDS");
        }
        pump(300);
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, and that is turned into an error rather
        // than a lookup of id 0.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no view " + name);
        return id;
    }

    public View view(String name) {
        return activity.findViewById(id(name));
    }

    public String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    // Runs the main looper and does the host's part until the condition holds or the time is up.
    public boolean waitFor(BooleanSupplier condition, double seconds) throws Exception {
        // The condition is checked before each pump(0), and each pump(0) is one 50 ms round, so 10
        // seconds allow about 200 rounds; a timeout returns false instead of throwing.
        for (long end = System.nanoTime() + (long) (seconds * 1e9); !condition.getAsBoolean(); pump(0)) {
            if (System.nanoTime() > end) return false;
        }
        return true;
    }

    public void pump(long millis) throws Exception {
        long last = System.nanoTime();
        // pump(300) sets an end 300 ms out, about six 50 ms rounds; because the loop is do-while,
        // pump(0) still makes one round.
        long end = last + millis * 1_000_000;
        do {
            // The main looper's clock moves as much as the real one did, so its timers keep pace.
            Thread.sleep(50);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // Started activities are only queued, so they are handled here. The grant screen is
            // built and its VPN prompt is answered with RESULT_OK, which starts the service; any
            // other activity is only recorded by its action.
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                ComponentName component = intent.getComponent();
                if (component != null && component.getClassName().equals(GrantPermissionsActivity.class.getName())) {
                    ShadowActivity grant = shadowOf(Robolectric.buildActivity(GrantPermissionsActivity.class, intent).setup().get());
                    ShadowActivity.IntentForResult prompt = grant.getNextStartedActivityForResult();
                    if (prompt != null) {
                        grant.receiveResult(prompt.intent, Activity.RESULT_OK, null);
                        // After the first accepted prompt, prepare() is made to return null, so
                        // later grant screens skip the prompt as if consent were kept.
                        ShadowVpnService.setPrepareResult(null);
                    }
                } else if (intent.getAction() != null) {
                    outside.add(intent.getAction());
                }
            }
            // Started services are likewise only queued, so each intent is passed by hand to the
            // one service instance.
            for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                service.onStartCommand(intent, 0, ++startId);
            }
        } while (System.nanoTime() < end);
    }

    public void print() {
        // The header shows "closed" once the activity is finishing, for example after exit.
        System.out.println("---- " + (activity.isFinishing() ? "closed" : "screen"));
        print(activity.getWindow().getDecorView());
        Toast toast = ShadowToast.getLatestToast();
        // A toast prints only when it differs from the one printed last time.
        if (toast != null && toast != shownToast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        shownToast = toast;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is printed, with its title and message.
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                System.out.println("menu: " + name(popup.getMenu().getItem(i).getItemId()) + " " + popup.getMenu().getItem(i).getTitle());
            }
        }
        // Outside starts print once and are then cleared.
        for (String action : outside) System.out.println("started: " + action);
        outside.clear();
    }

    private void print(View view) {
        // A hidden view skips its whole subtree.
        if (!view.isShown()) return;
        // Buttons are TextViews, so they print their labels; text and image views without an id
        // print nothing.
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            // Text is printed as displayed, after its transformation, so a masked PIN shows as
            // mask characters; the StringBuilder copies the transformed characters.
            TextView text = (TextView) view;
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            System.out.println(name(view.getId()) + ": " + new StringBuilder(shown));
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            // Image views print the name of the resource their drawable came from.
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(name(view.getId()) + ": [" + name(resId) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private String name(int resId) {
        // A non-positive id, as for a drawable not made from a resource, prints as "?".
        return resId > 0 ? activity.getResources().getResourceEntryName(resId) : "?";
    }
}
