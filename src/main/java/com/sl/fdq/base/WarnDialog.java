package com.sl.fdq.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sl.fdq.activity.R;

/**
 * An alert dialog that closes itself whenever one of its views reports a click.
 */
public class WarnDialog extends AlertDialog implements
		android.view.View.OnClickListener {
	String title;
	String message;

	public WarnDialog(Context context, String title, String message) {
		super(context);
		this.title = title;
		this.message = message;
	}

	public WarnDialog(Context context, String title, String message,
					  final View.OnClickListener onClickListener) {
		super(context);
		this.title = title;
		this.message = message;
		this.onClickListener = onClickListener;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setTitle(title);
		setMessage(message);
		setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (OnClickListener) null);
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (OnClickListener) null);
		super.onCreate(savedInstanceState);
		// Both buttons report to onClick, which runs the given listener for OK and dismisses.
		btOK = getButton(BUTTON_POSITIVE);
		btCancel = getButton(BUTTON_NEGATIVE);
		btOK.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		// Touches outside the dialog must not dismiss it, so the user has to respond through its
		// views.
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Any click routed here dismisses the dialog; a click on OK first runs the given listener.
	 */
	public void onClick(View v) {
		if (v == btOK && onClickListener != null) {
			onClickListener.onClick(v);
		}
		this.dismiss();
	}

	/**
	 * Button ok
	 */
	Button btOK;

	/**
	 * Button cancel
	 */
	Button btCancel;
	View.OnClickListener onClickListener;

	public Button getOkButton() {
		return btOK;
	}

	public Button getCancelButton() {
		return btCancel;
	}

}
