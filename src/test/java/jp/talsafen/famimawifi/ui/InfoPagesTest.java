/*
 * Opens the privacy policy, terms and contact pages from Settings of a logged-in MainActivity and
 * checks where their links lead. The two web pages share followLinks. It confirms that the WebView
 * loaded the bundled asset and that the asset holds both test links. Then the page's WebViewClient
 * must turn the phone link into a dial intent and the FAQ link into a view intent, and keep a link
 * to the page itself in the WebView. assertStarted reads the next activity the application
 * started, so each call checks one started intent in order.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.openSettingsRow;
import static jp.talsafen.famimawifi.AppTestSupport.startLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.talsafen.famimawifi.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

	/**
	 * The phone link as the pages' HTML writes it; the client must dial it as tel:0120000000,
	 * digits without hyphens.
	 */
	private static final String TEL_LINK = "http://tel.call.0120000000/";
	private static final String FAQ_LINK = "https://www.retailer.example/other/faq.html";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void privacyPageDialsItsNumberAndOpensOtherLinksOutside() throws IOException {
		// StubServer.start returns the running stub, and reset clears what an earlier test left in
		// it.
		StubServer.start().reset();
		MainActivity activity = startLoggedIn(true).get();
		Fragment page = openSettingsRow(activity, R.id.privacy_policy_layout);
		assertTrue(page instanceof PrivacyPolicyFragment);
		followLinks(page, "html/settingPrivate.html");
	}

	@Test
	public void termsPageDialsItsNumberAndOpensOtherLinksOutside() throws IOException {
		StubServer.start().reset();
		MainActivity activity = startLoggedIn(true).get();
		Fragment page = openSettingsRow(activity, R.id.rule_layout);
		assertTrue(page instanceof AvailableRulesFragment);
		followLinks(page, "html/agree.html");
	}

	@Test
	public void contactPageDialsItsNumberAndOpensItsSite() {
		StubServer.start().reset();
		MainActivity activity = startLoggedIn(true).get();
		Fragment page = openSettingsRow(activity, R.id.feedback_layout);
		page.getView().findViewById(R.id.feedBack_call).performClick();
		// The contact page's call button dials the hyphenated number, unlike the hyphen-free tel
		// link of the web pages.
		assertStarted(Intent.ACTION_DIAL, "tel:0120-000-000");
		page.getView().findViewById(R.id.feedback_regist_text_6).performClick();
		assertStarted(Intent.ACTION_VIEW, FAQ_LINK);
	}

	/** The page shows its asset; taps on its links go through the page's WebViewClient. */
	private void followLinks(Fragment page, String asset) throws IOException {
		// Both web pages keep their WebView under the same view id, so one helper serves both.
		WebView web = (WebView) page.getView().findViewById(R.id.privacy_agreement_webview);
		String pageUrl = "file:///android_asset/" + asset;
		assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());
		try (InputStream in = app.getAssets().open(asset)) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The asset must contain both links, so the overrides below test URLs the user can
			// actually tap.
			assertTrue(html.contains("href=\"" + TEL_LINK + "\"") && html.contains("href=\"" + FAQ_LINK + "\""));
		}
		WebViewClient client = shadowOf(web).getWebViewClient();

		// true means the client handled the URL itself instead of letting the WebView load it.
		assertTrue(client.shouldOverrideUrlLoading(web, TEL_LINK));
		assertStarted(Intent.ACTION_DIAL, "tel:0120000000");
		assertTrue(client.shouldOverrideUrlLoading(web, FAQ_LINK));
		assertStarted(Intent.ACTION_VIEW, FAQ_LINK);
		// After both outside links, the WebView still shows the page.
		assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());
		// A link to the page itself loads in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, pageUrl + "#top"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(pageUrl + "#top", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so consecutive calls check consecutive
	 * starts; if none was started, started is null and the test fails.
	 */
	private void assertStarted(String action, String data) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(data, started.getDataString());
	}
}
