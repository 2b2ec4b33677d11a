/*
 * Shows the push-notification history in two tabs, one with all pushes and one labelled as
 * favourites that holds rows queried with QueryMode.SAVED_ALL. Both lists are read from the local
 * SQLite helper in pages of FMConst.PUSH_LIST_INIT_SIZE. The "all" tab is filled only after
 * GetPushInfoTask returns: onTaskCompleted stores the new pushes, then runs initView on the first
 * completion and updateView on later pull-refreshes. A "More..." footer appends the next page to
 * whichever tab isAllDataFlag marks as selected. onRestart reloads both lists from the database,
 * and every reload passes each shown item to BusinessUtil.updateStatusForArrive.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.adapter.PushListViewAdapter;
import jp.talsafen.famimawifi.bean.PushInfo;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper;
import jp.talsafen.famimawifi.common.FamiMaSQLiteDataBaseHelper.QueryMode;
import jp.talsafen.famimawifi.common.JSONParser;
import jp.talsafen.famimawifi.task.GetPushInfoTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.PullRefreshListView;

import org.json.JSONObject;

public class PushListActivity extends BaseActivity implements GetPushInfoTask.OnTaskCompletedListener,
        PullRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {

    private Context context;

    /**
     * List view for the "all" tab. setListener gives only this view a pull-refresh listener.
     */
    private PullRefreshListView refreshableView;
    private PullRefreshListView myrefreshableView;

    /**
     * Both adapters keep references to the show lists, so those lists are refilled in place and
     * never reassigned.
     */
    private PushListViewAdapter pushAdapter;
    private PushListViewAdapter mypushAdapter;

    private FamiMaSQLiteDataBaseHelper pushListSQLite;

    /**
     * Server pushes parsed in onTaskCompleted. It is null when JSONParser cannot build a list.
     */
    private List<PushInfo> jsonCollPushList = new ArrayList<PushInfo>();
    /**
     * Reused buffer: it holds the pushes just stored by onTaskCompleted and read by updateView,
     * and it also holds page query results elsewhere.
     */
    private List<PushInfo> addCollPushList = new ArrayList<PushInfo>();
    private List<PushInfo> showCollPushList = new ArrayList<PushInfo>();
    private List<PushInfo> showCollmyPushList = new ArrayList<PushInfo>();
    private List<PushInfo> addCollmyPushList = new ArrayList<PushInfo>();

    /**
     * Always 0 here, so full reloads start at the first database row.
     */
    private int initIndex = 0;

    private TextView allDatafootView;
    private TextView saveDatafootView;

    /**
     * Database count for QueryMode.ALL as of the last load. onRestart compares it with a fresh
     * count to see how many rows were added.
     */
    private int dbPushCounts;
    private int dbmyPushCounts;

    private PushInfo mPushInfo;

    /**
     * Time of the last opened item, used by onItemClick for its 1000 ms guard.
     */
    private long lastClick;

    private GetPushInfoTask getPushInfoTask;

    /**
     * Set by updateTabWidget: true when tab 0 is selected. It picks which list footViewClick
     * pages.
     */
    private boolean isAllDataFlag = true;

    private LoadingProgressDialog progress;

    /**
     * Stays true until initView runs, so only the first task completion builds the initial page.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_push_list);

        // updateTabWidget is called from here and sets isAllDataFlag before any footer can be
        // clicked. init must run before showUI and setListener, which use the helper, adapters and
        // views it creates.
        initTabHost();

        init();
        showUI();

        setListener(refreshableView);
        setListener(myrefreshableView);
    }

    private void init() {

        context = this;
        pushListSQLite = FamiMaSQLiteDataBaseHelper.newInstanceSQLHelper(context);

        pushAdapter = new PushListViewAdapter(context, showCollPushList);
        mypushAdapter = new PushListViewAdapter(context, showCollmyPushList);

        refreshableView = (PullRefreshListView) findViewById(R.id.refreshable_view);
        myrefreshableView = (PullRefreshListView) findViewById(R.id.my_refreshable_view);
        refreshableView.setAdapter(pushAdapter);
        myrefreshableView.setAdapter(mypushAdapter);

        // Footers are created up front but attached by initFootView only when the database holds
        // more rows than the first page shows.
        allDatafootView = new TextView(context);
        saveDatafootView = new TextView(context);

        // The loading dialog opened here is closed in onTaskCompleted.
        progress = LoadingProgressDialog.createDialog(context);
        progress.initStart(getResources().getString(R.string.context_load));
    }

    private void showUI() {

        // Asynchronous: the "all" tab fills only when the task completes, while initMyListView
        // fills the saved tab straight from the database.
        getNewPushList();

        initMyListView();

    }

    private void setListener(PullRefreshListView reView) {

        reView.setOnItemClickListener(this);

        if (reView.getId() == R.id.refreshable_view) {
            reView.setonRefreshListener(this);
        }
    }

    protected void onRestart() {

        if (pushAdapter != null) {

            // The shown size, the previous count and the fresh count decide how many rows to
            // reload.
            int firstDBPushCounts = showCollPushList.size();

            int loadPushCounts = dbPushCounts;

            dbPushCounts = pushListSQLite.selectPushHistoryCount(QueryMode.ALL);

            if (refreshableView.getFooterViewsCount() != 0) {
                // Only part of the old total was shown, so the page depth is kept and grown by the
                // rows added meanwhile. Example: 20 shown, old total 50, new total 53 gives 20 +
                // 53 - 50 = 23 rows from offset 0.
                if (firstDBPushCounts < loadPushCounts) {
                    int showCount = firstDBPushCounts + dbPushCounts - loadPushCounts;

                    addCollPushList = pushListSQLite.selectPushHistoryByPage(initIndex, showCount, QueryMode.ALL);
                    updateShowCollPushList(addCollPushList);

                } else {
                    // Everything was already shown, so all rows are reloaded and the footer shows
                    // the new total.
                    addCollPushList = pushListSQLite.selectPushHistoryByPage(initIndex, dbPushCounts, QueryMode.ALL);
                    updateShowCollPushList(addCollPushList);
                    updateFootViewWhenAllDataShowed(dbPushCounts, allDatafootView);

                }
            } else {
                // No footer is attached, so the full table is reloaded.
                addCollPushList = pushListSQLite.selectPushHistoryByPage(initIndex, dbPushCounts, QueryMode.ALL);
                updateShowCollPushList(addCollPushList);
            }

            pushAdapter.notifyDataSetChanged();
            sendArriveToServer(showCollPushList);
        }

        if (mypushAdapter != null) {

            int firstDBmyPushCounts = showCollmyPushList.size();

            int loadmyPushCounts = dbmyPushCounts;

            dbmyPushCounts = pushListSQLite.selectPushHistoryCount(QueryMode.SAVED_ALL);

            if (myrefreshableView.getFooterViewsCount() != 0) {

                // When the saved rows fit in one page, no more paging is needed and the footer is
                // detached.
                if (dbmyPushCounts <= FMConst.PUSH_LIST_INIT_SIZE) {
                    myrefreshableView.removeFooterView(saveDatafootView); // 一页以内时移除FooterView
                }

                if (firstDBmyPushCounts < loadmyPushCounts) {

                    int showCount = firstDBmyPushCounts + dbmyPushCounts - loadmyPushCounts;
                    // A shrunken saved list is never reloaded below one page. For example, 20
                    // shown, old 25 and new 22 gives 17, which is raised to PUSH_LIST_INIT_SIZE if
                    // that is larger.
                    showCount = showCount < FMConst.PUSH_LIST_INIT_SIZE ? FMConst.PUSH_LIST_INIT_SIZE
                            : showCount;
                    addCollmyPushList = pushListSQLite.selectPushHistoryByPage(initIndex,
                            showCount, QueryMode.SAVED_ALL);
                    updateShowCollmyPushList(addCollmyPushList);

                } else {
                    addCollmyPushList = pushListSQLite.selectPushHistoryByPage(initIndex, dbmyPushCounts,
                            QueryMode.SAVED_ALL);
                    updateShowCollmyPushList(addCollmyPushList);
                    updateFootViewWhenAllDataShowed(dbmyPushCounts, saveDatafootView);
                }

            } else {
                addCollmyPushList = pushListSQLite.selectPushHistoryByPage(initIndex, dbmyPushCounts,
                        QueryMode.SAVED_ALL);
                updateShowCollmyPushList(addCollmyPushList);

                // The saved list had no footer but now exceeds one page. All rows were just
                // loaded, so the footer is attached and at once shows the "all shown" text instead
                // of "More...".
                if (dbmyPushCounts > FMConst.PUSH_LIST_INIT_SIZE) {
                    initFootView(myrefreshableView, saveDatafootView);
                    updateFootViewWhenAllDataShowed(dbmyPushCounts, saveDatafootView);
                }

            }

            mypushAdapter.notifyDataSetChanged();
            sendArriveToServer(showCollmyPushList);
        }

        super.onRestart();
    }

    /**
     * Turns a footer from "More..." into gray text saying all of the latest pushCounts items are
     * shown. The parameter shadows the field, so it serves both footers.
     */
    private void updateFootViewWhenAllDataShowed(int pushCounts, TextView allDatafootView) {
        allDatafootView.setText("最新" + pushCounts + "件の履歴を全部表示しました。");
        allDatafootView.setTextColor(getResources().getColor(R.color.gray));
    }

    private void footViewClick() {

        if (isAllDataFlag) {

            // The next page's offset is the current shown size, so each click appends exactly the
            // following rows.
            addCollPushList = pushListSQLite.selectPushHistoryByPage(showCollPushList.size(),
                    FMConst.PUSH_LIST_INIT_SIZE, QueryMode.ALL);
            showCollPushList.addAll(addCollPushList);

            pushAdapter.notifyDataSetChanged();
            sendArriveToServer(showCollPushList);

            // Once the shown size reaches the database count, the footer switches to the "all
            // shown" message.
            if (showCollPushList.size() == dbPushCounts) {
                updateFootViewWhenAllDataShowed(dbPushCounts, allDatafootView);
                allDatafootView.setClickable(true);
            }

        } else {

            addCollmyPushList = pushListSQLite.selectPushHistoryByPage(showCollmyPushList.size(),
                    FMConst.PUSH_LIST_INIT_SIZE, QueryMode.SAVED_ALL);
            showCollmyPushList.addAll(addCollmyPushList);

            mypushAdapter.notifyDataSetChanged();
            sendArriveToServer(showCollmyPushList);

            if (showCollmyPushList.size() == dbmyPushCounts) {
                updateFootViewWhenAllDataShowed(dbmyPushCounts, saveDatafootView);
                saveDatafootView.setClickable(true);
            }
        }
    }

    private void updateShowCollPushList(List<PushInfo> coll) {
        // Clears and refills in place because the adapter reads this list. The argument must be a
        // different list object, or clear would empty it first.
        showCollPushList.clear();
        showCollPushList.addAll(coll);
    }

    private void updateShowCollmyPushList(List<PushInfo> coll) {
        showCollmyPushList.clear();
        showCollmyPushList.addAll(coll);
    }

    private void initFootView(PullRefreshListView reView, TextView more) {

        more.setText("More...");
        more.setTextColor(getResources().getColor(R.color.black));
        more.setTextSize(16);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Height is 75 dp converted to pixels. For example, a density of 2.0 gives 150 px.
        more.setHeight((int) (dm.density * 75));
        more.setGravity(Gravity.CENTER);

        // Every footer click goes to footViewClick, which pages the list of the selected tab.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footViewClick();
            }
        });

        reView.addFooterView(more);
    }

    /**
     * Called after each refresh with the whole shown list, so items already reported are passed to
     * updateStatusForArrive again.
     */
    public void sendArriveToServer(List<PushInfo> pushInfoList) {

        for (PushInfo pushInfo : pushInfoList) {
            BusinessUtil.updateStatusForArrive(context, pushInfo);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A second item opened within 1000 ms of the last one is ignored. lastClick is updated
        // only after an item actually opens.
        if ((System.currentTimeMillis() - lastClick) <= 1000) {
            // 1000ms 之内双击不打开
            return;
        }

        if (parent.getId() == R.id.refreshable_view) {
            // The list positions run one ahead of the show list, so one is subtracted to map a
            // clicked row to its index.
            mPushInfo = showCollPushList.get(position - 1);
        } else {
            mPushInfo = showCollmyPushList.get(position - 1);
        }

        Intent intent = new Intent(context, PushDetailActivity.class);
        intent.putExtra(FMConst.IN_PUSH_INFO, mPushInfo);
        startActivity(intent);

        lastClick = System.currentTimeMillis();
    }

    @Override
    public void onRefresh() {
        getNewPushList();
    }

    private void updateView() {

        dbPushCounts = pushListSQLite.selectPushHistoryCount(QueryMode.ALL);

        // Puts the pushes just stored ahead of the rows already shown. For example, shown [A, B]
        // and new [C] become [C, A, B]. If the fetch failed, onTaskCompleted has cleared the
        // buffer, so nothing is duplicated.
        addCollPushList.addAll(showCollPushList);
        updateShowCollPushList(addCollPushList);

        // When a refresh makes the shown list match a multi-page total, the footer count text is
        // refreshed.
        if (dbPushCounts > FMConst.PUSH_LIST_INIT_SIZE
                && (showCollPushList.size() == dbPushCounts && refreshableView.getFooterViewsCount() != 0)) {
            updateFootViewWhenAllDataShowed(dbPushCounts, allDatafootView);
        }

        pushAdapter.notifyDataSetChanged();
        sendArriveToServer(showCollPushList);

        // Ends the pull-refresh state of the list view.
        refreshableView.onRefreshComplete();
    }

    // First initA
    private void initView() {

        // Cleared first so that later task completions go to updateView.
        isFirst = false;

        dbPushCounts = pushListSQLite.selectPushHistoryCount(QueryMode.ALL);

        showCollPushList.addAll(pushListSQLite.selectPushHistoryByPage(initIndex, FMConst.PUSH_LIST_INIT_SIZE, QueryMode.ALL));

        // The footer appears only when the first page holds fewer rows than the table.
        if (showCollPushList.size() < dbPushCounts) {

            initFootView(refreshableView, allDatafootView);
        }

        sendArriveToServer(showCollPushList);

        pushAdapter.notifyDataSetChanged();
    }

    private void initMyListView() {

        // Saved rows come only from the database, so this tab is built synchronously, without the
        // network task.
        dbmyPushCounts = pushListSQLite.selectPushHistoryCount(QueryMode.SAVED_ALL);

        showCollmyPushList.addAll(pushListSQLite.selectPushHistoryByPage(initIndex, FMConst.PUSH_LIST_INIT_SIZE,
                QueryMode.SAVED_ALL));

        if (showCollmyPushList.size() < dbmyPushCounts) {

            initFootView(myrefreshableView, saveDatafootView);
        }

        mypushAdapter.notifyDataSetChanged();
        sendArriveToServer(showCollmyPushList);
    }

    public void getNewPushList() {
        // A new task is made on every call. Only the latest is kept, so destroyTask can cancel
        // only that one.
        getPushInfoTask = new GetPushInfoTask(this);
        getPushInfoTask.execute(context, null);
    }

    @Override
    public void onTaskCompleted(JSONObject result) {

        // Closes the dialog opened in init whether or not the fetch succeeded.
        progress.cancel();

        jsonCollPushList = JSONParser.jsonToPushInfoList(result);

        // On a failed parse, the buffer is emptied so updateView adds nothing, and a warning toast
        // is shown.
        if (jsonCollPushList == null) {
            addCollPushList.clear();
            Toast.makeText(context, R.string.MSG_W_035, Toast.LENGTH_LONG).show();

        } else {
            // The result of BusinessUtil.getNewPush is inserted into the database and kept for
            // updateView to put in front.
            addCollPushList = BusinessUtil.getNewPush(pushListSQLite, jsonCollPushList);
            pushListSQLite.insertPushHistoryByList(addCollPushList);
        }

        // if First initA
        if (isFirst) {
            initView();
        } else {
            updateView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch that has not yet finished when the activity is destroyed.
        destroyTask();
        this.finish();
    }

    private void destroyTask() {
        if (getPushInfoTask != null && getPushInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            getPushInfoTask.cancel(true);
        }
    }

    private void initTabHost() {

        final TabHost tabs = (TabHost) findViewById(R.id.tabhost);
        tabs.setup();

        // Tab one shows R.id.tab1, the "all" list. Tab two shows R.id.tab2, the saved list.
        TabHost.TabSpec allTabSpec = tabs.newTabSpec("all_coupon");
        allTabSpec.setContent(R.id.tab1);

        View allView = View.inflate(this, R.layout.tab_widget, null);
        ((TextView) allView.findViewById(R.id.tab_widget_option)).setText("全て");

        allTabSpec.setIndicator(allView);
        tabs.addTab(allTabSpec);

        TabHost.TabSpec myrenderSpec = tabs.newTabSpec("my_coupon");
        myrenderSpec.setContent(R.id.tab2);

        View myrenderView = View.inflate(this, R.layout.tab_widget, null);
        ((TextView) myrenderView.findViewById(R.id.tab_widget_option)).setText("お気に入り");

        myrenderSpec.setIndicator(myrenderView);
        tabs.addTab(myrenderSpec);

        // 默认选择第0个,设置TextView颜色
        updateTabWidget(0, tabs, true);
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // 遍历TabWidget中的所有标签，设置选中和未选中状态的样式
                for (int i = 0; i < tabs.getChildCount(); i++) {
                    if (i == tabs.getCurrentTab()) {
                        updateTabWidget(i, tabs, true);
                    } else {
                        updateTabWidget(i, tabs, false);
                    }
                }
            }
        });
    }

    private void updateTabWidget(int index, TabHost tabs, boolean currentTag) {

        TextView tabWight = (TextView) tabs.getTabWidget().getChildAt(index)
                .findViewById(R.id.tab_widget_option);

        if (currentTag) {

            // Index 0 makes footer clicks page the "all" list. Any other selected index pages the
            // saved list.
            if (index == 0) {
                isAllDataFlag = true;
            } else {
                isAllDataFlag = false;
            }

            tabWight.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.solid_blue));
            tabWight.setTextColor(getResources().getColor(R.color.white));
        } else {
            tabWight.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.boder_blue));
            tabWight.setTextColor(getResources().getColor(R.color.sky_blue));
        }
    }

}
