/*
 * Shows the station's schedule, fetched from the "schedule" endpoint. Only posts with a show are
 * kept, sorted by the show's start time, and the result is cached in schedule so a view created
 * again reuses it. Each row shows the post's title and image with the show's time range. Tapping a
 * row records the post in the recent list and opens the expanded player. An empty schedule shows a
 * message; a failed fetch shows an error only when nothing was fetched before.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.adapter.home.RowsAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The schedule tab: the station's shows from the station server, by their start time. A show opens
 * in the expanded player.
 */
public class ScheduleFragment extends BaseFragment implements RowsAdapter.RowsListener, ModelRequest.ResponseHandler {

    private RecyclerView rowsList;
    private RowsAdapter adapter;
    private View loadingView;
    /** The scheduled posts with their shows, by start time; null until fetched. */
    private ArrayList<PostModel> schedule;

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.SCHEDULE;
    }

    @Override
    public RecyclerView getScrollView() {
        return rowsList;
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_home, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        rowsList = view.findViewById(R.id.rowsList);
        rowsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RowsAdapter(false, this);
        rowsList.setAdapter(adapter);
        loadingView = view.findViewById(R.id.loadingProgressBar);

        // A schedule fetched before is shown at once; only a view with no schedule yet sends the
        // request.
        if (schedule != null) {
            showSchedule();
        } else {
            requestSchedule();
        }
    }

    private void requestSchedule() {
        new ModelRequest("schedule") {
            @Override
            protected Model parseModel(JSONObject json) throws JSONException {
                return new PostsModel(json);
            }
        }.send(this);
    }

    @Override
    public void onSuccess(ModelRequest request, Model model) {
        Logger.logD(TAG + ": Schedule fetched");
        ArrayList<PostModel> shows = new ArrayList<>();
        // Posts with no show are dropped, because both the sort and the time column read the
        // show's start and end times.
        for (PostModel post : ((PostsModel) model).getPosts()) {
            if (post.getShow() != null) {
                shows.add(post);
            }
        }
        // Sorts by start time, earliest first. Long.compare avoids the overflow that subtracting
        // times could cause. Collections.sort is stable, so posts with equal start times keep the
        // server's order.
        Collections.sort(shows, new Comparator<PostModel>() {
            @Override
            public int compare(PostModel first, PostModel second) {
                return Long.compare(first.getShow().getStartTime(), second.getShow().getStartTime());
            }
        });
        // Each success replaces the cached schedule.
        schedule = shows;
        showSchedule();
    }

    private void showSchedule() {
        loadingView.setVisibility(View.GONE);
        // The spinner is hidden in every case. An empty list shows the schedule_empty message
        // instead of rows.
        if (schedule.isEmpty()) {
            showErrorMessage(isAdded() ? getString(R.string.schedule_empty) : "");
            return;
        }
        hideErrorContainer();
        ArrayList<RowsAdapter.Row> rows = new ArrayList<>();
        for (PostModel post : schedule) {
            ShowModel show = post.getShow();
            // Shows the show's start and end as one range with the weekday, in the device's
            // locale.
            String time = DateUtils.formatDateRange(getActivity(), show.getStartTime(), show.getEndTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
            rows.add(new RowsAdapter.Row(post.getTitle(), time, post.getImageUrl()));
        }
        adapter.setRows(rows);
    }

    @Override
    public void onFailure(ModelRequest request, Throwable err, String message) {
        // A failed refetch keeps the schedule shown.
        if (schedule == null) {
            // getString needs an attached fragment, so an empty message is used when the fragment
            // is not added.
            showErrorMessage(isAdded() ? getString(R.string.connection_error_message) : "");
        }
    }

    @Override
    protected void retryMainModelRequest() {
        requestSchedule();
    }

    @Override
    public void onRowClick(int position) {
        // Rows are built from schedule in the same order, so the row position indexes schedule
        // directly.
        PostModel post = schedule.get(position);
        Intent intent = HomeFragment.getPlayerIntent(getActivity(), post);
        // Recording the post puts it first in the recent list that the recent-shows tab reads.
        PreferenceSettings.getInstance().writePostToRecentList(post);

        PlayerBaseActivity parent = (PlayerBaseActivity) getActivity();
        parent.startActivity(intent, null, true, false, false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    public void onRowRemove(int position) {
        // Scheduled shows cannot be removed.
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
