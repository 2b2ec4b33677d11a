/*
 * Rotates a ViewPager automatically by posting delayed messages to itself. A start message jumps
 * to page 0 and schedules an update, and each update moves one page on and schedules the next, so
 * the chain keeps itself going. Every incoming message first clears any pending update. A
 * keep-silent message, which the switch does not handle, therefore stops the rotation, and a
 * break-silent message starts it again.
 */
package jp.talsafen.famimawifi.handler;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;

/**
* @description: キャンペーン画像を自動切替用ハンドラー
 */
public class GetCampaignImageHandler extends Handler {
    /**
     * キャンペーン切替ディレイ
     */
	public static final long MSG_DELAY = 5000;

    /**
     * キャンペーン画像開添字
     */
    private int currentItem = 0;

    /**
     * キャンペーンスクロールViewPager
     */
    private ViewPager viewPager;

    /**
     * キャンペーン画像切替
     */
    public static final int MSG_START_IMAGE = 0;

    /**
     * 次のキャンペーン画像切替
     */
    public static final int MSG_UPDATE_IMAGE = 1;

    /**
     * スクロール停止
     */
    public static final int MSG_KEEP_SILENT = 2;

    /**
     * スクロール停止解除
     */
    public static final int MSG_BREAK_SILENT = 3;

    /**
     * ページ切替
     */
    public static final int MSG_PAGE_CHANGED = 4;


    /**
     * Before an update message runs, the pager needs an adapter with at least one page, because
     * the update divides by its page count.
     */
    public GetCampaignImageHandler(ViewPager viewPager){
        this.viewPager = viewPager;
    }

	
	@Override
    @SuppressWarnings("incomplete-switch")
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
        // Clearing first keeps this handler's own schedule to one pending update, and restarts the
        // 5000 ms wait. A page-changed message also stops the rotation, because it does not
        // reschedule.
        if(hasMessages(MSG_UPDATE_IMAGE)){
            removeMessages(MSG_UPDATE_IMAGE);
        }
        switch (msg.what) {
            case MSG_START_IMAGE:
                currentItem = 0;
                viewPager.setCurrentItem(currentItem);
                sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,MSG_DELAY);
                break;
            case MSG_UPDATE_IMAGE:
                // Once every 5000 ms, back to the first page after the last one.
                currentItem = (currentItem + 1) % viewPager.getAdapter().getCount();
                Log.i("viewPager","キャンペーンの小さなドット campaignItem: " + currentItem);
                viewPager.setCurrentItem(currentItem);
                // Rescheduling here keeps the chain alive. For example, with 3 pages and index 2,
                // (2 + 1) % 3 gives 0.
                sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,MSG_DELAY);
                break;
            case MSG_BREAK_SILENT:
                sendEmptyMessageDelayed(MSG_UPDATE_IMAGE,MSG_DELAY);
               break;
            case MSG_PAGE_CHANGED:
               // arg1 carries the page the pager moved to, so the next update continues from that
               // page.
               currentItem=msg.arg1;
                break;
        }
	}

}
