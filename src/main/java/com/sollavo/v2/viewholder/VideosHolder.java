/*
 * Binds a post into row views that are looked up once in the constructor, and keeps the last bound
 * post so that a later click on the row reports that post together with the adapter position at
 * the time of the click.
 */
package com.sollavo.v2.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.PostModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.nobexinc.v2.rc.R;

/**
 * Holds a post row (VideoCellView): binds the post's image, title and subtitle, and reports a click
 * on the row with its post to the listener.
 */
public class VideosHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final SimpleDraweeView image;
    private final TextView title;
    private final TextView subtitle;
    private final GenericListAdapter.GenericListListener listener;
    private PostModel post;

    public VideosHolder(@NonNull View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        image = itemView.findViewById(R.id.videoCellImage);
        title = itemView.findViewById(R.id.videoCellTitle);
        subtitle = itemView.findViewById(R.id.videoCellSubtitle);
        itemView.setOnClickListener(this);
    }

    /**
     * Called on every bind, including reuse for a new row, so the stored post always matches what
     * the row shows.
     */
    public void onBindView(PostModel post) {
        this.post = post;
        title.setText(post.getTitle());
        subtitle.setText(post.getSubtitle());
        image.setImageURI(post.getImageUrl());
    }

    @Override
    public void onClick(View view) {
        // A click before the first bind, or with no listener, does nothing.
        if (listener != null && post != null) {
            listener.onItemClick(post, view, getAdapterPosition());
        }
    }
}
