/*
 * Base for the app's activities. onCreate sets up the fragment manager and the FmFragmentUtil that
 * subclasses and fragments use, onStart runs a network check, and isActive tracks whether the app
 * has left the foreground.
 */
package jp.talsafen.famimawifi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import jp.talsafen.famimawifi.WifiPushAcceptor;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.FmFragmentUtil;
import jp.talsafen.famimawifi.util.SystemUtil;

public class BaseActivity extends FragmentActivity {
	// Fragment management
	public FmFragmentUtil fmFragmentUtil;
	public FragmentManager fm;

	public boolean isActive = true;

	@Override
	public void onStart() {
		super.onStart();
		BusinessUtil.checkNetWorkIsPageShow(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// isActive is cleared only when SystemUtil.isTopApplication reports false, so onResume can
		// tell a return from outside the app.
		if (!SystemUtil.isTopApplication(this)) {
			isActive = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment management
		this.fm = getSupportFragmentManager();
		this.fmFragmentUtil = new FmFragmentUtil(fm);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the Wi-Fi push acceptor once per return, and only for a logged-in user; setting
		// isActive back to true stops it repeating until the next qualifying stop.
		if(BusinessUtil.isLogin && !isActive){
           WifiPushAcceptor wifiPushAcceptor = new WifiPushAcceptor();
			wifiPushAcceptor.wifiPushAcceptorControl(getBaseContext());
			isActive = true;
		}
	}
}
