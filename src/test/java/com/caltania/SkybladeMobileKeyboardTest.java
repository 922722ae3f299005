/*
 * Robolectric tests that drive the activity's keyboard through its buttons, edit fields and
 * dialogs, then check the X key events, the saved-login preferences and the chat commands sent.
 * Each step marks the event log first and compares what follows; idle() runs after anything that
 * opens a dialog or composer, before its views are read.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SkybladeMobileKeyboardTest extends AppTestBase {

    private SkybladeMobileKeyboard kb() {
        return activity.getKeyboard();
    }

    private EditText edit(String name) {
        return field(kb(), name);
    }

    @Test
    public void inputBarTypesTextAsXKeysWithShiftAndNamedKeys() throws Exception {
        tap(rect("loginKbRect"));
        assertTrue(kb().isOpen());
        mark();
        edit("editText").getText().append("Hi!");
        // Each character becomes a press and release of its X key with the character code as
        // keysym, wrapped in left shift where needed: 'H' is 72, 'i' is 105 and '!' is shift plus
        // KEY_1 with 33.
        assertEquals(List.of("keydown KEY_SHIFT_L", "keydown KEY_H 72", "keyup KEY_H", "keyup KEY_SHIFT_L",
                "keydown KEY_I 105", "keyup KEY_I",
                "keydown KEY_SHIFT_L", "keydown KEY_1 33", "keyup KEY_1", "keyup KEY_SHIFT_L"), events());
        // Typed text is consumed, leaving only the one-space placeholder in the field.
        assertEquals(" ", edit("editText").getText().toString());

        mark();
        // Clearing deletes the placeholder, which counts as a backspace; then come the TAB and ⌫
        // buttons and a typed tab, giving four key pairs in that order.
        edit("editText").getText().clear();
        click("TAB");
        click("⌫");
        edit("editText").getText().append("\t");
        assertEquals("Backspace past the placeholder, the buttons and a typed tab",
                List.of("keydown KEY_BKSP", "keyup KEY_BKSP", "keydown KEY_TAB", "keyup KEY_TAB",
                        "keydown KEY_BKSP", "keyup KEY_BKSP", "keydown KEY_TAB", "keyup KEY_TAB"), events());

        mark();
        // OK sends Enter and closes the bar; ✕ below closes a reopened bar as well.
        click("↵ OK");
        assertEquals(List.of("keydown KEY_ENTER", "keyup KEY_ENTER"), events());
        assertFalse(kb().isOpen());
        tap(rect("loginKbRect"));
        click("✕");
        assertFalse(kb().isOpen());
    }

    @Test
    public void savedLoginSavesFillsAndClears() throws Exception {
        kb().showSavedLoginDialog();
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText[] boxes = new EditText[2];
        // The dialog's first two edit fields, in layout order, take the user id and the second
        // value.
        findEdits(dialog.getWindow().getDecorView(), boxes, new int[1]);
        boxes[0].setText("Ab");
        boxes[1].setText("x1");
        mark();
        // Confirming stores the user id and types both values, with TAB between them and ENTER
        // after; 'A' is shifted as 65 and digits are unshifted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        SharedPreferences p = prefs("skyblade_saved_login_v1");
        assertEquals("Ab", p.getString("user_id", ""));
        assertEquals(List.of("keydown KEY_SHIFT_L", "keydown KEY_A 65", "keyup KEY_A", "keyup KEY_SHIFT_L",
                "keydown KEY_B 98", "keyup KEY_B", "keydown KEY_TAB", "keyup KEY_TAB",
                "keydown KEY_X 120", "keyup KEY_X", "keydown KEY_1 49", "keyup KEY_1",
                "keydown KEY_ENTER", "keyup KEY_ENTER"), events());

        // Reopening the dialog and pressing the neutral button removes the stored user id.
        kb().showSavedLoginDialog();
        idle(10);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertFalse(p.contains("user_id"));
    }

    /**
     * Depth-first walk that fills out in view order; n is a one-slot counter shared through the
     * recursion, so once out is full later edit fields are skipped while every child is still
     * visited.
     */
    private static void findEdits(View v, EditText[] out, int[] n) {
        if (v instanceof EditText && n[0] < out.length) out[n[0]++] = (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findEdits(((ViewGroup) v).getChildAt(i), out, n);
        }
    }

    @Test
    public void chatComposerAddsChannelPrefixesAndRemembersWhisperTargets() throws Exception {
        enterGame();
        kb().show("Chat");
        idle(10);
        // ALL picks the channel whose '!' prefix shows in the first command below; the counter
        // reads 6 of 60 for 'hi all'.
        click("ALL");
        edit("chatEditText").setText("hi all");
        assertTrue(findText("6/60") != null);
        click("Send");
        kb().showChatComposer("");
        idle(10);
        edit("chatEditText").setText("#to party");
        click("Send");
        kb().showChatComposer("");
        idle(10);
        edit("chatEditText").setText("/PM Mira see you");
        click("Send");
        // Sending a /PM line remembers its target name.
        assertEquals("Mira", kb().getLastWhisperTarget());
        kb().showChatComposer("");
        idle(10);
        // A lone apostrophe expands to a /PM to the remembered target, trailing space included.
        edit("chatEditText").setText("'");
        assertEquals("/PM Mira ", edit("chatEditText").getText().toString());
        kb().toggleEmotePicker();
        // '>' pages the emote picker; the chosen emote appends ' ^o^' after the existing space,
        // hence the double space.
        click(">");
        click("😄 ^o^");
        assertEquals("/PM Mira  ^o^", edit("chatEditText").getText().toString());
        assertEquals(List.of("CHAT|!hi all", "CHAT|#to party", "CHAT|/PM Mira see you"), commands());
    }

    @Test
    public void outsideTheGameChatIsTypedIntoX() throws Exception {
        // Without enterGame the quick chat is typed as keys and then ENTER, with 111 and 107 as
        // the keysyms.
        kb().sendQuickChat("ok");
        assertEquals(List.of("keydown KEY_O 111", "keyup KEY_O", "keydown KEY_K 107", "keyup KEY_K",
                "keydown KEY_ENTER", "keyup KEY_ENTER"), events());
        kb().sendQuickChat("/PM Kang ");
        idle(10);
        assertEquals("Kang", kb().getLastWhisperTarget());
        assertEquals("/PM Kang ", edit("chatEditText").getText().toString());
    }

    @Test
    public void openKeyboardHidesTheLoginPillAndTheImeGoingAwayClosesIt() throws Exception {
        tap(rect("loginKbRect"));
        // Opening the bar hides the HUD's login pill, so a tap on its settings rectangle opens
        // nothing.
        assertTrue(field(hud, "temporarilyHiddenForKb"));
        tap(rect("loginCfgRect"));
        assertNull("the hidden pill takes no taps", findText("Settings"));
        // An IME-hidden report right after opening is ignored; the same report 650 ms later closes
        // the bar and shows the pill again.
        kb().onImeVisibilityChanged(false);
        idle(10);
        assertTrue("ignored right after opening", kb().isOpen());
        Thread.sleep(650);
        kb().onImeVisibilityChanged(false);
        idle(10);
        assertFalse(kb().isOpen());
        assertFalse(field(hud, "temporarilyHiddenForKb"));
    }
}
