/*
 * Phone-number input field that limits text to 11 characters once it is inflated from XML.
 */
package com.bridetra.platform.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * @Description：手机号码输入框自定义控件
 * 
 */
public class DKPhoneEditText extends EditText {
	public DKPhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyLengthFilter();
	}

	private void applyLengthFilter() {
		// setFilters replaces any filters set by XML attributes.
		InputFilter[] filters = { new InputFilter.LengthFilter(11) };
		this.setFilters(filters);
	}
}
