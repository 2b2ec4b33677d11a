/*
 * Serializable bean holding one member's sign-up input (email, password and sex), read and written
 * only through its getters and setters.
 */
package jp.talsafen.famimawifi.bean;

import java.io.Serializable;

/**
 * ファミマ Wi-Fi 会員登録情報
 *
 */
public class FamimaWifiVip implements Serializable {
	/**
	 * Fixed serialization version, so serialized instances stay readable while the fields remain
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String email;// メールアドレス
	private String password;// パスワード
	/**
	 * An Integer rather than an int, so it stays null until a sex is chosen.
	 */
	private Integer sex;// 性別 FMConst.SEX_MAN_VALUE / SEX_WOMAN_VALUE

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}
}
