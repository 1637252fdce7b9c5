/*
 * Stores each profile as one string entry in a private preferences file, keyed by its UUID. init()
 * must run first, which Application.onCreate does. Every other method reads or writes that file
 * and builds fresh VpnProfile objects on each call.
 */
package app.aladin.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.aladin.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The VPN profiles, kept in the app's preferences as UUID to server name.
 */
public class ProfileManager {
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    public static List<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        for (Map.Entry<String, ?> e : sPrefs.getAll().entrySet()) {
            // This assumes every entry holds a string under a UUID key; the order follows getAll()
            // and is not fixed.
            profiles.add(new VpnProfile((String) e.getValue(), UUID.fromString(e.getKey())));
        }
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name, UUID.randomUUID());
        // commit() writes synchronously, so the profile can be read as soon as this returns; a
        // name that is already stored gets a second entry with a new UUID.
        sPrefs.edit().putString(profile.getUUID().toString(), name).commit();
        return profile;
    }

    // The profile with that UUID, or null.
    public static VpnProfile get(String uuid) {
        // A null uuid, or one not in the file, yields null.
        String name = uuid == null ? null : sPrefs.getString(uuid, null);
        return name == null ? null : new VpnProfile(name, UUID.fromString(uuid));
    }
}
