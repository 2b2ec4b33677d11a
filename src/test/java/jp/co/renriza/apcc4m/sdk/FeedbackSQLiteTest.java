/*
 * Checks FeedbackSQLite on the Robolectric application: rows stored with insertByQuery come back
 * from selectByQuery filtered by feedback id, selectByCreateTimeStamp gives the rating of the row
 * with that timestamp, updateByQuery changes the fail flag of the row with the given id, and
 * deleteByQuery removes a row by its creation timestamp. Each test makes its own store, and the
 * comment helper builds every row.
 */
package jp.co.renriza.apcc4m.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renriza.apcc4m.sdk.bean.CollFeedbackDetailQuery;
import jp.co.renriza.apcc4m.sdk.common.FeedbackSQLite;

@RunWith(RobolectricTestRunner.class)
public class FeedbackSQLiteTest {

	@Test
	public void storesListsUpdatesAndDeletesComments() {
		FeedbackSQLite store = new FeedbackSQLite(RuntimeEnvironment.getApplication());
		store.insertByQuery(comment("c1", "Thanks", "1700000000001", "f1", 4));
		store.insertByQuery(comment("c2", "Slow", "1700000000002", "f1", 2));
		store.insertByQuery(comment("c3", "Other", "1700000000003", "f2", 5));

		List<CollFeedbackDetailQuery> rows = store.selectByQuery("f1");
		assertEquals(2, rows.size());
		CollFeedbackDetailQuery first = rows.get(0);
		assertEquals("c1", first.get_id());
		assertEquals("Thanks", first.getComment());
		assertEquals("1700000000001", first.getCreate_time_stamp());
		assertEquals("f1", first.getFeedback_id());
		assertEquals(1, first.getReply_flag());
		assertEquals(0, first.getFail_flag());
		assertEquals(4, first.getRatingBar());
		// selectByCreateTimeStamp returns the rating, not the row: c2 was stored with 2.
		assertEquals(2, store.selectByCreateTimeStamp("1700000000002"));

		// The update row carries only the id c2 and fail flag 1, with text, time and feedback id
		// null; the checks below show that c2's fail flag becomes 1 while its comment "Slow"
		// stays, and c1 keeps 0.
		CollFeedbackDetailQuery failed = comment("c2", null, null, null, 0);
		failed.setFail_flag(1);
		store.updateByQuery(failed);
		rows = store.selectByQuery("f1");
		assertEquals(0, rows.get(0).getFail_flag());
		assertEquals(1, rows.get(1).getFail_flag());
		assertEquals("Slow", rows.get(1).getComment());

		// Deletion goes by creation timestamp, not by id: c1's timestamp removes c1 alone, and
		// f2's row is untouched.
		store.deleteByQuery("1700000000001");
		rows = store.selectByQuery("f1");
		assertEquals(1, rows.size());
		assertEquals("c2", rows.get(0).get_id());
		assertEquals(1, store.selectByQuery("f2").size());
	}

	@Test
	public void ratingOfATimestampNoRowHasIsZero() {
		FeedbackSQLite store = new FeedbackSQLite(RuntimeEnvironment.getApplication());
		store.insertByQuery(comment("c1", "Thanks", "1700000000001", "f1", 4));
		assertEquals(4, store.selectByCreateTimeStamp("1700000000001"));
		// A timestamp no row has gives 0 rather than an error, and an unknown feedback id gives an
		// empty list.
		assertEquals(0, store.selectByCreateTimeStamp("1700000000009"));
		assertTrue(store.selectByQuery("f9").isEmpty());
	}

	/**
	 * Reply flag is 1 on every row made here; fail flag is never set, so it reads back as 0.
	 */
	private static CollFeedbackDetailQuery comment(String id, String text, String time, String feedbackId, int rating) {
		CollFeedbackDetailQuery q = new CollFeedbackDetailQuery();
		q.set_id(id);
		q.setComment(text);
		q.setCreate_time_stamp(time);
		q.setFeedback_id(feedbackId);
		q.setReply_flag(1);
		q.setRatingBar(rating);
		return q;
	}
}
