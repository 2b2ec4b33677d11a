/*
 * Unit tests for the SDK's static helpers under Robolectric: FeedbackUtil's response handling and
 * image decoding, UserRegUtil's stored ids and JSON parsing, ConfigUtil's manifest meta-data,
 * versions and date formatting, TraceLogger's log text and StreamUtil's line reading. HTTP
 * responses are built in memory by the response helper, so no network is involved.
 */
package jp.co.renriza.apcc4m.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import jp.co.renriza.apcc4m.sdk.bean.CollFeedbackDetailQuery;
import jp.co.renriza.apcc4m.sdk.bean.ResponseInfo;
import jp.co.renriza.apcc4m.sdk.bean.UserRegInfo;
import jp.co.renriza.apcc4m.sdk.common.ConfigUtil;
import jp.co.renriza.apcc4m.sdk.common.FeedbackUtil;
import jp.co.renriza.apcc4m.sdk.common.FeedbackUtil.DoResponseEnum;
import jp.co.renriza.apcc4m.sdk.common.StreamUtil;
import jp.co.renriza.apcc4m.sdk.common.UserRegUtil;
import jp.co.renriza.apcc4m.sdk.log.TraceLogger;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void doResponseGivesStatusAndMessageByHttpCode() throws Exception {
		// The three arrays are read in step by index: 200 and 201 give status true and "Success"
		// for WifiPushGet, 401 gives "Access denied.", and 404 and 500 give that kind's failure
		// text; the body comes back as strJson in every case.
		int[] codes = {200, 201, 401, 404, 500};
		boolean[] ok = {true, true, false, false, false};
		String[] messages = {"Success", "Success", "Access denied.", "Get Wifi Push Notification Failed.",
				"Get Wifi Push Notification Failed."};
		for (int i = 0; i < codes.length; i++) {
			ResponseInfo info = FeedbackUtil.doResponse(response(codes[i], "{\"code\":" + codes[i] + "}"),
					DoResponseEnum.WifiPushGet);
			assertEquals("HTTP " + codes[i], ok[i], info.isStatus());
			assertEquals("HTTP " + codes[i], messages[i], info.getMessage());
			assertEquals("{\"code\":" + codes[i] + "}", info.getStrJson());
		}
		// The message depends on the DoResponseEnum kind as well as the code: FeedBackSend success
		// and FeedBackList failure each have their own text.
		assertEquals("Comment Sent Successfully.",
				FeedbackUtil.doResponse(response(201, "{}"), DoResponseEnum.FeedBackSend).getMessage());
		assertEquals("Get Feedback List Failed.",
				FeedbackUtil.doResponse(response(500, ""), DoResponseEnum.FeedBackList).getMessage());
	}

	@Test
	public void aGalleryFileThatIsNoImageGivesNull() throws Exception {
		// Makes Robolectric's BitmapFactory reject data that is not an image, so decoding the text
		// file fails and both decoders return null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File file = File.createTempFile("gallery", ".jpg");
		Files.write(file.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		assertNull(FeedbackUtil.convertToBitmap(3000, file.getPath()));
		assertNull(FeedbackUtil.getImageToBitmap(file.getPath()));
		file.delete();
	}

	@Test
	public void userRegUtilKeepsTheIds() {
		Application app = RuntimeEnvironment.getApplication();
		// Before any set the user id reads as ""; setUserID refuses "" with false both before and
		// after a real id is stored, and the refused call leaves "apc7" in place.
		assertEquals("", UserRegUtil.getUserID(app));
		assertFalse(UserRegUtil.setUserID(app, ""));
		assertTrue(UserRegUtil.setUserID(app, "apc7"));
		assertFalse(UserRegUtil.setUserID(app, ""));
		assertEquals("apc7", UserRegUtil.getUserID(app));

		// setRegistrationId returns the token it replaces, "" the first time, and stores
		// appVersion 1 in the "com.google.android.gcm" preferences, the same value getAppVersion
		// gives below.
		assertEquals("", UserRegUtil.setRegistrationId(app, "token-1"));
		assertEquals("token-1", UserRegUtil.setRegistrationId(app, "token-2"));
		assertEquals(1, app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getInt("appVersion", 0));
	}

	@Test
	public void userRegUtilReadsUserAndFaultJson() throws Exception {
		// extractUserID reads user.apcUserId from the body; a user object without the id, or a 500
		// body that is not JSON, both give "".
		assertEquals("apc7", UserRegUtil.extractUserID(response(201, "{\"user\":{\"apcUserId\":\"apc7\"}}")));
		assertEquals("", UserRegUtil.extractUserID(response(201, "{\"user\":{}}")));
		assertEquals("", UserRegUtil.extractUserID(response(500, "Internal Server Error")));

		// The JSON's dob is read into birthDate; regId is present but not checked.
		UserRegInfo user = UserRegUtil.extractJSONResult(new JSONObject("{\"user\":{\"apcUserId\":\"apc7\","
				+ "\"age\":35,\"ageRange\":\"30\",\"dob\":\"19900401\",\"gender\":\"F\",\"name\":\"Hanako\","
				+ "\"email\":\"hanako@mail.example\",\"regId\":\"token-1\"}}"));
		assertEquals("apc7", user.getApcUserId());
		assertEquals(Integer.valueOf(35), user.getAge());
		assertEquals("30", user.getAgeRange());
		assertEquals("19900401", user.getBirthDate());
		assertEquals("F", user.getGender());
		assertEquals("Hanako", user.getName());
		assertEquals("hanako@mail.example", user.getEmail());
		// A fault object, or JSON with no user object, gives null instead of a UserRegInfo.
		assertNull(UserRegUtil.extractJSONResult(new JSONObject("{\"fault\":{\"code\":\"404\","
				+ "\"message\":\"User not found\",\"details\":\"apcUserId apc9\",\"data\":{\"id\":\"apc9\"}}}")));
		assertNull(UserRegUtil.extractJSONResult(new JSONObject("{\"users\":[]}")));
	}

	@Test
	public void configUtilReadsMetaDataVersionsAndTimestamps() {
		Application app = RuntimeEnvironment.getApplication();
		// These values come from the test app's manifest meta-data; the device id is the Android
		// release string followed by 27 digits.
		assertEquals("https://mfs.apcc4m.example/", ConfigUtil.readConfigStrValue(app, "APCC4M_MFS_URL"));
		assertEquals("apc-auth-token-famima", ConfigUtil.readConfigStrValue(app, "X-APC-Auth-Token"));
		assertEquals(Integer.valueOf(0), ConfigUtil.readConfigIntValue(app, "APCC4M_WIFI_TYPE"));
		assertFalse(ConfigUtil.isUserAppWithRegistration(app));
		assertEquals(1, ConfigUtil.getAppVersion(app));
		assertEquals("1.0", ConfigUtil.getAppVersionName(app));
		assertTrue(ConfigUtil.getDeviceIdAfter6(app).matches(Build.VERSION.RELEASE + "\\d{27}"));

		// Edits the meta-data bundle in place through the shadow package manager, so the following
		// ConfigUtil calls read the new language, time format and sender id.
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		meta.putString("APCC4M_LANGUAGE_CODE", "en");
		meta.putString("APCC4M_TIME_FORMAT", "d MMM yyyy");
		meta.putString("APCC4M_SENDER_ID", "id:100000000002");
		// 2023-11-15 12:00 UTC: the same day in every time zone from -11 to +11.
		assertEquals("15 Nov 2023", ConfigUtil.getFormatTimestamp(app, "1700049600000"));
		// The "id:" prefix of the stored value is dropped.
		assertEquals("100000000002", ConfigUtil.getSenderID(app));
	}

	@Test
	public void traceLoggerAndStreamUtilWriteWhatTheyRead() {
		CollFeedbackDetailQuery row = new CollFeedbackDetailQuery();
		row.set_id("c1");
		row.setRatingBar(4);
		// TraceLogger logs under the tag "APCC4M TRACE" as Class.method(args), each argument as
		// Type{ value }, a bean's fields listed by name with ints shown as Integer, and arrays in
		// Arrays.toString form.
		new TraceLogger().inputTrace("FeedbackSQLite", "insertByQuery", new Object[] {row, new int[] {1, 2}});
		assertEquals("FeedbackSQLite.insertByQuery(CollFeedbackDetailQuery{ _id : String{ c1 }, comment : null, "
				+ "create_time_stamp : null, feedback_id : null, reply_flag : Integer{ 0 }, fail_flag : Integer{ 0 }, "
				+ "ratingBar : Integer{ 4 } }, int[]{ [1, 2] })",
				ShadowLog.getLogsForTag("APCC4M TRACE").get(0).msg);

		// Every line, the last included, ends with "\n", and "\r\n" comes back as "\n".
		assertEquals("a\nb\n", StreamUtil.convertStreamToString(
				new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Status line without a reason phrase, and the body as a UTF-8 string entity.
	 */
	private static HttpResponse response(int code, String body) throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, null));
		response.setEntity(new StringEntity(body, "UTF-8"));
		return response;
	}
}
