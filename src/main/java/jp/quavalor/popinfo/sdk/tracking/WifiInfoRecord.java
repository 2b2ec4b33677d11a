package jp.quavalor.popinfo.sdk.tracking;

/**
 * One scan result that matched a stored Wi-Fi rule, as sent to the ssid/send API.
 */
public class WifiInfoRecord {
    public String infoId;
    public String bssid;
    public String essid;
    public int level;
}
