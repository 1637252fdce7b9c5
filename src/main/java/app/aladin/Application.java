/*
 * Holds the login the VPN service reads when it starts, and opens the profile store when the
 * process starts, before any activity or service can use it.
 */
package app.aladin;

import app.aladin.core.ProfileManager;

/**
 * The app's process: the credentials the VPN service logs in with, and the profile store.
 */
public class Application extends android.app.Application {
    public static String User;
    public static String Pass;

    @Override
    public void onCreate() {
        super.onCreate();
        ProfileManager.init(this);
    }
}
