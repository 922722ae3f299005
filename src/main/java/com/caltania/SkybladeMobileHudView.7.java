/*
 * Turns multi-touch events on a full-screen overlay into game input: login-screen buttons,
 * floating bag, belt and player menus, top icons, the minimap, combat orbs, a virtual joystick and
 * direct viewport touch. On each finger down, onTouchEvent tries these targets in a fixed priority
 * order and records which pointer id owns the joystick, an orb, a target drag, a skill aim or the
 * viewport, so that later MOVE and UP events for that id reach the same owner. Menu choices are
 * passed on to the bridge receiver, the keyboard, the overlay controller, or the X server as
 * injected pointer input. Almost every path ends with invalidate so the HUD redraws from the
 * shared fields.
 */
package com.caltania;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkybladeMobileHudView extends View {
    /**
     * Indexed by minimapZoomIdx, which the zoom button advances with a modulo, cycling 1, 2, 0, 1;
     * the default index 1 selects 1.8f.
     */
    private static final float[] MINIMAP_ZOOMS = {1.0f, 1.8f, 2.8f};
    private SkybladeBridgeReceiver bridgeReceiver;
    private float joyCenterX, joyCenterY, joyRadius, joyRestX, joyRestY;
    private SkybladeMobileKeyboard keyboard;
    private SkybladeMacroEngine macroEngine;
    private Runnable onAnyTouchCallback;
    private SkybladeHudOverlayController overlayController;
    private Runnable topSettingsLongPressRunnable;
    private float vpX1, vpY1;
    /**
     * Bound to the main looper, so the long-press timer and the delayed trade clicks run on the
     * same thread as the touch events and see the same field values.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a pointer id to the orb that finger is holding, so several fingers can hold different
     * orbs at once; the entry is removed when that pointer lifts.
     */
    private final Map<Integer, CombatOrb> activeOrbPointers = new HashMap<>();
    /**
     * -1 means no finger owns the target drag; when the owning pointer lifts, its id is also
     * removed from activeOrbPointers.
     */
    private int targetDragPointerId = -1;
    private int skillAimPointerId = -1;
    /**
     * Down events are hit-tested with a dp(5) pad and up events with a wider dp(10) pad, so a
     * little finger drift still counts as a tap.
     */
    private final RectF[] topIconRects = new RectF[8];
    private int pressedTopIconIdx = -1;
    private boolean topSettingsLongHandled = false;
    private final RectF heroClusterRect = new RectF();
    private final RectF minimapRect = new RectF();
    private final RectF minimapNpcBtn = new RectF();
    private final RectF minimapZoomBtn = new RectF();
    private final RectF minimapMinBtn = new RectF();
    private final RectF compassRect = new RectF();
    private int pressedBeltIdx = -1;
    private boolean beltLongHandled = false;
    private SkybladeBridgeReceiver.BagItem activeBagMenuSlot = null;
    private boolean bagMenuChoosingBeltSlot = false;
    private boolean bagSplitKeypadOpen = false;
    /**
     * Holds at most four digits; while bagSplitFirstDigitPending is true, the next digit replaces
     * this default instead of being appended.
     */
    private String bagSplitDigits = "1";
    private boolean bagSplitFirstDigitPending = true;
    private final RectF bagMenuBounds = new RectF();
    private final List<MenuActionEntry> bagMenuEntries = new ArrayList<>();
    /**
     * Slots 0 to 9 are the digit keys, 10 deletes the last digit, 11 sends the split and 12 closes
     * the keypad.
     */
    private final RectF[] keypadBtnRects = new RectF[13];
    /**
     * -1 means the belt picker is closed; any other value is the belt slot that a picked entry is
     * moved into.
     */
    private int beltPickerTargetIdx = -1;
    private final RectF beltPickerBounds = new RectF();
    private final List<MenuActionEntry> beltPickerEntries = new ArrayList<>();
    private SkybladeBridgeReceiver.NearbyPlayer activePlayerMenuTarget = null;
    private final List<MenuActionEntry> playerMenuEntries = new ArrayList<>();
    private final RectF loginKbRect = new RectF();
    private final RectF loginSavedRect = new RectF();
    private final RectF loginCfgRect = new RectF();
    private boolean directTouch = true;
    private boolean dynamicJoystick = false;
    private boolean hapticsEnabled = true;
    private boolean hudCollapsedByCompass = false;
    private boolean temporarilyHiddenForKb = false;
    private int minimapZoomIdx = 1;
    private boolean minimapMinimized = false;
    private boolean editMode = false;
    private int joyPointerId = -1;
    private int vpPointerId1 = -1;
    private final XServer xServer;
    private final SharedPreferences prefs;

    /**
     * One round combat button; the centre and radius are set by layout, and pressed and
     * flashUntilMs hold its drawn state.
     */
    private static class CombatOrb {
        final String id, staticLabel; final OrbAction action; final Rect defaultSrc; final int martialIdx;
        float cx, cy, radius; boolean pressed = false; long flashUntilMs = 0;
        CombatOrb(String id, String lbl, OrbAction act, Rect defSrc, int mIdx) {
            this.id = id; this.staticLabel = lbl; this.action = act; this.defaultSrc = defSrc; this.martialIdx = mIdx;
        }
        /**
         * Compares squared distances, so no square root is needed; for example radius 40 and pad
         * 10 give rr 50, and a touch at dx 30, dy 40 gives 2500 <= 2500, which is a hit.
         */
        boolean hitTest(float x, float y, float pad) {
            float dx = x - cx, dy = y - cy, rr = radius + pad; return dx * dx + dy * dy <= rr * rr;
        }
    }

    /**
     * label is the text shown, code is the string dispatched on tap, and rect is filled by layout
     * and used for hit-testing.
     */
    private static class MenuActionEntry {
        final String label, code;
        final RectF rect = new RectF();
        MenuActionEntry(String lbl, String cd) { this.label = lbl; this.code = cd; }
    }

    // Routes touches to the login buttons, floating menus, HUD controls, combat orbs, joystick and viewport.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked(); int idx = event.getActionIndex();
        int pid = event.getPointerId(idx); float x = event.getX(idx), y = event.getY(idx);
        // Edit mode takes every touch, so none of the game controls below can fire while editing.
        if (editMode) return handleEditTouch(event, action, pid, x, y);
        // Without the in-game HUD, only the three login buttons are live, and only for the first
        // finger down while the keyboard has not hidden the HUD.
        if (!isInGameHudDrawn()) {
            if (!temporarilyHiddenForKb && action == MotionEvent.ACTION_DOWN) {
                if (loginKbRect.contains(x, y)) { hapticTap(); if (onAnyTouchCallback != null) onAnyTouchCallback.run(); if (keyboard != null) keyboard.show("Keyboard"); return true; }
                if (loginSavedRect.contains(x, y)) { hapticTap(); if (onAnyTouchCallback != null) onAnyTouchCallback.run(); if (keyboard != null) keyboard.showSavedLoginDialog(); return true; }
                if (loginCfgRect.contains(x, y)) { hapticTap(); if (overlayController != null) overlayController.toggleSettingsModal(); return true; }
            }
            // Runs once per gesture, on the first finger, before the touch goes to the viewport.
            if (action == MotionEvent.ACTION_DOWN && onAnyTouchCallback != null) onAnyTouchCallback.run();
            return handleViewportOnlyTouch(event, action, pid, x, y);
        }
        // The empty state lets the modalMask checks below run without null checks when no bridge
        // is attached.
        SkybladeBridgeReceiver.BridgeState state = bridgeReceiver != null ? bridgeReceiver.getState() : SkybladeBridgeReceiver.BridgeState.empty();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Open floating menus are checked first, so a tap over a menu never also reaches a
                // HUD control underneath it.
                if (handleFloatingMenuTouchDown(x, y, state)) return true;
                // The compass stays live while collapsed; the collapsed state skips every control
                // below and sends touches straight to the viewport.
                if (hitRect(compassRect, x, y, dp(6))) { hapticTap(); this.hudCollapsedByCompass = !this.hudCollapsedByCompass; this.dismissFloatingMenus(); this.invalidate(); return true; }
                if (!hudCollapsedByCompass) {
                    if (heroClusterRect.contains(x, y)) { hapticTap(); if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4293853184L); return true; }
                    for (int i = 0; i < 8; i++) {
                        if (hitRect(topIconRects[i], x, y, dp(5))) {
                            hapticTap(); pressedTopIconIdx = i; topSettingsLongHandled = false;
                            // Only icon 5 has a long press; its tap is decided on UP, and its long
                            // press fires after 480 ms.
                            if (i == 5) {
                                cancelTopSettingsLongPress();
                                topSettingsLongPressRunnable = () -> {
                                    // The check fails if the finger already lifted, because UP
                                    // resets pressedTopIconIdx to -1; setting
                                    // topSettingsLongHandled stops the later UP from also firing a
                                    // tap.
                                    if (pressedTopIconIdx == 5) {
                                        topSettingsLongHandled = true; pressedTopIconIdx = -1;
                                        if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                        if (overlayController != null) overlayController.toggleSettingsModal();
                                        invalidate();
                                    }
                                };
                                handler.postDelayed(topSettingsLongPressRunnable, 480);
                            }
                            invalidate(); return true;
                        }
                    }
                    // Either bit of 0xa counts as a modal; it blocks the minimap and the orbs but
                    // not the bottom dock or the joystick.
                    boolean modalUp = (state.modalMask & 0xa) != 0;
                    if (!modalUp && minimapRect.contains(x, y)) {
                        hapticTap();
                        // The minimized flag is saved and the HUD is laid out again; the zoom and
                        // NPC buttons are ignored while minimized, and any other touch on the
                        // minimap toggles the map window.
                        if (hitRect(minimapMinBtn, x, y, dp(4))) { minimapMinimized = !minimapMinimized; prefs.edit().putBoolean("minimap_minimized", minimapMinimized).apply(); layoutHud(getWidth(), getHeight()); }
                        else if (!minimapMinimized && hitRect(minimapZoomBtn, x, y, dp(4))) { minimapZoomIdx = (minimapZoomIdx + 1) % MINIMAP_ZOOMS.length; prefs.edit().putInt("minimap_zoom_idx", minimapZoomIdx).apply(); }
                        else if (!minimapMinimized && hitRect(minimapNpcBtn, x, y, dp(4))) { if (overlayController != null) overlayController.openGuideModal(); }
                        else { if (bridgeReceiver != null) bridgeReceiver.toggleMapWindow(); }
                        invalidate(); return true;
                    }
                    if (handleBottomDockTouchDown(x, y, state)) return true;
                    if (!modalUp) {
                        CombatOrb hitOrb = hitTestOrbs(x, y);
                        if (hitOrb != null) { activeOrbPointers.put(pid, hitOrb); onOrbDown(pid, hitOrb, x, y, state); invalidate(); return true; }
                    }
                    // Only one finger can steer, so a second finger in the joystick zone falls
                    // through to the viewport.
                    if (joyPointerId == -1 && isJoystickZone(x, y, state.modalMask)) {
                        joyPointerId = pid;
                        // The dynamic centre is clamped to the lower-left area; for example, with
                        // width 1000, joyRadius 80 and dp(8) = 16, x stays within 96..400, so a
                        // touch at 600 centres at 400.
                        if (dynamicJoystick) { joyCenterX = clamp(x, joyRadius + dp(8), getWidth() * 0.40f); joyCenterY = clamp(y, getHeight() * 0.44f, getHeight() - joyRadius - dp(8)); }
                        else { joyCenterX = joyRestX; joyCenterY = joyRestY; }
                        // Macro steering stays paused until the joystick is released.
                        if (macroEngine != null) macroEngine.setSteeringPaused(true); updateJoystick(x, y, true); invalidate(); return true;
                    }
                }
                if (onAnyTouchCallback != null) onAnyTouchCallback.run();
                // Returning false leaves the event unconsumed when direct touch is off.
                if (!directTouch) return false;
                handleViewportDown(pid, x, y, state);
                return true;
            case MotionEvent.ACTION_MOVE:
                boolean moved = false;
                // A MOVE event reports every pointer, so each one is routed by the id that owns
                // it; orb holders consume the move without any further action.
                for (int p = 0; p < event.getPointerCount(); p++) {
                    int curPid = event.getPointerId(p); float nx = event.getX(p), ny = event.getY(p);
                    if (curPid == joyPointerId) { updateJoystick(nx, ny, false); moved = true; }
                    else if (curPid == targetDragPointerId) { updateTargetHoldDrag(nx, ny); moved = true; }
                    else if (curPid == skillAimPointerId) { updateSkillAimDrag(nx, ny); moved = true; }
                    else if (activeOrbPointers.containsKey(curPid)) { moved = true; }
                    else if (directTouch && curPid == vpPointerId1) { vpX1 = nx; vpY1 = ny; handleViewportMove(nx, ny); moved = true; }
                }
                // With direct touch on, the move is consumed even when no owned pointer moved.
                if (moved) invalidate(); return moved || directTouch;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Checked before pointer ownership, so any lift ends a pending top-icon press and
                // cancels its long-press timer.
                if (pressedTopIconIdx >= 0) {
                    int c = pressedTopIconIdx; pressedTopIconIdx = -1; cancelTopSettingsLongPress();
                    // The tap fires only if the long press did not, and only if the lift is still
                    // within the icon's padded rect.
                    if (!topSettingsLongHandled && hitRect(topIconRects[c], x, y, dp(10))) onTopIconTapped(c);
                    invalidate(); return true;
                }
                // Unlike the top icons, a belt tap does not check where the finger lifted.
                if (pressedBeltIdx >= 0) {
                    int c = pressedBeltIdx; pressedBeltIdx = -1; cancelBeltLongPress();
                    if (!beltLongHandled) onBeltSlotTapped(c, state);
                    invalidate(); return true;
                }
                if (pid == joyPointerId) { releaseJoystick(); invalidate(); return true; }
                if (pid == targetDragPointerId) { finishTargetHoldDrag(x, y); activeOrbPointers.remove(pid); invalidate(); return true; }
                if (pid == skillAimPointerId) { finishSkillAimDrag(x, y, state); activeOrbPointers.remove(pid); invalidate(); return true; }
                // A plain orb press is released here; drag and aim pointers were already handled
                // above.
                CombatOrb orb = activeOrbPointers.remove(pid);
                if (orb != null) { onOrbUp(orb); invalidate(); return true; }
                if (!directTouch) return false;
                handleViewportUp(pid, x, y, state); return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops every owned pointer at once, because no per-pointer UP events will
                // follow.
                releaseAllInputs(); invalidate(); return true;
        }
        return directTouch;
    }

    private boolean handleFloatingMenuTouchDown(float x, float y, SkybladeBridgeReceiver.BridgeState state) {
        // The bag menu is active only while this bit is set; otherwise touches fall through to the
        // belt picker and player menu checks.
        boolean bagVisible = (state.modalMask & (2)) != 0;
        if (activeBagMenuSlot != null && bagVisible) {
            if (bagSplitKeypadOpen) {
                for (int i = 0; i <= 9; i++) {
                    if (hitRect(keypadBtnRects[i], x, y, dp(2))) {
                        hapticTap();
                        // A first digit of 0 gives "1", so a split amount can never start at zero.
                        if (this.bagSplitFirstDigitPending) {
                            this.bagSplitDigits = i == 0 ? "1" : String.valueOf(i); this.bagSplitFirstDigitPending = false;
                        } else if (this.bagSplitDigits.length() < 4) this.bagSplitDigits = this.bagSplitDigits + i;
                        // The cap is qty - 1, so at least one item stays in the slot; for example,
                        // with qty 10, typing 2 then 5 gives "25", which is cut to "9".
                        int maxQty = Math.max(1, activeBagMenuSlot.qty - 1);
                        if (parseIntSafe(this.bagSplitDigits, 1) > maxQty) this.bagSplitDigits = String.valueOf(maxQty);
                        invalidate(); return true;
                    }
                }
                // Deleting the only remaining digit resets to "1" and makes the next digit replace
                // it again.
                if (hitRect(keypadBtnRects[10], x, y, dp(2))) {
                    hapticTap();
                    if (this.bagSplitDigits.length() > 1) this.bagSplitDigits = this.bagSplitDigits.substring(0, this.bagSplitDigits.length() - 1);
                    else { this.bagSplitDigits = "1"; this.bagSplitFirstDigitPending = true; }
                    invalidate(); return true;
                }
                if (hitRect(keypadBtnRects[11], x, y, dp(2))) {
                    // Clamped again on confirm; for example, qty 1 gives a range of 1..1, so the
                    // split sends 1.
                    hapticTap(); int val = clampInt(parseIntSafe(this.bagSplitDigits, 1), 1, Math.max(1, activeBagMenuSlot.qty - 1));
                    if (bridgeReceiver != null) bridgeReceiver.splitBagSlot(activeBagMenuSlot.slotIdx, val); closeBagContextMenu(); return true;
                }
                if (hitRect(keypadBtnRects[12], x, y, dp(2))) { hapticTap(); this.bagSplitKeypadOpen = false; invalidate(); return true; }
                // A tap outside the keypad menu closes it and returns false so the touch can reach
                // other targets; a tap inside on no button is simply consumed.
                if (!this.bagMenuBounds.contains(x, y)) { closeBagContextMenu(); return false; }
                return true;
            }
            for (MenuActionEntry entry : this.bagMenuEntries) {
                if (hitRect(entry.rect, x, y, dp(2))) { hapticTap(); executeBagMenuAction(entry.code); return true; }
            }
            // No return here, so the same touch goes on to the belt picker, the player menu and
            // the HUD.
            closeBagContextMenu(); // Tapping outside the menu closes it
        }
        if (beltPickerTargetIdx >= 0) {
            for (MenuActionEntry entry : beltPickerEntries) {
                if (hitRect(entry.rect, x, y, dp(2))) {
                    hapticTap(); int sIdx = parseIntSafe(entry.code, -1);
                    // A code that is not a number parses to -1; any value below 0xF closes the
                    // picker without moving anything.
                    if (sIdx >= 0xF && bridgeReceiver != null) bridgeReceiver.moveBagToBelt(sIdx, beltPickerTargetIdx);
                    beltPickerTargetIdx = -1; invalidate(); return true;
                }
            }
            // The picker closes on any tap, but only a tap outside its bounds continues to other
            // targets.
            boolean insidePicker = beltPickerBounds.contains(x, y); beltPickerTargetIdx = -1; invalidate();
            if (insidePicker) return true;
        }
        if (activePlayerMenuTarget != null) {
            for (MenuActionEntry entry : playerMenuEntries) {
                if (hitRect(entry.rect, x, y, dp(2))) {
                    // The target is kept in a local before the field is cleared, so the action
                    // still receives it.
                    hapticTap(); SkybladeBridgeReceiver.NearbyPlayer target = activePlayerMenuTarget;
                    activePlayerMenuTarget = null; executePlayerMenuAction(entry.code, target); invalidate(); return true;
                }
            }
            activePlayerMenuTarget = null; invalidate();
        }
        return false;
    }

    /**
     * Needs an open bag menu and a bridge; move and delete actions close the menu, while the
     * navigation actions rebuild its entries in place.
     */
    private void executeBagMenuAction(String code) {
        if (activeBagMenuSlot == null || bridgeReceiver == null) return;
        int slot = activeBagMenuSlot.slotIdx;
        switch (code) {
            case "USE": bridgeReceiver.useBagSlot(slot); closeBagContextMenu(); break;
            case "MERGE": bridgeReceiver.mergeBagSlot(slot); closeBagContextMenu(); break;
            case "DELETE": bridgeReceiver.deleteBagSlot(slot); closeBagContextMenu(); break;
            // Opens the keypad with half the stack as the default; for example, qty 7 gives 3, and
            // qty 1 gives max(1, 0) = 1.
            case "SPLIT": this.bagSplitKeypadOpen = true; this.bagSplitDigits = String.valueOf(Math.max(1, this.activeBagMenuSlot.qty / 2)); this.bagSplitFirstDigitPending = true; invalidate(); break;
            // BACK and ITEM_SLOT switch between the main entries and the belt-slot choices by
            // rebuilding the same entry list.
            case "BACK": this.bagMenuChoosingBeltSlot = false; rebuildBagMenuEntries(); invalidate(); break;
            case "ITEM_SLOT": this.bagMenuChoosingBeltSlot = true; rebuildBagMenuEntries(); invalidate(); break;
            case "BELT_0":
            case "BELT_1":
            case "BELT_2":
            // The character after the "BELT_" prefix is the slot digit; for example, "BELT_2"
            // gives 2.
            case "BELT_3": { int bIdx = code.charAt(5) - '0'; bridgeReceiver.moveBagToBelt(slot, bIdx); closeBagContextMenu(); break; }
            default:
                break;
        }
    }

    private void executePlayerMenuAction(String code, SkybladeBridgeReceiver.NearbyPlayer target) {
        if (target == null) return;
        switch (code) {
            case "WHISPER":
                if (keyboard != null) {
                    this.keyboard.setLastWhisperTarget(target.name);
                    // The composer opens prefilled with the private-message command and the
                    // player's name, ready for the message text.
                    this.keyboard.showChatComposer("/PM " + target.name + " ");
                }
                break;
            case "TRADE":
                // Moves the pointer to the player's screen position, presses the right button 24
                // ms later, and releases it 55 ms after the press.
                xServer.injectPointerMove(target.sx, target.sy);
                handler.postDelayed(() -> {
                    xServer.injectPointerButtonPress(Pointer.Button.BUTTON_RIGHT);
                    handler.postDelayed(() -> xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_RIGHT), 55);
                }, 24);
                showStatusBanner("Requesting Trade with " + target.name);
                break;
            case "PARTY":
                // Party invites are sent as a chat command rather than as pointer input.
                if (bridgeReceiver != null) bridgeReceiver.sendChat("/joinparty " + target.name);
                showStatusBanner("Sent /joinparty " + target.name);
                break;
            case "SECT": if (bridgeReceiver != null) bridgeReceiver.toggleGuildWindow(); break;
        }
    }
}
