/*
 * Draws a game HUD overlay on a View canvas from a BridgeState snapshot that onDraw fetches from
 * bridgeReceiver each frame, or an empty state when there is none. onDraw picks one of three
 * modes: the small login pill, a collapsed compass-only view, or the full layered HUD. In the full
 * HUD, hudOpacity becomes a master alpha passed to every helper. Layout rects (heroClusterRect,
 * topIconRects, the login rects and the orb centres) must be filled before drawing. Orb positions
 * are stored in SharedPreferences as fractions of the view size through loadPos and savePos. All
 * helpers share and change the same Paint objects, so each one sets its own size, colour and
 * alignment before drawing.
 */
package com.caltania;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * HUD overlay view: top floating sprite icons, borderless hero status bars, minimap, compass,
 * joystick, belt/chat dock and the combat orb cluster.
 */
public class SkybladeMobileHudView extends View {

    /**
     * Bitmap filtering smooths the sprite cells when they are scaled into their boxes; onDraw
     * resets this paint's alpha every frame and drawTopFloatingIcons changes it again for each
     * icon.
     */
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint microPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rects reused while drawing; tmpDst is refilled for each status bar row before
     * drawCapsularBar reads it.
     */
    private final Rect tmpSrc = new Rect();
    private final RectF tmpDst = new RectF();

    // ── State & Bridge ──────────────────────────────────────────────────
    private SkybladeBridgeReceiver bridgeReceiver;
    private SkybladeHudOverlayController overlayController;

    // ── Assets ──────────────────────────────────────────────────────────
    /** Top icons sprite sheet (grid 4x2). */
    private Bitmap bmpTopIcons;

    // Full top sprite slot layout mapping based on row-col coordinates:
    private static final int[][] TOP_CELLS = {
        {0, 0}, {1, 0}, {2, 0}, {3, 0}, // Row 0: Cols 0,1,2,3
        {1, 1}, {3, 1}, {2, 1}, {0, 1}  // Row 1: Cols 1,3,2,0
    };

    // ── Layout rects & interaction state ─────────────────────────────────
    private final RectF[] topIconRects = new RectF[8];
    /**
     * -1 means no top icon is held; any other index gets the same halo as an opened icon.
     */
    private int pressedTopIconIdx = -1;
    /**
     * Anchors the whole hero status block; every row is placed relative to its left, right and top
     * edges.
     */
    private final RectF heroClusterRect = new RectF();
    private SkybladeBridgeReceiver.BagItem activeBagMenuSlot = null;
    /**
     * -1 means the belt quick picker is closed; a value of 0 or more opens it in onDraw.
     */
    private int beltPickerTargetIdx = -1;
    private SkybladeBridgeReceiver.NearbyPlayer activePlayerMenuTarget = null;
    /**
     * Rects for the login pill and its three buttons, drawn when the in-game HUD is not showing.
     */
    private final RectF loginDockRect = new RectF();
    private final RectF loginKbRect = new RectF();
    private final RectF loginSavedRect = new RectF();
    private final RectF loginCfgRect = new RectF();

    // ── Live State Inputs ────────────────────────────────────────────────
    private float hudOpacity = 0.92f;
    /**
     * While true and not editing, onDraw draws only the compass medallion and the banner.
     */
    private boolean hudCollapsedByCompass = false;
    /**
     * Suppresses the login pill while the keyboard is showing.
     */
    private boolean temporarilyHiddenForKb = false;
    /**
     * Edit mode draws the grid, skips the aim overlays and sub-menus, and keeps the minimap and
     * combat cluster visible even while modal bits are set.
     */
    private boolean editMode = false;
    /**
     * Holds orb positions as fractions of the view width and height.
     */
    private final SharedPreferences prefs;

    /**
     * One expanding tap ring; onDraw measures the ring's age from startMs, which is taken when the
     * ring is created.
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

    /**
     * Active ripples; onDraw removes each one 280 ms after it is created.
     */
    private final List<TapRipple> ripples = new ArrayList<>();

    /**
     * Resolves an orb's centre from the saved fraction or the given default, then keeps the whole
     * circle at least dp(4) inside the view; does nothing when no orb has this id.
     */
    private void placeOrb(String id, float defCx, float defCy, float radius, int w, int h) {
        CombatOrb orb = findOrb(id);
        if (orb == null) return;
        orb.radius = radius;
        float cx = loadPos("pos_" + id + "_x", w, defCx);
        float cy = loadPos("pos_" + id + "_y", h, defCy);
        orb.cx = clamp(cx, dp(4) + radius, w - radius - dp(4));
        orb.cy = clamp(cy, dp(4) + radius, h - radius - dp(4));
    }

    /**
     * Turns a stored fraction back into pixels. The -1 default and anything outside 0.02–0.98 fall
     * back, as does an unmeasured dimension. Example: 0.5 with dim 1080 gives 540.
     */
    private float loadPos(String key, int dim, float fallback) {
        float saved = prefs.getFloat(key, -1f);
        if (saved >= 0.02f && saved <= 0.98f && dim > 0) return saved * dim;
        return fallback;
    }

    /**
     * Stores the centre as a fraction of the current size, limited to the same 0.02–0.98 range
     * that loadPos accepts, so a saved point survives a resize. Nothing is written before layout,
     * while the width or height is still 0.
     */
    private void savePos(String keyX, String keyY, float cx, float cy) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        prefs.edit()
                .putFloat(keyX, clamp(cx / w, 0.02f, 0.98f))
                .putFloat(keyY, clamp(cy / h, 0.02f, 0.98f))
                .apply();
    }

    // ── Core rendering entry ──────────────────────────────────────────────
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Render and expire ripple tap effects
        long now = System.currentTimeMillis();
        // Walks backwards so removing an expired ripple by index does not skip the next one.
        for (int i = ripples.size() - 1; i >= 0; i--) {
            TapRipple r = ripples.get(i);
            long elapsed = now - r.startMs;
            if (elapsed > 280) { ripples.remove(i); continue; }
            // Progress runs from 0 to 1 over the 280 ms life. At 140 ms, prog is 0.5, the radius
            // is dp(6)+dp(8) and the alpha is 92 of 185.
            float prog = (float) elapsed / 280f;
            float radius = dp(6) + prog * dp(16);
            strokePaint.setStrokeWidth(dp(1.8f));
            strokePaint.setColor(SkybladeMobileHudView.withAlpha(r.color, (int) (185 * (1f - prog))));
            canvas.drawCircle(r.x, r.y, radius, strokePaint);
        }
        // Keeps redrawing about every 16 ms while any ripple is alive, which drives the animation.
        if (!ripples.isEmpty()) postInvalidateDelayed(16);

        // Outside the game and edit mode only the login pill is drawn; nothing below runs.
        if (!isInGameHudDrawn() && !editMode) {
            // Draw the login corner pill only when the in-game HUD is not showing
            if (!temporarilyHiddenForKb) {
                drawLoginCornerPill(canvas);
            }
            return;
        }

        // Global transparency scale values
        int masterAlphaInt = (int) (hudOpacity * 255);
        bmpPaint.setAlpha(masterAlphaInt);

        if (editMode) drawEditGrid(canvas);

        // Falls back to an empty state so the layers below never see a null receiver.
        SkybladeBridgeReceiver.BridgeState state = bridgeReceiver != null ? bridgeReceiver.getState() : SkybladeBridgeReceiver.BridgeState.empty();

        if (hudCollapsedByCompass && !editMode) {
            drawCompassMedallion(canvas, 240); // Collapsed: only the compass medallion remains
            drawTransientBanner(canvas, now);
            return;
        }

        // World target and aim overlays
        if (!editMode) {
            drawWorldTargetAndAimOverlays(canvas, state, now);
        }

        // Hide minimap and combat cluster while modal bits 2 or 8 are set (never in edit mode, so all
        // elements remain visible for positioning).
        boolean modalActiveNow = !editMode && (state.modalMask & 10) != 0;

        // Main HUD layers
        drawBorderlessHeroStatus(canvas, state, masterAlphaInt);
        // Layers are painted in order, so later calls (compass, combat cluster, menus, banner)
        // cover earlier ones.
        drawTopFloatingIcons(canvas, state, masterAlphaInt);

        if (!modalActiveNow) {
            drawSquareMinimap(canvas, state, masterAlphaInt);
        }

        drawBronzeJoystick(canvas, masterAlphaInt);
        drawBeltAndChatDock(canvas, state, masterAlphaInt, now);
        drawCompassMedallion(canvas, masterAlphaInt);

        if (!modalActiveNow) {
            drawCombatCluster(canvas, state, masterAlphaInt, now);
        }

        // Transient sub-menu selectors
        if (!editMode) {
            // The menus exclude each other. The bag menu needs modal bit 2 and wins over the belt
            // picker, which wins over the player menu.
            if (activeBagMenuSlot != null && (state.modalMask & 2) != 0) {
                drawBagContextMenuOverlay(canvas, state);
            } else if (beltPickerTargetIdx >= 0) {
                drawBeltQuickPickerOverlay(canvas, state);
            } else if (activePlayerMenuTarget != null) {
                drawPlayerContextMenuOverlay(canvas);
            }
        }

        // Notification banners
        drawTransientBanner(canvas, now);
    }

    // ── Small Login Pill ──────────────────────────────────────────────────
    private void drawLoginCornerPill(Canvas canvas) {
        drawStoneNineSlice(canvas, loginDockRect, dp(7), 235);
        drawDarkBevelButton(canvas, loginKbRect, "⌨ Keyboard", false, 240);
        drawDarkBevelButton(canvas, loginSavedRect, "🔑 Saved Login", true, 240);
        drawDarkBevelButton(canvas, loginCfgRect, "⚙", false, 240);
    }

    // ── Borderless Hero Status Core ──────────────────────────────────────
    private void drawBorderlessHeroStatus(Canvas canvas, SkybladeBridgeReceiver.BridgeState state, int alpha) {
        float leftX = heroClusterRect.left;
        float rightX = heroClusterRect.right;
        // c is where the bars start; the dp(22) gap leaves room for the HP, MP and EXP labels at
        // leftX.
        float c = leftX + dp(22);
        float y = heroClusterRect.top + dp(10);

        // ROW 0: Name, level and rank
        String heroName = state.heroName != null && !state.heroName.isEmpty() ? state.heroName : "Warrior";
        titlePaint.setTextSize(dp(11.2f));
        titlePaint.setColor(Color.parseColor("#F5E8C8"));
        canvas.drawText(heroName, leftX, y, titlePaint);

        microPaint.setTextSize(dp(9.2f));
        microPaint.setColor(Color.parseColor("#E8DEC6"));
        microPaint.setTextAlign(Paint.Align.CENTER);
        // Shows at least Lv. 1 and Rank: 1 even when the state holds 0. The level sits just left
        // of the midpoint between the bar start and the right edge.
        canvas.drawText("Lv. " + Math.max(1, state.level), (c + rightX) * 0.48f, y, microPaint);

        microPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Rank: " + Math.max(1, state.rank), rightX, y, microPaint);

        // ROW 1: HP BAR (Borderless capsular design)
        float hpY = y + dp(5);
        float rowH = dp(11.5f);
        float bx = c;

        microPaint.setTextAlign(Paint.Align.LEFT);
        microPaint.setTextSize(dp(8.6f));
        microPaint.setColor(Color.parseColor("#DFD1B4"));
        canvas.drawText("HP", leftX, hpY + rowH - dp(2.2f), microPaint);

        tmpDst.set(bx, hpY, rightX, hpY + rowH);
        // A max HP of 0 or less draws a full bar rather than dividing by zero. Example: 750 of
        // 1000 gives 0.75 and the text "750 / 1 000".
        float hpPct = state.myMaxHp > 0 ? clamp((float) state.myHp / state.myMaxHp, 0f, 1f) : 1f;
        String hpText = formatSpacedInt(Math.max(0, state.myHp)) + " / " + formatSpacedInt(Math.max(1, state.myMaxHp));
        drawCapsularBar(canvas, tmpDst, Color.parseColor("#C41920"), Color.parseColor("#8A1117"), hpPct, hpText, dp(8.2f), alpha);

        // ROW 2: MP BAR
        float mpY = hpY + rowH + dp(3.5f);
        microPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("MP", leftX, mpY + rowH - dp(2.2f), microPaint);

        tmpDst.set(bx, mpY, rightX, mpY + rowH);
        float mpPct = state.myMaxMp > 0 ? clamp((float) state.myMp / state.myMaxMp, 0f, 1f) : 1f;
        String mpText = formatSpacedInt(Math.max(0, state.myMp)) + " / " + formatSpacedInt(Math.max(1, state.myMaxMp));
        drawCapsularBar(canvas, tmpDst, Color.parseColor("#183EC8"), Color.parseColor("#0F2786"), mpPct, mpText, dp(8.2f), alpha);

        // ROW 3: EXP BAR
        float expY = mpY + rowH + dp(3.5f);
        float smallRowH = dp(6.5f);
        microPaint.setTextAlign(Paint.Align.LEFT);
        microPaint.setTextSize(dp(8.0f));
        canvas.drawText("EXP", leftX, expY + smallRowH, microPaint);

        tmpDst.set(bx, expY, rightX, expY + smallRowH);
        // The value is treated as hundredths of a percent: 4567 fills 0.4567 of the bar and prints
        // "45.67%".
        float expPct = clamp(state.expPermille / 10000f, 0f, 1f);
        String expText = String.format(java.util.Locale.US, "%.2f%%", state.expPermille / 100f);
        drawCapsularBar(canvas, tmpDst, Color.parseColor("#D4A13E"), Color.parseColor("#7D5C1E"), expPct, expText, dp(6.8f), alpha);

        // ROW 4: Planet name (with weight % when heavy) and tile coordinates
        float metaY = expY + smallRowH + dp(10.5f);
        microPaint.setTextSize(dp(8.4f));
        microPaint.setColor(Color.parseColor("#DFD3BA"));
        microPaint.setTextAlign(Paint.Align.LEFT);
        String planetLabel = SkybladeBridgeReceiver.getPlanetName(state.planetId);
        // The weight percentage is appended only from 90 upward.
        if (state.weightPct >= 90) {
            planetLabel += " (" + state.weightPct + "% WT)";
        }
        canvas.drawText(planetLabel, leftX, metaY, microPaint);

        microPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("X:" + state.tileX + " Y:" + state.tileY, rightX, metaY, microPaint);

        // ROW 5: Active buff badges (at most 6)
        microPaint.setTextAlign(Paint.Align.CENTER);
        // The CENTER alignment set just above applies to every badge label and timer in this loop.
        if (state.activeBuffs != null && !state.activeBuffs.isEmpty()) {
            float iconSize = dp(20f);
            float iconSpacing = dp(4f);
            float startX = leftX + dp(2);
            float startY = metaY + dp(4);
            int count = 0;

            for (SkybladeBridgeReceiver.BuffInfo buff : state.activeBuffs) {
                // At most six badges. Each step moves 20dp plus 4dp spacing, so the sixth badge
                // starts 122dp from leftX.
                if (count >= 6) break;
                float bx2 = startX;
                RectF iconRect = new RectF(bx2, startY, bx2 + iconSize, startY + iconSize);

                // Badge background plate and outline
                fillPaint.setColor(Color.parseColor("#D8151210"));
                canvas.drawRoundRect(iconRect, dp(2f), dp(2f), fillPaint);
                strokePaint.setStrokeWidth(dp(1f));
                strokePaint.setColor(Color.parseColor("#9C7E4C"));
                canvas.drawRoundRect(iconRect, dp(2f), dp(2f), strokePaint);

                // Draw colored core symbol indicator for generic buffs
                fillPaint.setColor(getBuffBadgeColor(buff.name, buff.type));
                canvas.drawCircle(iconRect.centerX(), iconRect.centerY() - dp(1f), dp(5.5f), fillPaint);

                // Draw short buff name text inside
                String shortName = buff.name != null && !buff.name.isEmpty() ? buff.name.substring(0, Math.min(2, buff.name.length())).toUpperCase(java.util.Locale.US) : "BF";
                microPaint.setTextSize(dp(6.5f));
                microPaint.setColor(Color.WHITE);
                canvas.drawText(shortName, iconRect.centerX(), iconRect.centerY() + dp(1.5f), microPaint);

                // Draw remaining caption timer below the icon
                if (buff.timeStr != null && !buff.timeStr.isEmpty()) {
                    microPaint.setTextSize(dp(6.2f));
                    microPaint.setColor(Color.parseColor("#FDE08D"));
                    canvas.drawText(buff.timeStr, iconRect.centerX(), iconRect.bottom + dp(7f), microPaint);
                }

                startX += iconSize + iconSpacing;
                count++;
            }
        }
    }

    private static int getBuffBadgeColor(String name, int type) {
        // Checks run in order and the first match wins, so a name containing both "exp" and "drop"
        // gets amber. A null name only reaches the type parity fallback, where a negative odd type
        // gives -1 and takes the second colour.
        String n = name != null ? name.toLowerCase(java.util.Locale.US) : "";
        if (n.contains("exp")) return Color.parseColor("#D97706"); // Amber gold
        if (n.contains("drop") || n.contains("luck")) return Color.parseColor("#059669"); // Green
        if (n.contains("weight")) return Color.parseColor("#7C3AED"); // Purple
        if (n.contains("tele") || n.contains("wind") || n.contains("speed")) return Color.parseColor("#2563EB"); // Blue
        return type % 2 == 0 ? Color.parseColor("#B91C1C") : Color.parseColor("#B45309"); // Fallback by type parity
    }

    private void drawCapsularBar(Canvas canvas, RectF rect, int barTopColor, int barBottomColor, float pct, String text, float fontSize, int alphaScale) {
        // A corner radius of half the height gives fully rounded ends.
        float r = rect.height() * 0.5f;

        // Draw dark background track frame
        fillPaint.setColor(SkybladeMobileHudView.withAlpha(Color.parseColor("#14110E"), clampInt(alphaScale + 20, 150, 240)));
        canvas.drawRoundRect(rect, r, r, fillPaint);

        // Draw progress filler
        if (pct > 0.004f) {
            // The fill is never narrower than the bar height, so a small value still shows a round
            // pill. The min on the right edge keeps the fill inside the 1-dp inset.
            float usableW = Math.max(rect.height(), (rect.width() - dp(2)) * pct);
            RectF filled = new RectF(rect.left + dp(1), rect.top + dp(1), Math.min(rect.right - dp(1), rect.left + dp(1) + usableW), rect.bottom - dp(1));
            float fr = filled.height() * 0.5f;

            // Darker base fill
            fillPaint.setColor(SkybladeMobileHudView.withAlpha(barBottomColor, clampInt(alphaScale + 25, 160, 250)));
            canvas.drawRoundRect(filled, fr, fr, fillPaint);

            // Brighter upper stripe
            RectF stripe = new RectF(filled.left, filled.top, filled.right, filled.centerY() + dp(0.5f));
            fillPaint.setColor(SkybladeMobileHudView.withAlpha(barTopColor, clampInt(alphaScale + 30, 170, 255)));
            canvas.drawRoundRect(stripe, fr, fr, fillPaint);
        }

        // Capsule border outline ring
        strokePaint.setStrokeWidth(dp(1.1f));
        strokePaint.setColor(SkybladeMobileHudView.withAlpha(Color.parseColor("#8A7048"), alphaScale));
        canvas.drawRoundRect(rect, r, r, strokePaint);

        if (text != null) {
            barTextPaint.setTextSize(fontSize);
            barTextPaint.setAlpha(clampInt(alphaScale + 35, 170, 255));
            android.graphics.Paint.FontMetrics fm = barTextPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline so
            // the glyphs are centred vertically in the bar.
            float ty = rect.centerY() - (fm.ascent + fm.descent) * 0.5f;
            canvas.drawText(text, rect.centerX(), ty, barTextPaint);
        }
    }

    private static String formatSpacedInt(int val) {
        // US grouping gives "1,234,567", which becomes "1 234 567"; negative values keep their
        // minus sign.
        String s = String.format(java.util.Locale.US, "%,d", val);
        return s.replace(',', ' ');
    }

    // ── Top Floating Icons ─────────────────────────────────────────────────
    private void drawTopFloatingIcons(Canvas canvas, SkybladeBridgeReceiver.BridgeState state, int alpha) {
        // Without the sprite sheet no top icon is drawn, halos included.
        if (bmpTopIcons == null) return;
        for (int i = 0; i < 8; i++) {
            RectF box = topIconRects[i];

            // Each icon is highlighted while its modal is open
            boolean isOpened = false;
            if (i == 0 && (state.modalMask & 1) != 0) isOpened = true;
            if (i == 1 && (state.modalMask & 2) != 0) isOpened = true;
            if (i == 2 && overlayController != null && overlayController.isMallModalOpen()) isOpened = true;
            if (i == 3 && (state.modalMask & 4) != 0) isOpened = true;
            if (i == 4 && (state.modalMask & 64) != 0) isOpened = true;
            if (i == 5 && ((8 & state.modalMask) != 0 || (overlayController != null && overlayController.isSettingsModalOpen()))) isOpened = true;
            if (i == 6 && (state.modalMask & 16) != 0) isOpened = true;
            if (i == 7 && (state.modalMask & 32) != 0) isOpened = true;

            // Draw subtle background halo if layer box active or currently pressed
            if (isOpened || i == pressedTopIconIdx) {
                fillPaint.setColor(SkybladeMobileHudView.withAlpha(Color.parseColor("#D4A45A"), 70));
                canvas.drawCircle(box.centerX(), box.centerY(), box.width() * 0.52f, fillPaint);
            }

            int[] rc = TOP_CELLS[i];
            // rc[0] gives the column and rc[1] the row of a 128-pixel cell. Example: index 4 {1,1}
            // takes the source rect (128,128)–(256,256).
            tmpSrc.set(rc[0] * 128, rc[1] * 128, (rc[0] + 1) * 128, (rc[1] + 1) * 128);
            // The alpha is lifted 25 above the master value with a floor of 150, so the icons stay
            // brighter than the rest of the HUD.
            bmpPaint.setAlpha(clampInt(alpha + 25, 150, 255));
            canvas.drawBitmap(bmpTopIcons, tmpSrc, box, bmpPaint);
        }

    }

    // ── Main Combat Radial Orbs ───────────────────────────────────────────
    private static class CombatOrb {
        final String id;
        final OrbAction action;
        final String staticLabel;
        final Rect defaultSrc;
        final int martialIdx;
        /**
         * Filled by placeOrb from saved or default positions; hitTest reads them.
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
         * Compares squared distances, so no square root is needed. Slop widens the touch circle:
         * with radius 40 and slop 10, a touch up to 50 px from the centre hits.
         */
        boolean hitTest(float x, float y, float slop) {
            float dx = x - cx, dy = y - cy;
            return dx * dx + dy * dy <= (radius + slop) * (radius + slop);
        }
    }
}
