/*
 * A search keyboard built in code with no layout file. The constructor adds a text line, one row
 * per KEY_ROWS string, and a row for space, delete and clear. Every key is a focusable TextView
 * that records itself as lastFocusedKey when focused. Each edit changes the shared StringBuilder
 * and calls onTextChanged, which mirrors the text and posts one search request to either the
 * VodFragment listener or LiveFragment. The handler restores focus to the last key on
 * MSG_REQUEST_FOCUS.
 */
package org.talvolio.android.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.auth.LiveFragment;
import app.auth.VodFragment;

import com.newbraz.p2p.R;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen search keyboard, built in code: a line with the typed text, the key rows of a PC
 * keyboard, and space, delete and clear. Every change is reported at once, to the VodFragment set
 * as listener (searchKeyword, MSG_SEARCH_RESULTS) or, without one, to the live screen
 * (LiveFragment.searchKeyboard, MSG_SEARCH_RESULT).
 */
public class PCKeyboardView extends LinearLayout {
    /**
     * Moves focus to the key focused last, or to the first key.
     */
    public static final int MSG_REQUEST_FOCUS = 1;
    /**
     * Same value as MSG_REQUEST_FOCUS, so either name triggers the focus move.
     */
    public static final int MSG_FOCUS_KEYBOARD = MSG_REQUEST_FOCUS;
    /**
     * Each string is one row and each character becomes one key, in order.
     */
    public static final String[] KEY_ROWS = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};

    /**
     * Receives the typed text; null sends it to LiveFragment.
     */
    public VodFragment listener;
    /**
     * The text lives here; textView only mirrors it.
     */
    public final StringBuilder text = new StringBuilder();
    public final TextView textView;
    /**
     * Kept in creation order, so keys.get(0) is the "1" key.
     */
    public final List<TextView> keys = new ArrayList<>();
    public View lastFocusedKey;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_REQUEST_FOCUS) {
                // Falls back to the first key when nothing has been focused since construction or
                // reset.
                View key = lastFocusedKey != null ? lastFocusedKey : keys.get(0);
                key.requestFocus();
                // Both calls are made so focus lands whether or not the view is in touch mode.
                key.requestFocusFromTouch();
            }
        }
    };
    /**
     * The same handler object under a second name.
     */
    public final Handler keyHandler = handler;

    public PCKeyboardView(Context context) {
        this(context, null);
    }

    public PCKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        textView = new TextView(context);
        textView.setHint(R.string.keyboard_hint);
        textView.setSingleLine(true);
        textView.setTextSize(20);
        textView.setTextColor(ContextCompat.getColor(context, R.color.live_item_text));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The text line takes one key's height, above the key rows.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight()));

        for (String rowKeys : KEY_ROWS) {
            LinearLayout row = addRow();
            for (final char c : rowKeys.toCharArray()) {
                addKey(row, String.valueOf(c), 1f, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Appends the character as labelled, uppercase.
                        text.append(c);
                        onTextChanged();
                    }
                });
            }
        }

        LinearLayout row = addRow();
        // Weight 2 against 1 and 1 makes space half of the bottom row.
        addKey(row, context.getString(R.string.keyboard_space), 2f, new OnClickListener() {
            @Override
            public void onClick(View v) {
                text.append(' ');
                onTextChanged();
            }
        });
        addKey(row, context.getString(R.string.keyboard_delete), 1f, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete on empty text neither changes nor reports anything.
                if (text.length() > 0) {
                    text.deleteCharAt(text.length() - 1);
                    onTextChanged();
                }
            }
        });
        addKey(row, context.getString(R.string.keyboard_clear), 1f, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear reports even when the text was already empty.
                text.setLength(0);
                onTextChanged();
            }
        });
    }

    /**
     * Empties the text and forgets the focused key, without reporting.
     */
    public void reset() {
        // Because reset does not report, the listener keeps the last keyword it received.
        text.setLength(0);
        textView.setText("");
        lastFocusedKey = null;
    }

    public void onTextChanged() {
        textView.setText(text);
        // Removing pending messages before sending folds fast typing into one search with the
        // latest keyword.
        if (listener != null) {
            listener.searchKeyword = text.toString();
            listener.handler.removeMessages(VodFragment.MSG_SEARCH_RESULTS);
            listener.handler.sendEmptyMessage(VodFragment.MSG_SEARCH_RESULTS);
        } else if (LiveFragment.handler != null) {
            LiveFragment.searchKeyboard = text.toString();
            LiveFragment.handler.removeMessages(LiveFragment.MSG_SEARCH_RESULT);
            LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_SEARCH_RESULT);
        }
    }

    private int keyHeight() {
        return getResources().getDimensionPixelSize(R.dimen.keyboard_key_height);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, keyHeight()));
        return row;
    }

    private void addKey(LinearLayout row, String label, float weight, OnClickListener click) {
        TextView key = new TextView(getContext());
        key.setText(label);
        key.setTextSize(18);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(ContextCompat.getColor(getContext(), R.color.live_item_text));
        key.setBackgroundResource(R.drawable.keyboard_key_bg);
        key.setFocusable(true);
        key.setClickable(true);
        key.setOnClickListener(click);
        key.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lastFocusedKey = v;
                }
            }
        });
        // Zero width plus a weight splits each row by weight. Example: ten number keys of weight 1
        // each get a tenth.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        // Margins are in pixels, not scaled by density.
        params.setMargins(2, 2, 2, 2);
        row.addView(key, params);
        // Registered so MSG_REQUEST_FOCUS has a key to fall back on.
        keys.add(key);
    }
}
