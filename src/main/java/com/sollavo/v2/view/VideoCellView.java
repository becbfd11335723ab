package com.sollavo.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nobexinc.v2.rc.R;

/**
 * A row of a post list: the post's image, title and subtitle (bound by VideosHolder).
 */
public class VideoCellView extends FrameLayout {

    public VideoCellView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_cell_view, this, true);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
