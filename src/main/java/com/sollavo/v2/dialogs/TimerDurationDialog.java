/*
 * Offers fixed timer durations plus a custom choice, as radio buttons in a DialogFragment. The
 * current choice arrives in the arguments as a view id under "timer_duration", and onCreateDialog
 * checks the matching button. The next choice goes to the listener as the checked button's view
 * id, and the dialog then closes. The listener is the SleepTimerActivity host when attached there,
 * or one set with setListener.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.SleepTimerActivity;
import com.nobexinc.v2.rc.R;

public class TimerDurationDialog extends DialogFragment {

	TextView dialogTitle;

	OnGetItemListener listener;
	RadioButton       radio_15, radio_30, radio_45, radio_60, radio_90, radio_120, radio_custom;
	RadioGroup        group;
	private Context   context;


	private void getLocalisation() {
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
		String withRadio = LocaleUtils.getInstance().getString(R.string.radio_text);
		// Each preset label is its minute count, a space, then the localised radio_text string,
		// for example 15 followed by that text.
		String rb = String.valueOf(15) + " " + withRadio;
		radio_15.setText(rb);
		rb = String.valueOf(30) + " " + withRadio;
		radio_30.setText(rb);
		rb = String.valueOf(45) + " " + withRadio;
		radio_45.setText(rb);
		rb = String.valueOf(60) + " " + withRadio;
		radio_60.setText(rb);
		rb = String.valueOf(90) + " " + withRadio;
		radio_90.setText(rb);
		rb = String.valueOf(120) + " " + withRadio;
		radio_120.setText(rb);
		radio_custom.setText(LocaleUtils.getInstance().getString(radio_custom.getText()));
	}

	private void initControls(View holder) {
		dialogTitle = holder.findViewById(R.id.duration_dialog_title);
		radio_15 = holder.findViewById(R.id.radio_15);
		radio_30 = holder.findViewById(R.id.radio_30);
		radio_45 = holder.findViewById(R.id.radio_45);
		radio_60 = holder.findViewById(R.id.radio_60);
		radio_90 = holder.findViewById(R.id.radio_90);
		radio_120 = holder.findViewById(R.id.radio_120);
		radio_custom = holder.findViewById(R.id.radio_custom);
		getLocalisation();
	}

	/**
	 * Returns the index of the group child with the given view id, or 0 when none matches, so an
	 * unknown id preselects the first child.
	 */
	public int getPositionById(int id) {
		int position = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getId() == id) {
				position = i;
				break;
			}
		}
		return position;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		if (context instanceof SleepTimerActivity) {
			listener = (SleepTimerActivity) context;
			Log.e("SleepTimerActivity" , "Dialog listener has been successfully returned");
		}
	}

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View holder = View.inflate(context, R.layout.timer_total_duration, null);
		initControls(holder);
		// group is found after initControls and must be set before getPositionById reads its
		// children.
		group = holder.findViewById(R.id.radio_duration_container);
		// getArguments() is read without a null check, so the fragment must be created with
		// arguments that hold this key.
		int position = getPositionById(getArguments().getInt("timer_duration"));
		RadioButton button = (RadioButton) group.getChildAt(position);
		// The initial check is made before the change listener is attached, so it neither reports
		// a choice nor closes the dialog straight away.
		button.setChecked(true);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The custom option is left to the click listener below. That listener also fires
				// when custom is already checked, where a change listener would not, so each
				// selection gives exactly one callback.
				if (R.id.radio_custom != checkedId) {
					listener.onGetItem(checkedId);
					dismiss();
				}
			}
		});
		group.findViewById(R.id.radio_custom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onGetItem(v.getId());
				dismiss();
			}
		});
		builder.setView(holder);

		return builder.create();
	}

	public void setListener(OnGetItemListener listener) {
		this.listener = listener;
	}

	public interface OnGetItemListener {
		void onGetItem(int amount);
	}

}
