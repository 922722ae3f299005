/*
 * Draws the overlay layer of a game HUD on an Android canvas: a context menu for a bag or equipped
 * item with an optional split-quantity keypad, a picker listing bag items for a belt slot, a
 * context menu for a nearby player, a timed status banner, a stone-textured nine-slice frame and
 * an edit-mode grid. Menu contents live in lists of label/code entries. Each draw pass writes the
 * on-screen rectangle of every entry and the menu's outer bounds into reused fields, so anything
 * reading them later sees the geometry of the most recent draw. The paints and temporary rects are
 * shared by all helpers, so each helper sets the color, size and stroke it needs before drawing.
 */
package com.caltania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class SkybladeMobileHudView extends View {

    /**
     * When this bitmap is null, drawStoneNineSlice falls back to the plain translucent panel.
     */
    private Bitmap bmpStoneFrame;

    private SkybladeBridgeReceiver bridgeReceiver;

    /**
     * These paints are shared state, and a color, text size, stroke width or alpha set by one
     * helper stays until another helper overwrites it.
     */
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint microPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect tmpSrc = new Rect();
    private final RectF tmpDst = new RectF();
    /**
     * Indexed by belt slot 0 to 3; the belt picker anchors itself above the rectangle of its
     * target slot.
     */
    private final RectF[] beltSlotRects = new RectF[4];

    /**
     * The label is the visible text and the code names the action; rect is overwritten on every
     * draw with the button's current screen position.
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

    private SkybladeBridgeReceiver.BagItem activeBagMenuSlot = null;
    private boolean bagMenuChoosingBeltSlot = false;
    private boolean bagSplitKeypadOpen = false;
    /**
     * Digits typed on the split keypad, shown after "Split Qty: "; it starts at "1".
     */
    private String bagSplitDigits = "1";
    private final RectF bagMenuBounds = new RectF();
    private final List<MenuActionEntry> bagMenuEntries = new ArrayList<>();
    /**
     * Index 0 to 9 holds the digit with that value, 10 is Erase, 11 is Accept and 12 is Cancel.
     */
    private final RectF[] keypadBtnRects = new RectF[13];

    /**
     * -1 means no belt slot is targeted; drawing clamps it to 0..3 when choosing an anchor.
     */
    private int beltPickerTargetIdx = -1;
    private final RectF beltPickerBounds = new RectF();
    private final List<MenuActionEntry> beltPickerEntries = new ArrayList<>();

    private SkybladeBridgeReceiver.NearbyPlayer activePlayerMenuTarget = null;
    private final RectF playerMenuBounds = new RectF();
    private final List<MenuActionEntry> playerMenuEntries = new ArrayList<>();

    private String statusBannerText = null;
    /**
     * Wall-clock time in milliseconds after which the banner is no longer drawn.
     */
    private long statusBannerUntilMs = 0L;

    /**
     * Rebuilds the bag menu for the current slot, and clears it when no slot is active. For a
     * non-gear item with qty 5 it yields Use, Item Slot, Split, Merge, Delete; for gear with qty 1
     * it yields Equip, Delete; an equipped slot gets only Remove, which shares the USE code with
     * Use and Equip.
     */
    private void rebuildBagMenuEntries() {
        bagMenuEntries.clear();
        if (activeBagMenuSlot == null) return;

        // A missing item definition counts as non-gear below.
        SkybladeBridgeReceiver.ItemDef def = (bridgeReceiver != null) ? bridgeReceiver.getItemDef(activeBagMenuSlot.mfaceIdx) : null;
        // In belt-choosing mode the menu is replaced by the four belt targets BELT_0 to BELT_3
        // plus BACK.
        if (bagMenuChoosingBeltSlot) {
            bagMenuEntries.add(new MenuActionEntry("Slot 1 (F1)", "BELT_0"));
            bagMenuEntries.add(new MenuActionEntry("Slot 2 (F2)", "BELT_1"));
            bagMenuEntries.add(new MenuActionEntry("Slot 3 (HP Auto)", "BELT_2"));
            bagMenuEntries.add(new MenuActionEntry("Slot 4 (MP Auto)", "BELT_3"));
            bagMenuEntries.add(new MenuActionEntry("Back", "BACK"));
            return;
        }

        if (activeBagMenuSlot.isEquippedSlot()) {
            bagMenuEntries.add(new MenuActionEntry("Remove", "USE"));
        } else {
            boolean isGear = (def != null && def.isEquipGear());
            bagMenuEntries.add(new MenuActionEntry(isGear ? "Equip" : "Use", "USE"));
            if (!isGear) {
                bagMenuEntries.add(new MenuActionEntry("Item Slot", "ITEM_SLOT"));
            }

            if (activeBagMenuSlot.qty > 1) {
                bagMenuEntries.add(new MenuActionEntry("Split", "SPLIT"));
            }

            if (!isGear) {
                bagMenuEntries.add(new MenuActionEntry("Merge", "MERGE"));
            }

            bagMenuEntries.add(new MenuActionEntry("Delete", "DELETE"));
        }
    }

    private void drawBagContextMenuOverlay(Canvas canvas, SkybladeBridgeReceiver.BridgeState state) {
        if (activeBagMenuSlot == null) return;
        SkybladeBridgeReceiver.ItemDef iDef = (bridgeReceiver != null) ? bridgeReceiver.getItemDef(activeBagMenuSlot.mfaceIdx) : null;

        // Falls back to a generic category based on whether the slot is equipped when the
        // definition has no category.
        String category = (iDef != null && iDef.category != null && !iDef.category.isEmpty()) ? iDef.category : (activeBagMenuSlot.isEquippedSlot() ? "Equipped Gear" : "Inventory Item");
        String title = (iDef != null ? iDef.name : "Item #" + activeBagMenuSlot.mfaceIdx) + (activeBagMenuSlot.qty > 1 ? " (" + activeBagMenuSlot.qty + ")" : "");
        // Negative weights show as 0, and an unknown item shows 1.
        String weight = "Weight" + (iDef != null ? Math.max(0, iDef.weight) : 1);

        float[] screenPt = xServerToView(state.bagWinX, state.bagWinY);
        float boxWidth = dp(bagSplitKeypadOpen ? 156f : 122f);

        // The menu's right edge sits 10dp left of the bag window point, but the 12dp minimum left
        // margin can push it past that point.
        float left = screenPt[0] - dp(10f) - boxWidth;
        left = Math.max(dp(12f), left);
        float right = left + boxWidth;
        float top = Math.max(dp(42f), screenPt[1] + dp(8f));

        microPaint.setTextSize(dp(8.6f));
        microPaint.setColor(Color.parseColor("#E6DEC8"));
        canvas.drawText(category, (left + right) * 0.5f, top + dp(9f), microPaint);

        microPaint.setTextSize(dp(9.2f));
        microPaint.setColor(Color.WHITE);
        canvas.drawText(title, (left + right) * 0.5f, top + dp(20f), microPaint);

        microPaint.setTextSize(dp(8.6f));
        microPaint.setColor(Color.parseColor("#E07A22"));
        canvas.drawText(weight, (left + right) * 0.5f, top + dp(31f), microPaint);

        // The three header lines take the first 37dp; buttons start below them.
        float currentY = top + dp(37f);

        if (bagSplitKeypadOpen) {
            float totalHeight = dp(164f);

            // The bounds include the header text, while the dark panel covers only the keypad
            // area.
            bagMenuBounds.set(left, top, right, currentY + totalHeight);
            drawTranslucentDarkPanel(canvas, new RectF(left, currentY, right, currentY + totalHeight));

            RectF digitBox = new RectF(left + dp(6f), currentY + dp(6f), right - dp(6f), currentY + dp(28f));
            fillPaint.setColor(Color.parseColor("#EE0A0908"));
            canvas.drawRect(digitBox, fillPaint);
            strokePaint.setStrokeWidth(1.0f); strokePaint.setColor(Color.parseColor("#C9A259")); canvas.drawRect(digitBox, strokePaint);
            microPaint.setTextSize(dp(10.5f)); microPaint.setColor(Color.parseColor("#FFE59E")); canvas.drawText("Split Qty: " + bagSplitDigits, digitBox.centerX(), digitBox.centerY() + dp(3.6f), microPaint);
            currentY = digitBox.bottom + dp(5f);

            // Example with boxWidth 156dp: gridWidth is 140dp and btnW about 46.67dp, so three
            // buttons and two 2dp gaps span 144dp, from left+6 to exactly right-6.
            float gridWidth = boxWidth - dp(16f);
            float btnW = gridWidth / 3.0f;
            float btnH = dp(24f);
            int[][] gridLayout = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}};

            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    int val = gridLayout[r][c];
                    float bx = left + dp(6f) + c * (btnW + dp(2f));
                    // Rows repeat every 26dp. With the digit box ending 28dp down and 5dp of
                    // spacing, the digit rows start 33dp into the panel.
                    float by = currentY + r * (dp(24f) + dp(2f));
                    keypadBtnRects[val].set(bx, by, bx + btnW, by + btnH);
                    drawTranslucentMenuButton(canvas, keypadBtnRects[val], String.valueOf(val), false);
                }
            }

            // The zero row begins after three 26dp rows. At 111dp into the panel, Accept and
            // Cancel then end at 164dp, which matches totalHeight.
            float rowZeroY = currentY + (btnH + dp(2f)) * 3;
            keypadBtnRects[0].set(left + dp(6f), rowZeroY, left + dp(6f) + btnW, rowZeroY + btnH);
            drawTranslucentMenuButton(canvas, keypadBtnRects[0], "0", false);

            // Erase fills the rest of the zero row, two columns wide.
            keypadBtnRects[10].set(left + dp(6f) + btnW + dp(2f), rowZeroY, right - dp(6f), rowZeroY + btnH);
            drawTranslucentMenuButton(canvas, keypadBtnRects[10], "Erase", false);

            float actionRowY = rowZeroY + dp(24f) + dp(4f);
            // (156 - 14) / 2 = 71dp per button, and 6 + 71 + 2 + 71 = 150dp, so the pair also ends
            // at right-6.
            float actionBtnW = (boxWidth - dp(14f)) * 0.5f;
            keypadBtnRects[11].set(left + dp(6f), actionRowY, left + dp(6f) + actionBtnW, actionRowY + dp(25f));
            keypadBtnRects[12].set(left + dp(6f) + actionBtnW + dp(2f), actionRowY, right - dp(6f), actionRowY + dp(25f));

            drawTranslucentMenuButton(canvas, keypadBtnRects[11], "Accept", true);
            drawTranslucentMenuButton(canvas, keypadBtnRects[12], "Cancel", false);
            // Returning here leaves the regular entries' rects at their values from the last
            // non-keypad draw.
            return;
        }

        float btnH = dp(23f);
        float spacing = dp(4f);
        // Entries stack every 27dp (23dp button plus 4dp gap), with no panel drawn behind them.
        for (MenuActionEntry entry : bagMenuEntries) {
            entry.rect.set(left, currentY, right, currentY + btnH);
            drawTranslucentMenuButton(canvas, entry.rect, entry.label, false);
            currentY += btnH + spacing;
        }

        // The bounds extend 8dp past the buttons on both sides, and their bottom includes the
        // trailing gap after the last entry.
        bagMenuBounds.set(left - dp(8f), top, right + dp(8f), currentY);
    }

    private void drawBeltQuickPickerOverlay(Canvas canvas, SkybladeBridgeReceiver.BridgeState state) {
        // Candidates are rebuilt on every draw from slots 15 to 64 that hold an item whose
        // definition is belt-eligible. The list stops at five, and each code is the bag slot index
        // as a string.
        beltPickerEntries.clear();
        if (state.bagItems != null && bridgeReceiver != null) {
            for (SkybladeBridgeReceiver.BagItem bi : state.bagItems) {
                if (bi.slotIdx >= 15 && bi.slotIdx < 65 && bi.mfaceIdx > 0) {
                    SkybladeBridgeReceiver.ItemDef def = bridgeReceiver.getItemDef(bi.mfaceIdx);
                    if (def != null && def.isBeltEligible()) {
                        String label = def.name + (bi.qty > 1 ? " x" + bi.qty : "");
                        beltPickerEntries.add(new MenuActionEntry(label, String.valueOf(bi.slotIdx)));
                        if (beltPickerEntries.size() >= 5) break;
                    }
                }
            }
        }

        // Clamping makes a -1 target anchor on slot 0's rectangle.
        RectF sourceBtn = beltSlotRects[clampInt(beltPickerTargetIdx, 0, 3)];
        float width = dp(156f);
        float left = sourceBtn.centerX() - width * 0.5f;
        float maxLeft = getWidth() - width - dp(12f);
        left = clamp(left, dp(12f), maxLeft);
        float right = left + width;
        // At least one row is reserved so the empty-bag message fits. With three entries the
        // height is 24 + 3 * 27 + 4 = 109dp.
        float rowCount = Math.max(1, beltPickerEntries.size());
        float rowH = dp(24f);
        float rowGap = dp(3f);
        float height = dp(24f) + rowCount * (rowH + rowGap) + dp(4f);
        // The picker sits 8dp above the anchor slot but never closer than 24dp to the top.
        float top = Math.max(dp(24f), sourceBtn.top - height - dp(8f));

        beltPickerBounds.set(left, top, right, top + height);
        drawTranslucentDarkPanel(canvas, beltPickerBounds);

        // Slots 3 and 4 get named headers; any other index shows "Belt Slot" and its 1-based
        // number.
        String header = (beltPickerTargetIdx == 2) ? "Slot 3 (F3 Auto-HP)" : (beltPickerTargetIdx == 3 ? "Slot 4 (F4 Auto-MP)" : "Belt Slot " + (beltPickerTargetIdx + 1));
        microPaint.setTextSize(dp(8.8f));
        microPaint.setColor(Color.parseColor("#E6BA5C"));
        canvas.drawText(header, beltPickerBounds.centerX(), top + dp(15f), microPaint);

        float currentY = top + dp(22f);
        if (beltPickerEntries.isEmpty()) {
            microPaint.setColor(Color.parseColor("#B5A890"));
            canvas.drawText("No potions in Bag", beltPickerBounds.centerX(), currentY + dp(15f), microPaint);
        } else {
            for (MenuActionEntry entry : beltPickerEntries) {
                entry.rect.set(left + dp(6f), currentY, right - dp(6f), currentY + rowH);
                drawTranslucentMenuButton(canvas, entry.rect, entry.label, false);
                currentY += rowH + rowGap;
            }
        }
    }

    /**
     * Opening the player menu closes the bag menu and the belt picker, so only one of these
     * overlays is active at a time. The entry list is always the same four actions.
     */
    private void openPlayerContextMenu(SkybladeBridgeReceiver.NearbyPlayer player) {
        activePlayerMenuTarget = player;
        activeBagMenuSlot = null;
        beltPickerTargetIdx = -1;

        playerMenuEntries.clear();
        playerMenuEntries.add(new MenuActionEntry("Whisper", "WHISPER"));
        playerMenuEntries.add(new MenuActionEntry("Join Party", "PARTY"));
        playerMenuEntries.add(new MenuActionEntry("Join Sect", "SECT"));
        playerMenuEntries.add(new MenuActionEntry("Trade", "TRADE"));
        invalidate();
    }

    private void drawPlayerContextMenuOverlay(Canvas canvas) {
        if (activePlayerMenuTarget == null) return;
        float[] screenPt = xServerToView(activePlayerMenuTarget.sx, activePlayerMenuTarget.sy);

        float width = dp(122f);
        float rowH = dp(24f);
        float rowGap = dp(3f);
        // With the four fixed entries the height is 22 + 4 * 27 = 130dp.
        float height = dp(22f) + playerMenuEntries.size() * (rowH + rowGap);

        // The menu opens 18dp right of the player and is vertically centered on it. Both axes are
        // clamped to the view margins, and no panel is drawn behind the buttons.
        float left = screenPt[0] + dp(18f);
        left = clamp(left, dp(12f), getWidth() - width - dp(12f));
        float top = clamp(screenPt[1] - height * 0.5f, dp(24f), getHeight() - height - dp(24f));

        playerMenuBounds.set(left, top, left + width, top + height);

        microPaint.setTextSize(dp(9.2f));
        microPaint.setColor(Color.WHITE);
        canvas.drawText(activePlayerMenuTarget.name, playerMenuBounds.centerX(), top + dp(14f), microPaint);
        float currentY = top + dp(20f);

        for (MenuActionEntry entry : playerMenuEntries) {
            entry.rect.set(left, currentY, left + width, currentY + rowH);
            drawTranslucentMenuButton(canvas, entry.rect, entry.label, false);
            currentY += rowH + rowGap;
        }
    }

    private void drawTranslucentDarkPanel(Canvas canvas, RectF rect) {
        fillPaint.setColor(Color.parseColor("#D912100E")); canvas.drawRoundRect(rect, dp(3f), dp(3f), fillPaint);
        strokePaint.setStrokeWidth(dp(1f)); strokePaint.setColor(Color.parseColor("#6E5B40")); canvas.drawRoundRect(rect, dp(3f), dp(3f), strokePaint);
    }

    /**
     * Accent buttons, such as the keypad's Accept, use a warmer fill, border and text color.
     */
    private void drawTranslucentMenuButton(Canvas canvas, RectF rect, String text, boolean isAccent) {
        fillPaint.setColor(Color.parseColor(isAccent ? "#D93D2E16" : "#C811100E")); canvas.drawRect(rect, fillPaint);
        strokePaint.setStrokeWidth(1.0f); strokePaint.setColor(Color.parseColor(isAccent ? "#D4A45A" : "#3E352B")); canvas.drawRect(rect, strokePaint);
        microPaint.setTextSize(dp(9.0f)); microPaint.setColor(Color.parseColor(isAccent ? "#FFE49C" : "#E6C97A"));
        Paint.FontMetrics fm = microPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs are vertically centered in the rect.
        canvas.drawText(text, rect.centerX(), rect.centerY() - (fm.ascent + fm.descent) * 0.5f, microPaint);
    }

    /**
     * Unknown channels, including null, get the default text color because the equals calls are
     * made on the literals.
     */
    private static int getChatChannelColor(String channel) {
        if ("SHOUT".equals(channel)) return Color.parseColor("#FDE047");
        if ("PARTY".equals(channel)) return Color.parseColor("#7DD3FC");
        if ("SECT".equals(channel)) return Color.parseColor("#86EFAC");
        if ("SYS".equals(channel)) return Color.parseColor("#F5C878");
        return Color.parseColor("#F3ECE0");
    }

    /**
     * While the banner is visible it schedules another redraw every 80ms, so it disappears soon
     * after its deadline without another caller invalidating the view.
     */
    private void drawTransientBanner(Canvas canvas, long now) {
        if (statusBannerText == null || now >= statusBannerUntilMs) return;
        microPaint.setTextSize(dp(9.8f));
        // The panel is the measured text width plus 10dp padding per side, centered horizontally
        // 46dp from the top.
        float width = microPaint.measureText(statusBannerText) + dp(20f);
        float centerX = getWidth() * 0.5f;
        float top = dp(46f);
        float halfWidth = width * 0.5f;
        RectF rect = new RectF(centerX - halfWidth, top, halfWidth + centerX, dp(22f) + top);
        drawTranslucentDarkPanel(canvas, rect);
        microPaint.setColor(Color.parseColor("#FFE49C"));
        canvas.drawText(statusBannerText, centerX, rect.centerY() + dp(3.4f), microPaint);
        postInvalidateDelayed(80L);
    }

    /**
     * A new call replaces any current banner and restarts its 1450ms lifetime.
     */
    public void showStatusBanner(String text) {
        statusBannerText = text;
        statusBannerUntilMs = System.currentTimeMillis() + 1450L;
        invalidate();
    }

    /**
     * Splits the bitmap into a 3x3 grid with a fixed 20px source border, then stretches the edges
     * and center to fill dst. Targets of 2px or less in either dimension use the plain panel
     * instead.
     */
    private void drawStoneNineSlice(Canvas canvas, RectF dst, float borderPx, int alpha) {
        if (bmpStoneFrame == null || dst.width() <= 2 || dst.height() <= 2) {
            drawTranslucentDarkPanel(canvas, dst);
            return;
        }

        final int sbMargin = 20;
        int srcW = bmpStoneFrame.getWidth();
        int srcH = bmpStoneFrame.getHeight();

        // The border is capped at 42% of the shorter side, so opposite corners never overlap. For
        // a 100x40 target with borderPx 24, the cap is 16.8 and b becomes 16.8.
        float borderDstMin = Math.min(dst.width(), dst.height()) * 0.42f;
        float b = Math.min(borderPx, borderDstMin);

        int[] sX = {0, sbMargin, srcW - sbMargin, srcW};
        int[] sY = {0, sbMargin, srcH - sbMargin, srcH};

        float[] dX = {dst.left, dst.left + b, dst.right - b, dst.right};
        float[] dY = {dst.top, dst.top + b, dst.bottom - b, dst.bottom};

        // The alpha stays on the shared bitmap paint after this call.
        bmpPaint.setAlpha(alpha);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Skips cells that would have zero or negative size.
                if (dX[col + 1] <= dX[col] || dY[row + 1] <= dY[row]) continue;

                tmpSrc.set(sX[col], sY[row], sX[col + 1], sY[row + 1]);
                tmpDst.set(dX[col], dY[row], dX[col + 1], dY[row + 1]);

                canvas.drawBitmap(bmpStoneFrame, tmpSrc, tmpDst, bmpPaint);
            }
        }
    }

    /**
     * Dims the whole view, then draws grid lines every 32dp starting one step in, so no lines fall
     * on the left or top edge.
     */
    private void drawEditGrid(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        fillPaint.setColor(Color.parseColor("#44000000"));
        canvas.drawRect(0, 0, w, h, fillPaint);

        float step = dp(32f);
        for (float x = step; x < w; x += step) canvas.drawLine(x, 0, x, h, gridPaint);
        for (float y = step; y < h; y += step) canvas.drawLine(0, y, w, y, gridPaint);
    }
}
