package jp.co.renriza.apcc4m.sdk.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean class for fault info.
 *
 */
public class FaultInfo {
	private String code;
	private String message;
	private String details;
	private HashMap<String, String> data;
	
	public static final String JSON_KEY_FAULT = "fault";
	public static final String JSON_KEY_CODE = "code";
	public static final String JSON_KEY_MESSAGE = "message";
	public static final String JSON_KEY_DETAILS = "details";
	public static final String JSON_KEY_DATA = "data";
	
	public FaultInfo() {}
	
	/**
	 * Retrieves Error detail code for this Fault element.
	 * @return code for this Fault element.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets Error code for this Fault element.
	 * @param code.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Returns Error message for this Fault element.
	 * @return Error message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets Error message for this Fault element.
	 * @param message.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns Details for this Fault element.
	 * @return details.
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * Sets Details for this Fault element.
	 * @param details.
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * Returns error data for this Fault element.
	 * @return error data.
	 */
	public HashMap<String, String> getData() {
		return data;
	}

	/**
	 * Sets Error data for this Fault element.
	 * @param data.
	 */
	public void setData(HashMap<String, String> data) {
		this.data = data;
	}

	 /**
	 * Constructs this struct from JSON object.
	 * @param json JSONObject.
	 * @throws JSONException Exception.
	 */
	public FaultInfo(JSONObject json) throws JSONException {
		// code, message and details are required: a missing key makes getString throw
		// JSONException, and no object is built.
		code = json.getString(JSON_KEY_CODE);
		message = json.getString(JSON_KEY_MESSAGE);
		details = json.getString(JSON_KEY_DETAILS);
		// data is optional. When absent it stays null, and toJSON then leaves the data key out.
		if (json.has(JSON_KEY_DATA)) {
			data = getData(json.getJSONObject(JSON_KEY_DATA));
		}
	}

	/**
	 * Private overload, separate from the public getter. It copies every key of the nested object
	 * into a new map, reading each value as a string.
	 */
	private HashMap<String, String> getData(JSONObject data) throws JSONException {
		HashMap<String, String> msgData = new HashMap<String, String>();
		for (Iterator<String> iter = data.keys(); iter.hasNext();) {
			String k = iter.next();
			msgData.put(k, data.getString(k));
		}
		return msgData;
	}

	/**
	 * Returns this struct in JSON format.
	 * @return Fault JSONObject for this instance.
	 * @throws JSONException Exception.
	 */
	public JSONObject toJSON() throws JSONException {
		final JSONObject msg = new JSONObject();
		final JSONObject fault = new JSONObject();
		fault.put(JSON_KEY_CODE, code)
				.put(JSON_KEY_MESSAGE, message)
				.put(JSON_KEY_DETAILS, details);

		if (data != null) {
			JSONObject msgDataJson = new JSONObject();
			Set<String> set = data.keySet();
			for(String name : set){
				msgDataJson.put(name, data.get(name));
			}
			fault.put(JSON_KEY_DATA, msgDataJson);
		}
		// The result is wrapped as {"fault": {...}}, but the constructor expects the inner object.
		// To round-trip, pass json.getJSONObject(JSON_KEY_FAULT), not the whole output.
		return msg.put(JSON_KEY_FAULT, fault);

	}
}
