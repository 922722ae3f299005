/*
 * Draws a game HUD overlay onto a Canvas: a square minimap centred on the player, a compass
 * medallion, a joystick, four belt slots with item sprites, three stance tiles and a chat dock.
 * Each draw method takes a BridgeState snapshot plus an alpha, and may also query bridgeReceiver
 * for the displayed mob, item definitions and chat lines. The view's fields hold the layout
 * rectangles, the joystick geometry and the UI toggles that decide what looks active. A few Paint
 * objects and the tmpSrc/tmpDst scratch rectangles are shared by every method, so each draw sets
 * colour, alpha, stroke width or bounds right before using them.
 */
package com.caltania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class SkybladeMobileHudView extends View {

    /**
     * Indexed by minimapZoomIdx, which starts at 1, so the map first draws at 1.8x.
     */
    private static final float[] MINIMAP_ZOOMS = {1.0f, 1.8f, 2.8f};
    /**
     * Pixel source rectangles inside bmpHudArt: a 160x160 joystick base, an 80x80 knob, and 56x56
     * idle and highlighted belt-slot frames.
     */
    private static final Rect SRC_JOY_BASE = new Rect(0, 210, 160, 370);
    private static final Rect SRC_JOY_KNOB = new Rect(168, 210, 248, 290);
    private static final Rect SRC_SLOT_IDLE = new Rect(256, 210, 312, 266);
    private static final Rect SRC_SLOT_GOLD = new Rect(320, 210, 376, 266);

    /**
     * Only tileX and tileY are read here, to place dots on the planet 1 minimap.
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
     * Minimap bitmaps keyed by planetId; a planet with no entry falls back to the bitmap under key
     * 1.
     */
    private final SparseArray<Bitmap> planetMinimaps = new SparseArray<>();
    private final List<NpcPoint> hallaNpcs = new ArrayList<>();
    /**
     * Shared by every bitmap draw, and alpha persists on a Paint, so each caller sets the alpha it
     * wants first.
     */
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Built without FILTER_BITMAP_FLAG, unlike bmpPaint; item sprites scale without bitmap
     * filtering.
     */
    private final Paint pixPaint = new Paint();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint microPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch rectangles reused by the joystick, the emoji arc and the sprite blit; each caller
     * overwrites them, so their contents never carry from one draw to the next.
     */
    private final Rect tmpSrc = new Rect();
    private final RectF tmpDst = new RectF();

    private final RectF minimapRect = new RectF();
    private final RectF minimapNpcBtn = new RectF();
    private final RectF minimapZoomBtn = new RectF();
    private final RectF minimapMinBtn = new RectF();
    private final RectF compassRect = new RectF();
    private final RectF dockSkillTreeBtn = new RectF();
    private final RectF dockMartialBtn = new RectF();
    /**
     * The drawing code dereferences all four entries, so each must be non-null before
     * drawBeltAndChatDock runs.
     */
    private final RectF[] beltSlotRects = new RectF[4];
    /**
     * Per-slot time values; a slot shows as highlighted while the now passed to
     * drawBeltAndChatDock is below its entry.
     */
    private final long[] beltFlashUntil = new long[4];
    private final RectF stanceRunRect = new RectF();
    private final RectF stanceFlyRect = new RectF();
    private final RectF stanceSitRect = new RectF();
    private final RectF chatBarRect = new RectF();
    private final RectF chatSendRect = new RectF();
    private final RectF chatEmojiRect = new RectF();
    private final RectF chatHistoryBoxRect = new RectF();

    private boolean chatLogExpanded = false;
    /**
     * A belt slot index from 0 to 3 also highlights that slot; -1 matches none.
     */
    private int beltPickerTargetIdx = -1;
    private boolean hudCollapsedByCompass = false;

    private SkybladeBridgeReceiver bridgeReceiver;
    private SkybladeMobileKeyboard keyboard;

    /**
     * Must stay within 0..2 to index MINIMAP_ZOOMS.
     */
    private int minimapZoomIdx = 1;
    private boolean minimapMinimized = false;
    private boolean editMode = false;
    /**
     * -1 while no pointer holds the joystick, which dims it unless edit mode is on.
     */
    private int joyPointerId = -1;

    /**
     * A guide target counts only when guideTargetTx is above 0, so both -1 and tile 0 mean no
     * target.
     */
    private int guideTargetTx = -1;
    private int guideTargetTy = -1;

    private float joyCenterX;
    private float joyCenterY;
    private float joyKnobRadius;
    private float joyKnobX;
    private float joyKnobY;
    private float joyRadius;

    private Bitmap bmpHudArt;
    private Bitmap bmpCompass;
    private Bitmap bmpItemAll;

    /**
     * The map scrolls so the player's tile sits at the centre of minimapRect; markers are placed
     * by their tile offset from the player times tileToPx.
     */
    private void drawSquareMinimap(Canvas canvas, SkybladeBridgeReceiver.BridgeState state, int alpha) {
        if (minimapMinimized) {
            drawDarkBevelButton(canvas, minimapRect, "M", false, alpha);
            return;
        }

        canvas.save();
        canvas.clipRect(minimapRect);
        fillPaint.setColor(Color.parseColor("#181512"));
        canvas.drawRect(minimapRect, fillPaint);

        Bitmap minimap = planetMinimaps.get(state.planetId);
        if (minimap == null) minimap = planetMinimaps.get(1);

        float zoom = MINIMAP_ZOOMS[minimapZoomIdx];
        // Minimap bitmap pixels per tile: 0.2 for bitmaps at most 256 px wide, otherwise 0.4. With
        // 0.4, tile (500, 300) maps to pivot pixel (200, 120).
        float scale = minimap != null && minimap.getWidth() <= 256 ? 0.2f : 0.4f;
        float pivotX = state.tileX * scale;
        float pivotY = state.tileY * scale;

        if (minimap != null) {
            // Half the visible bitmap span at this zoom. For a 120 px rect at zoom 1.8, viewW is
            // about 33.3, and the dest left edge becomes rect.left minus (pivotX - 33.3) * 1.8,
            // which puts pivotX at rect.left + 60, the centre.
            float viewW = minimapRect.width() * 0.5f / zoom;
            float viewH = minimapRect.height() * 0.5f / zoom;
            float startX = pivotX - viewW;
            float startY = pivotY - viewH;
            RectF destBitmap = new RectF(
                    minimapRect.left - startX * zoom,
                    minimapRect.top - startY * zoom,
                    minimapRect.left + (minimap.getWidth() - startX) * zoom,
                    minimapRect.top + (minimap.getHeight() - startY) * zoom);
            bmpPaint.setAlpha(245);
            canvas.drawBitmap(minimap, null, destBitmap, bmpPaint);
        }

        float cx = minimapRect.centerX();
        float cy = minimapRect.centerY();
        // Screen pixels per tile of offset: at scale 0.4 and zoom 1.8 it is 0.72, so an NPC 50
        // tiles east lands 36 px right of centre.
        float tileToPx = scale * zoom;

        // NPC dots exist only for planet 1; dots that fall outside the rect are skipped rather
        // than clamped.
        if (state.planetId == 1) {
            fillPaint.setColor(Color.parseColor("#34D399"));
            for (NpcPoint npc : hallaNpcs) {
                float mx = cx + (npc.tileX - state.tileX) * tileToPx;
                float my = cy + (npc.tileY - state.tileY) * tileToPx;
                if (!minimapRect.contains(mx, my)) continue;
                canvas.drawCircle(mx, my, dp(1.6f), fillPaint);
            }
        }

        // Unlike NPC and mob dots, the guide ring is clamped 3 units inside the edges, so it stays
        // visible at the border when its target is off the map.
        if (guideTargetTx > 0) {
            float gx = cx + (guideTargetTx - state.tileX) * tileToPx;
            float gy = cy + (guideTargetTy - state.tileY) * tileToPx;
            gx = clamp(gx, minimapRect.left + dp(3f), minimapRect.right - dp(3f));
            gy = clamp(gy, minimapRect.top + dp(3f), minimapRect.bottom - dp(3f));
            strokePaint.setStrokeWidth(dp(1.4f));
            strokePaint.setColor(Color.parseColor("#FDE047"));
            canvas.drawCircle(gx, gy, dp(3.5f), strokePaint);
        }

        // The mob whose id matches the displayed mob gets a larger, differently coloured dot.
        SkybladeBridgeReceiver.MobInfo targetMob = bridgeReceiver != null ? bridgeReceiver.getDisplayedMob() : null;

        for (SkybladeBridgeReceiver.MobInfo mob : state.mobs) {
            // Mobs with a non-positive tile coordinate are skipped.
            if (mob.tileX <= 0 || mob.tileY <= 0) continue;
            float mx = cx + (mob.tileX - state.tileX) * tileToPx;
            float my = cy + (mob.tileY - state.tileY) * tileToPx;
            if (!minimapRect.contains(mx, my)) continue;
            boolean highlighted = targetMob != null && targetMob.id == mob.id;
            fillPaint.setColor(Color.parseColor(highlighted ? "#FACC15" : "#EA580C"));
            canvas.drawCircle(mx, my, dp(highlighted ? 2.4f : 1.7f), fillPaint);
        }

        // The player is always drawn at the centre, because the map is centred on the player's
        // tile.
        float playerMark = dp(2.2f);
        fillPaint.setColor(Color.parseColor("#EF2323"));
        canvas.drawRect(cx - playerMark, cy - playerMark, cx + playerMark, cy + playerMark, fillPaint);

        // The chips are drawn inside the clip, and the N chip looks active while a guide target is
        // set.
        drawMinimapCornerChip(canvas, minimapNpcBtn, "N", guideTargetTx > 0);
        drawMinimapCornerChip(canvas, minimapZoomBtn, "+", false);
        drawMinimapCornerChip(canvas, minimapMinBtn, "×", false);
        // The borders are drawn after restore so the part of the stroke outside minimapRect is not
        // clipped away.
        canvas.restore();

        strokePaint.setStrokeWidth(dp(1.5f));
        strokePaint.setColor(Color.parseColor("#14100C"));
        canvas.drawRect(minimapRect, strokePaint);
        strokePaint.setStrokeWidth(dp(0.8f));
        strokePaint.setColor(Color.parseColor("#6E5A3C"));
        canvas.drawRect(minimapRect.left + dp(1f), minimapRect.top + dp(1f), minimapRect.right - dp(1f), minimapRect.bottom - dp(1f), strokePaint);
    }

    /**
     * Labels are drawn at centerX, so they appear centred only while microPaint is centre-aligned,
     * which drawBeltAndChatDock restores after its right-aligned quantity text.
     */
    private void drawMinimapCornerChip(Canvas canvas, RectF rect, String label, boolean active) {
        fillPaint.setColor(Color.parseColor(active ? "#CC1D4E5F" : "#CC17232B"));
        canvas.drawRect(rect, fillPaint);
        strokePaint.setStrokeWidth(1f);
        strokePaint.setColor(Color.parseColor("#7DD3FC"));
        canvas.drawRect(rect, strokePaint);
        microPaint.setTextSize(dp(7.5f));
        microPaint.setColor(Color.parseColor("#BAE6FD"));
        canvas.drawText(label, rect.centerX(), rect.centerY() + dp(2.6f), microPaint);
    }

    /**
     * Draws the compass bitmap at alpha + 25 through clampInt with bounds 175 and 255; without
     * that bitmap it draws a bevel button whose active state follows hudCollapsedByCompass.
     */
    private void drawCompassMedallion(Canvas canvas, int alpha) {
        if (bmpCompass != null) {
            bmpPaint.setAlpha(clampInt(alpha + 25, 175, 255));
            canvas.drawBitmap(bmpCompass, null, compassRect, bmpPaint);
            return;
        }
        drawDarkBevelButton(canvas, compassRect, "◈", hudCollapsedByCompass, alpha);
    }

    private void drawBronzeJoystick(Canvas canvas, int alpha) {
        // When idle (no pointer and not editing) the joystick uses 78% of alpha within 95..210,
        // otherwise alpha + 25 within 155..245. Alpha 200 gives 156 idle and 225 while held.
        int drawAlpha = (joyPointerId == -1 && !editMode) ? (int) (alpha * 0.78f) : alpha + 25;
        drawAlpha = clampInt(drawAlpha, joyPointerId == -1 && !editMode ? 95 : 155, joyPointerId == -1 && !editMode ? 210 : 245);

        // Without bmpHudArt nothing but the edit-mode ring is drawn.
        if (bmpHudArt != null) {
            bmpPaint.setAlpha(drawAlpha);
            tmpDst.set(joyCenterX - joyRadius, joyCenterY - joyRadius, joyCenterX + joyRadius, joyCenterY + joyRadius);
            canvas.drawBitmap(bmpHudArt, SRC_JOY_BASE, tmpDst, bmpPaint);

            // The knob is drawn 25 brighter than the base, bounded to 130..250, at its own
            // position, which may differ from the centre.
            bmpPaint.setAlpha(clampInt(drawAlpha + 25, 130, 250));
            tmpDst.set(joyKnobX - joyKnobRadius, joyKnobY - joyKnobRadius, joyKnobX + joyKnobRadius, joyKnobY + joyKnobRadius);
            canvas.drawBitmap(bmpHudArt, SRC_JOY_KNOB, tmpDst, bmpPaint);
        }

        if (editMode) {
            canvas.drawCircle(joyCenterX, joyCenterY, joyRadius + dp(3f), dashPaint);
        }
    }

    private void drawBeltAndChatDock(Canvas canvas, SkybladeBridgeReceiver.BridgeState state, int alpha, long now) {
        // Each dock button looks active while its bit (0x20 or 0x4) is set in state.modalMask.
        drawDarkBevelButton(canvas, dockSkillTreeBtn, "S", (state.modalMask & 0x20) != 0, alpha);
        drawDarkBevelButton(canvas, dockMartialBtn, "K", (state.modalMask & 0x4) != 0, alpha);

        for (int i = 0; i < 4; i++) {
            RectF rect = beltSlotRects[i];
            // A slot is highlighted while its flash time is still ahead or while it is the
            // picker's target.
            boolean active = now < beltFlashUntil[i] || beltPickerTargetIdx == i;

            if (bmpHudArt != null) {
                bmpPaint.setAlpha(clampInt(alpha + 20, 150, 255));
                canvas.drawBitmap(bmpHudArt, active ? SRC_SLOT_GOLD : SRC_SLOT_IDLE, rect, bmpPaint);
            } else {
                drawDarkBevelButton(canvas, rect, "", active, alpha);
            }

            SkybladeBridgeReceiver.BeltSlot slot = null;
            // A null or short belt array leaves the remaining slots empty.
            if (state.belt != null && i < state.belt.length) slot = state.belt[i];

            boolean drewSprite = false;
            // A sprite is tried only for a positive mfaceIdx with the item sheet and receiver
            // present; a missing definition or an iconIdx of 0 leaves the slot empty.
            if (slot != null && slot.mfaceIdx > 0 && bmpItemAll != null && bridgeReceiver != null) {
                SkybladeBridgeReceiver.ItemDef def = bridgeReceiver.getItemDef(slot.mfaceIdx);
                int spriteIdx = def != null ? def.iconIdx : 0;
                if (spriteIdx > 0) {
                    drewSprite = drawItemSpriteInRect(canvas, spriteIdx, rect, 0.13f);
                }
            }

            // Empty slots show a "+"; the quantity appears only once a sprite was drawn, and that
            // implies slot is non-null.
            if (!drewSprite) {
                microPaint.setTextSize(dp(12f));
                microPaint.setColor(withAlpha(Color.parseColor("#B5A892"), alpha));
                canvas.drawText("+", rect.centerX(), rect.centerY() + dp(4.2f), microPaint);
            } else if (slot.qty > 0) {
                microPaint.setTextSize(dp(8.2f));
                // The alignment goes back to CENTER right after the quantity, because the other
                // micro labels are drawn at their centre x.
                microPaint.setTextAlign(Paint.Align.RIGHT);
                microPaint.setColor(Color.parseColor("#F59E0B"));
                canvas.drawText(String.valueOf(slot.qty), rect.right - dp(3f), rect.bottom - dp(3f), microPaint);
                microPaint.setTextAlign(Paint.Align.CENTER);
            }
        }

        // Each stanceMask bit lights its own tile, so several can be active together.
        boolean runOn = (state.stanceMask & 0x1) != 0;
        boolean flyOn = (state.stanceMask & 0x2) != 0;
        boolean sitOn = (state.stanceMask & 0x4) != 0;
        drawStanceTile(canvas, stanceRunRect, 0, runOn, alpha);
        drawStanceTile(canvas, stanceFlyRect, 1, flyOn, alpha);
        drawStanceTile(canvas, stanceSitRect, 2, sitOn, alpha);

        fillPaint.setColor(withAlpha(Color.parseColor("#110F0D"), clampInt(alpha, 165, 225)));
        canvas.drawRect(chatBarRect, fillPaint);
        strokePaint.setStrokeWidth(dp(1f));
        strokePaint.setColor(withAlpha(Color.parseColor("#5C4F3D"), alpha));
        canvas.drawRect(chatBarRect, strokePaint);

        // The bar shows only the latest chat line, clipped 4 units inside each side, so long
        // messages are cut off.
        SkybladeBridgeReceiver.ChatLine prompt = bridgeReceiver != null ? bridgeReceiver.getLatestChatLine() : null;
        if (prompt != null) {
            chatPaint.setTextSize(dp(8.8f));
            chatPaint.setColor(getChatChannelColor(prompt.channel));
            String msg = "[" + prompt.channel + "] " + prompt.sender + ": " + prompt.text;
            canvas.save();
            canvas.clipRect(chatBarRect.left + dp(4f), chatBarRect.top, chatBarRect.right - dp(4f), chatBarRect.bottom);
            canvas.drawText(msg, chatBarRect.left + dp(5f), chatBarRect.centerY() + dp(3f), chatPaint);
            canvas.restore();
        }

        fillPaint.setColor(withAlpha(Color.parseColor("#1D1915"), clampInt(alpha + 15, 175, 235)));
        canvas.drawRect(chatSendRect, fillPaint);
        strokePaint.setColor(withAlpha(Color.parseColor("#6E5D46"), alpha));
        canvas.drawRect(chatSendRect, strokePaint);
        microPaint.setTextSize(dp(8.2f));
        microPaint.setColor(Color.parseColor("#DFD4BE"));
        canvas.drawText("Send", chatSendRect.centerX(), chatSendRect.centerY() + dp(2.8f), microPaint);

        // The emoji button is a face built from circles and an arc, and its fill and outline
        // change while the keyboard's emote picker is open.
        boolean emoteOpen = keyboard != null && keyboard.isEmotePickerOpen();
        float ex = chatEmojiRect.centerX();
        float ey = chatEmojiRect.centerY();
        float er = chatEmojiRect.width() * 0.48f;
        fillPaint.setColor(Color.parseColor(emoteOpen ? "#D94A391A" : "#B8191612"));
        canvas.drawCircle(ex, ey, er, fillPaint);
        strokePaint.setStrokeWidth(dp(1f));
        strokePaint.setColor(Color.parseColor(emoteOpen ? "#E6BA5C" : "#75634A"));
        canvas.drawCircle(ex, ey, er, strokePaint);
        fillPaint.setColor(Color.parseColor("#E8D6A8"));
        canvas.drawCircle(ex - er * 0.30f, ey - er * 0.18f, dp(1.1f), fillPaint);
        canvas.drawCircle(ex + er * 0.30f, ey - er * 0.18f, dp(1.1f), fillPaint);
        strokePaint.setColor(Color.parseColor("#E8D6A8"));
        tmpDst.set(ex - er * 0.40f, ey - er * 0.25f, ex + er * 0.40f, ey + er * 0.42f);
        // Android measures angles clockwise from 3 o'clock, so a 140 degree sweep from 20 degrees
        // traces the lower part of the oval as the smile.
        canvas.drawArc(tmpDst, 20f, 140f, false, strokePaint);

        if (chatLogExpanded && bridgeReceiver != null) {
            List<SkybladeBridgeReceiver.ChatLine> history = bridgeReceiver.getChatHistory();
            drawTranslucentDarkPanel(canvas, chatHistoryBoxRect);
            canvas.save();
            canvas.clipRect(chatHistoryBoxRect.left + dp(6f), chatHistoryBoxRect.top + dp(4f), chatHistoryBoxRect.right - dp(6f), chatHistoryBoxRect.bottom - dp(4f));
            float y = chatHistoryBoxRect.top + dp(14f);
            int start = Math.max(0, history.size() - 4);
            chatPaint.setTextSize(dp(8.8f));
            for (int i = start; i < history.size(); i++) {
                SkybladeBridgeReceiver.ChatLine line = history.get(i);
                chatPaint.setColor(getChatChannelColor(line.channel));
                canvas.drawText("[" + line.channel + "] " + line.sender + ": " + line.text, chatHistoryBoxRect.left + dp(7f), y, chatPaint);
                y += dp(13.5f);
            }
            canvas.restore();
        }
    }

    // Item sheet: 1-based index into a grid of 17 columns of 29px cells.
    private boolean drawItemSpriteInRect(Canvas canvas, int spriteIdx, RectF rect, float inset) {
        // A false return makes the belt slot fall back to its "+" placeholder.
        if (bmpItemAll == null || spriteIdx <= 0) return false;
        int zeroBased = spriteIdx - 1;
        // Example: spriteIdx 20 gives zero-based 19, so column 2, row 1, and source cell (58, 29)
        // to (87, 58).
        int col = zeroBased % 17;
        int row = zeroBased / 17;
        int sx = col * 29;
        int sy = row * 29;
        // A cell that runs past the sheet's edge is refused rather than drawn partly.
        if (sx + 29 > bmpItemAll.getWidth() || sy + 29 > bmpItemAll.getHeight()) return false;
        tmpSrc.set(sx, sy, sx + 29, sy + 29);
        // The inset is a fraction of the rect width on every side; 0.13 on a 56 px slot leaves
        // about 7.3 px of padding.
        float pad = rect.width() * inset;
        tmpDst.set(rect.left + pad, rect.top + pad, rect.right - pad, rect.bottom - pad);
        // Sprites are always drawn fully opaque, whatever alpha the rest of the HUD uses.
        pixPaint.setAlpha(255);
        canvas.drawBitmap(bmpItemAll, tmpSrc, tmpDst, pixPaint);
        return true;
    }

    /**
     * Index 0 and 1 draw two stick-figure poses, and any other index draws the third figure; the
     * ink colour switches when active.
     */
    private void drawStanceTile(Canvas canvas, RectF rect, int index, boolean active, int alpha) {
        drawDarkBevelButton(canvas, rect, "", active, alpha);
        float cx = rect.centerX();
        float cy = rect.centerY();
        int ink = Color.parseColor(active ? "#FFE294" : "#CFC3AD");
        strokePaint.setStrokeWidth(dp(1.3f));
        strokePaint.setColor(ink);
        fillPaint.setColor(ink);

        if (index == 0) {
            canvas.drawCircle(cx + dp(1.5f), cy - dp(4.5f), dp(1.8f), fillPaint);
            canvas.drawLine(cx + dp(1.0f), cy - dp(2.5f), cx - dp(1.5f), cy + dp(2.0f), strokePaint);
            canvas.drawLine(cx - dp(3.5f), cy - dp(1.0f), cx + dp(3.5f), cy - dp(0.5f), strokePaint);
            canvas.drawLine(cx - dp(1.5f), cy + dp(2.0f), cx - dp(4.5f), cy + dp(5.5f), strokePaint);
            canvas.drawLine(cx - dp(1.5f), cy + dp(2.0f), cx + dp(3.5f), cy + dp(5.0f), strokePaint);
        } else if (index == 1) {
            canvas.drawCircle(cx + dp(2.0f), cy - dp(4.5f), dp(1.8f), fillPaint);
            canvas.drawLine(cx + dp(1.5f), cy - dp(2.5f), cx - dp(2.0f), cy + dp(1.5f), strokePaint);
            canvas.drawLine(cx - dp(4.5f), cy - dp(2.5f), cx + dp(4.5f), cy - dp(1.5f), strokePaint);
            canvas.drawLine(cx - dp(2.0f), cy + dp(1.5f), cx - dp(5.0f), cy + dp(3.5f), strokePaint);
            canvas.drawLine(cx - dp(2.0f), cy + dp(1.5f), cx + dp(3.0f), cy + dp(4.5f), strokePaint);
        } else {
            canvas.drawCircle(cx, cy - dp(4.0f), dp(1.9f), fillPaint);
            canvas.drawLine(cx, cy - dp(2.0f), cx, cy + dp(2.5f), strokePaint);
            canvas.drawLine(cx - dp(4.2f), cy + dp(3.5f), cx + dp(4.2f), cy + dp(3.5f), strokePaint);
            canvas.drawLine(cx - dp(3.2f), cy + dp(0.5f), cx + dp(3.2f), cy + dp(0.5f), strokePaint);
        }
    }
}
