/*
 * Pairs a server string with a fixed UUID and splits that string into host and port for
 * connecting.
 */
package app.aladin;

import java.util.UUID;

/**
 * A VPN server the app has used. Its name is the server: a host, optionally with ":port".
 */
public class VpnProfile {
    public static final int DEFAULT_PORT = 443;

    public String mName;
    private final UUID mUuid;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getHost() {
        // The string is split at the last colon: "localhost:8766" gives host "localhost" and port
        // 8766, while a bare "localhost" gives port 443.
        int colon = mName.lastIndexOf(':');
        return colon < 0 ? mName : mName.substring(0, colon);
    }

    public int getPort() {
        int colon = mName.lastIndexOf(':');
        // A non-numeric part after the colon throws NumberFormatException.
        return colon < 0 ? DEFAULT_PORT : Integer.parseInt(mName.substring(colon + 1));
    }
}
