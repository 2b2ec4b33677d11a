/*
 * Shows a bundled HTML page from the app's html asset folder in a WebView and decides where taps
 * on its links go. Links containing the page name reload inside the WebView. Links containing
 * "tel.call." open the dialer with the number taken from the URL, and any other link is handed to
 * an outside viewer through ACTION_VIEW.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talsafen.famimawifi.R;

public class PrivacyPolicyFragment extends Fragment {

    private WebView agWebview;

    /** The asset page shown; AvailableRulesFragment shows the terms page the same way. */
    String page = "settingPrivate.html";

    public MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy,
                container, false);
        agWebview = (WebView) view.findViewById(R.id.privacy_agreement_webview);
        // This first client is replaced by the one installed in initWebClient, because a WebView
        // keeps only the last client given to setWebViewClient.
        agWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        agWebview.getSettings().setDefaultTextEncodingName("utf-8");
        // Pages are read from the app's html asset folder as UTF-8, and the link handling is
        // installed right after this call.
        agWebview.loadUrl("file:///android_asset/html/" + page);
        initWebClient();
        return view;
    }

    private void initWebClient() {
        agWebview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The method returns true on every path, so the WebView never follows a link by
                // itself. This branch reloads matching URLs explicitly.
                if (url.contains(page)) {
                    view.loadUrl(url);
                } else if (url.contains("tel.call.")) {
                    // 用于拨打电话
                    // 获取电话号码
                    String phoneNum = url.substring(
                            url.lastIndexOf(".") + 1, url.length() - 1);
                    // 打开拨号界面
                    Uri uri = Uri.parse("tel:" + phoneNum);
                    // phoneNum runs from just after the last dot up to, but not including, the
                    // final character. For example, a URL ending in "tel.call.12345/" dials
                    // "12345".
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);

                } else {
                    // 用于打开浏览器
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                return true;
            }

            // Empty override, so history updates are ignored.
            @Override
            public void doUpdateVisitedHistory(WebView webview, String url,
                    boolean flash) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        });

    }

}
