/*
 * Carries a user's registration details, which toJSON turns into a JSON object whose single key
 * "user" holds one entry per non-null field, keyed by the JSON_KEY constants. The setters and
 * getters only store and return fields; nothing validates the values. The fixed serialVersionUID
 * lets an instance be written out and read back as a Java object, since each field is a String or
 * Integer.
 */
package jp.co.renriza.apcc4m.sdk.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String JSON_KEY_DEVICE_ID = "deviceId";
    public static final String JSON_KEY_REG_ID = "regId";
    public static final String JSON_KEY_APC_USER_ID = "apcUserId";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_EMAIL = "email";

    public static final String JSON_KEY_OSVERSION = "osVersion";

    public static final String JSON_KEY_AGE = "age";
    public static final String JSON_KEY_BIRTH_DATE = "dob";
    public static final String JSON_KEY_AGE_RANGE = "ageRange";
    public static final String JSON_KEY_GENDER = "gender";

    /**
     * initialize the parameter
     */
    private String deviceId;
    /**
     * deviceId, regId, apcUserId and osVersion start as null, so toJSON leaves their keys out
     * until a setter gives them a value.
     */
    private String regId;
    private String apcUserId;
    private String osVersion;
    /**
     * The remaining fields start non-null, so a fresh instance still sends age 0, ageRange "0" and
     * empty strings for dob, gender, name and email.
     */
    private Integer age = 0;
    private String birthDate = "";
    private String ageRange = "0";
    private String gender = "";
    private String name = "";
    private String email = "";

    public String getApcUserId() {
        return apcUserId;
    }

    public String getRegId() {
        return regId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getAge() {
        return age;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getAgeRange() {
        return ageRange;
    }

    public String getGender() {
        return gender;
    }

    public void setApcUserId(String apcUserId) {
        this.apcUserId = apcUserId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Takes a primitive int, so age cannot become null through this setter and the age key is
     * written by every toJSON call.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setAgeRange(String ageRange) {
        this.ageRange = ageRange;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return email
     */
    public String getEmail() {
        return email;
    }

    /**
     *
     * @param email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Returns this struct in JSON format.
     * @return User JSONObject for this instance.
     * @throws org.json.JSONException Exception.
     */
    public JSONObject toJSON() throws JSONException {
        // Example: with only setDeviceId("d1") called, the result is
        // {"user":{"deviceId":"d1","age":0,"dob":"","ageRange":"0","gender":"","name":"","email":""}}.
        JSONObject data = new JSONObject();
        JSONObject JsonUserReg = new JSONObject();
        // Each null check skips the key entirely rather than writing a JSON null, so a field set
        // to null by its setter disappears from the output.
        if (this.deviceId != null) {
            JsonUserReg.put(JSON_KEY_DEVICE_ID, this.deviceId);
        }
        if (this.regId != null) {
            JsonUserReg.put(JSON_KEY_REG_ID, this.regId);
        }
        if (this.apcUserId != null) {
            JsonUserReg.put(JSON_KEY_APC_USER_ID, this.apcUserId);
        }
        if (this.age != null) {
            // intValue unboxes the Integer so the value is stored as a JSON number.
            JsonUserReg.put(JSON_KEY_AGE, this.age.intValue());
        }
        if (this.birthDate != null) {
            JsonUserReg.put(JSON_KEY_BIRTH_DATE, this.birthDate);
        }
        if (this.ageRange != null) {
            JsonUserReg.put(JSON_KEY_AGE_RANGE, this.ageRange);
        }
        if (this.gender != null) {
            JsonUserReg.put(JSON_KEY_GENDER, this.gender);
        }
        if (this.name != null) {
            JsonUserReg.put(JSON_KEY_NAME, this.name);
        }
        if (this.email != null) {
            JsonUserReg.put(JSON_KEY_EMAIL, this.email);
        }

        if (this.osVersion != null) {
            JsonUserReg.put(JSON_KEY_OSVERSION, this.osVersion);
        }

        return data.put("user", JsonUserReg);
    }
}
