package com.velmeno.smartwear.view;

/**
 * Paired callbacks marking when a WheelView scroll starts and when it stops.
 */
public interface OnWheelScrollListener {

    /**
     * 说明：滚轮开始滚动时回调
     *
     * @param wheel
     * @return void
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 说明：滚轮停止滚动时回调
     *
     * @param wheel
     * @return void
     */
    void onScrollingFinished(WheelView wheel);
}
