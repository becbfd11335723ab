/*
 * Exposes chart data to the UI as LiveData fed by a ChartActivityRepository. Achievements and the
 * subtitle are read synchronously from the repository when their request methods are called. The
 * top-user chart arrives through the repository listener callback once requestUsersChart has asked
 * for it.
 */
package com.sollavo.v2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.v2.presenters.repository.ChartActivityRepository;

import java.util.ArrayList;

public class ChartActivityViewModel extends ViewModel implements ChartActivityRepository.ChartRepositoryListener {

    private MutableLiveData<TopChartUserModel> topUserLiveData;
    private MutableLiveData<ArrayList<Integer>> achievementListLiveData;
    private MutableLiveData<String> achievementSubtitleLiveData;
    private ChartActivityRepository chartRepository;

    /**
     * Registers this view model as the repository's listener, so the repository must not be shared
     * with another listener it should keep.
     */
    public ChartActivityViewModel(ChartActivityRepository repository) {
        this.topUserLiveData = new MutableLiveData<>();
        this.achievementListLiveData = new MutableLiveData<>();
        this.achievementSubtitleLiveData = new MutableLiveData<>();
        this.chartRepository = repository;
        this.chartRepository.setListener(this);
    }

    /**
     * Returns the mutable type, unlike the other getters, so callers can also write to this list.
     */
    public MutableLiveData<ArrayList<Integer>> getAchievementListLiveData() {
        return achievementListLiveData;
    }

    /**
     * Despite the getter-style name, this pushes the repository's current subtitle into
     * achievementSubtitleLiveData. setValue must run on the main thread.
     */
    public void getAchievementSubtitle() {
        achievementSubtitleLiveData.setValue(chartRepository.getChartAchievementSubtitle());
    }

    public LiveData<String> getAchievementSubtitleLiveData() {
        return achievementSubtitleLiveData;
    }

    /**
     * Copies the repository's achievement list into the LiveData, and observers are notified on
     * the main thread.
     */
    public void getAchievements() {
        achievementListLiveData.setValue(chartRepository.getAchievementList());
    }

    public LiveData<TopChartUserModel> getTopChartUserLiveData() {
        return topUserLiveData;
    }

    /**
     * Repository callback that publishes the chart result to topUserLiveData observers. setValue
     * requires this to be called on the main thread.
     */
    @Override
    public void onChartUsersSuccess(TopChartUserModel topChartUserModel) {
        topUserLiveData.setValue(topChartUserModel);
    }

    /**
     * Only starts the request. The result reaches observers later through onChartUsersSuccess.
     */
    public void requestUsersChart() {
        chartRepository.requestForChartUsers();
    }
}
