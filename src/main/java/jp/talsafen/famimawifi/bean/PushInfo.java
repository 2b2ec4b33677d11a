/*
 * Serializable record for one push notification: an integer row id plus string fields for the
 * texts, coupon validity, image, flags and times, each with a plain getter and setter. Flags and
 * times are kept as strings, so readers compare and slice them as text. PushListViewAdapter reads
 * the title, the first ten characters of push_time and read_flag, and shows the new icon when
 * read_flag is "0". No field is checked or converted on set or get, so whatever a caller stores is
 * returned unchanged.
 */
package jp.talsafen.famimawifi.bean;

import java.io.Serializable;

/**
 * PUSH情報クラス
 *
 */
public class PushInfo implements Serializable {
	/**
	 * A fixed version id keeps Java serialization from deriving one from the class shape, so
	 * compatible changes such as added fields still read older streams.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * The only numeric field; the ids, flags and times below are all strings, so checks such as
     * the adapter's "0" test are string comparisons.
     */
    private int _id;
	private String notification_id;//お知らせID
	private String push_content_type;//お知らせ種類
	private String push_popup;//Pushポップアップの文言
	private String push_title;//Push表示の文言
	private String push_common;//Push全会員共通文言
	private String push_unique;//Push個別文言
	private String coupon_start_date;//クーポン有効期限ビギンに使う
	private String coupon_end_date;//クーポン有効期限エンドに使う
	private String image_url;//画像URL称
	private String valid_flag;//お知らせ有効フラグ
	private String attention_flag;//注意文言フラグ
	/**
	 * The list adapter shows only the first ten characters, so a value shorter than that makes its
	 * row fail to build.
	 */
	private String push_time;//お知らせ受信時間
	private String update_time;//会員DBへの登録時間
	/**
	 * The list adapter marks an item new only when this is "0"; null or any other value is shown
	 * as read.
	 */
	private String read_flag;//既読/未読
	private String option_01;//プレーセホルダー01
	private String option_02;//プレーセホルダー02
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getNotification_id() {
		return notification_id;
	}
	public void setNotification_id(String notification_id) {
		this.notification_id = notification_id;
	}
	public String getPush_content_type() {
		return push_content_type;
	}
	public void setPush_content_type(String push_content_type) {
		this.push_content_type = push_content_type;
	}
	public String getPush_popup() {
		return push_popup;
	}
	public void setPush_popup(String push_popup) {
		this.push_popup = push_popup;
	}
	public String getPush_title() {
		return push_title;
	}
	public void setPush_title(String push_title) {
		this.push_title = push_title;
	}
	public String getPush_common() {
		return push_common;
	}
	public void setPush_common(String push_common) {
		this.push_common = push_common;
	}
	public String getPush_unique() {
		return push_unique;
	}
	public void setPush_unique(String push_unique) {
		this.push_unique = push_unique;
	}
	public String getCoupon_start_date() {
		return coupon_start_date;
	}
	public void setCoupon_start_date(String coupon_start_date) {
		this.coupon_start_date = coupon_start_date;
	}
	public String getCoupon_end_date() {
		return coupon_end_date;
	}
	public void setCoupon_end_date(String coupon_end_date) {
		this.coupon_end_date = coupon_end_date;
	}
	public String getImage_url() {
		return image_url;
	}
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	public String getValid_flag() {
		return valid_flag;
	}
	public void setValid_flag(String valid_flag) {
		this.valid_flag = valid_flag;
	}
	public String getAttention_flag() {
		return attention_flag;
	}
	public void setAttention_flag(String attention_flag) {
		this.attention_flag = attention_flag;
	}
	public String getPush_time() {
		return push_time;
	}
	public void setPush_time(String push_time) {
		this.push_time = push_time;
	}
	public String getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
	public String getRead_flag() {
		return read_flag;
	}
	public void setRead_flag(String read_flag) {
		this.read_flag = read_flag;
	}
	public String getOption_01() {
		return option_01;
	}
	public void setOption_01(String option_01) {
		this.option_01 = option_01;
	}
	public String getOption_02() {
		return option_02;
	}
	public void setOption_02(String option_02) {
		this.option_02 = option_02;
	}
}
