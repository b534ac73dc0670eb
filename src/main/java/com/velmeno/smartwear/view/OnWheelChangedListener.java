package com.velmeno.smartwear.view;

/**
 * 说明：切换动作监听接口
 */
public interface OnWheelChangedListener {

	/**
	 * 说明：滚轮当前值改变时回调
	 * 
	 * @param wheel
	 *            This wheel widget
	 * @param oldValue
	 *            The old value of current wheel, which is changed
	 * @param newValue
	 *            The new value of current wheel.
	 * @return void
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
