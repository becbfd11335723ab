/*
 * Shows a list of MenuItem entries in a RecyclerView, each row with a localized title and an icon,
 * and reports a tapped row's item to a BottomMenuListener. The constructor copies the items into
 * its own list, and onCreateViewHolder inflates one row layout per holder. onBindView stores the
 * bound item as the row's tag, and the click handler reads it back from there.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.nobexinc.v2.rc.R;

import java.util.ArrayList;

public class BottomSheetMenuAdapter extends RecyclerView.Adapter<BottomSheetMenuAdapter.MenuItemViewHolder> {

    private ArrayList<MenuItem> menuList;
    private LayoutInflater itemInflater;

    public interface BottomMenuListener {
        void BottomOptionItemSelected (MenuItem selectedItem);
    }

    private BottomMenuListener clickListener;

    public BottomSheetMenuAdapter(Context context, ArrayList<MenuItem> menuAlls, BottomMenuListener clickListener) {

        this.clickListener = clickListener;
        // Copies the items so later changes to the caller's list don't alter the adapter; a null
        // menuAlls throws here.
        menuList = new ArrayList<> ();
        menuList.addAll(menuAlls);
        itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemViewHolder holder, int position) {
        holder.onBindView(menuList.get(position));
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        view = itemInflater.inflate(R.layout.bottom_menu_item_layout, parent, false);

        return new MenuItemViewHolder(view);
    }

    class MenuItemViewHolder extends RecyclerView.ViewHolder{

        View itemView;


        MenuItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.itemView = itemView;
            // The handler is set once per holder but reads the item from the view tag, so it
            // reports whichever item was last bound to that row.
            this.itemView.setOnClickListener(view -> {
                // With a null listener, taps are ignored.
                if (clickListener != null){
                    clickListener.BottomOptionItemSelected((MenuItem) view.getTag());
                }
            });
        }

        void onBindView(MenuItem item){
            TextView title = itemView.findViewById(R.id.menuItemTitle);
            // The title is passed through LocaleUtils before display; both view lookups repeat on
            // every bind.
            title.setText(LocaleUtils.getInstance().getString(item.getTitle()));
            ImageView icon = itemView.findViewById(R.id.menuItemIcon);
            icon.setImageDrawable(item.getIcon());
            // The click handler depends on this tag, so a row tapped before it is bound would
            // report null.
            itemView.setTag(item);
        }

    }
}
