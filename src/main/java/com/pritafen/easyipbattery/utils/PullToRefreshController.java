/*
 * Wires a PullToRefreshListView to a PullToRefreshListener: pull-down and pull-up refresh gestures
 * and item taps are forwarded to the listener, and thin wrappers let the caller end a refresh,
 * change the pull mode or show the refreshing state. It also builds a pair of slide animations
 * that move a view up by LAYOUT_HEIGHT and back, tracking through one shared listener whether
 * either is running. The constructor sets up both before the object is used.
 */
package com.pritafen.easyipbattery.utils;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshController {

    /**
     * Callbacks are driven by the list's own listeners; none fires while the listener is null.
     */
    public interface PullToRefreshListener {
        void onPullDownRefreshAction();
        void onPullUpRefreshAction();
        void onListItemClick(int position);

    }

    private PullToRefreshListView mShowList;
    private View mAnimation;

    private static final int ANIMATIONS_MIN_DELAY = 1200;
    /**
     * Slide distance in pixels, since TranslateAnimation's float constructor takes absolute
     * offsets.
     */
    private static final int LAYOUT_HEIGHT = 150;
    private static final int ANIMATION_DURATION = 100;
    private TranslateAnimation hideAnimation;
    private TranslateAnimation showAnimation;
    private final String TAG = PullToRefreshController.class.getSimpleName();

    private boolean mallLayoutHasHide = false;
    private long lastDelayTime;
    /**
     * True from start to end of either animation, set by the listener both share.
     */
    private boolean isAnimationPlaying = false;
    private PullToRefreshListener mListener;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            isAnimationPlaying = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimationPlaying = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * showList must not be null, because listener setup calls it directly, unlike the null-checked
     * wrappers below; listener may be null.
     */
    public PullToRefreshController(PullToRefreshListView showList, View animation, PullToRefreshListener listener) {
        mShowList = showList;
        mAnimation = animation;
        mListener = listener;
        setupPullToRefreshListViewListener();
        setupAnimation();
    }

    /**
     * Ends the library's refreshing state so the list can be pulled again.
     */
    public void pullRefreshFinish() {
        if (mShowList != null) {
            mShowList.onRefreshComplete();
        }
    }

    public void setPullRefreshMode(PullToRefreshBase.Mode newMode) {
        if (mShowList != null) {
            mShowList.setMode(newMode);
        }
    }

    public void setRefreshing() {
        if (mShowList != null)
            mShowList.setRefreshing();
    }

    private void setupPullToRefreshListViewListener() {
        mShowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the list's header view takes position 0
                if (mListener != null) {
                    // So the first data row, reported as position 1, reaches the listener as 0.
                    mListener.onListItemClick(position - 1);
                }

            }
        });


        // OnRefreshListener2 gives a separate callback for each pull direction; which ones can
        // fire depends on the mode set through setPullRefreshMode.
        mShowList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                Log.e(TAG, "onPullDownToRefresh");
                if (mListener != null) {
                    mListener.onPullDownRefreshAction();
                }
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                Log.e(TAG, "onPullUpToRefresh");
                if (mListener != null) {
                    mListener.onPullUpRefreshAction();
                }
            }
        });

        // Only logs; reaching the end of the list triggers no load by itself.
        mShowList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                Log.e(TAG, "onLastItemVisible");
            }
        });

    }


    private void setupAnimation() {
        // Moves the view from its place up by LAYOUT_HEIGHT pixels over ANIMATION_DURATION ms,
        // slowing toward the end.
        hideAnimation = new TranslateAnimation(0, 0, 0, -LAYOUT_HEIGHT);
        hideAnimation.setDuration(ANIMATION_DURATION);
        hideAnimation.setInterpolator(new DecelerateInterpolator());

        // Reverse of hideAnimation: starts LAYOUT_HEIGHT pixels above and slides back down to
        // rest.
        showAnimation = new TranslateAnimation(0, 0, -LAYOUT_HEIGHT, 0);
        showAnimation.setDuration(ANIMATION_DURATION);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        showAnimation.setAnimationListener(animationListener);
        hideAnimation.setAnimationListener(animationListener);
    }

}
