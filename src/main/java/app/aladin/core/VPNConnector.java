/*
 * Gives subclasses a live view of the service. The constructor binds, and onServiceConnected
 * registers with the service and delivers a first update. From then on, both the service's
 * setState and a self-rescheduled tick call update(), which refreshes the stats before calling
 * onUpdate. unbind() must be called to stop the ticks, leave the service's list and release the
 * binding.
 */
package app.aladin.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds to OpenVpnService and calls onUpdate on the main thread on every state change, and
 * about every second while connected, with the byte totals and what came since the last call.
 */
public abstract class VPNConnector {
    /**
     * Byte counts sent (tx) and received (rx).
     */
    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    /**
     * newStats is the last snapshot of the totals, and deltaStats is the change since the snapshot
     * before; both are reused in place on each update.
     */
    public final Stats newStats = new Stats();
    public final Stats deltaStats = new Stats();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::update;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    void update() {
        // A pending tick is dropped first, so a state change and a tick never stack into two
        // timers.
        mHandler.removeCallbacks(mTick);
        if (service == null) return;
        // The delta is the totals minus the previous snapshot: 3500 after 1000 gives 2500 for that
        // second. The first update after binding starts from zero, so its delta is the whole
        // total.
        deltaStats.txBytes = service.txBytes - newStats.txBytes;
        deltaStats.rxBytes = service.rxBytes - newStats.rxBytes;
        newStats.txBytes = service.txBytes;
        newStats.rxBytes = service.rxBytes;
        onUpdate(service);
        // This reschedules only while connected, so ticks stop in any other state and restart with
        // the next update.
        if (service.getConnectionState() == OpenVpnService.STATE_CONNECTED) mHandler.postDelayed(mTick, 1000);
    }

    public void stopActiveDialog() {
        if (service != null) service.stopActiveDialog();
    }

    public void unbind() {
        mHandler.removeCallbacks(mTick);
        if (service != null) service.removeConnector(this);
        service = null;
        mContext.unbindService(mConnection);
    }

    public abstract void onUpdate(OpenVpnService service);
}
