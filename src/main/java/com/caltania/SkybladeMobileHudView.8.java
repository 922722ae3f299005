/*
 * Turns taps, holds and drags on an on-screen game HUD into bridge commands or synthetic key and
 * pointer events on the XServer. The HUD has round combat orbs, a bottom dock, belt slots, stance
 * buttons and a chat bar. Touch-down handlers pick the first control hit and record gesture state
 * (pointer ids, start points, drag flags). The matching update and finish methods later read that
 * state and reset it. Delayed key releases, long-press checks and attack repeats are posted to a
 * main-looper Handler, and positions sent to the game are in 800x600 client coordinates, clamped
 * away from the edges.
 */
package com.caltania;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;
import java.util.ArrayList;
import java.util.List;

public class SkybladeMobileHudView extends View {

    /**
     * Every injected key and pointer event goes here, and it is used without null checks, unlike
     * bridgeReceiver, keyboard and overlayController.
     */
    private final XServer xServer;
    private SkybladeBridgeReceiver bridgeReceiver;
    private SkybladeMacroEngine macroEngine;

    /**
     * Bound to the main looper, so every delayed release, long-press check and repeat posted here
     * runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<CombatOrb> orbs = new ArrayList<>();

    /**
     * A round touch target: layout fills cx, cy and radius, pressed and flashUntilMs (a wall-clock
     * deadline) drive feedback, and martialIdx selects the martial slot for the four skill orbs.
     */
    private static class CombatOrb {
        final String id;
        final String staticLabel;
        final OrbAction action;
        final Rect defaultSrc;
        final int martialIdx;
        float cx, cy, radius;
        boolean pressed = false;
        long flashUntilMs = 0;

        CombatOrb(String id, String lbl, OrbAction a, Rect src, int mi) {
            this.id = id; this.staticLabel = lbl; this.action = a;
            this.defaultSrc = src; this.martialIdx = mi;
        }
        /**
         * Compares squared distances to avoid a square root; with radius 40 and pad 5, a touch
         * offset by (30, 33) gives 900 + 1089 = 1989 <= 2025, so it hits.
         */
        boolean hitTest(float x, float y, float pad) {
            float dx = x - cx, dy = y - cy; float r = radius + pad;
            return (dx*dx + dy*dy) <= r*r;
        }
    }

    private enum OrbAction {
        ATK, SKILL_F5, SKILL_F6, SKILL_F7, SKILL_F8, STOP,
        TARGET, POWER_RAGE, LOOT, PK_TOGGLE, AUTO_HUNT, FLY_LEAP
    }

    /**
     * A value of -1 means no pointer owns the target gesture; onOrbDown sets it for the TARGET orb
     * and finishTargetHoldDrag resets it.
     */
    private int targetDragPointerId = -1;
    private boolean targetDragging = false;
    private float targetDragX, targetDragY, targetDragStartX, targetDragStartY;
    private SkybladeBridgeReceiver.MobInfo targetDragCandidate;
    private long showTargetHintUntilMs = 0;

    /**
     * The pointer id and slot are set when an assigned skill orb is pressed, and both go back to
     * -1 in finishSkillAimDrag.
     */
    private int skillAimPointerId = -1;
    private int skillAimSlotIdx = -1;
    private boolean skillAimDragging = false;
    private float skillAimX, skillAimY, skillAimStartX, skillAimStartY;
    private final RectF skillAimCancelRect = new RectF();

    private final RectF dockSkillTreeBtn = new RectF();
    private final RectF dockMartialBtn = new RectF();
    /**
     * Indexed 0..3 to match the F1..F4 belt keys; beltFlashUntil holds wall-clock millisecond
     * deadlines for each slot's flash.
     */
    private final RectF[] beltSlotRects = new RectF[4];
    private final long[] beltFlashUntil = new long[4];
    private int pressedBeltIdx = -1;
    /**
     * The pending long-press check for the pressed belt slot; beltLongHandled turns true when it
     * fires, marking the gesture as consumed.
     */
    private Runnable beltLongPressRunnable;
    private boolean beltLongHandled = false;

    private final RectF stanceRunRect = new RectF();
    private final RectF stanceFlyRect = new RectF();
    private final RectF stanceSitRect = new RectF();

    private final RectF chatBarRect = new RectF();
    private final RectF chatSendRect = new RectF();
    private final RectF chatEmojiRect = new RectF();
    private final RectF chatHistoryBoxRect = new RectF();
    private boolean chatLogExpanded = false;
    /**
     * A value of -1 means no belt picker is open; otherwise it holds the belt index waiting for an
     * item.
     */
    private int beltPickerTargetIdx = -1;

    private boolean hapticsEnabled = true;

    private SkybladeMobileKeyboard keyboard;
    private SkybladeHudOverlayController overlayController;

    private boolean joyMoving = false;
    /**
     * The joystick's normalised vector while moving; lastMoveDir keeps the last heading, starting
     * at +x, for leaps made while idle.
     */
    private float joyNormX = 0f, joyNormY = 0f;
    private float lastMoveDirX = 1f, lastMoveDirY = 0f;

    private long targetPulseUntilMs = 0;
    private boolean atkHeld = false;
    private Runnable atkHoldRepeater;

    /**
     * Maps top-bar icons 0..7 to window toggles, and any other index only closes the floating
     * menus. Icon 2 goes to the overlay controller's mall modal, and icons 4 and 6 use the
     * dedicated quest and guild toggles.
     */
    private void onTopIconTapped(int src5Index) {
        dismissFloatingMenus();
        switch (src5Index) {
            case 0: if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4293853184L); break;
            case 1: if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4294049792L); break;
            case 2: if (overlayController != null) overlayController.toggleMallModal(); break;
            case 3: if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4294311936L); break;
            case 4: if (bridgeReceiver != null) bridgeReceiver.toggleQuestWindow(); break;
            case 5: if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4294115328L); break;
            case 6: if (bridgeReceiver != null) bridgeReceiver.toggleGuildWindow(); break;
            case 7: if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4294836224L); break;
        }
    }

    /**
     * Controls are tested in a fixed order and the first hit returns true, so the caller stops.
     * Padding is dp(3) for the dock and send buttons, dp(2) for the belt, stances and bar, and
     * dp(4) for emoji. Send and emoji are checked before the broader chat bar, so they win
     * wherever they overlap it, and false leaves the touch to the caller.
     */
    private boolean handleBottomDockTouchDown(float x, float y,
                                              SkybladeBridgeReceiver.BridgeState state) {
        if (hitRect(dockSkillTreeBtn, x, y, dp(3))) {
            hapticTap();
            // Uses the same window id as top icon 7; the martial button below matches icon 3 and
            // the unassigned-skill path in onOrbDown.
            if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4294836224L);
            return true;
        }
        if (hitRect(dockMartialBtn, x, y, dp(3))) {
            hapticTap();
            if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4294311936L);
            return true;
        }
        for (int i = 0; i < 4; i++) {
            if (hitRect(beltSlotRects[i], x, y, dp(2))) {
                hapticTap();
                pressedBeltIdx = i;
                beltLongHandled = false;
                // Clears any pending check from an earlier press, so only one long-press runnable
                // is ever waiting.
                cancelBeltLongPress();
                final int idx = i;
                // Fires after 460 ms. It clears pressedBeltIdx and sets beltLongHandled, then
                // returns an occupied slot (mfaceIdx > 0) to the bag or opens the picker for an
                // empty one. It reads the state captured at touch-down.
                beltLongPressRunnable = () -> {
                    // The press may have ended, or moved to another slot, before the timer fires.
                    if (pressedBeltIdx != idx) return;
                    beltLongHandled = true;
                    pressedBeltIdx = -1;
                    if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    SkybladeBridgeReceiver.BeltSlot bs = (state.belt != null && idx < state.belt.length) ? state.belt[idx] : null;
                    if (bs != null && bs.mfaceIdx > 0 && bridgeReceiver != null) {
                        bridgeReceiver.moveBeltToBag(idx);
                        showStatusBanner("Returned Belt F" + (idx + 1) + " item to Bag");
                    } else {
                        beltPickerTargetIdx = idx;
                    }
                    invalidate();
                };
                handler.postDelayed(beltLongPressRunnable, 460L);
                return true;
            }
        }
        if (hitRect(stanceRunRect, x, y, dp(2))) {
            hapticTap();
            if (bridgeReceiver != null) bridgeReceiver.sendCommand("RUN");
            return true;
        }
        if (hitRect(stanceFlyRect, x, y, dp(2))) {
            hapticTap();
            // Bit value 2 of stanceMask means flight is active. Takeoff is refused at 90% load or
            // more, but the command is still sent while flight is active, whatever the load.
            boolean flightActive = (state.stanceMask & 2) != 0;
            if (state.weightPct >= 90 && !flightActive) {
                showStatusBanner("Too heavy to fly (" + state.weightPct + "% load) \u2014 store items with Joora");
            } else if (bridgeReceiver != null) {
                bridgeReceiver.sendCommand("FLY");
            }
            return true;
        }
        if (hitRect(stanceSitRect, x, y, dp(2))) {
            hapticTap();
            toggleSitMeditate();
            return true;
        }
        if (hitRect(chatSendRect, x, y, dp(3))) {
            hapticTap();
            if (keyboard != null) keyboard.showChatComposer("");
            return true;
        }
        if (hitRect(chatEmojiRect, x, y, dp(4))) {
            hapticTap();
            if (keyboard != null) keyboard.toggleEmotePicker();
            invalidate();
            return true;
        }
        if (hitRect(chatBarRect, x, y, dp(2))) {
            hapticTap();
            if (keyboard != null) keyboard.showChatComposer("");
            return true;
        }
        // While the log is expanded, a tap inside it collapses it and consumes the touch.
        if (chatLogExpanded && chatHistoryBoxRect.contains(x, y)) {
            chatLogExpanded = false;
            invalidate();
            return true;
        }
        return false;
    }

    private void onBeltSlotTapped(int idx, SkybladeBridgeReceiver.BridgeState state) {
        SkybladeBridgeReceiver.BeltSlot slot =
            state.belt != null && idx < state.belt.length ? state.belt[idx] : null;
        // An empty, unassigned or zero-quantity slot toggles the picker for that index, so tapping
        // it twice closes the picker again; only a stocked slot is drunk.
        if (slot == null || slot.mfaceIdx <= 0 || slot.qty <= 0) {
            beltPickerTargetIdx = (beltPickerTargetIdx == idx) ? -1 : idx;
            invalidate();
            return;
        }
        drinkBeltIndex(idx);
    }

    public void drinkBeltIndex(int idx) {
        // Indices outside 0..3 are ignored; useBeltSlot below converts 1-based numbers, so
        // useBeltSlot(1) drinks index 0.
        if (idx < 0 || idx > 3) return;
        beltFlashUntil[idx] = System.currentTimeMillis() + 220L;
        if (bridgeReceiver != null && bridgeReceiver.isInGame()) {
            bridgeReceiver.useBeltSlotDirect(idx);
        } else {
            // Not in game through the bridge: fall back to the F1..F4 hotkeys.
            XKeycode[] beltKeys = {
                XKeycode.KEY_F1, XKeycode.KEY_F2, XKeycode.KEY_F3, XKeycode.KEY_F4
            };
            tapKey(beltKeys[idx]);
        }
        invalidate();
    }

    public void useBeltSlot(int slot) {
        drinkBeltIndex(slot - 1);
    }

    /**
     * Presses Ctrl then P at once and releases them 48 ms later in reverse order, so P is seen
     * while Ctrl is still down.
     */
    private void toggleSitMeditate() {
        xServer.injectKeyPress(XKeycode.KEY_CTRL_L);
        xServer.injectKeyPress(XKeycode.KEY_P);
        handler.postDelayed(() -> {
            xServer.injectKeyRelease(XKeycode.KEY_P);
            xServer.injectKeyRelease(XKeycode.KEY_CTRL_L);
        }, 48L);
    }

    /**
     * Returns the first orb in list order whose circle, padded by dp(5), holds the point, so
     * overlapping orbs resolve to the earlier one.
     */
    private CombatOrb hitTestOrbs(float x, float y) {
        for (CombatOrb o : orbs) {
            if (o.hitTest(x, y, dp(5))) return o;
        }
        return null;
    }

    /**
     * Every press flashes the orb for 180 ms and taps haptics before branching on the action. ATK
     * sends a basic attack, fires once, then starts a repeater after 560 ms. The repeater fires
     * every 600 ms while atkHeld stays true and the HUD is drawn, and onOrbUp stops it.
     */
    private void onOrbDown(int pointerId, CombatOrb orb, float x, float y,
                           SkybladeBridgeReceiver.BridgeState state) {
        orb.pressed = true;
        orb.flashUntilMs = System.currentTimeMillis() + 180L;
        hapticTap();
        switch (orb.action) {
            case ATK:
                atkHeld = true;
                if (bridgeReceiver != null) bridgeReceiver.sendCommand("BASIC_ATK");
                fireTargetCombatAction(false);
                // The old repeater is cancelled before being replaced, so two chains never run at
                // once.
                cancelAtkHoldRepeater();
                atkHoldRepeater = new Runnable() {
                    @Override public void run() {
                        // Returning without reposting ends the repeat chain for good.
                        if (!atkHeld || !isInGameHudDrawn()) return;
                        fireTargetCombatAction(false);
                        handler.postDelayed(this, 600L);
                    }
                };
                handler.postDelayed(atkHoldRepeater, 560L);
                break;
            case SKILL_F5: case SKILL_F6: case SKILL_F7: case SKILL_F8:
                // An assigned slot only starts an aim gesture here, and the cast happens in
                // finishSkillAimDrag; an unassigned slot opens the martial window instead.
                int mi = orb.martialIdx;
                SkybladeBridgeReceiver.MartialSlot ms = state.martial != null && mi < state.martial.length
                    ? state.martial[mi] : null;
                if (ms != null && ms.isAssigned()) {
                    skillAimPointerId = pointerId;
                    skillAimSlotIdx = mi;
                    skillAimDragging = false;
                    skillAimX = skillAimStartX = x;
                    skillAimY = skillAimStartY = y;
                } else if (bridgeReceiver != null) {
                    bridgeReceiver.toggleNativeWindow(4294311936L);
                }
                break;
            case STOP:
                // Stops running macros, clears the bridge and guide targets, then clicks client
                // point (400, 302) near the centre of the screen.
                if (macroEngine != null && macroEngine.isRunning()) macroEngine.stopAll();
                if (bridgeReceiver != null) { bridgeReceiver.clearTarget(); bridgeReceiver.sendCommand("BASIC_ATK"); }
                clearGuideTarget();
                clickPcCoord(400, 302);
                break;
            case TARGET:
                // Only records the start here; finishTargetHoldDrag decides later whether this was
                // a tap or a drag. The hint stays visible for 2600 ms.
                targetDragPointerId = pointerId;
                targetDragging = false;
                targetDragStartX = targetDragX = x;
                targetDragStartY = targetDragY = y;
                targetDragCandidate = null;
                showTargetHintUntilMs = System.currentTimeMillis() + 2600L;
                break;
            case POWER_RAGE:
                // Below level 50 only a banner is shown and no command is sent.
                if (state.level < 50) {
                    showStatusBanner("Power Attack unlocks at Level 50");
                } else if (bridgeReceiver != null) {
                    bridgeReceiver.sendCommand("POWER_ATK");
                }
                break;
            case LOOT:
                pickupNearestDrop(true);
                break;
            case PK_TOGGLE:
                if (bridgeReceiver != null) bridgeReceiver.sendCommand("PK");
                break;
            case AUTO_HUNT:
                if (overlayController != null) overlayController.toggleAutoModal();
                break;
            case FLY_LEAP:
                fireQinggongFly();
                break;
        }
    }

    /**
     * Release clears the pressed look; ATK is the only action with extra held state to stop.
     */
    private void onOrbUp(CombatOrb orb) {
        orb.pressed = false;
        if (orb.action == OrbAction.ATK) {
            atkHeld = false;
            cancelAtkHoldRepeater();
        }
    }

    /**
     * Becomes a drag once the finger moves more than 12 dp from its start and stays one until
     * finish. Each later move recomputes the preview candidate within 95 units of the mapped
     * point.
     */
    private void updateTargetHoldDrag(float x, float y) {
        targetDragX = x;
        targetDragY = y;
        if (!targetDragging) {
            double dist = Math.hypot(x - targetDragStartX, y - targetDragStartY);
            if (dist > dp(12)) targetDragging = true;
        }
        if (targetDragging && bridgeReceiver != null) {
            int[] ps = viewToXServer(x, y);
            targetDragCandidate = bridgeReceiver.findMobNear(ps[0], ps[1], 95);
        }
    }

    /**
     * A drag locks the nearest mob within 105 units, a bit wider than the 95-unit preview. On
     * success it pulses the target for 450 ms and moves the pointer onto the mob; a plain tap
     * cycles targets instead. The gesture state is always reset afterwards.
     */
    private void finishTargetHoldDrag(float x, float y) {
        CombatOrb tgt = findOrb("tgt");
        if (tgt != null) tgt.pressed = false;

        if (targetDragging) {
            int[] ps = viewToXServer(x, y);
            if (bridgeReceiver != null) {
                SkybladeBridgeReceiver.MobInfo picked = bridgeReceiver.lockMobNear(ps[0], ps[1], 105);
                if (picked != null) {
                    targetPulseUntilMs = System.currentTimeMillis() + 450L;
                    xServer.injectPointerMove(picked.sx, picked.sy);
                }
            }
        } else {
            cycleTargetMonster();
        }
        targetDragPointerId = -1;
        targetDragging = false;
        targetDragCandidate = null;
    }

    /**
     * Uses a 14 dp threshold, slightly larger than the 12 dp for target drags, and once set the
     * flag stays set until the gesture finishes.
     */
    private void updateSkillAimDrag(float x, float y) {
        skillAimX = x;
        skillAimY = y;
        if (!skillAimDragging) {
            double dist = Math.hypot(x - skillAimStartX, y - skillAimStartY);
            if (dist > dp(14)) skillAimDragging = true;
        }
    }

    /**
     * The gesture is copied into locals and reset before any return, so an invalid slot or a
     * cancel never leaves an aim half active. Slot 0..3 maps to orb ids f5..f8.
     */
    private void finishSkillAimDrag(float x, float y, SkybladeBridgeReceiver.BridgeState state) {
        int slot = skillAimSlotIdx;
        CombatOrb orb = findOrb("f" + (5 + slot));
        if (orb != null) orb.pressed = false;
        boolean wasDrag = skillAimDragging;
        skillAimPointerId = -1;
        skillAimSlotIdx = -1;
        skillAimDragging = false;
        if (slot < 0 || slot > 3) return;

        if (wasDrag) {
            if (hitRect(skillAimCancelRect, x, y, dp(6))) {
                showStatusBanner("Cancelled aimed cast");
                return;
            }
            int[] ps = viewToXServer(x, y);
            // The mapped point is clamped to 20..780 by 20..580, so a drag that maps to (-15, 600)
            // casts at (20, 580).
            castAssignedMartialAtPoint(slot, clampInt(ps[0], 20, 780), clampInt(ps[1], 20, 580));
        } else {
            // Lifting without dragging casts on the currently active mob.
            castAssignedMartialSlot(slot, bridgeReceiver != null
                ? bridgeReceiver.getActiveMob(true, false) : null);
        }
    }

    /**
     * Sends CAST_SLOT first. A buff-role skill then right-clicks (400, 295) near the centre and
     * stops. Other skills need a mob: the hint, else the active mob, else a banner asking for a
     * target.
     */
    public void castAssignedMartialSlot(int slot, SkybladeBridgeReceiver.MobInfo hint) {
        if (slot < 0 || slot > 3 || bridgeReceiver == null) return;
        SkybladeBridgeReceiver.MartialSlot ms = bridgeReceiver.getState().martial[slot];
        CombatOrb orb = findOrb("f" + (5 + slot));
        if (orb != null) orb.flashUntilMs = System.currentTimeMillis() + 240L;
        bridgeReceiver.sendCommand("CAST_SLOT|" + slot);
        if (ms != null && ms.isBuffRole()) {
            castRightClickAt(400, 295);
            return;
        }
        SkybladeBridgeReceiver.MobInfo active = hint != null ? hint :
            bridgeReceiver.getActiveMob(true, false);
        if (active != null) {
            fireCombatOnMob(active, true);
        } else {
            showStatusBanner("Select a target first");
        }
    }

    private void castAssignedMartialAtPoint(int slot, int px, int py) {
        if (bridgeReceiver != null) bridgeReceiver.sendCommand("CAST_SLOT|" + slot);
        castRightClickAt(px, py);
    }

    /**
     * Ends joystick movement first; the pointer moves 38 ms later, and the right button is held
     * for 58 ms.
     */
    private void castRightClickAt(int px, int py) {
        if (joyMoving) stopJoystickMove(false);
        handler.postDelayed(() -> {
            xServer.injectPointerMove(px, py);
            xServer.injectPointerButtonPress(Pointer.Button.BUTTON_RIGHT);
            handler.postDelayed(() ->
                xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_RIGHT), 58L);
        }, 38L);
    }

    /**
     * Holds Alt while moving the pointer to a point clamped to 28..772 by 28..572. It left-clicks
     * 24 ms later, then releases the button and Alt together after another 56 ms.
     */
    public void jumpTowardScreenPoint(int px, int py) {
        if (joyMoving) stopJoystickMove(false);
        int jx = clampInt(px, 28, 772);
        int jy = clampInt(py, 28, 572);
        xServer.injectKeyPress(XKeycode.KEY_ALT_L);
        xServer.injectPointerMove(jx, jy);
        handler.postDelayed(() -> {
            xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
            handler.postDelayed(() -> {
                xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
                xServer.injectKeyRelease(XKeycode.KEY_ALT_L);
            }, 56L);
        }, 24L);
    }

    public void fireQinggongFly() {
        // Leap along the joystick direction, or the last move direction when idle,
        // relative to the centre of the 800x600 client screen.
        float dx = joyMoving ? joyNormX : lastMoveDirX;
        float dy = joyMoving ? joyNormY : lastMoveDirY;
        float len = (float) Math.hypot(dx, dy);
        // A vector shorter than 0.1 counts as no direction and defaults to straight right.
        if (len < 0.1f) { dx = 1f; dy = 0f; } else { dx /= len; dy /= len; }
        // The unit vector is scaled by 250 across and 190 down; (0.6, 0.8) gives (550, 452), and
        // the default (1, 0) gives (650, 300).
        int px = Math.round(dx * 250f + 400f);
        int py = Math.round(dy * 190f + 300f);
        jumpTowardScreenPoint(px, py);
    }

}
