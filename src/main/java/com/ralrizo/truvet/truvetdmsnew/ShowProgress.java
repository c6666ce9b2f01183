package com.ralrizo.truvet.truvetdmsnew;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * Holds one shared progress dialog, created lazily through getInstance.
 */
public class ShowProgress {
	public Dialog mDialog;
	public static ShowProgress mShowProgress = null;

	public static ShowProgress getInstance() {
		if (mShowProgress == null) {
			mShowProgress = new ShowProgress();
		}
		return mShowProgress;
	}

	/**
	 * Builds a new dialog for each call and keeps only the latest one in mDialog. One still shown
	 * for the same screen is dismissed first, so hideProgress can close what is on screen.
	 */
	public void showProgress(Context context, String message) {
		if (mDialog != null && mDialog.getOwnerActivity() == context)
			mDialog.dismiss();
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.custom_progress_layout);
		mDialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The user can dismiss it with back or an outside touch, so callers cannot rely on it
		// staying visible.
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

	public void hideProgress() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

}
