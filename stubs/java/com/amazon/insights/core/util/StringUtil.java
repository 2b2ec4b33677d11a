// Stand-in for outside code that no registry serves: Amazon Insights' StringUtil.
// Only the member the app calls.
package com.amazon.insights.core.util;

public class StringUtil {

	/** True when the string is null or has no characters. */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
