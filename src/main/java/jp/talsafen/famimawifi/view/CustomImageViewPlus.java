/*
 * Image view that, once it has a drawable, takes the parent's width and a height fixed at 14/64 of
 * it, whatever the drawable's own size; without a drawable it measures like a plain ImageView.
 */
package jp.talsafen.famimawifi.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewPlus extends ImageView {
    public CustomImageViewPlus(Context context) {
        super(context);
    }

    public CustomImageViewPlus(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageViewPlus(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getDrawable() != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // 64:14 の縦横比で高さを決める
            int height = (int) (width / 64f * 14f);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
