package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;

import com.velmeno.smartwear.R;

/**
 * A spinner with a "loading" line, shown while a request to the band is under way.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.loadingDialogStyle);
		setContentView(R.layout.dialog_loading);
	}
}
