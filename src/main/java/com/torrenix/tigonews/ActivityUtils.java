/*
 * Builds the two dialog kinds the activities use: an alert with a title, a message and an
 * "Aceptar" button, and a progress dialog that carries a message.
 */
package com.torrenix.tigonews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ActivityUtils {

	/**
	 * An alert with one button that closes it.
	 */
	public static AlertDialog getAlertDialog(String title, String message, Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Aceptar", null)
				.create();
	}

	/**
	 * Returns the dialog without showing it, so the caller decides when it shows and when it is
	 * dismissed.
	 */
	public static ProgressDialog getProgressDialog(String message, Context context) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(message);
		return progress;
	}
}
