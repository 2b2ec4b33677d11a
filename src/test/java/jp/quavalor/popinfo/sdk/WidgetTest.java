/*
 * Checks the popinfo home-screen widget under Robolectric. A PopinfoWidget instance is created
 * through the shadow AppWidgetManager, and UPDATE_WIDGET and GET_INFO_ALARM service actions are
 * run through serve. The RemoteViews applied to the widget are then read back for the message text
 * and for the icon's resource. WidgetHost supplies the provider-wide updateAppWidget, so an update
 * addressed to the provider reaches the created widgets. Clicks on the widget background are then
 * followed to the screen they open.
 */
package jp.quavalor.popinfo.sdk;

import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.app;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.push;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.registered;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.serve;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.started;
import static jp.quavalor.popinfo.sdk.PopinfoTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.ui.MainActivity;
import stub.server.StubServer;

/**
 * WidgetHost replaces Robolectric's own AppWidgetManager shadow for every test in this class.
 */
@RunWith(PopinfoTestSupport.Sandbox.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

	/**
	 * Robolectric's widget host leaves out updateAppWidget(ComponentName, RemoteViews), which a
	 * device's host applies to every widget of that provider, as here.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the per-id overload with the provider's current widget ids. A widget
			// created after an earlier update is therefore included in the next one.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void theWidgetShowsTheNewestMessageAndOpensIt() throws Exception {
		StubServer server = registered();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// The widget id is kept to read back the views applied to this widget.
		int widget = widgets.createWidget(PopinfoWidget.class, R.layout.popinfo_widget);
		serve("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
		// With no message yet, the widget shows the app's default text.
		assertEquals("ファミマWi-Fi", text(widgets.getViewFor(widget), R.id.message));

		server.addPopinfoMessage("Sale", "All drinks 10% off");
		StubServer.PopinfoMessage coupon = server.addPopinfoMessage("Coupon", "Free coffee");
		// The message text is changed after adding, so the widget text shows which field the
		// widget displays.
		coupon.message = "A coupon for you";
		// The alarm action is queued and then served, followed by UPDATE_WIDGET. The widget should
		// then show the coupon, which is the newer of the two messages.
		PopinfoHelper.sendServiceAction(app(), "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM");
		serve("jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM", "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
		assertEquals("A coupon for you", text(widgets.getViewFor(widget), R.id.message));

		// Idling delivers what the click sent. Serving START_ACTIVITY is the step that opens the
		// message view.
		widgets.getViewFor(widget).findViewById(R.id.background).performClick();
		ShadowLooper.idleMainLooper();
		serve("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
		Intent open = started(PopinfoMessageView.class);
		// The opened view is for the newest message, and src marks the widget as its origin.
		assertEquals(coupon.id, open.getStringExtra("id"));
		assertEquals("_widget", open.getStringExtra("src"));
	}

	@Test
	public void withoutAMessageTheWidgetOpensTheAppAndAnIconItLacksGetsAStandIn() throws Exception {
		StubServer server = registered();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		int first = widgets.createWidget(PopinfoWidget.class, R.layout.popinfo_widget);
		serve("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
		// With no message, the icon comes from the default icon resource and a click opens
		// MainActivity directly.
		assertEquals(R.drawable.popinfo_default_icon, icon(widgets.getViewFor(first)));
		widgets.getViewFor(first).findViewById(R.id.background).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		StubServer.PopinfoMessage plain = server.addPopinfoMessage("Notice", "Closed on Monday");
		// An empty icon string is expected to give the no-icon drawable.
		plain.icon = "";
		push(plain);
		assertEquals(R.drawable.popinfo_no_icon, icon(widgets.getViewFor(first)));
		StubServer.PopinfoMessage sale = server.addPopinfoMessage("Sale", "All drinks 10% off");
		// An icon address the stub server does not serve is expected to give the error drawable.
		sale.icon = "https://mfs.apcc4m.example/images/gone.png";
		push(sale);
		assertEquals(R.drawable.popinfo_error_icon, icon(widgets.getViewFor(first)));

		// A widget created after the pushes gets filled on the next UPDATE_WIDGET from the newest
		// message, the sale.
		int later = widgets.createWidget(PopinfoWidget.class, R.layout.popinfo_widget);
		serve("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
		assertEquals("Sale", text(widgets.getViewFor(later), R.id.message));
	}

	static int icon(View widget) {
		// Reads, through the drawable's shadow, which resource the icon ImageView was set from.
		return shadowOf(((ImageView) widget.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}
}
