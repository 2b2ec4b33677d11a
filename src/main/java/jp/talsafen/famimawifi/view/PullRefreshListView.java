package jp.talsafen.famimawifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one pull header at position 0 (not clickable). With a listener set, pulling the
 * list down from its top by at least 60 dp and letting go calls onRefresh; the header then shows
 * "更新中..." until onRefreshComplete hides it.
 */
public class PullRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DP = 60;

    private TextView header;
    private OnRefreshListener refreshListener;
    private int threshold;
    private float startY;
    private boolean pulling;
    private boolean refreshing;
    private int pullHeight;

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (PULL_DP * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Ends the refresh: the header is hidden again.
     */
    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshListener != null && !refreshing) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pulling = isAtTop();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && isAtTop()) {
                    pulling = true;
                    startY = ev.getY();
                }
                if (pulling) {
                    // Half the finger's travel, so the header follows with some resistance.
                    int height = (int) ((ev.getY() - startY) / 2);
                    if (height > 0) {
                        header.setText(height >= threshold ? "離すと更新します" : "下に引いて更新");
                        setHeaderHeight(height);
                        return true;
                    }
                    setHeaderHeight(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (ev.getAction() == MotionEvent.ACTION_UP && pullHeight >= threshold) {
                        refreshing = true;
                        header.setText("更新中...");
                        setHeaderHeight(threshold);
                        refreshListener.onRefresh();
                        return true;
                    }
                    setHeaderHeight(0);
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    /**
     * Changes the height on the header's own LayoutParams: the list keeps its view type there, and
     * a new LayoutParams (type 0) would let the header be recycled as a data row.
     */
    private void setHeaderHeight(int height) {
        pullHeight = height;
        header.getLayoutParams().height = height;
        header.requestLayout();
    }
}
