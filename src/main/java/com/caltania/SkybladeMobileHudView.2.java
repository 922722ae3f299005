/*
 * Provides an Android View that draws a touch HUD over an X server display and keeps its settings
 * in SharedPreferences. Twelve combat orbs, each tied to an OrbAction, are built once and then
 * placed by id. layoutHud computes every on-screen rectangle from the view size, hudScale and
 * minimapMinimized. onSizeChanged triggers it, and setHudScale and resetCustomPositions run it
 * again. Each setter writes its value to prefs and then redraws or lays out again. Hiding the HUD
 * lets go of a joystick that still holds a pointer (joyPointerId other than -1).
 */
package com.caltania;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.caltania.widget.TouchpadView;
import com.caltania.xserver.XServer;
import java.util.ArrayList;
import java.util.List;

public class SkybladeMobileHudView extends View {
    /**
     * Preference keys. Orb positions use keys built at runtime as "pos_" + orb id + "_x"/"_y",
     * following the same pattern as KEY_JOY_X and KEY_JOY_Y.
     */
    private static final String KEY_DIRECT_TOUCH = "direct_touch";
    private static final String KEY_DYNAMIC_JOY = "dynamic_joystick";
    private static final String KEY_HUD_OPACITY = "hud_opacity";
    private static final String KEY_HUD_SCALE = "hud_scale";
    private static final String KEY_HUD_HAPTICS = "hud_haptics";
    private static final String KEY_JOY_X = "pos_joy_x";
    private static final String KEY_JOY_Y = "pos_joy_y";
    /**
     * Stored as each orb's defaultSrc. The attack region is 128x128, the four skill regions are
     * 96x96 on the top row, and the rest are 72x72.
     */
    private static final Rect SRC_ATK_ORB = new Rect(0, 0, 128, 128);
    private static final Rect SRC_LIGHT_ORB = new Rect(128, 0, 224, 96);
    private static final Rect SRC_FIRE_ORB = new Rect(224, 0, 320, 96);
    private static final Rect SRC_DARK_ORB = new Rect(320, 0, 416, 96);
    private static final Rect SRC_WIND_ORB = new Rect(416, 0, 512, 96);
    private static final Rect SRC_STOP_ORB = new Rect(0, 128, 72, 200);
    private static final Rect SRC_TGT_ORB = new Rect(72, 128, 144, 200);
    private static final Rect SRC_PVP_ORB = new Rect(144, 128, 216, 200);
    private static final Rect SRC_BOOK_ORB = new Rect(360, 128, 432, 200);
    private static final Rect SRC_FLY_ORB = new Rect(432, 128, 504, 200);
    private static final Rect SRC_HAND_LOOT = new Rect(256, 272, 328, 344);
    private static final Rect SRC_RAGE_ORB = new Rect(256, 344, 328, 416);

    /**
     * Orb radii in dp before scaling. layoutHud multiplies them by hudScale, so at scale 1.28 the
     * attack orb radius becomes dp(37 * 1.28) = dp(47.36).
     */
    private static final float ORB_ATK = 37f;
    private static final float ORB_SKILL = 23f;
    private static final float ORB_SIDE = 17.5f;
    private static final float ORB_SMALL = 15.5f;

    /**
     * Called on every setHudVisible call, even when the value does not change. It is not called
     * for the keyboard-only hide.
     */
    public interface HudVisibilityListener {
        void onHudVisibilityChanged(boolean visible);
    }

    private enum OrbAction {
        ATK, SKILL_F5, SKILL_F6, SKILL_F7, SKILL_F8,
        STOP, TARGET, POWER_RAGE, LOOT, PK_TOGGLE, AUTO_HUNT, FLY_LEAP
    }

    /**
     * id is the lookup key for findOrb and for the position preference keys, so ids must stay
     * unique. martialIdx is 0 to 3 for F5 to F8 and -1 for all other orbs. cx, cy and radius are
     * zero until layout places the orb.
     */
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

        CombatOrb(String id, String label, OrbAction action, Rect defaultSrc, int martialIdx) {
            this.id = id;
            this.staticLabel = label;
            this.action = action;
            this.defaultSrc = defaultSrc;
            this.martialIdx = martialIdx;
        }

        /**
         * Circle test on squared distances, so no square root is needed. With radius 37 and slop
         * 8, r = 45 and r² = 2025. A touch at dx 30, dy 30 gives 1800 and hits; dx 35, dy 30 gives
         * 2125 and misses.
         */
        boolean hitTest(float x, float y, float slop) {
            float dx = x - cx;
            float dy = y - cy;
            float r = radius + slop;
            return dx * dx + dy * dy <= r * r;
        }
    }

    private final XServer xServer;
    private final TouchpadView touchpadView;
    private final SharedPreferences prefs;
    /**
     * Anti-aliasing is off but bitmap filtering is on (set in initPaints). The other paints are
     * also styled there.
     */
    private final Paint pixPaint = new Paint();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint microPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint kanjiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Keeps the insertion order from initOrbs; findOrb returns the first orb whose id matches.
     */
    private final List<CombatOrb> orbs = new ArrayList<>();
    private final RectF skillAimCancelRect = new RectF();
    private final RectF[] topIconRects = new RectF[8];
    private final RectF heroClusterRect = new RectF();
    private final RectF minimapRect = new RectF();
    private final RectF minimapNpcBtn = new RectF();
    private final RectF minimapZoomBtn = new RectF();
    private final RectF minimapMinBtn = new RectF();
    private final RectF compassRect = new RectF();
    private final RectF dockSkillTreeBtn = new RectF();
    private final RectF dockMartialBtn = new RectF();
    private final RectF[] beltSlotRects = new RectF[4];
    private final RectF stanceRunRect = new RectF();
    private final RectF stanceFlyRect = new RectF();
    private final RectF stanceSitRect = new RectF();
    private final RectF chatBarRect = new RectF();
    private final RectF chatSendRect = new RectF();
    private final RectF chatEmojiRect = new RectF();
    private final RectF chatHistoryBoxRect = new RectF();
    private final RectF loginDockRect = new RectF();
    private final RectF loginKbRect = new RectF();
    private final RectF loginSavedRect = new RectF();
    private final RectF loginCfgRect = new RectF();

    /**
     * Starting values. The setters clamp opacity to [0.35, 1.0] and scale to [0.75, 1.28] before
     * storing them.
     */
    private boolean directTouch = true;
    private boolean dynamicJoystick = false;
    private float hudOpacity = 0.92f;
    private float hudScale = 1.0f;
    private boolean hapticsEnabled = true;
    /**
     * The in-game HUD is drawn only when this flag is true and temporarilyHiddenForKb is false
     * (see isInGameHudDrawn).
     */
    private boolean hudVisible = false;
    private boolean hudCollapsedByCompass = false;
    private boolean temporarilyHiddenForKb = false;
    private boolean minimapMinimized = false;
    private HudVisibilityListener visibilityListener;

    private boolean editMode = false;
    /**
     * Drag state for edit mode; -1 means no pointer is dragging. setEditMode clears it.
     */
    private int editDragPointerId = -1;
    private boolean editDraggingJoy = false;
    private CombatOrb editDraggingOrb = null;

    /**
     * -1 means the joystick is idle. layoutHud moves the center and knob back to the rest point
     * only while idle, so a layout pass during a drag does not move the stick under the finger.
     */
    private int joyPointerId = -1;
    private float joyKnobX;
    private float joyKnobY;
    private float joyCenterX;
    private float joyCenterY;
    private float joyRestX;
    private float joyRestY;
    private float joyRadius;
    private float joyKnobRadius;

    /**
     * The dash pattern is dp(5) drawn then dp(4) blank, starting at phase 0.
     */
    private void initPaints() {
        pixPaint.setAntiAlias(false);
        pixPaint.setFilterBitmap(true);

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(dp(1.5f));
        dashPaint.setColor(Color.parseColor("#E8C067"));
        dashPaint.setPathEffect(new DashPathEffect(new float[] {dp(5), dp(4)}, 0));

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.parseColor("#24E8C067"));

        titlePaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        titlePaint.setColor(Color.parseColor("#F5E7C6"));
        titlePaint.setShadowLayer(dp(2.2f), 0, dp(1.2f), 0xFF000000);

        barTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        barTextPaint.setTextAlign(Paint.Align.CENTER);
        barTextPaint.setColor(Color.parseColor("#FFFDF7"));
        barTextPaint.setShadowLayer(dp(2f), 0, dp(1f), 0xFF000000);

        microPaint.setTypeface(Typeface.DEFAULT_BOLD);
        microPaint.setTextAlign(Paint.Align.CENTER);
        microPaint.setColor(Color.parseColor("#E8D8B5"));
        microPaint.setShadowLayer(dp(2f), 0, dp(1f), 0xFF000000);

        kanjiPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        kanjiPaint.setTextAlign(Paint.Align.CENTER);
        kanjiPaint.setShadowLayer(dp(2.5f), 0, dp(1f), 0xFF000000);

        chatPaint.setTypeface(Typeface.DEFAULT);
        chatPaint.setColor(Color.parseColor("#EFE6D5"));
        chatPaint.setShadowLayer(dp(1.5f), 0, dp(1f), 0xFF000000);
    }

    /**
     * Clears the list first so calling this again does not add duplicates. The ids here must match
     * the strings layoutHud passes to placeOrb and findOrb.
     */
    private void initOrbs() {
        orbs.clear();
        orbs.add(new CombatOrb("atk", "", OrbAction.ATK, SRC_ATK_ORB, -1));
        orbs.add(new CombatOrb("f5", "F5", OrbAction.SKILL_F5, SRC_LIGHT_ORB, 0));
        orbs.add(new CombatOrb("f6", "F6", OrbAction.SKILL_F6, SRC_FIRE_ORB, 1));
        orbs.add(new CombatOrb("f7", "F7", OrbAction.SKILL_F7, SRC_DARK_ORB, 2));
        orbs.add(new CombatOrb("f8", "F8", OrbAction.SKILL_F8, SRC_WIND_ORB, 3));
        orbs.add(new CombatOrb("stop", "Stop", OrbAction.STOP, SRC_STOP_ORB, -1));
        orbs.add(new CombatOrb("tgt", "Target", OrbAction.TARGET, SRC_TGT_ORB, -1));
        orbs.add(new CombatOrb("rage", "", OrbAction.POWER_RAGE, SRC_RAGE_ORB, -1));
        orbs.add(new CombatOrb("loot", "", OrbAction.LOOT, SRC_HAND_LOOT, -1));
        orbs.add(new CombatOrb("pk", "", OrbAction.PK_TOGGLE, SRC_PVP_ORB, -1));
        orbs.add(new CombatOrb("auto", "", OrbAction.AUTO_HUNT, SRC_BOOK_ORB, -1));
        orbs.add(new CombatOrb("fly", "", OrbAction.FLY_LEAP, SRC_FLY_ORB, -1));
    }

    /**
     * Linear search that returns null when no orb has the id; layoutHud handles a null result for
     * "pk".
     */
    private CombatOrb findOrb(String id) {
        for (CombatOrb orb : orbs) {
            if (orb.id.equals(id)) return orb;
        }
        return null;
    }

    public boolean isDirectTouch() { return directTouch; }
    /**
     * Writes the value with apply, then shows or hides the touchpad and X cursor to match the new
     * mode.
     */
    public void setDirectTouch(boolean value) {
        directTouch = value;
        prefs.edit().putBoolean(KEY_DIRECT_TOUCH, value).apply();
        syncCursorVisibility();
    }

    public boolean isDynamicJoystick() { return dynamicJoystick; }
    public void setDynamicJoystick(boolean value) {
        dynamicJoystick = value;
        prefs.edit().putBoolean(KEY_DYNAMIC_JOY, value).apply();
        invalidate();
    }

    public float getHudOpacity() { return hudOpacity; }
    /**
     * Out-of-range input is stored as the clamped value, so 0.2 is saved as 0.35.
     */
    public void setHudOpacity(float value) {
        hudOpacity = clamp(value, 0.35f, 1.0f);
        prefs.edit().putFloat(KEY_HUD_OPACITY, hudOpacity).apply();
        invalidate();
    }

    public float getHudScale() { return hudScale; }
    /**
     * Every HUD size depends on hudScale, so layout must run again before the redraw. For example,
     * 1.5 is stored and used as 1.28.
     */
    public void setHudScale(float value) {
        hudScale = clamp(value, 0.75f, 1.28f);
        prefs.edit().putFloat(KEY_HUD_SCALE, hudScale).apply();
        layoutHud(getWidth(), getHeight());
        invalidate();
    }

    public boolean isHapticsEnabled() { return hapticsEnabled; }
    /**
     * Only stores the flag; nothing drawn depends on it, so no redraw is requested.
     */
    public void setHapticsEnabled(boolean value) {
        hapticsEnabled = value;
        prefs.edit().putBoolean(KEY_HUD_HAPTICS, value).apply();
    }

    public boolean isHudVisible() { return hudVisible; }
    /**
     * A joystick still held by a pointer is released when the HUD is hidden, so its state is not
     * left pointing at a finger on a hidden control.
     */
    public void setHudVisible(boolean value) {
        hudVisible = value;
        if (!value && joyPointerId != -1) {
            releaseJoystick();
        }
        if (visibilityListener != null) {
            visibilityListener.onHudVisibilityChanged(value);
        }
        invalidate();
    }

    /**
     * Returns early when nothing changes, so there is no extra redraw. It leaves hudVisible alone
     * and does not notify the listener, so the HUD comes back as soon as the keyboard hide is
     * cleared.
     */
    public void setTemporarilyHiddenForKeyboard(boolean hidden) {
        if (temporarilyHiddenForKb == hidden) return;
        temporarilyHiddenForKb = hidden;
        if (hidden && joyPointerId != -1) {
            releaseJoystick();
        }
        invalidate();
    }

    private boolean isInGameHudDrawn() {
        return hudVisible && !temporarilyHiddenForKb;
    }

    public boolean isEditMode() { return editMode; }

    /**
     * Clears drag and compass-collapse state whether entering or leaving edit mode. Entering also
     * forces the HUD visible and releases any held input, so a control is not left pressed while
     * the user is editing.
     */
    public void setEditMode(boolean value) {
        editMode = value;
        hudCollapsedByCompass = false;
        editDragPointerId = -1;
        editDraggingJoy = false;
        editDraggingOrb = null;
        dismissFloatingMenus();
        if (editMode && !hudVisible) {
            setHudVisible(true);
        }
        if (editMode) {
            releaseAllInputs();
        }
        invalidate();
    }

    /**
     * Removes the joystick key and each current orb's position keys, then lays out again so
     * positions are read from prefs afresh. Only orbs now in the list are cleared.
     */
    public void resetCustomPositions() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_JOY_X).remove(KEY_JOY_Y);
        for (CombatOrb orb : orbs) {
            editor.remove("pos_" + orb.id + "_x").remove("pos_" + orb.id + "_y");
        }
        editor.apply();
        layoutHud(getWidth(), getHeight());
        invalidate();
    }

    /**
     * In direct-touch mode the touchpad is disabled and set to GONE and the X cursor is hidden.
     * Turning it off reverses all three. The renderer may be null, so it is checked first.
     */
    private void syncCursorVisibility() {
        if (touchpadView != null) {
            touchpadView.setEnabled(!directTouch);
            touchpadView.setVisibility(directTouch ? GONE : VISIBLE);
        }
        if (xServer.getRenderer() != null) {
            xServer.getRenderer().setCursorVisible(!directTouch);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutHud(w, h);
    }

    /**
     * A zero or negative size returns early and leaves the previous rectangles as they were.
     */
    private void layoutHud(int w, int h) {
        if (w <= 0 || h <= 0) return;

        float s = hudScale;

        // The login dock is 82 + 90 + 34 + 16 = 222 dp wide, 10 dp from the right edge. Its
        // buttons take 5 + 82 + 3 + 90 + 3 + 34 = 217 dp, which leaves 5 dp of padding on the
        // right.
        float loginH = dp(28f);
        float loginKbW = dp(82f);
        float loginSavedW = dp(90f);
        float loginCfgW = dp(34f);
        float loginTotalW = loginKbW + loginSavedW + loginCfgW + dp(16f);
        loginDockRect.set(w - loginTotalW - dp(10f), dp(8f),
                w - dp(10f), dp(8f) + loginH + dp(8f));
        float lkx = loginDockRect.left + dp(5f);
        float lky = loginDockRect.top + dp(4f);
        loginKbRect.set(lkx, lky, lkx + loginKbW, lky + loginH);
        lkx += loginKbW + dp(3f);
        loginSavedRect.set(lkx, lky, lkx + loginSavedW, lky + loginH);
        lkx += loginSavedW + dp(3f);
        loginCfgRect.set(lkx, lky, lkx + loginCfgW, lky + loginH);

        // The hero cluster uses the scale clamped to [0.9, 1.08], so at s = 0.75 it is 188 * 0.9 =
        // 169.2 dp wide.
        float heroW = dp(188f * Math.min(1.08f, Math.max(0.9f, s)));
        float heroH = dp(74f * Math.min(1.08f, Math.max(0.9f, s)));
        heroClusterRect.set(dp(10f), dp(5f), dp(10f) + heroW, dp(5f) + heroH);

        float minimapSize = dp(112f * Math.min(1.08f, Math.max(0.88f, s)));
        // When minimized, the whole 22 dp corner square is the minimize button and the zoom and
        // NPC buttons are emptied. When expanded, three 14 dp buttons sit along the bottom-right
        // edge, from right to left: minimize, zoom, NPC.
        if (minimapMinimized) {
            minimapRect.set(w - dp(28f), dp(6f), w - dp(6f), dp(28f));
            minimapMinBtn.set(minimapRect);
            minimapZoomBtn.setEmpty();
            minimapNpcBtn.setEmpty();
        } else {
            minimapRect.set(w - minimapSize - dp(8f), dp(6f),
                    w - dp(8f), dp(6f) + minimapSize);
            float btnSize = dp(14f);
            float btnGap = dp(2f);
            minimapMinBtn.set(minimapRect.right - btnSize - btnGap,
                    minimapRect.bottom - btnSize - btnGap,
                    minimapRect.right - btnGap, minimapRect.bottom - btnGap);
            minimapZoomBtn.set(minimapMinBtn.left - btnSize - btnGap,
                    minimapRect.bottom - btnSize - btnGap,
                    minimapMinBtn.left - btnGap, minimapRect.bottom - btnGap);
            minimapNpcBtn.set(minimapZoomBtn.left - btnSize - btnGap,
                    minimapRect.bottom - btnSize - btnGap,
                    minimapZoomBtn.left - btnGap, minimapRect.bottom - btnGap);
        }

        // The top rail runs from 12 dp past the hero cluster to 12 dp before the minimap, with at
        // least 220 dp. For example, with 300 dp available at s = 1: the icon is min(30, (300 -
        // 56) / 8 = 30.5) = 30, the gap is (300 - 240) / 7 ≈ 8.57, and the row fills exactly 300
        // dp.
        float railLeft = heroClusterRect.right + dp(12f);
        float rightLimit = minimapMinimized ? w - dp(34f) : minimapRect.left;
        rightLimit -= dp(12f);
        float available = Math.max(dp(220f), rightLimit - railLeft);
        float idealIconSize = dp(30f * s);
        float iconGap = dp(8f);
        float maxIconSize = (available - iconGap * 7f) / 8f;
        float iconSize = Math.min(idealIconSize, maxIconSize);
        // The 22 dp floor wins when space is tight. With 220 dp available, 20.5 becomes 22 and the
        // gap becomes (220 - 176) / 7 ≈ 6.29 dp.
        iconSize = Math.max(dp(22f), iconSize);
        float topGap = Math.min(dp(14f), Math.max(dp(4f), (available - iconSize * 8f) / 7f));
        float usedW = iconSize * 8f + topGap * 7f;
        float startX = railLeft + (available - usedW) * 0.5f;
        float iconY = dp(7f);
        for (int i = 0; i < 8; i++) {
            float x = startX + i * (iconSize + topGap);
            topIconRects[i].set(x, iconY, x + iconSize, iconY + iconSize);
        }

        // The rest point comes from loadPos, with defaults of 72 dp * s from the left and 68 dp *
        // s above the bottom.
        joyRadius = dp(48f * s);
        joyKnobRadius = dp(20f * s);
        joyRestX = loadPos(KEY_JOY_X, w, dp(72f * s));
        joyRestY = loadPos(KEY_JOY_Y, h, h - dp(68f * s));
        if (joyPointerId == -1) {
            joyCenterX = joyKnobX = joyRestX;
            joyCenterY = joyKnobY = joyRestY;
        }

        float atkR = dp(ORB_ATK * s);
        float skillR = dp(ORB_SKILL * s);
        float sideR = dp(ORB_SIDE * s);
        float smallR = dp(ORB_SMALL * s);
        // The cluster is anchored at the attack orb's center. All offsets scale with s, so the
        // whole cluster shrinks or grows about that anchor.
        float cx = w - dp(60f * s);
        float cy = h - dp(58f * s);
        placeOrb("atk", cx, cy, atkR, w, h);
        placeOrb("f6", cx - dp(66f * s), cy + dp(21f * s), skillR, w, h);
        placeOrb("f5", cx - dp(70f * s), cy - dp(37f * s), skillR, w, h);
        placeOrb("f7", cx - dp(50f * s), cy - dp(90f * s), skillR, w, h);
        placeOrb("f8", cx + dp(4f * s), cy - dp(90f * s), skillR, w, h);
        placeOrb("stop", cx - dp(160f * s), cy - dp(78f * s), sideR, w, h);
        placeOrb("tgt", cx - dp(118f * s), cy - dp(78f * s), sideR, w, h);
        placeOrb("rage", cx - dp(154f * s), cy - dp(6f * s), smallR, w, h);
        placeOrb("loot", cx - dp(118f * s), cy - dp(6f * s), smallR, w, h);
        placeOrb("pk", cx - dp(190f * s), cy + dp(30f * s), smallR, w, h);
        placeOrb("auto", cx - dp(154f * s), cy + dp(30f * s), smallR, w, h);
        placeOrb("fly", cx - dp(118f * s), cy + dp(30f * s), smallR, w, h);
        // Fixed 48 dp square centered horizontally, between 58 and 106 dp from the top; hudScale
        // does not affect it.
        skillAimCancelRect.set(w * 0.5f - dp(24f), dp(58f), w * 0.5f + dp(24f), dp(106f));

        float compassR = dp(25f * Math.min(1.05f, s));
        // The dock starts past the joystick's right extent plus the compass radius and a 14 dp
        // margin. It ends 22 dp before the pk orb's left edge, or at cx - 208 dp * s if pk is
        // missing, and is at least 205 dp wide.
        float dockLeft = joyRestX + joyRadius + compassR + dp(14f);
        CombatOrb pkOrb = findOrb("pk");
        float dockRightLimit = pkOrb != null ? (pkOrb.cx - pkOrb.radius) : (cx - dp(208f * s));
        dockRightLimit -= dp(22f);
        float dockAvailable = Math.max(dp(205f), dockRightLimit - dockLeft);
        // The width holds 5 small buttons plus 4 belt slots (7.4 belt widths) and nine 2.5 dp
        // gaps. For example, with 300 dp available at s = 1: belt = 35, small = 23.8, total ≈
        // 281.5, so it fits without shrinking.
        float beltSize = clamp(dp(35f * s), dp(26f), dockAvailable / 8.5f);
        float smallSize = beltSize * 0.68f;
        float dockGap = dp(2.5f);
        float dockTotalW = smallSize * 2f + dockGap * 2f + beltSize * 4f + dockGap * 4f
                + smallSize * 3f + dockGap * 3f;
        // Shrink the dock proportionally when it does not fit the available width.
        if (dockTotalW > dockAvailable) {
            // Only the button sizes are scaled, not the gaps, so the recalculated width ends up a
            // little under dockAvailable.
            float fit = dockAvailable / dockTotalW;
            beltSize *= fit;
            smallSize *= fit;
            dockTotalW = smallSize * 2f + dockGap * 2f + beltSize * 4f + dockGap * 4f
                    + smallSize * 3f + dockGap * 3f;
        }

        // The chat bar sits 4 dp above the bottom edge. The dock sits 2 dp above the chat bar, and
        // every dock button shares dockBottom, so the shorter buttons align at the bottom.
        float chatH = dp(21f * Math.min(1.05f, Math.max(0.88f, s)));
        float chatBottom = h - dp(4f);
        float chatY = chatBottom - chatH;
        float dockBottom = chatY - dp(2f);
        float dockY = dockBottom - beltSize;

        // Centers the dock in its space. The compass square, with side compassR, sits just left of
        // the dock and ends 2 dp above the chat bottom.
        float dockX0 = dockLeft + (dockAvailable - dockTotalW) * 0.5f;
        compassRect.set(dockX0 - compassR + dp(2f), chatBottom - compassR - dp(2f),
                dockX0 + dp(2f), chatBottom - dp(2f));

        // Places items left to right: skill tree, martial, 2 dp extra, four belt slots, 1.5 dp
        // extra, then run, fly and sit.
        float dx = dockX0 + dp(4f);
        dockSkillTreeBtn.set(dx, dockBottom - smallSize, dx + smallSize, dockBottom);
        dx += smallSize + dockGap;
        dockMartialBtn.set(dx, dockBottom - smallSize, dx + smallSize, dockBottom);
        dx += smallSize + dockGap;
        dx += dp(2f);
        for (int i = 0; i < 4; i++) {
            beltSlotRects[i].set(dx, dockY, dx + beltSize, dockBottom);
            dx += beltSize + dockGap;
        }
        dx += dp(1.5f);
        stanceRunRect.set(dx, dockBottom - smallSize, dx + smallSize, dockBottom);
        dx += smallSize + dockGap;
        stanceFlyRect.set(dx, dockBottom - smallSize, dx + smallSize, dockBottom);
        dx += smallSize + dockGap;
        stanceSitRect.set(dx, dockBottom - smallSize, dx + smallSize, dockBottom);

        // The chat bar spans from the dock start to the sit button's right edge, and its last 36
        // dp is the send button. The emoji square sits 3 dp past that edge, and the history box is
        // 62 dp tall and sits just above the dock.
        float sendW = dp(36f);
        chatBarRect.set(dockX0 + dp(2f), chatY, stanceSitRect.right - sendW, chatBottom);
        chatSendRect.set(stanceSitRect.right - sendW, chatY, stanceSitRect.right, chatBottom);
        chatEmojiRect.set(stanceSitRect.right + dp(3f), chatY + dp(2f),
                stanceSitRect.right + dp(3f) + chatH - dp(2f), chatBottom - dp(1f));

        chatHistoryBoxRect.set(chatBarRect.left, dockY - dp(66f), stanceSitRect.right, dockY - dp(4f));
    }

}
