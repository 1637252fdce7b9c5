/*
 * Settings the app reads to reach the panel: base endpoints, API version, request path parts and
 * the key the server list is encrypted under, plus a built-in encrypted list.
 */
package app.aladin;

/**
 * Where the reseller panel is and how the app talks to it. Every endpoint is tried in turn,
 * from the last one down, until one answers.
 */
public class ConfigAPI {
    private static final String PANEL = "http://localhost:8765/";

    /**
     * All four entries point at the same panel, and the array is public and mutable, so callers
     * can swap endpoints in place.
     */
    public String[] serverEndpoints = {PANEL, PANEL, PANEL, PANEL};
    public String API_VERSION = "v1";
    public String API_KEY = "aladin-reseller-token";
    public String resellerID = "1";
    public String serverList = "servers";
    public String userValidity = "validity/";
    public String duration = "duration/";
    public String SECRET_KEY = "aladin-server-list-key";

    // The built-in server list, used until the panel has answered once.
    public String getDefaultServer() {
        // Each call encrypts under a fresh random IV, so the hex differs every time, though it
        // always decrypts to the same one-server list.
        return new McryptData(SECRET_KEY).encrypt(
                "{\"data\":[{\"id\":0,\"ip\":\"localhost:8766\",\"label\":\"Default\",\"country\":\"BD\"}]}");
    }
}
