package jp.talsafen.famimawifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.talsafen.famimawifi.common.FMConst;

/** Sets the device state the way the host would: location on, permissions granted, Wi-Fi on and joined. */
public final class StoreWifi {

	public static final String BSSID = "00:11:22:33:44:55";

	private StoreWifi() {
	}

	/** Joins the store Wi-Fi (FMConst.FAMIMA_WIFI_SSID) with a 10.x address. */
	public static void connect() {
		connect(FMConst.FAMIMA_WIFI_SSID, new byte[] {10, 0, 1, 5});
	}

	/** Joins a network with the given SSID and IPv4 address. */
	public static void connect(String ssid, byte[] ipAddress) {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(BSSID);
		try {
			info.setInetAddress(InetAddress.getByAddress(ipAddress));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
		shadowOf(info).setNetworkId(1);
		shadowOf(wifi).setConnectionInfo(info);
	}
}
