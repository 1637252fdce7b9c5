/*
 * Static holders for the user's name, expiry date, device id and Wi-Fi hardware address, shared by
 * every part of the process and lost when it ends.
 */
package app.aladin;

/**
 * Values the app keeps for as long as it runs.
 */
public class PropertiesSession {
    /**
     * No locking guards these fields, so the last write wins.
     */
    private static String userName;
    /**
     * Reading this before any set gives "", while the other getters give null.
     */
    private static String userExpiryDate = "";
    private static String imeiUniqueId;
    private static String macAddressNetWifi;

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        PropertiesSession.userName = userName;
    }

    public static String getUserExpiryDate() {
        return userExpiryDate;
    }

    public static void setUserExpiryDate(String userExpiryDate) {
        PropertiesSession.userExpiryDate = userExpiryDate;
    }

    public static String getImeiUniqueId() {
        return imeiUniqueId;
    }

    public static void setImeiUniqueId(String imeiUniqueId) {
        PropertiesSession.imeiUniqueId = imeiUniqueId;
    }

    public static String getMacAddressNetWifi() {
        return macAddressNetWifi;
    }

    public static void setMacAddressNetWifi(String macAddressNetWifi) {
        PropertiesSession.macAddressNetWifi = macAddressNetWifi;
    }
}
