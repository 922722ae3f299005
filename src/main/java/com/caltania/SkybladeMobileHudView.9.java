/*
 * Overlay view that turns touches into injected X server pointer and key events for a game that
 * uses a fixed coordinate space centred near (400, 300). A joystick drag holds the left button
 * down while it steers the pointer around that centre. Viewport taps and drags become clicks,
 * drags, bag-slot menus, mob locks or attacks, depending on the game state from the bridge
 * receiver. In edit mode the joystick and combat orbs can be dragged to new positions, which are
 * then saved. Timed press and release steps run on a main-looper Handler, and the shared actionSeq
 * counter lets a newer combat action void a pending one. Each role (joystick, viewport, edit drag)
 * owns one pointer id, and -1 means no finger owns it.
 */
package com.caltania;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;
import java.util.ArrayList;
import java.util.List;

/**
 * Skyblade mobile HUD overlay for Caltania.
 */
public class SkybladeMobileHudView extends View {
    /**
     * Delayed injections and the long-press timer run on the UI thread, so they see the same
     * fields as touch handling without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tap feedback circles added by viewport taps; each records its start time so it can be aged
     * when drawn.
     */
    private final List<TapRipple> ripples = new ArrayList<>();

    private final XServer xServer;
    /**
     * View-space area excluded from the dynamic joystick zone, so touches there never start
     * steering.
     */
    private final RectF compassRect = new RectF();

    /**
     * Source of game state (mobs, drops, bag, modals); may be null, and every use in this class
     * checks for that.
     */
    private SkybladeBridgeReceiver bridgeReceiver;
    private SkybladeMacroEngine macroEngine;

    // ---- layout prefs ----
    private boolean directTouch = true;
    /**
     * When true the joystick can start anywhere in the lower-left zone instead of only around its
     * rest position.
     */
    private boolean dynamicJoystick = false;
    private boolean hapticsEnabled = true;

    // ---- combat orb data ----
    private static class CombatOrb {
        /**
         * Builds the preference keys "pos_<id>_x" and "pos_<id>_y" used when the orb is moved in
         * edit mode.
         */
        final String id;
        final String staticLabel;
        final OrbAction action;
        final Rect defaultSrc;
        final int martialIdx;
        /**
         * Centre and radius in view pixels; edit mode changes cx and cy.
         */
        float cx, cy, radius;
        boolean pressed = false;
        long flashUntilMs = 0;
        CombatOrb(String id, String staticLabel, OrbAction action, Rect defaultSrc, int martialIdx) {
            this.id = id;
            this.staticLabel = staticLabel;
            this.action = action;
            this.defaultSrc = defaultSrc;
            this.martialIdx = martialIdx;
        }
        /**
         * Circle test with the radius widened by pad, comparing squared distances to avoid a
         * square root; with radius 40 and pad 8, points up to 48 px from the centre hit.
         */
        boolean hitTest(float x, float y, float pad) {
            float dx = x - cx, dy = y - cy; float r = radius + pad;
            return dx * dx + dy * dy <= r * r;
        }
    }

    // ---- tap feedback ----
    private static class TapRipple {
        final float x;
        final float y;
        final int color;
        final long startMs;
        TapRipple(float x, float y, int color) {
            this.x = x;
            this.y = y;
            this.color = color;
            // Wall-clock start time of the ripple's animation.
            startMs = System.currentTimeMillis();
        }
    }

    // ---- joystick state ----
    private float joyCenterX, joyCenterY, joyKnobX, joyKnobY, joyRadius;
    /**
     * Rest position that stopJoystickMove(false) restores to both centre and knob; only edit mode
     * moves it.
     */
    private float joyRestX, joyRestY;
    private int   joyPointerId = -1;
    private boolean joyMoving = false;
    /**
     * Unit direction of the current drag, zeroed whenever movement stops.
     */
    private float joyNormX = 0f, joyNormY = 0f;
    /**
     * Last non-zero movement direction, kept after stopping; both joystick drags and ground taps
     * update it, and it starts pointing right.
     */
    private float lastMoveDirX = 1f, lastMoveDirY = 0f;
    /**
     * Throttles pointer moves while steering to at most one per 40 ms.
     */
    private long  lastJoyUpdateMs = 0;

    // ---- viewport gestures ----
    private int   vpPointerId1 = -1;
    private float vpX1, vpY1;
    /**
     * Touch-down position; the drag threshold is measured from here.
     */
    private float vpStartX, vpStartY;
    private boolean vpDragging = false;
    /**
     * Set once the long-press fires, so the following up event does not also click.
     */
    private boolean vpPlayerHoldTriggered = false;
    private Runnable playerHoldRunnable;
    /**
     * Time and game coordinates of the previous ground tap, used to detect a double tap.
     */
    private long lastGroundTapMs = 0;
    private int lastGroundTapGx = -1;
    private int lastGroundTapGy = -1;

    // ---- edit mode ----
    private int   editDragPointerId = -1;
    private boolean editDraggingJoy = false;
    private CombatOrb editDraggingOrb = null;
    /**
     * Offset from finger to grabbed centre, so the item moves without jumping under the finger.
     */
    private float editOffsetX = 0f, editOffsetY = 0f;

    // ---- click-lock target ----
    private long targetPulseUntilMs = 0;

    /**
     * Incremented by fireCombatOnMob; its delayed step compares its captured value and drops
     * itself when a newer action has started.
     */
    private int actionSeq = 0;

    /**
     * Clicks the bridge-reported drop when in game, otherwise clicks (400, 304) and can show a
     * banner. The joystick is stopped first so its held left button is released before the click's
     * own press.
     */
    public void pickupNearestDrop(boolean showBanner) {
        if (bridgeReceiver != null && bridgeReceiver.isInGame()) {
            SkybladeBridgeReceiver.BridgeState s = bridgeReceiver.getState();
            // Drop coordinates under 16 count as unusable and fall through to the fallback click.
            if (s.hasDrop && s.dropX >= 16 && s.dropY >= 16) {
                if (joyMoving) stopJoystickMove(false);
                clickPcCoord(s.dropX, s.dropY);
                return;
            }
        }
        if (joyMoving) stopJoystickMove(false);
        clickPcCoord(400, 304);
        if (showBanner) showStatusBanner("No loot nearby");
    }

    /** Cycles the lock to the next monster and moves the pointer onto it. */
    private void cycleTargetMonster() {
        // Yields null when there is no bridge receiver, giving the same banner as finding no
        // monster.
        SkybladeBridgeReceiver.MobInfo m = bridgeReceiver != null
                ? bridgeReceiver.cycleNextMob() : null;
        if (m == null) {
            showStatusBanner("No monster in sight");
            return;
        }
        // Highlights the target for 450 ms.
        targetPulseUntilMs = System.currentTimeMillis() + 450;
        xServer.injectPointerMove(m.sx, m.sy);
        invalidate();
    }

    /** Fires LMB, or RMB when {@code altFire} is set, on the active monster. */
    public void fireTargetCombatAction(boolean altFire) {
        SkybladeBridgeReceiver.MobInfo m = bridgeReceiver != null
                ? bridgeReceiver.getActiveMob(true, false) : null;
        if (m == null) {
            showStatusBanner("No monster in sight");
            return;
        }
        fireCombatOnMob(m, altFire);
    }

    /**
     * Moves the pointer onto the mob, then after 32 ms re-reads the mob's live position, moves
     * again, presses the chosen button and releases it 60 ms later. Positions are clamped to
     * 16..784 by 18..584, so a mob reported at (5, 590) is aimed at (16, 584).
     */
    public void fireCombatOnMob(SkybladeBridgeReceiver.MobInfo m, boolean altFire) {
        if (m == null) return;
        if (joyMoving) stopJoystickMove(false);
        final int seq = ++actionSeq;
        final int mobId = m.id;
        final int startX = clampInt(m.sx, 16, 784);
        final int startY = clampInt(m.sy, 18, 584);
        final Pointer.Button btn = altFire ? Pointer.Button.BUTTON_RIGHT : Pointer.Button.BUTTON_LEFT;
        targetPulseUntilMs = System.currentTimeMillis() + 380;
        invalidate();
        xServer.injectPointerMove(startX, startY);
        handler.postDelayed(() -> {
            // A newer combat action, or anything else that bumps actionSeq, cancels this one
            // before it presses.
            if (seq != actionSeq) return;
            int cx = startX;
            int cy = startY;
            SkybladeBridgeReceiver br = this.bridgeReceiver;
            if (br != null) {
                // Follow the mob if it moved since the first pointer move.
                for (SkybladeBridgeReceiver.MobInfo live : br.getState().mobs) {
                    if (live.id == mobId && live.isOnScreen()) {
                        cx = clampInt(live.sx, 16, 784);
                        cy = clampInt(live.sy, 18, 584);
                        break;
                    }
                }
            }
            xServer.injectPointerMove(cx, cy);
            xServer.injectPointerButtonPress(btn);
            // The release is not sequence-checked, so a press that went out always gets its
            // release.
            handler.postDelayed(() -> xServer.injectPointerButtonRelease(btn), 60);
        }, 32);
    }

    /**
     * Moves, presses 20 ms later and releases 48 ms after the press; these steps ignore actionSeq,
     * so they are not cancelled by newer actions.
     */
    public void clickPcCoord(int x, int y) {
        xServer.injectPointerMove(x, y);
        handler.postDelayed(() -> {
            xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
            handler.postDelayed(() -> xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT), 48);
        }, 20);
    }

    /**
     * Key is held for 40 ms before release.
     */
    public void tapKey(XKeycode keycode) {
        xServer.injectKeyPress(keycode);
        handler.postDelayed(() -> xServer.injectKeyRelease(keycode), 40);
    }

    // -----------------------------------------------------------------------
    // Joystick
    // -----------------------------------------------------------------------
    private boolean isJoystickZone(float x, float y, int windowMask) {
        // Touches over the left panel band belong to the open game windows.
        if ((windowMask & 0x75) != 0) {
            // Converted to game coordinates; when any bit of 0x75 is set, touches at x at most 310
            // with y in 36..485 are left to the game windows.
            int[] pcFence = viewToXServer(x, y);
            if (pcFence[0] <= 310 && pcFence[1] >= 36 && pcFence[1] <= 485) {
                return false;
            }
        }
        if (dynamicJoystick) {
            float w = getWidth(), h = getHeight();
            // Lower-left zone: left 32% of the width and bottom 54% of the height, so on a 2000 by
            // 1000 view that is x up to 640 and y from 460.
            return x <= w * 0.32f && y >= h * 0.46f && !compassRect.contains(x, y);
        }
        // Fixed mode accepts a circle around the rest position, 16 dp wider than the joystick.
        float dx = x - joyRestX, dy = y - joyRestY, reach = joyRadius + dp(16);
        return dx * dx + dy * dy <= reach * reach;
    }

    /**
     * Knob is held within 86% of the radius. Beyond a 9 dp dead zone, the unit direction is mapped
     * to a game target 165 units wide and 130 units tall around (400, 300): dragging straight
     * right aims at (565, 300), straight up at (400, 170).
     */
    private void updateJoystick(float x, float y, boolean isDown) {
        float dx = x - joyCenterX, dy = y - joyCenterY;
        float dist = (float) Math.hypot(dx, dy);
        float maxR = joyRadius * 0.86f;
        if (dist > maxR && dist > 0f) {
            joyKnobX = joyCenterX + (dx / dist) * maxR;
            joyKnobY = joyCenterY + (dy / dist) * maxR;
        } else {
            joyKnobX = x;
            joyKnobY = y;
        }
        // Inside the dead zone the button is released but the centre is kept, so a dynamic
        // joystick stays where the finger placed it.
        if (dist < dp(9)) {
            if (joyMoving) stopJoystickMove(true);
            return;
        }
        joyNormX = dx / dist;
        joyNormY = dy / dist;
        lastMoveDirX = joyNormX;
        lastMoveDirY = joyNormY;
        int targetX = clampInt(Math.round(joyNormX * 165 + 400), 28, 772);
        int targetY = clampInt(Math.round(joyNormY * 130 + 300), 28, 572);
        long now = System.currentTimeMillis();
        // The first movement cancels pending combat actions, sends BASIC_ATK, then presses and
        // holds the left button at the target; later updates only move the pointer, at most every
        // 40 ms.
        if (!joyMoving) {
            cancelCombatActions();
            SkybladeBridgeReceiver drag = bridgeReceiver;
            if (drag != null) drag.sendCommand("BASIC_ATK");
            joyMoving = true;
            lastJoyUpdateMs = now;
            // Vibrates only when the call comes from a down event.
            if (isDown) hapticTap();
            xServer.injectPointerMove(targetX, targetY);
            xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
        } else if (now - lastJoyUpdateMs >= 40) {
            lastJoyUpdateMs = now;
            xServer.injectPointerMove(targetX, targetY);
        }
    }

    private void stopJoystickMove(boolean keepCenterVisual) {
        // Releases only when a press is held, so repeated stops send no extra release.
        if (joyMoving) {
            xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
            joyMoving = false;
        }
        joyNormX = 0; joyNormY = 0;
        // False snaps everything back to the rest position; true recentres only the knob on the
        // current centre.
        if (!keepCenterVisual) {
            joyKnobX = joyRestX; joyKnobY = joyRestY;
            joyCenterX = joyRestX; joyCenterY = joyRestY;
        } else {
            joyKnobX = joyCenterX; joyKnobY = joyCenterY;
        }
    }

    /**
     * Frees the joystick pointer and resumes any macro steering that was paused.
     */
    private void releaseJoystick() {
        stopJoystickMove(false);
        joyPointerId = -1;
        if (macroEngine != null) macroEngine.setSteeringPaused(false);
    }

    // -----------------------------------------------------------------------
    // Edit mode
    // -----------------------------------------------------------------------
    private boolean handleEditTouch(MotionEvent e, int action, int pointerId, float x, float y) {
        // Consumes every event. Only one edit drag runs at a time, and orbs are tested before the
        // joystick, so an orb overlapping the joystick is the one grabbed.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (editDragPointerId != -1) return true;
                CombatOrb hit = hitTestOrbs(x, y);
                if (hit != null) {
                    editDragPointerId = pointerId;
                    editDraggingOrb = hit;
                    editDraggingJoy = false;
                    editOffsetX = hit.cx - x; editOffsetY = hit.cy - y;
                    hapticTap();
                    return true;
                }
                float dx = x - joyCenterX, dy = y - joyCenterY;
                float r = joyRadius + dp(12);
                if (dx * dx + dy * dy <= r * r) {
                    editDragPointerId = pointerId;
                    editDraggingJoy = true; editDraggingOrb = null;
                    editOffsetX = joyCenterX - x; editOffsetY = joyCenterY - y;
                    hapticTap();
                    return true;
                }
                // Touches on empty space are still consumed so they never reach the game.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (editDragPointerId == -1) return true;
                // The dragging finger may be missing from this event, in which case nothing moves.
                int idx = e.findPointerIndex(editDragPointerId);
                if (idx < 0) return true;
                float fx = e.getX(idx) + editOffsetX;
                float fy = e.getY(idx) + editOffsetY;
                int w = getWidth(), h = getHeight();
                if (editDraggingJoy) {
                    // Keeps the whole joystick plus a 6 dp margin on screen; centre, rest and knob
                    // move together so live and resting positions agree.
                    float clampX = clamp(fx, joyRadius + dp(6), w - joyRadius - dp(6));
                    float clampY = clamp(fy, joyRadius + dp(6), h - joyRadius - dp(6));
                    joyCenterX = clampX; joyRestX = clampX; joyKnobX = joyCenterX;
                    joyCenterY = clampY; joyRestY = clampY; joyKnobY = joyCenterY;
                } else if (editDraggingOrb != null) {
                    CombatOrb o = editDraggingOrb;
                    // Orbs keep a 4 dp margin from the view edges.
                    o.cx = clamp(fx, o.radius + dp(4), w - o.radius - dp(4));
                    o.cy = clamp(fy, o.radius + dp(4), h - o.radius - dp(4));
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Cancel ends the drag whatever pointer it names; the position reached is saved
                // under the joystick or orb keys.
                if (pointerId == editDragPointerId || action == MotionEvent.ACTION_CANCEL) {
                    if (editDraggingJoy) {
                        savePos("pos_joy_x", "pos_joy_y", joyRestX, joyRestY);
                    } else if (editDraggingOrb != null) {
                        savePos("pos_" + editDraggingOrb.id + "_x",
                                "pos_" + editDraggingOrb.id + "_y",
                                editDraggingOrb.cx, editDraggingOrb.cy);
                    }
                    editDragPointerId = -1;
                    editDraggingJoy = false; editDraggingOrb = null;
                    invalidate();
                }
                return true;
            }
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Viewport direct gestures
    // -----------------------------------------------------------------------
    private boolean handleViewportOnlyTouch(MotionEvent e, int action, int pointerId, float x, float y) {
        // Returns false only when direct touch is off, leaving the event to the caller.
        if (!directTouch) return false;
        SkybladeBridgeReceiver.BridgeState s = SkybladeBridgeReceiver.BridgeState.empty();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handleViewportDown(pointerId, x, y, s);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Only the tracked viewport finger is followed; other fingers' moves are ignored.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int pid = e.getPointerId(i);
                    if (pid == vpPointerId1) { vpX1 = e.getX(i); vpY1 = e.getY(i); handleViewportMove(vpX1, vpY1); }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handleViewportUp(pointerId, x, y, s);
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseAllInputs();
                return true;
        }
        return true;
    }

    /** Returns the filled bag or equipment slot under a point in game coordinates, or null. */
    private SkybladeBridgeReceiver.BagItem hitTestFilledBagOrEquipSlot(int px, int py,
                                                                       SkybladeBridgeReceiver.BridgeState s) {
        // Needs bit 2 of modalMask and a bag list. Items with mfaceIdx of zero or less are
        // skipped, and equipped items are tested against their own 32 px square at eqX, eqY,
        // skipped when either coordinate is not positive.
        if ((s.modalMask & 2) == 0 || s.bagItems == null) return null;
        final int wx = s.bagWinX;
        final int wy = s.bagWinY;
        final int scr = s.bagScrollRow;
        for (SkybladeBridgeReceiver.BagItem it : s.bagItems) {
            if (it.mfaceIdx <= 0) continue;
            if (it.isEquippedSlot()) {
                if (it.eqX <= 0 || it.eqY <= 0) continue;
                if (px >= it.eqX && px < it.eqX + 32
                        && py >= it.eqY && py < it.eqY + 32) {
                    return it;
                }
                continue;
            }
            // Bag body slots 15..64 form a 5-column grid showing 4 rows at a time.
            if (it.slotIdx < 15 || it.slotIdx >= 65) continue;
            // Slot 27 with scroll row 1 gives vis 12, row 2 - 1 = 1 and column 2, so its cell
            // starts at (wx + 108, wy + 228); cells are 32 px on a 35 px pitch, so the 3 px gaps
            // hit nothing.
            final int vis = it.slotIdx - 15;
            final int r = vis / 5 - scr;
            final int c = vis % 5;
            // Rows scrolled above or below the four visible ones are skipped.
            if (r < 0 || r >= 4) continue;
            final int ix = wx + 38 + c * 35;
            final int iy = wy + 193 + r * 35;
            if (px >= ix && px < ix + 32
                    && py >= iy && py < iy + 32) {
                return it;
            }
        }
        return null;
    }

    /**
     * Only the first finger is tracked. The pointer moves at once without a press, and in game
     * with no modal open, a player within 56 game units arms a 1850 ms long-press timer.
     */
    private void handleViewportDown(int pointerId, float x, float y, SkybladeBridgeReceiver.BridgeState s) {
        if (vpPointerId1 != -1) return;
        vpPointerId1 = pointerId; vpX1 = x; vpStartX = x; vpY1 = y; vpStartY = y;
        vpDragging = false;
        vpPlayerHoldTriggered = false;
        int[] pc = viewToXServer(x, y);
        xServer.injectPointerMove(pc[0], pc[1]);
        // Long-press on another player opens its context menu.
        cancelPlayerHold();
        if (s.inGame && s.modalMask == 0 && bridgeReceiver != null) {
            final SkybladeBridgeReceiver.NearbyPlayer hit =
                    bridgeReceiver.findPlayerNear(pc[0], pc[1], 56);
            if (hit != null) {
                playerHoldRunnable = () -> {
                    // Fires only if the same finger is still down and has not started a drag.
                    if (vpPointerId1 == pointerId && !vpDragging) {
                        vpPlayerHoldTriggered = true;
                        if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        openPlayerContextMenu(hit);
                    }
                };
                handler.postDelayed(playerHoldRunnable, 1850);
            }
        }
    }

    /**
     * A drag starts after 12 dp of travel unless the long-press already fired; the button is
     * pressed at the start point so the game sees the drag begin where the finger landed.
     */
    private void handleViewportMove(float x, float y) {
        float mdx = x - vpStartX, mdy = y - vpStartY;
        float dist = (float) Math.hypot(mdx, mdy);
        int[] pc = viewToXServer(x, y);
        if (!vpDragging && !vpPlayerHoldTriggered && dist > dp(12)) {
            cancelPlayerHold();
            vpDragging = true;
            int[] pcStart = viewToXServer(vpStartX, vpStartY);
            xServer.injectPointerMove(pcStart[0], pcStart[1]);
            xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
        }
        if (vpDragging) xServer.injectPointerMove(pc[0], pc[1]);
    }

    /**
     * A drag ends with a release at the final point. A tap is handled in order: bag or equipment
     * slot menu, plain click inside a modal or outside the game, mob lock or attack, then a ground
     * tap.
     */
    private void handleViewportUp(int pointerId, float x, float y,
                                  SkybladeBridgeReceiver.BridgeState s) {
        if (pointerId != vpPointerId1) return;
        cancelPlayerHold();
        if (vpDragging) {
            int[] pc = viewToXServer(x, y);
            xServer.injectPointerMove(pc[0], pc[1]);
            xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
        } else if (!vpPlayerHoldTriggered) {
            if (joyMoving) stopJoystickMove(false);
            final int[] pc = viewToXServer(x, y);
            final SkybladeBridgeReceiver.BagItem bagTap =
                    s.inGame ? hitTestFilledBagOrEquipSlot(pc[0], pc[1], s) : null;
            if (bagTap != null) {
                hapticTap();
                openBagContextMenuForSlot(bagTap);
                // Reset here because the early return skips the reset at the end.
                vpPointerId1 = -1;
                return;
            }
            if (isPointInsideOpenNativeModal(pc[0], pc[1], s) || !s.inGame) {
                clickPcCoord(pc[0], pc[1]);
                ripples.add(new TapRipple(x, y, Color.parseColor("#E8C067")));
                invalidate();
            } else {
                // The earlier lock is kept so that a second tap on the same mob attacks, while the
                // first tap only locks it and moves the pointer onto it.
                final int prevLockId = bridgeReceiver != null ? bridgeReceiver.getLockedMobId() : -1;
                final SkybladeBridgeReceiver.MobInfo lockHit =
                        bridgeReceiver != null ? bridgeReceiver.lockMobNear(pc[0], pc[1], 56) : null;
                if (lockHit != null) {
                    targetPulseUntilMs = System.currentTimeMillis() + 420;
                    // A second tap on the already locked mob attacks it.
                    if (lockHit.id == prevLockId) {
                        if (bridgeReceiver != null) bridgeReceiver.sendCommand("BASIC_ATK");
                        fireCombatOnMob(lockHit, false);
                        ripples.add(new TapRipple(x, y, Color.parseColor("#EF4444")));
                    } else {
                        xServer.injectPointerMove(lockHit.sx, lockHit.sy);
                        ripples.add(new TapRipple(x, y, Color.parseColor("#FACC15")));
                    }
                    invalidate();
                } else {
                    // Direction from the game centre is stored only when the tap is more than 8
                    // units away; a tap at (500, 300) gives (1, 0).
                    float mdx = pc[0] - 400;
                    float mdy = pc[1] - 300;
                    float len = (float) Math.hypot(mdx, mdy);
                    if (len > 8) {
                        lastMoveDirX = mdx / len;
                        lastMoveDirY = mdy / len;
                    }
                    long now = System.currentTimeMillis();
                    // Double tap means within 380 ms and 65 units of the previous ground tap;
                    // every ground tap is recorded, so a third tap can pair with the second.
                    boolean dbl = now - lastGroundTapMs <= 380
                            && Math.hypot(pc[0] - lastGroundTapGx, pc[1] - lastGroundTapGy) <= 65;
                    lastGroundTapMs = now;
                    lastGroundTapGx = pc[0];
                    lastGroundTapGy = pc[1];
                    // Priority: a teleport buff casts with the right button, otherwise a double
                    // tap with stance bit 2 jumps, otherwise a plain click.
                    if (s.hasActiveTeleportBuff()) {
                        castRightClickAt(pc[0], pc[1]);
                        ripples.add(new TapRipple(x, y, Color.parseColor("#60A5FA")));
                    } else if ((s.stanceMask & 2) != 0 && dbl) {
                        jumpTowardScreenPoint(pc[0], pc[1]);
                        ripples.add(new TapRipple(x, y, Color.parseColor("#7DD3FC")));
                    } else {
                        clickPcCoord(pc[0], pc[1]);
                        ripples.add(new TapRipple(x, y, Color.parseColor("#E8C067")));
                    }
                    invalidate();
                }
            }
        }
        // Clears viewport state so the next touch-down can start a new gesture.
        vpPointerId1 = -1; vpDragging = false; vpPlayerHoldTriggered = false;
    }

}
