package jp.talsafen.famimawifi.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 接続中のWi-Fi情報を取得する。 <br>
 * The connection info is read once, when the object is made; no Looper is needed, so it may be
 * made on a worker thread.
 */
public class WifiAdmin {

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * WifiManager.getWifiState(): 3 (WIFI_STATE_ENABLED) when Wi-Fi is on.
     */
    public int checkState() {
        return wifiManager.getWifiState();
    }

    /**
     * SSID of the current connection, quoted as WifiInfo gives it; "" when there is none, never
     * null.
     */
    public String getSSID() {
        String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
        return ssid == null ? "" : ssid;
    }

    /**
     * BSSID ("xx:xx:xx:xx:xx:xx") of the current access point, or null when there is none.
     */
    public String getBSSID() {
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    /**
     * IPv4 address of the Wi-Fi connection as a dotted string, e.g. "10.0.0.5"; "0.0.0.0" when
     * there is none. WifiInfo keeps it as an int whose lowest byte is the first part.
     */
    public String getIPAddress() {
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
