/*
 * Wraps a plain AlertDialog, not a fragment, for picking a sleep-timer length with two
 * NumberPickers: one for hours and one for minute steps. The constructor inflates the layout and
 * fills both pickers. start() then builds and shows the dialog, and it must run before any button
 * click, because onClick dismisses the dialog that start() creates. The positive button turns the
 * picker values into milliseconds for onTimeSelected, while the negative button or a cancel calls
 * onCancel.
 */
package com.sollavo.v2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.sollavo.core.utils.LocaleUtils;
import com.nobexinc.v2.rc.R;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SleepTimerDialog implements View.OnClickListener {


	public interface OnTimeSelectedListener {
		void onCancel();

		void onTimeSelected(long timeMs);
	}

	private final static int NUM_MINUTES = 6;  // 1 = full hour, 2 = half hour, 4 = :15/:30/:45, etc... max=60
	private static final int MAX_HOURS = 6;

	private OnTimeSelectedListener listener;

	private View dialogView;
	private AlertDialog dialog;

	private NumberPicker npHours;
	private NumberPicker npMinutes;

	private Button       positiveButton;
	private Button       negativeButton;
	/**
	 * Number of steps per hour on the minute picker. Each step is 60 / minutesDivider minutes,
	 * using integer division.
	 */
	private int         minutesDivider = NUM_MINUTES;
	private TextView dialogSubtitle;
	private TextView dialogTitle;

	public SleepTimerDialog(Context context, OnTimeSelectedListener listener) {
		this(context, listener, MAX_HOURS, NUM_MINUTES);
	}

	private void getLocalisation() {
		dialogSubtitle.setText(LocaleUtils.getInstance().getString(dialogSubtitle.getText()));
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
		positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
		negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
	}

	private void initControls(View holder) {
		npHours = holder.findViewById(R.id.npHours);
		npMinutes = holder.findViewById(R.id.npMinutes);
		// The buttons are found through the dialogView field rather than the argument, so the
		// constructor must assign that field before calling this method.
		positiveButton = dialogView.findViewById(R.id.time_dialog_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = dialogView.findViewById(R.id.time_dialog_negative);
		negativeButton.setOnClickListener(this);
		dialogTitle = holder.findViewById(R.id.repeat_dialog_title);
		dialogSubtitle = holder.findViewById(R.id.repeat_dialog_subtitle);
		getLocalisation();
	}

	Context context;

	public SleepTimerDialog(Context context, OnTimeSelectedListener listener, int maxHours, int minutesDivider) {
		View dialogView = View.inflate(context, R.layout.dialog_sleep_timer, null);
		this.context = context;
		this.dialogView = dialogView;
		this.minutesDivider = minutesDivider;
		this.listener = listener;

		initControls(this.dialogView);

		npHours.setMinValue(0);
		npHours.setMaxValue(maxHours);
		String[] hours = new String[maxHours + 1];
		for (int i = 0; i <= maxHours; i++) {
			hours[i] = String.format("%2d", i);
		}
		npHours.setDisplayedValues(hours);
		npHours.setValue(0);

		// Minute values run from 1 to minutesDivider and count steps, and the labels show the step
		// number. With the default divider of 6, value 6 means 60 minutes.
		npMinutes.setMinValue(1);
		npMinutes.setMaxValue(minutesDivider);
		String[] minutes = new String[minutesDivider];
		for (int i = 0; i < minutesDivider; i++) {
			minutes[i] = String.format(Locale.getDefault(), "%2d", i + 1);
		}
		npMinutes.setDisplayedValues(minutes);
		// Starts at a quarter of the range by integer division: 6 / 4 = 1, which is one ten-minute
		// step.
		npMinutes.setValue(minutesDivider / 4);

		setNumberPickerDividerColour(npHours);
		setNumberPickerDividerColour(npMinutes);
	}

	public void setHoursValue(int hours) {
		npHours.setValue(hours);
	}

	public void setMinutesValue(int minutes) {
		// Takes a step index from 1 to minutesDivider, not a number of minutes.
		npMinutes.setValue(minutes);
	}

	public void start() {
		dialog = new AlertDialog.Builder(context)
				.setView(dialogView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onCancel();
						}
					}
				})
				.create();
		// A live Activity that is not finishing shows the dialog directly. Any other context shows
		// it inside a try, so a failure to add the window only prints a stack trace.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog.show();
		} else{
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private long parseTime(int hours, int minutes) {
		// With the default divider 6, hours 1 and minutes 3 give 3,600,000 + 3 × 10 × 60,000 =
		// 5,400,000 ms, which is 90 minutes.
		return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes * (60 / minutesDivider));
	}

	//COLOR FOR THE NUMBER PICKER SELECTION DIVIDER
	private void setNumberPickerDividerColour(NumberPicker number) {
		final int count = number.getChildCount();

		for (int i = 0; i < count; i++) {
			try {
				// The divider drawable is a private NumberPicker field, reached by reflection. The
				// loop body never uses i, so the same field is set once per child. Any lookup or
				// access failure only prints a stack trace and keeps the default divider.
				Field f = number.getClass().getDeclaredField("mSelectionDivider");
				f.setAccessible(true);
				f.set(number, new ColorDrawable(ContextCompat.getColor(context, R.color.accent)));
				number.invalidate();
			} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.time_dialog_positive:
				if (listener != null) {
					long time = parseTime(npHours.getValue(), npMinutes.getValue());
					listener.onTimeSelected(time);
				}
				break;
			case R.id.time_dialog_negative:
				if (listener != null) {
					listener.onCancel();
				}
				break;
		}
		// Dismissing does not fire the cancel listener set in start(), so the negative button
		// reports onCancel only once.
		dialog.dismiss();
	}

	public void setDialogSubtitle(int id) {
		// Replaces the subtitle text that was set during localisation in the constructor.
		dialogSubtitle.setText(LocaleUtils.getInstance().getString(id));
	}

	public void setDialogSubtitle(String title) {
		dialogSubtitle.setText(LocaleUtils.getInstance().getString(title));
	}

	public void setDialogTitle(int id) {
		dialogTitle.setText(LocaleUtils.getInstance().getString(id));
	}

	public void setDialogTitle(String title) {
		dialogTitle.setText(LocaleUtils.getInstance().getString(title));
	}


}
