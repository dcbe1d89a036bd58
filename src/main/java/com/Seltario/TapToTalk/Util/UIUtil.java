/*
 * These are static helpers over Toast, AlertDialog and Intent. Both prompt forms configure a
 * Builder and pass it to show. show always adds an OK button and adds a cancel button only when a
 * cancel text is given. It then creates and displays the dialog and returns it, so callers can
 * dismiss it later.
 */
package com.Seltario.TapToTalk.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Toasts, prompts and the browser hand-off used by the screens.
 */
public class UIUtil {

	/**
	 * This receives the text typed into promptnAsk's field once OK is pressed.
	 */
	public interface IInputDialogListener {
		void onInput(String data);
	}

	public static void toast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void toast(int messageId, Context context) {
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	public static AlertDialog prompt(Context context, String message, Runnable ok) {
		// The dialog gets only an OK button, labelled with the platform's own OK string, and no
		// cancel callback.
		return prompt(context, message, ok, null, context.getString(android.R.string.ok), null);
	}

	/**
	 * A null cancel text leaves the dialog with the OK button alone.
	 */
	public static AlertDialog prompt(Context context, String message, Runnable ok, Runnable cancel,
			String okText, String cancelText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// The dialog is not cancelable, so back and outside taps cannot close it; one of its
		// buttons has to.
		builder.setCancelable(false);
		return show(builder, okText, ok, cancelText, cancel);
	}

	public static AlertDialog promptnAsk(Context context, String title, final IInputDialogListener listener,
			Runnable cancel, String okText, String cancelText, boolean password) {
		final EditText input = new EditText(context);
		// Password mode masks the typed characters; otherwise the field keeps the EditText default
		// input type.
		if (password) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(input);
		return show(builder, okText, new Runnable() {
			@Override
			public void run() {
				// The field is read at click time, so the listener gets whatever text is in it
				// when OK is pressed.
				listener.onInput(input.getText().toString());
			}
		}, cancelText, cancel);
	}

	private static AlertDialog show(AlertDialog.Builder builder, String okText, final Runnable ok, String cancelText,
			final Runnable cancel) {
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each button dismisses the dialog before running its callback, and a null
				// callback just closes the dialog.
				dialog.dismiss();
				if (ok != null) {
					ok.run();
				}
			}
		});
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (cancel != null) {
						cancel.run();
					}
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static void openExternalBrowser(String url, Context context) {
		// The url is handed to whichever app handles ACTION_VIEW for it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
