/*
 * Drives LikeDislikeManager through a run of like and dislike clicks on one song. After each click
 * it checks the manager's state, the toast resource it chose and the rating that
 * FavoritesManager's shared instance holds for "song:a1". A second test stores a rating first and
 * checks that setFavModel reports it.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.Rating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * LikeDislikeManager's toggles, what it stores through FavoritesManager and the toast it picks.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeDislikeManagerTest {
    private final List<String> reports = new ArrayList<>();
    /**
     * The listener records each report as "state:withMessage", so a song with no stored rating
     * gives "null:false" as the first entry.
     */
    private final LikeDislikeManager manager = new LikeDislikeManager((state, withMessage) -> reports.add(state + ":" + withMessage));
    private final FavoritesManager.FavoriteModel song = new FavoritesManager.FavoriteModel("song:a1", "Blue", "Trio", null);

    private void click(Rating rating, Rating state, int toast) {
        manager.changeLikeState(rating);
        assertEquals(state, manager.getMState());
        assertEquals(toast, manager.getResId());
        // UNLIKE and UNDISLIKE must leave no rating stored, so the expected stored value is null
        // for them and the state itself otherwise.
        Rating stored = state == Rating.UNLIKE || state == Rating.UNDISLIKE ? null : state;
        assertEquals(stored, FavoritesManager.getInstance().getRating("song:a1"));
    }

    @Test
    public void clicksToggleTheRatingStoreItAndPickTheToast() {
        manager.setFavModel(song);
        assertEquals("null:false", reports.get(0));
        click(Rating.LIKE, Rating.LIKE, R.string.toast_favorite_added);
        click(Rating.LIKE, Rating.UNLIKE, R.string.toast_favorite_removed);
        click(Rating.DISLIKE, Rating.DISLIKE, R.string.toast_thanks_for_feedback);
        click(Rating.LIKE, Rating.LIKE, R.string.toast_favorite_added);
        click(Rating.DISLIKE, Rating.DISLIKE, R.string.toast_favorite_removed);
        click(Rating.DISLIKE, Rating.UNDISLIKE, R.string.toast_favorite_removed);
    }

    @Test
    public void aStoredRatingIsReportedWithoutAMessage() {
        // The rating is stored before setFavModel, so the manager must read it from
        // FavoritesManager rather than from a click.
        FavoritesManager.getInstance().manage(song, Rating.DISLIKE);
        manager.setFavModel(song);
        assertEquals(Rating.DISLIKE, manager.getMState());
        assertEquals("DISLIKE:false", reports.get(0));
    }
}
