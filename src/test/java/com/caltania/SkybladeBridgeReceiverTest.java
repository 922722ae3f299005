/*
 * Tests for the bridge receiver: the shared JSON state is changed and re-sent between steps. The
 * tests then check the parsed BridgeState, that listener calls arrive on the main looper, how mobs
 * are locked, cycled and filtered by search range, and the exact text of each outgoing command
 * line.
 */
package com.caltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SkybladeBridgeReceiverTest extends AppTestBase {

    @Test
    public void datagramsBecomeStateAndReachTheListenerOnTheMainLooper() throws Exception {
        List<String> calls = new ArrayList<>();
        bridge.setListener(new SkybladeBridgeReceiver.Listener() {
            @Override public void onInGameChanged(boolean inGame) {
                // The " main" suffix is added only when the callback runs on the main looper, so
                // the expected list below also proves the thread.
                calls.add("inGame " + inGame + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
            }
            @Override public void onBridgeTick(SkybladeBridgeReceiver.BridgeState s) {
                calls.add("tick " + s.tileX + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
            }
        });
        sendState();
        state.put("tileX", 301);
        state.remove("chat");
        // The second state keeps inGame unchanged and drops "chat". The expected calls therefore
        // hold one inGame change and two ticks, 300 then 301, and the chat history below still
        // counts 2 lines.
        sendState();
        assertEquals(List.of("inGame true main", "tick 300 main", "tick 301 main"), calls);

        SkybladeBridgeReceiver.BridgeState s = bridge.getState();
        assertEquals(2001, s.belt[2].mfaceIdx);
        assertEquals(4, s.martial.length);
        assertTrue(s.martial[1].isBuffRole());
        assertTrue(s.martial[2].isCombination());
        assertFalse(s.martial[3].isAssigned());
        assertEquals(2, s.pillStock.countForKey("EXP_2X"));
        assertEquals(0, s.pillStock.countForKey("DROP_4X"));
        assertTrue(s.bagItems.get(0).isEquippedSlot());
        assertFalse(s.bagItems.get(1).isEquippedSlot());
        assertEquals(2, bridge.getChatHistory().size());
        assertEquals("party for boars?", bridge.getLatestChatLine().text);
        assertTrue(bridge.getItemDef(3001).isEquipGear());
        assertTrue(bridge.getItemDef(2001).isBeltEligible());
        assertEquals("Halla", SkybladeBridgeReceiver.getPlanetName(s.planetId));
    }

    @Test
    public void eachTickClosesAStaleBagMenu() throws Exception {
        // The test needs this modalMask value for the bag tap to open a menu. Setting it back to 0
        // and sending one tick must clear activeBagMenuSlot.
        state.put("modalMask", 2);
        enterGame();
        tapGame(650, 325);
        assertTrue(field(hud, "activeBagMenuSlot") != null);
        state.put("modalMask", 0);
        sendState();
        assertNull(field(hud, "activeBagMenuSlot"));
    }

    @Test
    public void targetingLocksCyclesAndKeepsTheSearchRange() throws Exception {
        // Mob 7004 has the smallest dist (20) but sits at sx 900, off screen, so it must never win
        // as nearest.
        state.getJSONArray("mobs").put(new JSONObject("{\"id\":7004,\"sx\":900,\"sy\":100,\"dist\":20}"));
        enterGame();
        assertEquals(7001, bridge.getActiveMob(true, true).id);
        assertEquals("off-screen mobs are never the nearest", 7001, bridge.getActiveMob(true, false).id);
        assertNull(bridge.getActiveMob(false, true));
        assertEquals(7003, bridge.lockMobNear(640, 180, 20).id);
        // A lock attempt at (10, 10) within 20 px hits no mob. It returns null and leaves the
        // earlier lock in place.
        assertNull(bridge.lockMobNear(10, 10, 20));
        assertEquals("a miss keeps the lock", 7003, bridge.getLockedMobId());
        assertEquals(7003, bridge.getActiveMob(false, true).id);
        // With a 200 px search range the locked mob 7003 is filtered out. Other calls still reach
        // 7003, and cycling then runs 7001, 7002 in distance order, wrapping past the end.
        bridge.setMaxSearchRangePx(200);
        assertNull("the lock is out of range", bridge.getActiveMob(false, true));
        assertEquals(7001, bridge.getActiveMob(true, true).id);
        assertEquals(7003, bridge.getActiveMob(true, false).id);
        assertEquals("cycles by distance and wraps", 7001, bridge.cycleNextMob().id);
        assertEquals(7002, bridge.cycleNextMob().id);
        assertEquals(7002, bridge.findMobNear(305, 375, 20).id);
        assertEquals("Mira", bridge.findPlayerNear(335, 255, 56).name);
        assertNull(bridge.findPlayerNear(600, 500, 56));

        // Removes a mob and re-sends the state. The lock can now point at a mob that is no longer
        // present, so getDisplayedMob() yields null.
        state.getJSONArray("mobs").remove(1);
        sendState();
        assertNull("a lock on a mob that left shows nothing", bridge.getDisplayedMob());
        bridge.clearTarget();
        assertEquals(-1, bridge.getLockedMobId());
        // The range is clamped to 100..600: 20 becomes 100 and 5000 becomes 600.
        bridge.setMaxSearchRangePx(20);
        assertEquals(100, bridge.getMaxSearchRangePx());
        bridge.setMaxSearchRangePx(5000);
        assertEquals(600, bridge.getMaxSearchRangePx());
    }

    @Test
    public void everyCommandReachesTheGameAsOneLine() throws Exception {
        enterGame();
        bridge.toggleNativeWindow(4294115328L);
        bridge.toggleMapWindow();
        bridge.toggleQuestWindow();
        bridge.toggleGuildWindow();
        bridge.useBeltSlotDirect(1);
        bridge.moveBeltToBag(2);
        bridge.moveBagToBelt(16, 3);
        bridge.useBagSlot(17);
        bridge.mergeBagSlot(18);
        bridge.deleteBagSlot(19);
        bridge.splitBagSlot(15, 7);
        bridge.sendChat("hello");
        bridge.useInventoryPill("DROP_4X");
        bridge.setNativeAutoPotThresholds(50, 30);
        bridge.sendCommand("SET_RUN|1");
        // Every call sends exactly one line in call order, with the name first and its arguments
        // joined by '|'.
        assertEquals(List.of("TOGGLE_WINDOW|4294115328", "TOGGLE_MAP", "TOGGLE_QUEST", "TOGGLE_GUILD",
                "USE_BELT|1", "BELT_TO_BAG|2", "BAG_TO_BELT|16|3", "USE_BAG|17", "MERGE_BAG|18",
                "DELETE_BAG|19", "SPLIT_BAG|15|7", "CHAT|hello", "USE_PILL|DROP_4X", "SET_AUTOPOT|50|30",
                "SET_RUN|1"), commands());
    }
}
