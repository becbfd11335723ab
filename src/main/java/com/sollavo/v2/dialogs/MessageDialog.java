/*
 * Shows one message with a single confirming button, as an AlertDialog hosted by a DialogFragment.
 * The message text comes from the fragment arguments under MESSAGE_KEY. After inflation, the
 * button label is passed through LocaleUtils. Whether the user taps the button or cancels the
 * dialog, the registered listener, if there is one, gets a single finish callback.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.nobexinc.v2.rc.R;

public class MessageDialog extends DialogFragment implements View.OnClickListener {

	TextView dialogMessage;
	Button positiveButton;
	onFinishMessageDialogListener listener;

	public static final String MESSAGE_KEY = "dialog_message";

	/**
	 * Looks up the button's current layout text through LocaleUtils and shows the result, so it
	 * can only run after the button has been found.
	 */
	private void getLocalisation() {
		positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
	}

	private void initControls(View view) {
		dialogMessage = view.findViewById(R.id.message_dialog_message);
		positiveButton = view.findViewById(R.id.message_dialog_positive);
		positiveButton.setOnClickListener(this);
		getLocalisation();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on back press or an outside touch. A button click ends with dismiss(), which does
		// not count as a cancel, so the listener is called exactly once either way.
		super.onCancel(dialog);
		if (listener != null) {
			listener.onFinishedMessageDialog();
		}
	}

	@Override
	public void onClick(View view) {
		if (listener != null) listener.onFinishedMessageDialog();
		dismiss();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View holder = View.inflate(getActivity(), R.layout.message_dialog, null);
		initControls(holder);
		if (getArguments() != null) {
			String message = getArguments().getString(MESSAGE_KEY);
			dialogMessage.setText(message);
		}
		builder.setView(holder);
		return builder.create();
	}

	public void setOnFinishMessageDialogListener(onFinishMessageDialogListener listener) {
		this.listener = listener;
	}

	public interface onFinishMessageDialogListener {
		void onFinishedMessageDialog();
	}
}
