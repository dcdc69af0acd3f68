/*
 * Feeds a shared list of chat messages into a RecyclerView, choosing one of two row layouts by
 * each message's fromMe flag and rendering message text and sender name as HTML. The list is held
 * by reference, so a caller changes it and then calls notifyDataSetChanged to redraw.
 */
package app.taxi;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import solrato.iTaxi.R;

public class ChatAdapter  extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; every element must be a ChatMessage because getItemViewType
     * and onBindViewHolder cast each one.
     */
    public  List messages = null;
    public static class ChatViewHolder  extends RecyclerView.ViewHolder {
        public TextView  messageView=null;
        public TextView  userNameView=null;
        public TextView  timeView=null;
        public ChatViewHolder(View itemView) {
            super(itemView);
            messageView=(TextView)itemView.findViewById(R.id.singleMessage); ;
            userNameView=(TextView)itemView.findViewById(R.id.UserName);
            timeView=(TextView)itemView.findViewById(R.id.time_msg);
        }
    }

    public ChatAdapter(Context context, List msgs) {
        messages = msgs;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
    // View type 1 uses the left-hand layout, 2 the right-hand one
    @Override
    public int getItemViewType(int position) {
        if (((ChatMessage) messages.get(position)).fromMe) {
            return 1;
        }
        return 2;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Text and sender name go through Html.fromHtml, so any markup in them is rendered rather
        // than shown; senderRole is set as plain text.
        ChatMessage message = (ChatMessage) messages.get(position);
        ((ChatViewHolder) holder).messageView.setText(Html.fromHtml(message.text));
        ((ChatViewHolder) holder).userNameView.setText(Html.fromHtml(message.senderName));
        ((ChatViewHolder) holder).timeView.setText(message.senderRole);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // getItemViewType only returns 1 or 2, so one of the two branches below always sets
        // holder.
        ChatViewHolder holder = null;
        if (viewType == 1) {
            holder = new ChatViewHolder(ViewInflater.inflate(viewGroup, R.layout.item_chat_left, viewGroup, false));
        }
        if (viewType == 2) {
            holder = new ChatViewHolder(ViewInflater.inflate(viewGroup, R.layout.item_chat_right, viewGroup, false));
        }
        return holder;
    }



}
