/*
 * Tests for the mobile HUD view, driven by touches at its rects, orbs and game coordinates. They
 * check drawn pixels, the login pill, top icons, minimap, bottom dock, belt, stances, chat dock,
 * the attack, skill and utility orbs, the joystick, viewport taps, the bag, belt and player menus,
 * and edit-mode layout. Results are read back as bridge command lines, X events, banners, saved
 * preferences and private HUD fields.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class SkybladeMobileHudViewTest extends AppTestBase {

    /**
     * A rough test for a red-dominant pixel, used to tell whether the attack orb was drawn at a
     * point.
     */
    private static boolean reddish(int c) {
        return Color.red(c) > 120 && Color.green(c) < 90 && Color.blue(c) < 90;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsTheInGameHudAndTheCompassCollapsedView() throws Exception {
        enterGame();
        float[] atk = orb("atk");
        // Samples 14 px above the orb's centre, so the pixel hits the red fill rather than the
        // word drawn on it.
        atk[1] -= 14;  // above the orb's word
        Bitmap full = drawHud();
        assertTrue(reddish(full.getPixel((int) atk[0], (int) atk[1])));
        RectF icon0 = this.<RectF[]>field(hud, "topIconRects")[0];
        // Samples 3 px below the icon's top edge, at its horizontal centre.
        int iconPx = full.getPixel((int) icon0.centerX(), (int) icon0.top + 3);
        assertTrue("Char icon drawn blue", Color.blue(iconPx) > 150);
        RectF slot2 = this.<RectF[]>field(hud, "beltSlotRects")[2];
        // Any nonzero alpha at the slot centre shows that a sprite was drawn there.
        assertTrue("red potion sprite in belt slot 3", Color.alpha(full.getPixel((int) slot2.centerX(), (int) slot2.centerY())) > 0);

        tap(rect("compassRect"));
        assertTrue(field(hud, "hudCollapsedByCompass"));
        Bitmap collapsed = drawHud();
        // Once the compass has collapsed the HUD, the same point is no longer red. A second
        // compass tap restores it.
        assertFalse(reddish(collapsed.getPixel((int) atk[0], (int) atk[1])));
        tap(rect("compassRect"));
        assertFalse(field(hud, "hudCollapsedByCompass"));
    }

    @Test
    public void loginPillOpensKeyboardSavedLoginAndSettings() throws Exception {
        // Before entering the game only the login pill is shown. Its three rects open the
        // keyboard, the saved logins dialog and settings.
        assertFalse(hud.isHudVisible());
        tap(rect("loginKbRect"));
        assertTrue(activity.getKeyboard().isOpen());
        activity.getKeyboard().hide();
        // The hide is followed by idling the main looper so that its posted work finishes before
        // the next tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        tap(rect("loginSavedRect"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        tap(rect("loginCfgRect"));
        assertNotNull(findText("Settings"));
    }

    @Test
    public void topIconsAndHeroClusterToggleTheirWindows() throws Exception {
        enterGame();
        RectF[] icons = field(hud, "topIconRects");
        tap(rect("heroClusterRect"));
        // The hero cluster and top icon 0 send the same window toggle. Icons 4, 6 and 7 send the
        // quest, guild and another window toggle, in that order.
        tap(icons[0]);
        tap(icons[4]);
        tap(icons[6]);
        tap(icons[7]);
        List<String> sent = commands();
        assertEquals(List.of("TOGGLE_WINDOW|4293853184", "TOGGLE_WINDOW|4293853184", "TOGGLE_QUEST",
                "TOGGLE_GUILD", "TOGGLE_WINDOW|4294836224"), sent);

        tap(icons[2]);
        assertNotNull(findText("Item Mall"));
        tap(icons[2]);
        assertEquals(null, findText("Item Mall"));

        // A 600 ms long press on icon 5 opens Settings and must send no command.
        longPress(icons[5].centerX(), icons[5].centerY(), 600);
        assertNotNull(findText("Settings"));
        assertTrue(commands().isEmpty());
    }

    @Test
    public void minimapMinimizesZoomsOpensGuideAndTogglesMap() throws Exception {
        enterGame();
        tap(rect("minimapZoomBtn"));
        // One zoom tap stores zoom index 2 in the HUD preferences.
        assertEquals(2, prefs(SkybladeMobileHudView.PREF_NAME).getInt("minimap_zoom_idx", -1));
        tap(rect("minimapNpcBtn"));
        assertNotNull(findText("NPC Guide"));
        click("Close");
        RectF map = rect("minimapRect");
        // A tap 10 px inside the minimap's left edge, away from its buttons, toggles the full map.
        tap(map.left + 10, map.centerY());
        assertEquals(List.of("TOGGLE_MAP"), commands());

        tap(rect("minimapMinBtn"));
        assertTrue(prefs(SkybladeMobileHudView.PREF_NAME).getBoolean("minimap_minimized", false));
        tap(rect("minimapMinBtn"));
        assertFalse(prefs(SkybladeMobileHudView.PREF_NAME).getBoolean("minimap_minimized", true));
    }

    @Test
    public void bottomDockOpensWindowsDrinksAndManagesTheBelt() throws Exception {
        enterGame();
        RectF[] belt = field(hud, "beltSlotRects");
        tap(rect("dockSkillTreeBtn"));
        tap(rect("dockMartialBtn"));
        tap(belt[2]);
        longPress(belt[3].centerX(), belt[3].centerY(), 500);
        // A tap on belt index 2 drinks it, and a 500 ms long press on index 3 returns it to the
        // bag. The banner names index 3 as F4, so belts are shown 1-based.
        assertEquals(List.of("TOGGLE_WINDOW|4294836224", "TOGGLE_WINDOW|4294311936", "USE_BELT|2", "BELT_TO_BAG|3"), commands());
        assertEquals("Returned Belt F4 item to Bag", banner());
        // Tapping empty slots moves the picker from one to another, and a repeat tap on the same
        // slot closes it.
        tap(belt[0]);
        assertEquals(0, (int) field(hud, "beltPickerTargetIdx"));
        tap(belt[1]);
        assertEquals("another empty slot moves the picker", 1, (int) field(hud, "beltPickerTargetIdx"));
        tap(belt[1]);
        assertEquals("a second tap closes it", -1, (int) field(hud, "beltPickerTargetIdx"));

        // With inGame forced off, drinking belt index 0 falls back to an F1 key press instead of a
        // command line.
        bridge.getState().inGame = false;
        mark();
        hud.drinkBeltIndex(0);
        assertTrue(events().contains("keydown KEY_F1"));
    }

    @Test
    public void stancesRunFlyWithTheWeightRuleAndSitWithCtrlP() throws Exception {
        enterGame();
        tap(rect("stanceRunRect"));
        tap(rect("stanceFlyRect"));
        assertEquals(List.of("RUN", "FLY"), commands());

        // At 92% weight the fly tap is refused with a banner. With stanceMask 2 the same tap sends
        // FLY again.
        state.put("weightPct", 92);
        sendState();
        tap(rect("stanceFlyRect"));
        assertTrue(commands().isEmpty());
        assertTrue(banner().startsWith("Too heavy to fly"));
        state.put("stanceMask", 2);
        sendState();
        tap(rect("stanceFlyRect"));
        assertEquals(List.of("FLY"), commands());

        mark();
        tap(rect("stanceSitRect"));
        // Sit is sent as Ctrl+P: Ctrl goes down first and comes up last.
        assertEquals(List.of("keydown KEY_CTRL_L", "keydown KEY_P", "keyup KEY_P", "keyup KEY_CTRL_L"), events());
    }

    @Test
    public void chatDockOpensComposerAndEmotesAndTheLogCollapsesOnTap() throws Exception {
        enterGame();
        SkybladeMobileKeyboard kb = activity.getKeyboard();
        tap(rect("chatEmojiRect"));
        assertTrue(kb.isEmotePickerOpen());
        tap(rect("chatSendRect"));
        assertTrue(kb.isOpen());
        kb.hide();
        // The idle lets the hide finish before the next tap on the chat bar.
        idle(50);
        tap(rect("chatBarRect"));
        assertTrue(kb.isOpen());
        assertTrue(field(hud, "chatLogExpanded"));
        kb.hide();
        idle(50);
        // A tap inside the expanded history box collapses it.
        RectF log = rect("chatHistoryBoxRect");
        tap(log.left + 20, log.top + 10);
        assertFalse(field(hud, "chatLogExpanded"));
    }

    @Test
    public void atkAttacksTheActiveMobAndRepeatsWhileHeld() throws Exception {
        enterGame();
        float[] atk = orb("atk");
        touch(MotionEvent.ACTION_DOWN, atk[0], atk[1]);
        // The finger is held for 1300 ms. The expected result is one BASIC_ATK line and exactly
        // three left presses on the active mob at (470, 280), after which releasing stops the
        // repeats.
        idle(1300);
        touch(MotionEvent.ACTION_UP, atk[0], atk[1]);
        List<String> ev = events();
        assertEquals(List.of("BASIC_ATK"), commands());
        assertTrue(ev.contains("move 470 280"));
        assertEquals(3, ev.stream().filter("press BUTTON_LEFT 470 280"::equals).count());
        mark();
        idle(1500);
        assertTrue("repeat stops on release", events().isEmpty());
    }

    @Test
    public void skillOrbsCastOnTapAtTheFingerOnDragAndCancelOverTheZone() throws Exception {
        enterGame();
        float[] f5 = orb("f5");
        tap(f5[0], f5[1]);
        assertEquals(List.of("CAST_SLOT|0"), commands());
        // A tap casts slot 0 with a right-click on the active mob.
        assertTrue(events().contains("press BUTTON_RIGHT 470 280"));

        mark();
        touch(MotionEvent.ACTION_DOWN, f5[0], f5[1]);
        // Dragging the orb aims the cast. View point (300, 200) lands on game point (275, 250).
        touch(MotionEvent.ACTION_MOVE, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        assertEquals(List.of("CAST_SLOT|0"), commands());
        assertTrue(events().contains("press BUTTON_RIGHT 275 250"));

        RectF cancel = rect("skillAimCancelRect");
        touch(MotionEvent.ACTION_DOWN, f5[0], f5[1]);
        touch(MotionEvent.ACTION_MOVE, cancel.centerX(), cancel.centerY());
        // Releasing over the cancel zone sends nothing and shows a banner.
        touch(MotionEvent.ACTION_UP, cancel.centerX(), cancel.centerY());
        assertEquals("Cancelled aimed cast", banner());
        assertTrue(commands().isEmpty());

        float[] f8 = orb("f8");
        tap(f8[0], f8[1]);
        // F8 has no assigned form in the sample, so tapping it is expected to send the same window
        // toggle as the dock's martial button.
        assertEquals(List.of("TOGGLE_WINDOW|4294311936"), commands());
        mark();
        float[] f6 = orb("f6");
        tap(f6[0], f6[1]);
        assertEquals(List.of("CAST_SLOT|1"), commands());
        // F6 is a buff, so it right-clicks the screen centre instead of a mob.
        assertTrue("buff right-clicks the centre", events().contains("press BUTTON_RIGHT 400 295"));
    }

    @Test
    public void stopTargetRageLootPkAutoAndFlyOrbs() throws Exception {
        enterGame();
        engine.startAutoGrind();
        commands();
        bridge.lockMobNear(470, 280, 10);
        mark();
        // The stop tap is expected to halt the engine and clear the lock, and to produce the
        // BASIC_ATK line and a left press at (400, 302).
        tap(orb("stop")[0], orb("stop")[1]);
        assertFalse(engine.isRunning());
        assertEquals(-1, bridge.getLockedMobId());
        assertTrue(commands().contains("BASIC_ATK"));
        assertTrue(events().contains("press BUTTON_LEFT 400 302"));

        float[] tgt = orb("tgt");
        // A tap locks the nearest mob, 7001. Dragging the orb onto mob 7002's position locks that
        // one instead.
        tap(tgt[0], tgt[1]);
        assertEquals(7001, bridge.getLockedMobId());
        float[] mob2 = view(300, 380);
        touch(MotionEvent.ACTION_DOWN, tgt[0], tgt[1]);
        touch(MotionEvent.ACTION_MOVE, mob2[0], mob2[1]);
        touch(MotionEvent.ACTION_UP, mob2[0], mob2[1]);
        assertEquals(7002, bridge.getLockedMobId());

        mark();
        tap(orb("rage")[0], orb("rage")[1]);
        tap(orb("loot")[0], orb("loot")[1]);
        tap(orb("pk")[0], orb("pk")[1]);
        // Rage sends POWER_ATK and PK sends PK, while loot sends no line, only a click on the
        // drop.
        assertEquals(List.of("POWER_ATK", "PK"), commands());
        List<String> ev = events();
        assertTrue("loot clicks the drop", ev.contains("press BUTTON_LEFT 450 330"));

        mark();
        tap(orb("fly")[0], orb("fly")[1]);
        // The fly orb is an Alt-held left-click at (650, 300), with Alt wrapping the whole click.
        assertEquals(List.of("keydown KEY_ALT_L", "move 650 300", "press BUTTON_LEFT 650 300",
                "release BUTTON_LEFT 650 300", "keyup KEY_ALT_L"), events());

        tap(orb("auto")[0], orb("auto")[1]);
        assertNotNull(findText("Auto Hunt"));

        // At level 40 the rage orb is refused with a banner, since the banner puts the unlock at
        // level 50.
        state.put("level", 40);
        sendState();
        click("Close");
        tap(orb("rage")[0], orb("rage")[1]);
        assertEquals("Power Attack unlocks at Level 50", banner());
        assertTrue(commands().isEmpty());
    }

    @Test
    public void joystickSteersWithTheLeftButtonAndPausesTheMacro() throws Exception {
        enterGame();
        engine.startAutoGrind();
        commands();
        float jx = field(hud, "joyRestX"), jy = field(hud, "joyRestY");
        mark();
        // Pushing 40 px right of the joystick rest holds the left button at (565, 300) and pauses
        // the macro.
        touch(MotionEvent.ACTION_DOWN, jx + 40, jy);
        assertEquals("PAUSED", engine.getStatusLabel());
        assertEquals(List.of("move 565 300", "press BUTTON_LEFT 565 300"), events());
        mark();
        // Moving back to 2 px from rest releases the button, and lifting the finger resumes
        // hunting.
        touch(MotionEvent.ACTION_MOVE, jx, jy + 2);
        assertEquals(List.of("release BUTTON_LEFT 565 300"), events());
        touch(MotionEvent.ACTION_UP, jx, jy);
        assertEquals("HUNTING", engine.getStatusLabel());

        hud.setDynamicJoystick(true);
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        // In dynamic mode the joystick centre jumps to where the finger lands.
        assertEquals(200f, (float) field(hud, "joyCenterX"), 0.01f);
        touch(MotionEvent.ACTION_UP, 200, 300);

        // The joystick finger lifts first while a second finger still holds a top icon.
        RectF icon = this.<RectF[]>field(hud, "topIconRects")[0];
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        // Pointer index 1 goes down on the icon. The plain ACTION_POINTER_UP that follows carries
        // pointer index 0, so the joystick finger is the one lifting and joyPointerId must reset
        // to -1.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), icon);
        twoFingers(MotionEvent.ACTION_POINTER_UP, icon);
        assertEquals(-1, (int) field(hud, "joyPointerId"));
    }

    private void twoFingers(int action, RectF icon) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 200; coords[0].y = 300;
        coords[1].x = icon.centerX(); coords[1].y = icon.centerY();
        // The arguments after the coords are meta state 0, button state 0, precisions 1 and 1,
        // then device, edge flags, source and flags all 0. Pointer 0 stays at the joystick point
        // (200, 300).
        MotionEvent e = MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        hud.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void viewportTapsClickDragsAndLockThenAttackMobs() throws Exception {
        enterGame();
        tapGame(400, 150);
        // A lone tap yields two moves, then a press and release at the same game point, and leaves
        // one ripple drawn.
        assertEquals(List.of("move 400 150", "move 400 150", "press BUTTON_LEFT 400 150", "release BUTTON_LEFT 400 150"), events());
        assertEquals(1, this.<List<?>>field(hud, "ripples").size());

        mark();
        float[] a = view(200, 150), b = view(260, 200);
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(MotionEvent.ACTION_MOVE, b[0], b[1]);
        touch(MotionEvent.ACTION_UP, b[0], b[1]);
        // A drag presses at the start point, moves, and releases at the end point, so it works as
        // a held-button drag in the game.
        assertEquals(List.of("move 200 150", "move 200 150", "press BUTTON_LEFT 200 150", "move 260 200",
                "move 260 200", "release BUTTON_LEFT 260 200"), events());

        mark();
        // The tap lands 5 px from mob 7001 at (470, 280). The first tap only locks it and moves
        // the cursor there, and the second tap attacks with BASIC_ATK.
        tapGame(465, 285);
        assertEquals(7001, bridge.getLockedMobId());
        assertTrue(commands().isEmpty());
        assertTrue(events().contains("move 470 280"));
        tapGame(465, 285);
        assertEquals(List.of("BASIC_ATK"), commands());
        assertTrue(events().contains("press BUTTON_LEFT 470 280"));

        // The keyboard hides the HUD, and a tap on a mob still locks it.
        tap(rect("chatBarRect"));
        // Even with the keyboard open, a tap near mob 7002 locks it.
        tapGame(300, 380);
        assertEquals(7002, bridge.getLockedMobId());
    }

    @Test
    public void viewportDoubleTapJumpsInFlyAndTeleportBuffRightClicks() throws Exception {
        state.put("stanceMask", 2);
        enterGame();
        tapGame(400, 150);
        // Two taps within the double-tap window, with stanceMask 2, produce an Alt jump.
        tapGame(410, 150);
        assertTrue(events().contains("keydown KEY_ALT_L"));
        mark();
        Thread.sleep(400);  // the double-tap window is wall-clock time
        tapGame(400, 150);
        assertFalse("a lone tap only clicks", events().contains("keydown KEY_ALT_L"));

        // An active "Teleport Scroll" buff turns the next viewport tap into a right-click.
        state.getJSONArray("activeBuffs").put(new org.json.JSONObject().put("name", "Teleport Scroll"));
        sendState();
        mark();
        tapGame(200, 150);
        assertTrue(events().contains("press BUTTON_RIGHT 200 150"));
    }

    @Test
    public void outsideTheGameViewportTapsArePlainClicks() throws Exception {
        mark();
        tapGame(465, 285);
        assertEquals(List.of("move 465 285", "move 465 285", "press BUTTON_LEFT 465 285", "release BUTTON_LEFT 465 285"), events());
        assertEquals(-1, bridge.getLockedMobId());
        tap(5, 100);
        // View x 5 lies outside the game area and is clamped to game x 0. View y 100 maps to game
        // y 125.
        assertTrue("letterbox bars clamp to the screen edge", events().contains("press BUTTON_LEFT 0 125"));
    }

    @Test
    public void bagContextMenuUsesMovesSplitsMergesAndDeletes() throws Exception {
        state.put("modalMask", 2);
        enterGame();
        tapGame(650, 325);
        // Game point (650, 325) is bag slot 15. Each menu entry sends one line for that slot.
        assertEquals(15, (int) field(field(hud, "activeBagMenuSlot"), "slotIdx"));
        tap(menuEntry("bagMenuEntries", "Use"));
        tapGame(650, 325);
        tap(menuEntry("bagMenuEntries", "Item Slot"));
        // The entry label is 1-based, so "Slot 3 (HP Auto)" sends belt index 2.
        tap(menuEntry("bagMenuEntries", "Slot 3 (HP Auto)"));
        tapGame(650, 325);
        tap(menuEntry("bagMenuEntries", "Merge"));
        tapGame(650, 325);
        tap(menuEntry("bagMenuEntries", "Delete"));
        assertEquals(List.of("USE_BAG|15", "BAG_TO_BELT|15|2", "MERGE_BAG|15", "DELETE_BAG|15"), commands());

        // Game point (628, 176) is bag slot 3, and its "Remove" entry sends USE_BAG|3.
        tapGame(628, 176);
        tap(menuEntry("bagMenuEntries", "Remove"));
        assertEquals(List.of("USE_BAG|3"), commands());
    }

    @Test
    public void splitKeypadTakesDigitsErasesAndCapsAtQtyMinusOne() throws Exception {
        state.put("modalMask", 2);
        enterGame();
        tapGame(650, 325);
        tap(menuEntry("bagMenuEntries", "Split"));
        // The stack here holds 40 (the cap below is 39), and the keypad opens at 20.
        assertEquals("20", field(hud, "bagSplitDigits"));
        // The keypad rects are read only after a draw, here and again after reopening.
        drawHud();
        RectF[] keys = field(hud, "keypadBtnRects");
        tap(keys[0]);
        // The first key press replaces the starting digits, and a 0 there is raised to 1.
        assertEquals("first 0 becomes 1", "1", field(hud, "bagSplitDigits"));
        tap(keys[9]);
        // Digits append: 1 becomes 19, then 199, which is capped to 39.
        tap(keys[9]);
        assertEquals("capped at qty - 1", "39", field(hud, "bagSplitDigits"));
        tap(keys[10]);
        // Two erases leave "1". The next digit, 7, then replaces it instead of appending.
        tap(keys[10]);
        assertEquals("1", field(hud, "bagSplitDigits"));
        tap(keys[7]);
        assertEquals("erasing the last digit lets the next replace it", "7", field(hud, "bagSplitDigits"));
        tap(keys[12]);
        assertFalse(field(hud, "bagSplitKeypadOpen"));
        tap(menuEntry("bagMenuEntries", "Split"));
        drawHud();
        tap(keys[5]);
        // keys[5] enters 5 and keys[11] confirms, so one SPLIT_BAG line goes out for slot 15.
        tap(keys[11]);
        assertEquals(List.of("SPLIT_BAG|15|5"), commands());
    }

    @Test
    public void beltPickerListsBeltItemsAndMovesTheChosenOne() throws Exception {
        enterGame();
        tap(this.<RectF[]>field(hud, "beltSlotRects")[1]);
        drawHud();
        List<?> entries = field(hud, "beltPickerEntries");
        // Only the two potion stacks qualify for the belt. Choosing Blue Potion moves bag slot 16
        // to belt index 1.
        assertEquals(2, entries.size());
        assertEquals("Red Potion x40", field(entries.get(0), "label"));
        assertEquals("Blue Potion x30", field(entries.get(1), "label"));
        tap(menuEntry("beltPickerEntries", "Blue Potion x30"));
        assertEquals(List.of("BAG_TO_BELT|16|1"), commands());
    }

    @Test
    public void playerMenuWhispersTradesAndJoins() throws Exception {
        enterGame();
        float[] mira = view(330, 250);
        // A 1900 ms long press on Mira's position opens the player menu. It is reopened before
        // each entry because choosing an entry closes it.
        longPress(mira[0], mira[1], 1900);
        assertNotNull(field(hud, "activePlayerMenuTarget"));
        tap(menuEntry("playerMenuEntries", "Whisper"));
        idle(50);
        SkybladeMobileKeyboard kb = activity.getKeyboard();
        assertEquals("/PM Mira ", this.<android.widget.EditText>field(kb, "chatEditText").getText().toString());
        kb.hide();
        idle(50);

        longPress(mira[0], mira[1], 1900);
        mark();
        tap(menuEntry("playerMenuEntries", "Trade"));
        // Trade is a plain right-click on the player and sends no command line.
        assertEquals(List.of("move 330 250", "press BUTTON_RIGHT 330 250", "release BUTTON_RIGHT 330 250"), events());
        longPress(mira[0], mira[1], 1900);
        tap(menuEntry("playerMenuEntries", "Join Party"));
        longPress(mira[0], mira[1], 1900);
        tap(menuEntry("playerMenuEntries", "Join Sect"));
        // Join Party goes out as a chat command, and Join Sect opens the guild window.
        assertEquals(List.of("CHAT|/joinparty Mira", "TOGGLE_GUILD"), commands());
    }

    @Test
    public void editModeDragsSaveFractionsThatLayoutRestoresUntilReset() throws Exception {
        enterGame();
        float[] atk = orb("atk");
        float jx = field(hud, "joyRestX"), jy = field(hud, "joyRestY");
        hud.setEditMode(true);
        touch(MotionEvent.ACTION_DOWN, atk[0], atk[1]);
        touch(MotionEvent.ACTION_MOVE, 300, 240);
        touch(MotionEvent.ACTION_UP, 300, 240);
        touch(MotionEvent.ACTION_DOWN, jx, jy);
        touch(MotionEvent.ACTION_MOVE, 160, 300);
        touch(MotionEvent.ACTION_UP, 160, 300);
        hud.setEditMode(false);
        android.content.SharedPreferences p = prefs(SkybladeMobileHudView.PREF_NAME);
        // Positions are saved as fractions of the 800x480 view: 300/800 = 0.375, 240/480 = 0.5 and
        // 160/800 = 0.2.
        assertEquals(300f / 800, p.getFloat("pos_atk_x", 0), 0.001f);
        assertEquals(240f / 480, p.getFloat("pos_atk_y", 0), 0.001f);
        assertEquals(160f / 800, p.getFloat("pos_joy_x", 0), 0.001f);

        // Setting the same scale forces a new layout, which has to place the orb and joystick from
        // the saved fractions.
        hud.setHudScale(hud.getHudScale());
        assertEquals(300f, orb("atk")[0], 0.5f);
        assertEquals(160f, (float) field(hud, "joyRestX"), 0.5f);

        // Resetting removes the saved keys, and the layout returns to the positions recorded
        // before editing.
        hud.resetCustomPositions();
        assertFalse(p.contains("pos_atk_x"));
        assertEquals(atk[0], orb("atk")[0], 0.5f);
        assertEquals(jx, (float) field(hud, "joyRestX"), 0.5f);
    }
}
