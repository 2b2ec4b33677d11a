package jp.talsafen.famimawifi;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import jp.talsafen.famimawifi.ui.MainActivity;
import stub.server.StubServer;

/**
 * The start command (see README): starts the LAUNCHER activity under Robolectric, with the server
 * replacement up, and prints what the screen shows. Run with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		StubServer.start();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		System.out.println("==== screen ====");
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			print(windows.getRootView(name));
		}
		System.out.println("================");
	}

	/** Prints the visible texts and buttons of a window, top to bottom. */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("(page " + Shadows.shadowOf((WebView) view).getLastLoadedUrl() + ")");
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (view instanceof CompoundButton) {
				System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text);
			} else if (view instanceof Button) {
				System.out.println("[" + text + (view.isEnabled() ? "]" : "] (disabled)"));
			} else if (text.length() > 0) {
				System.out.println(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
