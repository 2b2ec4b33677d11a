/*
 * RelativeLayout forced into a square whose side is the width it is given; its children are laid
 * out inside that square.
 */
package jp.talsafen.famimawifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass only fixes the width: with EXACTLY or AT_MOST 720 it becomes 720, and
        // with UNSPECIFIED it becomes 0, giving a 0x0 square.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        // Children are just made to fill our space.
        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        // Passing the width spec as the height too makes RelativeLayout measure the children and
        // itself at exactly width by width, replacing the height set above; 720 wide gives
        // 720x720.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
