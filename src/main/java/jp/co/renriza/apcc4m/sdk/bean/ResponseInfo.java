package jp.co.renriza.apcc4m.sdk.bean;

/**
 * Result of one HTTP response as FeedbackUtil.doResponse reads it: whether it succeeded (false
 * until set), the message for the user, and the body text (null when it could not be read).
 */
public class ResponseInfo {
	private boolean status = false;
	private String message;
	private String strJson;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStrJson() {
		return strJson;
	}

	public void setStrJson(String strJson) {
		this.strJson = strJson;
	}
}
