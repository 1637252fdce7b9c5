/*
 * Runs one VPN session at a time on a worker thread. onStartCommand finds the profile and starts
 * run(), which logs in over a Tunnel, opens the device interface, and then polls keepalive and
 * byte counts each second. State changes go through the main-thread Handler to the registered
 * VPNConnectors, which read the state, the counts and startTime from the fields here. stopVPN()
 * ends the session from any thread, and a failure message left in responseVPNServerString waits
 * for startActiveDialog() to show it.
 */
package app.aladin.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.format.DateUtils;

import app.aladin.Application;
import app.aladin.R;
import app.aladin.VpnProfile;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stub.Tunnel;

/**
 * Logs in to the profile's server with Application.User and Application.Pass on a worker
 * thread, and keeps the tunnel up until stopVPN(). Activities follow it through VPNConnector.
 */
public class OpenVpnService extends VpnService {
    /**
     * DISCONNECTED (6) is the state both before the first start and after every session ends.
     */
    public static final int STATE_AUTHENTICATING = 1;
    public static final int STATE_AUTHENTICATED = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;

    // The gateway's message when it refused or dropped the connection, until a dialog shows it.
    public volatile String responseVPNServerString;
    public volatile Date startTime;
    /**
     * These totals are written once per second by the worker and read on the main thread by
     * VPNConnector; volatile makes those reads see the latest value.
     */
    volatile long txBytes;
    volatile long rxBytes;

    private int mState = STATE_DISCONNECTED;
    /**
     * stopVPN() sets this flag, and both the worker's loop and its catch check it, so a stop the
     * user asked for is not reported as a gateway error.
     */
    private volatile boolean mStopped;
    private volatile Tunnel mTunnel;
    private Thread mWorker;
    private AlertDialog mDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Changed by setState's posted task on the main thread and by connectors as they bind and
     * unbind.
     */
    private final List<VPNConnector> mConnectors = new ArrayList<>();
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService.SERVICE_INTERFACE and must get VpnService's own binder,
        // while VPNConnector binds with a plain intent and gets LocalBinder.
        return intent != null && SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        // A second start while a worker is alive is ignored, and so is an intent with no matching
        // profile.
        if (profile != null && (mWorker == null || !mWorker.isAlive())) {
            responseVPNServerString = null;
            mStopped = false;
            txBytes = rxBytes = 0;
            setState(STATE_AUTHENTICATING);
            // The login is read once here, so changing Application.User or Pass mid-session
            // affects only the next start.
            String user = Application.User, pass = Application.Pass;
            mWorker = new Thread(() -> run(profile, user, pass), "OpenVpnService");
            mWorker.start();
        }
        return START_NOT_STICKY;
    }

    private void run(VpnProfile profile, String user, String pass) {
        // The tunnel is closed on every exit path, whether normal or thrown.
        try (Tunnel tunnel = new Tunnel(profile.getHost(), profile.getPort())) {
            mTunnel = tunnel;
            String address = tunnel.login(user, pass);
            setState(STATE_AUTHENTICATED);
            setState(STATE_CONNECTING);
            // establish() gives no device where there is no tun interface; the tunnel still runs.
            try (ParcelFileDescriptor tun = new Builder().setSession(profile.mName)
                    .addAddress(InetAddress.getByName(address), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish()) {
                startTime = new Date();
                setState(STATE_CONNECTED);
                // Each pass sends a keepalive, copies the counters and sleeps a second; the
                // interrupt from stopVPN() throws out of the sleep, so the loop ends at once.
                while (!mStopped) {
                    tunnel.keepalive();
                    txBytes = tunnel.getTxBytes();
                    rxBytes = tunnel.getRxBytes();
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            // An error raised after stopVPN(), such as the interrupt or the closed tunnel, is
            // dropped; any other error leaves its message for the dialog.
            if (!mStopped) responseVPNServerString = e.getMessage();
        }
        // Reached after success or any Exception, so connectors then see DISCONNECTED.
        mTunnel = null;
        setState(STATE_DISCONNECTED);
    }

    public void stopVPN() {
        // The flag is set first so that the worker's catch already sees it when the interrupt or
        // the close makes it throw. The tunnel is read once into a local because the worker may
        // null the field in the meantime.
        mStopped = true;
        if (mWorker != null) mWorker.interrupt();
        Tunnel tunnel = mTunnel;
        if (tunnel != null) tunnel.close();
    }

    public int getConnectionState() {
        return mState;
    }

    // The state changes on the main thread, in order, so that each connector sees every state.
    private void setState(int state) {
        mHandler.post(() -> {
            mState = state;
            // The loop iterates a copy, so a connector may unbind, and so leave the list, from
            // inside update().
            for (VPNConnector connector : new ArrayList<>(mConnectors)) connector.update();
        });
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    // Shows the gateway's message, if one waits, in a dialog of that activity; once.
    public void startActiveDialog(Context context) {
        String message = responseVPNServerString;
        if (message == null) return;
        // The message is consumed before showing, and any older dialog is dismissed, so at most
        // one dialog stays open.
        responseVPNServerString = null;
        stopActiveDialog();
        mDialog = new AlertDialog.Builder(context).setTitle(R.string.app).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void stopActiveDialog() {
        if (mDialog != null) mDialog.dismiss();
        mDialog = null;
    }

    // A count of bytes, or with mbit a rate in bits.
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        // With mbit the byte count becomes bits in powers of 1000; otherwise it stays bytes in
        // powers of 1024. For example, 1536 bytes give "1.5 KiB", or with mbit 12288 bits, exp 1,
        // "12.3 kbit".
        long value = mbit ? bytes * 8 : bytes;
        int unit = mbit ? 1000 : 1024;
        String suffix = mbit ? "bit" : "B";
        // Values below one unit, negatives included, print unscaled: 500 gives "500 B".
        if (value < unit) return value + " " + suffix;
        // exp counts whole powers of the unit, from 1 to 6 for a long, and picks the prefix letter
        // at exp - 1.
        int exp = (int) (Math.log(value) / Math.log(unit));
        String prefix = (mbit ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (mbit ? "" : "i");
        return String.format(Locale.US, "%.1f %s%s", value / Math.pow(unit, exp), prefix, suffix);
    }

    // The time since startMillis as [H:]MM:SS.
    public static String formatElapsedTime(long startMillis) {
        // Milliseconds are truncated to seconds: 65,400 ms elapsed gives "01:05".
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - startMillis) / 1000);
    }
}
