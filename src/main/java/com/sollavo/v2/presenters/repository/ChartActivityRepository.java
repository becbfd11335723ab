/*
 * Fetches the chart of top users through a ChartUsersRequest and hands the parsed
 * TopChartUserModel to the one registered listener. It also supplies the drawable ids for the
 * achievement levels and a localized subtitle. The expected order is setListener, then
 * requestForChartUsers. The request answers through onSuccess, which casts the model and forwards
 * it. Failures are not passed on. requestFakeChartlist sends a fixed JSON sample down the same
 * listener path.
 */
package com.sollavo.v2.presenters.repository;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.requests.ChartUsersRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChartActivityRepository implements ModelRequest.ResponseHandler{
    private ChartUsersRequest chartRequest;
    private ChartRepositoryListener listener;
    /**
     * Created lazily and reused, so every caller of getAchievementList holds the same list
     * instance.
     */
    private ArrayList<Integer> achievementList;

    /**
     * Parses the embedded sample into a TopChartUserModel and forwards it. Nothing is built when
     * no listener is set, and a parse failure is only logged.
     */
    private void requestFakeChartlist() {
        // fake response for testing

        String dummyResponse = "{\n" +
                "  \"currentLevel\":2,\n" +
                "  \"currentLevelMessage\":\"You are getting better\",\n" +
                "  \"profileImage\":\"https://photos.example/profile/sample-user.jpg?sz=40\",\n" +
                "  \"userFullName\":\"Jane Doe Jane Doe Jane Doe\",\n" +
                "  \"monthlyListeningTime\":\"20h 43m\",\n" +
                "  \"totalListeningTime\":\"201h\",\n" +
                "  \"users\":[\n" +
                "    {\n" +
                "      \"position\":2,\n" +
                "      \"badgeLevel\":5,\n" +
                "      \"userFullName\":\"John Roe Sample Tester\",\n" +
                "      \"profileImage\":\"\",\n" +
                "      \"totalListeningTime\":\"399h\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"position\":2,\n" +
                "      \"badgeLevel\":2,\n" +
                "      \"userFullName\":\"Jane Doe\",\n" +
                "      \"profileImage\":\"https://photos.example/profile/sample-user.jpg?sz=40\",\n" +
                "      \"totalListeningTime\":\"201h\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"position\":2,\n" +
                "      \"badgeLevel\":1,\n" +
                "      \"userFullName\":\"User User\",\n" +
                "      \"profileImage\":\"\",\n" +
                "      \"totalListeningTime\":\"22h\"\n" +
                "    }\n" +
                "  ]\n" +
                "}";

        if (listener != null) {
            try {
                JSONObject jsonObject = new JSONObject(dummyResponse);
                TopChartUserModel model = new TopChartUserModel(jsonObject);
                listener.onChartUsersSuccess(model);

            }catch (Exception ex){
                Logger.logD("Cannot parse json Model");
            }
        }
    }



    /**
     * Returns the same list on every call, refilled with six drawable ids in a fixed order: none,
     * bronze, silver, gold, platinum, elite. Valid indexes are 0 to 5, and a reference kept from
     * an earlier call sees the refill.
     */
    public ArrayList<Integer> getAchievementList (){
        if (achievementList == null){
            achievementList = new ArrayList<>();
        }

        // Without the clear, a second call would append another six ids and give 12 entries.
        achievementList.clear();

        achievementList.add(R.drawable.achievement_none);
        achievementList.add(R.drawable.achievement_bronze);
        achievementList.add(R.drawable.achievement_silver);
        achievementList.add(R.drawable.achievement_gold);
        achievementList.add(R.drawable.achievement_platinum);
        achievementList.add(R.drawable.achievement_elite);

        return achievementList;
    }


    public String getChartAchievementSubtitle(){

        return LocaleUtils.getInstance().getString(R.string.chart_achievement_subtitle);

    }

    /**
     * The cast assumes this handler only receives the result of a ChartUsersRequest. Any other
     * model type would throw ClassCastException here.
     */
    @Override
    public void onSuccess(ModelRequest request, Model model) {
        if (listener !=null){
            listener.onChartUsersSuccess((TopChartUserModel) model);
        }
    }

    /**
     * A failed request produces no listener callback at all.
     */
    @Override
    public void onFailure(ModelRequest request, Throwable err, String message) {

    }

    /**
     * Each call builds a new request and replaces the field. The response comes back
     * asynchronously through onSuccess or onFailure.
     */
    public void requestForChartUsers() {
        chartRequest = new ChartUsersRequest();
        chartRequest.send(this);

    }


    public  void setListener (ChartRepositoryListener listener){
        this.listener = listener;
    }


    /**
     * Has only a success callback, so listeners are told nothing when a request fails.
     */
    public interface ChartRepositoryListener {
        public void onChartUsersSuccess (TopChartUserModel response);

    }
}
