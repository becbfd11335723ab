/*
 * Shows video posts in a RecyclerView and filters them by typed or spoken queries. onUpdated
 * stores the full PostsModel in _videos and a copy of its posts in _sortedVideos. Rows bind to
 * _sortedVideos, and typed searches replace it, while _videos keeps the unfiltered source.
 * onSearchShow narrows the list for a typed query. onShowSearch scores posts against speech
 * recognition candidates and reports through the GenericListListener. It reports one post to open,
 * several to choose from, near matches, or an error toast, and it leaves the shown list unchanged.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.VideosFragment;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.VideoCellView;
import com.sollavo.v2.viewholder.VideosHolder;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideosListAdapter extends RecyclerView.Adapter<VideosHolder> implements VideosFragment.Updatable {
    private final String TAG = VideosListAdapter.class.getSimpleName();
    /**
     * Strips leading characters that are not letters in the listed ranges, so a title like "12.
     * Morning Show" is compared as "Morning Show".
     */
    private static final String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05D0-\u05EA]+";
    private ArrayList<PostModel> _sortedVideos;

    private PostsModel _videos;
    private Context _context;

    private GenericListAdapter.GenericListListener listener;

    public VideosListAdapter(Context context, GenericListAdapter.GenericListListener listener) {
        // Keeps the application context, and every new VideoCellView is built with it.
        _context = context.getApplicationContext();
        this.listener = listener;
    }

    public void clearData() {
        _sortedVideos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (_sortedVideos != null) ? _sortedVideos.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView() {
        return new VideoCellView(this._context);
    }

    @Override
    public void onSearchShow(String question) {

        Logger.logD("V adapter onSearchShow");

        PostsModel model = _videos;
        if (model == null) return;

        ArrayList<PostModel> allPosts = model.getPosts();
        if (allPosts == null) return;

        ArrayList<PostModel> filteredPosts = new ArrayList<>();

        // An empty query restores the full list as a fresh copy.
        if (!TextUtils.isEmpty(question)) {
            for (PostModel post : allPosts) {
                // Example: for the query "news", the title "01 - News Today" is stripped to "News
                // Today". That is longer than 4 characters and contains "news" when case is
                // ignored, so the post is kept. A stripped title no longer than the query is never
                // kept.
                String postTitle = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    if (postTitle.length() > question.length() && postTitle.toLowerCase().contains(question.toLowerCase())) {
                        filteredPosts.add(post);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            _sortedVideos = filteredPosts;
        } else {
            _sortedVideos = new ArrayList<>(allPosts);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onShowSearch(ArrayList<String> questions) {

        Logger.logD("V adapter onSearchShow");

        // Nothing happens without candidates, or when no model or post list has been set.
        if (questions == null || questions.isEmpty()) return;

        PostsModel model = _videos;
        if (model == null) return;

        ArrayList<PostModel> allPosts = model.getPosts();
        if (allPosts == null) return;

        boolean mayBePerformCommand = false;
        ArrayList<PostModel> filteredPosts;
        Map<String, ArrayList<PostModel>> matchedPostsMap = new HashMap<>();
        ArrayList<Model> mostSuitableCommandPosts = new ArrayList<>();
        // Only candidates the speech helper treats as playable commands are scored, after being
        // trimmed to their command part, and play-live commands are skipped. mayBePerformCommand
        // records that at least one candidate got through.
        for (String question : questions) {
            if (!SpeechToTextUtil.getInstance().isPlayableCommand(question)) {
                continue;
            } else {
                question = SpeechToTextUtil.getInstance().getTrimmedCommand(question);
                if (SpeechToTextUtil.getInstance().isPlayLiveCommand(question)) {
                    continue;
                }
                mayBePerformCommand = true;
                filteredPosts = new ArrayList<>();
            }

            // The guard below keeps one word when splitting yields an empty array, as it does for
            // a string of only whitespace.
            String[] words = question.split("\\s+");
            if (words.length == 0) {
                words = new String[] {question};
            }
            if (!TextUtils.isEmpty(question)) {
                for (PostModel post : allPosts) {
                    String postTitle = post.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                    try {
                        // A post whose title contains the whole command counts as a full match;
                        // otherwise each command word is checked on its own.
                        if (postTitle.length() > question.length() && postTitle.toLowerCase().contains(question.toLowerCase())) {
                            filteredPosts.add(post);
                        } else {
                            int matchCount = 0;
                            for (String word : words) {
                                if (postTitle.toLowerCase().contains(word.toLowerCase())) {
                                    matchCount++;
                                }
                            }
                            int misMatchCount = words.length - matchCount;
                            boolean postFullyMatched = (misMatchCount == 0);
                            // The percent is computed with integer division before it is widened
                            // to double. Example: 4 words with 1 missing give 100 / 4 = 25, which
                            // is within 30, so the post becomes a fallback. 3 words with 1 missing
                            // give 33, but onlyOneWordMatch still makes the post a fallback. 3
                            // words with 2 missing drop the post.
                            double currentMismatchPercent = (misMatchCount * 100) / words.length;
                            boolean onlyOneWordMatch = false;
                            if (words.length < 4 && misMatchCount == 1) {
                                onlyOneWordMatch = true;
                            }
                            if (postFullyMatched) {
                                filteredPosts.add(post);
                            } else {
                                // Partial matches are kept as fallback suggestions
                                if ((currentMismatchPercent <= 30 || onlyOneWordMatch) && !mostSuitableCommandPosts.contains(post)) {
                                    mostSuitableCommandPosts.add(post);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // An empty trimmed command matches every post.
                filteredPosts = (ArrayList<PostModel>) allPosts.clone();
            }
            // Results are keyed by the trimmed command, so two candidates that trim to the same
            // text keep only the last list.
            matchedPostsMap.put(question, filteredPosts);
        }

        if (mayBePerformCommand) {
            ArrayList<PostModel> result = new ArrayList<>();
            // Starting at the total post count means a command that matches every post is never
            // chosen. The smallest non-empty list wins, and among lists of equal size the first in
            // the HashMap's unspecified iteration order wins.
            int mostRecognizedPostsCountForCommand = allPosts.size();
            String mostMatchingCommand = LocaleUtils.getInstance().getString(R.string.voice_command_recognition_result);
            if (matchedPostsMap.size() > 0) {
                for (Map.Entry<String, ArrayList<PostModel>> commandPostsEntity : matchedPostsMap.entrySet()) {
                    if (commandPostsEntity != null && commandPostsEntity.getValue().size() != 0 && mostRecognizedPostsCountForCommand > commandPostsEntity.getValue().size()) {
                        mostRecognizedPostsCountForCommand = commandPostsEntity.getValue().size();
                        result = commandPostsEntity.getValue();
                        mostMatchingCommand = commandPostsEntity.getKey();
                    }
                }
            }

            // Earlier recognition results are cleared before any new ones are stored.
            SpeechToTextUtil.getInstance().clearRecognitionResults();

            // Several matches go to the speech helper for the user to pick from, labeled with the
            // winning command. A single match is opened directly through onItemClick with position
            // 0.
            if (result.size() > 1) {
                SpeechToTextUtil.getInstance().setRecognizedPosts(result);
                if (listener != null) {
                    listener.setPodcastsResult(mostMatchingCommand);
                }
            } else if (result.size() > 0) {
                listener.onItemClick(result.get(0), null, 0);
            } else {
                // With no full match, the near matches collected above are offered under a generic
                // label; if there are none either, a toast shows the bad-request message.
                if (mostSuitableCommandPosts.size() > 0) {
                    SpeechToTextUtil.getInstance().setRecognizedPosts(mostSuitableCommandPosts);
                    if (listener != null) {
                        listener.setPodcastsResult(LocaleUtils.getInstance().getString(R.string.voice_command_most_suitable_result));
                    }
                } else {
                    listener.showToast(LocaleUtils.getInstance().getString(R.string.voice_command_bad_request));
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VideosHolder holder, int position) {
        holder.onBindView(_sortedVideos.get(position));
    }

    @Override
    public void onUpdated(PostsModel model) {
        setVideos(model);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VideosHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideosHolder(getView(), listener);
    }

    /**
     * A null model leaves the current data untouched. Otherwise the shown list becomes a shallow
     * copy, so filtering never alters the model's own list.
     */
    void setVideos(PostsModel model) {
        if (model != null) {
            this._videos = model;
            this._sortedVideos = (ArrayList<PostModel>) model.getPosts().clone();
        }
    }

    public interface OnPostClickListener {
        void postClicked(PostModel model, View viewFromSearch);

        void showToast(String message);

        void setPodcastsResult(String command);
    }
}
