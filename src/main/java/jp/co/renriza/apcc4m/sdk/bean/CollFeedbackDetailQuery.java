/*
 * Holds one row of the coll_feedback_detail table as plain fields with getters and setters.
 * FeedbackSQLite builds one per cursor row in selectByQuery and reads each field back when
 * inserting, so the seven fields mirror the table's seven columns.
 */
package jp.co.renriza.apcc4m.sdk.bean;

public class CollFeedbackDetailQuery {
	private String _id;
	private String comment;
	private String create_time_stamp;
	private String feedback_id;
	/**
	 * The two flags are plain ints stored in integer columns; updateByQuery writes only fail_flag
	 * back, matching rows on _id.
	 */
	private int reply_flag;
	private int fail_flag;
	private int ratingBar;

	public String get_id() {
		return _id;
	}
	
	public void set_id(String _id) {
		this._id = _id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreate_time_stamp() {
		return create_time_stamp;
	}

	public void setCreate_time_stamp(String create_time_stamp) {
		this.create_time_stamp = create_time_stamp;
	}

	public String getFeedback_id() {
		return feedback_id;
	}

	public void setFeedback_id(String feedback_id) {
		this.feedback_id = feedback_id;
	}

	public int getReply_flag() {
		return reply_flag;
	}

	public void setReply_flag(int reply_flag) {
		this.reply_flag = reply_flag;
	}

	public int getFail_flag() {
		return fail_flag;
	}

	public void setFail_flag(int fail_flag) {
		this.fail_flag = fail_flag;
	}

	public int getRatingBar() {
		return ratingBar;
	}

	public void setRatingBar(int ratingBar) {
		this.ratingBar = ratingBar;
	}
	
	
}
