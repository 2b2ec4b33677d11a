/*
 * Displays one push notification: its title, a body with clickable web links, an optional coupon
 * number and validity range, and an image loaded in the background. The PushInfo comes from the
 * launching intent. If it has no title, GetPushInfoTask fetches the record by notification id and
 * onTaskCompleted replaces it. Both paths then do the same steps: fill the screen, report arrival
 * and opening through BusinessUtil, and record the notification as read in the local database. A
 * toggle button flips the coupon's attention flag and saves it.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.ImageThread;
import jp.talsafen.famimawifi.common.JSONParser;
import jp.talsafen.famimawifi.task.GetPushInfoTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ImageUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;

import org.json.JSONObject;

public class PushDetailActivity extends BaseActivity implements
        GetPushInfoTask.OnTaskCompletedListener {

    private GetPushInfoTask getPushInfoTask;
    private TextView push_title_text;
    private TextView push_common_text;

    private ImageView push_image;
    private ProgressBar push_progressbar;

    private FrameLayout push_framelayout;

    /**
     * Shared between the UI thread and the database thread started by insertOrUpdateDB, which sets
     * fields on it.
     */
    private PushInfo mPushInfo;

    private String notificationId;
    private TextView coupoun_number_text;
    private TextView coupoun_number;
    private TextView coupon_valid_text;
    private TextView coupon_valid;
    private ImageButton main_home_btn;
    private LoadingProgressDialog progress;

    private ImageView coupon_save;

    private Context context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_detail);
        context = this;

        fmFragmentUtil.showWelcomeFragment(context);

        // initView must run first: it reads mPushInfo from the intent, and the title check below
        // dereferences it.
        initView();

        // A null title means the full record is loaded from the server before anything is shown.
        if (mPushInfo.getPush_title() == null) {
            progress = LoadingProgressDialog.createDialog(context);
            progress.initStart(getResources().getString(R.string.context_load));
            // 数据没有，去后台取
            getPushInfoTask = new GetPushInfoTask(this);
            getPushInfoTask.execute(context, notificationId);
        } else {
            // 拿着数据显示画面
            showUI();
            // 告诉服务器已经送达
            BusinessUtil.updateStatusForArrive(context, mPushInfo);
            // 告诉服务器已经打开
            BusinessUtil.updateStatusForOpen(context, mPushInfo);
            // 更新本地数据库
            insertOrUpdateDB();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finish is called, and the key event is then still passed on to the superclass.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTaskCompleted(JSONObject jsonObject) {
        progress.cancel();
        // The parsed result replaces the intent's PushInfo. A null result leaves the views
        // unfilled and skips the status reports and the database write.
        mPushInfo = JSONParser.jsonToPushInfo(jsonObject, notificationId);
        if (mPushInfo == null) {
            // 获取数据失败
            Toast.makeText(context, R.string.server_exception,
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            // 显示画面
            showUI();
            // 告诉服务器已经送达
            BusinessUtil.updateStatusForArrive(context, mPushInfo);
            // 告诉服务器已经打开
            BusinessUtil.updateStatusForOpen(context, mPushInfo);
            // 更新本地数据库
            insertOrUpdateDB();
        }

    }

    private void initView() {
        Intent intent = getIntent();
        // The extra has to be present, because notificationId is read from it straight away.
        mPushInfo = (PushInfo) intent.getSerializableExtra(FMConst.IN_PUSH_INFO);
        notificationId = mPushInfo.getNotification_id();

        push_title_text = (TextView) findViewById(R.id.push_title_text);
        push_common_text = (TextView) findViewById(R.id.push_common_text);
        // Only web URLs in the body text become clickable links.
        push_common_text.setAutoLinkMask(Linkify.WEB_URLS);
        push_image = (ImageView) findViewById(R.id.push_image);
        push_progressbar = (ProgressBar) findViewById(R.id.push_progressbar);
        push_framelayout = (FrameLayout) findViewById(R.id.push_framelayout);
        coupoun_number_text = (TextView) findViewById(R.id.coupon_number_text);
        coupoun_number = (TextView) findViewById(R.id.coupon_number);
        coupon_valid_text = (TextView) findViewById(R.id.coupon_valid_text);
        coupon_valid = (TextView) findViewById(R.id.coupon_valid);
        main_home_btn = (ImageButton) findViewById(R.id.main_home_btn);

        main_home_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity in the task, and
                // finish closes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        
        coupon_save = (ImageView) findViewById(R.id.coupon_save); 
        coupon_save.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //改变attention_flag
                changAttentionFlag();
                // The order matters: flip the flag in memory, redraw the button from it, then
                // persist the new value.
                setCouponBtnImage();
                //更新attention_flag的数据库
                updateAttentionFlag();
                
            }
        });

    }

    private void showUI() {
        push_title_text.setText(mPushInfo.getPush_title());
        push_common_text.setText(mPushInfo.getPush_common());

        
        String push_unique = mPushInfo.getPush_unique();
        // The coupon number label is shown only for a non-null, non-empty unique code. Otherwise
        // it keeps its layout visibility.
        if(push_unique!=null && !"".equals(push_unique) ){
            coupoun_number_text.setVisibility(View.VISIBLE);
            coupoun_number.setText(push_unique);
        }


        String coupon_end_date = mPushInfo.getCoupon_end_date();
        String   coupon_start_date = mPushInfo.getCoupon_start_date();

        // Only the end date is tested. The range shows the first 16 characters of the start and
        // end values joined by ～, so a 19-character timestamp loses its last three characters.
        if(coupon_end_date!=null && !"".equals(coupon_end_date) ){
            coupon_valid_text.setVisibility(View.VISIBLE);
            coupon_valid.setText(coupon_start_date.substring(0,16) + "～" + coupon_end_date.substring(0,16));
        }

        setCouponBtnImage();
        
        push_framelayout.setVisibility(View.VISIBLE);
        push_progressbar.setVisibility(View.VISIBLE);
        // The handler is created on this thread, so ImageThread's result message is handled here.
        // It either sizes and shows the image or hides the frame.
        Handler h = new ImageHandler(push_image, push_progressbar,
                push_framelayout, context);
        ImageThread mImageThread = new ImageThread(h, mPushInfo.getImage_url(),
                mPushInfo.getNotification_id());
        mImageThread.execute();

    }

    /**
     * Static, so it keeps no reference to the activity, only to the three views it updates.
     */
    private static class ImageHandler extends Handler {

        private int screenWidth = 0;
        /**
         * Static, so every new handler overwrites the single value that all instances read.
         */
        private static int marginScreenWidth;

        private ImageView imageView;
        private ProgressBar progressBar;

        private FrameLayout frameLayout;

        public ImageHandler(ImageView imgView, ProgressBar progress,
                FrameLayout frame, Context context) {
            super();
            this.imageView = imgView;
            this.progressBar = progress;
            this.frameLayout = frame;
            screenWidth = SystemUtil.getScreenWidth(context);
            // The available width is the screen width minus 80 density-independent pixels. For
            // example, a 1080-pixel screen at density 3 gives 1080 - 240 = 840.
            marginScreenWidth = (int) (screenWidth - 80 * SystemUtil
                    .getDensity(context));
        }

        @Override
        public void handleMessage(Message msg) {
            // An arg1 of 0 is treated as success, with a Bitmap in obj that ImageUtil scales to
            // the available width before it is centered. Any other value hides the whole image
            // frame.
            if(msg.arg1 == 0){
                Bitmap mBitmap = (Bitmap) msg.obj;
                int realWidth = ImageUtil.calculateWidth(mBitmap, marginScreenWidth);
                int realHeight = ImageUtil.calculateHeight(mBitmap, marginScreenWidth);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        realWidth, realHeight);
                layoutParams.gravity = Gravity.CENTER;

                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(mBitmap);
                progressBar.setVisibility(View.GONE);
            }else{
                frameLayout.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 推送履历已存在则更新，不存在则插入
     */
    private void insertOrUpdateDB() {

        // Runs on a new thread. In both branches read_flag becomes "1", but only an existing row
        // also gets a new update time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FamiMaSQLiteDataBaseHelper helper = FamiMaSQLiteDataBaseHelper
                        .newInstanceSQLHelper(context);
                if (helper.isPushHistoryExsit(notificationId)) {// 履历已存在
                    mPushInfo.setRead_flag("1");
                    mPushInfo.setUpdate_time(BusinessUtil.getLatestTime());
                    helper.updatePushHistory(mPushInfo);
                } else {
                    mPushInfo.setRead_flag("1");
                    helper.insertPushHistory(mPushInfo);
                }

            }
        }).start();
    }
    
    /**
     * 如果已关注 变为未关注，如果未关注 变为已关注
     */
    private void changAttentionFlag(){
        // Only "0" becomes "1"; "1", null or any other value becomes "0".
        String attentionFlag = mPushInfo.getAttention_flag();
        if("0".equals(attentionFlag)){
            attentionFlag = "1";       
        } else {
            attentionFlag = "0";
        }
        mPushInfo.setAttention_flag(attentionFlag);

    }
    
    /**
     * 设置优惠券按钮图片
     */
    private void setCouponBtnImage(){
        // Uses the same test as changAttentionFlag: "0" shows the pay-attention image, and any
        // other value shows the cancel image.
        String attentionFlag = mPushInfo.getAttention_flag();
        if("0".equals(attentionFlag)){
            coupon_save.setImageResource(R.drawable.coupon_pay_attention);     
        } else {
            coupon_save.setImageResource(R.drawable.coupon_cancel_attention);           
        }
    }
    
    /**
     * Passes the whole PushInfo to updatePushHistoryByAttentionFlag on the calling thread, unlike
     * insertOrUpdateDB, which starts its own thread.
     */
    private void updateAttentionFlag(){
        FamiMaSQLiteDataBaseHelper helper = FamiMaSQLiteDataBaseHelper
                .newInstanceSQLHelper(context);  
        helper.updatePushHistoryByAttentionFlag(mPushInfo);       
    }
}
