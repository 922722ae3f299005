/*
 * Robolectric base class that starts XServerDisplayActivity and swaps a GameLink socket in for the
 * game's bridge. Tests edit the sample state JSON and push it with sendState, which also draws the
 * HUD so hit rectangles exist. They drive the paused main looper with idle, tap in view or game
 * coordinates, and read private HUD fields by reflection. X events are counted from a mark, so
 * mark must come before the action whose events() a test checks.
 */
package com.caltania;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltania.xserver.XServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the app as XServerDisplayActivity joins it, with a loopback socket standing for the game's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class AppTestBase {
    ActivityController<XServerDisplayActivity> controller;
    XServerDisplayActivity activity;
    SkybladeMobileHudView hud;
    SkybladeBridgeReceiver bridge;
    SkybladeMacroEngine engine;
    XServer x;
    GameLink game;
    /**
     * A fresh sample state for each test; edits take effect only at the next sendState.
     */
    JSONObject state;
    /**
     * Index into the X server's event list; events() returns only entries after it.
     */
    private int eventMark;

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(XServerDisplayActivity.class).setup();
        activity = controller.get();
        hud = activity.getHudView();
        bridge = activity.getBridgeReceiver();
        engine = activity.getMacroEngine();
        x = activity.getXServer();
        game = new GameLink();
        state = GameLink.sampleState();
    }

    @After
    public void stopApp() {
        // The game socket closes first. The activity is destroyed only if the test has not already
        // done so, since a second destroy would fail.
        game.close();
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Sends the current state (edited by the test) as the game's bridge would. */
    void sendState() throws Exception {
        // Sends a copy, so edits a test makes to state after this call do not touch what was sent.
        // Drawing afterwards places the HUD rectangles that later taps rely on.
        game.send(bridge, new JSONObject(state.toString()));
        drawHud();
    }

    void enterGame() throws Exception {
        sendState();
        // The mark comes after the first state, so events the HUD sends on entering the game are
        // not counted.
        mark();
    }

    void idle(long ms) {
        // Advances the paused main looper's clock by ms, running any handler tasks due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs onDraw once, which also places the floating menus' buttons. */
    Bitmap drawHud() {
        // Sized to the laid-out HUD; createBitmap throws if the view has zero width or height.
        Bitmap b = Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888);
        hud.draw(new Canvas(b));
        return b;
    }

    void mark() {
        eventMark = x.getEvents().size();
    }

    /** X events since the last mark, after letting the delayed ones run. */
    List<String> events() {
        // 400 ms of looper time runs delayed events before the list is read.
        idle(400);
        List<String> all = x.getEvents();
        return new ArrayList<>(all.subList(eventMark, all.size()));
    }

    List<String> commands() throws Exception {
        // Passes 600 to GameLink.commands as its wait.
        return game.commands(600);
    }

    @SuppressWarnings("unchecked")
    <T> T field(Object owner, String name) {
        // Walks up the superclasses until a class declares the field. Any failure, including a
        // missing field, becomes an AssertionError that fails the test.
        try {
            Class<?> c = owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    RectF rect(String name) {
        // Copied, so a test can change the rectangle without moving the HUD's own.
        return new RectF(this.<RectF>field(hud, name));
    }

    /** Centre of the combat orb with this id. */
    float[] orb(String id) {
        for (Object o : this.<List<?>>field(hud, "orbs")) {
            // Matches orbs by their id field and returns the centre from cx and cy.
            if (id.equals(field(o, "id"))) return new float[]{field(o, "cx"), field(o, "cy")};
        }
        throw new AssertionError("no orb " + id);
    }

    /** Where the floating menu entry with this label was drawn. */
    RectF menuEntry(String list, String label) {
        drawHud();
        for (Object e : this.<List<?>>field(hud, list)) {
            if (label.equals(field(e, "label"))) return new RectF(this.<RectF>field(e, "rect"));
        }
        throw new AssertionError("no entry " + label + " in " + list);
    }

    /** View point of a game-screen point (800x600 letterboxed into the 800x480 view). */
    static float[] view(int gx, int gy) {
        // The 800x600 game is scaled by 0.8 to 640x480 and centred in the 800-wide view with 80 px
        // on each side. For example, game point (400,300) maps to view point (400,240).
        return new float[]{80 + gx * 0.8f, gy * 0.8f};
    }

    void tapGame(int gx, int gy) {
        float[] v = view(gx, gy);
        tap(v[0], v[1]);
    }

    void touch(int action, float px, float py) {
        GameLink.touch(hud, action, px, py);
    }

    void tap(float px, float py) {
        GameLink.tap(hud, px, py);
    }

    void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    void longPress(float px, float py, long ms) {
        // Holds the touch for ms of looper time between down and up; the 50 ms afterwards lets
        // work posted by the release run.
        touch(MotionEvent.ACTION_DOWN, px, py);
        idle(ms);
        touch(MotionEvent.ACTION_UP, px, py);
        idle(50);
    }

    /** A view of the activity's tree showing this text, or null. */
    View findText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View v, String text) {
        // Invisible subtrees are skipped, so a closed or hidden view never matches. The search is
        // depth-first and returns the first exact text match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = findText(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    void click(String text) {
        View v = findText(text);
        if (v == null) throw new AssertionError("no view showing " + text);
        v.performClick();
        // Runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    String banner() {
        // Reads the HUD's private statusBannerText field, where showStatusBanner warnings can be
        // checked.
        return field(hud, "statusBannerText");
    }
}
