/*
 * Stand-in for the X server host that runs the game (not part of the app): it renders nothing,
 * prints each injected input event on one line and keeps it in a list that a run can read.
 */
package com.caltania.xserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XServer {
    public static class ScreenInfo {
        public final short width;
        public final short height;

        public ScreenInfo(int width, int height) {
            this.width = (short) width;
            this.height = (short) height;
        }
    }

    /** The display renderer: only the cursor visibility and fullscreen flag the app reads. */
    public static class Renderer {
        private boolean cursorVisible = true;
        private boolean fullscreen;

        public void setCursorVisible(boolean visible) { cursorVisible = visible; }
        public boolean isCursorVisible() { return cursorVisible; }
        public boolean isFullscreen() { return fullscreen; }
    }

    public final ScreenInfo screenInfo;
    private final Renderer renderer = new Renderer();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private int pointerX, pointerY;

    public XServer(int width, int height) {
        screenInfo = new ScreenInfo(width, height);
    }

    public Renderer getRenderer() { return renderer; }

    /** Every injected event so far, one line each, oldest first. */
    public List<String> getEvents() {
        synchronized (events) { return new ArrayList<>(events); }
    }

    public void injectPointerMove(int x, int y) {
        pointerX = Math.max(0, Math.min(screenInfo.width - 1, x));
        pointerY = Math.max(0, Math.min(screenInfo.height - 1, y));
        record("move " + pointerX + " " + pointerY);
    }

    public void injectPointerButtonPress(Pointer.Button button) {
        record("press " + button + " " + pointerX + " " + pointerY);
    }

    public void injectPointerButtonRelease(Pointer.Button button) {
        record("release " + button + " " + pointerX + " " + pointerY);
    }

    public void injectKeyPress(XKeycode keycode) {
        injectKeyPress(keycode, 0);
    }

    public void injectKeyPress(XKeycode keycode, int keysym) {
        record("keydown " + keycode + (keysym != 0 ? " " + keysym : ""));
    }

    public void injectKeyRelease(XKeycode keycode) {
        record("keyup " + keycode);
    }

    private void record(String line) {
        events.add(line);
        System.out.println("X " + line);
    }
}
