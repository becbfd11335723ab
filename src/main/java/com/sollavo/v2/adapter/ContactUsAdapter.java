/*
 * Turns a list of contact items into rows, each showing an icon and a caption. A tap on a row
 * passes that item's ContactType, not its position, to the listener given at construction, which
 * decides what happens next. The adapter keeps the caller's list itself, so the caller must notify
 * the adapter after changing that list.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.v2.models.mvp.GetInTouchModel;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

/**
 * The ways to contact the show, one row each with its icon and caption; a tap reports the row's
 * contact type.
 */
public class ContactUsAdapter extends RecyclerView.Adapter<ContactUsAdapter.ContactViewHolder> {

    private final LayoutInflater inflater;
    private final ArrayList<GetInTouchModel.ContactUsItem> items;
    private final ContactItemClickListener listener;

    public ContactUsAdapter(Context context, ArrayList<GetInTouchModel.ContactUsItem> items, ContactItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactViewHolder(inflater.inflate(R.layout.item_contact_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        // item is final so that the click listener captures this row's item. The listener is set
        // again at each bind, so a recycled row reports the item at its current position.
        final GetInTouchModel.ContactUsItem item = items.get(position);
        // getImageSource is used as a drawable resource id.
        holder.icon.setImageResource(item.getImageSource());
        holder.caption.setText(item.getCaption());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView caption;

        ContactViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.contact_item_icon);
            caption = itemView.findViewById(R.id.contact_item_caption);
        }
    }

    /**
     * Receives the contact type of the tapped row.
     */
    public interface ContactItemClickListener {
        void onItemClick(GetInTouchModel.ContactType id);
    }
}
