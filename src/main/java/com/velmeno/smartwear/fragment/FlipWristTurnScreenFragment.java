package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.view.ImageSwitch;

/**
 * The band's flip-wrist (raise to light the screen) switch: shows the band's setting and sends a
 * change to the band. Without a link the switch is disabled.
 */
public class FlipWristTurnScreenFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener {
	private BtManager mBtManager;

	public static FlipWristTurnScreenFragment getInstance() {
		return new FlipWristTurnScreenFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ActionBar actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.flip_wrist_turn_screen_actionbar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBtManager = BtManager.getInstance();
		View view = inflater.inflate(R.layout.flip_wrist_turn_screen, null);
		ImageSwitch flipSwitch = (ImageSwitch) view.findViewById(R.id.palming_image_switch);
		// The band's state is only known, and only settable, over a ready link.
		if (mBtManager.isSppReady()) {
			flipSwitch.setChecked(mBtManager.getFlipWristTurnOnScreenEnabled());
			flipSwitch.setOnCheckedChangeListener(this);
		} else {
			flipSwitch.setEnabled(false);
		}
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mBtManager.socketRequestSetFlipWristTurnOnScreen(isChecked);
	}
}
