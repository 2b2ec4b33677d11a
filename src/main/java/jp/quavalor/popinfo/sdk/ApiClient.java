/*
 * Wraps the server's JSON HTTP API. Each entry point builds a URL, usually ending in the stored
 * popinfo_id preference, and sends either a GET through httpGet or a JSON POST through postJson.
 * Both go through executeRequest. It rejects non-200 statuses, throws an IOException starting with
 * the server's error code when the body's status is not OK, and otherwise returns only the result
 * object. Most callers catch every exception and return null, false, -1 or an empty list instead.
 * Several also test the error-code prefix and call resetRegistration, which clears the stored
 * identity and asks the service to register again. sendEventLog alone lets its exceptions reach
 * the caller.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; all lasting state is read from and written to Preferences.
 */
final class ApiClient {

    /**
     * Fetches the user's status and turns each segmentlist entry into a map of seven string
     * fields. With id 1, only entries whose is_set is true are kept; any other id keeps every
     * entry. A missing segmentlist gives an empty list, and any failure also gives an empty list,
     * so callers cannot tell a failure from having no segments.
     */
    static ArrayList getSegmentList(Context context, int id) {
        ArrayList list = new ArrayList();
        String popinfoId = Preferences.getOptionalString(context, "popinfo_id");
        String url = String.format("https://users.service.example/api/2.0/users/status/android/%s/",
                popinfoId);
        try {
            JSONObject info = httpGet(context, url);
            // optJSONArray returns null instead of throwing when the key is absent or not an
            // array, and the null check below relies on that.
            JSONArray segmentList = info.optJSONArray("segmentlist");
            if (segmentList != null) {
                for (int i = 0, n = segmentList.length(); i < n; i++) {
                    // getJSONObject throws if an element is not an object, which sends the whole
                    // loop into the catch and discards entries already collected.
                    JSONObject object = segmentList.getJSONObject(i);
                    if (id == 1) {
                        if (!object.optBoolean("is_set")) {
                            continue;
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        // optString turns a missing field into an empty string and a boolean into
                        // true or false text, so every map value is a non-null string.
                        map.put("is_default", object.optString("is_default"));
                        map.put("value_name", object.optString("value_name"));
                        map.put("is_multiple", object.optString("is_multiple"));
                        map.put("value_id", object.optString("value_id"));
                        map.put("key_id", object.optString("key_id"));
                        map.put("key_name", object.optString("key_name"));
                        map.put("is_set", object.optString("is_set"));
                        list.add(map);
                    } else {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("is_default", object.optString("is_default"));
                        map.put("value_name", object.optString("value_name"));
                        map.put("is_multiple", object.optString("is_multiple"));
                        map.put("value_id", object.optString("value_id"));
                        map.put("key_id", object.optString("key_id"));
                        map.put("key_name", object.optString("key_name"));
                        map.put("is_set", object.optString("is_set"));
                        list.add(map);
                    }
                }
            }
            return list;

        } catch (Exception e) {
            String errorMessage = "[属性取得API]" + e.getMessage();
            // Clearing drops any partly built entries, so a failure always yields an empty list.
            list.clear();
            return list;
        }
    }

    /**
     * 指定された緯度/経度の情報を収集サーバーに送信します。
     *
     * @param location 送信する位置情報
     * @return 成功時は次回の送信間隔、失敗時は-1
     */
    static long sendLocation(Context context, Location location) {
        String logMessage = "[API]sendLocation()"
                + "LAT " + location.getLatitude()
                + " LNG " + location.getLongitude()
                + " ACCURACY " + location.getAccuracy()
                + " ALTITUDE " + location.getAltitude();

        try {
            JSONObject params = new JSONObject();
            params.put("appli_id"   , MetaDataReader.getString(context,
                    "POPINFO_APP_ID"));
            params.put("latitude"   , location.getLatitude());
            params.put("longitude"  , location.getLongitude());
            params.put("provider"   , location.getProvider());
            params.put("accuracy"   , location.getAccuracy());

            // The one argument is reused for both conversions, turning the fix time in
            // milliseconds into yyyy-MM-dd HH:mm:ss in the device's default time zone.
            params.put("timestamp"  , String.format("%1$tF %1$tT", location.getTime()));
            params.put("analytics"  , Preferences.isAnalyticsAgreed(context));

            String url = "https://location.service.example/api/2.0/location/upsert/android/"
                    + Preferences.getOptionalString(context, "popinfo_id") + "/";
            JSONObject response = postJson(context, url, params);
            // getLong throws if interval is missing or not numeric; that lands in the catch and
            // yields -1, the same as a network failure.
            return response.getLong("interval");

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
        }

        // Reached only through the catch; a successful call returns the server's interval
        // unchanged, whatever its value.
        return -1;
    }

    /**
     * Forgets the device's server identity: the ID, both registration IDs, the received-messages
     * flag, and the segment, last-message-time and last-location entries. All of this is cleared
     * before the REGISTER action is sent to the service.
     */
    private static void resetRegistration(Context context) {
        if (Popinfo.isDebugEnabled(context)) {
            Log.w("popinfo", "Resetting registration");
        }
        Preferences.setId(context, null);
        Preferences.setRegistrationId(context, null);
        Preferences.setServerRegisteredId(context, null);
        Preferences.setMessagesReceived(context, false);
        Preferences.remove(context, "popinfo_segment_initialized");
        Preferences.remove(context, "popinfo_last_message_time");
        Preferences.remove(context, "popinfo_last_location");

        PopinfoHelper.sendServiceAction(context, "jp.quavalor.popinfo.sdk.intent.REGISTER");
    }

    /**
     * 端末をサーバーに登録し、採番されたpopinfo IDを返します。
     *
     * @return popinfo ID。失敗した場合はnull。
     */
    static String registerUser(Context context, String token) {
        try {
            JSONObject params = new JSONObject();
            params.put("appli_id"          , MetaDataReader.getString(context,
                    "POPINFO_APP_ID"));
            params.put("token"             , token);
            params.put("c2dm"              , Preferences.getBoolean(context,
                    "popinfo_c2dm_available"));
            params.put("push_enabled"      , Preferences.getBoolean(context,
                    "popinfo_enabled"));
            params.put("location_enabled"  , Preferences.isLocationEnabled(context));
            // The hash field is computed from the token by PopinfoHelper.sha384Hex and sent
            // alongside the token itself.
            params.put("hash"              , PopinfoHelper.sha384Hex(token));
            params.put("wifi_enabled"      , Preferences.isWifiEnabled(context));

            String url = "https://users.service.example/api/2.1/users/insert/android/";
            JSONObject response = postJson(context, url, params);
            // getString throws when popinfo_id is absent, so a response without an ID is reported
            // as null like any other failure.
            return response.getString("popinfo_id");

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            return null;
        }
    }

    /**
     * 登録済みのトークンを新しいトークンに移行し、popinfo IDを返します。
     *
     * @return popinfo ID。失敗した場合はnull。
     */
    static String migrateUser(Context context, String oldToken, String token) {
        try {
            JSONObject params = new JSONObject();
            params.put("appli_id"          , MetaDataReader.getString(context,
                    "POPINFO_APP_ID"));
            params.put("token"             , oldToken);
            params.put("new_token"         , token);

            String url = "https://users.service.example/api/2.1/users/migrate/android/";
            JSONObject response = postJson(context, url, params);
            return response.getString("popinfo_id");

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            // executeRequest puts the error code first in the message, so a prefix test picks it
            // out. Only this prefix wipes the registration; other failures leave the stored ID in
            // place.
            if (e.getMessage() != null && e.getMessage().startsWith("E2702")) {
                resetRegistration(context);
            }
            return null;
        }
    }

    /**
     * Deletes this device from the service.
     *
     * @return true if deleted or the ID did not exist, false if not
     */
    static boolean deleteUser(Context context) {
        try {
            String url = "https://users.service.example/api/2.1/users/delete/android/"
                    + Preferences.getOptionalString(context, "popinfo_id") + "/";
            // A null body makes postJson send the POST with no entity and no Content-Type header.
            postJson(context, url, null);
            return true;

        } catch (Exception e) {
            // E23001 counts as success, so deleting an ID the server no longer knows still returns
            // true and the call can be repeated.
            if (e.getMessage() != null && e.getMessage().startsWith("E23001")) {
                if (Popinfo.isDebugEnabled(context)) {
                    Log.w("popinfo", "Specified popinfo ID does not exist, so regarded as a"
                            + " success");
                }
                return true;
            }
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            return false;
        }
    }

    /**
     * インフォメーション情報の一覧を取得します。
     *
     * @param context コンテキスト
     * @return お知らせ情報のJSONArrayデータ。受信に失敗した場合はnull。
     */
    static JSONArray getInfoList(Context context) {
        try {
            String popinfoId = Preferences.getOptionalString(context,
                    "popinfo_id");
            String lastMessageTime = Preferences.getOptionalString(context,
                    "popinfo_last_message_time");

            // Append density
            float density = context.getResources().getDisplayMetrics().density;
            // density is the display scale factor as a float, so it appears in the query as, for
            // example, 1.5 or 2.0.
            String url = "https://users.service.example/api/2.1/info/list/android/"
                    + popinfoId + "/?density=" + density;

            // URLにtime_fromを付加
            if (lastMessageTime != null) {
                // The stored time is URL-encoded before it goes into the query string; a space,
                // for instance, becomes a plus sign.
                url += "&time_from=" + java.net.URLEncoder.encode(lastMessageTime, "UTF-8");
            }

            JSONObject object = httpGet(context, url);
            // The server's time is saved before info_list is read. If info_list is missing, the
            // stored time has still been replaced and the method returns null.
            Preferences.putString(context, "popinfo_last_message_time",
                    object.getString("time"));

            return object.getJSONArray("info_list");

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            if (e.getMessage() != null && e.getMessage().startsWith("E25001")) {
                resetRegistration(context);
            }
            return null;
        }
    }

    /**
     * ステータスを取得
     */
    static boolean getTokenStatus(Context context) {
        try {
            String popinfoId = Preferences.getOptionalString(context,
                    "popinfo_id");
            String fields = "push_enabled";
            String url = "https://users.service.example/api/2.1/users/status/android/"
                    + popinfoId + "/?fields=" + fields;
            JSONObject info = httpGet(context, url);
            // optBoolean yields false when push_enabled is missing, which is handled the same as
            // an explicit false.
            boolean pushEnabled = info.optBoolean("push_enabled");
            if (Popinfo.isDebugEnabled(context)) {
                Log.i("getTokenStatus",
                        String.format("URL=%s RESPONSE=%s", url, info.toString()));
            }
            // When push is reported off, both locally stored registration IDs are cleared and the
            // device is unregistered from C2DM.
            if (!pushEnabled) {
                Preferences.setRegistrationId(context, null);
                Preferences.setServerRegisteredId(context, null);
                C2dmManager.unregisterC2dm(context);
            }
            return pushEnabled;

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            if (e.getMessage() != null && e.getMessage().startsWith("E24001")) {
                resetRegistration(context);
            }
            // A failure also returns false but skips the C2DM unregistering done above; only
            // E24001 resets the stored registration.
            return false;
        }
    }

    /**
     * ユーザー情報の指定された項目を更新します。
     *
     * @param context               コンテキスト
     * @param key                   更新する項目名
     * @param value                 送信する値
     * @return 実行の成否。trueが成功。
     */
    static boolean updateUser(Context context, String key, Object value) {
        try {
            String popinfoId = Preferences.getOptionalString(context,
                    "popinfo_id");
            String url = "https://users.service.example/api/2.1/users/update/android/"
                    + popinfoId + "/";

            JSONObject params = new JSONObject();
            // value may be any type JSONObject accepts; a null value removes the key, so the body
            // is sent without it.
            params.put(key, value);

            // Only a token update also carries the current popinfo_c2dm_available flag.
            if ("token".equals(key)) {
                params.put("c2dm", Preferences.getBoolean(context,
                        "popinfo_c2dm_available"));
            }

            if (Popinfo.isDebugEnabled(context)) {
                Log.i("update", url);
                Log.i("update", params.toString());
            }
            JSONObject info = postJson(context, url, params);

            // The response is not inspected; getting here means executeRequest saw HTTP 200 and
            // status OK.
            return true;

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            if (e.getMessage() != null && e.getMessage().startsWith("E22001")) {
                resetRegistration(context);
            }

            return false;
        }
    }

    /**
     * トークン復旧を実施します。
     *
     * @param context               コンテキスト
     * @param tokenId               新しく割り振られたトークンID
     * @return 実行の成否。trueが成功。
     */
    static boolean restoreUser(Context context, String tokenId) {
        try {
            String popinfoId = Preferences.getOptionalString(context,
                    "popinfo_id");
            String url = "https://users.service.example/api/2.1/users/restore/android/"
                    + popinfoId + "/";

            JSONObject params = new JSONObject();
            params.put("token", tokenId);

            if (Popinfo.isDebugEnabled(context)) {
                Log.i("restore", url);
                Log.i("restore", params.toString());
            }

            // As with updateUser, success means only that executeRequest did not throw.
            JSONObject info = postJson(context, url, params);

            return true;

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            // E28001 is the code for which this call wipes the stored registration and starts a
            // new one.
            if (e.getMessage() != null && e.getMessage().startsWith("E28001")) {
                resetRegistration(context);
            }

            return false;
        }
    }

    /**
     * Wi-FiアクセスポイントのSSID情報を一括送信します。
     *
     * @param context   コンテキスト
     * @param data      送信するSSID名の配列
     *
     * @return レスポンスのinfosのJSONArrayデータ。失敗した場合はnull。
     */
    static JSONArray sendWifiSsids(Context context, JSONArray data) {
        try {
            // 現在の時刻
            Date date = new Date();
            // The platform's locale date format object is cast and reused. If it is not a
            // SimpleDateFormat, the ClassCastException lands in the catch and null is returned.
            java.text.SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat
                    .getDateFormat(context);
            // The locale pattern is replaced outright. The timestamp is therefore always
            // Asia/Tokyo wall time as yyyy/MM/dd HH:mm:ss, unlike the device-zone, dash-separated
            // format in sendLocation.
            timeFormat.applyPattern("yyyy/MM/dd HH:mm:ss");
            timeFormat.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));

            JSONObject params = new JSONObject();
            params.put("appli_id", MetaDataReader.getString(context,
                    "POPINFO_APP_ID"));
            // The ID is used only in the URL; the body carries the app ID, the SSID array and the
            // timestamp.
            String popinfoId = Preferences.getOptionalString(context,
                    "popinfo_id");
            params.put("ssids", data);
            params.put("timestamp", timeFormat.format(date));

            String url = "https://wifi.service.example/api/2.0/ssid/send/android/"
                    + popinfoId + "/";
            JSONObject response = postJson(context, url, params);
            // getJSONArray throws when infos is missing, which makes the method return null.
            return response.getJSONArray("infos");

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            return null;
        }
    }

    /**
     * イベントトラッキングデータを一括送信します。
     *
     * @param context   コンテキスト
     * @param data      送るイベントデータのJSONObject
     */
    static JSONObject sendEventLog(Context context, JSONObject data) throws IOException,
            JSONException {
        // Unlike the other calls, this one catches nothing: network, HTTP and server-status
        // failures reach the caller as IOException, and parse failures as JSONException.
        String popinfoId = Preferences.getOptionalString(context,
                "popinfo_id");
        String url = "https://events.service.example/api/2.1/event/log/android/"
                + popinfoId + "/";

        // POST
        JSONObject info = postJson(context, url, data);

        String log = "[ET_DBG] sendEventTracking:POST_RESP=" + info;
        return info;
    }

    /**
     * POSTリクエストを送信します。
     *
     * @param url       URL
     * @param jsonBody  JSON形式のパラメータ
     * @return レスポンスのresultのJSONオブジェクト
     * @throws IOException              ネットワークエラーが発生した場合
     * @throws JSONException            処理に失敗した場合
     */
    private static JSONObject postJson(Context context, String url, JSONObject jsonBody)
            throws IOException, JSONException {
        HttpPost request = new HttpPost(url);
        if (jsonBody != null) {
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
            // The body is encoded explicitly as UTF-8 to match the declared charset; without a
            // charset argument, StringEntity would use ISO-8859-1.
            StringEntity params = new StringEntity(jsonBody.toString(), "UTF-8");
            request.setEntity(params);
        }
        return executeRequest(context, request);
    }

    /**
     * GETリクエストを送信します。
     *
     * @param context   コンテキスト
     * @param url       URL
     * @return レスポンスのresultのJSONオブジェクト
     * @throws IOException    ネットワークエラーが発生した場合
     * @throws JSONException  処理に失敗した場合
     */
    private static JSONObject httpGet(Context context, String url)
            throws IOException, JSONException {
        HttpGet request = new HttpGet(url);
        return executeRequest(context, request);
    }

    /**
     * Sends the request on a client created for this call and shut down in finally, so no
     * connection is reused between calls. A non-200 status throws HttpResponseException. A 200
     * body whose status is not OK throws IOException with the message as the error code, a space,
     * then the text, and callers' startsWith checks depend on that form. On success it returns
     * result, or null if result is absent or not an object.
     */
    private static JSONObject executeRequest(Context context, HttpUriRequest request)
            throws IOException, JSONException {

        HttpClient client = PopinfoHelper.createHttpClient(context);
        HttpEntity entity = null;
        try {
            // リクエストを送信
            HttpResponse response = client.execute(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
            }

            // 正常終了
            entity = response.getEntity();
            String body = EntityUtils.toString(entity);
            // This works on the escaped text before parsing: the literal backslash sequences for
            // CR LF become the one for LF, so parsed strings hold plain newlines.
            body = body.replace("\\r\\n", "\\n");

            // 返ってきたJSONを解析
            JSONObject info = new JSONObject(body);

            // getString throws JSONException when status is missing, so such a body fails instead
            // of being treated as success.
            if (!info.getString("status").equals("OK")) {
                // エラーの場合

                JSONObject status = info.getJSONObject("result");
                String err_no = status.getString("ecode");
                String language = Locale.getDefault().getLanguage();
                // optString returns an empty string, never null, for a missing language key, so
                // the length test selects the en fallback. For example, with language ja and only
                // en present, the English text is used.
                String err_msg = status.getJSONObject("error").optString(language);
                if (err_msg == null || err_msg.length() == 0) {
                    err_msg = status.getJSONObject("error").getString("en");
                }

                // For example, ecode E23001 produces a message beginning with E23001 and a space,
                // which deleteUser matches.
                throw new IOException(err_no + " " + err_msg);
            }

            return info.optJSONObject("result");

        } finally {
            if (entity != null) {
                try {
                    // Consuming the entity releases the response stream; a failure here is ignored
                    // so it cannot replace the result or the exception already in flight.
                    entity.consumeContent();
                } catch (IOException e) {
                    // fall through
                }
            }
            // 通信終了
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Fetches the app-wide Wi-Fi list, keyed by app ID rather than device ID. As a side effect, it
     * reschedules the fetch alarm when the server's interval changes.
     */
    static JSONArray getWifiList(Context context) {
        try {
            String appId = MetaDataReader.getString(context, "POPINFO_APP_ID");
            String url = "https://cdn.service.example/api/2.0/ssid/list/android/" + appId
                    + "/";
            JSONObject info = httpGet(context, url);

            // 次回のWi-Fi情報取得スケジュール設定
            long interval = 0;
            try {
                // timeinterval is a count of seconds sent as text; a missing or non-numeric value
                // leaves interval at 0, which skips rescheduling.
                interval = Integer.parseInt(info.getString("timeinterval"));
            } catch (Exception e) {
                // fall through
            }

            // The comparison is made in milliseconds. For example, timeinterval 3600 is compared
            // as 3600000 with the stored millisecond interval, and the alarm is reset only if they
            // differ.
            if (interval > 0 && interval * 1000L != Preferences.getWifiListIntervalMillis(
                    context)) {
                // 保存済みのWi-Fi情報取得間隔と違う場合は、Preferenceとアラームを再設定。
                Preferences.putString(context, "popinfo_wifi_list_interval",
                        String.valueOf(interval));
                // The next run is set on the elapsed-realtime clock, one interval from now, so
                // wall-clock changes do not move it.
                long next = SystemClock.elapsedRealtime() + interval * 1000L;
                PopinfoHelper.scheduleWifiListAlarm(context, next);
            }

            // getJSONArray throws when infos is missing and null is returned, even if the interval
            // was already updated above.
            JSONArray array = info.getJSONArray("infos");
            return array;

        } catch (Exception e) {
            if (Popinfo.isDebugEnabled(context)) {
                String errorName = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Log.e("popinfo", "", e);
            }
            return null;
        }
    }
}
