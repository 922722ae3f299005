/*
 * A full-screen, transparent Android View that draws an in-game touch HUD over an XServer session
 * and turns touches into game actions. The constructor reads settings from a private
 * SharedPreferences file, decodes HUD sprite sheets and per-planet minimap bitmaps from the app
 * assets, and parses an NPC table. Its collaborators (keyboard, macro engine, overlay controller,
 * bridge receiver) are injected through setters after construction. The bridge receiver's listener
 * drives HUD visibility from the detected in-game state and clears a guide target once the
 * character arrives. Setting a guide target converts the tile offset into one click at PC-screen
 * coordinates.
 */
package com.caltania;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltania.widget.TouchpadView;
import com.caltania.xserver.XServer;

/**
 * In-game touch HUD.
 */
public class SkybladeMobileHudView extends View {

    /**
     * Name of the preferences file opened in the constructor; the keys below are read in
     * loadPrefs, which supplies each default.
     */
    public static final String PREF_NAME = "skyblade_mobile_hud_v41";
    public static final String KEY_DIRECT_TOUCH = "direct_touch";
    public static final String KEY_DYNAMIC_JOY = "dynamic_joystick";
    public static final String KEY_HAPTICS = "hud_haptics";
    public static final String KEY_SCALE = "hud_scale";
    public static final String KEY_OPACITY = "hud_opacity";
    public static final String KEY_MINIMAP_ZOOM = "minimap_zoom_idx";
    public static final String KEY_MINIMAP_MIN = "minimap_minimized";

    /**
     * Sizes topIconRects; TOP_CELLS below also holds eight entries.
     */
    private static final int TOP_ICON_COUNT = 8;

    /**
     * Source rectangles as left, top, right, bottom pixel edges, so SRC_ATK_ORB spans 128 by 128
     * while the smaller orbs span 96 or 72 pixels square.
     */
    private static final Rect SRC_ATK_ORB = new Rect(0, 0, 128, 128);
    private static final Rect SRC_ATK_PVP_ORB = new Rect(384, 272, 512, 400);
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
    private static final Rect SRC_JOY_BASE = new Rect(0, 210, 160, 370);
    private static final Rect SRC_JOY_KNOB = new Rect(168, 210, 248, 290);
    private static final Rect SRC_TGT_OVAL = new Rect(168, 300, 248, 340);
    private static final Rect SRC_SLOT_IDLE = new Rect(256, 210, 312, 266);
    private static final Rect SRC_SLOT_GOLD = new Rect(320, 210, 376, 266);
    private static final Rect SRC_BAR_HP = new Rect(0, 380, 240, 400);
    private static final Rect SRC_BAR_MP = new Rect(0, 404, 240, 424);
    private static final Rect SRC_BAR_EXP = new Rect(0, 444, 240, 458);

    /**
     * Indexed by minimapZoomIdx, which loadPrefs clamps to 0..2; the default index 1 selects 1.8f.
     */
    private static final float[] MINIMAP_ZOOMS = {1.0f, 1.8f, 2.8f};

    /**
     * Eight two-value pairs, one for each of the TOP_ICON_COUNT icons; entries are deliberately
     * not in row-major order.
     */
    private static final int[][] TOP_CELLS = {
        {0, 0}, {1, 0}, {2, 0}, {3, 0},
        {1, 1}, {3, 1}, {2, 1}, {0, 1}
    };

    private final XServer xServer;
    private final TouchpadView touchpadView;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by planet id; several ids can share one Bitmap instance, and ids whose asset failed to
     * load have no entry.
     */
    private final SparseArray<Bitmap> planetMinimaps = new SparseArray<>();
    private final java.util.List<NpcPoint> hallaNpcs = new java.util.ArrayList<>();

    private SkybladeMobileKeyboard keyboard;
    private SkybladeMacroEngine macroEngine;
    private SkybladeHudOverlayController overlayController;
    private SkybladeBridgeReceiver bridgeReceiver;
    private Runnable onAnyTouchCallback;
    private HudVisibilityListener visibilityListener;

    public interface HudVisibilityListener { void onHudVisibilityChanged(boolean visible); }

    /**
     * Immutable record of one NPC row from the asset table; tile coordinates are always positive
     * because loadStudioAssets drops other rows.
     */
    public static class NpcPoint { public final int id, tileX, tileY; public final String name, role; public NpcPoint(int id, String nm, int tx, int ty, String role) { this.id=id; this.name=nm; this.tileX=tx; this.tileY=ty; this.role=role; } }

    /**
     * Each sheet is null when its asset could not be opened or decoded, so drawing code must
     * tolerate missing art.
     */
    private Bitmap bmpHudArt, bmpTopIcons, bmpStoneFrame, bmpCompass, bmpItemAll;

    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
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
    private final Rect tmpSrc = new Rect();
    private final RectF tmpDst = new RectF();
    private final Path arrowPath = new Path();

    /**
     * Holds one on-screen action button; identity and action are fixed at construction, while
     * position, size and press state change afterwards.
     */
    private static class CombatOrb {
        final String id;
        final String staticLabel;
        final OrbAction action;
        final Rect defaultSrc;
        final int martialIdx;
        /**
         * Start at zero, so before they are assigned an orb with zero padding only hits its exact
         * centre point.
         */
        float cx, cy, radius;
        boolean pressed = false;
        long flashUntilMs = 0L;
        CombatOrb(String id, String staticLabel, OrbAction action, Rect defaultSrc, int martialIdx) {
            this.id = id;
            this.staticLabel = staticLabel;
            this.action = action;
            this.defaultSrc = defaultSrc;
            this.martialIdx = martialIdx;
        }

        /**
         * Compares squared distances to avoid a square root; with radius 40 and pad 10, a touch 50
         * pixels from the centre still hits, while one at 51 misses.
         */
        boolean hitTest(float x, float y, float pad) {
            float dx = x - cx;
            float dy = y - cy;
            float r = radius + pad;
            return dx * dx + dy * dy <= r * r;
        }
    }

    private static class TapRipple {
        final float x, y;
        final int color;
        final long startMs;

        TapRipple(float x, float y, int color) {
            this.x = x;
            this.y = y;
            this.color = color;
            // Wall-clock time, so any ripple age derived from it is measured against
            // System.currentTimeMillis and not a monotonic clock.
            startMs = System.currentTimeMillis();
        }
    }

    private final java.util.List<CombatOrb> orbs = new java.util.ArrayList<>();
    /**
     * Maps a touch pointer id to the orb it pressed, letting several fingers hold different orbs
     * at once.
     */
    private final java.util.Map<Integer, CombatOrb> activeOrbPointers = new java.util.HashMap<>();
    private final java.util.List<TapRipple> ripples = new java.util.ArrayList<>();

    /**
     * Pointer ids here and below start at -1, which no real Android pointer id uses.
     */
    private int targetDragPointerId = -1;
    private boolean targetDragging = false;
    private float targetDragStartX, targetDragStartY, targetDragX, targetDragY;
    private SkybladeBridgeReceiver.MobInfo targetDragCandidate = null;
    private long showTargetHintUntilMs = 0L;

    private int skillAimPointerId = -1;
    private int skillAimSlotIdx = -1;
    private boolean skillAimDragging = false;
    private float skillAimStartX, skillAimStartY, skillAimX, skillAimY;
    private final RectF skillAimCancelRect = new RectF();

    private final RectF[] topIconRects = new RectF[TOP_ICON_COUNT];
    private int pressedTopIconIdx = -1;
    private boolean topSettingsLongHandled = false;
    private Runnable topSettingsLongPressRunnable;

    private final RectF heroClusterRect = new RectF();
    private final RectF minimapRect = new RectF();
    private final RectF minimapNpcBtn = new RectF();
    private final RectF minimapZoomBtn = new RectF();
    private final RectF minimapMinBtn = new RectF();
    private final RectF compassRect = new RectF();
    private final RectF dockSkillTreeBtn = new RectF();
    private final RectF dockMartialBtn = new RectF();
    private final RectF[] beltSlotRects = new RectF[4];
    
    /**
     * Per-slot millisecond deadlines; 0 is earlier than any current time.
     */
    private final long[] beltFlashUntil = new long[4];
    private int pressedBeltIdx = -1;
    private boolean beltLongHandled = false;
    private Runnable beltLongPressRunnable;
    private final RectF stanceRunRect = new RectF();
    private final RectF stanceFlyRect = new RectF();
    private final RectF stanceSitRect = new RectF();
    private final RectF chatBarRect = new RectF();
    private final RectF chatSendRect = new RectF();
    private final RectF chatEmojiRect = new RectF();
    private final RectF chatHistoryBoxRect = new RectF();
    private boolean chatLogExpanded = false;

    private SkybladeBridgeReceiver.BagItem activeBagMenuSlot = null;
    private boolean bagMenuChoosingBeltSlot = false;
    private boolean bagSplitKeypadOpen = false;
    /**
     * The split quantity is kept as a digit string starting at "1", with a flag marking that the
     * first key press is still pending.
     */
    private String bagSplitDigits = "1";
    private boolean bagSplitFirstDigitPending = true;
    private final RectF bagMenuBounds = new RectF();
    private final java.util.List<MenuActionEntry> bagMenuEntries = new java.util.ArrayList<>();
    private final RectF[] keypadBtnRects = new RectF[13];

    private int beltPickerTargetIdx = -1;
    private final RectF beltPickerBounds = new RectF();
    private final java.util.List<MenuActionEntry> beltPickerEntries = new java.util.ArrayList<>();

    private SkybladeBridgeReceiver.NearbyPlayer activePlayerMenuTarget = null;
    private final RectF playerMenuBounds = new RectF();
    private final java.util.List<MenuActionEntry> playerMenuEntries = new java.util.ArrayList<>();
    private final RectF loginDockRect = new RectF();
    private final RectF loginKbRect = new RectF();
    private final RectF loginSavedRect = new RectF();
    private final RectF loginCfgRect = new RectF();

    /**
     * A tappable menu row: label shown, code identifying the action, and a rect filled in when the
     * menu is laid out.
     */
    private static class MenuActionEntry {
        final RectF rect = new RectF();
        final String label;
        final String code;

        MenuActionEntry(String label, String code) {
            this.label = label;
            this.code = code;
        }
    }

    /**
     * Field defaults match the loadPrefs defaults, except that hudScale there defaults to 0.90f
     * when the constructor is told to attach to the input root.
     */
    private boolean directTouch = true;
    private boolean dynamicJoystick = false;
    private float hudOpacity = 0.92f;
    private float hudScale = 1.0f;
    private boolean hapticsEnabled = true;

    /**
     * Forced false by loadPrefs whatever was saved; it becomes true from onInGameChanged.
     */
    private boolean hudVisible = false;
    private boolean hudCollapsedByCompass = false;
    private boolean temporarilyHiddenForKb = false;
    private int minimapZoomIdx = 1;
    private boolean minimapMinimized = false;
    private boolean editMode = false;

    private int editDragPointerId = -1;
    private boolean editDraggingJoy = false;
    private CombatOrb editDraggingOrb = null;
    private float editOffsetX = 0f;
    private float editOffsetY = 0f;
    private int joyPointerId = -1;
    private boolean joyMoving = false;
    private float joyCenterX, joyCenterY, joyRadius, joyKnobRadius, joyKnobX, joyKnobY;
    private float joyNormX = 0f, joyNormY = 0f;
    private float joyRestX, joyRestY;
    private float lastMoveDirX = 1f, lastMoveDirY = 0f;
    private long lastJoyUpdateMs = 0L;

    private int vpPointerId1 = -1;
    private float vpX1, vpY1, vpStartX, vpStartY;
    private boolean vpDragging = false;
    private boolean vpPlayerHoldTriggered = false;
    private long lastGroundTapMs = 0L;
    private int lastGroundTapGx = -1, lastGroundTapGy = -1;

    private Runnable playerHoldRunnable;

    private int guideTargetTx = -1, guideTargetTy = -1;
    private String guideTargetName = null;

    /**
     * Volatile so a value written by the bridge listener is seen by any thread calling
     * isInGameDetected.
     */
    private volatile boolean inGameDetected = false;

    private long targetPulseUntilMs = 0L;
    private String statusBannerText = null;
    private long statusBannerUntilMs = 0L;
    private int actionSeq = 0;
    private boolean atkHeld = false;
    private Runnable atkHoldRepeater;

    /**
     * Order matters: rect arrays are filled before anything can read them, prefs are loaded before
     * assets, paints and orbs are set up, and the cursor visibility is synced last. The
     * attachToInputRoot flag is used here only to choose the default HUD scale.
     */
    public SkybladeMobileHudView(Context context, XServer xServer, TouchpadView touchpadView, boolean attachToInputRoot) {
        super(context);
        this.xServer = xServer;
        this.touchpadView = touchpadView;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Fills every slot of the fixed-size rect arrays once, so later code can write into them
        // without null checks.
        for (int i = 0; i < TOP_ICON_COUNT; i++) topIconRects[i] = new RectF();
        for (int i = 0; i < 4; i++) beltSlotRects[i] = new RectF();
        for (int i = 0; i < keypadBtnRects.length; i++) keypadBtnRects[i] = new RectF();
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(false);
        loadPrefs(attachToInputRoot);
        loadStudioAssets(context);
        initPaints();
        initOrbs();
        syncCursorVisibility();
    }

    private void loadStudioAssets(Context context) {
        bmpHudArt = decodeUiAsset(context, "ui/sbx_hud_art.png");
        bmpTopIcons = decodeUiAsset(context, "ui/topbar_icons.png");
        bmpStoneFrame = decodeUiAsset(context, "ui/stone_frame.png");
        bmpCompass = decodeUiAsset(context, "ui/compass_toggle.png");
        bmpItemAll = decodeUiAsset(context, "ui/item_all_alpha.png");
        // Only these planet ids have their own minimap asset; a missing file is skipped, not
        // stored as null.
        int[] planets = {1, 2, 3, 4, 5, 6, 7, 12};
        for (int i = 0; i < planets.length; i++) {
            int pid = planets[i];
            Bitmap mm = decodeUiAsset(context, "ui/minimap_p" + pid + ".png");
            if (mm != null) planetMinimaps.put(pid, mm);
        }
        // Planet 13 reuses planet 4's bitmap, and 23 and 24 reuse planet 6's, sharing the same
        // instances; each alias is added only when its source loaded.
        if (planetMinimaps.get(4) != null) planetMinimaps.put(13, planetMinimaps.get(4));
        if (planetMinimaps.get(6) != null) { planetMinimaps.put(23, planetMinimaps.get(6)); planetMinimaps.put(24, planetMinimaps.get(6)); }
        // NPC list, tab-separated: column 0 id, 1 name, 2-3 tile x/y, 5 role
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(context.getAssets().open("ui/npcs_halla.tsv"), java.nio.charset.StandardCharsets.UTF_8))) {
            // Any failure opening or reading the table ends parsing quietly, and NPCs added before
            // it stay in the list.
            String line;
            while ((line = br.readLine()) != null) {
                String[] c = line.split("\t");
                // Rows with fewer than six columns are skipped; column 4 is never read.
                if (c.length >= 6) {
                    int id = parseIntSafe(c[0], 0), tx = parseIntSafe(c[2], 0), ty = parseIntSafe(c[3], 0);
                    String nm = c[1].trim(), role = c[5].trim();
                    // Rows whose tile x or y is not positive are dropped, so 0 from a failed parse
                    // never places an NPC at the map corner.
                    if (tx > 0 && ty > 0) hallaNpcs.add(new NpcPoint(id, nm, tx, ty, role));
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null on any failure, including a missing asset or an undecodable stream.
     */
    private static Bitmap decodeUiAsset(Context context, String relativePath) {
        try (java.io.InputStream is = context.getAssets().open(relativePath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Turning off density scaling keeps the bitmap at the asset's own pixel size, so the
            // fixed SRC_ rectangles address the sheet correctly on every screen density.
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(is, null, opts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public Bitmap getItemAllSheet() { return bmpItemAll; }
    /**
     * Returns the live list itself, not a copy.
     */
    public java.util.List<NpcPoint> getHallaNpcs() { return hallaNpcs; }

    /** Sets a guide target tile and nudges the character toward it. */
    public void setGuideTargetTile(int tx, int ty, String name) {
        // The target is stored even when a coordinate is not positive; such a target gets no
        // banner and no click.
        this.guideTargetTx = tx;
        this.guideTargetTy = ty;
        this.guideTargetName = name;
        // The click is sent only while a bridge receiver is set and reports in-game, since the
        // tile offset is taken from its current state.
        if (tx > 0 && ty > 0) {
            showStatusBanner("Guiding to " + name + " (" + tx + ", " + ty + ")");
            if (bridgeReceiver != null && bridgeReceiver.isInGame()) {
                SkybladeBridgeReceiver.BridgeState st = bridgeReceiver.getState();
                float dx = tx - st.tileX, dy = ty - st.tileY;
                float dist = (float) Math.hypot(dx, dy);
                // Skipping distances of one tile or less avoids dividing by a near-zero length and
                // clicking when already on the target.
                if (dist > 1f) {
                    // Click on the PC screen in the target's direction from the screen centre
                    int pcX = clampInt(Math.round(400.0f + (dx / dist) * 210.0f), 40, 760);
                    int pcY = clampInt(Math.round(300.0f + (dy / dist) * 155.0f), 40, 560);
                    clickPcCoord(pcX, pcY);
                }
            }
        }
        // Redraws on every call so the new target appears even when no click was sent.
        invalidate();
    }

    public void clearGuideTarget() {
        guideTargetTx = -1;
        guideTargetTy = -1;
        guideTargetName = null;
        invalidate();
    }

    public void setKeyboard(SkybladeMobileKeyboard keyboard) { this.keyboard = keyboard; }
    public void setMacroEngine(SkybladeMacroEngine macroEngine) { this.macroEngine = macroEngine; }
    public void setOverlayController(SkybladeHudOverlayController oc) { this.overlayController = oc; }
    /**
     * Installing a receiver replaces its listener with one bound to this view; passing null only
     * clears the field.
     */
    public void setBridgeReceiver(SkybladeBridgeReceiver bridgeReceiver) {
        this.bridgeReceiver = bridgeReceiver;
        if (bridgeReceiver != null) {
            bridgeReceiver.setListener(new SkybladeBridgeReceiver.Listener() {
                @Override
                public void onInGameChanged(boolean inGame) {
                    inGameDetected = inGame;
                    // Entering the game shows the HUD; leaving hides it only when edit mode is
                    // off, so an in-progress layout edit keeps the HUD on screen.
                    if (inGame && !hudVisible) setHudVisible(true);
                    else if (!inGame && hudVisible && !editMode) {
                        // Open menus are closed before hiding so none remains active behind an
                        // invisible HUD.
                        dismissFloatingMenus();
                        setHudVisible(false);
                    }
                    invalidate();
                }
                @Override
                public void onBridgeTick(SkybladeBridgeReceiver.BridgeState state) {
                    // When bit value 2 of modalMask is clear, an open bag context menu is closed.
                    if ((state.modalMask & 2) == 0 && activeBagMenuSlot != null) closeBagContextMenu();
                    // Clear the guide target once within 6 tiles of it
                    if (guideTargetTx > 0 && Math.hypot(state.tileX - guideTargetTx, state.tileY - guideTargetTy) <= 6.0) {
                        // Arrival uses straight-line tile distance: standing at (100, 100) with a
                        // target at (104, 104) gives about 5.66, within 6, so the banner shows and
                        // the target is cleared.
                        showStatusBanner("Arrived at " + guideTargetName + "!");
                        guideTargetTx = -1;
                        guideTargetTy = -1;
                        guideTargetName = null;
                    }
                    invalidate();
                }
            });
        }
    }
    /**
     * False when no receiver is set; otherwise it depends on whether getActiveMob returns a mob
     * for these arguments.
     */
    public boolean hasVisibleTargetMob() {
        return bridgeReceiver != null && bridgeReceiver.getActiveMob(false, true) != null;
    }
    public boolean hasVisibleGroundDrop() {
        // Requires a receiver and the in-game state before the drop flag of the current state is
        // consulted.
        return bridgeReceiver != null && bridgeReceiver.isInGame() && bridgeReceiver.getState().hasDrop;
    }
    public boolean isInGameDetected() { return inGameDetected; }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelCombatActions();
    }

    public void setOnAnyTouchCallback(Runnable cb) { onAnyTouchCallback = cb; }
    public void setHudVisibilityListener(HudVisibilityListener listener) { visibilityListener = listener; }

    private void loadPrefs(boolean affectTouchpad) {
        // Each setting falls back to a default when the key has never been written.
        directTouch = prefs.getBoolean(KEY_DIRECT_TOUCH, true);
        dynamicJoystick = prefs.getBoolean(KEY_DYNAMIC_JOY, false);
        hudOpacity = prefs.getFloat(KEY_OPACITY, 0.92f);
        // A saved scale always wins; the argument only changes the default used for a fresh
        // install.
        float defaultScale = affectTouchpad ? 0.90f : 1.0f;
        hudScale = prefs.getFloat(KEY_SCALE, defaultScale);
        hapticsEnabled = prefs.getBoolean(KEY_HAPTICS, true);
        // A stored index outside the zoom table is clamped, so a saved 5 becomes 2 and a negative
        // value becomes 0.
        minimapZoomIdx = clampInt(prefs.getInt(KEY_MINIMAP_ZOOM, 1), 0, MINIMAP_ZOOMS.length - 1);
        minimapMinimized = prefs.getBoolean(KEY_MINIMAP_MIN, false);
        // Hidden until the in-game state is detected
        hudVisible = false;
    }

}
