/*
 * Drives the chat screen; the retained fragment keeps one RvChatAdapter across views, so messages
 * and the peer's name survive re-creation of the layout. Outgoing text goes from the input field
 * through sendMessage to the adapter and to applet.gatewayConn.chatProcessor. The owning Applet
 * pushes incoming messages, typing status and input enable or disable calls through the public
 * methods. Typing state is shared between the text watcher on the UI thread and a Timer thread
 * that reports when typing stops. setApplet must run before the view is created, since most
 * methods use applet without a null check.
 */
package com.britedor.baseapplet;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britedor.baseapplet.adapters.RvChatAdapter;
import com.britedor.baseapplet.adapters.SlidingRelativeLayout;
import com.britedor.utils.BALog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that deals with the user interface of the online chat
 */
public class Chat extends Fragment {
    /**
     * Set through setApplet; onCreateView, onResume, setTheme, sendMessage and the timer all
     * dereference it.
     */
    private Applet applet;
    private SlidingRelativeLayout srlRoot;
    private View topSeparator, bottomSeparator;
    private ImageView ivThreeDot;
    private EditText etInput;
    private RecyclerView rvChat;
    private RvChatAdapter rvChatAdapter;
    private FloatingActionButton fabSendMessage;
    /**
     * The name is held until the adapter exists, and the flag makes the intro message appear once
     * per fragment instance, whether setPeerNickname or onCreateView adds it.
     */
    private String peerNickname;
    private boolean peerNicknameDisplayed;
    /**
     * Written by the text watcher and sendMessage on the UI thread and read by the timer thread;
     * isTyping makes "typing" go out once per burst of keys, and dtLastKeyPressed is the time in
     * ms of the latest edit.
     */
    private boolean isTyping; // This user
    private long dtLastKeyPressed;
    private Timer typingTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, and so its fields and adapter, across configuration changes;
        // onCreateView then runs again with a new layout, which is why the adapter is created only
        // when null.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.chat, container, false);
        srlRoot = view.findViewById(R.id.srlRoot);
        topSeparator = view.findViewById(R.id.topSeparator);
        bottomSeparator = view.findViewById(R.id.bottomSeparator);
        rvChat = view.findViewById(R.id.rvChat);
        ivThreeDot = view.findViewById(R.id.ivThreeDot);
        etInput = view.findViewById(R.id.etInput);
        fabSendMessage = view.findViewById(R.id.fabSendMessage);
        isTyping = false;
        fabSendMessage.hide();

        // The observer is registered with the adapter once; it scrolls the current view's list.
        if (rvChatAdapter == null) {
            rvChatAdapter = new RvChatAdapter(applet, rvChat);
            rvChatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    rvChat.scrollToPosition(rvChatAdapter.getItemCount() - 1);
                }
            });
        }
        // A fixed size lets RecyclerView skip relaying out the list itself when items are added.
        rvChat.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(applet);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the input
        // field.
        linearLayoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(linearLayoutManager);
        rvChat.setAdapter(rvChatAdapter);

        // send the tech name to the recycle view to display the correct peer name
        if (peerNickname != null && !peerNicknameDisplayed) {
            peerNicknameDisplayed = true;
            rvChatAdapter.setClient(peerNickname);
            rvChatAdapter.addMessage(getString(R.string.you_are_now_talking_to) + " " + peerNickname + ".", RvChatAdapter.TYPE_MESSAGE);
        }

        fabSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etInput.getText().length() > 0) {
                    sendMessage(etInput.getText().toString());
                }
            }
        });

        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (etInput.getText().length() > 0) {
                        sendMessage(etInput.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only a change from not typing to typing sends a notice; later keys just refresh
                // the timestamp that the timer checks.
                if (applet != null && applet.gatewayConn != null && applet.gatewayConn.chatProcessor != null) {
                    if (!isTyping) {
                        applet.gatewayConn.chatProcessor.sendIsTyping();
                        isTyping = true;
                    }
                    dtLastKeyPressed = System.currentTimeMillis();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Button visibility follows the text, so an empty field offers no send button.
                if (s.length() > 0) {
                    fabSendMessage.show();
                } else {
                    fabSendMessage.hide();
                }
            }
        });

        // A Send key press clicks the button, whose handler ignores empty input; the key is
        // consumed either way.
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    fabSendMessage.performClick();
                    return true;
                }
                return false;
            }
        });

        // Runs on a Timer thread every 1000 ms, starting after 1000 ms. With the last key at t=0,
        // the first tick past 2000 ms sends "not typing", so this happens within about 3 s. The
        // timer runs on while the view is gone, until the next view's timer replaces it or the
        // fragment is destroyed.
        if (typingTimer != null)
            typingTimer.cancel();
        typingTimer = new Timer();
        typingTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                if (isTyping && System.currentTimeMillis() - dtLastKeyPressed > 2000) {
                    isTyping = false;
                    applet.gatewayConn.chatProcessor.sendIsNotTyping();
                }
            }
        }, 1000, 1000);

        // The theme is applied here and again in onResume, so a change to the darkTheme setting
        // shows when the screen comes back.
        setTheme(applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (typingTimer != null)
            typingTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTheme(applet.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getBoolean("darkTheme", false));
        rvChatAdapter.notifyDataSetChanged();
        rvChat.scrollToPosition(rvChatAdapter.chatList.size() - 1);
        // Opening the chat dismisses the notification with id 1 and drops the messages queued for
        // it in the adapter.
        NotificationManager notificationManager = (NotificationManager) applet.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(1);
        rvChatAdapter.notificationMessage.clear();
    }

    /**
     * Does nothing when there is no chatProcessor, and the typed text stays in the input.
     * Otherwise the local echo is added with type 3, the input is cleared and "not typing" is
     * sent, so the next key sends "typing" again.
     */
    private void sendMessage(String message) {
        if (applet.gatewayConn.chatProcessor != null) {
            rvChatAdapter.addMessage(message, RvChatAdapter.TYPE_SEND);
            applet.gatewayConn.chatProcessor.sendMessage(message);
            etInput.setText("");
            applet.gatewayConn.chatProcessor.sendIsNotTyping();
            isTyping = false;
        }
    }

    public void setApplet(Applet activity) {
        applet = activity;
    }

    public void setPeerNickname(String nameOfTech) {
        BALog.WriteToLog("[Chat] setPeerNickname - " + nameOfTech);
        // The name also goes under techname in the crashCrusher preferences, which
        // App.handleUncaughtException reads into a crash report.
        peerNickname = nameOfTech;
        // Updates the tech name in CrashCrusher
        applet.getSharedPreferences("crashCrusher", Context.MODE_PRIVATE).edit().putString("techname", peerNickname).apply();

        // If the adapter does not exist yet, onCreateView adds the intro message later from
        // peerNickname.
        if (rvChatAdapter != null && nameOfTech != null && !peerNicknameDisplayed) {
            peerNicknameDisplayed = true;
            rvChatAdapter.setClient(peerNickname);
            rvChatAdapter.addMessage(getString(R.string.you_are_now_talking_to) + " " + nameOfTech + ".", RvChatAdapter.TYPE_MESSAGE);
        }
    }

    public void peerIsTyping() {
        // The formatted text only decides visibility in setStatus; what is shown is the animated
        // three-dot image.
        setStatus(String.format(applet.getString(R.string.chat_is_typing), rvChatAdapter.getClient()));
    }

    public void peerIsNotTyping() {
        setStatus("");
    }

    /**
     * These delegate to the adapter; TYPE_RECEIVE marks the peer's messages, while the overloads
     * below pass a caller-chosen type and extra.
     */
    public void addPeerMsg(String message) {
        rvChatAdapter.addMessage(message, RvChatAdapter.TYPE_RECEIVE);
    }

    public void addPeerMsgOfTech(String messageTech, String message) {
        rvChatAdapter.addPeerMessage(messageTech, message);
    }

    public void addMessage(String message, int type) {
        rvChatAdapter.addMessage(message, type);
    }

    public void addMessage(String message, int type, int extra) {
        rvChatAdapter.addMessage(message, type, extra);
    }

    private void setStatus(String newStatus) {
        // Updates made while the fragment is not visible are not applied; runOnUiThread lets
        // callers on other threads use this.
        if (isVisible()) {
            applet.runOnUiThread(() -> {
                // The image's drawable must implement Animatable, or this cast throws.
                Animatable animatable = (Animatable) ivThreeDot.getDrawable();
                if (newStatus.isEmpty()) {
                    ivThreeDot.setVisibility(View.INVISIBLE);
                    animatable.stop();
                }
                else {
                    ivThreeDot.setVisibility(View.VISIBLE);
                    animatable.start();
                }
            });
        }
    }

    /**
     * Runs on the UI thread and tolerates a view that was never created, leaving the chat
     * read-only with no send button.
     */
    public void cleanUpAndDie() {
        applet.runOnUiThread(() -> {
            if (etInput != null)
                etInput.setEnabled(false);
            if (fabSendMessage != null)
                fabSendMessage.hide();
        });
    }

    public void disableInput() {
        // etInput is null until the first onCreateView.
        if (etInput != null)
            applet.runOnUiThread(() -> etInput.setEnabled(false));
    }

    public void enableInput() {
        if (etInput != null)
            applet.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Button visibility is recomputed from the current text, since
                    // afterTextChanged fires only on edits.
                    etInput.setEnabled(true);
                    if (etInput.length() > 0) {
                        fabSendMessage.show();
                    } else {
                        fabSendMessage.hide();
                    }
                }
            });
    }

    /**
     * Dark uses a black background with white text, hint and bottom separator and shows the top
     * separator; light uses white with dark gray text and a light gray separator, and hides the
     * top separator.
     */
    public void setTheme(boolean isDarkTheme) {
        if (isDarkTheme) {
            srlRoot.setBackgroundColor(ContextCompat.getColor(applet, R.color.Black));
            bottomSeparator.setBackgroundColor(ContextCompat.getColor(applet, R.color.White));
            topSeparator.setVisibility(View.VISIBLE);
            etInput.setHintTextColor(ContextCompat.getColor(applet, R.color.White));
            etInput.setTextColor(ContextCompat.getColor(applet, R.color.White));
        } else {
            srlRoot.setBackgroundColor(ContextCompat.getColor(applet, R.color.White));
            bottomSeparator.setBackgroundColor(ContextCompat.getColor(applet, R.color.LightGray));
            topSeparator.setVisibility(View.GONE);
            etInput.setHintTextColor(ContextCompat.getColor(applet, R.color.DarkGray));
            etInput.setTextColor(ContextCompat.getColor(applet, R.color.DarkGray));
        }
    }
}
