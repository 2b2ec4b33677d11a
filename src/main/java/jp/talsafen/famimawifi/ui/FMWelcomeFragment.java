/*
 * Shows a fading logo at launch while a campaign-image update and a version check run, then pops
 * itself off the back stack once all three have finished. The animation listener,
 * onUpdateCampaignCompleted and onVersionUpdateCheckCompleted each test the other two completion
 * flags before setting their own, so whichever finishes last calls finishWelcomeFragment. That
 * method acts only while the fragment is resumed, and onResume repeats the same three-flag test so
 * that a finish missed in the background happens on return. Results reach the rest of the app
 * through static fields on BusinessUtil.
 */
package jp.talsafen.famimawifi.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.concurrent.Executors;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.UpdateCampaignImage;
import jp.talsafen.famimawifi.task.VersionUpdateCheckTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.SystemUtil;

public class FMWelcomeFragment extends Fragment implements UpdateCampaignImage.OnUpdateCampaignCompletedListener, VersionUpdateCheckTask.VersionUpdateCheckListener {

	private static final String TAG = "FMWelcomeFragment";
	private FragmentActivity activity;
	private ImageView imageView;

	/** アプリを起動するときのキャンペーンがアップデートするかどうかの判定 **/
	private boolean isTaskCompleted = false;
	/** アプリ起動画面でアニメションが完成するかどうかの判定 **/
	private boolean isAnimationCompleted = false;
	/** バージョン番号を取得するタスクが完成するかどうかの判定 **/
	private boolean isVersionComleted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Marks in shared static state that the welcome screen is showing, as soon as the fragment
		// is created and before any check starts.
		BusinessUtil.isWelcomeShowFlag = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_fm_welcome, container, false);
		imageView = (ImageView) v.findViewById(R.id.logo_bg);
		bingAlphaAnimation();
		return v;
	}

	@Override
	public void onResume() {
		Log.i("FMWelcomeFragment", "FMWelcomeFragment再度開けます isAnimationCompleted:" + isAnimationCompleted + "isTaskCompleted: " + isTaskCompleted + "isVersionComleted: " + isVersionComleted);
		super.onResume();
		// All three flags set here means the callback that set the last one found the fragment not
		// resumed and did nothing, so the finish is retried now.
		if (isAnimationCompleted && isTaskCompleted && isVersionComleted) {
			finishWelcomeFragment();
		}
	}

	/** AlphalAnimationのアニメション **/
	private void bingAlphaAnimation() {
		AlphaAnimation aa = new AlphaAnimation(0.6f, 1.0f);
		aa.setDuration(1000);

		imageView.startAnimation(aa);

		aa.setAnimationListener(new Animation.AnimationListener() {

			// Both background checks start here, so they run during the one-second fade from 0.6
			// to 1.0 alpha instead of after it. The version check runs on a newly created cached
			// thread pool with an empty-string argument.
			@Override
			public void onAnimationStart(Animation animation) {
				/** 核としバージョン、キャンペーンのチェックを実行する */
				new UpdateCampaignImage(activity, FMWelcomeFragment.this).execute();
				// 最新のバージョンチェックタスクを行う
				new VersionUpdateCheckTask(FMWelcomeFragment.this).executeOnExecutor(Executors.newCachedThreadPool(), "");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The own flag is set only after this test: if the animation ends last it finishes
				// here, and if it ends first, the later callback sees isAnimationCompleted already
				// true.
				if (isTaskCompleted && isVersionComleted) {
					finishWelcomeFragment();
				}
				isAnimationCompleted = true;
			}
		});
	}

	@Override
	public void onUpdateCampaignCompleted(boolean isUpdateCampaign) {
		Log.i(TAG, "キャンペーン更新フラグ： " + isUpdateCampaign);
		// Stored in static state before the finish test, so the value is in place by the time the
		// fragment finishes.
		BusinessUtil.isUpdateCampaign = isUpdateCampaign;
		if (isAnimationCompleted && isVersionComleted) {
			finishWelcomeFragment();
		}
		isTaskCompleted = true;

		// The MSG_W_001 toast appears whenever the campaign was not updated, even if the fragment
		// has just been popped.
		if (!isUpdateCampaign) {
			Toast.makeText(activity, activity.getResources().getString(R.string.MSG_W_001), Toast.LENGTH_SHORT).show();
		}
	}

	/** Fragmentの終了 **/
	private void finishWelcomeFragment() {
		Log.i(TAG, "今のアクティブ状態は:" + this.isResumed() + "です。");
		// Not resumed means nothing happens here; onResume performs the finish later once all
		// flags are true.
		if (this.isResumed()) {
			// The update dialog is opened on the activity before the fragment is popped. Example:
			// the server reports a version whose number differs from the installed one,
			// isUpdateVersion became true, so the dialog shows and then the welcome screen is
			// removed.
			if (BusinessUtil.isUpdateVersion) {
				dialog();
			}
			// A MainActivity host also reloads campaign data after the pop; any other host is cast
			// to BaseActivity and must be one.
			if (activity instanceof MainActivity) {
				MainActivity mMainActivity = (MainActivity) activity;
				mMainActivity.fm.popBackStack();
				mMainActivity.refreshCampaignData();
			} else {
				((BaseActivity) activity).fm.popBackStack();
			}
		}
	}

	@Override
	public void onVersionUpdateCheckCompleted(String version) {
		Log.d(TAG, "バッジョン番号： " + version);
		// An empty version string leaves isUpdateVersion unchanged. Any difference between the two
		// numbers from getVersionNum, higher or lower, sets the flag.
		if (!"".equals(version)) {
			// 今のバージョン番号を取得
			if (BusinessUtil.getVersionNum(version) != BusinessUtil.getVersionNum(SystemUtil.getVersion(activity))) {
				BusinessUtil.isUpdateVersion = true;
			}
		}

		if (isAnimationCompleted && isTaskCompleted) {
			finishWelcomeFragment();
		}
		isVersionComleted = true;
	}

	protected void dialog() {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		// Skipped when the host activity is finishing, in which case no dialog appears. Once shown
		// it cannot be cancelled by back press; only the cancel button dismisses it.
		if (!((BaseActivity) activity).isFinishing()) {
			dialog.show();
			dialog.setCancelable(false);
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_version_update);

			Button agree = (Button) window.findViewById(R.id.update_agree_btn);
			Button cancle = (Button) window.findViewById(R.id.update_cancle_btn);
			agree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String appPackageName = activity.getPackageName();
					try {
						// Opens the store listing for this package; if no app handles market:
						// URIs, falls back to FMConst.VERSION_UPDATE_URL in a viewer. The dialog
						// stays open after either.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						Uri uri = Uri.parse(FMConst.VERSION_UPDATE_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
				}
			});

			cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
}
