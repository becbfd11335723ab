/*
 * Podcast results list in which recognized speech results, when present, replace the posts before
 * they reach the video list logic.
 */
package com.sollavo.v2.fragments;

import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.utils.SpeechToTextUtil;

import java.util.ArrayList;

public class PodcastsResultFragment extends VideosFragment {

    @Override
    protected void setVideos(PostsModel posts) {
        if(posts != null) {
            // clearPosts and setPosts act on the getCopy() result, not on the model passed in.
            posts = posts.getCopy();
            // Without recognized posts the copy is passed on unchanged, and a null model is passed
            // through as null.
            if (SpeechToTextUtil.getInstance().getRecognizedPosts() != null) {
                posts.clearPosts();
                posts.setPosts((ArrayList) SpeechToTextUtil.getInstance().getRecognizedPosts().clone());
            }
        }
        super.setVideos(posts);
    }
}
