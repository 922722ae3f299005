/*
 * Draws a touch HUD over the game view from a SkybladeBridgeReceiver.BridgeState snapshot: combat
 * orbs cut from one atlas bitmap or painted as rune rings for martial-art slots, plus world
 * overlays (guide arrow, target oval with health strip, drag crosshair, skill-aim line and cancel
 * zone). The drawing methods share a few Paint objects and one scratch RectF, and each sets
 * colour, width and text size just before it draws. Time-based effects compare a caller-supplied
 * nowMs against stored deadlines and schedule their own follow-up redraws. The menu helpers only
 * reset the fields and entry lists that control which floating menu is open.
 */
package com.caltania;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Skyblade mobile HUD overlay: combat orbs, world target markers, skill aiming
 * and floating context menus, driven by {@link SkybladeBridgeReceiver} state.
 */
public class SkybladeMobileHudView extends View {
    /**
     * Alternate ATK orb art, used instead of the orb's defaultSrc whenever drawCombatCluster sees
     * the pvp stance bit set.
     */
    private static final Rect SRC_ATK_PVP_ORB             = new Rect(0x180, 0x110, 0x200, 0x190);

    // Slot button art in the HUD atlas (idle / gold).
    private static final Rect SRC_SLOT_IDLE               = new Rect(0x100, 0xD2, 0x138, 0x10A);
    private static final Rect SRC_SLOT_GOLD               = new Rect(0x140, 0xD2, 0x178, 0x10A);

    /**
     * Shared HUD atlas; while null, drawCombatCluster draws nothing and drawDarkBevelButton falls
     * back to flat rectangles.
     */
    private Bitmap   bmpHudArt;

    /**
     * Only its isRunning state is read here: it lights the AUTO_HUNT orb and keeps a 60 ms redraw
     * loop going.
     */
    private SkybladeMacroEngine macroEngine;
    /**
     * Supplies the displayed mob for the target marker and the target hint; when null, both skip
     * it.
     */
    private SkybladeBridgeReceiver bridgeReceiver;

    /**
     * These paints are reused by every drawing method, so a caller's alpha, colour, stroke width
     * or text size stays set until the next caller changes it; each draw sets what it needs first.
     */
    private final Paint bmpPaint    = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint microPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint kanjiPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch destination rect for orbs and the target oval, reused to avoid per-frame allocation;
     * its contents hold only until the next set call.
     */
    private final RectF tmpDst  = new RectF();
    /**
     * Rebuilt from reset on every guide-arrow draw, pointing along +x so a single rotate aims it.
     */
    private final Path  arrowPath = new Path();

    private enum OrbAction { ATK, SKILL_F5, SKILL_F6, SKILL_F7, SKILL_F8, STOP, TARGET,
                              POWER_RAGE, LOOT, PK_TOGGLE, AUTO_HUNT, FLY_LEAP }

    /**
     * One tappable circle: id, label, action and art are fixed at construction, while centre,
     * radius and press state are mutable and set from outside.
     */
    private static class CombatOrb {
        final String   id, staticLabel;
        final OrbAction action;
        final Rect     defaultSrc;   // art rect in the HUD atlas
        final int      martialIdx;   // >= 0 martial-art orb index, -1 plain orb
        float cx, cy, radius;
        boolean pressed = false;
        /**
         * Keeps the pressed look (92% size and pale ring) after release until this time.
         */
        long flashUntilMs = 0L;

        CombatOrb(String id, String staticLabel, OrbAction action, Rect defaultSrc, int martialIdx) {
            this.id = id; this.staticLabel = staticLabel; this.action = action;
            this.defaultSrc = defaultSrc; this.martialIdx = martialIdx;
        }

        /**
         * Circle test widened by slop, compared in squared distance to avoid a square root: radius
         * 30 with slop 10 accepts dx 24, dy 32, since 576 + 1024 = 1600 = 40².
         */
        boolean hitTest(float x, float y, float slop) {
            float dx = x - cx, dy = y - cy;
            float r = radius + slop;
            return dx * dx + dy * dy <= r * r;
        }
    }

    /**
     * Drawing follows list order; findOrb looks entries up by id, such as "stop" and "tgt".
     */
    private final List<CombatOrb> orbs = new ArrayList<>();
    private boolean targetDragging = false;
    private float   targetDragX = 0f, targetDragY = 0f;
    /**
     * While targetDragging is set, this candidate replaces the receiver's displayed mob as the
     * marked target.
     */
    private com.caltania.SkybladeBridgeReceiver.MobInfo targetDragCandidate = null;
    // Target help hint stays visible until this time.
    private long  showTargetHintUntilMs = 0L;

    // Touch/skill aim
    private int     skillAimSlotIdx = -1;   // -1 = inactive
    private float   skillAimX = 0f, skillAimY = 0f;
    /**
     * The aim overlay draws only while this flag is set and skillAimSlotIdx is non-negative.
     */
    private boolean skillAimDragging = false;
    private final RectF skillAimCancelRect = new RectF();

    // Inventory / bag context menu.
    private SkybladeBridgeReceiver.BagItem activeBagMenuSlot = null;
    /**
     * Sub-states of the bag menu; opening or closing it resets both to false.
     */
    private boolean bagMenuChoosingBeltSlot = false;
    private boolean bagSplitKeypadOpen = false;
    private final List<MenuActionEntry> bagMenuEntries = new ArrayList<>();
    private int beltPickerTargetIdx = -1;
    private final List<MenuActionEntry> beltPickerEntries = new ArrayList<>();

    // Player context menu.
    private SkybladeBridgeReceiver.NearbyPlayer activePlayerMenuTarget = null;
    private final List<MenuActionEntry> playerMenuEntries = new ArrayList<>();

    // Edit mode: combat orbs get a dashed outline.
    private boolean editMode = false;

    // Guide arrow target tile; the arrow is hidden while guideTargetTx <= 0.
    private int   guideTargetTx = -1, guideTargetTy = -1;

    // Target marker pulse end time (ms).
    private long  targetPulseUntilMs = 0L;

    /** Atlas slot button (gold when active) with a centered label. */
    private void drawDarkBevelButton(Canvas c, RectF r, String label,
                                     boolean active, int alphaBase) {
        // Active = gold slot art, idle = dim slot art; alpha follows opacity.
        if (bmpHudArt != null) {
            // Alpha is raised by 20 and held within 155..255, so slot art stays at least about 60%
            // opaque: alphaBase 0 or 100 gives 155, alphaBase 240 gives 255.
            bmpPaint.setAlpha(clampInt(alphaBase + 20, 0x9B, 0xFF));
            c.drawBitmap(bmpHudArt, active ? SRC_SLOT_GOLD : SRC_SLOT_IDLE, r, bmpPaint);
        } else {
            // Fallback when atlas is absent.
            fillPaint.setColor(Color.parseColor("#181512"));
            c.drawRect(r, fillPaint);
            strokePaint.setStrokeWidth(dp(1.1f));
            strokePaint.setColor(Color.parseColor(active ? "#D4A45A" : "#6B5B45"));
            c.drawRect(r, strokePaint);
        }

        if (label == null || label.isEmpty()) return;
        // A single-character label gets a larger size than longer labels.
        microPaint.setTextSize(dp(label.length() <= 1 ? 11.5f : 8.6f));
        microPaint.setColor(Color.parseColor(active ? "#FFE49C" : "#F1E7D2"));
        Paint.FontMetrics fm = microPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum sets the baseline
        // that centres the glyphs vertically on the rect.
        float ty = r.centerY() - (fm.ascent + fm.descent) * 0.5f;
        c.drawText(label, r.centerX(), ty, microPaint);
    }

    /**
     * Draws the combat orbs (martial-art orbs and atlas orbs with state accents)
     * and the target help hint above the stop/target orbs.
     */
    private void drawCombatCluster(Canvas c, SkybladeBridgeReceiver.BridgeState s, int alphaBase, long nowMs) {
        // Without the atlas the whole cluster is skipped, including martial orbs and the hint,
        // which do not use the bitmap themselves.
        if (bmpHudArt == null) return;

        boolean macroOn = macroEngine != null && macroEngine.isRunning();
        // stanceMask bit 0x8 drives the pvp highlight and art swap, bit 0x2 the fly highlight;
        // armedSkill 9 counts as burst ready.
        boolean pvp = (s.stanceMask & 0x8) != 0;
        boolean flyStance = (s.stanceMask & 0x2) != 0;
        boolean burstReady = s.armedSkill == 9;
        for (CombatOrb o : orbs) {
            // Pressed now or still inside the flash window; either case shrinks the drawn orb to
            // 92% of its radius.
            boolean recentlyPressed = o.pressed || nowMs < o.flashUntilMs;
            float scale = recentlyPressed ? 0.92f : 1f;
            float drawRadius = o.radius * scale;
            if (o.martialIdx >= 0) {
                // A null or too-short martial array yields an empty slot for this index, so the
                // orb still draws in its unassigned '+' form.
                SkybladeBridgeReceiver.MartialSlot slot = (s.martial != null && o.martialIdx < s.martial.length)
                        ? s.martial[o.martialIdx] : SkybladeBridgeReceiver.MartialSlot.empty(o.martialIdx);
                // armedSkill is one-based against martialIdx: armedSkill 1 selects the orb with
                // martialIdx 0.
                boolean sel = s.armedSkill == o.martialIdx + 1;
                drawMartialArtOrb(c, o.cx, o.cy, drawRadius, slot, sel || recentlyPressed, alphaBase);
            } else {
                int accent = 0;
                // The if-else chain gives each orb at most one accent, and only when that action's
                // state flag is set.
                if (o.action == OrbAction.AUTO_HUNT && macroOn) accent = Color.parseColor("#34D399");
                else if (o.action == OrbAction.LOOT && s.hasDrop) accent = Color.parseColor("#FACC15");
                else if (o.action == OrbAction.PK_TOGGLE && pvp) accent = Color.parseColor("#EF4444");
                else if (o.action == OrbAction.POWER_RAGE && burstReady) accent = Color.parseColor("#F97316");
                else if (o.action == OrbAction.FLY_LEAP && flyStance) accent = Color.parseColor("#60A5FA");
                if (accent != 0 || recentlyPressed) {
                    // A recent press replaces any state accent with a pale colour and draws the
                    // rings even when no accent applied.
                    if (recentlyPressed) accent = Color.parseColor("#FFF3C4");
                    // Soft halo 3.5dp outside the orb at low alpha, then a crisper ring 1.8dp out
                    // whose alpha is at least 0xA0.
                    fillPaint.setColor(withAlpha(accent, 50));
                    c.drawCircle(o.cx, o.cy, drawRadius + dp(3.5f), fillPaint);
                    strokePaint.setStrokeWidth(dp(1.8f));
                    strokePaint.setColor(withAlpha(accent, clampInt(alphaBase + 35, 0xA0, 0xFF)));
                    c.drawCircle(o.cx, o.cy, drawRadius + dp(1.8f), strokePaint);
                }
                Rect src = (o.action == OrbAction.ATK && pvp) ? SRC_ATK_PVP_ORB : o.defaultSrc;
                tmpDst.set(o.cx - drawRadius, o.cy - drawRadius, o.cx + drawRadius, o.cy + drawRadius);
                // ATK gets a larger alpha boost than other orbs; the 0x91 floor keeps every orb
                // visible at low opacity.
                bmpPaint.setAlpha(clampInt(alphaBase + (o.action == OrbAction.ATK ? 35 : 22), 0x91, 0xFF));
                c.drawBitmap(bmpHudArt, src, tmpDst, bmpPaint);
                if (o.staticLabel != null && !o.staticLabel.isEmpty()) {
                    microPaint.setTextSize(dp(7.6f));
                    microPaint.setColor(Color.parseColor("#DFD2B7"));
                    c.drawText(o.staticLabel, o.cx, o.cy + drawRadius + dp(8.5f), microPaint);
                }
            }
            if (editMode) {
                // The edit outline uses the unscaled radius, so it does not shrink when the orb is
                // pressed.
                c.drawCircle(o.cx, o.cy, o.radius + dp(2.0f), dashPaint);
            }
        }

        // The hint needs both the stop and target orbs, is skipped in edit mode, and shows while
        // dragging, before showTargetHintUntilMs, or whenever a displayed mob exists.
        CombatOrb sc = findOrb("stop"), tc = findOrb("tgt");
        if (!editMode && sc != null && tc != null
                && (targetDragging || nowMs < showTargetHintUntilMs
                    || (bridgeReceiver != null && bridgeReceiver.getDisplayedMob() != null))) {
            String hint = "Tap: next monster / drag: select monster";
            microPaint.setTextSize(dp(8.2f));
            float w = microPaint.measureText(hint) + dp(16f);
            float cx = (sc.cx + tc.cx) * 0.5f + dp(18f);
            // The pill's bottom sits 6dp above the higher of the two orbs' tops, its centre 18dp
            // right of their midpoint.
            float cy = Math.min(sc.cy - sc.radius, tc.cy - tc.radius) - dp(6f);
            RectF pill = new RectF(cx - w * 0.5f, cy - dp(19f), cx + w * 0.5f, cy);
            fillPaint.setColor(Color.parseColor("#BF11100E"));
            c.drawRoundRect(pill, dp(4f), dp(4f), fillPaint);
            strokePaint.setStrokeWidth(1f);
            strokePaint.setColor(Color.parseColor("#574B3A"));
            c.drawRoundRect(pill, dp(4f), dp(4f), strokePaint);
            microPaint.setColor(Color.parseColor("#ECE3D0"));
            c.drawText(hint, pill.centerX(), pill.centerY() + dp(2.8f), microPaint);
        }
        // Keep redrawing while the macro runs.
        if (macroOn) {
            // Each frame schedules another 60 ms later while the macro runs, so the AUTO_HUNT
            // accent keeps updating; the loop ends on the first frame that finds the macro
            // stopped.
            postInvalidateDelayed(60);
        }
    }

    /**
     * Maps elem values 0 to 3 to accent colours; any other value, including negatives, gets the
     * default bronze.
     */
    private static int getElementAccentColor(int elem) {
        switch (elem) {
            case 0:  return Color.parseColor("#E8961E");
            case 1:  return Color.parseColor("#E02448");
            case 2:  return Color.parseColor("#A8B0BC");
            case 3:  return Color.parseColor("#6BA6E8");
            default: return Color.parseColor("#756348");
        }
    }

    /** Procedural rune-ring martial-art slot. */
    private void drawMartialArtOrb(Canvas c, float cx, float cy, float r, SkybladeBridgeReceiver.MartialSlot ms,
                                   boolean selected, int alphaBase) {
        // A null or unassigned slot takes the empty look: bronze rim, no inner field, a dim '+'
        // glyph.
        boolean has = ms != null && ms.isAssigned();
        int elem = has ? getElementAccentColor(ms.elem1) : Color.parseColor("#6E5B40");
        int edge = Color.parseColor("#14110F");

        // 1. Dark ceramic core.
        fillPaint.setColor(withAlpha(edge, clampInt(alphaBase + 25, 0xAF, 0xF5)));
        c.drawCircle(cx, cy, r, fillPaint);

        // 2. Element-colored inner field; empty state stays a dim bronze well.
        if (has) {
            // Selection roughly doubles the inner field's alpha, from 0x26 to 0x4E.
            fillPaint.setColor(withAlpha(elem, selected ? 0x4E : 0x26));
            c.drawCircle(cx, cy, r * 0.86f, fillPaint);
        }

        // 3. Double rim: accent ring + pale inlay, brighter when selected.
        strokePaint.setStrokeWidth(dp(selected ? 2.4f : 1.9f));
        strokePaint.setColor(withAlpha(elem, clampInt(alphaBase + 35, 0xAF, 0xFF)));
        c.drawCircle(cx, cy, r - dp(1f), strokePaint);
        strokePaint.setStrokeWidth(dp(0.9f));
        strokePaint.setColor(withAlpha(Color.parseColor("#F5E2B8"), selected ? 0xD2 : 0x6E));
        c.drawCircle(cx, cy, r * 0.78f, strokePaint);

        // 4. Center kanji.
        String ch = has ? SkybladeBridgeReceiver.MartialSlot.elemKanji(ms.elem1) : "+";
        // Glyph size scales with the orb radius, slightly smaller for the '+' placeholder.
        kanjiPaint.setTextSize(r * (has ? 0.92f : 0.80f));
        kanjiPaint.setColor(Color.parseColor(has ? "#FFF0D2" : "#8C7A5E"));
        Paint.FontMetrics fm = kanjiPaint.getFontMetrics();
        c.drawText(ch, cx, cy - (fm.ascent + fm.descent) * 0.5f, kanjiPaint);

        // 5. Combination slots get a second-element chip.
        if (has && ms.isCombination()) {
            // The chip sits at the lower right: for r 40 it is centred 24.8 right and 21.6 down
            // with radius 18.4, overlapping the main rim.
            float mr = r * 0.46f;
            float mcx = cx + r * 0.62f, mcy = cy + r * 0.54f;
            int melem = getElementAccentColor(ms.elem2);
            fillPaint.setColor(Color.parseColor("#EE141210"));
            c.drawCircle(mcx, mcy, mr, fillPaint);
            strokePaint.setStrokeWidth(dp(1.4f));
            strokePaint.setColor(melem);
            c.drawCircle(mcx, mcy, mr, strokePaint);
            kanjiPaint.setTextSize(mr * 1.05f);
            kanjiPaint.setColor(Color.parseColor("#F4F6F8"));
            Paint.FontMetrics mfm = kanjiPaint.getFontMetrics();
            c.drawText(SkybladeBridgeReceiver.MartialSlot.elemKanji(ms.elem2), mcx,
                    mcy - (mfm.ascent + mfm.descent) * 0.5f, kanjiPaint);
        }

        // 6. HUD tag under the orb.
        String bug = ms != null ? ms.getHudTag() : "";
        // Draws the tag 8.8dp below the orb; a null slot draws an empty string.
        microPaint.setTextSize(dp(7.6f));
        microPaint.setColor(Color.parseColor("#E5DAC2"));
        c.drawText(bug, cx, cy + r + dp(8.8f), microPaint);
    }

    /** Guide arrow, target marker with HP bar, target drag crosshair and skill aim overlay. */
    private void drawWorldTargetAndAimOverlays(Canvas c, SkybladeBridgeReceiver.BridgeState s, long nowMs) {
        // 3-A. Guide arrow pointing toward the guide target tile.
        if (guideTargetTx > 0) {
            // The heading comes from tile deltas, so only the guide tile's direction from
            // s.tileX/tileY matters; distance does not change the arrow.
            float dx = guideTargetTx - s.tileX, dy = guideTargetTy - s.tileY;
            double ang = Math.atan2(dy, dx);
            float arr[] = xServerToView(400, 295);
            // The arrow rides an ellipse 52dp wide and 38dp tall around the anchor: at angle 0 it
            // sits 52dp right, at 90 degrees 38dp below, because view y grows downward.
            float ax = arr[0] + (float) Math.cos(ang) * dp(52f);
            float ay = arr[1] + (float) Math.sin(ang) * dp(38f);
            // save/restore keeps the translate and rotate from affecting later drawing.
            c.save();
            c.translate(ax, ay);
            c.rotate((float) Math.toDegrees(ang));
            arrowPath.reset();
            // Tip at +10dp on the x axis with a notched tail, so rotating by ang points the tip
            // along the heading.
            arrowPath.moveTo(dp(10f), 0f);
            arrowPath.lineTo(-dp(6f), -dp(6f));
            arrowPath.lineTo(-dp(3f), 0f);
            arrowPath.lineTo(-dp(6f), dp(6f));
            arrowPath.close();
            fillPaint.setColor(Color.parseColor("#EEFFD54F"));
            c.drawPath(arrowPath, fillPaint);
            strokePaint.setStrokeWidth(dp(1.2f));
            strokePaint.setColor(Color.parseColor("#3B2506"));
            c.drawPath(arrowPath, strokePaint);
            c.restore();
        }

        // 3-B. Marker under the drag candidate, or else the displayed mob.
        SkybladeBridgeReceiver.MobInfo mob = targetDragging && targetDragCandidate != null
                ? targetDragCandidate
                : (bridgeReceiver != null ? bridgeReceiver.getDisplayedMob() : null);
        // Mobs that are not on screen get neither the oval nor the health strip.
        if (mob != null && mob.isOnScreen()) {
            // The oval anchor is 24 below sy, capped at 590, and the name anchor 30 above, floored
            // at 16, before both pass through xServerToView.
            float[] p = xServerToView(mob.sx, Math.min(590, mob.sy + 24));
            float[] nameAnchor = xServerToView(mob.sx, Math.max(16, mob.sy - 30));
            // Pulse: the marker is enlarged while the pulse lasts and shrinks back as it ends.
            boolean pulsing = nowMs < targetPulseUntilMs;
            // pulseT is the remaining time over 420 ms: with 210 ms left it is 0.5 and the scale
            // 1.06, falling to 1 when the pulse ends.
            float pulseT = pulsing ? (targetPulseUntilMs - nowMs) / 420f : 0f;
            float pulseScale = 1f + 0.12f * pulseT;
            float rx = dp(24f) * pulseScale, ry = dp(10.5f) * pulseScale;
            tmpDst.set(p[0] - rx, p[1] - ry, p[0] + rx, p[1] + ry);
            strokePaint.setStrokeWidth(dp(2f));
            strokePaint.setColor(Color.parseColor("#EAB308"));
            c.drawOval(tmpDst, strokePaint);

            // 3-C. Compact above-head mob health strip and name.
            float bw = dp(48f), bh = dp(4.5f);
            float bx = nameAnchor[0] - bw * 0.5f, by = nameAnchor[1] - dp(12f);
            RectF bar = new RectF(bx, by, bx + bw, by + bh);
            fillPaint.setColor(Color.parseColor("#CC0F172A"));
            c.drawRect(bar, fillPaint);
            // A non-positive maxHp shows a full bar instead of dividing by zero; hp 30 of 120
            // gives 0.25, filling 12dp of the 48dp strip, and results outside 0..1 are clamped.
            float hpFrac = (mob.maxHp > 0) ? clamp((float) mob.hp / mob.maxHp, 0f, 1f) : 1f;
            if (hpFrac > 0f) {
                fillPaint.setColor(Color.parseColor("#2563EB"));
                c.drawRect(bx, by, bx + bw * hpFrac, by + bh, fillPaint);
            }
            strokePaint.setStrokeWidth(1f);
            strokePaint.setColor(Color.parseColor("#1E293B"));
            c.drawRect(bar, strokePaint);
            microPaint.setTextSize(dp(8.6f));
            microPaint.setColor(Color.WHITE);
            c.drawText(mob.name, nameAnchor[0], by + bh + dp(9.5f), microPaint);
            // Redraws about every 16 ms while pulsing so the shrink animates; it stops once nowMs
            // passes targetPulseUntilMs.
            if (pulsing) postInvalidateDelayed(16);
        }

        // Target drag: tether from the target orb and a crosshair at the finger.
        if (targetDragging) {
            CombatOrb tc = findOrb("tgt");
            if (tc != null) {
                strokePaint.setStrokeWidth(dp(1.5f));
                strokePaint.setColor(Color.parseColor("#CCFFD54F"));
                // The tether needs the target orb, but the crosshair below draws at the finger
                // either way.
                c.drawLine(tc.cx, tc.cy, targetDragX, targetDragY, strokePaint);
            }
            float fr = dp(16f);
            strokePaint.setStrokeWidth(dp(1.8f));
            strokePaint.setColor(Color.parseColor("#FACC15"));
            c.drawCircle(targetDragX, targetDragY, fr, strokePaint);
            // Crosshair lines reach 4dp past the circle on each side.
            c.drawLine(targetDragX - fr - dp(4f), targetDragY, targetDragX + fr + dp(4f), targetDragY, strokePaint);
            c.drawLine(targetDragX, targetDragY - fr - dp(4f), targetDragX, targetDragY + fr + dp(4f), strokePaint);
        }

        if (skillAimDragging && skillAimSlotIdx >= 0) {
            float arr[] = xServerToView(400, 290);
            // Tests the finger against the cancel rect with 6dp of slop; the same result recolours
            // the aim line, the circle and the cancel zone red.
            boolean overCancel = hitRect(skillAimCancelRect, skillAimX, skillAimY, dp(6f));
            int lineColor = Color.parseColor(overCancel ? "#EF4444" : "#F59E0B");
            strokePaint.setStrokeWidth(dp(2f));
            strokePaint.setColor(withAlpha(lineColor, 210));
            // Aim line from the anchor returned by xServerToView(400, 290) to the finger, with a
            // 22dp circle at the finger.
            c.drawLine(arr[0], arr[1], skillAimX, skillAimY, strokePaint);
            fillPaint.setColor(withAlpha(lineColor, 48));
            c.drawCircle(skillAimX, skillAimY, dp(22f), fillPaint);
            strokePaint.setStrokeWidth(dp(1.8f));
            c.drawCircle(skillAimX, skillAimY, dp(22f), strokePaint);

            fillPaint.setColor(Color.parseColor(overCancel ? "#EE7F1D1D" : "#CC181310"));
            c.drawOval(skillAimCancelRect, fillPaint);
            strokePaint.setStrokeWidth(dp(1.8f));
            strokePaint.setColor(Color.parseColor(overCancel ? "#FCA5A5" : "#D4A45A"));
            c.drawOval(skillAimCancelRect, strokePaint);
            microPaint.setTextSize(dp(14f));
            microPaint.setColor(Color.WHITE);
            c.drawText("×", skillAimCancelRect.centerX(), skillAimCancelRect.centerY() + dp(5f), microPaint);
            microPaint.setTextSize(dp(8.2f));
            microPaint.setColor(Color.parseColor("#F3E5C8"));
            c.drawText("Slide to × to cancel", skillAimCancelRect.centerX(),
                    skillAimCancelRect.bottom + dp(11f), microPaint);
        }
    }

    /**
     * Opening a bag menu resets the belt-picker and split-keypad sub-states and clears the player
     * menu target, so only the bag menu stays open; entries are rebuilt for the new slot before
     * the redraw.
     */
    private void openBagContextMenuForSlot(SkybladeBridgeReceiver.BagItem slot) {
        activeBagMenuSlot = slot;
        bagMenuChoosingBeltSlot = false;
        bagSplitKeypadOpen = false;
        beltPickerTargetIdx = -1;
        activePlayerMenuTarget = null;
        rebuildBagMenuEntries();
        invalidate();
    }

    /**
     * Clears the bag menu and its sub-states, but leaves beltPickerTargetIdx and the belt and
     * player entry lists as they are.
     */
    private void closeBagContextMenu() {
        activeBagMenuSlot = null;
        bagMenuChoosingBeltSlot = false;
        bagSplitKeypadOpen = false;
        bagMenuEntries.clear();
        invalidate();
    }

    /**
     * Resets every floating menu at once, including belt picker and player menu, but does not
     * invalidate, so the change shows on the next redraw.
     */
    private void dismissFloatingMenus() {
        activeBagMenuSlot = null;
        bagMenuChoosingBeltSlot = false;
        bagSplitKeypadOpen = false;
        beltPickerTargetIdx = -1;
        activePlayerMenuTarget = null;
        bagMenuEntries.clear();
        beltPickerEntries.clear();
        playerMenuEntries.clear();
    }

}
