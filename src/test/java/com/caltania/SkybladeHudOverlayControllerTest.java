/*
 * Tests that drive the HUD's modal dialogs: settings, auto hunt, NPC guide and item mall. They
 * open each one by tapping a HUD rect or orb and press its views by their visible text. They then
 * check the resulting HUD flags, macro engine settings, saved preferences, banners and X events.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltania.widget.TouchpadView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SkybladeHudOverlayControllerTest extends AppTestBase {

    /** The index-th button in the row that starts with this label. */
    private void clickInRow(String label, int index) {
        // The label's parent is taken as the row, and index counts that row's children in order.
        ViewGroup row = (ViewGroup) findText(label).getParent();
        row.getChildAt(index).performClick();
    }

    @Test
    public void settingsModalTogglesStepsAndSavesHudSettings() throws Exception {
        tap(rect("loginCfgRect"));
        // Button texts show the current value, so pressing "Direct Touch ON" turns direct touch
        // off. The TouchpadView and a visible cursor are expected to take over.
        click("Direct Touch ON");
        assertFalse(hud.isDirectTouch());
        assertEquals(View.VISIBLE, ((ViewGroup) hud.getParent()).getChildAt(0).getVisibility());
        assertTrue(((ViewGroup) hud.getParent()).getChildAt(0) instanceof TouchpadView);
        assertTrue(x.getRenderer().isCursorVisible());
        click("Dynamic Joystick OFF");
        click("Haptics ON");
        assertTrue(hud.isDynamicJoystick());
        assertFalse(hud.isHapticsEnabled());

        // The radius is captured before the scale change, so a larger value afterwards proves the
        // HUD was laid out again.
        float radius = field(hud, "joyRadius");
        clickInRow("Opacity 92%", 1);
        clickInRow("Scale 90%", 2);
        // One press on button 1 of the opacity row lowers 0.92 to 0.82. One press on button 2 of
        // the scale row raises 0.90 to the saved 1.0.
        assertEquals(0.82f, hud.getHudOpacity(), 0.001f);
        assertTrue("scale lays the HUD out again", (float) field(hud, "joyRadius") > radius);
        android.content.SharedPreferences p = prefs(SkybladeMobileHudView.PREF_NAME);
        assertFalse(p.getBoolean(SkybladeMobileHudView.KEY_DIRECT_TOUCH, true));
        assertTrue(p.getBoolean(SkybladeMobileHudView.KEY_DYNAMIC_JOY, false));
        assertFalse(p.getBoolean(SkybladeMobileHudView.KEY_HAPTICS, true));
        assertEquals(1.0f, p.getFloat(SkybladeMobileHudView.KEY_SCALE, 0), 0.001f);

        click("Edit Layout OFF");
        assertTrue(hud.isEditMode());
        click("Edit Layout ON");
        assertFalse(hud.isEditMode());
        click("Close");
        tap(rect("loginCfgRect"));
        assertNotNull("outside the game the login pill is back", findText("Settings"));
    }

    @Test
    public void autoHuntModalDrivesTheEngineAndShowsItsStatus() throws Exception {
        enterGame();
        tap(orb("auto")[0], orb("auto")[1]);
        click("Start");
        assertTrue(engine.isRunning());
        assertNotNull(findText("Status: HUNTING"));
        click("F8 OFF");
        // Slot changes are refused while hunting, so the banner text is the only effect.
        assertEquals("Stop Auto Hunt before changing casting slots.", banner());
        click("Stop");
        assertNotNull(findText("Status: IDLE"));
        // Each press advances one setting. Run becomes MOVE_JUMP, range 320 becomes 480, loot
        // turns off, F7 (slot 2) turns on, and EXP pill choice 2 is chosen.
        click("Move: Run");
        click("Range: 320");
        click("Loot ON");
        click("F7 OFF");
        clickInRow("EXP", 2);
        assertEquals(SkybladeMacroEngine.MOVE_JUMP, engine.getMoveMode());
        assertEquals(480, engine.getSearchRangePx());
        assertFalse(engine.isAutoLootEnabled());
        assertTrue(engine.isMartialSlotEnabled(2));
        assertEquals(2, engine.getExpPillChoice());
        assertNotNull(findText("F7 ON"));
    }

    @Test
    public void guideModalSetsTheTargetThatArrivalClears() throws Exception {
        enterGame();
        tap(rect("minimapNpcBtn"));
        click("Joora  (Storage Keeper)");
        assertNull(findText("NPC Guide"));
        // The guide target is stored in tile coordinates, and it also shows in the banner as (312,
        // 254).
        assertEquals(312, (int) field(hud, "guideTargetTx"));
        assertEquals("Guiding to Joora (312, 254)", banner());
        assertTrue("clicks toward the NPC", events().contains("press BUTTON_LEFT 588 231"));

        // The player moves to (309, 256), a few tiles from (312, 254), and the next tick is
        // expected to treat that as arrival and reset the target to -1.
        state.put("tileX", 309).put("tileY", 256);
        sendState();
        assertEquals("Arrived at Joora!", banner());
        assertEquals(-1, (int) field(hud, "guideTargetTx"));

        tap(rect("minimapNpcBtn"));
        click("Elder Hwan  (Quest Giver)");
        // A second target is set first so that "Clear" has something to remove.
        tap(rect("minimapNpcBtn"));
        click("Clear");
        assertEquals(-1, (int) field(hud, "guideTargetTx"));
    }

    @Test
    public void mallModalShowsItemDefinitionsWithTheirSprites() throws Exception {
        enterGame();
        tap(this.<RectF[]>field(hud, "topIconRects")[2]);
        assertNotNull(findText("Red Potion"));
        assertNotNull(findText("Leather Vest"));
        List<ImageView> icons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), icons);
        // Only plain ImageViews count here, because collect() skips ImageButtons, which are
        // themselves ImageViews.
        assertEquals(5, icons.size());
        Bitmap sheet = hud.getItemAllSheet();
        Bitmap sword = ((BitmapDrawable) icons.get(2).getDrawable()).getBitmap();
        // With 29 px cells, the centre of cell (2, 1) is at (2*29+14, 29+14) = (72, 43). The
        // icon's centre pixel (14, 14) must match it.
        assertEquals("iconIdx 20 is cell (2, 1)", sheet.getPixel(2 * 29 + 14, 29 + 14), sword.getPixel(14, 14));
        click("Close");
        assertNull(findText("Item Mall"));
    }

    private static void collect(View v, List<ImageView> out) {
        // ImageButton extends ImageView, so it has to be excluded explicitly.
        if (v instanceof ImageView && !(v instanceof android.widget.ImageButton)) out.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
