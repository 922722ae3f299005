/*
 * Turns Android soft-keyboard input into X server key presses, and adds chat and saved-login
 * helpers on top of that path. attach builds three hidden overlay rows in the given FrameLayout:
 * an input bar, a chat compose row and an emote bar. It must run before show, hide or
 * showChatComposer, which use those views without null checks. Text typed in the input bar, chat
 * sent outside the game and saved credentials all reach enqueueChar or enqueueKey. These feed one
 * FIFO queue that pumpQueue drains on the main looper as timed press/release pairs. In-game chat
 * goes to the bridge receiver instead, and the open flag together with the compose row's
 * visibility decides whether the keyboard counts as shown.
 */
package com.caltania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltania.core.AppUtils;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;

import java.util.ArrayDeque;

/**
 * Skyblade Mobile Keyboard.
 *
 * Provides on-screen typing for the X server: an input bar whose EditText keeps a one-character
 * placeholder buffer and forwards typed text as queued X key events, a chat compose row with
 * channel prefixes and PM recall, an emote picker and a saved-login helper.
 */
public class SkybladeMobileKeyboard {
    /** Notified when the mobile keyboard opens or closes. */
    public interface OnVisibilityListener { void onVisibilityChanged(boolean visible); }
    /**
     * Called with true when either row is shown and with false from hide; while null, no one is
     * notified.
     */
    private OnVisibilityListener visibilityListener = null;
    /**
     * Limit in characters enforced by the compose field's LengthFilter, the whisper expansion and
     * the emote append; every chat send path truncates to this length.
     */
    private static final int MAX_CHAT_CHARS = 60;
    /**
     * Name of the SharedPreferences file that holds the keys user_id, user_pw and auto_enter; the
     * dialog's Clear button wipes the whole file.
     */
    private static final String PREF_LOGIN = "skyblade_saved_login_v1";

    // One placeholder character kept in the IME buffer so Backspace on an otherwise empty
    // field can still be detected.
    private static final String SENTINEL = " ";
    /**
     * Text that is actually inserted or sent for each emote. It is index-aligned with
     * CHAT_EMOTE_FACES, which only labels the button, so both arrays must keep the same length and
     * order.
     */
    private static final String[] CHAT_EMOTES = { "^_^", "^o^", "T_T", ">_<", "O_O", "-_-", "@_@", "*_*", "XD", "<3", "GG!", "ty!" };
    private static final String[] CHAT_EMOTE_FACES = { "😊 ^_^", "😄 ^o^", "😢 T_T", "😡 >_<", "😱 O_O", "😑 -_-", "😵 @_@", "✨ *_*", "😆 XD", "❤️ <3", "⚔️ GG!", "🙏 ty!" };
    /**
     * Channel button labels, index-aligned with CHAT_CH_PREFIX; index 0 has an empty prefix, so
     * messages on that channel go out unchanged.
     */
    private static final String[] CHAT_CH_LABELS = { "ALL", "!SHOUT", "#PARTY", "@SECT" };
    private static final String[] CHAT_CH_PREFIX = { "", "!", "#", "@" };

    private final XServerDisplayActivity activity;
    private final XServer xServer;
    /**
     * All view changes and queue pumping are posted to this main-looper handler, so show, hide and
     * the enqueue methods may be called from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending key presses. Access is guarded by synchronizing on the deque itself, because
     * enqueueTask may run off the main thread while pumpQueue polls on it.
     */
    private final ArrayDeque<KeyTask> keyQueue = new ArrayDeque<>();

    private LinearLayout inputBar;
    private LinearLayout chatComposeBar;
    private EditText chatEditText;
    private Button btnChatChannel;
    private LinearLayout emoteBar;
    private Button btnEmoteCenter;
    private TextView lblCharCounter;
    private TextView lblMode;
    private EditText editText;
    private Button floatingKbBtn;

    /**
     * True while either the input bar or the compose row has been opened and not yet hidden; the
     * input field's watcher ignores edits while this is false.
     */
    private boolean open = false;
    /**
     * True while a pumpQueue chain is scheduled, so at most one chain drains the queue; it only
     * changes inside the keyQueue lock.
     */
    private boolean processingQueue = false;
    /**
     * Raised while the code itself rewrites editText, so the watcher does not forward the
     * placeholder as typed text.
     */
    private boolean internalUpdate = false;
    /**
     * Wall-clock time of the last show, used by onImeVisibilityChanged to ignore IME-hidden
     * reports that arrive right after opening.
     */
    private long lastShowMs = 0;
    private int chatChannelIdx = 0;
    private int emoteIdx = 0;
    private String lastWhisperTarget = "";
    /**
     * Re-entrancy guard for the whisper expansion, because its editable.replace fires the same
     * watcher again.
     */
    private boolean expandingWhisperRecall = false;
    private SkybladeMobileHudView hudViewRef = null;
    private SkybladeBridgeReceiver bridgeRef = null;

    public SkybladeMobileKeyboard(XServerDisplayActivity activity, XServer xServer) {
        this.activity = activity;
        this.xServer = xServer;
    }

    public void setHudView(SkybladeMobileHudView hudView) { this.hudViewRef = hudView; }
    /**
     * isInGame on this bridge decides the chat routing in show and sendQuickChat; while it is
     * null, chat always goes out as typed keys.
     */
    public void setBridgeReceiver(SkybladeBridgeReceiver bridge) { this.bridgeRef = bridge; }
    public void setOnVisibilityListener(OnVisibilityListener listener) { this.visibilityListener = listener; }

    /** Remember the last normal PM target so typing an apostrophe can expand it to /PM name . */
    public void setLastWhisperTarget(String name) {
        // A null or blank name is ignored, so the earlier target is kept; any stored value is
        // trimmed.
        if (name != null && !name.trim().isEmpty()) lastWhisperTarget = name.trim();
    }

    public String getLastWhisperTarget() { return lastWhisperTarget; }

    /**
     * The floating button is only created when showTopButton is true, and every later use of it
     * checks for null.
     */
    public void attach(FrameLayout root, boolean showTopButton) {
        if (showTopButton) {
            floatingKbBtn = new Button(activity);
            floatingKbBtn.setText("⌨ KB");
            floatingKbBtn.setTextColor(Color.parseColor("#F8FAFC"));
            floatingKbBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            floatingKbBtn.setTypeface(Typeface.DEFAULT_BOLD);
            floatingKbBtn.setAllCaps(false);
            floatingKbBtn.setMinWidth(0);
            floatingKbBtn.setMinimumWidth(0);
            floatingKbBtn.setMinHeight(0);
            floatingKbBtn.setMinimumHeight(0);
            floatingKbBtn.setPadding(dp(11), dp(6), dp(11), dp(6));
            floatingKbBtn.setBackground(roundedBox(Color.parseColor("#CC0B1222"), Color.parseColor("#CCF5C247"), 14, 1));
            floatingKbBtn.setFocusable(false);
            floatingKbBtn.setFocusableInTouchMode(false);
            // Toggles on the open flag, so tapping while the compose row is open (which also sets
            // open) calls hide.
            floatingKbBtn.setOnClickListener(v -> {
                if (open) hide();
                else show("Keyboard");
            });

            FrameLayout.LayoutParams kbBtnLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            kbBtnLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            kbBtnLp.setMargins(0, dp(8), 0, 0);
            root.addView(floatingKbBtn, kbBtnLp);
        }

        inputBar = new LinearLayout(activity);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setPadding(dp(8), dp(5), dp(8), dp(5));
        inputBar.setBackground(roundedBox(Color.parseColor("#F2141210"), Color.parseColor("#D4A45A"), 10, 1));
        inputBar.setVisibility(View.GONE);
        inputBar.setClickable(true);

        lblMode = new TextView(activity);
        lblMode.setText("Keyboard");
        lblMode.setTextColor(Color.parseColor("#E8C478"));
        lblMode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        lblMode.setTypeface(Typeface.DEFAULT_BOLD);
        lblMode.setPadding(dp(4), 0, dp(7), 0);
        inputBar.addView(lblMode);

        editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(Color.parseColor("#94A3B8"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        editText.setPadding(dp(9), dp(4), dp(9), dp(4));
        editText.setBackground(roundedBox(Color.parseColor("#FF0E0C0A"), Color.parseColor("#88A68446"), 6, 1));
        // The visible-password variation plus no-suggestions asks the IME for plain character
        // input without word suggestions, which fits the per-change forwarding below.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Seeds the field with the placeholder before the watcher is attached, so this first write
        // is never forwarded.
        resetSentinelFull();

        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                // Skips rewrites made by the code itself, and any edit that arrives while the
                // keyboard is closed.
                if (internalUpdate || !open) return;
                String current = editable.toString();
                if (current.isEmpty()) {
                    // Empty means the user has pressed Backspace past the single placeholder.
                    enqueueKey(XKeycode.KEY_BKSP);
                    // Puts the placeholder back, so the next Backspace empties the field again and
                    // is detected.
                    resetSentinelInPlace(editable);
                    return;
                }

                // Strip the placeholder and forward the remaining text as key events.
                if (current.equals(SENTINEL)) {
                    // Nothing new was typed, so nothing is sent; the cursor is moved back behind
                    // the placeholder so that new text lands after it.
                    ensureCursorAtEnd();
                    return;
                } else if (current.startsWith(SENTINEL)) {
                    // Example: typing a after the placeholder gives " a", and substring(1) leaves
                    // "a", sent as KEY_A. Typing a space gives "  ", which leaves " " and sends
                    // KEY_SPACE.
                    current = current.substring(1);
                } else if (current.endsWith(SENTINEL)) {
                    // Handles text inserted before the placeholder: "a " becomes "a". If the
                    // buffer was replaced and has no placeholder at either end, the whole text is
                    // sent.
                    current = current.substring(0, current.length() - 1);
                }

                // Newlines and tabs map to their keys. Other characters go through mapAsciiChar,
                // and those it cannot map are dropped.
                for (int i = 0; i < current.length(); i++) {
                    char c = current.charAt(i);
                    if (c == '\n' || c == '\r') enqueueKey(XKeycode.KEY_ENTER);
                    else if (c == '\t') enqueueKey(XKeycode.KEY_TAB);
                    else enqueueChar(c);
                }
                // Each handled edit ends by collapsing the buffer back to the placeholder alone,
                // so every change is seen as a fresh delta.
                resetSentinelInPlace(editable);
            }
        });

        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Any of these IME actions sends Enter to the X server and closes the bar after 80 ms.
            // The delay does not wait for the queued key to be injected.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
                enqueueKey(XKeycode.KEY_ENTER);
                handler.postDelayed(this::hide, 80);
                return true;
            }
            return false;
        });

        editText.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled. Enter and Tab are consumed so the field never
            // receives them; other keys fall through to normal editing.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                enqueueKey(XKeycode.KEY_ENTER);
                handler.postDelayed(this::hide, 80);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                enqueueKey(XKeycode.KEY_TAB);
                return true;
            }
            return false;
        });

        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(dp(150), dp(34));
        editLp.setMargins(0, 0, dp(6), 0);
        inputBar.addView(editText, editLp);

        // Opens the saved-login dialog; showSavedLoginDialog closes the bar first.
        inputBar.addView(makeBarBtn("🔑 Saved", Color.parseColor("#2A2210"), Color.parseColor("#FDE047"), v -> showSavedLoginDialog()));
        inputBar.addView(makeBarBtn("TAB", Color.parseColor("#221E18"), Color.parseColor("#E8C478"), v -> enqueueKey(XKeycode.KEY_TAB)));
        inputBar.addView(makeBarBtn("⌫", Color.parseColor("#2A1E1E"), Color.parseColor("#F87171"), v -> enqueueKey(XKeycode.KEY_BKSP)));
        // Same path as the IME Done action: queue Enter, then hide after 80 ms.
        inputBar.addView(makeBarBtn("↵ OK", Color.parseColor("#1D2E22"), Color.parseColor("#86EFAC"), v -> {
            enqueueKey(XKeycode.KEY_ENTER);
            handler.postDelayed(this::hide, 80);
        }));
        inputBar.addView(makeBarBtn("✕", Color.parseColor("#26221E"), Color.parseColor("#CBD5E1"), v -> hide()));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        barLp.setMargins(dp(8), dp(6), dp(8), 0);
        root.addView(inputBar, barLp);

        // In-game chat compose row, opened by show("Chat") while in game.
        chatComposeBar = new LinearLayout(activity);
        chatComposeBar.setOrientation(LinearLayout.HORIZONTAL);
        chatComposeBar.setGravity(Gravity.CENTER_VERTICAL);
        chatComposeBar.setPadding(dp(8), dp(5), dp(8), dp(5));
        chatComposeBar.setBackground(roundedBox(Color.parseColor("#F5161412"), Color.parseColor("#D4A45A"), 6, 1));
        chatComposeBar.setVisibility(View.GONE);
        chatComposeBar.setClickable(true);

        // Cycles through the channels: from index 3, (3 + 1) % 4 = 0 returns to ALL. The index
        // persists across openings and is applied in submitChatCompose.
        btnChatChannel = makeBarBtn(CHAT_CH_LABELS[0], Color.parseColor("#261F17"), Color.parseColor("#F2CE82"), v -> {
            chatChannelIdx = (chatChannelIdx + 1) % CHAT_CH_LABELS.length;
            btnChatChannel.setText(CHAT_CH_LABELS[chatChannelIdx]);
        });
        chatComposeBar.addView(btnChatChannel);

        chatEditText = new EditText(activity);
        chatEditText.setSingleLine(true);
        chatEditText.setHint("Chat (!shout #party @sect /PM 'recall)...");
        chatEditText.setTextColor(Color.parseColor("#F8F2E4"));
        chatEditText.setHintTextColor(Color.parseColor("#8A7E6B"));
        chatEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        chatEditText.setPadding(dp(8), dp(4), dp(8), dp(4));
        chatEditText.setBackground(roundedBox(Color.parseColor("#FF0D0B09"), Color.parseColor("#88A68446"), 4, 1));
        // The filter rejects typing or pasting beyond MAX_CHAT_CHARS; the setText calls elsewhere
        // clip their text first.
        chatEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_CHAT_CHARS) });
        chatEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        chatEditText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                if (expandingWhisperRecall) return;
                String now = editable != null ? editable.toString() : "";
                // A lone apostrophe or quote expands to a reply to the last PM target.
                if (("'".equals(now) || "\"".equals(now)) && !lastWhisperTarget.isEmpty()) {
                    expandingWhisperRecall = true;
                    try {
                        String expanded = "/PM " + lastWhisperTarget + " ";
                        // Example: with a 56-character name, "/PM " + name + " " is 61 characters,
                        // which is over 60, so the lone quote is left in place.
                        if (expanded.length() <= MAX_CHAT_CHARS) {
                            editable.replace(0, editable.length(), expanded);
                            chatEditText.setSelection(editable.length());
                        }
                    } finally {
                        expandingWhisperRecall = false;
                    }
                }
                // Runs on every change, including after the expansion: "/PM Bob " shows 8/60.
                if (lblCharCounter != null) lblCharCounter.setText((editable != null ? editable.length() : 0) + "/" + MAX_CHAT_CHARS);
            }
        });
        // Send and Done on the IME both submit through submitChatCompose, which also closes the
        // row.
        chatEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                submitChatCompose();
                return true;
            }
            return false;
        });
        // A hardware Enter key-down submits too and is consumed, so no newline reaches the
        // single-line field.
        chatEditText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                submitChatCompose();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams composeLp = new LinearLayout.LayoutParams(dp(196), dp(34));
        composeLp.setMargins(dp(5), 0, dp(4), 0);
        chatComposeBar.addView(chatEditText, composeLp);

        lblCharCounter = new TextView(activity);
        lblCharCounter.setText("0/" + MAX_CHAT_CHARS);
        lblCharCounter.setTextColor(Color.parseColor("#A5967B"));
        lblCharCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        lblCharCounter.setPadding(dp(2), 0, dp(4), 0);
        chatComposeBar.addView(lblCharCounter);

        chatComposeBar.addView(makeBarBtn("Send", Color.parseColor("#3B2B14"), Color.parseColor("#FFE299"), v -> submitChatCompose()));
        chatComposeBar.addView(makeBarBtn("😊", Color.parseColor("#241E17"), Color.parseColor("#FDE047"), v -> toggleEmotePicker()));
        chatComposeBar.addView(makeBarBtn("✕", Color.parseColor("#2B1A18"), Color.parseColor("#FCA5A5"), v -> hide()));

        FrameLayout.LayoutParams composeRootLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        composeRootLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        composeRootLp.setMargins(dp(8), dp(6), dp(8), 0);
        root.addView(chatComposeBar, composeRootLp);

        emoteBar = new LinearLayout(activity);
        emoteBar.setOrientation(LinearLayout.HORIZONTAL);
        emoteBar.setGravity(Gravity.CENTER_VERTICAL);
        emoteBar.setPadding(dp(8), dp(5), dp(8), dp(5));
        emoteBar.setBackground(roundedBox(Color.parseColor("#F0161412"), Color.parseColor("#D4A45A"), 6, 1));
        emoteBar.setVisibility(View.GONE);
        emoteBar.setClickable(true);
        // Steps back with wraparound: from index 0, (0 - 1 + 12) % 12 = 11, the last emote.
        emoteBar.addView(makeBarBtn("<", Color.parseColor("#241F1A"), Color.parseColor("#E6C885"), v -> {
            emoteIdx = (emoteIdx - 1 + CHAT_EMOTES.length) % CHAT_EMOTES.length;
            btnEmoteCenter.setText(CHAT_EMOTE_FACES[emoteIdx]);
        }));
        btnEmoteCenter = makeBarBtn(CHAT_EMOTE_FACES[0], Color.parseColor("#382B17"), Color.parseColor("#FFE59E"), v -> {
            // Uses the plain emote text, not the emoji label shown on the button, and closes the
            // picker whichever branch follows.
            String emote = CHAT_EMOTES[emoteIdx];
            emoteBar.setVisibility(View.GONE);
            if (chatComposeBar != null && chatComposeBar.getVisibility() == View.VISIBLE && chatEditText != null) {
                String current = chatEditText.getText() != null ? chatEditText.getText().toString() : "";
                // Appends with a separating space. If the result would exceed MAX_CHAT_CHARS, the
                // field is left unchanged and the emote is dropped.
                String next = current.isEmpty() ? emote : current + " " + emote;
                if (next.length() <= MAX_CHAT_CHARS) {
                    chatEditText.setText(next);
                    chatEditText.setSelection(next.length());
                }
            } else {
                // With no compose row showing, the emote is sent at once through sendQuickChat.
                sendQuickChat(emote);
            }
        });
        emoteBar.addView(btnEmoteCenter);
        emoteBar.addView(makeBarBtn(">", Color.parseColor("#241F1A"), Color.parseColor("#E6C885"), v -> {
            // Steps forward with wraparound: from index 11, (11 + 1) % 12 = 0.
            emoteIdx = (emoteIdx + 1) % CHAT_EMOTES.length;
            btnEmoteCenter.setText(CHAT_EMOTE_FACES[emoteIdx]);
        }));
        emoteBar.addView(makeBarBtn("✕", Color.parseColor("#241B1A"), Color.parseColor("#CBD5E1"), v -> emoteBar.setVisibility(View.GONE)));
        FrameLayout.LayoutParams emoteLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emoteLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Pinned to the bottom edge, unlike the two input rows, which sit at the top.
        emoteLp.setMargins(0, 0, 0, dp(72));
        root.addView(emoteBar, emoteLp);
    }

    /**
     * Shows the picker at the last chosen index, since emoteIdx survives between openings.
     */
    public void toggleEmotePicker() {
        if (emoteBar == null) return;
        if (emoteBar.getVisibility() == View.VISIBLE) emoteBar.setVisibility(View.GONE);
        else {
            btnEmoteCenter.setText(CHAT_EMOTE_FACES[emoteIdx]);
            emoteBar.setVisibility(View.VISIBLE);
        }
    }

    public boolean isEmotePickerOpen() { return emoteBar != null && emoteBar.getVisibility() == View.VISIBLE; }
    /**
     * True when either the input bar or the compose row is showing; onImeVisibilityChanged relies
     * on this to close both.
     */
    public boolean isOpen() { return open || (chatComposeBar != null && chatComposeBar.getVisibility() == View.VISIBLE); }

    /** Opens the chat compose row, optionally prefilled with text clipped to MAX_CHAT_CHARS. */
    public void showChatComposer(String initial) {
        // Posted to the main looper. It does nothing once the activity is finishing or when attach
        // has not built the row.
        handler.post(() -> {
            if (activity.isFinishing() || chatComposeBar == null) return;
            inputBar.setVisibility(View.GONE);
            // open is set here as well, so hide and the floating button treat the compose row as
            // shown.
            open = true;
            lastShowMs = System.currentTimeMillis();
            chatComposeBar.setVisibility(View.VISIBLE);
            if (initial != null) {
                // Example: a 75-character initial string is cut to its first 60 characters, and
                // the cursor is placed at the end.
                String clipped = initial.length() > MAX_CHAT_CHARS ? initial.substring(0, MAX_CHAT_CHARS) : initial;
                chatEditText.setText(clipped);
                chatEditText.setSelection(clipped.length());
            } else {
                chatEditText.setText("");
            }
            if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);
            chatEditText.requestFocus();
            showImeOn(chatEditText);
            // Repeats the focus and IME request after 120 ms, but only if the row is still visible
            // by then.
            chatEditText.postDelayed(() -> {
                if (chatComposeBar != null && chatComposeBar.getVisibility() == View.VISIBLE) {
                    chatEditText.requestFocus();
                    showImeOn(chatEditText);
                }
            }, 120);
        });
    }

    /**
     * Hides the compose row and the emote picker without touching open, the floating button or the
     * IME; callers handle those.
     */
    private void hideChatComposer() {
        if (chatComposeBar != null) {
            chatComposeBar.setVisibility(View.GONE);
            chatEditText.clearFocus();
        }
        if (emoteBar != null) emoteBar.setVisibility(View.GONE);
    }

    /**
     * Sends the trimmed compose text and then always calls hide, so pressing Send on an empty
     * field just closes the row.
     */
    private void submitChatCompose() {
        if (chatEditText == null) return;
        String msg = chatEditText.getText() != null ? chatEditText.getText().toString().trim() : "";
        if (!msg.isEmpty()) {
            // The match is case-insensitive. "/pm Bob hi" gives rest "Bob hi", split 3 and target
            // "Bob"; "/PM Bob" with no message has no space, so the stored target is unchanged.
            if (msg.regionMatches(true, 0, "/PM ", 0, 4)) {
                String rest = msg.substring(4).trim();
                int split = rest.indexOf(' ');
                if (split > 0) lastWhisperTarget = rest.substring(0, split).trim();
            } else {
                // The channel prefix applies only when the message has no prefix of its own: on
                // #PARTY, "hello" becomes "#hello", while "@guild" is kept as typed.
                String pfx = CHAT_CH_PREFIX[chatChannelIdx];
                if (!pfx.isEmpty() && !msg.startsWith("!") && !msg.startsWith("#") && !msg.startsWith("@") && !msg.startsWith("/")) msg = pfx + msg;
            }
            // Adding a prefix can push a full 60-character message to 61, so it is truncated again
            // here.
            if (msg.length() > MAX_CHAT_CHARS) msg = msg.substring(0, MAX_CHAT_CHARS);
            sendQuickChat(msg);
            chatEditText.setText("");
        }
        hide();
    }

    /**
     * "Chat" is routed to the compose row only while the bridge reports being in game. Otherwise,
     * including "Chat" outside the game, the input bar opens with the action as its label.
     */
    public void show(String action) {
        if ("Chat".equalsIgnoreCase(action) && bridgeRef != null && bridgeRef.isInGame()) {
            showChatComposer("");
            return;
        }
        handler.post(() -> {
            if (activity.isFinishing()) return;
            // The two rows are exclusive: opening the input bar closes the compose row and the
            // emote picker.
            hideChatComposer();
            boolean wasClosed = !open;
            open = true;
            lastShowMs = System.currentTimeMillis();
            if (action != null && !action.isEmpty()) lblMode.setText(action);
            // The placeholder is reset only on a fresh open, not when show is called again while
            // the bar is already open.
            if (wasClosed) resetSentinelFull();
            inputBar.setVisibility(View.VISIBLE);
            if (floatingKbBtn != null) {
                floatingKbBtn.setBackground(roundedBox(Color.parseColor("#E6F5C247"), Color.parseColor("#FDE047"), 14, 1));
                floatingKbBtn.setTextColor(Color.parseColor("#0B0F19"));
            }

            if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);
            // Release pointer capture so it cannot keep focus away from the IME.
            try {
                View cf = activity.getCurrentFocus();
                if (cf != null && cf.hasPointerCapture()) {
                    cf.releasePointerCapture();
                }
            } catch (Throwable ignored) {}

            editText.requestFocus();
            ensureCursorAtEnd();
            showImeNow();

            // Re-focus and re-show the IME once more after a short delay.
            editText.postDelayed(() -> {
                if (open) {
                    editText.requestFocus();
                    ensureCursorAtEnd();
                    showImeNow();
                }
            }, 120);
        });
    }

    public void hide() {
        // Posted like show, so a hide called right after show runs after it. It returns early when
        // neither row is open, so extra calls do nothing.
        handler.post(() -> {
            // Read before hideChatComposer hides the row, because it decides which field's window
            // token is used to dismiss the IME.
            boolean composerWasOpen = chatComposeBar != null && chatComposeBar.getVisibility() == View.VISIBLE;
            if (!open && !composerWasOpen) return;
            open = false;
            inputBar.setVisibility(View.GONE);
            hideChatComposer();
            if (floatingKbBtn != null) {
                floatingKbBtn.setBackground(roundedBox(Color.parseColor("#CC0B1222"), Color.parseColor("#CCF5C247"), 14, 1));
                floatingKbBtn.setTextColor(Color.parseColor("#F8FAFC"));
            }
            if (visibilityListener != null) visibilityListener.onVisibilityChanged(false);
            try {
                View focused = composerWasOpen && chatEditText != null ? chatEditText : editText;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                // From API 30 the IME inset is also hidden through the WindowInsetsController;
                // exceptions from either path are ignored.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController controller = focused.getWindowInsetsController();
                    if (controller != null) controller.hide(WindowInsets.Type.ime());
                }
            } catch (Throwable ignored) {}
            editText.clearFocus();
            // Runs after the IME dismissal so that the system UI is hidden again through AppUtils.
            AppUtils.hideSystemUI(activity);
        });
    }

    /** Closes the keyboard when the IME goes away after the short grace period following show. */
    public void onImeVisibilityChanged(boolean imeVisible) {
        // Example: shown at time t, an IME-hidden report at t + 300 ms is ignored, while one at t
        // + 900 ms closes everything through hide.
        if (!imeVisible && isOpen() && System.currentTimeMillis() - lastShowMs > 600) hide();
    }

    private void showImeNow() { showImeOn(editText); }

    /**
     * Asks with SHOW_IMPLICIT and, from API 30, through the insets controller. Failures are
     * swallowed, so a refused request leaves the bar open without an IME.
     */
    private void showImeOn(View target) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = target.getWindowInsetsController();
                if (controller != null) controller.show(WindowInsets.Type.ime());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the whole text through setText. internalUpdate keeps the watcher from treating the
     * write as input, and finally clears the flag even if setText throws.
     */
    private void resetSentinelFull() {
        internalUpdate = true;
        try {
            editText.setText(SENTINEL);
            editText.setSelection(SENTINEL.length());
        } finally {
            internalUpdate = false;
        }
    }

    /**
     * Same reset, but applied to the Editable passed to afterTextChanged during that callback; the
     * nested callback it triggers returns at the internalUpdate check.
     */
    private void resetSentinelInPlace(Editable editable) {
        internalUpdate = true;
        try {
            editable.replace(0, editable.length(), SENTINEL);
            ensureCursorAtEnd();
        } finally {
            internalUpdate = false;
        }
    }

    /**
     * Moves the selection only when it is not already at the end, and ignores any exception from
     * the field.
     */
    private void ensureCursorAtEnd() {
        try {
            int len = editText.getText() != null ? editText.getText().length() : 0;
            if (editText.getSelectionEnd() != len) editText.setSelection(len);
        } catch (Throwable ignored) {}
    }

    /**
     * Shared factory for bar buttons: fixed 34 dp height, 3 dp left margin, and zero minimum size
     * so the label alone sets the width.
     */
    Button makeBarBtn(String label, int bg, int fg, View.OnClickListener listener) {
        Button b = new Button(activity);
        b.setText(label);
        b.setTextColor(fg);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(9), dp(5), dp(9), dp(5));
        b.setBackground(roundedBox(bg, Color.parseColor("#66C9A55C"), 6, 1));
        // Keep toolbar buttons from taking focus away from the input field.
        b.setFocusable(false);
        b.setFocusableInTouchMode(false);
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        lp.setMargins(dp(3), 0, 0, 0);
        b.setLayoutParams(lp);
        return b;
    }


    // Text ending with a space opens the chat compose row so the user can finish typing;
    // otherwise the message goes through the Skyblade bridge when in game, or is typed
    // into the X server followed by Enter.
    public void sendQuickChat(String msg) {
        // A null or empty message does nothing.
        if (msg == null || msg.isEmpty()) return;
        if (msg.endsWith(" ")) {
            // Example: "/PM Bob " stores the target "Bob" and opens the composer prefilled with
            // "/PM Bob ", so the message can be typed after it.
            if (msg.regionMatches(true, 0, "/PM ", 0, 4)) {
                String pmTarget = msg.substring(4).trim();
                if (!pmTarget.isEmpty()) lastWhisperTarget = pmTarget;
            }
            showChatComposer(msg);
            return;
        }
        // Truncation happens before both send paths, so the bridge and the key queue never get
        // more than 60 characters.
        if (msg.length() > MAX_CHAT_CHARS) msg = msg.substring(0, MAX_CHAT_CHARS);
        if (bridgeRef != null && bridgeRef.isInGame()) {
            // In game, the text goes to the bridge instead of the key queue, and the HUD view is
            // redrawn.
            bridgeRef.sendChat(msg);
            if (hudViewRef != null) hudViewRef.invalidate();
            return;
        }
        // Outside the game, each character is typed through the queue, with unmappable ones
        // dropped, and the message is closed with Enter.
        for (int i = 0; i < msg.length(); i++) enqueueChar(msg.charAt(i));
        enqueueKey(XKeycode.KEY_ENTER);
    }

    public void showSavedLoginDialog() {
        // hide posts first, so on the same handler the bar is gone before the dialog is built.
        hide();
        handler.post(() -> {
            if (activity.isFinishing()) return;
            SharedPreferences prefs = activity.getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE);
            // Missing keys yield empty strings, so the boxes start blank when nothing was saved.
            String savedId = prefs.getString("user_id", "");
            String savedPw = prefs.getString("user_pw", "");

            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(18), dp(12), dp(18), dp(8));

            TextView tip = new TextView(activity);
            tip.setText("Stored privately on this phone only. Tap the Account ID box on the Skyblade Login screen first, then tap Save & Fill Now.");
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
            tip.setPadding(0, 0, 0, dp(8));
            box.addView(tip);

            EditText idBox = new EditText(activity);
            idBox.setHint("Account ID");
            idBox.setText(savedId);
            idBox.setSingleLine(true);
            idBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            box.addView(idBox);

            EditText pwBox = new EditText(activity);
            pwBox.setHint("Password (optional)");
            pwBox.setText(savedPw);
            pwBox.setSingleLine(true);
            pwBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            box.addView(pwBox);

            CheckBox enterBox = new CheckBox(activity);
            enterBox.setText("Press Enter automatically after filling");
            // Auto-enter starts checked when no choice has been saved.
            enterBox.setChecked(prefs.getBoolean("auto_enter", true));
            box.addView(enterBox);

            new AlertDialog.Builder(activity)
                    .setTitle("1-Tap Skyblade Login")
                    .setView(box)
                    .setPositiveButton("Save & Fill Now", (d, w) -> {
                        // The ID is trimmed, but the password is stored exactly as entered. Values
                        // are saved even when the ID is empty; filling only runs with a non-empty
                        // ID.
                        String id = idBox.getText().toString().trim();
                        String pw = pwBox.getText().toString();
                        boolean autoEnter = enterBox.isChecked();
                        prefs.edit().putString("user_id", id).putString("user_pw", pw).putBoolean("auto_enter", autoEnter).apply();
                        if (!id.isEmpty()) fillSavedCredentials(id, pw, autoEnter);
                    })
                    .setNeutralButton("Clear", (d, w) -> {
                        // Removes every key in PREF_LOGIN; the dialog's boxes keep their contents
                        // until the dialog closes.
                        prefs.edit().clear().apply();
                        Toast.makeText(activity, "Saved login cleared", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /**
     * Types the ID, then Tab to move to the next field, then the password and an optional Enter.
     * Enter is only sent when a password was given, and characters mapAsciiChar cannot map are
     * dropped.
     */
    private void fillSavedCredentials(String id, String pw, boolean autoEnter) {
        for (int i = 0; i < id.length(); i++) enqueueChar(id.charAt(i));
        enqueueKey(XKeycode.KEY_TAB);
        if (pw != null && !pw.isEmpty()) {
            for (int i = 0; i < pw.length(); i++) enqueueChar(pw.charAt(i));
            if (autoEnter) enqueueKey(XKeycode.KEY_ENTER);
        }
        Toast.makeText(activity, "Filling saved Skyblade login...", Toast.LENGTH_SHORT).show();
    }

    private void enqueueKey(XKeycode keycode) {
        // Named keys carry keysym 0 and no Shift.
        enqueueTask(new KeyTask(keycode, false, 0));
    }

    private void enqueueChar(char c) {
        KeyTask task = mapAsciiChar(c);
        // Characters without a mapping are skipped with no error.
        if (task != null) enqueueTask(task);
    }

    private void enqueueTask(KeyTask task) {
        synchronized (keyQueue) {
            keyQueue.addLast(task);
            // Only the first enqueue after the queue ran dry posts a pump; later ones just append
            // and are drained by the running chain.
            if (!processingQueue) {
                processingQueue = true;
                handler.post(this::pumpQueue);
            }
        }
    }

    /**
     * Drains one task per call: press (with Shift first when needed), release 25 ms later, then
     * schedule the next call 15 ms after that. Typing "Hi" therefore takes about 80 ms: Shift
     * down, H down, 25 ms, H up, Shift up, 15 ms, then the same for i.
     */
    private void pumpQueue() {
        KeyTask task;
        synchronized (keyQueue) {
            task = keyQueue.pollFirst();
            if (task == null) {
                // The flag is cleared inside the lock, so a concurrent enqueue either adds its
                // task before this poll or sees false afterwards and posts a new pump; no task is
                // left waiting.
                processingQueue = false;
                return;
            }
        }

        if (task.shift) xServer.injectKeyPress(XKeycode.KEY_SHIFT_L);
        // keysym is the character code for typed characters (65 for A) and 0 for named keys.
        xServer.injectKeyPress(task.keycode, task.keysym);
        handler.postDelayed(() -> {
            xServer.injectKeyRelease(task.keycode);
            if (task.shift) xServer.injectKeyRelease(XKeycode.KEY_SHIFT_L);
            handler.postDelayed(this::pumpQueue, 15);
        }, 25);
    }

    /**
     * Maps printable ASCII to a key plus a Shift flag on a US layout. It returns null for anything
     * else, including non-ASCII letters and emoji.
     */
    private static KeyTask mapAsciiChar(char c) {
        if (c >= 'a' && c <= 'z') return new KeyTask(letterKeycode(c), false, c);
        // Uppercase uses the lowercase key with Shift: 'G' (71) + 32 = 103 'g' gives KEY_G, while
        // the keysym stays 71.
        if (c >= 'A' && c <= 'Z') return new KeyTask(letterKeycode((char)(c + 32)), true, c);
        if (c >= '0' && c <= '9') return new KeyTask(digitKeycode(c), false, c);

        switch (c) {
            case ' ': return new KeyTask(XKeycode.KEY_SPACE, false, c);
            case '-': return new KeyTask(XKeycode.KEY_MINUS, false, c);
            case '_': return new KeyTask(XKeycode.KEY_MINUS, true, c);
            case '=': return new KeyTask(XKeycode.KEY_EQUAL, false, c);
            case '+': return new KeyTask(XKeycode.KEY_EQUAL, true, c);
            case '[': return new KeyTask(XKeycode.KEY_BRACKET_LEFT, false, c);
            case '{': return new KeyTask(XKeycode.KEY_BRACKET_LEFT, true, c);
            case ']': return new KeyTask(XKeycode.KEY_BRACKET_RIGHT, false, c);
            case '}': return new KeyTask(XKeycode.KEY_BRACKET_RIGHT, true, c);
            case '\\': return new KeyTask(XKeycode.KEY_BACKSLASH, false, c);
            case '|': return new KeyTask(XKeycode.KEY_BACKSLASH, true, c);
            case ';': return new KeyTask(XKeycode.KEY_SEMICOLON, false, c);
            case ':': return new KeyTask(XKeycode.KEY_SEMICOLON, true, c);
            case '\'': return new KeyTask(XKeycode.KEY_APOSTROPHE, false, c);
            case '"': return new KeyTask(XKeycode.KEY_APOSTROPHE, true, c);
            case '`': return new KeyTask(XKeycode.KEY_GRAVE, false, c);
            case '~': return new KeyTask(XKeycode.KEY_GRAVE, true, c);
            case ',': return new KeyTask(XKeycode.KEY_COMMA, false, c);
            case '<': return new KeyTask(XKeycode.KEY_COMMA, true, c);
            case '.': return new KeyTask(XKeycode.KEY_PERIOD, false, c);
            case '>': return new KeyTask(XKeycode.KEY_PERIOD, true, c);
            case '/': return new KeyTask(XKeycode.KEY_SLASH, false, c);
            case '?': return new KeyTask(XKeycode.KEY_SLASH, true, c);
            // Shifted symbols on the digit row, such as '!' as Shift+1 and ')' as Shift+0.
            case '!': return new KeyTask(XKeycode.KEY_1, true, c);
            case '@': return new KeyTask(XKeycode.KEY_2, true, c);
            case '#': return new KeyTask(XKeycode.KEY_3, true, c);
            case '$': return new KeyTask(XKeycode.KEY_4, true, c);
            case '%': return new KeyTask(XKeycode.KEY_5, true, c);
            case '^': return new KeyTask(XKeycode.KEY_6, true, c);
            case '&': return new KeyTask(XKeycode.KEY_7, true, c);
            case '*': return new KeyTask(XKeycode.KEY_8, true, c);
            case '(': return new KeyTask(XKeycode.KEY_9, true, c);
            case ')': return new KeyTask(XKeycode.KEY_0, true, c);
            default: return null;
        }
    }

    /**
     * mapAsciiChar only passes 'a' to 'z' here, so the default branch is not reached through it.
     */
    private static XKeycode letterKeycode(char c) {
        switch (c) {
            case 'a': return XKeycode.KEY_A; case 'b': return XKeycode.KEY_B; case 'c': return XKeycode.KEY_C; case 'd': return XKeycode.KEY_D;
            case 'e': return XKeycode.KEY_E; case 'f': return XKeycode.KEY_F; case 'g': return XKeycode.KEY_G; case 'h': return XKeycode.KEY_H;
            case 'i': return XKeycode.KEY_I; case 'j': return XKeycode.KEY_J; case 'k': return XKeycode.KEY_K; case 'l': return XKeycode.KEY_L;
            case 'm': return XKeycode.KEY_M; case 'n': return XKeycode.KEY_N; case 'o': return XKeycode.KEY_O; case 'p': return XKeycode.KEY_P;
            case 'q': return XKeycode.KEY_Q; case 'r': return XKeycode.KEY_R; case 's': return XKeycode.KEY_S; case 't': return XKeycode.KEY_T;
            case 'u': return XKeycode.KEY_U; case 'v': return XKeycode.KEY_V; case 'w': return XKeycode.KEY_W; case 'x': return XKeycode.KEY_X;
            case 'y': return XKeycode.KEY_Y; case 'z': return XKeycode.KEY_Z; default: return XKeycode.KEY_SPACE;
        }
    }

    /**
     * mapAsciiChar only passes '0' to '9' here, so the default branch is not reached through it.
     */
    private static XKeycode digitKeycode(char c) {
        switch (c) {
            case '0': return XKeycode.KEY_0; case '1': return XKeycode.KEY_1; case '2': return XKeycode.KEY_2; case '3': return XKeycode.KEY_3; case '4': return XKeycode.KEY_4;
            case '5': return XKeycode.KEY_5; case '6': return XKeycode.KEY_6; case '7': return XKeycode.KEY_7; case '8': return XKeycode.KEY_8; case '9': return XKeycode.KEY_9;
            default: return XKeycode.KEY_0;
        }
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(11) = 30.25 becomes 30.
     */
    int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * Corner radius and stroke width are both given in dp; a stroke is drawn only when strokeDp is
     * above zero.
     */
    GradientDrawable roundedBox(int fill, int stroke, int radiusDp, int strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) d.setStroke(dp(strokeDp), stroke);
        return d;
    }

    /**
     * One queued key: the X keycode, whether Shift wraps it, and the keysym passed on press.
     */
    private static class KeyTask {
        final XKeycode keycode;
        final boolean shift;
        final int keysym;
        KeyTask(XKeycode keycode, boolean shift, int keysym) {
            this.keycode = keycode;
            this.shift = shift;
            this.keysym = keysym;
        }
    }
}
