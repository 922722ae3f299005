/*
 * The HUD's modals, built as plain Android views over the activity's root: HUD settings, the macro
 * engine's auto-hunt controls, the NPC guide and the item mall. One modal is open at a time; each
 * has a close button, and opening another replaces it.
 */
package com.caltania;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * show rebuilds the whole modal from the HUD's and engine's current values each time, so
 * refreshing a modal means calling show again. No control here updates itself in place.
 */
public class SkybladeHudOverlayController {
    private static final String MODAL_SETTINGS = "Settings";
    private static final String MODAL_AUTO = "Auto Hunt";
    private static final String MODAL_GUIDE = "NPC Guide";
    private static final String MODAL_MALL = "Item Mall";
    /** The item sheet's grid: 17 columns of 29-px cells, iconIdx counted from 1. */
    private static final int ITEM_COLS = 17, ITEM_CELL = 29;
    /**
     * Each press adds or subtracts one step of 0.1 (10%); this class applies no upper or lower
     * limit.
     */
    private static final float OPACITY_STEP = 0.1f, SCALE_STEP = 0.1f;

    private final Activity activity;
    private final FrameLayout root;
    private final SkybladeMobileHudView hud;
    private final SkybladeMobileKeyboard keyboard;
    private final SkybladeMacroEngine engine;
    private final SkybladeBridgeReceiver bridge;
    /**
     * Set together in show and cleared together in closeModal; openModal is null exactly when no
     * modal is shown.
     */
    private View modalView;
    private String openModal;

    /** Its modals take the keyboard's bar buttons and boxes. */
    public SkybladeHudOverlayController(Activity activity, FrameLayout root, SkybladeMobileHudView hud,
                                        SkybladeMobileKeyboard keyboard, SkybladeMacroEngine engine,
                                        SkybladeBridgeReceiver bridge) {
        this.activity = activity;
        this.root = root;
        this.hud = hud;
        this.keyboard = keyboard;
        this.engine = engine;
        this.bridge = bridge;
    }

    public boolean isSettingsModalOpen() { return MODAL_SETTINGS.equals(openModal); }
    public boolean isMallModalOpen() { return MODAL_MALL.equals(openModal); }

    public void toggleSettingsModal() { toggle(MODAL_SETTINGS); }
    public void toggleAutoModal() { toggle(MODAL_AUTO); }
    public void toggleMallModal() { toggle(MODAL_MALL); }
    /**
     * Goes through show rather than toggle, so a second call rebuilds the guide instead of closing
     * it.
     */
    public void openGuideModal() { show(MODAL_GUIDE); }

    /** The engine's Listener: redraws the auto-hunt modal while it is open. */
    public void onMacroStateChanged() {
        // Rebuilds only when the auto-hunt modal is already open, so engine changes never pop it
        // up on their own.
        if (MODAL_AUTO.equals(openModal)) show(MODAL_AUTO);
    }

    public void closeModal() {
        if (modalView != null) root.removeView(modalView);
        modalView = null;
        openModal = null;
        // Redraws the HUD now that the modal no longer covers it.
        hud.invalidate();
    }

    private void toggle(String name) {
        // When a different modal is open, show replaces it rather than closing it.
        if (name.equals(openModal)) closeModal();
        else show(name);
    }

    private void show(String name) {
        // The old box is removed before the new one is built, so its scroll position is lost on
        // every rebuild.
        if (modalView != null) root.removeView(modalView);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(keyboard.roundedBox(Color.parseColor("#F2141210"), Color.parseColor("#D4A45A"), 10, 1));
        // A clickable box takes the touches that land on it, so taps inside the modal do not fall
        // through to the HUD underneath.
        box.setClickable(true);

        LinearLayout titleRow = row(box);
        TextView title = label(name, "#E8C478", 14);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(makeBarBtn("Close", "#2A1D12", v -> closeModal()));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        box.addView(scroll);
        // Any name other than the first three builds the mall.
        switch (name) {
            case MODAL_SETTINGS: buildSettings(body); break;
            case MODAL_AUTO: buildAutoHunt(body); break;
            case MODAL_GUIDE: buildGuide(body); break;
            default: buildMall(body); break;
        }

        // The box is 340 dp wide, as tall as its content, and centred over the root.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(340), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        modalView = box;
        openModal = name;
        root.addView(box, lp);
        hud.invalidate();
    }

    private void buildSettings(LinearLayout body) {
        LinearLayout r1 = row(body);
        // Each handler reads the current value at click time and flips it, then rebuilds the modal
        // so the ON/OFF label matches.
        r1.addView(toggleBtn("Direct Touch", hud.isDirectTouch(), thenRedrawSettings(() -> hud.setDirectTouch(!hud.isDirectTouch()))));
        r1.addView(toggleBtn("Dynamic Joystick", hud.isDynamicJoystick(), thenRedrawSettings(() -> hud.setDynamicJoystick(!hud.isDynamicJoystick()))));
        r1.addView(toggleBtn("Haptics", hud.isHapticsEnabled(), thenRedrawSettings(() -> hud.setHapticsEnabled(!hud.isHapticsEnabled()))));

        LinearLayout r2 = row(body);
        r2.addView(label("Opacity " + Math.round(hud.getHudOpacity() * 100) + "%", "#E6DEC8", 12));
        r2.addView(makeBarBtn("-", "#2A1D12", thenRedrawSettings(() -> hud.setHudOpacity(hud.getHudOpacity() - OPACITY_STEP))));
        r2.addView(makeBarBtn("+", "#2A1D12", thenRedrawSettings(() -> hud.setHudOpacity(hud.getHudOpacity() + OPACITY_STEP))));

        LinearLayout r3 = row(body);
        r3.addView(label("Scale " + Math.round(hud.getHudScale() * 100) + "%", "#E6DEC8", 12));
        r3.addView(makeBarBtn("-", "#2A1D12", thenRedrawSettings(() -> hud.setHudScale(hud.getHudScale() - SCALE_STEP))));
        r3.addView(makeBarBtn("+", "#2A1D12", thenRedrawSettings(() -> hud.setHudScale(hud.getHudScale() + SCALE_STEP))));

        LinearLayout r4 = row(body);
        // Edit mode takes every touch on the HUD, so the modal stays open to leave it again.
        r4.addView(toggleBtn("Edit Layout", hud.isEditMode(), thenRedrawSettings(() -> hud.setEditMode(!hud.isEditMode()))));
        // This button does not go through thenRedrawSettings, so the modal is not rebuilt after
        // the reset.
        r4.addView(makeBarBtn("Reset Positions", "#3A1E1E", v -> hud.resetCustomPositions()));
    }

    private void buildAutoHunt(LinearLayout body) {
        LinearLayout r1 = row(body);
        r1.addView(label("Status: " + engine.getStatusLabel(), "#E8C478", 12));
        // Labels and colours are fixed when the modal is built. These handlers never call show;
        // the modal refreshes only through onMacroStateChanged.
        r1.addView(makeBarBtn(engine.isRunning() ? "Stop" : "Start", engine.isRunning() ? "#7F1D1D" : "#166534",
                v -> engine.toggleAutoGrind()));

        LinearLayout r2 = row(body);
        r2.addView(makeBarBtn("Move: " + engine.getMoveModeLabel(), "#2A1D12", v -> engine.cycleMoveMode()));
        r2.addView(makeBarBtn("Range: " + engine.getSearchRangePx(), "#2A1D12", v -> engine.cycleSearchRange()));

        LinearLayout r3 = row(body);
        String loot = engine.isLootPausedByWeight() ? "Loot: paused (weight)" : "Loot";
        r3.addView(toggleBtn(loot, engine.isAutoLootEnabled(), v -> engine.toggleAutoLoot()));
        r3.addView(toggleBtn("Auto Pots", engine.isAutoPotsEnabled(), v -> engine.toggleAutoPots()));

        LinearLayout r4 = row(body);
        for (int i = 0; i < 4; i++) {
            final int slot = i;
            // A non-null return from toggleMartialSlot is shown as a status banner; null shows
            // nothing.
            r4.addView(toggleBtn("F" + (5 + i), engine.isMartialSlotEnabled(i), v -> {
                String warning = engine.toggleMartialSlot(slot);
                if (warning != null) hud.showStatusBanner(warning);
            }));
        }

        LinearLayout r5 = row(body);
        r5.addView(label("EXP", "#E6DEC8", 11));
        // Choice 1 is labelled 2x and choice 2 is 4x; the weight row below labels choice 2 as 3x.
        // Each button passes its choice number to the engine's toggle.
        r5.addView(toggleBtn("2x", engine.getExpPillChoice() == 1, v -> engine.toggleExpPillChoice(1)));
        r5.addView(toggleBtn("4x", engine.getExpPillChoice() == 2, v -> engine.toggleExpPillChoice(2)));
        r5.addView(label(" DROP", "#E6DEC8", 11));
        r5.addView(toggleBtn("2x", engine.getDropPillChoice() == 1, v -> engine.toggleDropPillChoice(1)));
        r5.addView(toggleBtn("4x", engine.getDropPillChoice() == 2, v -> engine.toggleDropPillChoice(2)));
        LinearLayout r6 = row(body);
        r6.addView(label("WEIGHT", "#E6DEC8", 11));
        r6.addView(toggleBtn("2x", engine.getWeightPillChoice() == 1, v -> engine.toggleWeightPillChoice(1)));
        r6.addView(toggleBtn("3x", engine.getWeightPillChoice() == 2, v -> engine.toggleWeightPillChoice(2)));
    }

    private void buildGuide(LinearLayout body) {
        for (SkybladeMobileHudView.NpcPoint npc : hud.getHallaNpcs()) {
            // Picking an NPC sets the HUD's guide target to that NPC's tile and closes the modal
            // in one step.
            Button b = makeBarBtn(npc.name + "  (" + npc.role + ")", "#2A1D12", v -> {
                hud.setGuideTargetTile(npc.tileX, npc.tileY, npc.name);
                closeModal();
            });
            body.addView(b);
        }
        body.addView(makeBarBtn("Clear", "#3A1E1E", v -> { hud.clearGuideTarget(); closeModal(); }));
    }

    private void buildMall(LinearLayout body) {
        // The sheet may be null; rows then show the name without an icon.
        Bitmap sheet = hud.getItemAllSheet();
        for (SkybladeBridgeReceiver.ItemDef def : bridge.getItemDefs()) {
            LinearLayout r = row(body);
            // Example: iconIdx 20 gives cell 19, which is column 2 and row 1 of the 17-wide grid,
            // so x is 58 and y is 29.
            int cell = def.iconIdx - 1;
            int x = (cell % ITEM_COLS) * ITEM_CELL, y = (cell / ITEM_COLS) * ITEM_CELL;
            // Cells that would run past the sheet, and iconIdx 0 or below, are skipped so
            // createBitmap is never asked for pixels outside the bitmap.
            if (sheet != null && cell >= 0 && x + ITEM_CELL <= sheet.getWidth() && y + ITEM_CELL <= sheet.getHeight()) {
                ImageView icon = new ImageView(activity);
                icon.setImageBitmap(Bitmap.createBitmap(sheet, x, y, ITEM_CELL, ITEM_CELL));
                r.addView(icon, new LinearLayout.LayoutParams(dp(29), dp(29)));
            }
            r.addView(label(def.name, "#E6DEC8", 12));
        }
    }

    /** A settings control: apply the change, then rebuild the modal so it shows the new value. */
    private View.OnClickListener thenRedrawSettings(Runnable change) {
        // Rebuilding through show also resets the scroll position to the top.
        return v -> {
            change.run();
            show(MODAL_SETTINGS);
        };
    }

    private LinearLayout row(LinearLayout parent) {
        // Each row is attached to its parent as soon as it is made, so rows appear in the order
        // they are created.
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(3), 0, dp(3));
        parent.addView(r);
        return r;
    }

    private TextView label(String text, String color, int sp) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(Color.parseColor(color));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(4), 0, dp(6), 0);
        return t;
    }

    private Button toggleBtn(String label, boolean on, View.OnClickListener listener) {
        // Adds an ON/OFF suffix to the label and uses a green background only when the control is
        // on.
        return makeBarBtn(label + (on ? " ON" : " OFF"), on ? "#1E5A32" : "#2A1D12", listener);
    }

    private Button makeBarBtn(String label, String bg, View.OnClickListener listener) {
        return keyboard.makeBarBtn(label, Color.parseColor(bg), Color.parseColor("#F8FAFC"), listener);
    }

    private int dp(int value) {
        // Converted by the keyboard, so the modals use the same dp scale as its bar buttons.
        return keyboard.dp(value);
    }
}
