package com.velmeno.smartwear.view;

/**
 * Callback for a click on a WheelView item, identified by itemIndex.
 */
public interface OnWheelClickedListener {

    /**
     * 说明：滚轮条目被点击时回调
     *
     * @param wheel
     *            The widget what was clicked
     * @param itemIndex
     *            The index of clicked item
     * @return void
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
