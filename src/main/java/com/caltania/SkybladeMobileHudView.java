/*
 * A full-screen, transparent Android View that draws an in-game touch HUD over an XServer session
 * and turns touches into game actions. The constructor reads settings from a private
 * SharedPreferences file, decodes HUD sprite sheets and per-planet minimap bitmaps from the app
 * assets, and parses an NPC table. Its collaborators (keyboard, macro engine, overlay controller,
 * bridge receiver) are injected through setters after construction. The bridge receiver's listener
 * drives HUD visibility from the detected in-game state and clears a guide target once the
 * character arrives. Setting a guide target converts the tile offset into one click at PC-screen
 * coordinates.
 * In-game touch HUD.
 * Provides an Android View that draws a touch HUD over an X server display and keeps its settings
 * in SharedPreferences. Twelve combat orbs, each tied to an OrbAction, are built once and then
 * placed by id. layoutHud computes every on-screen rectangle from the view size, hudScale and
 * minimapMinimized. onSizeChanged triggers it, and setHudScale and resetCustomPositions run it
 * again. Each setter writes its value to prefs and then redraws or lays out again. Hiding the HUD
 * lets go of a joystick that still holds a pointer (joyPointerId other than -1).
 * Draws a game HUD overlay on a View canvas from a BridgeState snapshot that onDraw fetches from
 * bridgeReceiver each frame, or an empty state when there is none. onDraw picks one of three
 * modes: the small login pill, a collapsed compass-only view, or the full layered HUD. In the full
 * HUD, hudOpacity becomes a master alpha passed to every helper. Layout rects (heroClusterRect,
 * topIconRects, the login rects and the orb centres) must be filled before drawing. Orb positions
 * are stored in SharedPreferences as fractions of the view size through loadPos and savePos. All
 * helpers share and change the same Paint objects, so each one sets its own size, colour and
 * alignment before drawing.
 * HUD overlay view: top floating sprite icons, borderless hero status bars, minimap, compass,
 * joystick, belt/chat dock and the combat orb cluster.
 * Draws a game HUD overlay onto a Canvas: a square minimap centred on the player, a compass
 * medallion, a joystick, four belt slots with item sprites, three stance tiles and a chat dock.
 * Each draw method takes a BridgeState snapshot plus an alpha, and may also query bridgeReceiver
 * for the displayed mob, item definitions and chat lines. The view's fields hold the layout
 * rectangles, the joystick geometry and the UI toggles that decide what looks active. A few Paint
 * objects and the tmpSrc/tmpDst scratch rectangles are shared by every method, so each draw sets
 * colour, alpha, stroke width or bounds right before using them.
 * Draws a touch HUD over the game view from a SkybladeBridgeReceiver.BridgeState snapshot: combat
 * orbs cut from one atlas bitmap or painted as rune rings for martial-art slots, plus world
 * overlays (guide arrow, target oval with health strip, drag crosshair, skill-aim line and cancel
 * zone). The drawing methods share a few Paint objects and one scratch RectF, and each sets
 * colour, width and text size just before it draws. Time-based effects compare a caller-supplied
 * nowMs against stored deadlines and schedule their own follow-up redraws. The menu helpers only
 * reset the fields and entry lists that control which floating menu is open.
 * Skyblade mobile HUD overlay: combat orbs, world target markers, skill aiming
 * and floating context menus, driven by {@link SkybladeBridgeReceiver} state.
 * Draws the overlay layer of a game HUD on an Android canvas: a context menu for a bag or equipped
 * item with an optional split-quantity keypad, a picker listing bag items for a belt slot, a
 * context menu for a nearby player, a timed status banner, a stone-textured nine-slice frame and
 * an edit-mode grid. Menu contents live in lists of label/code entries. Each draw pass writes the
 * on-screen rectangle of every entry and the menu's outer bounds into reused fields, so anything
 * reading them later sees the geometry of the most recent draw. The paints and temporary rects are
 * shared by all helpers, so each helper sets the color, size and stroke it needs before drawing.
 * Turns multi-touch events on a full-screen overlay into game input: login-screen buttons,
 * floating bag, belt and player menus, top icons, the minimap, combat orbs, a virtual joystick and
 * direct viewport touch. On each finger down, onTouchEvent tries these targets in a fixed priority
 * order and records which pointer id owns the joystick, an orb, a target drag, a skill aim or the
 * viewport, so that later MOVE and UP events for that id reach the same owner. Menu choices are
 * passed on to the bridge receiver, the keyboard, the overlay controller, or the X server as
 * injected pointer input. Almost every path ends with invalidate so the HUD redraws from the
 * shared fields.
 * Turns taps, holds and drags on an on-screen game HUD into bridge commands or synthetic key and
 * pointer events on the XServer. The HUD has round combat orbs, a bottom dock, belt slots, stance
 * buttons and a chat bar. Touch-down handlers pick the first control hit and record gesture state
 * (pointer ids, start points, drag flags). The matching update and finish methods later read that
 * state and reset it. Delayed key releases, long-press checks and attack repeats are posted to a
 * main-looper Handler, and positions sent to the game are in 800x600 client coordinates, clamped
 * away from the edges.
 * Overlay view that turns touches into injected X server pointer and key events for a game that
 * uses a fixed coordinate space centred near (400, 300). A joystick drag holds the left button
 * down while it steers the pointer around that centre. Viewport taps and drags become clicks,
 * drags, bag-slot menus, mob locks or attacks, depending on the game state from the bridge
 * receiver. In edit mode the joystick and combat orbs can be dragged to new positions, which are
 * then saved. Timed press and release steps run on a main-looper Handler, and the shared actionSeq
 * counter lets a newer combat action void a pending one. Each role (joystick, viewport, edit drag)
 * owns one pointer id, and -1 means no finger owns it.
 * Skyblade mobile HUD overlay for Caltania.
 * Turns touches on a HUD overlay into X server input and draws it over the game surface,
 * converting between view pixels and X server pixels with the same letterbox fit in both
 * directions. Each finger is tracked by pointer id in its own slot: joystick, viewport drag,
 * combat orbs, target drag or skill aim. Long-press and hold-repeat work runs as Runnables on one
 * main-thread Handler. releaseAllInputs cancels those Runnables first, then lets go of every held
 * control and resets each slot to -1 or false.
 */
package com.caltania;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.caltania.widget.TouchpadView;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XKeycode;
import com.caltania.xserver.XServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SkybladeMobileHudView extends View {

    /**
     * Name of the preferences file opened in the constructor; the keys below are read in
     * loadPrefs, which supplies each default.
     */
    public static final String PREF_NAME = "skyblade_mobile_hud_v41";
    // Preference keys. Orb positions use keys built at runtime as "pos_" + orb id + "_x"/"_y",
    // following the same pattern as KEY_JOY_X and KEY_JOY_Y.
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
     * Stored as each orb's defaultSrc. The attack region is 128x128, the four skill regions are
     * 96x96 on the top row, and the rest are 72x72.
     */
    private static final Rect SRC_ATK_ORB = new Rect(0, 0, 128, 128);
    // Alternate ATK orb art, used instead of the orb's defaultSrc whenever drawCombatCluster sees
    // the pvp stance bit set.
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
    // Pixel source rectangles inside bmpHudArt: a 160x160 joystick base, an 80x80 knob, and 56x56
    // idle and highlighted belt-slot frames.
    private static final Rect SRC_JOY_BASE = new Rect(0, 210, 160, 370);
    private static final Rect SRC_JOY_KNOB = new Rect(168, 210, 248, 290);
    private static final Rect SRC_TGT_OVAL = new Rect(168, 300, 248, 340);
    // Slot button art in the HUD atlas (idle / gold).
    private static final Rect SRC_SLOT_IDLE = new Rect(256, 210, 312, 266);
    private static final Rect SRC_SLOT_GOLD = new Rect(320, 210, 376, 266);
    private static final Rect SRC_BAR_HP = new Rect(0, 380, 240, 400);
    private static final Rect SRC_BAR_MP = new Rect(0, 404, 240, 424);
    private static final Rect SRC_BAR_EXP = new Rect(0, 444, 240, 458);

    /**
     * Indexed by minimapZoomIdx, which loadPrefs clamps to 0..2; the default index 1 selects 1.8f.
     * Indexed by minimapZoomIdx, which starts at 1, so the map first draws at 1.8x.
     * Indexed by minimapZoomIdx, which the zoom button advances with a modulo, cycling 1, 2, 0, 1;
     * the default index 1 selects 1.8f.
     */
    private static final float[] MINIMAP_ZOOMS = {1.0f, 1.8f, 2.8f};

    /**
     * Eight two-value pairs, one for each of the TOP_ICON_COUNT icons; entries are deliberately
     * not in row-major order.
     * Full top sprite slot layout mapping based on row-col coordinates:
     * Row 0: Cols 0,1,2,3
     * Row 1: Cols 1,3,2,0
     */
    private static final int[][] TOP_CELLS = {
        {0, 0}, {1, 0}, {2, 0}, {3, 0},
        {1, 1}, {3, 1}, {2, 1}, {0, 1}
    };

    // Every injected key and pointer event goes here, and it is used without null checks, unlike
    // bridgeReceiver, keyboard and overlayController.
    private final XServer xServer;
    private final TouchpadView touchpadView;
    // Holds orb positions as fractions of the view width and height.
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     * Bound to the main looper, so the long-press timer and the delayed trade clicks run on the
     * same thread as the touch events and see the same field values.
     * Bound to the main looper, so every delayed release, long-press check and repeat posted here
     * runs on the UI thread.
     * Delayed injections and the long-press timer run on the UI thread, so they see the same
     * fields as touch handling without locking.
     * All timed Runnables are posted to this main-looper handler, so the cancel methods below must
     * remove them from this same instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by planet id; several ids can share one Bitmap instance, and ids whose asset failed to
     * load have no entry.
     * Minimap bitmaps keyed by planetId; a planet with no entry falls back to the bitmap under key
     * 1.
     */
    private final SparseArray<Bitmap> planetMinimaps = new SparseArray<>();
    private final List<NpcPoint> hallaNpcs = new ArrayList<>();

    private SkybladeMobileKeyboard keyboard;
    // Only its isRunning state is read here: it lights the AUTO_HUNT orb and keeps a 60 ms redraw
    // loop going.
    private SkybladeMacroEngine macroEngine;
    private SkybladeHudOverlayController overlayController;
    // ── State & Bridge ──────────────────────────────────────────────────
    // Supplies the displayed mob for the target marker and the target hint; when null, both skip
    // it.
    // Source of game state (mobs, drops, bag, modals); may be null, and every use in this class
    // checks for that.
    private SkybladeBridgeReceiver bridgeReceiver;
    private Runnable onAnyTouchCallback;
    private HudVisibilityListener visibilityListener;

    // Called on every setHudVisible call, even when the value does not change. It is not called
    // for the keyboard-only hide.
    public interface HudVisibilityListener { void onHudVisibilityChanged(boolean visible);
    }

    /**
     * Immutable record of one NPC row from the asset table; tile coordinates are always positive
     * because loadStudioAssets drops other rows.
     * Only tileX and tileY are read here, to place dots on the planet 1 minimap.
     * Immutable holder for an NPC, with its position given in tile units rather than pixels.
     */
    public static class NpcPoint { public final int id, tileX, tileY; public final String name, role; public NpcPoint(int id, String nm, int tx, int ty, String role) { this.id=id; this.name=nm; this.tileX=tx; this.tileY=ty; this.role=role; }
    }

    /**
     * Each sheet is null when its asset could not be opened or decoded, so drawing code must
     * tolerate missing art.
     * ── Assets ──────────────────────────────────────────────────────────
     * Top icons sprite sheet (grid 4x2).
     * Shared HUD atlas; while null, drawCombatCluster draws nothing and drawDarkBevelButton falls
     * back to flat rectangles.
     * When this bitmap is null, drawStoneNineSlice falls back to the plain translucent panel.
     */
    private Bitmap bmpHudArt, bmpTopIcons, bmpStoneFrame, bmpCompass, bmpItemAll;

    // Bitmap filtering smooths the sprite cells when they are scaled into their boxes; onDraw
    // resets this paint's alpha every frame and drawTopFloatingIcons changes it again for each
    // icon.
    // Shared by every bitmap draw, and alpha persists on a Paint, so each caller sets the alpha it
    // wants first.
    // These paints are reused by every drawing method, so a caller's alpha, colour, stroke width
    // or text size stays set until the next caller changes it; each draw sets what it needs first.
    // These paints are shared state, and a color, text size, stroke width or alpha set by one
    // helper stays until another helper overwrites it.
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Anti-aliasing is off but bitmap filtering is on (set in initPaints). The other paints are
    // also styled there.
    // Built without FILTER_BITMAP_FLAG, unlike bmpPaint; item sprites scale without bitmap
    // filtering.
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
    // Scratch rects reused while drawing; tmpDst is refilled for each status bar row before
    // drawCapsularBar reads it.
    // Scratch rectangles reused by the joystick, the emoji arc and the sprite blit; each caller
    // overwrites them, so their contents never carry from one draw to the next.
    private final Rect tmpSrc = new Rect();
    // Scratch destination rect for orbs and the target oval, reused to avoid per-frame allocation;
    // its contents hold only until the next set call.
    private final RectF tmpDst = new RectF();
    // Rebuilt from reset on every guide-arrow draw, pointing along +x so a single rotate aims it.
    private final Path arrowPath = new Path();

    /**
     * Holds one on-screen action button; identity and action are fixed at construction, while
     * position, size and press state change afterwards.
     * id is the lookup key for findOrb and for the position preference keys, so ids must stay
     * unique. martialIdx is 0 to 3 for F5 to F8 and -1 for all other orbs. cx, cy and radius are
     * zero until layout places the orb.
     * ── Main Combat Radial Orbs ───────────────────────────────────────────
     * One tappable circle: id, label, action and art are fixed at construction, while centre,
     * radius and press state are mutable and set from outside.
     * One round combat button; the centre and radius are set by layout, and pressed and
     * flashUntilMs hold its drawn state.
     * A round touch target: layout fills cx, cy and radius, pressed and flashUntilMs (a wall-clock
     * deadline) drive feedback, and martialIdx selects the martial slot for the four skill orbs.
     * ---- combat orb data ----
     */
    private static class CombatOrb {
        // Builds the preference keys "pos_<id>_x" and "pos_<id>_y" used when the orb is moved in
        // edit mode.
        final String id;
        final String staticLabel;
        final OrbAction action;
        final Rect defaultSrc;
        // art rect in the HUD atlas
        final int martialIdx;
        /**
         * Start at zero, so before they are assigned an orb with zero padding only hits its exact
         * centre point.
         * Filled by placeOrb from saved or default positions; hitTest reads them.
         * >= 0 martial-art orb index, -1 plain orb
         * Centre and radius in view pixels; edit mode changes cx and cy.
         */
        float cx, cy, radius;
        boolean pressed = false;
        // Keeps the pressed look (92% size and pale ring) after release until this time.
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
         * Circle test on squared distances, so no square root is needed. With radius 37 and slop
         * 8, r = 45 and r² = 2025. A touch at dx 30, dy 30 gives 1800 and hits; dx 35, dy 30 gives
         * 2125 and misses.
         * Compares squared distances, so no square root is needed. Slop widens the touch circle:
         * with radius 40 and slop 10, a touch up to 50 px from the centre hits.
         * Circle test widened by slop, compared in squared distance to avoid a square root: radius
         * 30 with slop 10 accepts dx 24, dy 32, since 576 + 1024 = 1600 = 40².
         * Compares squared distances, so no square root is needed; for example radius 40 and pad
         * 10 give rr 50, and a touch at dx 30, dy 40 gives 2500 <= 2500, which is a hit.
         * Compares squared distances to avoid a square root; with radius 40 and pad 5, a touch
         * offset by (30, 33) gives 900 + 1089 = 1989 <= 2025, so it hits.
         * Circle test with the radius widened by pad, comparing squared distances to avoid a
         * square root; with radius 40 and pad 8, points up to 48 px from the centre hit.
         * Circle hit test with extra slop added to the radius
         * Compares squared distances, so no square root is taken. Example: radius 40 and slop
         * 10 give r 50; a point offset by (30, 40) gives 900 + 1600 = 2500 <= 2500, which
         * counts as a hit.
         */
        boolean hitTest(float x, float y, float pad) {
            float dx = x - cx;
            float dy = y - cy;
            float r = radius + pad;
            return dx * dx + dy * dy <= r * r;
        }
    }

    // One expanding tap ring; onDraw measures the ring's age from startMs, which is taken when the
    // ring is created.
    // ---- tap feedback ----
    // startMs is read from the wall clock when the ripple is constructed, so a ripple's age is
    // measured from its creation.
    private static class TapRipple {
        final float x, y;
        final int color;
        final long startMs;

        // Wall-clock start time of the ripple's animation.
        TapRipple(float x, float y, int color) {
            this.x = x;
            this.y = y;
            this.color = color;
            // Wall-clock time, so any ripple age derived from it is measured against
            // System.currentTimeMillis and not a monotonic clock.
            startMs = System.currentTimeMillis();
        }
    }

    // Keeps the insertion order from initOrbs; findOrb returns the first orb whose id matches.
    // Drawing follows list order; findOrb looks entries up by id, such as "stop" and "tgt".
    private final List<CombatOrb> orbs = new ArrayList<>();
    /**
     * Maps a touch pointer id to the orb it pressed, letting several fingers hold different orbs
     * at once.
     * Maps a pointer id to the orb that finger is holding, so several fingers can hold different
     * orbs at once; the entry is removed when that pointer lifts.
     * Maps each touching pointer id to the orb it pressed, so several orbs can be held at once by
     * different fingers.
     */
    private final Map<Integer, CombatOrb> activeOrbPointers = new HashMap<>();
    // Active ripples; onDraw removes each one 280 ms after it is created.
    // Tap feedback circles added by viewport taps; each records its start time so it can be aged
    // when drawn.
    private final List<TapRipple> ripples = new ArrayList<>();

    /**
     * Pointer ids here and below start at -1, which no real Android pointer id uses.
     * -1 means no finger owns the target drag; when the owning pointer lifts, its id is also
     * removed from activeOrbPointers.
     * A value of -1 means no pointer owns the target gesture; onOrbDown sets it for the TARGET orb
     * and finishTargetHoldDrag resets it.
     * A value of -1 means no finger owns this gesture; the joystick, viewport and skill-aim
     * pointer ids use the same sentinel.
     */
    private int targetDragPointerId = -1;
    private boolean targetDragging = false;
    private float targetDragStartX, targetDragStartY, targetDragX, targetDragY;
    // While targetDragging is set, this candidate replaces the receiver's displayed mob as the
    // marked target.
    private SkybladeBridgeReceiver.MobInfo targetDragCandidate = null;
    // Target help hint stays visible until this time.
    private long showTargetHintUntilMs = 0L;

    // The pointer id and slot are set when an assigned skill orb is pressed, and both go back to
    // -1 in finishSkillAimDrag.
    // 技能长按瞄准
    private int skillAimPointerId = -1;
    // Touch/skill aim
    private int skillAimSlotIdx = -1;
    // The aim overlay draws only while this flag is set and skillAimSlotIdx is non-negative.
    private boolean skillAimDragging = false;
    // -1 = inactive
    private float skillAimStartX, skillAimStartY, skillAimX, skillAimY;
    private final RectF skillAimCancelRect = new RectF();

    // ── Layout rects & interaction state ─────────────────────────────────
    // Down events are hit-tested with a dp(5) pad and up events with a wider dp(10) pad, so a
    // little finger drift still counts as a tap.
    private final RectF[] topIconRects = new RectF[TOP_ICON_COUNT];
    // -1 means no top icon is held; any other index gets the same halo as an opened icon.
    // 顶部图标按下视觉
    private int pressedTopIconIdx = -1;
    private boolean topSettingsLongHandled = false;
    private Runnable topSettingsLongPressRunnable;

    // Anchors the whole hero status block; every row is placed relative to its left, right and top
    // edges.
    private final RectF heroClusterRect = new RectF();
    private final RectF minimapRect = new RectF();
    private final RectF minimapNpcBtn = new RectF();
    private final RectF minimapZoomBtn = new RectF();
    private final RectF minimapMinBtn = new RectF();
    // View-space area excluded from the dynamic joystick zone, so touches there never start
    // steering.
    private final RectF compassRect = new RectF();
    private final RectF dockSkillTreeBtn = new RectF();
    private final RectF dockMartialBtn = new RectF();
    // The drawing code dereferences all four entries, so each must be non-null before
    // drawBeltAndChatDock runs.
    // Indexed by belt slot 0 to 3; the belt picker anchors itself above the rectangle of its
    // target slot.
    // Indexed 0..3 to match the F1..F4 belt keys; beltFlashUntil holds wall-clock millisecond
    // deadlines for each slot's flash.
    private final RectF[] beltSlotRects = new RectF[4];
    
    /**
     * Per-slot millisecond deadlines; 0 is earlier than any current time.
     * Per-slot time values; a slot shows as highlighted while the now passed to
     * drawBeltAndChatDock is below its entry.
     */
    private final long[] beltFlashUntil = new long[4];
    private int pressedBeltIdx = -1;
    private boolean beltLongHandled = false;
    // The pending long-press check for the pressed belt slot; beltLongHandled turns true when it
    // fires, marking the gesture as consumed.
    private Runnable beltLongPressRunnable;
    private final RectF stanceRunRect = new RectF();
    private final RectF stanceFlyRect = new RectF();
    private final RectF stanceSitRect = new RectF();
    private final RectF chatBarRect = new RectF();
    private final RectF chatSendRect = new RectF();
    private final RectF chatEmojiRect = new RectF();
    private final RectF chatHistoryBoxRect = new RectF();
    private boolean chatLogExpanded = false;

    // Inventory / bag context menu.
    private SkybladeBridgeReceiver.BagItem activeBagMenuSlot = null;
    // Sub-states of the bag menu; opening or closing it resets both to false.
    private boolean bagMenuChoosingBeltSlot = false;
    private boolean bagSplitKeypadOpen = false;
    /**
     * The split quantity is kept as a digit string starting at "1", with a flag marking that the
     * first key press is still pending.
     * Digits typed on the split keypad, shown after "Split Qty: "; it starts at "1".
     * Holds at most four digits; while bagSplitFirstDigitPending is true, the next digit replaces
     * this default instead of being appended.
     */
    private String bagSplitDigits = "1";
    private boolean bagSplitFirstDigitPending = true;
    private final RectF bagMenuBounds = new RectF();
    private final List<MenuActionEntry> bagMenuEntries = new ArrayList<>();
    // Index 0 to 9 holds the digit with that value, 10 is Erase, 11 is Accept and 12 is Cancel.
    // Slots 0 to 9 are the digit keys, 10 deletes the last digit, 11 sends the split and 12 closes
    // the keypad.
    private final RectF[] keypadBtnRects = new RectF[13];

    // -1 means the belt quick picker is closed; a value of 0 or more opens it in onDraw.
    // A belt slot index from 0 to 3 also highlights that slot; -1 matches none.
    // -1 means no belt slot is targeted; drawing clamps it to 0..3 when choosing an anchor.
    // -1 means the belt picker is closed; any other value is the belt slot that a picked entry is
    // moved into.
    // A value of -1 means no belt picker is open; otherwise it holds the belt index waiting for an
    // item.
    private int beltPickerTargetIdx = -1;
    private final RectF beltPickerBounds = new RectF();
    private final List<MenuActionEntry> beltPickerEntries = new ArrayList<>();

    // Player context menu.
    private SkybladeBridgeReceiver.NearbyPlayer activePlayerMenuTarget = null;
    private final RectF playerMenuBounds = new RectF();
    private final List<MenuActionEntry> playerMenuEntries = new ArrayList<>();
    // Rects for the login pill and its three buttons, drawn when the in-game HUD is not showing.
    private final RectF loginDockRect = new RectF();
    private final RectF loginKbRect = new RectF();
    private final RectF loginSavedRect = new RectF();
    private final RectF loginCfgRect = new RectF();

    /**
     * A tappable menu row: label shown, code identifying the action, and a rect filled in when the
     * menu is laid out.
     * The label is the visible text and the code names the action; rect is overwritten on every
     * draw with the button's current screen position.
     * label is the text shown, code is the string dispatched on tap, and rect is filled by layout
     * and used for hit-testing.
     * The rect reference is final but its bounds are mutable, so layout code can fill it in place
     * without replacing the entry.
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
     * Starting values. The setters clamp opacity to [0.35, 1.0] and scale to [0.75, 1.28] before
     * storing them.
     * ---- layout prefs ----
     */
    private boolean directTouch = true;
    // When true the joystick can start anywhere in the lower-left zone instead of only around its
    // rest position.
    private boolean dynamicJoystick = false;
    // ── Live State Inputs ────────────────────────────────────────────────
    private float hudOpacity = 0.92f;
    private float hudScale = 1.0f;
    private boolean hapticsEnabled = true;

    /**
     * Forced false by loadPrefs whatever was saved; it becomes true from onInGameChanged.
     * The in-game HUD is drawn only when this flag is true and temporarilyHiddenForKb is false
     * (see isInGameHudDrawn).
     */
    private boolean hudVisible = false;
    // While true and not editing, onDraw draws only the compass medallion and the banner.
    private boolean hudCollapsedByCompass = false;
    // Suppresses the login pill while the keyboard is showing.
    private boolean temporarilyHiddenForKb = false;
    // Must stay within 0..2 to index MINIMAP_ZOOMS.
    private int minimapZoomIdx = 1;
    private boolean minimapMinimized = false;
    // Edit mode draws the grid, skips the aim overlays and sub-menus, and keeps the minimap and
    // combat cluster visible even while modal bits are set.
    // Edit mode: combat orbs get a dashed outline.
    private boolean editMode = false;

    // Drag state for edit mode; -1 means no pointer is dragging. setEditMode clears it.
    // ---- edit mode ----
    private int editDragPointerId = -1;
    private boolean editDraggingJoy = false;
    private CombatOrb editDraggingOrb = null;
    // Offset from finger to grabbed centre, so the item moves without jumping under the finger.
    private float editOffsetX = 0f;
    private float editOffsetY = 0f;
    // -1 means the joystick is idle. layoutHud moves the center and knob back to the rest point
    // only while idle, so a layout pass during a drag does not move the stick under the finger.
    // -1 while no pointer holds the joystick, which dims it unless edit mode is on.
    private int joyPointerId = -1;
    private boolean joyMoving = false;
    // ---- joystick state ----
    private float joyCenterX, joyCenterY, joyRadius, joyKnobRadius, joyKnobX, joyKnobY;
    // The joystick's normalised vector while moving; lastMoveDir keeps the last heading, starting
    // at +x, for leaps made while idle.
    // Unit direction of the current drag, zeroed whenever movement stops.
    private float joyNormX = 0f, joyNormY = 0f;
    // Rest position that stopJoystickMove(false) restores to both centre and knob; only edit mode
    // moves it.
    private float joyRestX, joyRestY;
    // Last non-zero movement direction, kept after stopping; both joystick drags and ground taps
    // update it, and it starts pointing right.
    private float lastMoveDirX = 1f, lastMoveDirY = 0f;
    // Throttles pointer moves while steering to at most one per 40 ms.
    private long lastJoyUpdateMs = 0L;

    // ---- viewport gestures ----
    // 虚拟摇杆
    private int vpPointerId1 = -1;
    // Touch-down position; the drag threshold is measured from here.
    private float vpX1, vpY1, vpStartX, vpStartY;
    // 视角拖拽
    private boolean vpDragging = false;
    // Set once the long-press fires, so the following up event does not also click.
    private boolean vpPlayerHoldTriggered = false;
    // Time and game coordinates of the previous ground tap, used to detect a double tap.
    private long lastGroundTapMs = 0L;
    private int lastGroundTapGx = -1, lastGroundTapGy = -1;

    private Runnable playerHoldRunnable;

    // A guide target counts only when guideTargetTx is above 0, so both -1 and tile 0 mean no
    // target.
    // Guide arrow target tile; the arrow is hidden while guideTargetTx <= 0.
    private int guideTargetTx = -1, guideTargetTy = -1;
    private String guideTargetName = null;

    /**
     * Volatile so a value written by the bridge listener is seen by any thread calling
     * isInGameDetected.
     */
    private volatile boolean inGameDetected = false;

    // Target marker pulse end time (ms).
    // ---- click-lock target ----
    private long targetPulseUntilMs = 0L;
    private String statusBannerText = null;
    // Wall-clock time in milliseconds after which the banner is no longer drawn.
    private long statusBannerUntilMs = 0L;
    // Incremented by fireCombatOnMob; its delayed step compares its captured value and drops
    // itself when a newer action has started.
    // Incremented on every cancelCombatActions, so a value read before a cancel no longer matches
    // the current one afterwards.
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
    public List<NpcPoint> getHallaNpcs() { return hallaNpcs; }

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
    private static final String KEY_JOY_X = "pos_joy_x";
    private static final String KEY_JOY_Y = "pos_joy_y";

    /**
     * Orb radii in dp before scaling. layoutHud multiplies them by hudScale, so at scale 1.28 the
     * attack orb radius becomes dp(37 * 1.28) = dp(47.36).
     */
    private static final float ORB_ATK = 37f;
    private static final float ORB_SKILL = 23f;
    private static final float ORB_SIDE = 17.5f;
    private static final float ORB_SMALL = 15.5f;

    private enum OrbAction {
        ATK, SKILL_F5, SKILL_F6, SKILL_F7, SKILL_F8,
        STOP, TARGET, POWER_RAGE, LOOT, PK_TOGGLE, AUTO_HUNT, FLY_LEAP
    }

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
        prefs.edit().putFloat(KEY_OPACITY, hudOpacity).apply();
        invalidate();
    }

    public float getHudScale() { return hudScale; }
    /**
     * Every HUD size depends on hudScale, so layout must run again before the redraw. For example,
     * 1.5 is stored and used as 1.28.
     */
    public void setHudScale(float value) {
        hudScale = clamp(value, 0.75f, 1.28f);
        prefs.edit().putFloat(KEY_SCALE, hudScale).apply();
        layoutHud(getWidth(), getHeight());
        invalidate();
    }

    public boolean isHapticsEnabled() { return hapticsEnabled; }
    /**
     * Only stores the flag; nothing drawn depends on it, so no redraw is requested.
     */
    public void setHapticsEnabled(boolean value) {
        hapticsEnabled = value;
        prefs.edit().putBoolean(KEY_HAPTICS, value).apply();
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
     * the user is editing; leaving while not in game hides the HUD again.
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
        } else if (!editMode && hudVisible && !inGameDetected && (bridgeReceiver == null || !bridgeReceiver.isInGame())) {
            setHudVisible(false);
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
        for (int i = 0; i < TOP_ICON_COUNT; i++) {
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
            float prog = elapsed / 280f;
            float radius = dp(6) + prog * dp(16);
            strokePaint.setStrokeWidth(dp(1.8f));
            strokePaint.setColor(withAlpha(r.color, (int) (185 * (1f - prog))));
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

        microPaint.setTextAlign(Paint.Align.LEFT);
        microPaint.setTextSize(dp(8.6f));
        microPaint.setColor(Color.parseColor("#DFD1B4"));
        canvas.drawText("HP", leftX, hpY + rowH - dp(2.2f), microPaint);

        tmpDst.set(c, hpY, rightX, hpY + rowH);
        // A max HP of 0 or less draws a full bar rather than dividing by zero. Example: 750 of
        // 1000 gives 0.75 and the text "750 / 1 000".
        float hpPct = state.myMaxHp > 0 ? clamp((float) state.myHp / state.myMaxHp, 0f, 1f) : 1f;
        String hpText = formatSpacedInt(Math.max(0, state.myHp)) + " / " + formatSpacedInt(Math.max(1, state.myMaxHp));
        drawCapsularBar(canvas, tmpDst, Color.parseColor("#C41920"), Color.parseColor("#8A1117"), hpPct, hpText, dp(8.2f), alpha);

        // ROW 2: MP BAR
        float mpY = hpY + rowH + dp(3.5f);
        microPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("MP", leftX, mpY + rowH - dp(2.2f), microPaint);

        tmpDst.set(c, mpY, rightX, mpY + rowH);
        float mpPct = state.myMaxMp > 0 ? clamp((float) state.myMp / state.myMaxMp, 0f, 1f) : 1f;
        String mpText = formatSpacedInt(Math.max(0, state.myMp)) + " / " + formatSpacedInt(Math.max(1, state.myMaxMp));
        drawCapsularBar(canvas, tmpDst, Color.parseColor("#183EC8"), Color.parseColor("#0F2786"), mpPct, mpText, dp(8.2f), alpha);

        // ROW 3: EXP BAR
        float expY = mpY + rowH + dp(3.5f);
        float smallRowH = dp(6.5f);
        microPaint.setTextAlign(Paint.Align.LEFT);
        microPaint.setTextSize(dp(8.0f));
        canvas.drawText("EXP", leftX, expY + smallRowH, microPaint);

        tmpDst.set(c, expY, rightX, expY + smallRowH);
        // The value is treated as hundredths of a percent: 4567 fills 0.4567 of the bar and prints
        // "45.67%".
        float expPct = clamp(state.expPermille / 10000f, 0f, 1f);
        String expText = String.format(Locale.US, "%.2f%%", state.expPermille / 100f);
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
                RectF iconRect = new RectF(startX, startY, startX + iconSize, startY + iconSize);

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
                String shortName = buff.name != null && !buff.name.isEmpty() ? buff.name.substring(0, Math.min(2, buff.name.length())).toUpperCase(Locale.US) : "BF";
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
        String n = name != null ? name.toLowerCase(Locale.US) : "";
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
        fillPaint.setColor(withAlpha(Color.parseColor("#14110E"), clampInt(alphaScale + 20, 150, 240)));
        canvas.drawRoundRect(rect, r, r, fillPaint);

        // Draw progress filler
        if (pct > 0.004f) {
            // The fill is never narrower than the bar height, so a small value still shows a round
            // pill. The min on the right edge keeps the fill inside the 1-dp inset.
            float usableW = Math.max(rect.height(), (rect.width() - dp(2)) * pct);
            RectF filled = new RectF(rect.left + dp(1), rect.top + dp(1), Math.min(rect.right - dp(1), rect.left + dp(1) + usableW), rect.bottom - dp(1));
            float fr = filled.height() * 0.5f;

            // Darker base fill
            fillPaint.setColor(withAlpha(barBottomColor, clampInt(alphaScale + 25, 160, 250)));
            canvas.drawRoundRect(filled, fr, fr, fillPaint);

            // Brighter upper stripe
            RectF stripe = new RectF(filled.left, filled.top, filled.right, filled.centerY() + dp(0.5f));
            fillPaint.setColor(withAlpha(barTopColor, clampInt(alphaScale + 30, 170, 255)));
            canvas.drawRoundRect(stripe, fr, fr, fillPaint);
        }

        // Capsule border outline ring
        strokePaint.setStrokeWidth(dp(1.1f));
        strokePaint.setColor(withAlpha(Color.parseColor("#8A7048"), alphaScale));
        canvas.drawRoundRect(rect, r, r, strokePaint);

        if (text != null) {
            barTextPaint.setTextSize(fontSize);
            barTextPaint.setAlpha(clampInt(alphaScale + 35, 170, 255));
            Paint.FontMetrics fm = barTextPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline so
            // the glyphs are centred vertically in the bar.
            float ty = rect.centerY() - (fm.ascent + fm.descent) * 0.5f;
            canvas.drawText(text, rect.centerX(), ty, barTextPaint);
        }
    }

    private static String formatSpacedInt(int val) {
        // US grouping gives "1,234,567", which becomes "1 234 567"; negative values keep their
        // minus sign.
        String s = String.format(Locale.US, "%,d", val);
        return s.replace(',', ' ');
    }

    // ── Top Floating Icons ─────────────────────────────────────────────────
    private void drawTopFloatingIcons(Canvas canvas, SkybladeBridgeReceiver.BridgeState state, int alpha) {
        // Without the sprite sheet no top icon is drawn, halos included.
        if (bmpTopIcons == null) return;
        for (int i = 0; i < TOP_ICON_COUNT; i++) {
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
                fillPaint.setColor(withAlpha(Color.parseColor("#D4A45A"), 70));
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
        String hudTag = ms != null ? ms.getHudTag() : "";
        // Draws the tag 8.8dp below the orb; a null slot draws an empty string.
        microPaint.setTextSize(dp(7.6f));
        microPaint.setColor(Color.parseColor("#E5DAC2"));
        c.drawText(hudTag, cx, cy + r + dp(8.8f), microPaint);
    }

    /** Guide arrow, target marker with HP bar, target drag crosshair and skill aim overlay. */
    private void drawWorldTargetAndAimOverlays(Canvas c, SkybladeBridgeReceiver.BridgeState s, long nowMs) {
        // 3-A. Guide arrow pointing toward the guide target tile.
        if (guideTargetTx > 0) {
            // The heading comes from tile deltas, so only the guide tile's direction from
            // s.tileX/tileY matters; distance does not change the arrow.
            float dx = guideTargetTx - s.tileX, dy = guideTargetTy - s.tileY;
            double ang = Math.atan2(dy, dx);
            float[] arr = xServerToView(400, 295);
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
            float[] arr = xServerToView(400, 290);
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
        String weight = "Weight: " + (iDef != null ? Math.max(0, iDef.weight) : 1);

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

    // Routes touches to the login buttons, floating menus, HUD controls, combat orbs, joystick and viewport.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked(); int idx = event.getActionIndex();
        int pid = event.getPointerId(idx); float x = event.getX(idx), y = event.getY(idx);
        // Edit mode takes every touch, so none of the game controls below can fire while editing.
        if (editMode) return handleEditTouch(event, action, pid, x, y);
        // Without the in-game HUD, only the three login buttons are live, and only for the first
        // finger down while the keyboard has not hidden the HUD.
        if (!isInGameHudDrawn()) {
            if (!temporarilyHiddenForKb && action == MotionEvent.ACTION_DOWN) {
                if (loginKbRect.contains(x, y)) { hapticTap(); if (onAnyTouchCallback != null) onAnyTouchCallback.run(); if (keyboard != null) keyboard.show("Keyboard"); return true; }
                if (loginSavedRect.contains(x, y)) { hapticTap(); if (onAnyTouchCallback != null) onAnyTouchCallback.run(); if (keyboard != null) keyboard.showSavedLoginDialog(); return true; }
                if (loginCfgRect.contains(x, y)) { hapticTap(); if (overlayController != null) overlayController.toggleSettingsModal(); return true; }
            }
            // Runs once per gesture, on the first finger, before the touch goes to the viewport.
            if (action == MotionEvent.ACTION_DOWN && onAnyTouchCallback != null) onAnyTouchCallback.run();
            return handleViewportOnlyTouch(event, action, pid, x, y);
        }
        // The empty state lets the modalMask checks below run without null checks when no bridge
        // is attached.
        SkybladeBridgeReceiver.BridgeState state = bridgeReceiver != null ? bridgeReceiver.getState() : SkybladeBridgeReceiver.BridgeState.empty();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Open floating menus are checked first, so a tap over a menu never also reaches a
                // HUD control underneath it.
                if (handleFloatingMenuTouchDown(x, y, state)) return true;
                // The compass stays live while collapsed; the collapsed state skips every control
                // below and sends touches straight to the viewport.
                if (hitRect(compassRect, x, y, dp(6))) { hapticTap(); this.hudCollapsedByCompass = !this.hudCollapsedByCompass; this.dismissFloatingMenus(); this.invalidate(); return true; }
                if (!hudCollapsedByCompass) {
                    if (heroClusterRect.contains(x, y)) { hapticTap(); if (bridgeReceiver != null) bridgeReceiver.toggleNativeWindow(4293853184L); return true; }
                    for (int i = 0; i < TOP_ICON_COUNT; i++) {
                        if (hitRect(topIconRects[i], x, y, dp(5))) {
                            hapticTap(); pressedTopIconIdx = i; topSettingsLongHandled = false;
                            // Only icon 5 has a long press; its tap is decided on UP, and its long
                            // press fires after 480 ms.
                            if (i == 5) {
                                cancelTopSettingsLongPress();
                                topSettingsLongPressRunnable = () -> {
                                    // The check fails if the finger already lifted, because UP
                                    // resets pressedTopIconIdx to -1; setting
                                    // topSettingsLongHandled stops the later UP from also firing a
                                    // tap.
                                    if (pressedTopIconIdx == 5) {
                                        topSettingsLongHandled = true; pressedTopIconIdx = -1;
                                        if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                        if (overlayController != null) overlayController.toggleSettingsModal();
                                        invalidate();
                                    }
                                };
                                handler.postDelayed(topSettingsLongPressRunnable, 480);
                            }
                            invalidate(); return true;
                        }
                    }
                    // Either bit of 0xa counts as a modal; it blocks the minimap and the orbs but
                    // not the bottom dock or the joystick.
                    boolean modalUp = (state.modalMask & 0xa) != 0;
                    if (!modalUp && minimapRect.contains(x, y)) {
                        hapticTap();
                        // The minimized flag is saved and the HUD is laid out again; the zoom and
                        // NPC buttons are ignored while minimized, and any other touch on the
                        // minimap toggles the map window.
                        if (hitRect(minimapMinBtn, x, y, dp(4))) { minimapMinimized = !minimapMinimized; prefs.edit().putBoolean(KEY_MINIMAP_MIN, minimapMinimized).apply(); layoutHud(getWidth(), getHeight()); }
                        else if (!minimapMinimized && hitRect(minimapZoomBtn, x, y, dp(4))) { minimapZoomIdx = (minimapZoomIdx + 1) % MINIMAP_ZOOMS.length; prefs.edit().putInt(KEY_MINIMAP_ZOOM, minimapZoomIdx).apply(); }
                        else if (!minimapMinimized && hitRect(minimapNpcBtn, x, y, dp(4))) { if (overlayController != null) overlayController.openGuideModal(); }
                        else { if (bridgeReceiver != null) bridgeReceiver.toggleMapWindow(); }
                        invalidate(); return true;
                    }
                    if (handleBottomDockTouchDown(x, y, state)) return true;
                    if (!modalUp) {
                        CombatOrb hitOrb = hitTestOrbs(x, y);
                        if (hitOrb != null) { activeOrbPointers.put(pid, hitOrb); onOrbDown(pid, hitOrb, x, y, state); invalidate(); return true; }
                    }
                    // Only one finger can steer, so a second finger in the joystick zone falls
                    // through to the viewport.
                    if (joyPointerId == -1 && isJoystickZone(x, y, state.modalMask)) {
                        joyPointerId = pid;
                        // The dynamic centre is clamped to the lower-left area; for example, with
                        // width 1000, joyRadius 80 and dp(8) = 16, x stays within 96..400, so a
                        // touch at 600 centres at 400.
                        if (dynamicJoystick) { joyCenterX = clamp(x, joyRadius + dp(8), getWidth() * 0.40f); joyCenterY = clamp(y, getHeight() * 0.44f, getHeight() - joyRadius - dp(8)); }
                        else { joyCenterX = joyRestX; joyCenterY = joyRestY; }
                        // Macro steering stays paused until the joystick is released.
                        if (macroEngine != null) macroEngine.setSteeringPaused(true); updateJoystick(x, y, true); invalidate(); return true;
                    }
                }
                if (onAnyTouchCallback != null) onAnyTouchCallback.run();
                // Returning false leaves the event unconsumed when direct touch is off.
                if (!directTouch) return false;
                handleViewportDown(pid, x, y, state);
                return true;
            case MotionEvent.ACTION_MOVE:
                boolean moved = false;
                // A MOVE event reports every pointer, so each one is routed by the id that owns
                // it; orb holders consume the move without any further action.
                for (int p = 0; p < event.getPointerCount(); p++) {
                    int curPid = event.getPointerId(p); float nx = event.getX(p), ny = event.getY(p);
                    if (curPid == joyPointerId) { updateJoystick(nx, ny, false); moved = true; }
                    else if (curPid == targetDragPointerId) { updateTargetHoldDrag(nx, ny); moved = true; }
                    else if (curPid == skillAimPointerId) { updateSkillAimDrag(nx, ny); moved = true; }
                    else if (activeOrbPointers.containsKey(curPid)) { moved = true; }
                    else if (directTouch && curPid == vpPointerId1) { vpX1 = nx; vpY1 = ny; handleViewportMove(nx, ny); moved = true; }
                }
                // With direct touch on, the move is consumed even when no owned pointer moved.
                if (moved) invalidate(); return moved || directTouch;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A lift of a finger that the joystick, an orb or the viewport owns goes to its
                // owner below; any other lift ends a pending top-icon press and cancels its
                // long-press timer.
                boolean ownedLift = pid == joyPointerId || activeOrbPointers.containsKey(pid) || pid == vpPointerId1;
                if (pressedTopIconIdx >= 0 && !ownedLift) {
                    int c = pressedTopIconIdx; pressedTopIconIdx = -1; cancelTopSettingsLongPress();
                    // The tap fires only if the long press did not, and only if the lift is still
                    // within the icon's padded rect.
                    if (!topSettingsLongHandled && hitRect(topIconRects[c], x, y, dp(10))) onTopIconTapped(c);
                    invalidate(); return true;
                }
                // Unlike the top icons, a belt tap does not check where the finger lifted.
                if (pressedBeltIdx >= 0 && !ownedLift) {
                    int c = pressedBeltIdx; pressedBeltIdx = -1; cancelBeltLongPress();
                    if (!beltLongHandled) onBeltSlotTapped(c, state);
                    invalidate(); return true;
                }
                if (pid == joyPointerId) { releaseJoystick(); invalidate(); return true; }
                if (pid == targetDragPointerId) { finishTargetHoldDrag(x, y); activeOrbPointers.remove(pid); invalidate(); return true; }
                if (pid == skillAimPointerId) { finishSkillAimDrag(x, y, state); activeOrbPointers.remove(pid); invalidate(); return true; }
                // A plain orb press is released here; drag and aim pointers were already handled
                // above.
                CombatOrb orb = activeOrbPointers.remove(pid);
                if (orb != null) { onOrbUp(orb); invalidate(); return true; }
                if (!directTouch) return false;
                handleViewportUp(pid, x, y, state); return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops every owned pointer at once, because no per-pointer UP events will
                // follow.
                releaseAllInputs(); invalidate(); return true;
        }
        return directTouch;
    }

    private boolean handleFloatingMenuTouchDown(float x, float y, SkybladeBridgeReceiver.BridgeState state) {
        // The bag menu is active only while this bit is set; otherwise touches fall through to the
        // belt picker and player menu checks.
        boolean bagVisible = (state.modalMask & 2) != 0;
        if (activeBagMenuSlot != null && bagVisible) {
            if (bagSplitKeypadOpen) {
                for (int i = 0; i <= 9; i++) {
                    if (hitRect(keypadBtnRects[i], x, y, dp(2))) {
                        hapticTap();
                        // A first digit of 0 gives "1", so a split amount can never start at zero.
                        if (this.bagSplitFirstDigitPending) {
                            this.bagSplitDigits = i == 0 ? "1" : String.valueOf(i); this.bagSplitFirstDigitPending = false;
                        } else if (this.bagSplitDigits.length() < 4) this.bagSplitDigits = this.bagSplitDigits + i;
                        // The cap is qty - 1, so at least one item stays in the slot; for example,
                        // with qty 10, typing 2 then 5 gives "25", which is cut to "9".
                        int maxQty = Math.max(1, activeBagMenuSlot.qty - 1);
                        if (parseIntSafe(this.bagSplitDigits, 1) > maxQty) this.bagSplitDigits = String.valueOf(maxQty);
                        invalidate(); return true;
                    }
                }
                // Deleting the only remaining digit resets to "1" and makes the next digit replace
                // it again.
                if (hitRect(keypadBtnRects[10], x, y, dp(2))) {
                    hapticTap();
                    if (this.bagSplitDigits.length() > 1) this.bagSplitDigits = this.bagSplitDigits.substring(0, this.bagSplitDigits.length() - 1);
                    else { this.bagSplitDigits = "1"; this.bagSplitFirstDigitPending = true; }
                    invalidate(); return true;
                }
                if (hitRect(keypadBtnRects[11], x, y, dp(2))) {
                    // Clamped again on confirm; for example, qty 1 gives a range of 1..1, so the
                    // split sends 1.
                    hapticTap(); int val = clampInt(parseIntSafe(this.bagSplitDigits, 1), 1, Math.max(1, activeBagMenuSlot.qty - 1));
                    if (bridgeReceiver != null) bridgeReceiver.splitBagSlot(activeBagMenuSlot.slotIdx, val); closeBagContextMenu(); return true;
                }
                if (hitRect(keypadBtnRects[12], x, y, dp(2))) { hapticTap(); this.bagSplitKeypadOpen = false; invalidate(); return true; }
                // A tap outside the keypad menu closes it and returns false so the touch can reach
                // other targets; a tap inside on no button is simply consumed.
                if (!this.bagMenuBounds.contains(x, y)) { closeBagContextMenu(); return false; }
                return true;
            }
            for (MenuActionEntry entry : this.bagMenuEntries) {
                if (hitRect(entry.rect, x, y, dp(2))) { hapticTap(); executeBagMenuAction(entry.code); return true; }
            }
            // No return here, so the same touch goes on to the belt picker, the player menu and
            // the HUD.
            closeBagContextMenu(); // Tapping outside the menu closes it
        }
        if (beltPickerTargetIdx >= 0) {
            for (MenuActionEntry entry : beltPickerEntries) {
                if (hitRect(entry.rect, x, y, dp(2))) {
                    hapticTap(); int sIdx = parseIntSafe(entry.code, -1);
                    // A code that is not a number parses to -1; any value below 0xF closes the
                    // picker without moving anything.
                    if (sIdx >= 0xF && bridgeReceiver != null) bridgeReceiver.moveBagToBelt(sIdx, beltPickerTargetIdx);
                    beltPickerTargetIdx = -1; invalidate(); return true;
                }
            }
            // The picker closes on any other tap; a tap on its own slot is left for onBeltSlotTapped
            // to close. Only a tap outside its bounds continues to other targets.
            boolean insidePicker = beltPickerBounds.contains(x, y);
            if (insidePicker || !hitRect(beltSlotRects[beltPickerTargetIdx], x, y, dp(2))) beltPickerTargetIdx = -1;
            invalidate();
            if (insidePicker) return true;
        }
        if (activePlayerMenuTarget != null) {
            for (MenuActionEntry entry : playerMenuEntries) {
                if (hitRect(entry.rect, x, y, dp(2))) {
                    // The target is kept in a local before the field is cleared, so the action
                    // still receives it.
                    hapticTap(); SkybladeBridgeReceiver.NearbyPlayer target = activePlayerMenuTarget;
                    activePlayerMenuTarget = null; executePlayerMenuAction(entry.code, target); invalidate(); return true;
                }
            }
            activePlayerMenuTarget = null; invalidate();
        }
        return false;
    }

    /**
     * Needs an open bag menu and a bridge; move and delete actions close the menu, while the
     * navigation actions rebuild its entries in place.
     */
    private void executeBagMenuAction(String code) {
        if (activeBagMenuSlot == null || bridgeReceiver == null) return;
        int slot = activeBagMenuSlot.slotIdx;
        switch (code) {
            case "USE": bridgeReceiver.useBagSlot(slot); closeBagContextMenu(); break;
            case "MERGE": bridgeReceiver.mergeBagSlot(slot); closeBagContextMenu(); break;
            case "DELETE": bridgeReceiver.deleteBagSlot(slot); closeBagContextMenu(); break;
            // Opens the keypad with half the stack as the default; for example, qty 7 gives 3, and
            // qty 1 gives max(1, 0) = 1.
            case "SPLIT": this.bagSplitKeypadOpen = true; this.bagSplitDigits = String.valueOf(Math.max(1, this.activeBagMenuSlot.qty / 2)); this.bagSplitFirstDigitPending = true; invalidate(); break;
            // BACK and ITEM_SLOT switch between the main entries and the belt-slot choices by
            // rebuilding the same entry list.
            case "BACK": this.bagMenuChoosingBeltSlot = false; rebuildBagMenuEntries(); invalidate(); break;
            case "ITEM_SLOT": this.bagMenuChoosingBeltSlot = true; rebuildBagMenuEntries(); invalidate(); break;
            case "BELT_0":
            case "BELT_1":
            case "BELT_2":
            // The character after the "BELT_" prefix is the slot digit; for example, "BELT_2"
            // gives 2.
            case "BELT_3": { int bIdx = code.charAt(5) - '0'; bridgeReceiver.moveBagToBelt(slot, bIdx); closeBagContextMenu(); break; }
            default:
                break;
        }
    }

    private void executePlayerMenuAction(String code, SkybladeBridgeReceiver.NearbyPlayer target) {
        if (target == null) return;
        switch (code) {
            case "WHISPER":
                if (keyboard != null) {
                    this.keyboard.setLastWhisperTarget(target.name);
                    // The composer opens prefilled with the private-message command and the
                    // player's name, ready for the message text.
                    this.keyboard.showChatComposer("/PM " + target.name + " ");
                }
                break;
            case "TRADE":
                // Moves the pointer to the player's screen position, presses the right button 24
                // ms later, and releases it 55 ms after the press.
                xServer.injectPointerMove(target.sx, target.sy);
                handler.postDelayed(() -> {
                    xServer.injectPointerButtonPress(Pointer.Button.BUTTON_RIGHT);
                    handler.postDelayed(() -> xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_RIGHT), 55);
                }, 24);
                showStatusBanner("Requesting Trade with " + target.name);
                break;
            case "PARTY":
                // Party invites are sent as a chat command rather than as pointer input.
                if (bridgeReceiver != null) bridgeReceiver.sendChat("/joinparty " + target.name);
                showStatusBanner("Sent /joinparty " + target.name);
                break;
            case "SECT": if (bridgeReceiver != null) bridgeReceiver.toggleGuildWindow(); break;
        }
    }

    /**
     * Maps top-bar icons 0..7 to window toggles, and any other index only closes the floating
     * menus. Icon 2 goes to the overlay controller's mall modal, and icons 4 and 6 use the
     * dedicated quest and guild toggles.
     */
    private void onTopIconTapped(int iconIdx) {
        dismissFloatingMenus();
        switch (iconIdx) {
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
            chatLogExpanded = true;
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
            if (bridgeReceiver != null) bridgeReceiver.sendCommand("BASIC_ATK");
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
                        savePos(KEY_JOY_X, KEY_JOY_Y, joyRestX, joyRestY);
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
        SkybladeBridgeReceiver.BridgeState s = bridgeReceiver != null ? bridgeReceiver.getState() : SkybladeBridgeReceiver.BridgeState.empty();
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
        float surfaceAspect = (float) screenW / screenH;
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
            float surfaceAspect = (float) screenW / screenH;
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
}
