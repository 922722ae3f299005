/*
 * Turns touches on a HUD overlay into X server input and draws it over the game surface,
 * converting between view pixels and X server pixels with the same letterbox fit in both
 * directions. Each finger is tracked by pointer id in its own slot: joystick, viewport drag,
 * combat orbs, target drag or skill aim. Long-press and hold-repeat work runs as Runnables on one
 * main-thread Handler. releaseAllInputs cancels those Runnables first, then lets go of every held
 * control and resets each slot to -1 or false.
 */
package com.caltania;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XServer;
import java.util.HashMap;
import java.util.Map;

public class SkybladeMobileHudView extends View {
    public interface HudVisibilityListener {
        void onHudVisibilityChanged(boolean visible);
    }

    private final XServer xServer;
    /**
     * All timed Runnables are posted to this main-looper handler, so the cancel methods below must
     * remove them from this same instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable atkHoldRepeater;
    private Runnable beltLongPressRunnable;
    private Runnable playerHoldRunnable;
    private Runnable topSettingsLongPressRunnable;
    /**
     * Maps each touching pointer id to the orb it pressed, so several orbs can be held at once by
     * different fingers.
     */
    private final Map<Integer, CombatOrb> activeOrbPointers = new HashMap<>();
    /**
     * A value of -1 means no finger owns this gesture; the joystick, viewport and skill-aim
     * pointer ids use the same sentinel.
     */
    private int targetDragPointerId = -1;
    private boolean targetDragging = false;
    private int joyPointerId = -1; // 虚拟摇杆
    private int vpPointerId1 = -1; // 视角拖拽
    private boolean vpDragging = false;
    /**
     * Incremented on every cancelCombatActions, so a value read before a cancel no longer matches
     * the current one afterwards.
     */
    private int actionSeq = 0;
    private boolean atkHeld = false;

    private enum OrbAction { ATK, SKILL_F5, SKILL_F6, SKILL_F7, SKILL_F8, STOP, TARGET, POWER_RAGE, LOOT, PK_TOGGLE, AUTO_HUNT, FLY_LEAP }

    private static class CombatOrb {
        final String id;
        final String staticLabel;
        final OrbAction action;
        final Rect defaultSrc;
        final int martialIdx;
        float cx;
        float cy;
        float radius;
        boolean pressed = false;
        long flashUntilMs = 0;

        CombatOrb(String id, String staticLabel, OrbAction action, Rect defaultSrc, int martialIdx) {
            this.id = id;
            this.staticLabel = staticLabel;
            this.action = action;
            this.defaultSrc = defaultSrc;
            this.martialIdx = martialIdx;
        }

        // Circle hit test with extra slop added to the radius
        boolean hitTest(float x, float y, float slop) {
            // Compares squared distances, so no square root is taken. Example: radius 40 and slop
            // 10 give r 50; a point offset by (30, 40) gives 900 + 1600 = 2500 <= 2500, which
            // counts as a hit.
            float dx = x - cx;
            float dy = y - cy;
            float r = radius + slop;
            return dx * dx + dy * dy <= r * r;
        }
    }

    /**
     * Catches Throwable, so a null string or a non-number both yield def. Example: " 12 " gives
     * 12, and "abc" gives def.
     */
    private static int parseIntSafe(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Alpha is clamped to 0..255 before it replaces the top byte, so it cannot spill into the RGB
     * bits. Example: 0xFF112233 with alpha 128 gives 0x80112233, and with alpha 300 gives
     * 0xFF112233.
     */
    private static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * An empty rect never hits, even with slop. Otherwise every edge is inclusive and pushed
     * outward by slop on all four sides.
     */
    private static boolean hitRect(RectF r, float x, float y, float slop) {
        return !r.isEmpty()
                && x >= r.left - slop
                && x <= r.right + slop
                && y >= r.top - slop
                && y <= r.bottom + slop;
    }

    private SkybladeBridgeReceiver.MobInfo targetDragCandidate = null;

    // 技能长按瞄准
    private int skillAimPointerId = -1;

    private int skillAimSlotIdx = -1;
    private boolean skillAimDragging = false;

    // 顶部图标按下视觉
    private int pressedTopIconIdx = -1;

    private int pressedBeltIdx = -1;

    private boolean hapticsEnabled = true;

    private boolean vpPlayerHoldTriggered = false;

    // Checks whether an X server point lies within the bounds of a native game window open per modalMask
    private static boolean isPointInsideOpenNativeModal(int x, int y, SkybladeBridgeReceiver.BridgeState state) {
        // Coordinates are X server pixels. Each tested bit group has its own fixed box, and the
        // first match returns true. Only the bag box moves with bagWinX and bagWinY; the other
        // boxes are absolute, and mask 0x75 lets several bits share one box.
        int modalMask = state.modalMask;
        if (modalMask == 0) {
            return false;
        }
        if ((modalMask & 2) != 0 && x >= state.bagWinX - 4 && x <= state.bagWinX + 256 && y >= state.bagWinY - 4
                && y <= state.bagWinY + 412) {
            return true;
        }
        if ((modalMask & 8) != 0 && x >= 520 && x <= 796 && y >= 36 && y <= 465) {
            return true;
        }
        if ((modalMask & 0x75) != 0 && x >= 4 && x <= 340 && y >= 34 && y <= 490) {
            return true;
        }
        return (modalMask & 0x80) != 0 && x >= 120 && x <= 680 && y >= 60 && y <= 520;
    }

    /**
     * Sets atkHeld to false and stops the repeater in the same step, so a held attack cannot keep
     * firing after a cancel.
     */
    private void cancelCombatActions() {
        actionSeq++;
        atkHeld = false;
        cancelAtkHoldRepeater();
    }

    private void cancelAtkHoldRepeater() {
        if (atkHoldRepeater != null) {
            handler.removeCallbacks(atkHoldRepeater);
            atkHoldRepeater = null;
        }
    }

    private void cancelPlayerHold() {
        if (playerHoldRunnable != null) {
            handler.removeCallbacks(playerHoldRunnable);
            playerHoldRunnable = null;
        }
    }

    private void cancelTopSettingsLongPress() {
        if (topSettingsLongPressRunnable != null) {
            handler.removeCallbacks(topSettingsLongPressRunnable);
            topSettingsLongPressRunnable = null;
        }
    }

    private void cancelBeltLongPress() {
        if (beltLongPressRunnable != null) {
            handler.removeCallbacks(beltLongPressRunnable);
            beltLongPressRunnable = null;
        }
    }

    /**
     * Timers are cancelled first, so no long press or repeat can fire partway through the reset. A
     * viewport drag holds the X left button down, so that button is released explicitly. The orb
     * map is cleared only after every orb has had onOrbUp.
     */
    public void releaseAllInputs() {
        cancelCombatActions();
        cancelPlayerHold();
        cancelTopSettingsLongPress();
        cancelBeltLongPress();

        if (joyPointerId != -1) {
            releaseJoystick();
        }

        if (vpDragging) {
            xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
            vpDragging = false;
        }

        for (CombatOrb o : activeOrbPointers.values()) {
            onOrbUp(o);
        }
        activeOrbPointers.clear();

        targetDragPointerId = -1;
        targetDragging = false;
        targetDragCandidate = null;
        skillAimPointerId = -1;
        skillAimSlotIdx = -1;
        skillAimDragging = false;
        pressedTopIconIdx = -1;
        pressedBeltIdx = -1;
        vpPointerId1 = -1;
        vpPlayerHoldTriggered = false;
    }

    /**
     * Does nothing while hapticsEnabled is false. Otherwise it asks the view for a keyboard-tap
     * vibration.
     */
    private void hapticTap() {
        if (!hapticsEnabled) return;
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * In fullscreen the X screen is stretched to fill the view. Otherwise it is fitted at its own
     * aspect ratio and centered. Example: a 2400x1080 view and an 800x600 screen give drawH 1800 >
     * 1080, so drawW 1440, drawLeft 480, drawTop 0; X point (400, 300) maps to (1200, 540).
     */
    private float[] xServerToView(int x, int y) {
        // Math.max(1, ...) keeps the divisions below away from zero before layout, or when the
        // screen size reads as zero.
        final int vw = Math.max(1, getWidth());
        final int vh = Math.max(1, getHeight());
        final int screenW = Math.max(1, xServer.screenInfo.width);
        final int screenH = Math.max(1, xServer.screenInfo.height);
        if (xServer.getRenderer() != null && xServer.getRenderer().isFullscreen()) {
            return new float[]{(float) x / screenW * vw, (float) y / screenH * vh};
        }
        float surfaceAspect = (float) screenW / (float) screenH;
        float drawW = vw;
        float drawH = drawW / surfaceAspect;
        if (drawH > vh) {
            drawH = vh;
            drawW = drawH * surfaceAspect;
        }
        float drawLeft = (vw - drawW) * 0.5f;
        float drawTop = (vh - drawH) * 0.5f;
        return new float[]{drawLeft + (x / (float) screenW) * drawW, drawTop + (y / (float) screenH) * drawH};
    }

    /**
     * Inverse of xServerToView, with rounding. The clamp to 0..size-1 moves touches in the
     * letterbox bars onto the nearest edge. Example: with drawLeft 480, vx 100 works out negative
     * and becomes 0.
     */
    private int[] viewToXServer(float vx, float vy) {
        final int vw = Math.max(1, getWidth());
        final int vh = Math.max(1, getHeight());
        final int screenW = Math.max(1, xServer.screenInfo.width);
        final int screenH = Math.max(1, xServer.screenInfo.height);
        int outX;
        int outY;
        if (xServer.getRenderer() != null && xServer.getRenderer().isFullscreen()) {
            outX = Math.round((vx / (float) vw) * screenW);
            outY = Math.round((vy / (float) vh) * screenH);
        } else {
            float surfaceAspect = (float) screenW / (float) screenH;
            float drawW = vw;
            float drawH = drawW / surfaceAspect;
            if (drawH > vh) {
                drawH = vh;
                drawW = drawH * surfaceAspect;
            }
            float drawLeft = (vw - drawW) * 0.5f;
            float drawTop = (vh - drawH) * 0.5f;
            outX = Math.round(((vx - drawLeft) / drawW) * screenW);
            outY = Math.round(((vy - drawTop) / drawH) * screenH);
        }
        return new int[]{clampInt(outX, 0, screenW - 1), clampInt(outY, 0, screenH - 1)};
    }

    /**
     * Converts density-independent units to pixels using the current display metrics.
     */
    private float dp(float dpValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                getResources().getDisplayMetrics());
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Immutable holder for an NPC, with its position given in tile units rather than pixels.
     */
    public static class NpcPoint {
        public final int id;
        public final String name;
        public final int tileX;
        public final int tileY;
        public final String role;

        public NpcPoint(int id, String name, int tileX, int tileY, String role) {
            this.id = id;
            this.name = name;
            this.tileX = tileX;
            this.tileY = tileY;
            this.role = role;
        }
    }

    /**
     * The rect reference is final but its bounds are mutable, so layout code can fill it in place
     * without replacing the entry.
     */
    private static class MenuActionEntry {
        final String label;
        final String code;
        final RectF rect = new RectF();
        MenuActionEntry(String label, String code) {
            this.label = label;
            this.code = code;
        }
    }

    /**
     * startMs is read from the wall clock when the ripple is constructed, so a ripple's age is
     * measured from its creation.
     */
    private static class TapRipple {
        final float x, y;
        final int color;
        final long startMs;

        TapRipple(float x, float y, int color) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.startMs = System.currentTimeMillis();
        }
    }
}
