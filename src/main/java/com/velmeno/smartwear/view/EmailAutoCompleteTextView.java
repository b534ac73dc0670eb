package com.velmeno.smartwear.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.velmeno.smartwear.R;

/**
 * An email field that offers the typed name with each domain of R.array.email_suffix, narrowed to
 * the domains that start with what follows the "@".
 */
public class EmailAutoCompleteTextView extends AutoCompleteTextView {

	public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String[] suffixes = getResources().getStringArray(R.array.email_suffix);
		setAdapter(new ArrayAdapter<String>(context, R.layout.auto_complete_item,
				R.id.auto_complete_item_txt, suffixes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getName() + getItem(position));
				return view;
			}
		});
		setThreshold(1);
	}

	/**
	 * The typed text up to the "@".
	 */
	private String getName() {
		String text = getText().toString();
		int at = text.indexOf('@');
		return at < 0 ? text : text.substring(0, at);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		String str = text.toString();
		int at = str.indexOf('@');
		super.performFiltering(at < 0 ? "@" : str.substring(at), keyCode);
	}

	@Override
	protected void replaceText(CharSequence suffix) {
		super.replaceText(getName() + suffix);
	}
}
