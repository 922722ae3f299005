/*
 * Robolectric test of the display activity from start to teardown: the touchpad sits hidden under
 * the HUD, game state pushed by sendState shows and hides the HUD, and taps on the top icons send
 * a command or open the mall. After the activity is destroyed, state no longer arrives.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.caltania.widget.TouchpadView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class XServerDisplayActivityTest extends AppTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // measures button text as a device does
    public void startJoinsThePartsAndInGameStateShowsAndHidesTheHud() throws Exception {
        ViewGroup root = (ViewGroup) hud.getParent();
        assertTrue(root.getChildAt(0) instanceof TouchpadView);
        assertEquals("direct touch hides the touchpad", View.GONE, root.getChildAt(0).getVisibility());
        assertFalse(hud.isHudVisible());
        assertFalse("login pill laid out", rect("loginKbRect").isEmpty());

        sendState();
        assertTrue(hud.isHudVisible());
        assertTrue(hud.isInGameDetected());
        // Taps through the window reach the top icons: 3 the martial window, 2 the mall modal.
        RectF[] icons = field(hud, "topIconRects");
        GameLink.tap(root, icons[3].centerX(), icons[3].centerY());
        // The martial window icon sends one TOGGLE_WINDOW command carrying a numeric id.
        assertEquals(List.of("TOGGLE_WINDOW|4294311936"), commands());
        GameLink.tap(root, icons[2].centerX(), icons[2].centerY());
        assertNotNull(findText("Item Mall"));
        state.put("inGame", false);
        sendState();
        assertFalse(hud.isHudVisible());

        // Once destroyed, sendState must fail with an AssertionError; if it returns, the
        // IllegalStateException fails the test, and the bridge must still report not in game.
        controller.pause().stop().destroy();
        state.put("inGame", true);
        try {
            sendState();
            throw new IllegalStateException("the receiver still listens after onDestroy");
        } catch (AssertionError expected) {
            assertFalse(bridge.isInGame());
        }
    }
}
