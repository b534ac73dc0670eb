/*
 * Shows the disconnection reminder setting as a switch and writes each change back to shared
 * preferences. onAttach keeps the activity as the context and sets the settings action bar;
 * onCreateView then reads the stored flag into the switch, and onCheckedChanged saves every later
 * toggle.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.ImageSwitch;

/**
 * The disconnection reminder switch: stores "ble_disconnection_reminder" as 1 or 0 (unset reads
 * as 1), which BleCtrlReceiver reads when the band drops.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	private Context mContext;

	public static SettingsFragment getInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the preference reads and writes; the fragment lifecycle calls onAttach before
		// onCreateView, so it is set by then.
		mContext = activity;
		ActionBar actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.settings_actionbar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, null);
		ImageSwitch reminderSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
		// Only a stored 1 checks the switch; 0 or any other value leaves it off.
		reminderSwitch.setChecked(Utils.getValueFromSharedpreference(mContext,
				Utils.BLE_DISCONNECTION_REMINDER, 1) == 1);
		// Set after the stored state, so that only the user's changes are saved.
		reminderSwitch.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saved as an int, 1 when on and 0 when off, the same form the read above expects.
		Utils.saveValueToSharedpreference(mContext, Utils.BLE_DISCONNECTION_REMINDER, isChecked ? 1 : 0);
	}
}
