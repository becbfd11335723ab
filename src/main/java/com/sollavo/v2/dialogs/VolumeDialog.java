/*
 * Lets the user set the alarm volume with a seek bar in a DialogFragment. The bar runs from 0 to
 * the device's maximum music-stream level and starts at the value passed in under PERCENT. On the
 * positive button the raw level is saved through PreferenceSettings, and the listener receives it
 * as a percentage of the maximum. Either button closes the dialog.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

public class VolumeDialog extends DialogFragment implements  View.OnClickListener{

	public static final String PERCENT = "percent";

	onSaveVolumeListener listener;
	TextView              dialogTitle;
	Button                positiveButton, negativeButton;
	SeekBar sBar;
	int     maxVolume;
	private Context context;

	private void getLocalisation() {
		positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
		negativeButton.setText(LocaleUtils.getInstance().getString(negativeButton.getText()));
		dialogTitle.setText(LocaleUtils.getInstance().getString(dialogTitle.getText()));
	}

	private void initControls(View holder){
		positiveButton = holder.findViewById(R.id.volume_dialog_positive);
		positiveButton.setOnClickListener(this);
		negativeButton = holder.findViewById(R.id.volume_dialog_negative);
		negativeButton.setOnClickListener(this);
		sBar = holder.findViewById(R.id.volumeSeekBar);
		dialogTitle = holder.findViewById(R.id.volume_dialog_title);
		getLocalisation();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// An AlarmSettingsActivity host becomes the listener, replacing any listener set earlier
		// through setVolumeListener.
		if (context instanceof AlarmSettingsActivity) {
			this.listener = (AlarmSettingsActivity) context;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.volume_dialog_positive:
				int percent = volumeToPercent(sBar.getProgress(), maxVolume);
				// The preference stores the seek bar level, while the listener receives the
				// percentage computed just above.
				PreferenceSettings.getInstance().writeAlarmVolume(sBar.getProgress());
				listener.OnGetVolume(percent);
		}
		dismiss();
	}

	@Override @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View holder = View.inflate(context, R.layout.dialog_volume_control, null);
		initControls(holder);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The bar's maximum equals the stream's maximum level, so its progress is a volume step,
		// not a percent.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		sBar.setMax(maxVolume);
		if (getArguments() != null) {
			// The argument value is used directly as the bar position, measured in stream levels.
			int volume = getArguments().getInt(PERCENT);
			sBar.setProgress(volume);
		}
		builder.setView(holder);
		return builder.create();
	}

	public void setVolumeListener(onSaveVolumeListener listener) {
		this.listener = listener;
	}

	private int percentToVolume(int percent, int maxVolumeLevel) {
		int vol = Math.round(maxVolumeLevel * percent) / 100;
		if (vol == 0) vol = 1;
		return vol;
	}

	private int volumeToPercent(int volume, int maxVolumeLevel) {
		// Math.round on an int changes nothing, and the division truncates: level 7 of 15 gives
		// 700 / 15 = 46.
		return Math.round(volume * 100) / maxVolumeLevel;
	}

	public interface onSaveVolumeListener{
		void OnGetVolume(int which);
	}
}
