/*
 * Shows one message in full. onCreate sets the layout, blanks the text views and calls the
 * inherited loadMessage, whose result arrives in onMessageLoaded. That method fills icon, shop,
 * sent date and title, then shows the body either as plain text in a TextView or as HTML in a
 * WebView, hiding the other. Links tapped inside the HTML open in another app.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quavalor.popinfo.sdk.tracking.Message2;

public final class PopinfoMessageView extends PopinfoBaseMessageView {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PopinfoHelper.getResourceId(this, "popinfo_message_view", "layout"));
		
		// Blanked so the layout's placeholder text does not show before the message loads.
		String[] ids = new String[]{"name", "title", "message"};
		for (int i = 0; i < ids.length; i++) {
			View child = this.findViewById(PopinfoHelper.getResourceId(this, ids[i], "id"));
			if (child != null) {
				((TextView)child).setText("");
			}
		}
		
		loadMessage();
	}

	@Override
	protected final void onMessageLoaded(Message2 message) {
		super.onMessageLoaded(message);
		// A null message leaves the fields blank.
		if (message == null) return;
		
		View child = this.findViewById(PopinfoHelper.getResourceId(this, "icon", "id"));
		if (child != null) {
			ImageView iv = (ImageView)(child);
			PopinfoHelper.loadIcon(this, iv, message.icon);
		}
		
		child = this.findViewById(PopinfoHelper.getResourceId(this, "name", "id"));
		if (child != null) {
			((TextView)child).setText(message.shop);
		}
		
		child = this.findViewById(PopinfoHelper.getResourceId(this, "date", "id"));
		if (child != null) {
			// A fixed pattern, unlike the list's popinfo_date resource.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			((TextView)child).setText(dateFormat.format(Long.valueOf(message.sent)));
		}
		
		child = this.findViewById(PopinfoHelper.getResourceId(this, "title", "id"));
		if (child != null) {
			((TextView)child).setText(message.title);
		}
		
		TextView messageText = (TextView)this.findViewById(PopinfoHelper.getResourceId(this, "message", "id"));
		if (messageText != null) {
			// A missing or empty content type counts as plain text; a type that is neither
			// text/plain nor text/html hides both views.
			if (TextUtils.equals(message.contentType, "text/plain") || TextUtils.isEmpty(message.contentType)) {
				messageText.setText(message.content);
				messageText.setVisibility(View.VISIBLE);
			} else {
				messageText.setVisibility(View.GONE);
			}
		}
		
		WebView messageHtml = (WebView)(this.findViewById(
				PopinfoHelper.getResourceId(this, "message_html", "id")));
		if (messageHtml != null) {
			if (TextUtils.equals(message.contentType, "text/html")) {
				messageHtml.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Hands every link to an external activity; if starting it throws,
						// returning false lets the WebView load the URL itself.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						int flags = intent.getFlags();
						flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
						intent.setFlags(flags);
						try {
							startActivity(intent);
							return true;
						} catch (Exception e) {
							return false;
						}
					}
				});
				
				WebSettings settings = messageHtml.getSettings();
				try {
					// Called by reflection so the class still runs where WebSettings lacks these
					// methods; if either lookup or call fails, the fallback below runs.
					java.lang.reflect.Method method =
							settings.getClass().getMethod("setLoadWithOverviewMode", new Class[]{boolean.class});
					method.invoke(settings, new Boolean(true));
					method =
							settings.getClass().getMethod("setUseWideViewPort", new Class[]{boolean.class});
					method.invoke(settings, new Boolean(true));
				} catch (Exception e1) {
					// Fallback: derive the initial scale from the viewport width in the HTML
					try {
						// For example, width=320 becomes 340, and on a 480-pixel-wide display the
						// scale is 480*100/340 = 141 percent.
						Pattern p = Pattern.compile("<meta[^>]+name=[\"']viewport[\"'][^>]+>", Pattern.CASE_INSENSITIVE);
						Matcher match = p.matcher(message.content);
						if (match.find()) {
							String tag = match.group();
							match = Pattern.compile("width=(\\d+)").matcher(tag);
							match.find();
							// groupCount counts the pattern's groups, so it is 1 even when no
							// width was found; group(1) then throws, and the outer catch leaves
							// the scale unset.
							if (match.groupCount() > 0) {
								String value = match.group(1);
								int width = Integer.parseInt(value);
								width += 20;
								
								Display display = this.getWindowManager().getDefaultDisplay();
								int w = display.getWidth();
								messageHtml.setInitialScale(w * 100 / width);
							}
						}
					} catch (Exception e2) {
					}
				}
				messageHtml.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				// No base URL; the content is loaded as UTF-8 HTML.
				messageHtml.loadDataWithBaseURL(null, message.content, "text/html", "UTF-8", null);
				messageHtml.setVisibility(View.VISIBLE);
			} else {
				messageHtml.setVisibility(View.GONE);
			}
		}
	}
}
