/*
 * Shows a server-rendered segment form. The page is fetched on a background task and handed to a
 * WebView as an HTML string, with a loading layout shown until it finishes. The target comes from
 * the intent's url extra or, when that extra is null, from a default built on the stored popinfo
 * id. Link loads are passed to the callback dispatcher to decide.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public final class PopinfoWebView extends Activity {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(PopinfoHelper.getResourceId(this, "popinfo_webview", "layout"));
		Intent intent = getIntent();
		CallbackDispatcher.notifySegmentViewAppearing(this, intent);

		String url = intent.getStringExtra("url");
		String defaultUrl = String.format("https://push.example/api/2.1/users/segment_form/android/%s/", Preferences.getOptionalString(this, "popinfo_id"));
		if (url == null) {
			url = defaultUrl;
		}

		final String urlHolder = url;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private String fetchHtml() {
				HttpClient httpClient = PopinfoHelper.createHttpClient(PopinfoWebView.this);
				HttpEntity httpEntity = null;
				try {
					HttpResponse httpResponse = httpClient.execute(new HttpGet(urlHolder));
					StatusLine statusLine = httpResponse.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					// Any status other than 200 is thrown and caught below, so every failure,
					// network or HTTP, ends as a null result.
					if (statusCode == HttpStatus.SC_OK) {
						httpEntity = httpResponse.getEntity();
						return EntityUtils.toString(httpEntity);
					} else {
						throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
					}
				} catch (Exception e) {
					return null;
				} finally {
					// A new client is made for each fetch, so its connection manager is shut down
					// whether or not the body was read.
					if (httpEntity != null) {
						try {
							httpEntity.consumeContent();
						} catch (IOException e2) {
							// Ignore
						}
					}
					httpClient.getConnectionManager().shutdown();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return fetchHtml();
			}

			@Override
			protected void onPostExecute(String result) {
				// On a null result, dialog 13 is shown and the WebView is left unconfigured.
				if (result == null) {
					DialogFactory.createDialog(PopinfoWebView.this, 13);
					return;
				}

				WebView webView1 = (WebView) findViewById(PopinfoHelper.getResourceId(PopinfoWebView.this, "webView1", "id"));
				webView1.getSettings().setJavaScriptEnabled(true);
				webView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webView1.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Hides the loading layout and reveals the view once the page has loaded.
						findViewById(PopinfoHelper.getResourceId(PopinfoWebView.this, "linearLayout1", "id")).setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						super.shouldOverrideUrlLoading(view, url);
						return CallbackDispatcher.shouldOverrideSegmentUrl(PopinfoWebView.this, view, url);
					}
				});
				// Using the fetched URL as the base lets relative links and resources in the HTML
				// resolve against it.
				webView1.loadDataWithBaseURL(urlHolder, result, "text/html", "UTF-8", null);
			}
		};
		task.execute((Void) null);
	}
}
