/*
 * Displays a web page in a WebView for the URL passed in the FMConst.IN_URI intent extra. onCreate
 * shows a loading dialog, enables JavaScript, geolocation and cookies, sets up the clients and
 * navigation buttons, then loads the URL. The WebViewClient updates the back and forward buttons
 * when a page starts, finishes or changes history. The chrome client closes the loading dialog
 * once a title arrives, sets the header from the launch URL, and asks the user about geolocation.
 * onPause deletes all cookies and stops syncing, and onDestroy detaches and destroys the WebView.
 */
package jp.talsafen.famimawifi.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;

public class WebViewActivity extends BaseActivity {
    private WebView  webView;
    private LoadingProgressDialog progress;
    private Button btnGoback;
    private Button shutdown;
    private Button goForward;
    private CookieSyncManager mCookieSyncManager;//cookie同期
    private CookieManager mCookieManager;

    /**
     * This is the launch URL and never changes after onCreate. The title and back-button rules
     * compare against it, not against the page currently shown.
     */
    private String uri;
    private RelativeLayout webview_layout;

    private WebViewActivity mWebViewActivity;
    private String javascriptGetGPS = "javascript:{GetGPS();}";
    private boolean isGoback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //タイトルバーを非表示にする
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        //詳細網址を受け取る
        uri = this.getIntent().getStringExtra(FMConst.IN_URI);

        // initView comes first because the later steps use webView. The buttons are set up before
        // loadWebView because the page callbacks call setButtonStyle, which uses them.
        initView();
        initWebSetting();
        initWebClient();
        initBackAndForwardButton();
        loadWebView();
    }


    private void initView() {

        this.mWebViewActivity = this;
        this.webview_layout = (RelativeLayout) findViewById(R.id.webview_layout);
        this.webView = (WebView) findViewById(R.id.webView);
        // Only onReceivedTitle cancels this dialog.
        showProcess();
    }

    private void showProcess() {
        progress = LoadingProgressDialog.createDialog(mWebViewActivity);
        progress.initStart(getResources().getString(R.string.context_load));

    }


    private void loadWebView() {
        webView.loadUrl(uri);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSetting() {
        //cacheクリアとHistoryクリア
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);//位置測位
        //CookieSyncManagerを生成する
        mCookieSyncManager = CookieSyncManager.createInstance(this);
        //得到CookieManager
        mCookieManager = CookieManager.getInstance();
        // CookieSyncManagerを開始する、CookieをcookieデータベースにSyncする
        mCookieSyncManager.startSync();
        //Webviewからのcookieを受け付ける
        mCookieManager.setAcceptCookie(true);
        //CookieManager処理を同期する
        mCookieSyncManager.sync();
    }


    private void initWebClient() {
        webView.setWebViewClient(
                new WebViewClient() {
                    //ページを読み込む前
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Button state is recomputed on each page event, because canGoBack and
                        // canGoForward change as the user navigates.
                        setButtonStyle(view);

                    }

                    //ページ読み込み終了したら
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        setButtonStyle(view);
                        if(isGoback){
                            webView.goBack();
                            isGoback = false;
                            view.setVisibility(View.VISIBLE);
                        }else if(url.startsWith(FMConst.SURROUNDING_SHOPS_POINT_SHOW_MAP_URI)){
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    //ヒストリーレコード更新したら
                    @Override
                    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                        super.doUpdateVisitedHistory(view, url, isReload);

                        setButtonStyle(view);
                    }

                }
        );

        webView.setWebChromeClient(
                new WebChromeClient() {

                    //ページのタイトルを受け取った時に
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);

                        // The title view is looked up on every call, and the null check skips the
                        // header when the layout lacks it.
                        TextView titleView = (TextView) findViewById(R.id.webview_title);// ページのタイトル
                        if (titleView != null) {

                            // Because the final else covers every other launch URL, the page's own
                            // title is always replaced. For example, launching with
                            // FMConst.FM_POINT_URI_CNT5 shows famima_t_point_plus whatever the
                            // page calls itself.
                            titleView.setText(title);
                            if (FMConst.SURROUNDING_SHOPS_URI.equals(uri) || FMConst.SURROUNDING_SHOPS_URI_CNT7.equals(uri)) {// 店舗周辺案内

                                titleView.setText(getResources().getString(R.string.famima_store_search));
                            } else if (FMConst.MAIN_SERVICE_URI.equals(uri) || FMConst.MAIN_SERVICE_URI_CNT8.equals(uri)) {

                                titleView.setText(getResources().getString(R.string.famima_main_service));
                            } else if (FMConst.FM_POINT_URI.equals(uri) || FMConst.FM_POINT_URI_CNT5.equals(uri)) {

                                titleView.setText(getResources().getString(R.string.famima_t_point_plus));
                            } else if (FMConst.CAMPAIGN_PAGE_URI.equals(uri) || FMConst.CAMPAIGN_PAGE_CNT3.equals(uri)) {

                                titleView.setText(getResources().getString(R.string.famima_main_camaign));
                            } else if (FMConst.FINGER_AND_THUMB_URI.equals(uri) || FMConst.FINGER_AND_THUMB_URI_CNT6.equals(uri)) {
                                //店舗情報
                                titleView.setText(getResources().getString(R.string.famima_info_thumb));
                            } else if ((FMConst.NEW_COMMODITY_URI.equals(uri)) || FMConst.NEW_COMMODITY_URI_CNT4.equals(uri)) {
                                //新商品のお知らせ
                                titleView.setText(getResources().getString(R.string.famima_new_goods));
                            } else if (FMConst.APP_USE_URL.equals(uri) || FMConst.APP_USE_URL_CNT10.equals(uri)) {
                                //アプリ使い方
                                titleView.setText(getResources().getString(R.string.famima_app_use));
                            }else {

                                titleView.setText(getResources().getString(R.string.famima_bn_info));
                            }

                        }

                        // The dialog is cancelled on every title received, not only the first.
                        progress.cancel();
                    }


                    //geolocationpermission
                    @Override
                    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                        //origin,ﾘｸｴｽﾄを出したオリジンの名前
                        //callback	ﾘｸｴｽﾄに返答するコールバック
                        //invoke()であるoriginのgeolocationｻｰﾋﾞｽを許可するかどうか
                        // The user's answer decides, and it is not remembered: the next request asks again.
                        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // BUTTON_POSITIVE grants access to this origin, and the negative
                                // button denies it.
                                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                            }
                        };
                        // The dialog cannot be cancelled, so one of the two buttons always answers
                        // the callback.
                        new AlertDialog.Builder(mWebViewActivity).setMessage(getString(R.string.web_location_ask, origin))
                                .setPositiveButton(R.string.btn_ok, answer).setNegativeButton(R.string.btn_cancel, answer)
                                .setCancelable(false).show();
                    }


                }
        );
    }

    private void initBackAndForwardButton() {
        this.btnGoback = (Button) findViewById(R.id.btn_goback);
        // Both navigation buttons start disabled with their inactive images, and setButtonStyle
        // enables them once history exists.
        btnGoback.setBackgroundResource(R.drawable.bg_btn_goback_dis);
        btnGoback.setEnabled(false);
        this.goForward = (Button) findViewById(R.id.btn_goForward);
        goForward.setBackgroundResource(R.drawable.bg_btn_goforward_dis);
        goForward.setEnabled(false);
        this.shutdown = (Button) findViewById(R.id.btn_shutdown);

        btnGoback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The guard makes a click with no history do nothing.
                if (webView.canGoBack()) {
                    isGoback = false;
                    webView.goBack();
                }

            }
        });
        goForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        shutdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish leads to onPause and onDestroy, which delete the cookies and destroy the
                // WebView.
                finish();
            }
        });
    }

    private void setButtonStyle(WebView view) {
        // Back stays disabled whenever the launch URL is SURROUNDING_SHOPS_URI, even after
        // navigating inside that page. Any other launch URL enables back as soon as the WebView
        // has history.
        if (view.canGoBack() && !FMConst.SURROUNDING_SHOPS_URI.equals(uri)) {

            btnGoback.setBackgroundResource(R.drawable.bg_btn_goback);
            btnGoback.setEnabled(true);
        } else {
            btnGoback.setBackgroundResource(R.drawable.bg_btn_goback_dis);
            btnGoback.setEnabled(false);
        }
        if (view.canGoForward()) {
            goForward.setBackgroundResource(R.drawable.bg_btn_goforward);
            goForward.setEnabled(true);
        } else {
            goForward.setBackgroundResource(R.drawable.bg_btn_goforward_dis);
            goForward.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //期限切れcookie削除
        mCookieManager.removeExpiredCookie();

        //SessionCookie削除
        mCookieManager.removeSessionCookie();

        //cookie全部削除
        mCookieManager.removeAllCookie();
        //stopsync
        mCookieSyncManager.stopSync();
    }

    @Override
    protected void onDestroy() {
        // The WebView is removed from its parent before destroy, and the field is set to null so
        // it is not used after destruction.
        webview_layout.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        super.onDestroy();
    }


}
