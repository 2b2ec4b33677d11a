/*
 * Shows the unable-connection layout and ignores key presses.
 */
package jp.talsafen.famimawifi.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import jp.talsafen.famimawifi.R;

public class UnableConnectionActivity extends BaseActivity {

	/**
	 * Holds the most recently created instance; nothing here clears it.
	 */
	public static UnableConnectionActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_unable_connection_dialog);

		instance = this;
	}
	// disable Backkey during showing new activity 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
};
