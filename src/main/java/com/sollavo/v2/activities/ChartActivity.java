/*
 * Shows the user's place on the station's listening chart, fed by three LiveData streams of
 * ChartActivityViewModel. onCreate wires the list and the observers, then asks for the achievement
 * badges, their subtitle and the chart. The badge list held in achievements is shared state: the
 * header badge and every chart row look up their image by level in it. Both the header fields and
 * the rows of the list come from the single TopChartUserModel emission.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.ChartUserModel;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.models.ChartActivityViewModel;
import com.sollavo.v2.presenters.repository.ChartActivityRepository;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The station's top chart: the user's badge, level message, name, image and listening times, the
 * row of achievement badges with its subtitle, and the list of the chart's listeners.
 */
public class ChartActivity extends TrackableActivity {

    /**
     * Built together with the activity, so a recreated activity starts with a fresh view model and
     * requests all data again.
     */
    private final ChartActivityViewModel viewModel = new ChartActivityViewModel(new ChartActivityRepository());
    /**
     * Badge drawable ids in level order. The list stays empty until the achievement LiveData
     * emits, and each emission then replaces it whole.
     */
    private ArrayList<Integer> achievements = new ArrayList<>();
    private ChartUsersAdapter adapter;

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.title_top_chart));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        RecyclerView usersList = findViewById(R.id.chart_users_list);
        usersList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChartUsersAdapter();
        usersList.setAdapter(adapter);

        // The observers are attached first, then the three independent requests are made on the
        // view model.
        setupObservers();
        viewModel.getAchievements();
        viewModel.getAchievementSubtitle();
        viewModel.requestUsersChart();
    }

    /**
     * The badge of a level: the achievement list is indexed by level.
     */
    private int badgeOf(int level) {
        // Levels index the list directly. With badges [a, b, c], level 0 gives a and level 2 gives
        // c, so a level must be below the list size.
        return achievements.get(level);
    }

    private void setupObservers() {
        viewModel.getAchievementListLiveData().observe(this, new Observer<ArrayList<Integer>>() {
            @Override
            public void onChanged(ArrayList<Integer> badges) {
                // Swapping the reference makes later badgeOf calls use the new badges, including
                // for rows bound afterwards.
                achievements = badges;
                LinearLayout row = findViewById(R.id.chart_achievements);
                // Cleared first so that a repeated emission rebuilds the row instead of appending
                // a second set of badges.
                row.removeAllViews();
                for (Integer badge : badges) {
                    // Inflated with attachToRoot false and then added by hand, so each drawable id
                    // gets its own ImageView with the row's layout params.
                    ImageView image = (ImageView) getLayoutInflater().inflate(R.layout.item_achievement_chat, row, false);
                    image.setImageResource(badge);
                    row.addView(image);
                }
            }
        });
        viewModel.getAchievementSubtitleLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String subtitle) {
                ((TextView) findViewById(R.id.chart_achievement_subtitle)).setText(subtitle);
            }
        });
        viewModel.getTopChartUserLiveData().observe(this, new Observer<TopChartUserModel>() {
            @Override
            public void onChanged(TopChartUserModel model) {
                ((ImageView) findViewById(R.id.chart_user_badge)).setImageResource(badgeOf(model.getCurrentLevel()));
                ((TextView) findViewById(R.id.chart_level_message)).setText(model.getCurrentLevelMessage());
                ((TextView) findViewById(R.id.chart_user_name)).setText(model.getUserFullName());
                SimpleDraweeView image = findViewById(R.id.chart_user_image);
                // TextUtils.isEmpty treats null and empty strings alike. In either case the image
                // view gets a null URI rather than an empty one.
                image.setImageURI(TextUtils.isEmpty(model.getProfileImage()) ? null : model.getProfileImage());
                ((TextView) findViewById(R.id.chart_monthly_time)).setText(
                        String.format(LocaleUtils.getInstance().getString(R.string.chart_monthly_listening_time), model.getMonthlyListeningTime()));
                ((TextView) findViewById(R.id.chart_total_time)).setText(
                        String.format(LocaleUtils.getInstance().getString(R.string.chart_total_listening_time), model.getTotalListeningTime()));
                adapter.setUsers(model.getChartUsersList());
            }
        });
    }

    /**
     * The chart's listeners: position, badge, image, name and listening time.
     */
    private class ChartUsersAdapter extends RecyclerView.Adapter<ChartUserViewHolder> {
        /**
         * The adapter keeps its own list, so the rows never share the list object held by the
         * model.
         */
        private final ArrayList<ChartUserModel> users = new ArrayList<>();

        /**
         * Copies the given users into the adapter's list and redraws every row. An empty list
         * leaves the chart blank.
         */
        void setUsers(ArrayList<ChartUserModel> chartUsers) {
            users.clear();
            users.addAll(chartUsers);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ChartUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChartUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart_user_chat, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChartUserViewHolder holder, int position) {
            ChartUserModel user = users.get(position);
            holder.position.setText(String.valueOf(user.getPosition()));
            // This is a non-static inner class, so it can call the activity's badgeOf. The user's
            // level picks the drawable from the current achievement list.
            holder.badge.setImageResource(badgeOf(user.getBadgeLevel()));
            holder.image.setImageURI(user.getProfileImage());
            holder.name.setText(user.getUserFullName());
            // The total listening time is shown as the model gives it, without the format string
            // that the header uses.
            holder.time.setText(user.getTotalListeningTime());
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * Looks up the five row views once per holder, so binding only has to set values.
     */
    static class ChartUserViewHolder extends RecyclerView.ViewHolder {
        TextView position;
        ImageView badge;
        SimpleDraweeView image;
        TextView name;
        TextView time;

        ChartUserViewHolder(View itemView) {
            super(itemView);
            position = itemView.findViewById(R.id.chart_item_position);
            badge = itemView.findViewById(R.id.chart_item_badge);
            image = itemView.findViewById(R.id.chart_item_image);
            name = itemView.findViewById(R.id.chart_item_name);
            time = itemView.findViewById(R.id.chart_item_time);
        }
    }
}
