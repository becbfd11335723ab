/*
 * Lets the user pick the weekdays an alarm repeats on, as a multi-choice list in a DialogFragment.
 * onCreate builds seven localised day names starting with Sunday, and onCreateDialog inflates the
 * layout and binds those names through RepeatDaysAdapter. The adapter reports taps back through
 * setChecked, so the ListView holds the checked state. On the positive button the checked rows go
 * to the listener as Calendar day numbers, and either button then dismisses the dialog.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.adapter.RepeatDaysAdapter;
import com.nobexinc.v2.rc.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class RepeatDialog extends DialogFragment implements RepeatDaysAdapter.onSelectDayListener, View.OnClickListener{
	
	TextView     dialogTitle;
	OnRepeatDaysListener listener;
	Button   positiveButton, negativeButton;
	ListView holder;

	private void getLocalisation() {
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
		positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
		negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
	}

	String[] days;
	private Context context;


	private void initControls(View holder) {
		positiveButton = holder.findViewById(R.id.repeat_dialog_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = holder.findViewById(R.id.repeat_dialog_negative);
		negativeButton.setOnClickListener(this);
		this.holder = holder.findViewById(R.id.days_repeat_holder);
		this.holder.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		dialogTitle = holder.findViewById(R.id.repeat_dialog_title);
		getLocalisation();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// When the host is AlarmSettingsActivity it becomes the listener, replacing any listener
		// set earlier through setDaysListener.
		if (context instanceof AlarmSettingsActivity) {
			this.listener = (AlarmSettingsActivity) context;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.repeat_dialog_positive:
				SparseBooleanArray checkedItems = holder.getCheckedItemPositions();
				ArrayList<Integer> items = new ArrayList<>(checkedItems.size());

				// The sparse array can keep entries for rows that were unchecked, so only true
				// values count. The +1 turns a row into a Calendar day number: Sunday and Tuesday
				// checked (rows 0 and 2) give [1, 3].
				for (int i = 0; i < checkedItems.size(); i++)
					if (checkedItems.get(checkedItems.keyAt(i))) items.add(checkedItems.keyAt(i)+1);

				listener.onGetDays(items);
				break;
		}

		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getWeekdays() returns eight entries, with index 0 empty and Sunday at index 1. Copying
		// indices 1 to 7 puts Sunday at position 0, matching the first list row.
		days = new DateFormatSymbols(LocaleUtils.getInstance().getLocale()).getWeekdays();
		String[] temp = new String[7];
		System.arraycopy(days, 1, temp, 0, 7);
		days = temp;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View holder  = View.inflate(context, R.layout.repeat_dialog, null);
		initControls(holder);
		RepeatDaysAdapter adapter = new RepeatDaysAdapter(context, android.R.layout.simple_list_item_multiple_choice, days);
		adapter.setSelectListener(this);
		this.holder.setAdapter(adapter);
		builder.setView(holder);
		return builder.create();
	}

	@Override
	public void setChecked(int position, boolean checked) {
		// Called by the adapter's select callback. It keeps the ListView's checked positions,
		// which are read on confirm, in step with the rows the user tapped.
		holder.setItemChecked(position, checked);
	}

	public interface OnRepeatDaysListener {
		void onGetDays(ArrayList<Integer> days);
	}

	public void setDaysListener(OnRepeatDaysListener listener) {
		this.listener = listener;
	}
}
