/*
 * Binds a list of post and filter models to RecyclerView rows and passes row taps to a listener.
 * The adapter keeps its own copy of the models, and setItems and clearItems replace that copy and
 * redraw every row. Each holder records the position of the model it was last bound to. Its click
 * handler looks that model up again in the adapter's list, then calls both onItemClick methods on
 * the listener, first without the view and then with it.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.LocaleUtils;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The list adapter that the post, filter and show lists share: one row a model, with its image,
 * title and summary. The activity feed uses the small row, the other pages the large one.
 */
public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.ItemViewHolder> {

    /**
     * A tap on a row calls both onItemClick methods in turn, so work done in both of them runs
     * twice for one tap.
     */
    public interface GenericListListener {
        void onItemClick(Model model, int position);

        void onItemClick(Model model, View view, int position);

        void showToast(String text);

        void setPodcastsResult(String result);
    }

    private final LayoutInflater inflater;
    private final int itemLayoutId;
    private final GenericListListener listener;
    /**
     * Filled by copying elements, so the list passed in is not kept and later changes to it show
     * only after setItems.
     */
    private final ArrayList<Model> items = new ArrayList<>();

    public GenericListAdapter(Context context, PageModel.Type pageType, GenericListListener listener) {
        this(context, -1, null, pageType, listener);
    }

    /**
     * @param itemLayoutId the row layout, or -1 for the row of the page type
     * @param items        the first items, or null for none
     */
    public GenericListAdapter(Context context, int itemLayoutId, ArrayList<? extends Model> items, PageModel.Type pageType, GenericListListener listener) {
        this.inflater = LayoutInflater.from(context);
        // -1 picks the row by page type: ACTIVITY gets the small row, and any other type, or a
        // null one, gets the large row.
        if (itemLayoutId == -1) {
            itemLayoutId = pageType == PageModel.Type.ACTIVITY ? R.layout.generic_list_item_small : R.layout.generic_list_item_large;
        }
        this.itemLayoutId = itemLayoutId;
        this.listener = listener;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setItems(ArrayList<? extends Model> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(itemLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.onBindView(items.get(position), position);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SimpleDraweeView image;
        private final TextView title;
        private final TextView summary;
        /**
         * The position in this adapter's items, which differs from the list position when ads are
         * placed between the rows.
         */
        private int itemPosition;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.genericItemImage);
            title = itemView.findViewById(R.id.genericItemTitle);
            summary = itemView.findViewById(R.id.genericItemSummary);
            itemView.setOnClickListener(this);
        }

        /**
         * Only PostModel and FilterListModel fill the row; any other model leaves the title,
         * summary and image at null.
         */
        void onBindView(Model model, int position) {
            itemPosition = position;
            String titleText = null;
            String summaryText = null;
            String imageUrl = null;
            if (model instanceof PostModel) {
                PostModel post = (PostModel) model;
                titleText = post.getTitle();
                summaryText = post.getSummary();
                imageUrl = post.getImageUrl();
            } else if (model instanceof FilterListModel) {
                FilterListModel filter = (FilterListModel) model;
                titleText = filter.getFilterShowName();
                summaryText = filter.getDescription();
                imageUrl = filter.getImageUrl();
            }
            // Set on each bind so the text starts at the reading side: START in a left-to-right
            // locale, END in a right-to-left one.
            int gravity = LocaleUtils.getInstance().isRtlLocale() ? Gravity.END : Gravity.START;
            title.setGravity(gravity);
            summary.setGravity(gravity);
            title.setText(titleText);
            summary.setText(summaryText);
            // The summary is hidden only when null, so an empty string keeps it visible;
            // visibility is set both ways because a recycled row may still be GONE from an earlier
            // model.
            summary.setVisibility(summaryText == null ? View.GONE : View.VISIBLE);
            image.setImageURI(imageUrl);
        }

        @Override
        public void onClick(View view) {
            // The size check drops taps on a row still showing a model after the list was cleared
            // or shortened, where items.get would throw.
            if (listener == null || itemPosition >= items.size()) {
                return;
            }
            Model model = items.get(itemPosition);
            listener.onItemClick(model, itemPosition);
            listener.onItemClick(model, view, itemPosition);
        }
    }
}
