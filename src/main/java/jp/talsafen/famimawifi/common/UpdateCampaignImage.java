/*
 * Keeps the campaign list stored in SharedPreferences and the campaign image files in step with
 * the server. execute resets the shared counters and success flag, then starts GetCampaignTask;
 * its reply arrives in onCampaignAchieved. That method starts one image download per campaign, and
 * each download reports back through its own ImageHandler. Each finished campaign, skipped or
 * downloaded, raises nowCampaignSize and calls onUpdateCampaignCompleted. That method acts once
 * the count equals the total: it first deletes images of dropped campaigns, then stores the new
 * list, then tells the listener.
 */
package jp.talsafen.famimawifi.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.bean.Campaign;
import jp.talsafen.famimawifi.task.GetCampaignTask;
import jp.talsafen.famimawifi.util.ImageUtil;

import org.json.JSONObject;

/**
 * Fetches the campaign list and downloads each image on its own ImageThread. Once every campaign
 * is counted as done, it deletes old images, stores the list in SharedPreferences and notifies the
 * listener.
 */
public class UpdateCampaignImage implements GetCampaignTask.OnCampaignAchievedListener{
	private static final String TAG = "UpdateCampaignImage";
	
	/**
	 * Receives false when the fetched list is empty, or when any campaign had a URL without "." or
	 * a failed image download.
	 */
	public interface OnUpdateCampaignCompletedListener{
		public void onUpdateCampaignCompleted(boolean isSuccess);
	}
	//キャンペーン総数
	private int campaignTotalSize;
	//処理が完了したキャンペーン数
	private int nowCampaignSize;
	//画像取得に成功したかどうか、失敗した場合はfalse
	private boolean isSuccess;
	private Context context;
	private List<Campaign> campaignList; 
	private SharedPreferences sharedPreferences;
	private OnUpdateCampaignCompletedListener listener;

	
	public UpdateCampaignImage(Context context,OnUpdateCampaignCompletedListener listener) {
		this.context = context;
		this.listener = listener;
		this.campaignList   = new ArrayList<Campaign>();
		sharedPreferences = context.getSharedPreferences(FMConst.USER,Context.MODE_PRIVATE);
	}

	/**
	 * Counters and isSuccess are reset on each call, so a run starts from zero finished campaigns
	 * and counts as a success until something fails.
	 */
	public void execute(){
		this.nowCampaignSize  = 0;
		this.campaignTotalSize = 0;
		this.isSuccess = true;
		GetCampaignTask getCampaignTask = new GetCampaignTask(this);
		// The thread pool executor lets this fetch run beside other AsyncTasks instead of waiting
		// on the default serial executor.
		getCampaignTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,context);
	}
	
	@Override
	public void onCampaignAchieved(JSONObject json) {
		campaignList = JSONParser.jsonToCampaignList(json);
		campaignTotalSize = campaignList.size();
		// With no campaigns the listener gets false and returns early, so old images and the
		// stored list are left untouched.
		if(campaignTotalSize==0){
			listener.onUpdateCampaignCompleted(false);
			return;
		}
		for (Campaign campaign : campaignList) {
			String imageUrl = campaign.getImageUrl();
			//imageUrlが.で区切られていない場合はFMサーバエラー、このキャンペーンは失敗として数え、次へ進む
			if (!imageUrl.contains(".")) {
				isSuccess = false;
				countCampaignSize();
				onUpdateCampaignCompleted();
				continue;
			}
			String imageName = ImageUtil.getImageNameFromUrl(imageUrl);
			// Each ImageHandler binds to the Looper of the thread running this callback, so
			// handleMessage runs there and not on the download thread.
			ImageHandler handler = new ImageHandler(this);
			ImageThread imageThread = new ImageThread(handler,imageUrl,imageName);
			imageThread.execute(); 
			
		}
	}

	/**
	 * キャンペーン情報をSharedPreferencesに更新する
	 * @param campaignList
	 *            キャンペーン情報リスト
	 */
	private void updatePrefrence(List<Campaign> campaignList) {
		Campaign campaign;
		// Both strings keep the same order, e.g. two campaigns give "a.png,b.png" and "u1,u2" with
		// a count of 2; getOldCampaigns splits them at commas and pairs the parts by index.
		StringBuilder imageUrlsb = new StringBuilder();
		StringBuilder webUrlsb = new StringBuilder();
		for (int i = 0; i < campaignList.size(); i++) {
			campaign = campaignList.get(i);
			imageUrlsb.append(campaign.getImageUrl());// 画像URL
			webUrlsb.append(campaign.getCampaignUrl());// クリックするURL
			if (i != campaignList.size() - 1) {
				imageUrlsb.append(",");
				webUrlsb.append(",");
			}
		}
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(FMConst.CAMPAIGN_COUNT, campaignList.size());
		edit.putString(FMConst.CAMPAIGN_IAMGE_URL, imageUrlsb.toString());
		edit.putString(FMConst.CAMPAIGN_WEBVIEW_URL, webUrlsb.toString());
		// commit writes synchronously, so the new list is stored before the listener is called.
		edit.commit();
	}
	
	/**
	 * SharedPreferencesから取得した古いキャンペーンのうち、現在のリストにない画像を削除する
	 */
	public void deleteOldCampaigns() {
		List<Campaign> old = getOldCampaigns();
		List<String> deleteFileNames = new ArrayList<String>();
		for( Campaign oldCampaign : old)
			if( !this.campaignList.contains(oldCampaign)){
				if (!oldCampaign.getImageUrl().contains(".")) {
					continue; 
				}
				String imageName = ImageUtil.getImageNameFromUrl(oldCampaign.getImageUrl());
				deleteFileNames.add(imageName);
			}
		ImageUtil.deleteImages(context,FMConst.FM_FILE_NAME,deleteFileNames);

	}

	/**
	 * SharedPreferencesから、古いキャンペーンリストをListに変換し返却する。
	 * 
	 * @return 古いキャンペーンリスト
	 */
	private List<Campaign> getOldCampaigns() {
		List<Campaign> campaigns = new ArrayList<Campaign>();
		// A stored count of 0, including no stored list at all, yields an empty list. Otherwise
		// the loop length follows the web URL array, and the image URL array must have at least as
		// many parts.
		if (sharedPreferences.getInt(FMConst.CAMPAIGN_COUNT, 0) != 0) {
			String imageUrl = sharedPreferences.getString(FMConst.CAMPAIGN_IAMGE_URL,"");
			String campaignUrl = sharedPreferences.getString(FMConst.CAMPAIGN_WEBVIEW_URL,"");
			String[] imageUrlArray = imageUrl.split(",");
			String[] campaignUrlArray = campaignUrl.split(",");
			for (int i=0; i < campaignUrlArray.length; i++) {
				Campaign campaign = new Campaign();
				campaign.setImageUrl(imageUrlArray[i]);
				campaign.setCampaignUrl(campaignUrlArray[i]);
				campaigns.add(campaign);
			}

		}
		return campaigns;
	}
	
	
	private static class ImageHandler extends Handler{
		private UpdateCampaignImage mUpdateCampaignImage;

		public ImageHandler(UpdateCampaignImage campaignImage) {
			this.mUpdateCampaignImage = campaignImage;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// arg1 == 1 は画像取得失敗
			if (msg.arg1 == 1) {
				// arg1 1 marks a failed download; any other value counts as success, and every
				// message counts as one finished campaign.
				Log.i(TAG, "キャンペーンの画像は失敗を得ます");
				mUpdateCampaignImage.isSuccess = false;
			}
			mUpdateCampaignImage.countCampaignSize();
			mUpdateCampaignImage.onUpdateCampaignCompleted();
			super.handleMessage(msg);
		}
	}

	/**
	 * Only the call that brings the count up to the total acts; for 3 campaigns, the third report
	 * runs the cleanup and notifies the listener.
	 */
	private void onUpdateCampaignCompleted() {
		String log = "キャンペーンの計数nowCampaignSize: "+nowCampaignSize+"キャンペーンの総数campaignTotalSize:\u3000"+campaignTotalSize;
		Log.i(TAG, log);
		if (nowCampaignSize == campaignTotalSize) {
			// Old images must be deleted before the preferences are overwritten, because
			// deleteOldCampaigns reads the previous list from those same keys.
			deleteOldCampaigns();
			updatePrefrence(campaignList);
			listener.onUpdateCampaignCompleted(isSuccess);
		}
	}

	/**
	 * The increment is synchronized, but nowCampaignSize is read in onUpdateCampaignCompleted
	 * without the lock.
	 */
	private synchronized void countCampaignSize() {
		nowCampaignSize++;
	}
	
}
