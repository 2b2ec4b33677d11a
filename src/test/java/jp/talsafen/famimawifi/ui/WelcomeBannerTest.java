/*
 * Exercises the campaign banners fetched during the welcome splash. signedUp gives a fresh
 * process, a signed-up app and disk room in the files dir; each test registers campaigns (image
 * URL and page URL) on the stub server, then start() opens the main screen and returns its banner
 * ViewPager. Assertions read the pager's page count, the CAMPAIGN_COUNT and CAMPAIGN_IAMGE_URL
 * prefs, the PNG files written under FM_FILE_NAME in the files dir, and the WebViewActivity intent
 * a banner tap starts. Each image file is named after the image's name plus ".png".
 */
package jp.talsafen.famimawifi.ui;

import static jp.talsafen.famimawifi.AppTestSupport.await;
import static jp.talsafen.famimawifi.AppTestSupport.newProcess;
import static jp.talsafen.famimawifi.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.talsafen.famimawifi.AppTestSupport;
import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import stub.server.StubServer;

/** A2: the welcome splash fetches the campaigns and the main screen's banner pager shows them. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeBannerTest {

	private static final String PAGE = "https://www.retailer.example/campaign/";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	/** Past sign-up, with room on the device for the images. */
	@Before
	public void signedUp() throws Exception {
		server = newProcess();
		AppTestSupport.signedUp(server, "token-1", true);
		// 1,048,576 blocks in total with 524,288 free and available, so the images can be written.
		ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
	}

	@Test
	public void theSplashFetchesTheBannersWhichAdvanceAndOpenTheirPages() {
		// image returns the URL of a 64 by 20 picture of that colour, which becomes the campaign's
		// image address.
		server.addCampaign(server.image("a2-red", 64, 20, 0xC62828), PAGE + "red");
		server.addCampaign(server.image("a2-green", 64, 20, 0x2E7D32), PAGE + "green");
		server.addCampaign(server.image("a2-blue", 64, 20, 0x1565C0), PAGE + "blue");
		ViewPager pager = start();

		assertEquals(3, pager.getAdapter().getCount());
		SharedPreferences prefs = app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE);
		assertEquals(3, prefs.getInt(FMConst.CAMPAIGN_COUNT, 0));
		assertTrue(new File(app.getFilesDir(), FMConst.FM_FILE_NAME + "/a2-blue.png").exists());
		// Tapping the first page starts WebViewActivity with the first campaign's page URL in the
		// IN_URI extra.
		pager.getChildAt(0).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(PAGE + "red", page.getStringExtra(FMConst.IN_URI));

		assertEquals(0, pager.getCurrentItem());
		// Each five-second idle advances one page: 0, 1, 2 and then back to 0 after the last of
		// the three.
		for (int expected : new int[] {1, 2, 0}) {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertEquals(expected, pager.getCurrentItem());
		}
	}

	@Test
	public void aFailedImageLeavesThePlaceholderWhoseTapTriesAgain() {
		String ok = server.image("a2-ok", 64, 20, 0xF9A825);
		server.addCampaign(ok, PAGE + "ok");
		// The second campaign's URL names an image not yet on the server, so its fetch fails.
		server.addCampaign(ok.replace("a2-ok", "a2-late"), PAGE + "late");
		ViewPager pager = start();

		// One failed image gives the MSG_W_001 toast and leaves the pager with a single page
		// showing the bk_failure drawable.
		assertEquals(app.getString(R.string.MSG_W_001), ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager.getAdapter().getCount());
		ImageView placeholder = (ImageView) pager.getChildAt(0);
		assertEquals(R.drawable.bk_failure, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
		assertFalse(new File(app.getFilesDir(), FMConst.FM_FILE_NAME + "/a2-late.png").exists());

		// Registering the missing image now makes the same URL answer, so the placeholder's tap
		// retries and both banners load.
		server.image("a2-late", 64, 20, 0x6A1B9A);
		placeholder.performClick();
		await(() -> pager.getAdapter().getCount() == 2);
		assertTrue(new File(app.getFilesDir(), FMConst.FM_FILE_NAME + "/a2-late.png").exists());
	}

	@Test
	public void theNextStartDeletesTheImagesOfCampaignsNoLongerListed() throws Exception {
		server.addCampaign(server.image("a2-old", 64, 20, 0x455A64), PAGE + "old");
		server.addCampaign(server.image("a2-kept", 64, 20, 0x00838F), PAGE + "kept");
		start();
		File images = new File(app.getFilesDir(), FMConst.FM_FILE_NAME);
		assertTrue(new File(images, "a2-old.png").exists());

		// A second start in a new process with a changed list: one campaign kept, one dropped, one
		// added.
		AppTestSupport.signedUp(newProcess(), "token-1", true);
		String kept = server.image("a2-kept", 64, 20, 0x00838F), added = server.image("a2-new", 64, 20, 0xEF6C00);
		server.addCampaign(kept, PAGE + "kept");
		server.addCampaign(added, PAGE + "new");
		start();
		// The stale file is deleted after the pager is ready, so the test waits for it.
		await(() -> !new File(images, "a2-old.png").exists());
		assertTrue(new File(images, "a2-kept.png").exists());
		assertTrue(new File(images, "a2-new.png").exists());
		// The pref holds the listed image URLs joined by commas in campaign order, without the
		// dropped one.
		assertEquals(kept + "," + added,
				app.getSharedPreferences(FMConst.USER, Context.MODE_PRIVATE).getString(FMConst.CAMPAIGN_IAMGE_URL, null));
	}

	@Test
	public void aCampaignWithoutAnImageAddressLetsTheNextOnesLoad() {
		// An empty image address still raises the MSG_W_001 toast, but the campaigns after it are
		// loaded.
		server.addCampaign("", PAGE + "none");
		server.addCampaign(server.image("a2-after", 64, 20, 0x2E7D32), PAGE + "after");
		start();
		assertEquals(app.getString(R.string.MSG_W_001), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(app.getFilesDir(), FMConst.FM_FILE_NAME + "/a2-after.png").exists());
	}

	@Test
	public void anImageAddressAlreadyEncodedIsFetchedAsGiven() {
		server.addCampaign(server.image("a2%20pct", 64, 20, 0x1565C0), PAGE + "pct");
		start();
		// The file keeps the literal "%20" in its name, so the URL was not encoded again, which
		// would have turned "%" into "%25".
		assertTrue(new File(app.getFilesDir(), FMConst.FM_FILE_NAME + "/a2%20pct.png").exists());
	}

	/** Starts the main screen and waits for the welcome splash to close. */
	private ViewPager start() {
		return startMain().get().home_campaign_view_pager;
	}
}
