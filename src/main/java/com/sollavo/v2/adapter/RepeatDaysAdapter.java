/*
 * Shows weekday names as checkable rows and keeps a working set of the selected day numbers,
 * started from the stored repeat days when the adapter is built. Each row's check mark is read
 * from that set when the row is drawn, and a tap updates the set and the row together.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;

/**
 * The weekday rows of the repeat dialog, checked for the stored repeat days (1-based, Sunday
 * first); a tap toggles a row and reports it to the listener.
 */
public class RepeatDaysAdapter extends ArrayAdapter<String> {
    private final ArrayList<Integer> selectedDays;
    private onSelectDayListener listener;

    public RepeatDaysAdapter(Context context, int resource, String[] days) {
        super(context, resource, days);
        selectedDays = new ArrayList<>(PreferenceSettings.getInstance().getRepeatAlarmDays());
    }

    public void setSelectListener(onSelectDayListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Row position 0 is day 1, so the third row (position 2) stands for day 3.
        boolean checked = selectedDays.contains(position + 1);
        row.setChecked(checked);
        // The listener hears the state of every row as it is drawn, not only after taps.
        if (listener != null) {
            listener.setChecked(position, checked);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean nowChecked = !row.isChecked();
                if (nowChecked) {
                    selectedDays.add(position + 1);
                } else {
                    // Integer.valueOf removes the day by value; remove(int) would remove the
                    // element at that index instead.
                    selectedDays.remove(Integer.valueOf(position + 1));
                }
                row.setChecked(nowChecked);
                if (listener != null) {
                    listener.setChecked(position, nowChecked);
                }
            }
        });
        return row;
    }

    public interface onSelectDayListener {
        void setChecked(int position, boolean checked);
    }
}
