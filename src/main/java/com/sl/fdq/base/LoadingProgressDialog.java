package com.sl.fdq.base;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.sl.fdq.activity.R;

/**
 * A single dialog instance is held statically and shared by the callers of one context until it
 * is dismissed.
 */
public class LoadingProgressDialog extends Dialog {

	private static LoadingProgressDialog customProgressDialog = null;

	public LoadingProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 得到自定义的progressDialog
	 */
	public static synchronized LoadingProgressDialog createDialog(Context context) {

		// The dialog is built for the first caller's context and returned to later callers of
		// that context; a call from another context (a screen opened since) builds a new one.
		if (customProgressDialog == null
				|| ((ContextWrapper) customProgressDialog.getContext()).getBaseContext() != context) {
			customProgressDialog = new LoadingProgressDialog(context,
					R.style.CustomProgressDialog);
			customProgressDialog.setContentView(R.layout.loading);
			customProgressDialog.setCanceledOnTouchOutside(false);

			customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			customProgressDialog.setOnDismissListener(dismissListener);

		}
		return customProgressDialog;
	}

	/**
	 * Clearing the static reference on dismiss makes the next createDialog build a new dialog.
	 */
	public static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (customProgressDialog != null) {
				customProgressDialog.dismiss();
				customProgressDialog = null;
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (customProgressDialog == null) {
			return;
		}

		ImageView loadingImageView = (ImageView) customProgressDialog
				.findViewById(R.id.loadingImageView);

		// This assumes the image view's background is an AnimationDrawable; any other background
		// throws ClassCastException.
		AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImageView
				.getBackground();
		loadingAnimation.start();
	}

	/**
	 * 
	 * [Summary] setTitile 不设置标题，直接返回对话框
	 * 
	 */
	public LoadingProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
	}

	/**
	 * 
	 * [Summary] setMessage 提示内容
	 * 
	 */
	public LoadingProgressDialog setMessage(String strMessage) {

		// This acts on the shared instance rather than on this object; a layout without the text
		// view leaves the message unset.
		TextView tvMsg = (TextView) customProgressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return customProgressDialog;
	}

	/**
	 * Dismisses the shared dialog and clears it, and does nothing when no dialog exists.
	 */
	public static void disDialog() {
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}
	}
}
