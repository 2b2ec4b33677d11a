/*
 * Drives the home-screen campaign banner pager. init looks up the pager and dot row in the
 * MainActivity layout, builds a GetCampaignImageHandler around the pager and installs a
 * page-change listener. bindImageResource copies the count and URL arrays from a BannerInfo,
 * rebuilds one dot per banner and, with two or more banners, sends MSG_START_IMAGE to the handler.
 * instantiateItem builds one ImageView per page: it downloads the picture through ImageThread and
 * ImageHandler and opens WebViewActivity on tap. With no banners it shows a single failure image
 * whose tap runs UpdateCampaignImage. Page events move the selected dot and, while scrollFlag is
 * set, send messages to the handler.
 */
package jp.talsafen.famimawifi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.BannerInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.ImageThread;
import jp.talsafen.famimawifi.common.UpdateCampaignImage;
import jp.talsafen.famimawifi.handler.GetCampaignImageHandler;
import jp.talsafen.famimawifi.ui.MainActivity;
import jp.talsafen.famimawifi.ui.WebViewActivity;
import jp.talsafen.famimawifi.util.ImageUtil;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class CampaignImageAdapter extends PagerAdapter {
	/**
	 * Banner index of the current page after the modulo step in onPageSelected;
	 * setCampaignIndicatorChoose uses it to pick the dot to select.
	 */
	private int campaignItem = 0;
	private int campaignCount = 0;
	private Context context;
	private LinearLayout linearLayout;
	private ViewPager viewPager;
	private CampaignIndicatorView mCampaignIndicatorView;
	public GetCampaignImageHandler handler;
	/**
	 * Set by getCount: false while no banners are bound, which makes setCampaignIndicatorChoose
	 * leave the dots alone on the single failure page.
	 */
	private boolean isComplete = true;
	/**
	 * True only after bindImageResource sees more than one banner; it gates the drag and idle
	 * messages, and a banner tap clears it.
	 */
	public boolean scrollFlag = false;
	private String[] campaignWebviewUrl;
	private String[] campaignImageUrl;
	private static final String TAG = "CampaignImageAdapter";
	private Tracker piwikTracker;

	public CampaignImageAdapter(Context context) {
		this.context = context;
		init();
	}

	/**
	 * The context is cast to Activity and MainActivity here, so the adapter must be built from a
	 * MainActivity whose layout has both the dot row and the pager, or a cast or null error
	 * follows.
	 */
	private void init() {
		piwikTracker = ((PiwikApplication) ((Activity) context)
				.getApplication()).getTracker();
		piwikTracker.setScreenTitle("Android_Screen");
		linearLayout = (LinearLayout)((MainActivity) context).findViewById(R.id.home_campaign_dot_layout);
		viewPager = (ViewPager)((MainActivity) context).findViewById(R.id.home_campaign_view_pager);
		handler = new GetCampaignImageHandler(viewPager);
		viewPager.setOnPageChangeListener(new CampaignImageChangeListener());
	}

	/**
	 * 画像をセット
	 * @param bannerInfo
	 */
	public void bindImageResource(BannerInfo bannerInfo) {
        campaignCount = bannerInfo.getCampaignCount();
        campaignWebviewUrl = bannerInfo.getCampaignWebviewUrl();
        campaignImageUrl = bannerInfo.getCampaignImageUrl();
        // Dots are rebuilt before the flag is set, so the indicator already matches the new count.
        // This method does not call notifyDataSetChanged itself.
        initCampaignIndicator(campaignCount);
		// For example, a count of 0 or 1 sends nothing and leaves scrolling off; a count of 3 sets
		// scrollFlag and sends MSG_START_IMAGE once.
		if (campaignCount <= 1) {
			scrollFlag = false;
		} else {
			scrollFlag = true;
			handler.sendEmptyMessage(GetCampaignImageHandler.MSG_START_IMAGE);
		}
	}

	@Override
	public int getCount() {
		// Zero banners still gives one page so the failure image can be shown; isComplete records
		// which of the two cases is active.
		if (campaignCount == 0) {
			isComplete = false;
			return 1;
		} else {
		    isComplete = true;
			return campaignCount;
		}
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
		// so new banner data replaces the old views.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Log.i(TAG, "instantiateItemメソッド");
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (campaignCount != 0) {
			// Pages map onto banners by modulo: with 3 banners, position 4 uses index 1. Both URL
			// arrays are read at this index, so each needs at least campaignCount entries.
			int flagPosition = position % campaignCount;
			imageView.setOnClickListener(new WebUrlRequestListener(
					campaignWebviewUrl[flagPosition]));
			String imageUrl = campaignImageUrl[flagPosition % campaignCount];
			if (flagPosition < 0) {
				flagPosition += campaignCount;
			}
			// ImageThread gets the URL, the file name taken from it and the per-view handler; the
			// bitmap arrives later through ImageHandler.
			String fileName = ImageUtil.getImageNameFromUrl(imageUrl);
			ImageHandler imageHandler = new ImageHandler(imageView);
			ImageThread thread = new ImageThread(imageHandler, imageUrl,
					fileName);
			thread.execute();
			ViewParent vp = imageView.getParent();
			if (vp != null) {
				ViewGroup parent = (ViewGroup) vp;
				parent.removeView(imageView);
			}
		} else {
			imageView.setImageResource(R.drawable.bk_failure);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UpdateCampaignImage request = new UpdateCampaignImage(context, (MainActivity)context);
					request.execute();
				}
			});
		}
		// The view is added to the pager and also returned, so isViewFromObject can match the page
		// to its view by identity.
		viewPager.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		if (campaignCount != 0) {
		}
		((ViewPager) container).removeView((View)object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	/**
	 * One indicator dot: a 10 by 10 pixel view with 7-pixel side margins whose background switches
	 * between the normal and chosen drawables.
	 */
	private class CampaignIndicatorView extends ImageView {

		private LinearLayout.LayoutParams layoutParams;

		public CampaignIndicatorView(Context context) {
			super(context);
			layoutParams = new LinearLayout.LayoutParams(10, 10);
			layoutParams.setMargins(7, 0, 7, 0);
			this.setLayoutParams(layoutParams);
			normal();
		}

		// インジケータの通常のイメージ
		public void normal() {
			CampaignIndicatorView.this
					.setBackgroundResource(R.drawable.corners_campaign_dot_normal);
		}

		// インジケータの選択後のイメージ
		public void choose() {
			CampaignIndicatorView.this
					.setBackgroundResource(R.drawable.corners_dot_choose);
		}
	}

	/**
	 * キャンペーンの数だけインジケータを作成し、先頭を選択状態にする
	 */
	private void initCampaignIndicator(int campaignImage) {
		Log.i(TAG, "initCampaignIndicatorメソッド");
		// Old dots are cleared first, so a second call with a smaller count leaves no extra dots;
		// a count of 0 leaves the row empty.
		linearLayout.removeAllViews();
		for (int i = 0; i < campaignImage; i++) {
			CampaignIndicatorView view = new CampaignIndicatorView(context);
			linearLayout.addView(view);
			if (i == 0) {
				view.choose();
			}
		}
	}

	/**
	 * キャンペーンのクリックリスナ
	 * 
	 */
	private class WebUrlRequestListener implements View.OnClickListener {
		private String url;

		public WebUrlRequestListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			piwikTracker.setScreenTitle("Android_Screen");
			piwikTracker.trackEvent("TOP画面", "click", "TOP画面 - バナー情報", null);
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra(FMConst.IN_URI, url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A banner tap clears scrollFlag before leaving, so later drag and idle events send
			// nothing until bindImageResource runs again.
			scrollFlag = false;
			context.startActivity(intent);
		}
	}

	/**
	 * Static, so it holds only its ImageView and not the adapter. The no-argument Handler binds to
	 * the thread that builds it, which is the UI thread in instantiateItem, so the bitmap is set
	 * on that thread.
	 */
	private static class ImageHandler extends Handler {
		private ImageView imageView;

		public ImageHandler(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void handleMessage(Message msg) {
			// An arg1 of 0 is handled as a loaded Bitmap in obj and switches the view from FIT_XY
			// to FIT_CENTER; any other value only logs.
			if (msg.arg1 == 0) {
				Bitmap bitmap = (Bitmap) msg.obj;
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
			} else {
				Log.i(TAG, "キャンペーンの画像は失敗を得ます");
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * ページが変化  campaignItem <p>
	 *  インジケータの表示内容を設置
	 */
	private class CampaignImageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Position 0 keeps index 0; any other position is reduced modulo the count, so
			// position 5 with 3 banners selects dot 2.
			campaignItem = position;
			if (position != 0) {
				campaignItem = position % campaignCount;
			}
			// The raw position is passed only for logging; the dot is chosen from campaignItem.
			setCampaignIndicatorChoose(position);
		}

		// 画像の状態が発生改定時この状態の検出
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				// Only when scrollFlag is set: MSG_KEEP_SILENT goes out while dragging, and
				// MSG_UPDATE_IMAGE goes out 5000 ms after the pager settles.
				if (scrollFlag) {
					handler.sendEmptyMessage(GetCampaignImageHandler.MSG_KEEP_SILENT);
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				// Settling sends nothing to the handler.
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				if (scrollFlag) {
					handler.sendEmptyMessageDelayed(GetCampaignImageHandler.MSG_UPDATE_IMAGE,
							GetCampaignImageHandler.MSG_DELAY);
				}
				break;
			}
		}

		private void setCampaignIndicatorChoose(int position) {
			Log.i(TAG, "キャンペーンの小さなドット position: " + position);
			// Every dot is reset to normal before the one at campaignItem is chosen; a missing
			// child at that index leaves no dot selected.
			if (isComplete) {
				for (int i = 0; i < campaignCount; i++) {
					mCampaignIndicatorView = (CampaignIndicatorView) linearLayout
							.getChildAt(i);
					mCampaignIndicatorView.normal();
				}
				mCampaignIndicatorView = (CampaignIndicatorView) linearLayout
						.getChildAt(campaignItem);
				if (mCampaignIndicatorView != null) {
					mCampaignIndicatorView.choose();
				}
			}
		}

	}
}
