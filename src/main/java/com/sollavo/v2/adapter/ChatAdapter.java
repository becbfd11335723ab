package com.sollavo.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.sollavo.v2.common.ChatMessage;
import com.nobexinc.v2.rc.R;

import java.util.Date;

/**
 * The messages of the chat room, oldest first, each with its sender, text and time. The sender's
 * avatar shows beside the last message of a run by the same sender, so a new message rebinds the
 * one before it.
 */
public class ChatAdapter extends FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.MessageViewHolder> {

    public ChatAdapter(@NonNull FirebaseRecyclerOptions<ChatMessage> options) {
        super(options);
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_chat, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull ChatMessage message) {
        Context context = holder.itemView.getContext();
        holder.userName.setText(message.getUserName());
        holder.text.setText(message.getText());
        holder.time.setText(DateFormat.getTimeFormat(context).format(new Date(message.getTime())));

        // The avatar is the name of a drawable; an unknown or missing one shows the default avatar.
        int avatarId = TextUtils.isEmpty(message.getAvatar()) ? 0
                : context.getResources().getIdentifier(message.getAvatar(), "drawable", context.getPackageName());
        holder.avatar.setImageResource(avatarId != 0 ? avatarId : R.drawable.default_avatar);

        ChatMessage next = position + 1 < getItemCount() ? getItem(position + 1) : null;
        boolean lastOfRun = next == null || !TextUtils.equals(next.getUserName(), message.getUserName());
        holder.avatar.setVisibility(lastOfRun ? View.VISIBLE : View.INVISIBLE);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView userName;
        TextView text;
        TextView time;

        MessageViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.chat_message_avatar);
            userName = itemView.findViewById(R.id.chat_message_user);
            text = itemView.findViewById(R.id.chat_message_text);
            time = itemView.findViewById(R.id.chat_message_time);
        }
    }
}
