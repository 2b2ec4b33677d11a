/*
 * Holds the app's shared constants: server base addresses and endpoint paths, HTTP header names,
 * JSON and preference keys, result codes and web page addresses. Final fields are fixed at compile
 * time or when the class loads. The many non-final static fields are process-wide state that any
 * code can reassign, and every other reader then sees the change. Several names share one string
 * value, such as "notificationId", "result", "content" and "pushType", yet each is a separate
 * field, so changing one leaves the others as they were.
 */
package jp.talsafen.famimawifi.common;

import android.os.Build;

public class FMConst {

    /**
     * Not final, so it keeps whatever value was last assigned to it for the life of the process,
     * starting from false.
     */
    public static boolean DIALOG_FLAG = false;
    /**
     * The connection timeout and the socket timeout below share the value 50000, but they are
     * separate fields, so either can be changed alone.
     */
    public static final int HTTP_CONN_TIMEOUT = 50000;

    public static final int HTTP_CONN_SO_TIMEOUT = 50000;

    /**
     * API_VERSION is "v1" and FM_API_VERSION is "v1.0". ERROR_LOGS_URI spells "v1" inline, so
     * changing API_VERSION does not move that path.
     */
    public static final String API_VERSION = "v1";
    //サービスの休止時間
    public static int SERVICE_RESTART_TIME = 20000;

    public static final String FM_API_VERSION = "v1.0";
    /**
     * BASEURI ends with a slash and BASERELURI does not, so paths joined to them have to match
     * that difference. Both are non-final and can be swapped at runtime.
     */
    public static String BASERELURI = "https://manage.storenet.example/api/k63zc";
    public static String BASEURI = "https://manage.storenet.example/api/";
    public static String ACCESS_POINT_KEY_URL = "http://redir.storenet.example/redir/";

    /**
     * These patterns are relative segments with no leading slash, while the tops and members paths
     * below all start with a slash.
     */
    public static final String FM_USER_REGIST_URL_PTRN = "mstAppUsers";
    public static final String FM_PUSH_NOTIFICATION_URL_PTRN = "user_notifications";
    public static final String FM_CAMPAIN_PTRN = "contents";
    public static final String WIFINOTIFICATIONS = "wifi_notifications";
    /**
     * Each received/opened pair sits under its own prefix. The Wi-Fi pair begins with the same
     * text as WIFINOTIFICATIONS.
     */
    public static final String FM_PUSH_RECEIVED =  "notifications/received";
    public static final String FM_PUSH_OPENED = "notifications/opened";
    public static final String WIFI_PUSH_RECEIVED =  "wifi_notifications/received";
    public static final String WIFI_PUSH_OPENED = "wifi_notifications/opened";
    public static final int FM_PUSHLIST_MAXLENGTH = 24;
    public static final String FM_SEND_CHARSET = "UTF-8";

    /**
     * Each tops path ends in "?" so a query string can follow directly.
     * WIFI_INFO_LOGIN_CONFIRM_URI is the same path as TOPS_INFO_CONFIRM_URI without the "?".
     */
    public static String TOPS_INFO_GET_URI = "/tops/internet_auth_info.json?";
    public static String TOPS_INFO_CONFIRM_URI = "/tops/internet_auth_check.json?";
    public static String TOPS_INTERNET_CONNECT_URI = "/tops/internet_connect.json?";
    public static String TOPS_GET_INTERNET_CONNECT_URL_URI = "/tops/get_internet_connect_url.json?";

    public static String WIFI_INFO_LOGIN_CONFIRM_URI = "/tops/internet_auth_check.json";
    public static String VIP_LOGIN_URI = "/members/login.json";
    public static String MEMBER_INTERIM_REGISTRATION_URI = "/members/register.json";
    public static String MEMBER_DELETE_URI = "/members/delete.json";
    public static String MEMBER_CHANGE_PASSWORD_URI = "/members/changePass.json";
    /**
     * Among the members paths, only this one ends in "?", so a query string can be appended to it.
     */
    public static String MEMBER_PASSWORD_RESETPASS_URI = "/members/resetPass.json?";
    public static String CHECK_URL = "http://app.storenet.example/internet/connect";
    /**
     * These three start as null and hold whatever was last assigned, so any reader must allow for
     * null.
     */
    public static String EMAIL_FOR_CHECK = null;
    public static String PWD_FOR_CHECK = null;
    public static String URL_FOR_CHECK = null;

    public static final String TOKEN_KEY = "token";

    /**
     * Both shop Wi-Fi addresses start out equal and end in "?". They are non-final, so they can
     * hold different values at runtime.
     */
    public static String SHOP_WIFI_URL = "https://app.storenet.example/tops/appli_login?";
    public static String SHOP_WIFI_REAL_URL = "https://app.storenet.example/tops/appli_login?";

    public static String MY_COUPON_URI = "https://rewards.example/my/user_coupons";

    public static String CAMPAIGN_COUNT= "campaign_count";

    public static String CAMPAIGN_IAMGE_URL= "campaign_image_url";
    public static String CAMPAIGN_WEBVIEW_URL= "campaign_webview_url";
    public static int MAX_IAMGE_COUNTS = 30;

    public static String FEEDBACK_URL= "https://www.retailer.example/other/faq.html";
    public static String MAIN_SERVICE_URI= "https://www.retailer.example/services.html";
    /**
     * The final addresses with CNT in their names are all on the app host, while similarly named
     * partners such as MAIN_SERVICE_URI are non-final and point to other pages.
     */
    public final static String MAIN_SERVICE_URI_CNT8= "http://app.storenet.example/cnt8/index.html";
    public final static String NEW_COMMODITY_URI_CNT4= "http://app.storenet.example/cnt4/index.html";
    public final static String FAMILY_CO_JP= "https://www.retailer.example/";
    public static String FAMIMA_PARK_URI = "http://rewards.example/";
    public static String ADVERTISING_URI= "http://rewards.example/contents/news";
    public static String APP_USE_URL= "https://www.retailer.example/services/smartphone/wlan/app.html";
    public static String CAMPAIGN_PAGE_URI= "https://www.retailer.example/campaign.html";
    public final static String CAMPAIGN_PAGE_CNT3= "http://app.storenet.example/cnt3/index.html";
    public static String FIRST_START= "first_start";
    public static String FeedBackInfo= "feedBackInfo";
    /**
     * Several not-logged-in pages share the cnt9 directory and differ only by file name.
     */
    public final static String FeedBack_Not_login= "http://app.storenet.example/cnt9/index.html";
    public final static String APP_USE_URL_CNT10= "http://app.storenet.example/cnt10/index.html";
    public static String COUPON_APPLICATION_URI= "https://rewards.example/prizes/index";
    public static String WEBSHOPPING_CLIENT_URI = "http://sp.eshop.example/shop/";
    /**
     * Coupon state is a string where "0" means valid and "1" means not valid, the reverse of
     * UPDATECODE_TRUE, which uses "1" for true.
     */
    public final static String COUPON_VALID = "0";
    public final static String COUPON_NO_VALID = "1";


    /**
     * These key names equal their own constant names.
     */
    public static final String APCC4M_MFS_URL = "APCC4M_MFS_URL";
    public static final String APCC4M_WIFI_TYPE = "APCC4M_WIFI_TYPE";

    /**
     * Only a host name, with no scheme or path, unlike the other addresses here.
     */
    public final static String checkNetworkUrl="www.apple.com";
    //利用規約,個人情報・利用ゴール
    public final static String settingAgree_Not_login="http://app.storenet.example/cnt9/index1.html";
    /**
     * The two login agreement addresses differ only by the "/info/" segment. settingPrivate_url2
     * repeats FEEDBACK_URL's value.
     */
    public final static String settingAgree_login="http://www.vendor.example/jp/ja/privacy_policy/";
    public final static String settingAgree_login_="http://www.vendor.example/jp/ja/info/privacy_policy/";
    public final static String settingPrivate_url1="https://www.retailer.example/other/privacy_policy.html";
    public final static String settingPrivate_url2="https://www.retailer.example/other/faq.html";
    public final static String settingPrivate_not_login1="http://app.storenet.example/cnt9/index2.html";
    public final static String settingPrivate_not_login2="http://app.storenet.example/cnt9/index3.html";
    public final static String settingPrivate_not_login3="http://app.storenet.example/cnt9/index4.html";

    public final static String APCC_FM_TAG = "FM";
    /**
     * APIDTYPE and APID carry a trailing "=" so a value can follow directly, while WIFI_BSSID is
     * the bare "apId" name.
     */
    public final static String APIDTYPE = "apIdType=";
    public final static String APID = "apId=";
    public final static String WIFI_BSSID = "apId";
    public static String PRE_TOKEN = "pre_token";
    /**
     * Starts empty and, being non-final, holds whatever value is assigned at runtime.
     */
    public static String FM_WEB_COOKIE = "";
    public final static String FM_COUNT = "COUNT";
    public final static String FM_TIME_FORMAT = "FM_TIME_FORMAT";
    public static String FM_PREFERENCES = "preferences";
    public static String FM_FILE_NAME = "FamilyMart";
    /**
     * The X-APC- headers and the X-APCC- headers are different names. HTTP_HEADER_FM_USER_ID and
     * HTTP_HEADER_FM_APC_USER_ID are two distinct headers.
     */
    public final static String HTTP_HEADER_FM_USER_ID ="X-APC-User-Id";
    public final static String FM_LANGUAGE_CODE = "FM_LANGUAGE_CODE";
    public final static String HTTP_HEADER_FM_DEVICE_ID = "X-APC-Device-Id";
    public final static String HTTP_HEADER_FM_TOKEN = "X-APC-Auth-Token";
    public final static String HTTP_HEADER_FM_COMPANY_ID = "X-APCC-Company-Id";
    public final static String HTTP_HEADER_FM_APC_USER_ID = "X-APCC-User-Id";
    public final static String HTTP_HEADER_FM_SIGN_KEY = "X-APCC-Sign-Key";
    public final static String HTTP_HEADER_FM_CHARSET = "charset";
    public final static String HTTP_HEADER_FM_CONTENT_TYPE_KEY = "Content-Type";
    public final static String HTTP_HEADER_FM_CONTENT_TYPE_JSON = "application/json";
    public static String USER = "user";
    /**
     * ACESSPOINTKEY has no initializer, so it is null until assigned. Access_Key is the fixed key
     * name.
     */
    public static String ACESSPOINTKEY;
    public final static String Access_Key = "access_point_key";
    public static String SHOP_NAME ="shopName";
    /**
     * Each _VALUE constant is a fixed value paired with the key name declared just before it.
     */
    public final static String BIRTHDAY_KEY = "birthday";
    public final static String BIRTHDAY_VALUE = "1988";
    public final static String SERVICE_ID_KEY = "service_id";
    public final static String SERVICE_ID_VALUE = "k4rsb";
    public final static String DEVICE_TYPE_KEY ="device_type";
    public final static String DEVICE_TYPE_VALUE = "a";
    public final static String DEVICE_VERSION_KEY = "device_version";
    public final static String ACTIVATE_FLG_KEY = "activate_flg";
    public final static String ACTIVATE_FLG_VALUE = "0";
    public final static String SUBSCRIPTIONS_KEY = "subscriptions";
    /**
     * final fixes only the array reference. Its five elements can still be written, and every
     * reader shares the same array.
     */
    public final static Integer[] SUBSCRIPTIONS_VALUE = {1,1,0,1,1};
    public final static String FIRST_USE_KEY = "firstUse";
    public final static String MAC_ADDRESS_KEY = "mac_address";
    public final static String DEVICE_TOKEN_KEY = "device_token";
    public final static String IP_ADDR = "ip_addr";
    public final static String AREA_ID = "area_id";
    public final static String LOGIN_KEY = "login";
    public final static String LOGIN_IDENTITY_KEY = "login_identity";
    public final static String USER_TYPE = "is_temporary";
    public final static String DATE_X_KEY = "date_x";
    /**
     * Read once, when the class is initialized, from the running device's Android release string.
     */
    public final static String DEVICE_VERSION_VALUE = Build.VERSION.RELEASE;
    public final static String TOKEN_USER_ID_KEY = "apcUserId";
    public final static String TOKEN_DEVICE_KEY = "device";
    public final static String TOKEN_REG_ID_KEY = "regId";
    public final static String GENDER = "gender";
    public final static String NOTIFICATION_ID = "notificationId";
    /**
     * Each failed check has its own negative value from -1 to -6, and WIFI_CHECK_OK is 1. No
     * result is 0, so a sign test separates success from failure.
     */
    public static final int WIFI_CHECK_LOCATION_OFF = -1;
    public static final int WIFI_CHECK_LOCATION_DISABLE = -2;
    public static final int WIFI_CHECK_WIFI_OFF = -3;
    public static final int WIFI_CHECK_SSID_WRONG = -4;
    public static final int WIFI_CHECK_IP_INVALID = -5;
    public static final int WIFI_CHECK_LOCATION_COARSE = -6;
    public static final int WIFI_CHECK_OK = 1;
    /**
     * Non-final int starting at 0, shared by the whole process.
     */
    public static int NOTIFICATION_INDEX = 0;
    public final static String OLD_PASSWORD_KEY = "current_password";
    public final static String NEW_PASSWORD_KEY = "new_password";
    public final static String PASSWORD_KEY = "password";
    public final static String RESULT_KEY = "result";
    public static int FAKE_OVERDUE = 86400000;
    /**
     * Result codes are four-character strings compared as text, so "0000" must keep its leading
     * zeros.
     */
    public final static String CODE_SUCCESS = "0000";
    public final static String CODE_LOGIN_FAILED = "1000";
    public final static String CODE_REGISTER_FAILED_01 = "1004";
    public final static String CODE_REGISTER_FAILED_02 = "9001";
    public final static String CODE_REAL_USER_TOKEN_OVERDUE = "1003";
    public final static String CODE_ACCESS_ERROR = "1999";
    public final static String CODE_ACCOUNT_CHANGE_FAILED = "1007";
    public final static String CODE_TOKEN_OVERDUE = "1009";
    public final static String CODE_PASSWOROD_RESET_FAILED = "1010";
    public final static String CODE_GET_INFO_FAILED = "1011";
    public final static String CODE_CONNECTION_COUNT_OVER = "1008";
    /**
     * Both addresses embed the same package name as packageName below, so a rename has to touch
     * all three.
     */
    public static String CHECK_VERSION_UPDATE_URL = "https://androidquery.appspot.com/api/market?app=jp.talsafen.famimawifi&locale=ja";
    public static String VERSION_UPDATE_URL = "https://play.google.com/store/apps/details?id=jp.talsafen.famimawifi&rdid=jp.talsafen.famimawifi";
    public static String VERSION_CODE = "version_code";
    public static String KEY_VERSION = "version";
    public static String KEY_WBODY = "wbody";

    /**
     * These are plain key strings. IN_NOTIFICATION_ID has the same value as NOTIFICATION_ID and
     * JSON_NOTIFICATION_ID.
     */
    public static String IN_BSSID = "BSSID";
    public static String IN_URI = "uri";
    public static String IN_PUSH_POPUP = "popup";
    public static String IN_PUSH_TITLE = "title";
    public static String IN_NOTIFICATION_ID = "notificationId";
    public static String IN_UPDATE_CODE = "update_code";

    public static String FAMIMA_WIFI_SSID = "Famima_Wi-Fi";
    public static String wifi_lock_name = "FMAPP_WIFI_LOCK";

    public static String IN_PAGE = "page";
    public static String IN_PUSH_INFO = "mPushInfo";
    public static String IN_LIST_POSITION = "position";
    public static String IN_AUTO_LOGIN = "auto_login";

    public final static String NOTIFICATION = "notification";
    public static String NOTIFICATION_FLAG = "notification_flag";
    /**
     * NOT_OPEN, NOT_ARRIVE and NOT_READ are all "0", and the two success flags are "1". Each state
     * still has its own name.
     */
    public final static String NOT_OPEN = "0";
    public final static String SUCCESS_OPEN = "1";
    public final static String NOT_ARRIVE = "0";
    public final static String SUCCESS_ARRIVE = "1";
    public static final String NOT_READ = "0";

    public final static String UPDATECODE_TRUE = "1";
    public static String SETTINGS_GENERAL_NOTIFICATION = "generalNotification";
    public static String SETTINGS_WIFI_NOTIFICATION = "wifiNotification";
    public static String BD_KEY = "key";
    public static String BD_USER_ID = "user_id";
    public static String MAIN_ACTIVITY_EXIST_NOTIFICATION_TRUE ="1";
    public static String MAIN_ACTIVITY_HOME ="home";
    public static String MAIN_ACTIVITY_COUPON ="coupon";
    public static String MAIN_ACTIVITY_CAMPAIGN ="campaign";
    public static String MAIN_ACTIVITY_GAME ="game";
    public static String MAIN_ACTIVITY_HELP ="help";
    public static String MAIN_ACTIVITY_SETTINGS ="settings";
    /**
     * The starting size of 10 is separate from FM_PUSHLIST_MAXLENGTH, which is 24.
     */
    public static int PUSH_LIST_INIT_SIZE = 10;
    public final static String PUSH_TYPE = "pushType";
    public final static String PUSH_TYPE_VALUE = "0";
    /**
     * General push types use the N prefix and Wi-Fi push types the W prefix, with matching
     * suffixes 01 to 03 for news, new goods and coupon.
     */
    public final static String PUSH_NEWS = "N01";
    public final static String PUSH_NEW_GOODS = "N02";
    public final static String PUSH_COUPON = "N03";
    //WifiPush追加
    public final static String WIFI_PUSH_NEWS = "W01";
    public final static String WIFI_PUSH_NEW_GOODS = "W02";
    public final static String WIFI_PUSH_COUPON = "W03";
    //dialog tag
    public static String UserInfo_Dialog = "UserInfoDialog";
    public static String Agreement_Dialog = "AgreementDialog";
    public static String About_new_Goods = "AboutNewGoodsFragment";
    public static String Notification_Dialog = "NotificationDialogFragment";
    //共通
    public static String Loading = "Loading ...";
    public static String DEFAULT = "default";

    public static String packageName = "jp.talsafen.famimawifi";

    //////// JSON情報　 /////////
    public static String JSON_NOTIFICATION = "notification";
    /**
     * Some JSON keys repeat other constants' values: JSON_NOTIFICATION equals NOTIFICATION,
     * JSON_PUSH_TYPE equals PUSH_TYPE, and JSON_CAMPAIGN_CONTENT equals JSON_PUSH_COMMON.
     */
    public static String JSON_NOTIFICATIONS = "notifications";
    public static String JSON_STATUS = "status";
    public static String JSON_RESULT ="result";
    public static String JSON_CODE = "code";
    public static String JSON_PUSH_MESSAGE = "push_message";
    public static String JSON_PUSH_POPUP = "popup";
    public static String JSON_PUSH_TIME = "pushDeliveryTime";
    public static String JSON_BODY = "body";
    public static String JSON_PUSH_TIMING = "pushTiming";
    public static String JSON_PUSH_TYPE = "pushType";
    public static String JSON_IMAGE_URL = "imageUrl";
    public static String JSON_PUSH_TITLE = "title";
    public static String JSON_PUSH_COMMON = "content";
    public static String JSON_PUSH_UNIQUE = "uniqueContent";
    public static String JSON_PUSH_VALID_FROM = "pushValidFrom";
    public static String JSON_PUSH_VALID_TO = "pushValidTo";
    public static String JSON_NOTIFICATION_ID = "notificationId";
    public static String JSON_CAMPAIGN_CONTENT = "content";
    public static String JSON_CAMPAIGN_TYPE = "type";
    public static String JSON_CAMPAIGN_IAMGE = "pictureUrls";
    public static String JSON_CAMPAIGN_WEBVIEW = "webviewUrls";
    public static String JSON_CAMPAIGN_CREATE_TIME = "createTime";
    public static String JSON_COUPON_START_DATE = "couponStartDate";
    public static String JSON_COUPON_END_DATE = "couponEndDate";
    // ランダム定数
    public static String RANDOM_HOUR = "randomHour";
    public static String RANDOM_MINUTE = "randomMinute";


    public final static String SEX_KEY = "sex";
    /**
     * Boxed Integer values 1 and 2 paired with the key SEX_KEY.
     */
    public final static Integer SEX_MAN_VALUE = 1;
    public final static Integer SEX_WOMAN_VALUE = 2;

    //ウェブアドレス
    public static String FM_POINT_URI = "https://www.retailer.example/pay.html";
    public static final String FM_POINT_URI_CNT5 = "http://app.storenet.example/cnt/index1.html";
    public static String FINGER_AND_THUMB_URI = "https://www.retailer.example/campaign/otoku.html";
    public static final String FINGER_AND_THUMB_URI_CNT6 = "http://app.storenet.example/cnt6/index.html";
    public static String NEW_COMMODITY_URI ="https://www.retailer.example/goods.html";
    /**
     * A relative path with no leading slash that starts with its own version segment.
     */
    public static String ERROR_LOGS_URI = "v1/error_logs";

    // 周辺店舗
    public static String SURROUNDING_SHOPS_URI = "https://www.retailer.example/store.html";
    public static final String SURROUNDING_SHOPS_URI_CNT7 = "http://app.storenet.example/cnt7/index.html";
    /**
     * A full map address that already carries its query string, so nothing more is needed to open
     * it.
     */
    public static String SURROUNDING_SHOPS_POINT_SHOW_MAP_URI = "https://as.chizumaru.com/store/s/sphLMap?acc=store0&ftop";


}
