/*
 * Immutable after construction: the getters return the ip, label and country given to the
 * constructor, unchanged.
 */
package app.aladin.serverDialog.model;

/**
 * One server of the panel's list. The list shows no id, ping or flag yet, so those are not kept.
 */
public class ServerListModel {
    private final String mIp;
    private final String mLabel;
    private final String mCountry;

    /**
     * The order matters: ip comes second, label third and country last, after flag.
     */
    public ServerListModel(int id, String ip, String label, String ping, String flag, String country) {
        mIp = ip;
        mLabel = label;
        mCountry = country;
    }

    public String getmIp() {
        return mIp;
    }

    public String getmLabel() {
        return mLabel;
    }

    public String getmCountry() {
        return mCountry;
    }
}
