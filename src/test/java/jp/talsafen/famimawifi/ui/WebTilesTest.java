/*
 * Checks that each web tile on the main screen starts WebViewActivity with its page and that the
 * activity's title bar shows the app's string for that tile, whatever title the page reports. No
 * activity runs the started intent by itself: each test takes it from the shadow application,
 * builds WebViewActivity from it with Robolectric and then calls the WebView's chrome and view
 * clients by hand. The TILES table pairs each tile id with its normal URL, the URL expected after
 * StoreWifi.connect(), and its title string, and the second test walks it twice.
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.startLoggedIn;
import static jp.talsafen.famimawifi.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.StoreWifi;
import jp.talsafen.famimawifi.common.FMConst;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebTilesTest {

	/** Tile, its page, its fallback page on the store Wi-Fi, and the title both get. */
	private static final Object[][] TILES = {
			{R.id.campaign_layout, FMConst.CAMPAIGN_PAGE_URI, FMConst.CAMPAIGN_PAGE_CNT3, R.string.famima_main_camaign},
			{R.id.app_use_layout, FMConst.APP_USE_URL, FMConst.APP_USE_URL_CNT10, R.string.famima_app_use},
			{R.id.finger_and_thumb_layout, FMConst.FINGER_AND_THUMB_URI, FMConst.FINGER_AND_THUMB_URI_CNT6,
					R.string.famima_info_thumb},
			{R.id.fm_point_layout, FMConst.FM_POINT_URI, FMConst.FM_POINT_URI_CNT5, R.string.famima_t_point_plus},
			{R.id.geo_fence_layout, FMConst.SURROUNDING_SHOPS_URI, FMConst.SURROUNDING_SHOPS_URI_CNT7,
					R.string.famima_store_search},
			{R.id.new_commodity_layout, FMConst.NEW_COMMODITY_URI, FMConst.NEW_COMMODITY_URI_CNT4,
					R.string.famima_new_goods},
			{R.id.main_service_layout, FMConst.MAIN_SERVICE_URI, FMConst.MAIN_SERVICE_URI_CNT8,
					R.string.famima_main_service},
	};

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tileOpensItsPageWithItsTitleAndWorkingButtons() {
		StubServer.start().reset();
		// The tiles are tapped on the main screen of a logged-in start, with the stub server reset
		// first.
		MainActivity main = startLoggedIn(true).get();
		main.findViewById(R.id.campaign_layout).performClick();
		// Taking the intent removes it, so later checks see only the activities started after this
		// tap.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		// The activity is built from the started intent so it reads the tile's extras and loads
		// that page.
		ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class, started).setup();
		WebView web = (WebView) browser.get().findViewById(R.id.webView);
		assertEquals(FMConst.CAMPAIGN_PAGE_URI, shadowOf(web).getLastLoadedUrl());
		// The page reports "campaign", yet the title bar is asserted to show the app's own string
		// for the tile.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "campaign");
		assertEquals(app.getString(R.string.famima_main_camaign), text(browser.get(), R.id.webview_title));

		// A page asking for the location gets it only once the user allows it.
		boolean[] allowed = {false};
		// The callback records the allow flag; it stays false until the positive button of the
		// prompt dialog is pressed.
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.retailer.example",
				(origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work so the callback has been invoked before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(allowed[0]);

		// A link in the page loads in the WebView; then back, forward and close.
		shadowOf(web).pushEntryToHistory(FMConst.CAMPAIGN_PAGE_URI);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String next = "https://www.retailer.example/campaign/1.html";
		// Returning false leaves the link to the WebView, so it loads inside the page rather than
		// in another app.
		assertFalse(client.shouldOverrideUrlLoading(web, next));
		shadowOf(web).pushEntryToHistory(next);
		// onPageFinished is where the buttons are refreshed: with two entries and the second
		// current, Back is on and Forward off.
		client.onPageFinished(web, next);
		assertTrue(browser.get().findViewById(R.id.btn_goback).isEnabled());
		assertFalse(browser.get().findViewById(R.id.btn_goForward).isEnabled());
		browser.get().findViewById(R.id.btn_goback).performClick();
		// After Back, the page-finished call for the start page refreshes the buttons, so Forward
		// becomes enabled.
		client.onPageFinished(web, FMConst.CAMPAIGN_PAGE_URI);
		assertEquals(FMConst.CAMPAIGN_PAGE_URI, web.getUrl());
		assertTrue(browser.get().findViewById(R.id.btn_goForward).isEnabled());
		browser.get().findViewById(R.id.btn_goForward).performClick();
		assertEquals(next, web.getUrl());
		// The close button finishes the activity instead of only navigating.
		browser.get().findViewById(R.id.btn_shutdown).performClick();
		assertTrue(browser.get().isFinishing());
	}

	@Test
	public void eachTileOpensItsPageOrOnTheStoreWifiItsFallbackPageEachWithItsTitle() {
		StubServer.start().reset();
		MainActivity main = startLoggedIn(true).get();
		for (Object[] tile : TILES) {
			// Each click starts one activity, which assertPageAndTitle takes before the next tile
			// is tapped.
			main.findViewById((Integer) tile[0]).performClick();
			assertPageAndTitle((String) tile[1], (Integer) tile[3]);
		}
		// The hosts file names no host for the reachability check, as on the store Wi-Fi before
		// the internet login: the tiles open the fallback pages.
		StoreWifi.connect();
		for (Object[] tile : TILES) {
			main.findViewById((Integer) tile[0]).performClick();
			// On the store Wi-Fi the choice of page is made after the click returns, so the test
			// waits for the intent before taking it.
			await(() -> shadowOf(app).peekNextStartedActivity() != null);
			assertPageAndTitle((String) tile[2], (Integer) tile[3]);
		}
	}

	/** The started browser loads the page and, once the page's title arrives, shows the app's title. */
	private void assertPageAndTitle(String page, int title) {
		Intent started = shadowOf(app).getNextStartedActivity();
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "page");
		// The page URL is the failure message, naming which tile's title was wrong.
		assertEquals(page, app.getString(title), text(browser, R.id.webview_title));
	}
}
