package jp.quavalor.popinfo.sdk.tracking;

/**
 * One Wi-Fi scan result: BSSID, SSID (null when empty) and signal level in dBm.
 */
public class ScanEntry {
    public String bssid;
    public String ssid;
    public int level;
}
