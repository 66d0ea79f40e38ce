/*
 * Untitled dialog with a transparent background, built from the "dk_custom_progress" layout.
 * setMessage both sets the loading text and shows the dialog, so callers need no separate show
 * call.
 */
package com.bridetra.platform.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bridetra.platform.util.ResourceUtil;

public class LoadingDialog extends Dialog {
	private Context context;

	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		View myView = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "dk_custom_progress"), null);
		messageView = (TextView) myView.findViewById(ResourceUtil.getViewId(
				context, "dk_tv_loading_msg"));

		// Must run before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(myView);
		getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setMessage(String message) {
		messageView.setText(message);
		this.show();
	}

}
