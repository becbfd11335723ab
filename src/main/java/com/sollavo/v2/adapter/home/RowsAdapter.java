/*
 * Shows a list of title, subtitle and image rows in a RecyclerView and reports row taps and
 * remove-button taps by adapter position. setRows replaces the adapter's own copy of the rows and
 * redraws them all. Whether the remove button shows is fixed when the adapter is built. The click
 * handlers are attached once per holder, and only when a listener was given.
 */
package com.sollavo.v2.adapter.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The rows of the schedule, reminders and favourites tabs: an image, a title and a subtitle, and a
 * remove button when the rows can be removed.
 */
public class RowsAdapter extends RecyclerView.Adapter<RowsAdapter.RowViewHolder> {

    public interface RowsListener {
        void onRowClick(int position);

        void onRowRemove(int position);
    }

    /**
     * A plain value row whose fields the adapter reads directly when binding.
     */
    public static class Row {
        final String title;
        final String subtitle;
        final String imageUrl;

        public Row(String title, String subtitle, String imageUrl) {
            this.title = title;
            this.subtitle = subtitle;
            this.imageUrl = imageUrl;
        }
    }

    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Fixed for the adapter's life: every row shows the remove button, or none does.
     */
    private final boolean removable;
    private final RowsListener listener;

    /**
     * @param listener told of clicks and removals, or null for rows that do nothing
     */
    public RowsAdapter(boolean removable, RowsListener listener) {
        this.removable = removable;
        this.listener = listener;
    }

    public void setRows(ArrayList<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_home, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        Row row = rows.get(position);
        holder.title.setText(row.title);
        holder.subtitle.setText(row.subtitle);
        // Null hides the subtitle and the image, while an empty string keeps them shown;
        // visibility is set both ways because a recycled holder may carry the state of an earlier
        // row.
        holder.subtitle.setVisibility(row.subtitle == null ? View.GONE : View.VISIBLE);
        holder.image.setVisibility(row.imageUrl == null ? View.GONE : View.VISIBLE);
        holder.image.setImageURI(row.imageUrl);
        holder.remove.setVisibility(removable ? View.VISIBLE : View.GONE);
    }

    class RowViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;
        private final TextView title;
        private final TextView subtitle;
        private final View remove;

        RowViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.rowImage);
            title = itemView.findViewById(R.id.rowTitle);
            subtitle = itemView.findViewById(R.id.rowSubtitle);
            remove = itemView.findViewById(R.id.rowRemove);
            // Without a listener no click handlers are set, so neither the row nor its remove
            // button reacts.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION when the holder has no current
                        // position, such as during a pending data change; the check keeps that
                        // value from reaching the listener.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            listener.onRowClick(getAdapterPosition());
                        }
                    }
                });
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            listener.onRowRemove(getAdapterPosition());
                        }
                    }
                });
            }
        }
    }
}
