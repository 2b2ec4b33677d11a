/*
 * Application subclass that installs MultiDex as soon as the base context is attached, records the
 * app's files directory in a static field on creation, and supplies Piwik tracker settings from
 * the manifest's application metadata. getTrackerUrl, getSiteId and getPiwikTime each look up the
 * same metadata bundle on their own; a lookup failure is printed and yields null or 0.
 */
package jp.talsafen.famimawifi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.io.File;

import org.piwik.sdk.PiwikApplication;

/**
 * カスタム Application クラス。 <br>
 * Piwik の設定をマニフェストのメタデータから提供する。
 */
public class FMApp extends PiwikApplication {

	/**
	 * Set in onCreate, so it is null for any code that reads it before the Application has been
	 * created.
	 */
	public static File rootDir = null;

	@Override
	public String getTrackerUrl() {
		try {
			ApplicationInfo ai = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle.getString("PIWIK_URL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		rootDir = getApplicationContext().getFilesDir();
	}

	@Override
	public Integer getSiteId() {
		Integer piwikSite = null;
		try {
			ApplicationInfo ai = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// Bundle.getInt returns 0 when PIWIK_SITE is absent, so a missing key gives site 0
			// rather than null.
			piwikSite = bundle.getInt("PIWIK_SITE");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return piwikSite;
	}

	public int getPiwikTime() {
		int piwikTime = 0;
		try {
			ApplicationInfo ai = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			piwikTime = bundle.getInt("PIWIK_TIME");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return piwikTime;
	}

	@Override
	public String getAuthToken() {
		return null;
	}
}
