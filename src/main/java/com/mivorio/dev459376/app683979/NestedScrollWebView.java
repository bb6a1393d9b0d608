/*
 * A WebView that takes part in nested scrolling as a child. Each NestedScrollingChild method is
 * handed to one NestedScrollingChildHelper, and onTouchEvent turns vertical drags into pre-scroll
 * and scroll dispatches to a cooperating parent before WebView gets the event. A gesture starts a
 * vertical nested scroll on ACTION_DOWN and stops it on lift, cancel or a second pointer. Between
 * those events the fields hold the last finger position and how far the parent has moved this view
 * in the window, so touch coordinates stay continuous while the view shifts under the finger.
 */
package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
        implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private int lastTouchY;
    /**
     * The helper fills this with the view's shift in window coordinates caused by the parent;
     * index 1, the vertical part, is read during moves.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * dispatchNestedPreScroll fills this with the distance the parent took before this view
     * scrolls; index 1 is the vertical part.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Running total of parent-caused vertical shift for the current gesture; it is reset on each
     * ACTION_DOWN and added to incoming event positions.
     */
    private int nestedScrollOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        initView();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * All three constructors call this; the helper must exist before setNestedScrollingEnabled,
     * which delegates to it.
     */
    private void initView() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(
            int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // On ACTION_MOVE, WebView receives this copy rather than the original, with the parent's
        // offsets applied to it.
        final MotionEvent motionEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedScrollOffsetY = 0;
        }
        // y is read before the offset below, so lastTouchY and deltaY stay in the view's raw
        // coordinates.
        final int y = (int) event.getY();
        event.offsetLocation(0, nestedScrollOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastTouchY 500 and y 470 give 30; if
                // the parent pre-consumes 10, this view keeps 20.
                int deltaY = this.lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    deltaY -= this.scrollConsumed[1];
                    motionEvent.offsetLocation(0, this.scrollOffset[1]);
                    nestedScrollOffsetY += this.scrollOffset[1];
                }
                final int oldY = getScrollY();
                this.lastTouchY = y - this.scrollOffset[1];
                // Scroll position is clamped at 0, so distance past the top goes on to the parent:
                // oldY 5 and deltaY -20 give newScrollY 0, dyConsumed -5 and dyUnconsumed -15.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastTouchY -= this.scrollOffset[1];
                    motionEvent.offsetLocation(0, this.scrollOffset[1]);
                    nestedScrollOffsetY += this.scrollOffset[1];
                }
                returnValue = super.onTouchEvent(motionEvent);
                motionEvent.recycle();
                break;
            // A second finger ends the nested scroll the same way a lift does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        return returnValue;
    }

}
