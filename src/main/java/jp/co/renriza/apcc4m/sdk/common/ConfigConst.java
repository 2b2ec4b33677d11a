package jp.co.renriza.apcc4m.sdk.common;

import android.graphics.Bitmap;

/**
 * APCC SDK Constant class.
 */
public class ConfigConst {

    // -----------------------------------------------------------------
    // Global
    // -----------------------------------------------------------------
    /**
     * APCC Tag.
     */
    public static final String APCC_SDK_TAG = "APCC4M SDK";

    /**
     * API Version.
     */
    public static final String API_VERSION = "v1";

    /**
     * key name of users resource URL in properties.
     */
    public static final String USER_REGIST_URL_PTRN = "users";

    /**
     * OS Version Name "Android".
     */
    public static final String OS_VERSION_ANDROID = "android";

    // -----------------------------------------------------------------
    // SSL Protocol
    // -----------------------------------------------------------------
    /**
     * Timeout for SSL connection.
     */
    public static final int TIMEOUT = 50000;

    /**
     * The default https port.
     */
    public static final int HTTPS_DEFAULT_PORT = 443;

    // -----------------------------------------------------------------
    // HTTP Header Key
    // -----------------------------------------------------------------
    /**
     * HTTP Header key for APC Auth Token.
     */
    public static final String HTTP_HEADER_APC_AUTH_TOKEN = "X-APC-Auth-Token";

    /**
     * HTTP Header key for APC Device Id.
     */
    public static final String HTTP_HEADER_APC_DEVICE_ID = "X-APC-Device-Id";

    /**
     * HTTP Header key for APC User Id.
     */
    public static final String HTTP_HEADER_APC_USER_ID = "X-APC-User-Id";

    /**
     * HTTP Header key for Content-Type.
     */
    public static final String HTTP_HEADER_CONTENT_TYPE_KEY = "Content-Type";

    /**
     * HTTP Header value for Content-Type header.
     */
    public static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";

    // -----------------------------------------------------------------
    // SharedPreference
    // -----------------------------------------------------------------
    /**
     * SP key for Language Code
     */
    public static final String APCC4M_LANGUAGE_CODE = "APCC4M_LANGUAGE_CODE";

    /**
     * SP key for MFS URL
     */
    public static final String APCC4M_MFS_URL = "APCC4M_MFS_URL";

    /**
     * SP key for Time-format
     */
    public static final String APCC4M_TIME_FORMAT = "APCC4M_TIME_FORMAT";

    // -----------------------------------------------------------------
    // SharedPreference For Push
    // -----------------------------------------------------------------
    /**
     * The value of key APCC4M_SENDER_ID.
     */
    public static final String APCC4M_SENDER_ID = "APCC4M_SENDER_ID";

    // -----------------------------------------------------------------
    // SharedPreference For Speech Recognition
    // -----------------------------------------------------------------
    /**
     * SP key for the speech recognition configuration file in "Feedback".
     */
    public static final String APCC4M_SPEECH_RECOGNITION_CONTROL_FLAG = "APCC4M_SPEECH_RECOGNITION_CONTROL_FLAG";

    /**
     * SP key for the Language of speech recognition configuration file in
     * "Feedback".
     */
    public static final String APCC4M_SPEECH_RECOGNITION_LANGUAGE = "APCC4M_SPEECH_RECOGNITION_LANGUAGE";

    // -----------------------------------------------------------------
    // SharedPreference For Feedback
    // -----------------------------------------------------------------
    /**
     * SP key for the screencapture size configuration file in "Feedback".
     */
    public static final String APCC4M_SCREENCAPTURE_SIZE = "APCC4M_SCREENCAPTURE_SIZE";

    /**
     * SP key for the count of feedback sequence configuration file in
     * "Feedback".
     */
    public static final String APCC4M_FEEDBACK_KEY_SEQUENCE = "APCC4M_FEEDBACK_KEY_SEQUENCE";

    /**
     * SP key for the reception time configuration file in "Feedback".
     */
    public static final String APCC4M_FEEDBACK_KEY_RECEPTION_TIME = "APCC4M_FEEDBACK_KEY_RECEPTION_TIME";

    // -----------------------------------------------------------------
    // SharedPreference For Wifi Notification
    // -----------------------------------------------------------------
    /**
     * SP key for WiFi type
     */
    public static final String APCC4M_WIFI_TYPE = "APCC4M_WIFI_TYPE";
    // -----------------------------------------------------------------
    // Feedback Tag
    // -----------------------------------------------------------------
    /**
     * APCC4M Feedback Tag.
     */
    public static final String APCC4M_TAG_FEEDBACK = "FBA";

    // -----------------------------------------------------------------
    // Http status checks
    // -----------------------------------------------------------------
    /**
     * Value 200 means everything is ok.
     */
    public static final int RETURN_CODE_200 = 200;

    /**
     * Value 401 means user is not authorized.
     */
    public static final int RETURN_CODE_401 = 401;

    /**
     * APCC4M GCM IntentService extends.
     */
    public static final String GCM_INTENT_SERV_NAME = "jp.co.renriza.apcc4m.sdk.service.GCMIntentService";

    // -----------------------------------------------------------------
    // UI 1-3
    // -----------------------------------------------------------------
    // Data
    /**
     * Password.
     */
    public static final String password = "YOUR_PASSWORD";

    /**
     * User name.
     */
    public static final String userName = "YOUR_USER_NAME";

    /**
     * HTTP status 200.
     */
    public static final Integer StatusCode_200 = Integer.valueOf(ConfigConst.RETURN_CODE_200);

    // URL parts
    public static final String APID = "apId=";
    /**
     * URL fragments joined by ConfigUtil.getUrl, which adds no separators. Any "=", "/" or "?"
     * must be part of the fragment itself. APID and APIDTYPE are query parameter prefixes.
     * PICTURES carries its own slashes while the other segments do not.
     */
    public static final String APIDTYPE = "apIdType=";
    public static final String DEVICES = "devices";
    public static final String FEEDBACKS = "feedbacks";
    public static final String COMMENTS = "comments";
    public static final String PICTURES = "/pictures/";
    /**
     * Path segment spelled with an underscore.
     */
    public static final String WIFINOTIFICATIONS = "wifi_notifications";

    /**
     * Holds the HTTPS port 443, boxed from HTTPS_DEFAULT_PORT, not an HTTP status code.
     */
    public static final Integer httpCode = Integer.valueOf(ConfigConst.HTTPS_DEFAULT_PORT);
    /**
     * Both timeouts follow TIMEOUT, so changing TIMEOUT changes both at once. They use the same
     * unit as TIMEOUT.
     */
    public static final Integer SO_TIMEOUT = Integer.valueOf(ConfigConst.TIMEOUT);
    public static final Integer CONNECTION_TIMEOUT = Integer.valueOf(ConfigConst.TIMEOUT);
    /**
     * Boxed from RETURN_CODE_401. Integer.valueOf caches only -128 to 127, so 200 and 401 are
     * distinct objects per boxing. Compare them with equals() or intValue(), never ==.
     */
    public static final Integer StatusCode_401 = Integer.valueOf(ConfigConst.RETURN_CODE_401);
    /**
     * These two repeat the literal 50000 rather than referring to TIMEOUT. They do not change when
     * TIMEOUT changes.
     */
    public static final int HTTP_CONN_TIMEOUT = 50000;
    public static final int HTTP_CONN_SO_TIMEOUT = 50000;

    // 1-3
    // Constant-parts shared
    /**
     * Send message to Server Encoding format.
     */
    public static final String SEND_MSG_CHARSET = "UTF-8";

    /**
     * SelfScreenCapture NO.
     */
    public static final String SCREENCAPTURE_KIND_SELF = "Self";

    /**
     * NoneScreenCapture NO.
     */
    public static final String SCREENCAPTURE_KIND_NO = "None";

    /**
     * Select NO.
     */
    public static final String SCREENCAPTURE_NO = "1001";

    /**
     * Send screen info.
     */
    public static final String SCREENCAPTURE_SEND = "Send current screen's capture.";

    /**
     * Servlet Send Feedback info.
     */
    public static final String SERVLET_SEND_FEEDBACK_INFO = "SendFeedBackInfoServlet";

    /**
     * Select Bitmap
     */
    public static Bitmap SELECT_PICTURE = null;

    /**
     * Screen Bitmap
     */
    public static Bitmap SCREEN_PICTURE = null;

    // US1_3_01
    /**
     * Failed Message.
     */
    public static final String ERROR_US1_3_01 = "Comment Sending Failed.";

    /**
     * Succeed Message.
     */
    public static final String INFO_US1_3_01 = "Comment Sent Successfully.";

    /**
     * Warning Message.
     */
    public static final String WARN_US1_3_01 = "Please input your comment!";

    /**
     * Error
     */
    public static final String ERROR_US2_2_07 = "Access denied.";

    /**
     * SUCCESS
     */
    public static final String SUCCESS = "Success";

    /**
     * message max size
     */
    public static final int MSG_MAX_SIZE = 5 * 1024 * 1024;

    /**
     * message size is too large
     */
    public static final String ERROR_US2_13_04 = "Message's total size is too large!";

    /**
     * get feedback list failed error.
     */
    public static final String ERROR_US2_13_01 = "Get Feedback List Failed.";

    /**
     * get detail feedback comment failed error.
     */
    public static final String ERROR_US2_13_02 = "Get Detail Feedback Comment Failed.";

    /**
     * get large image failed error.
     */
    public static final String ERROR_US2_13_03 = "Get Large Image Failed.";

    /**
     * get wifi push notification failed error.
     */
    public static final String ERROR_US2_13_05 = "Get Wifi Push Notification Failed.";

    /**
     * User is not registered.
     */
    public static final String ERROR_USER_NOT_REGISTERED = "You should be registered.";

    /**
     * Screencapture is too big.
     */
    public static final String ERROR_SCREENCAPTURE_TOO_BIG = "The size of picture is no more than 1M.";

    /**
     * No screencapture chosen.
     */
    public static final String ERROR_NO_SCREENCAPTURE = "Please choose a screencapture to upload.";
}
