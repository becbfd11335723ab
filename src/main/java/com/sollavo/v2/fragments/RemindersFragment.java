/*
 * Lists the reminders from RemindersManager, one row per reminder, showing its title and its start
 * time with weekday, date and time. The list last read is kept in reminders, so a row's position
 * can be mapped back to its reminder. Removing a row deletes that reminder by its show id and
 * refreshes the rows.
 */
package com.sollavo.v2.fragments;

import android.text.format.DateUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.v2.adapter.home.RowsAdapter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The reminders tab: the show reminders the user set, each with its show's time, each removable.
 */
public class RemindersFragment extends StoredRowsFragment implements RowsAdapter.RowsListener {

    private RowsAdapter adapter;
    /**
     * Starts empty, so a position is only valid after showRows has filled the list.
     */
    private ArrayList<ShowReminderModel> reminders = new ArrayList<>();

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.REMINDERS;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new RowsAdapter(true, this);
        return adapter;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.reminders_empty;
    }

    @Override
    protected boolean showRows() {
        reminders = RemindersManager.getInstance().getReminders();
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (ShowReminderModel reminder : reminders) {
            // The time is formatted in the device's locale and time format, for example with the
            // weekday, the date and the time.
            String time = DateUtils.formatDateTime(getActivity(), reminder.getStartTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
            rows.add(new RowsAdapter.Row(reminder.getTitle(), time, null));
        }
        adapter.setRows(rows);
        // Returns true when there are no reminders.
        return reminders.isEmpty();
    }

    @Override
    public void onRowClick(int position) {
        // A reminder row only shows the reminder.
    }

    @Override
    public void onRowRemove(int position) {
        // The position indexes the list read in the last showRows call, so the rows must not
        // change between that call and this one. Removal goes by show id, and the rows are then
        // refreshed.
        RemindersManager.getInstance().removeReminder(reminders.get(position).getShowId());
        refreshRows();
    }
}
