package jp.talsafen.famimawifi.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talsafen.famimawifi.R;

/**
 * Shows the terms of use (利用規約) bundled in the app's assets, the same page as the first-start
 * agreement screen. It uses the privacy policy page's layout, which holds only the WebView.
 */
public class AvailableRulesFragment extends Fragment {

    private WebView agWebview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy,
                container, false);
        agWebview = (WebView) view.findViewById(R.id.privacy_agreement_webview);
        agWebview.getSettings().setDefaultTextEncodingName("utf-8");
        agWebview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links back to the terms page stay in the WebView; "tel.call.<number>/" dials
                // the number; every other link opens outside the app.
                if (url.contains("agree.html")) {
                    view.loadUrl(url);
                } else if (url.contains("tel.call.")) {
                    Uri uri = Uri.parse("tel:" + url.substring(
                            url.lastIndexOf(".") + 1, url.length() - 1));
                    startActivity(new Intent(Intent.ACTION_DIAL, uri));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        agWebview.loadUrl("file:///android_asset/html/agree.html");
        return view;
    }

}
