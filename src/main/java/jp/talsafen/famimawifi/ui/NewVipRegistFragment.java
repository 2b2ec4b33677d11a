/*
 * First step of member registration: collects email, confirmation email, password, confirmation
 * password and sex, validates them and, if all pass, hands a FamimaWifiVip bean to a new
 * NewVipRegistConfirmFragment added through MainActivity. The email field is prefilled from stored
 * login info. While this fragment exists, the activity window resizes for the keyboard, and
 * onDestroy switches it back to pan mode. The success listener is not called here, only forwarded
 * to the confirm fragment.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.amazon.insights.core.util.StringUtil;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.FamimaWifiVip;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.view.MessageDialog;

public class NewVipRegistFragment extends Fragment {
	private EditText vip_regist_email_edit;
	/**
	 * Static, so shared by every instance of this fragment; each initView overwrites them with the
	 * newest views, which the dialog listeners below then clear.
	 */
	private static EditText vip_regist_password_edit;
	private static EditText vip_regist_password_confirm_edit;
	private EditText vip_regist_email_confirm_edit;
	private RadioGroup vip_regist_sex_radio;
	private Button vip_next_button;
	/**
	 * Static and overwritten by each onCreate; onDestroy uses it to restore the window mode.
	 */
	private static FragmentActivity activity;
	private NewVipRegistConfirmFragment.OnRegistSuccessedListener listener;

	public void setOnRegistSuccessedListener(NewVipRegistConfirmFragment.OnRegistSuccessedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Resize mode lets the form shrink above the keyboard; onDestroy reverts it.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_new_vip_regist, container, false);
		initView(v);
		setListener();
		return v;
	}

	private void setListener() {
		vip_next_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden on every tap, whether or not validation then passes.
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (doInputCheck()) {
					FamimaWifiVip mFamimaWifiVip = getFamimaWifiVipInfo();
					Bundle bundle = new Bundle();
					bundle.putSerializable("mFamimaWifiVip", mFamimaWifiVip);
					NewVipRegistConfirmFragment mNewVipRegistConfirmFragment = new NewVipRegistConfirmFragment();
					// The same receiver gets the success callback from the confirm screen; the
					// cast below requires a MainActivity host.
					mNewVipRegistConfirmFragment.setOnRegistSuccessedListener(listener);
					mNewVipRegistConfirmFragment.setArguments(bundle);
					((MainActivity) activity).fmFragmentUtil.addFragment(mNewVipRegistConfirmFragment);
				}
			}
		});
	}

	private void initView(View v) {
		vip_regist_email_edit = (EditText) v.findViewById(R.id.vip_regist_email_edit);
		vip_regist_password_edit = (EditText) v.findViewById(R.id.vip_regist_password_edit);
		vip_regist_password_confirm_edit = (EditText) v.findViewById(R.id.vip_regist_password_confirm_edit);
		vip_regist_email_confirm_edit = (EditText) v.findViewById(R.id.vip_regist_email_confirm_edit);
		vip_regist_sex_radio = (RadioGroup) v.findViewById(R.id.vip_regist_sex_radio);
		vip_next_button = (Button) v.findViewById(R.id.vip_next_button);
		emailAutoEdit();
	}

	private void emailAutoEdit() {
		String obj = ConfigUtil.getFmLoginEmail(activity);
		// Only a non-empty stored email replaces what the layout put in the field.
		if (!"".equals(obj)) {
			vip_regist_email_edit.setText(obj);
		}
	}

	/**
	 * 获得 ファミマ WiFi VIP登録画面の情報。
	 * 
	 * @return FamimaWifiVip 情報。
	 */
	protected FamimaWifiVip getFamimaWifiVipInfo() {
		FamimaWifiVip mFamimaWifiVip = new FamimaWifiVip();
		String vip_email = vip_regist_email_edit.getText().toString();
		String vip_password = vip_regist_password_edit.getText().toString();
		// Any checked id other than the male button, including -1 when nothing is checked, yields
		// SEX_WOMAN_VALUE.
		Integer vip_sex_mf = vip_regist_sex_radio.getCheckedRadioButtonId() == R.id.vip_regist_sex_man ? FMConst.SEX_MAN_VALUE : FMConst.SEX_WOMAN_VALUE;
		mFamimaWifiVip.setEmail(vip_email);
		mFamimaWifiVip.setPassword(vip_password);
		mFamimaWifiVip.setSex(vip_sex_mf);
		return mFamimaWifiVip;
	}

	/** 登録の入力チェック */
	private boolean doInputCheck() {
		String email = vip_regist_email_edit.getText().toString();
		String password = vip_regist_password_edit.getText().toString();
		String confirmEmail = vip_regist_email_confirm_edit.getText().toString();
		String confirmPassword = vip_regist_password_confirm_edit.getText().toString();

		// Checks run in order and the first failure ends the chain: email, confirmation email
		// against email, password format, then confirmation password against password.
		return (BusinessUtil.checkEmail(activity, email) && BusinessUtil.checkConfirmEmail(activity, confirmEmail, email)
				&& checkPassword(activity, password, activity.getResources().getString(R.string.password)) && checkConfirmPassword(activity, confirmPassword, password));
	}

	/**
	 * パスワードユーザチェック。
	 * 
	 * @param context アクティビティ。
	 * @param password パスワード。
	 * @param tag 項目名
	 */
	private boolean checkPassword(Context context, String password, String tag) {

		// Rule: non-empty, 6 to 12 characters inclusive, and BusinessUtil.alpCheck must pass.
		// Example: "abc12" has 5 characters and gets the format dialog; "abcdef12" passes the
		// length test and then depends on alpCheck. On a format error, closing the dialog clears
		// the password field but keeps the confirmation field.
		if (StringUtil.isNullOrEmpty(password)) {
			new MessageDialog(context, tag + context.getResources().getString(R.string.check_password_necessary)).show();
			return false;
		} else if (!((password.length() >= 6 && password.length() <= 12) && BusinessUtil.alpCheck(password))) {
			final MessageDialog dialog = new MessageDialog(context, tag + context.getResources().getString(R.string.check_password_format));
			dialog.setPositiveClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					vip_regist_password_edit.setText("");
				}
			});
			dialog.show();
			return false;
		}
		return true;
	}

	/**
	 * パスワード確認。
	 * 
	 * @param context アクティビティ。
	 * @param confirmPassword 確認パスワード。
	 * @param password パスワード。※正しく入力された
	 */
	private boolean checkConfirmPassword(Context context, String confirmPassword, String password) {
		// Reached only after checkPassword passed; a mismatch clears both password fields when the
		// dialog closes, so both must be typed again, while the emails are kept.
		if (!(confirmPassword.equals(password))) {
			final MessageDialog dialog = new MessageDialog(context, context.getResources().getString(R.string.MSG_W_012));
			dialog.setPositiveClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					vip_regist_password_edit.setText("");
					vip_regist_password_confirm_edit.setText("");
				}
			});
			dialog.show();
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Restores pan mode for the activity window; it is set back to resize the next time this
		// fragment is created.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onDestroy();
	}
}
