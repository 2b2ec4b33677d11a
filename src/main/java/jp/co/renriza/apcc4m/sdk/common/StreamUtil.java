/*
 * Reads a whole InputStream into a String one line at a time, using the platform default charset,
 * and closes the stream in every case, including when reading fails.
 */
package jp.co.renriza.apcc4m.sdk.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * このクラスは Streamを処理するクラス。
 *
 */
public class StreamUtil {
	
	/**
	 * Streamデータを文字列に処理する。
	 * 
	 * @param is
	 * @return 文字列(読み込みに失敗した場合はnull)
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line gets "\n" appended, so "a\r\nb" becomes "a\nb\n", and any non-empty
				// result ends with a newline.
				sb.append(line + "\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
}
