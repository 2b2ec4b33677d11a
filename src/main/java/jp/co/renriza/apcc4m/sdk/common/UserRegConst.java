package jp.co.renriza.apcc4m.sdk.common;

/**
 * <pre>
 * This class is used to set the Constant values used by User Registration mechanism 
 * low-cost method.
 * </pre>
 */
public class UserRegConst {
	
	/** The HTTP Content-type */
    public static final String CONTENT_TYPE_KEY = "Content-type";
    
    /** The HTTP Content-type Mime type */
    public static final String CONTENT_TYPE_MIME_JSON = "application/json";
    
    /** The message send charset */
    public static final String SEND_MSG_CHARSET = "UTF-8";
    
    /** The response User Key */
    public static final String RESP_USER_KEY = "user";
    
    /** The response Apcmm User ID key */
    public static final String RESP_USER_ID ="apcUserId";
    
    /** The shared preference Apcmm User ID */
    public static final String SHARED_PREF_KEY_APC_USR_ID="apcUserId";
    
	/** The APC User Info sharedpreferences name */
	public static final String USR_SHARE_PREF_NAME = "jp.co.renriza.apcc4m.apc_user_info";
	
	/** The display User Registration screen disp flag */
	public static final String DISP_USR_REG_FLG = "DISP_USR_REG";
	
	/** The User Registration imformation */
	public static final String USER_REG_INFO = "USER_REG_INFO";
}
