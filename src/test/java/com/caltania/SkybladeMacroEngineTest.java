/*
 * Tests for the macro engine against live bridge states. Each test sets up HP, MP, pills, buffs
 * and mobs, then lets the engine run its ticks. It checks the exact command lines and X events in
 * order: potions and pills first, then loot, buff, and alternating attacks. Other tests cover the
 * potion guard with its cooldown, persisted settings, and the rules for which casting slots may be
 * enabled.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SkybladeMacroEngineTest extends AppTestBase {
    /**
     * The preferences file the engine saves to. Reading it back proves each setting was persisted.
     */
    private static final String PREFS = "skyblade_mobile_macro_v42";

    @Test
    public void huntTickDrinksTakesPillsLootsBuffsThenAlternatesAttacks() throws Exception {
        // Low HP, two EXP pills and no active buffs mean the first tick has a potion, a pill and a
        // buff all due.
        state.put("myHp", 600);
        state.getJSONObject("pillStock").getJSONObject("counts").put("EXP_2X", 2);
        state.put("activeBuffs", new org.json.JSONArray());
        enterGame();
        engine.toggleMartialSlot(0);
        engine.toggleMartialSlot(1);
        engine.toggleExpPillChoice(1);
        engine.startAutoGrind();
        assertEquals("HUNTING", engine.getStatusLabel());
        idle(10);
        // The first tick drinks belt index 2 and takes the EXP pill, in that order, while the loot
        // click goes out as an X event.
        assertEquals(List.of("USE_BELT|2", "USE_PILL|EXP_2X"), commands());
        assertTrue("loot clicks the drop", events().contains("press BUTTON_LEFT 450 330"));
        // HP is restored and the drop removed, so later ticks move on to buffing and attacking.
        state.put("myHp", 900).put("hasDrop", false);  // the pot and the loot are done
        sendState();
        mark();
        idle(900);
        assertEquals(List.of("CAST_SLOT|1"), commands());
        assertTrue("buff right-clicks the centre", events().contains("press BUTTON_RIGHT 400 295"));
        mark();
        idle(800);
        // With F5 and F6 both on, the form cast from slot 0 and BASIC_ATK take turns on successive
        // attack ticks.
        assertEquals("form first", List.of("CAST_SLOT|0"), commands());
        idle(1100);
        assertEquals("then a basic attack", List.of("BASIC_ATK"), commands());
        idle(1100);
        assertEquals(List.of("CAST_SLOT|0"), commands());
        engine.toggleAutoGrind();
        assertEquals("IDLE", engine.getStatusLabel());
    }

    @Test
    public void jumpModeLeapsTowardFarMobsInsteadOfAttacking() throws Exception {
        // Only the third sample mob is kept and the drop is removed. The one hunt tick therefore
        // has to move toward that far mob with an Alt left-click instead of a basic attack.
        JSONObject far = state.getJSONArray("mobs").getJSONObject(2);
        state.put("mobs", new org.json.JSONArray().put(far));
        state.put("hasDrop", false);
        enterGame();
        engine.cycleMoveMode();
        assertEquals("Jump", engine.getMoveModeLabel());
        engine.startAutoGrind();
        idle(10);
        List<String> ev = events();
        assertTrue(ev.contains("keydown KEY_ALT_L"));
        assertTrue(ev.contains("press BUTTON_LEFT 640 180"));
        assertFalse(commands().contains("BASIC_ATK"));
    }

    @Test
    public void potionGuardDrinksBeltSlots3And4AtThresholdsWithoutHunting() throws Exception {
        // HP 650 and MP 200 both trip their thresholds, so the guard drinks belt index 2 then 3
        // (slots 3 and 4) without Auto Hunt running.
        state.put("myHp", 650).put("myMp", 200);
        enterGame();
        idle(600);
        assertEquals(List.of("USE_BELT|2", "USE_BELT|3"), commands());
        idle(600);
        assertTrue("cooldown holds the next drink", commands().isEmpty());

        state.put("myHp", 660).put("myMp", 210);
        sendState();
        // Real time has to pass here, so a sleep is used instead of only idling the looper, before
        // the next check that nothing is drunk above the thresholds.
        Thread.sleep(1500);
        idle(600);
        assertTrue("above the thresholds nothing is drunk", commands().isEmpty());
        state.put("myHp", 100);
        // At HP 100 belt index 2 would be due, but its quantity is 0, so nothing is sent.
        state.getJSONArray("belt").getJSONObject(2).put("qty", 0);
        sendState();
        idle(600);
        assertTrue("an empty slot is not drunk", commands().isEmpty());
    }

    @Test
    public void settingsAreSavedAndSearchRangeSnapsIntoItsCycle() throws Exception {
        // The state's thresholds are zeroed, yet enabling auto pots below is expected to send 65
        // and 40.
        state.put("autoHpPct", 0).put("autoMpPct", 0);
        enterGame();
        SharedPreferences p = prefs(PREFS);
        engine.cycleMoveMode();
        assertEquals(SkybladeMacroEngine.MOVE_JUMP, p.getInt("move_mode", -1));
        // The cycle seen here is 160, 320, 480, wrapping. A value steps to the next entry after
        // the first one at or above it: 100 goes to 160, then 320; 200 goes to 320, then 480; 400
        // and 480 go to 480, then 160.
        int[][] snaps = {{100, 320}, {200, 480}, {400, 160}, {480, 160}, {160, 320}};
        for (int[] s : snaps) {
            engine.setSearchRangePx(s[0]);
            engine.cycleSearchRange();
            assertEquals("from " + s[0], s[1], engine.getSearchRangePx());
        }
        assertEquals(320, p.getInt("search_range_px", -1));
        engine.toggleAutoLoot();
        assertFalse(p.getBoolean("auto_loot", true));
        engine.toggleAutoPots();
        engine.toggleAutoPots();
        assertEquals("enabling seeds the game's thresholds", List.of("SET_AUTOPOT|65|40"), commands());
        // Drop choice 1 then 2 leaves 2. Choosing weight 2 twice clears it back to 0.
        engine.toggleDropPillChoice(1);
        engine.toggleDropPillChoice(2);
        engine.toggleWeightPillChoice(2);
        engine.toggleWeightPillChoice(2);
        assertEquals(2, p.getInt("pill_drop", -1));
        assertEquals(0, p.getInt("pill_weight", -1));
    }

    @Test
    public void castingSlotRules() throws Exception {
        // Slot 3 (F8) is given a tier 6 form, which the engine refuses to auto-cast.
        state.getJSONArray("martial").put(3, new JSONObject("{\"slot\":3,\"formId\":20,\"tier\":6,\"elem1\":2}"));
        enterGame();
        // An engine built with null as its third argument reports F8 as empty rather than
        // manual-only.
        assertEquals("F8 is empty. Assign a form in Martial Arts (K) first.", new SkybladeMacroEngine(activity, hud, null).toggleMartialSlot(3));
        assertEquals("F8 (MA6) is manual-only.", engine.toggleMartialSlot(3));
        assertNull(engine.toggleMartialSlot(1));
        // F6 is a buff and F5 and F7 are attack forms, so enabling F7 turns F5 off while F6 stays
        // on.
        assertNull(engine.toggleMartialSlot(0));
        assertNull(engine.toggleMartialSlot(2));
        assertFalse("one attack form at a time", engine.isMartialSlotEnabled(0));
        assertTrue("buffs stay on beside it", engine.isMartialSlotEnabled(1));
        assertTrue(prefs(PREFS).getBoolean("martial_f7", false));
        assertFalse(prefs(PREFS).getBoolean("martial_f5", true));
        engine.startAutoGrind();
        // While hunting, slot changes are refused. After stopAll() the same toggle is accepted and
        // turns F7 back off.
        assertEquals("Stop Auto Hunt before changing casting slots.", engine.toggleMartialSlot(2));
        engine.stopAll();
        assertNull(engine.toggleMartialSlot(2));
        assertFalse(engine.isMartialSlotEnabled(2));
    }
}
