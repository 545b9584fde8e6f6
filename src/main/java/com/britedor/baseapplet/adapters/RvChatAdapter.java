/*
 * Keeps a RecyclerView chat transcript and, while the screen is not resumed, mirrors new messages
 * into a system notification. The three add methods append a ChatMessage to chatList. When
 * applet.resumed is true they do it on the UI thread, announce the insertion and scroll to the
 * end; otherwise they append directly and call notifyChat. getItemViewType passes each message's
 * type code to onCreateViewHolder, which inflates one of three layouts, and onBindViewHolder fills
 * it, reading the tech icon from applet.gatewayConn.chatProcessor for received messages. The name
 * given to setClient is stamped onto every message that addMessage creates afterwards.
 */
package com.britedor.baseapplet.adapters;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.R;
import com.britedor.utils.BALog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RvChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes stored in each ChatMessage. getItemViewType returns them unchanged, so
     * RecyclerView keeps a separate holder pool for each code, even where two codes share one
     * layout.
     */
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_RECEIVE = 2;
    public static final int TYPE_SEND = 3;
    public static final int TYPE_RECEIVE_PEER = 4;
    public static final int TYPE_COLORED_MESSAGE = 5;

    /**
     * Index in this list equals adapter position, so any other change to it must be paired with a
     * matching notify call to keep the RecyclerView in step.
     */
    public List<ChatMessage> chatList = new ArrayList<>();
    private final RecyclerView rvChat;
    private final Applet applet;

    /**
     * Nick attached to messages created by addMessage; it is null until setClient is called.
     */
    private String client;
    /**
     * Built lazily the first time notifyChat runs on Android O or later, then reused for later
     * notifications.
     */
    private NotificationChannel mChannel;
    /**
     * Rolling buffer of the latest notification lines. The initial capacity of 5 only sizes the
     * list; notifyChat enforces the five-line bound.
     */
    public ArrayList<String> notificationMessage;

    public RvChatAdapter(Applet applet, RecyclerView rv) {
        this.applet = applet;
        this.rvChat = rv;
        notificationMessage = new ArrayList<>(5);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Plain and colored messages share a layout but have distinct view types, so a holder
        // whose text color was changed for a colored message is never rebound to a plain one.
        if (viewType == TYPE_MESSAGE || viewType == TYPE_COLORED_MESSAGE) {
            return new ViewHolderMessage(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rv_chat_message,
                    parent,
                    false
            ));
        } else if (viewType == TYPE_RECEIVE) {
            return new ViewHolderMessageReceive(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rv_chat_message_receive,
                    parent,
                    false
            ));
        } else if (viewType == TYPE_SEND) {
            return new ViewHolderMessageSend(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rv_chat_message_send,
                    parent,
                    false
            ));
        } else if (viewType == TYPE_RECEIVE_PEER) {
            // Peer messages reuse the receive layout and holder; the separate code lets
            // addPeerMessage tag them apart from TYPE_RECEIVE.
            return new ViewHolderMessageReceive(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rv_chat_message_receive,
                    parent,
                    false
            ));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder receives this code and onBindViewHolder checks the same field later,
        // which is what makes the holder casts there valid.
        return chatList.get(position).type;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage chatMessage = chatList.get(position);
        if (chatMessage.type == TYPE_MESSAGE) {
            // The cast holds because this holder was inflated for the same type code this message
            // reports.
            ViewHolderMessage viewHolderMessage = (ViewHolderMessage) holder;
            viewHolderMessage.tvMessage.setText(chatMessage.msg);
            viewHolderMessage.tvTimestamp.setText(chatMessage.time);
        } else if (chatMessage.type == TYPE_COLORED_MESSAGE) {
            ViewHolderMessage viewHolderMessage = (ViewHolderMessage) holder;
            viewHolderMessage.tvMessage.setText(chatMessage.msg);
            // color is an ARGB int. Messages built without a color keep 0, which is fully
            // transparent, so only messages added through the color overload should carry
            // TYPE_COLORED_MESSAGE.
            viewHolderMessage.tvMessage.setTextColor(chatMessage.color);
            viewHolderMessage.tvTimestamp.setText(chatMessage.time);
        } else if (chatMessage.type == TYPE_RECEIVE) {
            ViewHolderMessageReceive viewHolderMessage = (ViewHolderMessageReceive) holder;
            viewHolderMessage.tvMessage.setText(chatMessage.msg);
            viewHolderMessage.tvTimestamp.setText(chatMessage.time);
            // The icon is read at bind time rather than stored per message, so rebinding an older
            // row after techIcon changes shows the current icon. GONE collapses its space when
            // there is none.
            if (applet.gatewayConn.chatProcessor.techIcon != null) {
                viewHolderMessage.ivTech.setImageDrawable(applet.gatewayConn.chatProcessor.techIcon);
                viewHolderMessage.ivTech.setVisibility(View.VISIBLE);
            } else {
                viewHolderMessage.ivTech.setVisibility(View.GONE);
            }

        } else if (chatMessage.type == TYPE_SEND) {
            ViewHolderMessageSend viewHolderMessage = (ViewHolderMessageSend) holder;
            viewHolderMessage.tvMessage.setText(chatMessage.msg);
            viewHolderMessage.tvTimestamp.setText(chatMessage.time);
        } else if (chatMessage.type == TYPE_RECEIVE_PEER) {
            ViewHolderMessageReceive viewHolderMessage = (ViewHolderMessageReceive) holder;
            viewHolderMessage.tvMessage.setText(chatMessage.msg);
            viewHolderMessage.tvTimestamp.setText(chatMessage.time);
            if (applet.gatewayConn.chatProcessor.techIcon != null) {
                viewHolderMessage.ivTech.setImageDrawable(applet.gatewayConn.chatProcessor.techIcon);
                viewHolderMessage.ivTech.setVisibility(View.VISIBLE);
            } else {
                viewHolderMessage.ivTech.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    public void setClient(String client) {
        this.client = client;
    }

    /**
     * Foreground messages go straight to the visible list; background ones are also stored but
     * surface as a notification instead.
     */
    public void addMessage(final String msg, final int type) {
        if (applet.resumed) {
            // The list change and its notify call run together inside one UI-thread runnable, so
            // the adapter never sees a size that does not match what it was told.
            applet.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatList.add(new ChatMessage(msg, client, type));
                    // Position is taken after the add. With three messages already present, the
                    // new one lands at index 3 = size 4 - 1.
                    notifyItemInserted(chatList.size() - 1);
                    if (rvChat != null) {
                        rvChat.scrollToPosition(chatList.size() - 1);
                    }
                }
            });
        } else {
            // This path appends on the calling thread and sends no adapter notification, then
            // raises the system notification with the raw text.
            chatList.add(new ChatMessage(msg, client, type));
            notifyChat(msg);
        }
    }

    /**
     * Same flow as the two-argument overload, but it stores a text color for TYPE_COLORED_MESSAGE
     * rows.
     */
    public void addMessage(final String msg, final int type, final int color) {
        if (applet.resumed) {
            applet.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatList.add(new ChatMessage(msg, client, type, color));
                    notifyItemInserted(chatList.size() - 1);
                    if (rvChat != null) {
                        rvChat.scrollToPosition(chatList.size() - 1);
                    }
                }
            });
        } else {
            chatList.add(new ChatMessage(msg, client, type, color));
            notifyChat(msg);
        }
    }

    public String getClient() {
        return client;
    }

    /**
     * The nick comes from the caller rather than from client, and the type is always
     * TYPE_RECEIVE_PEER.
     */
    public void addPeerMessage(final String msg, final String nick) {
        if (applet.resumed) {
            applet.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatList.add(new ChatMessage(msg, nick, TYPE_RECEIVE_PEER));
                    notifyItemInserted(chatList.size() - 1);
                    if (rvChat != null) {
                        rvChat.scrollToPosition(chatList.size() - 1);
                    }
                }
            });
        } else {
            chatList.add(new ChatMessage(msg, nick, TYPE_RECEIVE_PEER));
            // The sender's nick prefixes the notification line, e.g. nick "tech" and msg "hi" give
            // "tech: hi".
            notifyChat(nick + ": " + msg);
        }
    }

    private class ViewHolderMessage extends RecyclerView.ViewHolder {
        private final TextView tvMessage, tvTimestamp;

        public ViewHolderMessage(@NonNull View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
        }
    }

    private class ViewHolderMessageReceive extends RecyclerView.ViewHolder {
        private final TextView tvMessage, tvTimestamp;
        private final RelativeLayout rlBuuble;
        private final ImageView ivTech;

        public ViewHolderMessageReceive(@NonNull View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
            rlBuuble = itemView.findViewById(R.id.rlBubble);
            ivTech = itemView.findViewById(R.id.ivTech);
        }
    }

    private class ViewHolderMessageSend extends RecyclerView.ViewHolder {
        private final TextView tvMessage, tvTimestamp;

        public ViewHolderMessageSend(@NonNull View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
        }
    }

    /**
     * Its fields are private, but the enclosing adapter reads them directly because it is nested
     * in the same top-level class.
     */
    public static class ChatMessage {
        private String msg, nick, time;
        public int color;
        private final int type;

        public ChatMessage(String msg, String nick, int type) {
            this.msg = msg;
            this.type = type;
            this.nick = nick;
            // The timestamp is fixed when the message is created, not when it is displayed.
            this.time = getNow();
        }

        public ChatMessage(String msg, String nick, int type, int color) {
            this.msg = msg;
            this.type = type;
            this.nick = nick;
            this.time = getNow();
            this.color = color;
        }

        private String getNow() {
            // Uses a 24-hour format, so 9:05 PM becomes "21:05". A new formatter is built on each
            // call because SimpleDateFormat is not thread-safe and messages can be created off the
            // UI thread.
            SimpleDateFormat parser = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return parser.format(new Date());
        }
    }

    /**
     * Pushes the message into the five-line buffer and posts a single inbox-style notification
     * that opens Applet. Any exception is logged rather than thrown, so the message stays in
     * chatList even if the notification fails.
     */
    private void notifyChat(String msg) {
        try {
            NotificationManager notificationManager = (NotificationManager) applet.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "chat_channel";
                // The channel object is built once but registered on every call. Creating a
                // channel with an existing ID does not duplicate it.
                if (mChannel == null) {
                    mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "chat",
                            NotificationManager.IMPORTANCE_HIGH);
                }
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(mChannel);

            }

            // keep only the latest five lines for the inbox-style notification
            if (notificationMessage.size() == 5) {
                // Drops the oldest line first. After six messages m1..m6 the buffer holds m2..m6.
                notificationMessage.remove(0);
            }
            notificationMessage.add(msg);

            // Explicit intent back to Applet; the isChat extra marks that the launch came from a
            // chat notification.
            Intent intent = new Intent(applet, Applet.class);
            intent.putExtra("isChat", true);
            // SINGLE_TOP brings back the running session screen instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            int pendingIntentFlag;
            // FLAG_IMMUTABLE exists only from API 23, so older devices get UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across notifications and
            // refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(applet, 0, intent,
                    pendingIntentFlag);


            // Lines are added oldest first, so the newest message appears last in the expanded
            // view.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < notificationMessage.size(); i++) {
                inboxStyle.addLine(notificationMessage.get(i));
            }

            // The channel ID literal must match the one registered above, or the notification will
            // not post on Android O and later. PRIORITY_HIGH matters only on older devices, which
            // have no channels.
            Notification notification = new NotificationCompat.Builder(applet, "chat_channel")
                    .setSmallIcon(R.drawable.ic_message_white_24dp)
                    .setStyle(inboxStyle)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(applet.getString(R.string.app_name))
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .build();

            if (notificationManager != null) {
                // The fixed ID 1 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(1, notification);
            }
        } catch (Exception ex) {
            // Only the localized message is logged; the stack trace is not kept.
            BALog.WriteToLog("[RvChatAdapter] - notifyChat - Error: " + ex.getLocalizedMessage());
        }
    }

}
