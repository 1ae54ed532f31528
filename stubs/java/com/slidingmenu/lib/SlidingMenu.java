// Stand-in for SlidingMenu (com.slidingmenu.lib): a menu view behind the content. toggle() opens
// it, sliding the content aside so that the behind offset of it stays in view, and closes it.
// The menu view is shown only while the menu is open.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private boolean open;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    /**
     * Fade degree, touch mode and side are stored but never read, so unlike the library the menu
     * doesn't fade, can't be dragged open and always opens from the left.
     */
    private float fadeDegree;
    private int touchModeAbove;
    private int mode = LEFT;
    private OnOpenedListener onOpenedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens or closes at once, without the library's slide animation.
     */
    public void toggle() {
        open = !open;
        behind.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        requestLayout();
        if (open && onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int menuWidth = Math.max(0, width - behindOffset);
        behind.layout(0, 0, menuWidth, bottom - top);
        int shift = open ? menuWidth : 0;
        above.layout(shift, 0, shift + width, bottom - top);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (open && shadow != null) {
            shadow.setBounds(above.getLeft() - shadowWidth, 0, above.getLeft(), getHeight());
            shadow.draw(canvas);
        }
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }
}
