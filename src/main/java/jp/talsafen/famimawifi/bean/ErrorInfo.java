/*
 * Holds an API error report's time, BSSID and error number, and fills in values when they are
 * read.
 */
package jp.talsafen.famimawifi.bean;

import android.text.TextUtils;

/**
 * APIエラー
 * 
 */
public class ErrorInfo {
	private long errorDate;
	private String errorBssid;
	private String errorNumber;

	public long getErrorDate() {
		// Reads the clock on each call and returns whole seconds since the epoch, dropping the
		// milliseconds.
		return System.currentTimeMillis() / 1000;
	}

	public void setErrorDate(long errorDate) {
		this.errorDate = errorDate;
	}

	public String getErrorBssid() {
		// A null or empty BSSID is read back as the fixed all-FF address string.
		if (TextUtils.isEmpty(errorBssid)) {
			return "FF:FF:FF:FF:FF:FF";
		} else {
			return this.errorBssid;
		}
	}

	public void setErrorBssid(String errorBssid) {
		this.errorBssid = errorBssid;
	}

	public String getErrorNumber() {
		return errorNumber;
	}

	public void setErrorNumber(String errorNumber) {
		this.errorNumber = errorNumber;
	}
}
