/*
 * Hosts a header view (child 0) above a content view (child 1, which must implement Pullable) and
 * shifts both down by mPullDownY on every layout. dispatchTouchEvent grows that offset with damped
 * finger movement and switches the header between INIT and RELEASE_TO_REFRESH around mRefreshDist.
 * Lifting the finger in the release state enters REFRESHING and calls onRefresh. Two CustomTimer
 * instances tick every 5 ms into handlers that shrink the offset (mUpdateHandler) or grow it for
 * autoRefresh (mAutoRefreshHandler). The caller ends a refresh with refreshFinish, and
 * onRefreshCompleted follows once the header is hidden again.
 */
package com.velmeno.smartwear.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下拉刷新
 *
 */
public class PullToRefreshLayout extends RelativeLayout
{
    private final static String TAG = "PullToRefreshLayout";
    // 刷新成功
    public final static int SUCCEED = 0;
    // 刷新失败
    public final static int FAIL = 1;
    // 默认x轴正负方向阈值，10px，这个也不是固定的，仅供参考
    private final static int SCROLL_Horizontalor_DIST = 10;
    // 当前状态
    private int mState = SUCCEED;
    /**
     * Header states kept in mState, which starts as SUCCEED, the same value as INIT; DONE has no
     * branch in changeState, so entering it only stores the value.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 5;
    // 刷新回调接口
    private OnRefreshListener mListener;
    /**
     * Loaded once in the constructor and started on the refreshing icon each time REFRESHING is
     * entered.
     */
    private Animation mRefreshingAnimation;
    // 拉动距离
    public float mPullDownY = 0;
    private Context mContext;
    // 触摸事件
    private int mEvents;
    // 刷新时是否仍在拖动
    private boolean mIsTouch = false;
    /**
     * Set by the host; while either drawer flag is true, move events leave the pull offset
     * unchanged.
     */
    private boolean mIsSlidingDrawerOpen = false;
    private boolean mIsSlidingDrawerScrolling = false;
    // 是否正在刷新
    private boolean mIsAsyncing = false;
    // 刷新距离
    private float mRefreshDist = 350;
    // 最后点击的位置
    private float mLastX;
    private float mLastY;
    // 按下的位置
    private float mDownX;
    private float mDownY;
    /**
     * Per-tick step in pixels, overwritten on every tick by whichever handler is running, from the
     * current offset.
     */
    private float MOVE_SPEED = 8;
    private float AUTO_SPEED = 10;
    /**
     * Divisor for finger movement, recomputed after each move as 2 + 2·tan(π/2·offset/height);
     * with height 1600 and offset 400, tan(π/8) ≈ 0.41 gives about 2.83, and at half the height it
     * reaches 4, so the header follows the finger ever more slowly.
     */
    private float mRadio = 2;
    // 最后同步步数时间
    private long mAsyncStepsDate = -1L;

    /**
     * Guards the one-time child lookup in onLayout; until then the header views are null, so
     * changeState and refreshFinish need a completed first layout.
     */
    private boolean mIsLayout = false;
    // 回弹
    private CustomTimer mTimer;
    // 自动下拉
    private CustomTimer mAutoTimer;
    // 刷新头部
    private View mRefreshView;
    // 刷新指示图
    private View mPullView;
    // 刷新描述文字
    private TextView mRefreshStateTextView;
    // 刷新中动画
    private View mRefreshingView;
    // 上次同步时间
    private TextView mUpdateTimeView;
    // 列表
    private View mPullableView;
    /**
     * Cleared when a move would push the offset below zero; the next move then fails the pull
     * check, which calls releasePull and allows pulling again, as does ACTION_DOWN.
     */
    private boolean mCanPullDown = true;

    /**
     * Set when onRefresh is called and cleared just before onRefreshCompleted is sent, so each
     * refresh yields at most one completion callback.
     */
    private boolean mIsRefreshCompleted;

    public PullToRefreshLayout(Context context)
    {
        super(context);
        initView(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);

        mIsRefreshCompleted = false;
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Waits 500 ms on a Handler bound to the calling thread's looper, then starts the auto timer,
     * whose ticks lower the header to mRefreshDist and then trigger a refresh through
     * mAutoRunnable.
     */
    public void autoRefresh() {
        // 延时开始自动下拉
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mAutoTimer.schedule(5);
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * 设置刷新回调接口
     *
     * @param listener
     */
    public void setOnRefreshListener(OnRefreshListener listener)
    {
        mListener = listener;
    }

    public void setSlidingDrawerOpen(boolean pullEnable) {
        this.mIsSlidingDrawerOpen = pullEnable;
    }

    public void setSlidingDrawerScrolling(boolean pullEnable) {
        this.mIsSlidingDrawerScrolling = pullEnable;
    }

    public void setIsAsyncing(boolean isAsyncSteps) {
        this.mIsAsyncing = isAsyncSteps;
    }

    public boolean getIsAsyncing() {
        return this.mIsAsyncing;
    }

    /**
     * Runs from every constructor; the two handlers are field initializers, so they already exist
     * when their timers are built here. The header's child views are fetched later, in onLayout.
     */
    private void initView(Context context)
    {
        mContext = context;
        mTimer = new CustomTimer(mUpdateHandler);
        mAutoTimer = new CustomTimer(mAutoRefreshHandler);

        mRefreshingAnimation = AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        mRefreshingAnimation.setInterpolator(linearInterpolator);
    }

    /**
     * Starts the spring-back: mUpdateHandler then runs about every 5 ms, replacing any task
     * already scheduled on mTimer.
     */
    private void hide()
    {
        mTimer.schedule(5);
    }

    /**
     * 完成刷新操作，显示刷新结果
     *
     */
    public void refreshFinish(int refreshResult)
    {
        // On SUCCEED the current time is stored under "sync_time" and shown in the header. The 1 s
        // delay keeps the result text visible; then DONE, which is not REFRESHING, stops the
        // handler from holding the header open, so it returns to zero.
        mRefreshingView.clearAnimation();
        mRefreshingView.setVisibility(View.GONE);
        Log.d(TAG, "mAsyncStepsDate: " + mAsyncStepsDate);
        Log.d(TAG, "refreshResult: " + refreshResult);
        switch (refreshResult)
        {
            case SUCCEED:
                // 刷新成功
                mRefreshStateTextView.setText(R.string.refresh_succeed);
                mAsyncStepsDate = System.currentTimeMillis();
                // 在Sharedpreference里保存同步时间
                Utils.saveValueToSharedpreference(mContext, "sync_time", mAsyncStepsDate);
                refreshUpdateTime();
                break;
            case FAIL:
            default:
                // 刷新失败
                mRefreshStateTextView.setText(R.string.refresh_fail);
                break;
        }
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                changeState(DONE);
                hide();
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Stores the new state before updating the header text, arrow and spinner; the handlers read
     * mState again right after calling this.
     */
    public void changeState(int to)
    {
        mState = to;
        switch (mState)
        {
            case INIT:
                mRefreshStateTextView.setText(R.string.refresh_down_text);
                mPullView.setVisibility(View.VISIBLE);
                rotateArrowDown();
                break;
            case RELEASE_TO_REFRESH:
                mRefreshStateTextView.setText(R.string.refresh_release_text);
                rotateArrowUp();
                break;
            // The arrow is hidden and the spinner runs until refreshFinish clears it.
            case REFRESHING:
                mRefreshStateTextView.setText(R.string.refreshing);
                mPullView.clearAnimation();
                mPullView.setVisibility(View.GONE);
                mRefreshingView.setVisibility(View.VISIBLE);
                mRefreshingView.startAnimation(mRefreshingAnimation);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新箭头转为向上
     */
    private void rotateArrowUp()
    {
        mPullView.clearAnimation();

        // Both arrow turns pivot on the icon's centre and keep their end position (fillAfter); up
        // turns 0→180°, down 180→360°, which brings the arrow back upright.
        float pivotX = mPullView.getWidth() / 2f;
        float pivotY = mPullView.getHeight() / 2f;
        float fromDegrees = 0f;
        float toDegrees = 180f;
        final RotateAnimation animation =
                new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        mPullView.startAnimation(animation);
    }

    /**
     * 刷新箭头转为向下
     */
    private void rotateArrowDown()
    {
        mPullView.clearAnimation();

        float pivotX = mPullView.getWidth() / 2f;
        float pivotY = mPullView.getHeight() / 2f;
        float fromDegrees = 180f;
        float toDegrees = 360f;
        final RotateAnimation animation =
                new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        mPullView.startAnimation(animation);

    }

    private void releasePull()
    {
        mCanPullDown = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // 记录位置
                mDownX = event.getX();
                mDownY = event.getY();
                mLastX = mDownX;
                mLastY = mDownY;
                // Cancelling the spring-back lets the finger catch the header mid-animation and
                // continue from the current offset.
                mTimer.cancel();
                mEvents = 0;
                releasePull();
                break;
            case MotionEvent.ACTION_MOVE:
                // While a sync is flagged, moves return false before reaching super, so neither
                // this layout nor its children receive them.
                if (!mIsAsyncing) {
                    // 只处理单点触摸
                    if (mEvents == 0) {
                        float absValue = Math.abs(event.getX() - mLastX);
                        boolean canMove = !mIsSlidingDrawerOpen && !mIsSlidingDrawerScrolling;
                        // A move counts as vertical only if its horizontal step since the last
                        // event is at most 10 px.
                        boolean horizontalDist = absValue - SCROLL_Horizontalor_DIST > 0;
                        // 判断pullableView
                        // 是否可以下拉，如果不可以下拉，这次的事件不记录
                        if (((Pullable) mPullableView).canPullDown() && mCanPullDown && !horizontalDist && canMove)
                        {
                            // A 30 px downward drag at offset 0 with mRadio 2 adds 15 px; upward
                            // moves subtract and can end the pull.
                            mPullDownY = mPullDownY + (event.getY() - mLastY) / mRadio;
                            if (mPullDownY < 0) {
                                mPullDownY = 0;
                                mCanPullDown = false;
                            }
                            if (mPullDownY > getMeasuredHeight())
                                mPullDownY = getMeasuredHeight();

                            // Dragging during a refresh sets mIsTouch so the spring-back does not
                            // park the header at mRefreshDist; lifting clears it only when the
                            // offset is above mRefreshDist.
                            if (mState == REFRESHING)
                                // 刷新中仍在拖动
                                mIsTouch = true;
                        } else {
                            releasePull();
                        }
                    } else {
                        mEvents = 0;
                    }

                    mLastX = event.getX();
                    mLastY = event.getY();
                    // Recomputed after the offset changes, so the new divisor applies from the
                    // next move on.
                    mRadio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight()
                            * mPullDownY));
                    requestLayout();

                    // These checks only switch between INIT and RELEASE_TO_REFRESH at
                    // mRefreshDist; REFRESHING and DONE are left alone.
                    if (mPullDownY <= mRefreshDist && mState == RELEASE_TO_REFRESH) {
                        changeState(INIT);
                    }
                    if (mPullDownY >= mRefreshDist && mState == INIT) {
                        changeState(RELEASE_TO_REFRESH);
                    }

                    // 下拉时取消子控件的触摸事件
                    if (mPullDownY > 8) {
                        // Beyond 8 px of pull the event becomes ACTION_CANCEL before super gets
                        // it, so children drop any press or scroll already under way.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPullDownY > mRefreshDist) {
                    mIsTouch = false;
                }

                // Only a lift in the release state starts a refresh; every lift then starts the
                // spring-back.
                if (mState == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    // 刷新操作
                    if (mListener != null)
                    {
                        mIsRefreshCompleted = true;
                        mListener.onRefresh(this);
                    }
                }
                // 松手后回弹
                hide();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Marks a pointer change so the next move is skipped instead of mixing two
                // fingers' coordinates.
                mEvents = -1;
                // 过滤多点触碰
                break;
        }
        // Every event except the early return above reaches super and is reported as consumed.
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Called once, from the first onLayout, when the children exist; reads the saved sync time
     * with the current value as the default, and fetches the header's arrow, text, spinner and
     * time views.
     */
    private void initView()
    {
        // 获取上一次同步时间
        mAsyncStepsDate = Utils.getValueFromSharedpreference(mContext, "sync_time", mAsyncStepsDate);
        // 下拉箭头
        mPullView = mRefreshView.findViewById(R.id.pull_icon);
        // 刷新文字
        mRefreshStateTextView = (TextView) mRefreshView.findViewById(R.id.state_tv);
        // 刷新动画
        mRefreshingView = mRefreshView.findViewById(R.id.refreshing_icon);
        // 更新时间
        mUpdateTimeView = (TextView) mRefreshView.findViewById(R.id.time);
        refreshUpdateTime();
    }

    /**
     * Formats mAsyncStepsDate and inserts it into the updated_at string resource.
     */
    private void refreshUpdateTime() {
        // 更新时间文字
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date curDate = new Date(mAsyncStepsDate);
        String time = formatter.format(curDate);
        String str = String.format(mContext.getResources().getString(R.string.updated_at), time);
        Log.d("PullToRefreshLayout", "str: " + str);
        mUpdateTimeView.setText(str);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!mIsLayout)
        {
            // 这里才能调用MeasuredHeight等方法
            mRefreshView = this.getChildAt(0);
            mPullableView = this.getChildAt(1);
            mIsLayout = true;
            initView();
            // The release threshold equals the measured height of the header's first child.
            mRefreshDist = ((ViewGroup) mRefreshView).getChildAt(0)
                    .getMeasuredHeight();
        }
        // 改变子控件的布局，这样才能实现外部拉动效果
        mRefreshView.layout(0, (int) mPullDownY - mRefreshView.getMeasuredHeight(),
                mRefreshView.getMeasuredWidth(), (int) mPullDownY);
        // The header spans from mPullDownY minus its height to mPullDownY and the content starts
        // at mPullDownY; a 200 px header at offset 120 spans −80 to 120, and at offset 0 it sits
        // just above the top edge.
        mPullableView.layout(0, (int) mPullDownY, mPullableView.getMeasuredWidth(),
                (int) mPullDownY + mPullableView.getMeasuredHeight());
    }

    /**
     * 回弹到刷新位置或初始位置
     */
    private Handler mUpdateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // With height 1600 and offset 400 the step is 8 + 5·tan(π/8) ≈ 10.1 px per tick; at
            // half the height it is 13 px.
            MOVE_SPEED = (float) (8 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight()
                    * mPullDownY));
            // While refreshing and not dragged, the offset is reset to mRefreshDist and the timer
            // stopped, keeping the header open with the spinner visible.
            if (!mIsTouch && mState == REFRESHING && mPullDownY <= mRefreshDist) {
                mPullDownY = mRefreshDist;
                mTimer.cancel();
            }
            if (mPullDownY > 0)
                mPullDownY -= MOVE_SPEED;
            else if (mPullDownY < 0)
            {
                // Only an offset below zero ends the spring-back; unless a refresh is still
                // running the header returns to INIT and a pending completion callback is sent.
                mPullDownY = 0;
                mPullView.clearAnimation();

                if (mState != REFRESHING) {
                    changeState(INIT);
                    if (mIsRefreshCompleted && mListener != null) {
                        mIsRefreshCompleted = false;
                        mListener.onRefreshCompleted(PullToRefreshLayout.this);
                    }
                }

                mTimer.cancel();
            }
            requestLayout();
        }
    };

    /**
     * 自动下拉后开始刷新
     */
    private Runnable mAutoRunnable = new Runnable()
    {
        // Runs 1 s after an automatic pull reached mRefreshDist, entering REFRESHING and calling
        // onRefresh as a manual release does.
        public void run() {
            changeState(REFRESHING);
            // 刷新操作
            if (mListener != null)
            {
                mIsRefreshCompleted = true;
                mListener.onRefresh(PullToRefreshLayout.this);
            }
        }
    };

    private Handler mAutoRefreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Starts near 4 px per tick at offset 0 and grows as the header lowers.
            MOVE_SPEED = (float) (4 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight()
                    * (mPullDownY + 1)));
            if (mPullDownY >= mRefreshDist)
            // 固定拉动距离
            {
                mAutoTimer.cancel();
                changeState(RELEASE_TO_REFRESH);
                if (mState == RELEASE_TO_REFRESH) {
                    // Ticks already sent before the cancel can reach this branch again; removing
                    // earlier posts leaves only one pending refresh.
                    mAutoRefreshHandler.removeCallbacks(mAutoRunnable);
                    mAutoRefreshHandler.postDelayed(mAutoRunnable, 1000);
                }
            }
            else if (mPullDownY >= 0)
            {
                mPullDownY += MOVE_SPEED;
                requestLayout();
            }
        }
    };

    /**
     * Wraps a java.util.Timer whose background thread sends an empty message to the given handler
     * each period, so the work runs on the handler's thread. A cancelled Timer cannot be reused,
     * so cancel discards it and schedule creates a new one when needed.
     */
    private class CustomTimer {

        private Handler handler;
        private Timer timer;
        private MyTask mTask;

        public CustomTimer(Handler handler) {
            this.handler = handler;
        }

        public void schedule(long period) {
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
            mTask = new MyTask(handler);
            if (timer == null) {
                timer = new Timer();
            }
            // Delay 0 sends the first tick immediately.
            timer.schedule(mTask, 0, period);
        }

        public void cancel() {
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        private class MyTask extends TimerTask {

            private Handler handler;

            public MyTask(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                // Sends an empty message; the target handler's handleMessage does the work.
                handler.obtainMessage().sendToTarget();
            }

        }
    }

    /**
     * 刷新监听器
     */
    public interface OnRefreshListener {
        /**
         * 刷新操作
         */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /**
         * 刷新完成
         */
        void onRefreshCompleted(PullToRefreshLayout pullToRefreshLayout);
    }


    public interface Pullable {
        /**
         * 判断是否可以下拉，如果不需要下拉功能可以直接return false
         *
         * @return true如果可以下拉否则返回false
         */
        boolean canPullDown();
    }
}
