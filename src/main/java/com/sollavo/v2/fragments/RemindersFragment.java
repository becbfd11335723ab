package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.adapter.home.RowsAdapter;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The reminders tab: the show reminders the user set, each with its show's time, each removable.
 */
public class RemindersFragment extends BaseFragment implements RowsAdapter.RowsListener {

    private RecyclerView rowsList;
    private TextView emptyView;
    private RowsAdapter adapter;
    private ArrayList<ShowReminderModel> reminders = new ArrayList<>();

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.REMINDERS;
    }

    @Override
    public RecyclerView getScrollView() {
        return rowsList;
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rows_home, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        rowsList = view.findViewById(R.id.rowsList);
        rowsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RowsAdapter(true, this);
        rowsList.setAdapter(adapter);
        emptyView = view.findViewById(R.id.rowsEmpty);
        emptyView.setText(R.string.reminders_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reminders are added from the expanded player, so the list is read again each time.
        showReminders();
    }

    private void showReminders() {
        reminders = RemindersManager.getInstance().getReminders();
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (ShowReminderModel reminder : reminders) {
            String time = DateUtils.formatDateTime(getActivity(), reminder.getStartTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
            rows.add(new RowsAdapter.Row(reminder.getTitle(), time, null));
        }
        adapter.setRows(rows);
        emptyView.setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRowClick(int position) {
        // A reminder row only shows the reminder.
    }

    @Override
    public void onRowRemove(int position) {
        RemindersManager.getInstance().removeReminder(reminders.get(position).getShowId());
        showReminders();
    }

    @Override
    protected void retryMainModelRequest() {
        showReminders();
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isPlaying) {
    }

    @Override
    public void notifiedModelFetched(String key, Object value) {
    }

    @Override
    public void notifiedModelFetchFailed(String key, Throwable error) {
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void searchProcessing(String activeSearchDeep) {
    }
}
