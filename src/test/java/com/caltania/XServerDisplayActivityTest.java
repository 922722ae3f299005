package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.caltania.widget.TouchpadView;

import org.junit.Test;

public class XServerDisplayActivityTest extends AppTestBase {

    @Test
    public void startJoinsThePartsAndInGameStateShowsAndHidesTheHud() throws Exception {
        ViewGroup root = (ViewGroup) hud.getParent();
        assertTrue(root.getChildAt(0) instanceof TouchpadView);
        assertEquals("direct touch hides the touchpad", View.GONE, root.getChildAt(0).getVisibility());
        assertNotNull("keyboard attached", findText("⌨ KB"));
        assertFalse(hud.isHudVisible());
        assertFalse("login pill laid out", rect("loginKbRect").isEmpty());

        sendState();
        assertTrue(hud.isHudVisible());
        assertTrue(hud.isInGameDetected());
        state.put("inGame", false);
        sendState();
        assertFalse(hud.isHudVisible());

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
