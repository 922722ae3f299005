/*
 * Automates a game session by polling bridge state on a main-looper Handler and answering with
 * bridge commands and HUD taps. Two self-rescheduling runnables share that handler: a potion guard
 * that starts in the constructor and runs every 550 ms until destroy, and a hunt tick that
 * startAutoGrind starts and stopAll stops. Each hunt tick works in priority order: belt potions,
 * inventory pills, loot, due buffs, then an attack on the active mob. It returns after the first
 * action that needs time. Settings persist in SharedPreferences, and every user-facing change ends
 * in notifyState so the listener and HUD refresh.
 */
package com.caltania;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Skyblade Mobile automation: auto-grind with per-form casting, passive belt pots,
 * auto pots/buffs, auto pill choice, movement modes and loot.
 * The macro drives bridge commands + HUD taps only.
 */
public class SkybladeMacroEngine {
    public static final int MOVE_WALK = 0;
    public static final int MOVE_RUN = 1;
    public static final int MOVE_JUMP = 2;
    public static final int MOVE_FLY = 3;
    /**
     * A mob whose dist is above this value is approached with a jump tap instead of being
     * attacked, but only in Jump mode.
     */
    private static final int JUMP_RANGE_PX = 155;
    private static final int LOOT_WEIGHT_MAX_PCT = 90;  // pause looting at 90% weight

    /**
     * Name of the SharedPreferences file; every saved setting below lives under it.
     */
    private static final String PREF_NAME = "skyblade_mobile_macro_v42";

    public interface Listener {
        void onMacroStateChanged(boolean running, String statusLine);
    }

    /**
     * All scheduling goes through the main looper, so both runnables run on the main thread and
     * share the fields below without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SkybladeMobileHudView hudView;
    private final SkybladeBridgeReceiver bridge;
    private final SharedPreferences prefs;
    private Listener listener;

    private int attackIntervalMs = 1050;
    private int moveMode = MOVE_RUN;
    private boolean autoLootEnabled = false;
    private boolean autoPotsEnabled = true;

    /**
     * One flag per casting slot F5 to F8, with index 0 as F5, saved under keys martial_f5 to
     * martial_f8.
     */
    private final boolean[] martialSlots = new boolean[4];

    // 0=None, 1=2x, 2=4x (weight pill: 2=3x)
    private int expPillChoice = 0;
    private int dropPillChoice = 0;
    private int weightPillChoice = 0;

    private boolean autoRunning = false;
    private boolean steeringPaused = false;

    private boolean potGuardRunning = false;

    /**
     * Wall-clock cooldown stamps; zero means never, so the first check passes at once.
     */
    private long lastHpPotMs = 0;
    private long lastMpPotMs = 0;
    private long lastLootMs = 0;

    /**
     * Per-slot buff cooldown stamps. They are not cleared on start, so a buff cast in an earlier
     * run still counts toward its 42 s gap.
     */
    private final long[] lastBuffCastMs = new long[4];
    private long lastExpPillMs = 0;
    private long lastDropPillMs = 0;
    private long lastWeightPillMs = 0;
    /**
     * Counts attack ticks so an enabled attack slot alternates with basic attacks; it is reset to
     * 0 on start, so the first attack (step 1, odd) casts the form.
     */
    private int combatCycleStep = 0;

    /**
     * Runs whether or not hunting is on, so belt potions fire whenever auto pots is enabled. The
     * hunt tick calls the same check, but the shared lastHpPotMs and lastMpPotMs cooldowns stop a
     * double drink.
     */
    private final Runnable potGuardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!potGuardRunning) return;
            checkBeltSlot3And4AutoPots();
            handler.postDelayed(this, 550);
        }
    };

    /**
     * Each branch reposts itself with a delay suited to the action just taken; the loop ends only
     * when a run finds autoRunning false and posts nothing.
     */
    private final Runnable autoTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!autoRunning) return;
            // While steering is paused the loop stays alive, polling every 350 ms but acting on
            // nothing.
            if (steeringPaused) {
                handler.postDelayed(this, 350);
                return;
            }
            // Outside the game it polls more slowly, every 750 ms, until the bridge reports
            // in-game.
            if (bridge == null || !bridge.isInGame()) {
                handler.postDelayed(this, 750);
                return;
            }
            long now = System.currentTimeMillis();
            SkybladeBridgeReceiver.BridgeState s = bridge.getState();

            checkBeltSlot3And4AutoPots();
            checkInventoryAutoPills(s, now);

            // Looting needs all of these: loot enabled, weight under 90%, a drop within the search
            // range, and 950 ms since the last pickup. Example: at weight 89 with a drop 200 away
            // and range 320 it loots; at weight 90 it falls through to combat.
            if (autoLootEnabled && s.weightPct < LOOT_WEIGHT_MAX_PCT && s.hasDrop
                    && s.dropDist <= getSearchRangePx()
                    && (now - lastLootMs) >= 950) {
                lastLootMs = now;
                // Stance bit 2 means flying; passing forLoot=true lands first, because Fly is
                // never wanted for loot.
                if ((s.stanceMask & 2) != 0) syncMoveStanceForHunt(true);
                hudView.pickupNearestDrop(false);
                handler.postDelayed(this, 850);
                return;
            }

            // Restores the move mode's stance after any landing done for loot.
            syncMoveStanceForHunt(false);

            // Buffs outrank attacks. The stamp is set before the cast, so even a failed cast waits
            // the full 42 s.
            int buffSlot = findDueBuffSlot(s, now);
            if (buffSlot >= 0) {
                lastBuffCastMs[buffSlot] = now;
                hudView.castAssignedMartialSlot(buffSlot, null);
                handler.postDelayed(this, 780);
                return;
            }

            SkybladeBridgeReceiver.MobInfo mob = bridge.getActiveMob(true, true);
            if (mob != null) {
                // In Jump mode a far mob is closed on with a jump to its screen point, and no
                // attack happens this tick.
                if (moveMode == MOVE_JUMP && mob.dist > JUMP_RANGE_PX) {
                    hudView.jumpTowardScreenPoint(mob.sx, mob.sy);
                    handler.postDelayed(this, 680);
                    return;
                }
                int slot = findEnabledAttackSlot(s);
                // Example: with only F6 enabled as an attack form, steps 1, 3 and 5 cast F6, while
                // steps 2 and 4 send BASIC_ATK and fire on the mob. With no attack slot every tick
                // is a basic attack.
                combatCycleStep++;
                if (slot >= 0 && (combatCycleStep % 2 == 1)) {
                    hudView.castAssignedMartialSlot(slot, mob);
                } else {
                    bridge.sendCommand("BASIC_ATK");
                    hudView.fireCombatOnMob(mob, false);
                }
            }
            // With no mob found, the loop still waits the attack interval before polling again.
            handler.postDelayed(this, attackIntervalMs);
        }
    };

    public SkybladeMacroEngine(Context context, SkybladeMobileHudView hudView, SkybladeBridgeReceiver bridge) {
        this.hudView = hudView;
        this.bridge = bridge;
        // Prefs load before the guard starts, so its first check sees the saved auto-pots setting.
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadPrefs();
        startPassivePotionGuard();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void loadPrefs() {
        moveMode = prefs.getInt("move_mode", MOVE_RUN);
        // The default here is true, so a fresh install enables loot despite the false field
        // initializer.
        autoLootEnabled = prefs.getBoolean("auto_loot", true);
        autoPotsEnabled = prefs.getBoolean("auto_pots", true);
        for (int i = 0; i < 4; i++) {
            martialSlots[i] = prefs.getBoolean("martial_f" + (5 + i), false);
        }
        expPillChoice = prefs.getInt("pill_exp", 0);
        dropPillChoice = prefs.getInt("pill_drop", 0);
        weightPillChoice = prefs.getInt("pill_weight", 0);
        // The search range is held by the bridge; the engine only stores it, with 320 as the
        // default.
        int savedRange = prefs.getInt("search_range_px", 320);
        if (bridge != null) bridge.setMaxSearchRangePx(savedRange);
    }

    public boolean isRunning() {
        return autoRunning;
    }

    public boolean isSteeringPaused() {
        // A pause is reported only while running, even though the flag can be set while idle.
        return autoRunning && steeringPaused;
    }

    public boolean isAutoLootEnabled() {
        return autoLootEnabled;
    }

    public boolean isAutoPotsEnabled() {
        return autoPotsEnabled;
    }

    public int getMoveMode() {
        return moveMode;
    }

    public String getMoveModeLabel() {
        switch (moveMode) {
            case MOVE_WALK:
                return "Walk";
            case MOVE_JUMP:
                return "Jump";
            case MOVE_FLY:
                return "Fly";
            default:
                return "Run";
        }
    }

    public void cycleMoveMode() {
        // The cycle is Walk, Run, Jump, Fly, then back to Walk. The stance is synced at once only
        // while actively hunting.
        moveMode = (moveMode + 1) % 4;
        prefs.edit().putInt("move_mode", moveMode).apply();
        if (autoRunning && !steeringPaused) syncMoveStanceForHunt(false);
        notifyState();
    }

    public int getSearchRangePx() {
        return bridge != null ? bridge.getMaxSearchRangePx() : 320;
    }

    public void setSearchRangePx(int rangePx) {
        if (bridge != null) bridge.setMaxSearchRangePx(rangePx);
        // The stored value is read back from the bridge, so it is whatever the bridge kept, which
        // may differ from rangePx.
        prefs.edit().putInt("search_range_px", getSearchRangePx()).apply();
        notifyState();
    }

    /** Tap cycles: 160 → 320 → 480 → 160 */
    public void cycleSearchRange() {
        int cur = getSearchRangePx();
        // Thresholds are ranges, so off-cycle values snap into the cycle: 100 becomes 320, 200
        // becomes 480, and 400 becomes 160.
        int next = cur <= 180 ? 320 : (cur <= 360 ? 480 : 160);
        setSearchRangePx(next);
    }

    public void toggleAutoLoot() {
        autoLootEnabled = !autoLootEnabled;
        prefs.edit().putBoolean("auto_loot", autoLootEnabled).apply();
        notifyState();
    }

    public void toggleAutoPots() {
        autoPotsEnabled = !autoPotsEnabled;
        prefs.edit().putBoolean("auto_pots", autoPotsEnabled).apply();
        // On enabling, if both native thresholds are 0, they are seeded at 65% HP and 40% MP,
        // because the guard drinks only for a threshold above zero.
        if (autoPotsEnabled && bridge != null && bridge.isInGame()) {
            SkybladeBridgeReceiver.BridgeState s = bridge.getState();
            if (s.autoHpPct == 0 && s.autoMpPct == 0) {
                bridge.setNativeAutoPotThresholds(65, 40);
            }
        }
        notifyState();
    }

    public boolean isLootPausedByWeight() {
        if (!autoLootEnabled || bridge == null || !bridge.isInGame()) return false;
        return bridge.getState().weightPct >= LOOT_WEIGHT_MAX_PCT;
    }

    public boolean isMartialSlotEnabled(int index) {
        return index >= 0 && index < 4 && martialSlots[index];
    }

    public int getEnabledMartialSlotCount() {
        int n = 0;
        for (boolean b : martialSlots) if (b) n++;
        return n;
    }

    /** Returns null on success, or warning text if slot cannot be assigned. */
    public String toggleMartialSlot(int slotIndex) {
        // An out-of-range index is ignored and reported as success (null).
        if (slotIndex < 0 || slotIndex >= 4) return null;
        // Slot changes are refused while hunting, so the tick never sees the slot set change
        // mid-run.
        if (autoRunning) {
            return "Stop Auto Hunt before changing casting slots.";
        }
        SkybladeBridgeReceiver.MartialSlot sl = bridge != null
                ? bridge.getState().martial[slotIndex]
                : null;
        if (!martialSlots[slotIndex]) {
            if (sl == null || !sl.isAssigned()) {
                return "F" + (5 + slotIndex) + " is empty. Assign a form in Martial Arts (K) first.";
            }
            if (sl.isManualOnlyMa6()) {
                return sl.getDisplayName() + " (MA6) is manual-only.";
            }
            // Only one attack slot may be on at a time. Enabling a non-buff form clears every
            // other enabled slot whose form is not a buff or cannot be read, and each cleared slot
            // is saved. Buff slots stay enabled alongside it.
            if (!sl.isBuffRole()) {
                for (int i = 0; i < 4; i++) {
                    if (i != slotIndex && martialSlots[i]) {
                        SkybladeBridgeReceiver.MartialSlot other = bridge.getState().martial[i];
                        if (other == null || !other.isBuffRole()) {
                            martialSlots[i] = false;
                            prefs.edit().putBoolean("martial_f" + (5 + i), false).apply();
                        }
                    }
                }
            }
            martialSlots[slotIndex] = true;
        } else {
            // Disabling needs no checks, even for an empty slot.
            martialSlots[slotIndex] = false;
        }
        prefs.edit().putBoolean("martial_f" + (5 + slotIndex), martialSlots[slotIndex]).apply();
        notifyState();
        return null;
    }

    public int getExpPillChoice() {
        return expPillChoice;
    }

    public int getDropPillChoice() {
        return dropPillChoice;
    }

    public int getWeightPillChoice() {
        return weightPillChoice;
    }

    /** 0=None, 1=2x, 2=4x */
    public void toggleExpPillChoice(int level) {
        // Picking the level already chosen clears it to 0; picking another level replaces it.
        // Example: with choice 1, toggle(2) gives 2, and toggle(2) again gives 0.
        expPillChoice = (expPillChoice == level) ? 0 : level;
        prefs.edit().putInt("pill_exp", expPillChoice).apply();
        notifyState();
    }

    public void toggleDropPillChoice(int level) {
        dropPillChoice = (dropPillChoice == level) ? 0 : level;
        prefs.edit().putInt("pill_drop", dropPillChoice).apply();
        notifyState();
    }

    public void toggleWeightPillChoice(int level) {
        weightPillChoice = (weightPillChoice == level) ? 0 : level;
        prefs.edit().putInt("pill_weight", weightPillChoice).apply();
        notifyState();
    }

    public void setSteeringPaused(boolean paused) {
        // An unchanged value returns early, with no notify.
        if (steeringPaused == paused) return;
        steeringPaused = paused;
        if (autoRunning) notifyState();
    }

    public void toggleAutoGrind() {
        if (autoRunning) {
            stopAll();
        } else {
            startAutoGrind();
        }
    }

    public void startAutoGrind() {
        autoRunning = true;
        steeringPaused = false;
        lastLootMs = 0;
        combatCycleStep = 0;
        if (bridge != null && bridge.isInGame()) {
            SkybladeBridgeReceiver.BridgeState s = bridge.getState();
            // If stance bit 8 is set, the PK command is sent once before hunting begins.
            if ((s.stanceMask & 8) != 0) {
                bridge.sendCommand("PK");
            }
            if (autoPotsEnabled && s.autoHpPct == 0 && s.autoMpPct == 0) {
                bridge.setNativeAutoPotThresholds(65, 40);
            }
            syncMoveStanceForHunt(false);
        }
        notifyState();
        // Removing first ensures a repeated start never leaves two tick loops running.
        handler.removeCallbacks(autoTickRunnable);
        handler.post(autoTickRunnable);
    }

    public void stopAll() {
        autoRunning = false;
        steeringPaused = false;
        // Only the hunt loop is cancelled; the potion guard keeps running.
        handler.removeCallbacks(autoTickRunnable);
        if (bridge != null && bridge.isInGame()) {
            bridge.sendCommand("BASIC_ATK");
        }
        notifyState();
    }

    public void destroy() {
        autoRunning = false;
        potGuardRunning = false;
        // Clears every pending post on this handler, both loops included. The guard cannot be
        // restarted afterward, because startPassivePotionGuard is called only from the
        // constructor.
        handler.removeCallbacksAndMessages(null);
    }

    private void syncMoveStanceForHunt(boolean forLoot) {
        if (bridge == null || !bridge.isInGame()) return;
        SkybladeBridgeReceiver.BridgeState s = bridge.getState();
        // Loot always wants the character on the ground, so Fly mode lands for pickups.
        boolean wantFly = moveMode == MOVE_FLY && !forLoot;
        boolean flying = (s.stanceMask & 2) != 0;
        boolean running = (s.stanceMask & 1) != 0;
        // The same FLY command is sent both to take off and to land.
        if (wantFly) {
            // Takeoff happens only below 90% weight.
            if (!flying && bridge.getState().weightPct < LOOT_WEIGHT_MAX_PCT) bridge.sendCommand("FLY");
        } else {
            if (flying) bridge.sendCommand("FLY");
            // Run stays on for Run, Jump and a landed Fly; only Walk turns it off.
            boolean wantRun = moveMode != MOVE_WALK;
            if (running != wantRun) {
                // The command is sent only when stance bit 1 differs from the wanted state, so
                // repeated ticks send nothing.
                bridge.sendCommand(wantRun ? "SET_RUN|1" : "SET_RUN|0");
            }
        }
    }

    private void startPassivePotionGuard() {
        if (potGuardRunning) return;
        potGuardRunning = true;
        handler.postDelayed(potGuardRunnable, 550);
    }

    private void checkBeltSlot3And4AutoPots() {
        if (!autoPotsEnabled || bridge == null || !bridge.isInGame()) return;
        SkybladeBridgeReceiver.BridgeState s = bridge.getState();
        // Belt indexes 2 and 3 are the third and fourth belt slots, so at least four entries are
        // required. The check is skipped while HP is 0 or less.
        if (s.myHp <= 0 || s.belt == null || s.belt.length < 4) return;

        long now = System.currentTimeMillis();

        if (s.autoHpPct > 0 && s.myMaxHp > 0) {
            if (s.belt[2].mfaceIdx > 0 && s.belt[2].qty > 0) {
                // The percentage uses integer division and rounds down. Example: 649 of 1000 HP
                // gives 64, which is at or below a threshold of 65, so it drinks. HP pots wait 1.2
                // s between drinks and MP pots 1.4 s.
                if (s.myHp * 100 / s.myMaxHp <= s.autoHpPct && (now - lastHpPotMs) >= 1200) {
                    lastHpPotMs = now;
                    hudView.drinkBeltIndex(2);
                }
            }
        }
        if (s.autoMpPct > 0 && s.myMaxMp > 0) {
            if (s.belt[3].mfaceIdx > 0 && s.belt[3].qty > 0) {
                if (s.myMp * 100 / s.myMaxMp <= s.autoMpPct && (now - lastMpPotMs) >= 1400) {
                    lastMpPotMs = now;
                    hudView.drinkBeltIndex(3);
                }
            }
        }
    }

    /**
     * Lower-cases each buff name and checks whether it contains a, or b when b is given; null
     * names are skipped, so a and b must already be lower case.
     */
    private boolean hasBuffKeyword(List<SkybladeBridgeReceiver.BuffInfo> buffs, String a, String b) {
        if (buffs == null) return false;
        for (SkybladeBridgeReceiver.BuffInfo bi : buffs) {
            String n = bi.name;
            if (n == null) continue;
            String lower = n.toLowerCase();
            if (lower.contains(a) || (b != null && lower.contains(b))) return true;
        }
        return false;
    }

    private void checkInventoryAutoPills(SkybladeBridgeReceiver.BridgeState s, long now) {
        if (bridge == null || s.pillStock == null) return;

        // Each pill type waits 18 s between uses and is taken only if stocked and no active buff
        // name matches its keywords. Choice 2 picks the 4x key (3x for weight), and any other
        // positive choice picks 2x.
        if (expPillChoice > 0 && (now - lastExpPillMs) >= 18_000) {
            String key = expPillChoice == 2 ? "EXP_4X" : "EXP_2X";
            if (s.pillStock.countForKey(key) > 0
                    && !hasBuffKeyword(s.activeBuffs, "exp", "exper")) {
                lastExpPillMs = now;
                bridge.useInventoryPill(key);
            }
        }
        if (dropPillChoice > 0 && (now - lastDropPillMs) >= 18_000) {
            String key = dropPillChoice == 2 ? "DROP_4X" : "DROP_2X";
            if (s.pillStock.countForKey(key) > 0
                    && !hasBuffKeyword(s.activeBuffs, "drop", "luck")) {
                lastDropPillMs = now;
                bridge.useInventoryPill(key);
            }
        }
        if (weightPillChoice > 0 && (now - lastWeightPillMs) >= 18_000) {
            String key = weightPillChoice == 2 ? "WEIGHT_3X" : "WEIGHT_2X";
            if (s.pillStock.countForKey(key) > 0
                    && !hasBuffKeyword(s.activeBuffs, "weight", "load")) {
                lastWeightPillMs = now;
                bridge.useInventoryPill(key);
            }
        }
    }

    /**
     * Returns the lowest enabled, assigned buff slot whose last cast was at least 42 s ago. Since
     * the stamps start at 0, every buff is due on the first tick. Example: a buff cast at t is due
     * again at t+42000.
     */
    private int findDueBuffSlot(SkybladeBridgeReceiver.BridgeState s, long now) {
        for (int i = 0; i < 4; i++) {
            if (!martialSlots[i]) continue;
            SkybladeBridgeReceiver.MartialSlot slot = s.martial[i];
            if (slot == null || !slot.isAssigned()) continue;
            if (!slot.isBuffRole()) continue;
            if ((now - lastBuffCastMs[i]) < 42_000) continue;
            return i;
        }
        return -1;
    }

    /**
     * Returns the lowest enabled, assigned non-buff slot that is not manual-only MA6.
     * toggleMartialSlot leaves at most one such slot enabled.
     */
    private int findEnabledAttackSlot(SkybladeBridgeReceiver.BridgeState s) {
        for (int i = 0; i < 4; i++) {
            if (!martialSlots[i]) continue;
            SkybladeBridgeReceiver.MartialSlot slot = s.martial[i];
            if (slot == null || !slot.isAssigned()) continue;
            if (slot.isBuffRole()) continue;
            if (slot.isManualOnlyMa6()) continue;
            return i;
        }
        return -1;
    }

    public String getStatusLabel() {
        if (!autoRunning) return "IDLE";
        if (steeringPaused) return "PAUSED";
        return "HUNTING";
    }

    private void notifyState() {
        if (listener != null) {
            listener.onMacroStateChanged(autoRunning, getStatusLabel());
        }
        // invalidate makes the HUD redraw with the new state.
        if (hudView != null) hudView.invalidate();
    }

}
