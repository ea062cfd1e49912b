package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the pull-to-refresh library's PullToRefreshBase: holds the refreshable view; a drag
 * beyond a threshold that starts with the view at its top (or bottom) asks the listener to
 * refresh, as the mode allows, until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * A fixed threshold in dp, checked only when the finger lifts; the library follows the pull as
     * it happens, measures it against its loading header's size and shows that header, which this
     * stub lacks.
     */
    private static final int PULL_DP = 60;

    protected final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mRefreshing;
    private float mDownY;
    private boolean mDownAtStart;
    private boolean mDownAtEnd;

    protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = refreshableView;
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Refreshes as a pull from the start would. */
    public final void setRefreshing() {
        refresh(true);
    }

    /**
     * Only clears the flag; the library also scrolls its header back out of view.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mDownAtStart = !mRefreshableView.canScrollVertically(-1);
            mDownAtEnd = !mRefreshableView.canScrollVertically(1);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float pulled = (event.getY() - mDownY) / getResources().getDisplayMetrics().density;
            if (pulled > PULL_DP && mDownAtStart && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH)) {
                refresh(true);
            } else if (pulled < -PULL_DP && mDownAtEnd && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH)) {
                refresh(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void refresh(boolean fromStart) {
        if (mRefreshing || mOnRefreshListener == null) {
            return;
        }
        mRefreshing = true;
        if (fromStart) {
            mOnRefreshListener.onPullDownToRefresh(this);
        } else {
            mOnRefreshListener.onPullUpToRefresh(this);
        }
    }
}
