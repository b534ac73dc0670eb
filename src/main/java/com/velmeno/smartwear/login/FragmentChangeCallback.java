/*
 * Callback a host implements to switch the shown fragment by position, with an optional extra
 * string.
 */
package com.velmeno.smartwear.login;

/**
 * Fragment的跳转接口
 */
public interface FragmentChangeCallback {

	/**
	 * 跳转到指定Fragment
	 */
	public void changeFragment(int position);

    public void changeFragment(int position, String extraStr);
}
