/*
 * Checks that VideosListAdapter, given one video post through a PostsModel, still counts that one
 * post after an empty search is shown, the data cleared, and an empty search shown again. So
 * clearing after an empty search does not drop the model's posts.
 */
package com.sollavo.v2.adapter;

import static org.junit.Assert.assertEquals;

import com.sollavo.core.models.PostsModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideosListAdapterTest {

    @Test
    public void clearingAfterAnEmptySearchKeepsTheModelsPosts() throws Exception {
        VideosListAdapter adapter = new VideosListAdapter(RuntimeEnvironment.getApplication(), null);
        adapter.onUpdated(new PostsModel(new JSONObject(
                "{\"type\": \"videos\", \"posts\": [{\"id\": \"v1\", \"type\": \"post\", \"title\": \"Clip one\"}]}")));
        adapter.onSearchShow("");
        adapter.clearData();
        adapter.onSearchShow("");
        assertEquals(1, adapter.getItemCount());
    }
}
