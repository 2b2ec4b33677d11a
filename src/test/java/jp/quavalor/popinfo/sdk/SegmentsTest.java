/*
 * Robolectric tests of segments, the attribute choices of a registered user. The settings screen
 * opens a PopinfoWebView form that loads the server's segment page. Popinfo.getSegments,
 * getSegmentsAll and setSegments read and write those choices. The form tests call the WebView's
 * client by hand and check visibility, link handling and the load-failure dialog. valueIds reduces
 * a segment list to its value_id values, so results compare as one string such as "[m, 20]".
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.agreed;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.answer;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.app;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.await;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.click;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.dialogMessage;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.registered;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(PopinfoTestSupport.Sandbox.class)
public class SegmentsTest {

	@Test
	public void theSegmentFormOpensAndTheSegmentsAreReadAndSent() throws Exception {
		StubServer server = registered();
		// Segments marked isDefault are the user's current choices: getSegments returns m and 20,
		// and f only after setSegments.
		server.addSegment("gender", "Gender", "m", "Male").isDefault = true;
		server.addSegment("gender", "Gender", "f", "Female");
		server.addSegment("age", "Age", "20", "20s").isDefault = true;

		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
		click(settings, "popinfo_segment_settings");
		PopinfoWebView form = Robolectric.buildActivity(PopinfoWebView.class, started(PopinfoWebView.class)).setup().get();
		WebView page = form.findViewById(R.id.webView1);
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
		// onPageFinished is called by hand with the loaded base URL; afterwards the WebView is
		// visible and linearLayout1 is gone.
		shadowOf(page).getWebViewClient().onPageFinished(page, loaded.baseUrl);
		assertEquals(View.VISIBLE, page.getVisibility());
		// The form's base URL ends with this device's popinfo id followed by a slash.
		assertEquals("https://push.example/api/2.1/users/segment_form/android/" + Popinfo.getPopinfoId(app()) + "/", loaded.baseUrl);
		assertTrue(loaded.data.contains("value=\"f\">Female"));
		assertEquals(View.GONE, form.findViewById(R.id.linearLayout1).getVisibility());

		assertEquals("[m, 20]", valueIds(Popinfo.getSegments(app())));
		// Setting gender to f replaces m and leaves the age choice of 20 as it was.
		assertTrue(Popinfo.setSegments(app(), "gender", new String[] {"f"}));
		assertEquals("[f, 20]", valueIds(Popinfo.getSegments(app())));
	}

	@Test
	public void theSegmentFormClosesWhenItCannotLoadOrALinkLeadsAway() throws Exception {
		StubServer server = registered();
		PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
		click(settings, "popinfo_segment_settings");
		PopinfoWebView form = Robolectric.buildActivity(PopinfoWebView.class, started(PopinfoWebView.class)).setup().get();
		WebView page = form.findViewById(R.id.webView1);
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A tel: link is overridden and handed to another activity while the form stays open; an
		// https link to another site is also overridden, but it finishes the form.
		assertTrue(client.shouldOverrideUrlLoading(page, "tel:0120000000"));
		assertEquals("tel:0120000000", shadowOf(form).getNextStartedActivity().getDataString());
		assertFalse(form.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(page, "https://www.retailer.example/"));
		assertTrue(form.isFinishing());

		// After server.reset the form's page no longer loads, so the form shows the load-failure
		// dialog instead.
		server.reset();
		click(settings, "popinfo_segment_settings");
		form = Robolectric.buildActivity(PopinfoWebView.class, started(PopinfoWebView.class)).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("ページを読み込めませんでした。", dialogMessage());
		// Answering the dialog finishes the form.
		answer(true);
		assertTrue(form.isFinishing());
	}

	@Test
	public void theSegmentCallsNeedARegisteredDeviceWithPushOn() throws Exception {
		StubServer server = agreed();
		server.addSegment("gender", "Gender", "m", "Male").isDefault = true;
		// Agreed but not yet registered, each call refuses: false from showSegmentSettings and
		// setSegments, and an empty list from getSegments.
		assertFalse(Popinfo.showSegmentSettings(app()));
		assertTrue(Popinfo.getSegments(app()).isEmpty());
		assertFalse(Popinfo.setSegments(app(), "gender", new String[] {"m"}));

		registered();
		server.addSegment("gender", "Gender", "m", "Male").isDefault = true;
		server.addSegment("gender", "Gender", "f", "Female");
		// getSegmentsAll lists every value, whether it is a default or not, in the order added.
		assertEquals("[m, f]", valueIds(Popinfo.getSegmentsAll(app())));
		Preferences.setEnabled(app(), false);
		// With push disabled locally, setSegments returns false and the user's choice stays m.
		assertFalse(Popinfo.setSegments(app(), "gender", new String[] {"f"}));
		assertEquals("[m]", valueIds(Popinfo.getSegments(app())));
	}

	@SuppressWarnings("unchecked")
	static String valueIds(List<?> segments) {
		List<String> out = new ArrayList<>();
		for (Object segment : segments) {
			out.add(((Map<String, String>) segment).get("value_id"));
		}
		return out.toString();
	}
}
