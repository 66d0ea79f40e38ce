package com.bridetra.platform.ui;

import android.content.DialogInterface;
import android.view.WindowManager;

import com.bridetra.platform.request.AccountRequestManager;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;
import com.bridetra.platform.view.LoadingDialog;

/**
 * Base of the screens that send account requests: a loading dialog whose cancel drops the
 * request, and the input checks.
 */
public class DKAsynBaseActivity extends DKBaseActivity {
	protected AccountRequestManager requestManager = AccountRequestManager.getInstance();
	private LoadingDialog loadingDialog;

	protected void setupWindow(boolean fullScreen) {
		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	protected void showLoading(String message) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					requestManager.cancelRequest();
				}
			});
		}
		loadingDialog.setMessage(message);
	}

	protected void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** Shows emptyMessage and answers false for a blank name. */
	protected boolean checkUserName(String userName, String emptyMessage) {
		return checkNotEmpty(userName == null ? null : userName.trim(), emptyMessage);
	}

	protected boolean checkNotEmpty(String text, String emptyMessage) {
		if (text == null || text.length() == 0) {
			ToastUtil.showToast(this, emptyMessage);
			return false;
		}
		return true;
	}

	/** A password must not be empty once its spaces are removed. */
	protected boolean checkPassword(String password) {
		return checkNotEmpty(password == null ? null : password.replaceAll(" ", ""),
				getString(ResourceUtil.getStringId(this, "dk_password_null")));
	}
}
