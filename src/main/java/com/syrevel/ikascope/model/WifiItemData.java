package com.syrevel.ikascope.model;

/**
 * One row of the networks screen: a network saved on the scope, known by its slot id in the
 * scope's list, or a network added on this screen, which has no id yet and carries its key.
 */
public class WifiItemData {

    /**
     * Id given to a network that is not saved on the scope yet.
     */
    public static final short NEW_NETWORK = -1;

    private String ssid;
    /**
     * isNew() relies on no scope slot having the id -1.
     */
    private short id;
    private String key;

    /**
     * A network saved on the scope, at slot id of the list it reported.
     */
    public WifiItemData(String ssid, short id) {
        this.ssid = ssid;
        this.id = id;
        // A saved network's key is not held here.
        this.key = "";
    }

    /**
     * A network to be added to the scope.
     */
    public WifiItemData(String ssid, String key) {
        this.ssid = ssid;
        this.id = NEW_NETWORK;
        this.key = key;
    }

    public String ssid() {
        return ssid;
    }

    public short id() {
        return id;
    }

    public String key() {
        return key;
    }

    public boolean isNew() {
        return id == NEW_NETWORK;
    }
}
