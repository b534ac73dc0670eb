/*
 * Declares what an activity must provide to host a sliding menu: setting the view shown behind the
 * content, exposing the menu, and switching between the content, the menu and the secondary menu.
 */
package com.velmeno.smartwear.view.app;

import android.view.View;
import android.view.ViewGroup;

import com.velmeno.smartwear.view.SlidingMenu;

public interface SlidingActivityBase {

  void setBehindContentView(int layoutResID);

  void setBehindContentView(View view);

  void setBehindContentView(View view, android.view.ViewGroup.LayoutParams layoutParams);

  SlidingMenu getSlidingMenu();

  void toggle();

  void showContent();

  void showMenu();

  void showSecondaryMenu();

  void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
  
}
