/*
 * Non-cancellable progress dialog with a loading message, shown as soon as open creates it; open
 * returns it so it can be dismissed later.
 */
package com.dordelix.googleplay.horque;

import android.app.ProgressDialog;

public class LoadingDialog extends ProgressDialog {
	private LoadingDialog(HorqueActivity activity) { super(activity); }

	public static LoadingDialog open(HorqueActivity activity) {
		LoadingDialog dialog = new LoadingDialog(activity);
		dialog.setMessage("Loading...");
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
