/*
 * The app's link to the game: the game's bridge, running inside the X server, sends its state as
 * one JSON datagram at a time to a UDP port on loopback. Each datagram becomes a BridgeState on a
 * background thread and is handed to the main looper, where getState and the Listener see it.
 * Commands go back as one pipe-separated text line per datagram to the address the last state came
 * from. Mob targeting (lock, cycle, search range) is kept here so the HUD and the macro engine
 * share one target.
 */
package com.caltania;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Threading splits in two. The receive thread and the send executor read only socket and
 * gameAddress, which are volatile. Everything else (state, players, chatHistory, itemDefs,
 * lockedMobId) is written in apply on the main looper, so the getters and targeting calls are
 * meant for the main thread.
 */
public class SkybladeBridgeReceiver {
    /**
     * The no-argument constructor binds this port on the loopback address.
     */
    public static final int DEFAULT_PORT = 47321;
    private static final String TAG = "SkybladeBridge";
    /** Size of the game screen the bridge reports mob and player coordinates in. */
    private static final int GAME_W = 800, GAME_H = 600;
    /**
     * Cap on the rolling chat history. For example, with 38 lines held and 5 arriving, the list
     * reaches 43 and apply drops the three oldest.
     */
    private static final int CHAT_HISTORY_MAX = 40;

    /**
     * Both callbacks run on the main looper from apply. For a datagram that flips inGame,
     * onInGameChanged fires before that datagram's onBridgeTick.
     */
    public interface Listener {
        void onInGameChanged(boolean inGame);
        void onBridgeTick(BridgeState state);
    }

    /**
     * Filled by reflection in read, so each public field name is the JSON key it comes from.
     * Renaming a field changes which key it reads. A key that is absent or JSON null leaves the
     * default shown here.
     */
    public static class BridgeState {
        public boolean inGame;
        public String heroName = "";
        public int level, rank, planetId, tileX, tileY;
        public int myHp, myMaxHp, myMp, myMaxMp, expPermille, weightPct;
        /** Window bits: 1 char, 2 bag, 4 martial, 8 options, 16 guild, 32 skills, 64 quest. */
        public int modalMask;
        /** Stance bits: 1 run, 2 fly, 4 sit, 8 PK. */
        public int stanceMask;
        public int armedSkill, autoHpPct, autoMpPct;
        public boolean hasDrop;
        public int dropX, dropY, dropDist;
        public int bagWinX, bagWinY, bagScrollRow;
        /**
         * These start empty; normalize swaps them for four-entry arrays before any caller sees the
         * state.
         */
        public BeltSlot[] belt = new BeltSlot[0];
        public MartialSlot[] martial = new MartialSlot[0];
        public List<BagItem> bagItems = new ArrayList<>();
        public List<BuffInfo> activeBuffs = new ArrayList<>();
        public PillStock pillStock = new PillStock();
        public List<MobInfo> mobs = new ArrayList<>();

        /**
         * Used for the initial state, so getState never returns null and belt and martial already
         * hold four entries before the first datagram.
         */
        public static BridgeState empty() {
            BridgeState s = new BridgeState();
            s.normalize();
            return s;
        }

        /**
         * Case-insensitive substring match, so a buff named "Teleport Scroll" counts. Buffs with a
         * null name are skipped.
         */
        public boolean hasActiveTeleportBuff() {
            for (BuffInfo b : activeBuffs) {
                if (b.name != null && b.name.toLowerCase().contains("teleport")) return true;
            }
            return false;
        }

        /** Four belt and four martial entries, never null, whatever the datagram held. */
        void normalize() {
            BeltSlot[] b = new BeltSlot[4];
            MartialSlot[] m = new MartialSlot[4];
            for (int i = 0; i < 4; i++) {
                b[i] = i < belt.length && belt[i] != null ? belt[i] : new BeltSlot();
                m[i] = i < martial.length && martial[i] != null ? martial[i] : MartialSlot.empty(i);
            }
            belt = b;
            martial = m;
            if (mobs == null) mobs = new ArrayList<>();
            if (bagItems == null) bagItems = new ArrayList<>();
            if (activeBuffs == null) activeBuffs = new ArrayList<>();
        }
    }

    /**
     * sx and sy are positions on the 800x600 game screen. dist is compared against the search
     * range in pixels by the targeting methods.
     */
    public static class MobInfo {
        public int id, hp, maxHp, sx, sy, tileX, tileY, dist;
        public String name = "";

        /**
         * The bounds are half-open: sx 799 is on screen, while 800 and any negative value are off.
         */
        public boolean isOnScreen() {
            return sx >= 0 && sx < GAME_W && sy >= 0 && sy < GAME_H;
        }
    }

    public static class MartialSlot {
        public int slot, formId, tier;
        /**
         * A value of -1 means no element; isCombination tests elem2 against it.
         */
        public int elem1 = -1, elem2 = -1;
        public boolean buff;
        public String name = "";

        public static MartialSlot empty(int slot) {
            MartialSlot m = new MartialSlot();
            m.slot = slot;
            return m;
        }

        /** Kanji for elements 0 to 3: thunder, fire, metal, water. */
        public static String elemKanji(int elem) {
            switch (elem) {
                case 0: return "雷";
                case 1: return "火";
                case 2: return "金";
                case 3: return "水";
                default: return "?";
            }
        }

        /**
         * A formId of 0 or below means the slot is empty, and every role check goes through this.
         */
        public boolean isAssigned() { return formId > 0; }
        public boolean isBuffRole() { return isAssigned() && buff; }
        /** Sixth-tier forms are cast by hand only. */
        public boolean isManualOnlyMa6() { return isAssigned() && tier == 6; }
        /**
         * For example, elements (0,1) give true, (1,1) give false, and (1,-1) give false because
         * elem2 is below 0.
         */
        public boolean isCombination() { return elem2 >= 0 && elem2 != elem1; }

        public String getDisplayName() {
            // Falls back to the F-key label, so slot 0 gives "F5" and slot 3 gives "F8".
            return name != null && !name.isEmpty() ? name : "F" + (5 + slot);
        }

        /**
         * Checks run in order: an unassigned slot shows its F-key, the buff role wins even over
         * tier 6, then tier 6 shows "MA6", and any other tier gives "MA" plus the tier, e.g.
         * "MA3".
         */
        public String getHudTag() {
            if (!isAssigned()) return "F" + (5 + slot);
            return isBuffRole() ? "BUFF" : isManualOnlyMa6() ? "MA6" : "MA" + tier;
        }
    }

    public static class BuffInfo {
        public String name, timeStr;
        public int type;
    }

    public static class PillStock {
        /**
         * Filled by value's Map branch, which reads each JSON value with getInt, so a non-integer
         * count fails the whole datagram.
         */
        public Map<String, Integer> counts = new HashMap<>();

        /**
         * A key the bridge never sent counts as 0, not null.
         */
        public int countForKey(String key) {
            Integer n = counts.get(key);
            return n != null ? n : 0;
        }
    }

    public static class BeltSlot {
        public int mfaceIdx, qty;
    }

    public static class BagItem {
        public int slotIdx, mfaceIdx, qty, eqX, eqY;
        public String name;

        /** Slots 0 to 14 are worn equipment; 15 to 64 are the bag body. */
        public boolean isEquippedSlot() { return slotIdx < 15; }
    }

    public static class NearbyPlayer {
        public int id, sx, sy;
        public String name = "";
    }

    /**
     * Kept in itemDefs by mfaceIdx; a later datagram with the same mfaceIdx replaces the earlier
     * definition.
     */
    public static class ItemDef {
        public int mfaceIdx, iconIdx, weight;
        /** Equipment slot the item is worn in, or -1 for items that are not gear. */
        public int equipSlot = -1;
        public boolean beltEligible;
        public String name = "", category = "";

        public boolean isEquipGear() { return equipSlot >= 0; }
        public boolean isBeltEligible() { return beltEligible; }
    }

    public static class ChatLine {
        public String channel = "", sender = "", text = "";
    }

    /**
     * Only planet 1 has a name; any other id gives text such as "Planet 7".
     */
    public static String getPlanetName(int planetId) {
        return planetId == 1 ? "Halla" : "Planet " + planetId;
    }

    private final int port;
    /**
     * Every parsed datagram is posted here, which is why the state fields need no locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps commands in call order and keeps socket sends off the main thread,
     * where Android rejects network calls.
     */
    private final Executor sender = Executors.newSingleThreadExecutor();
    /**
     * Null means stopped or never bound. receiveLoop checks it on each pass, and sendCommand drops
     * commands while it is null.
     */
    private volatile DatagramSocket socket;
    /**
     * Set from the source of each datagram that parses into a state. Until the first one arrives,
     * sendCommand has nowhere to send and does nothing.
     */
    private volatile SocketAddress gameAddress;
    private Listener listener;
    private BridgeState state = BridgeState.empty();
    private List<NearbyPlayer> players = new ArrayList<>();
    private final List<ChatLine> chatHistory = new ArrayList<>();
    private final Map<Integer, ItemDef> itemDefs = new HashMap<>();
    /**
     * -1 means no lock. A lock outlives datagrams that no longer list its mob; the lookups then
     * return null until the mob reappears or the lock changes.
     */
    private int lockedMobId = -1;
    /**
     * Starts at 320 px, the middle of the engine's 160/320/480 cycle.
     */
    private int maxSearchRangePx = 320;

    public SkybladeBridgeReceiver() {
        this(DEFAULT_PORT);
    }

    public SkybladeBridgeReceiver(int port) {
        this.port = port;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /** Binds the loopback port and starts the receiving thread. */
    public void start() {
        try {
            // The socket is created unbound so setReuseAddress can take effect before bind. If
            // binding fails, no thread starts and socket stays null, so every later sendCommand is
            // a no-op.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            socket = s;
        } catch (Exception e) {
            Log.w(TAG, "cannot bind port " + port, e);
            return;
        }
        Thread t = new Thread(this::receiveLoop, "skyblade-bridge");
        // A daemon thread, so the blocked receive never keeps the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        // Clearing the field before close means the receive call that close interrupts ends the
        // loop rather than retrying.
        DatagramSocket s = socket;
        socket = null;
        if (s != null) s.close();
    }

    private void receiveLoop() {
        // 65535 bytes is the largest UDP payload. The buffer is reused safely because each
        // datagram is copied into a String before the next receive.
        byte[] buf = new byte[65535];
        while (socket != null) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (Exception e) {
                return;  // closed by stop()
            }
            try {
                // JSON is parsed on this thread and only the parsed object crosses to the main
                // looper. A malformed datagram is logged and leaves state and gameAddress as they
                // were.
                JSONObject o = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                SocketAddress from = p.getSocketAddress();
                mainHandler.post(() -> apply(o, from));
            } catch (Exception e) {
                Log.w(TAG, "bad datagram", e);
            }
        }
    }

    /** Runs on the main looper: takes in one datagram and tells the listener. */
    private void apply(JSONObject o, SocketAddress from) {
        BridgeState next;
        try {
            // If parsing fails here, apply returns before state and gameAddress change.
            next = read(BridgeState.class, o);
            // The player list is replaced whole, and only when the key is present; a datagram
            // without "players" keeps the last list.
            if (o.has("players")) players = readList(NearbyPlayer.class, o.getJSONArray("players"));
            if (o.has("chat")) {
                // New lines are appended, then the oldest are trimmed from the front down to
                // CHAT_HISTORY_MAX.
                chatHistory.addAll(readList(ChatLine.class, o.getJSONArray("chat")));
                while (chatHistory.size() > CHAT_HISTORY_MAX) chatHistory.remove(0);
            }
            if (o.has("items")) {
                // Definitions are merged, so items sent in earlier datagrams stay known.
                for (ItemDef d : readList(ItemDef.class, o.getJSONArray("items"))) itemDefs.put(d.mfaceIdx, d);
            }
        } catch (Exception e) {
            Log.w(TAG, "bad state", e);
            return;
        }
        next.normalize();
        // Replies go to wherever the latest valid state came from.
        gameAddress = from;
        // The old value is read before the swap so the change in inGame can be detected.
        boolean wasInGame = state.inGame;
        state = next;
        // The state is still updated when no listener is set; only the callbacks are skipped.
        if (listener == null) return;
        if (wasInGame != next.inGame) listener.onInGameChanged(next.inGame);
        listener.onBridgeTick(next);
    }

    private static <T> List<T> readList(Class<T> type, JSONArray a) throws Exception {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(read(type, a.getJSONObject(i)));
        return out;
    }

    /** Fills each public field of type from the JSON key of the same name. */
    private static <T> T read(Class<T> type, JSONObject o) throws Exception {
        T obj = type.getDeclaredConstructor().newInstance();
        for (Field f : type.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || !o.has(f.getName()) || o.isNull(f.getName())) continue;
            f.set(obj, value(f.getType(), f.getGenericType(), o.get(f.getName())));
        }
        return obj;
    }

    /**
     * Rules for turning a JSON value into a field value. int and long take any Number and
     * truncate, so 3.9 becomes 3. boolean must be a JSON boolean or the cast throws and the
     * datagram is dropped. String uses valueOf, so 5 becomes "5". Arrays and Lists hold nested
     * objects, with the List element class taken from the field's generic type. Map is always
     * built as String to Integer. Any other type is read as a nested object.
     */
    private static Object value(Class<?> t, Type generic, Object v) throws Exception {
        if (t == int.class) return ((Number) v).intValue();
        if (t == long.class) return ((Number) v).longValue();
        if (t == boolean.class) return (Boolean) v;
        if (t == String.class) return String.valueOf(v);
        if (t.isArray()) {
            JSONArray a = (JSONArray) v;
            Object arr = Array.newInstance(t.getComponentType(), a.length());
            for (int i = 0; i < a.length(); i++) Array.set(arr, i, read(t.getComponentType(), a.getJSONObject(i)));
            return arr;
        }
        if (t == List.class) {
            Type el = ((ParameterizedType) generic).getActualTypeArguments()[0];
            return readList((Class<?>) el, (JSONArray) v);
        }
        if (t == Map.class) {
            JSONObject m = (JSONObject) v;
            Map<String, Integer> out = new HashMap<>();
            for (java.util.Iterator<String> it = m.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, m.getInt(k));
            }
            return out;
        }
        return read(t, (JSONObject) v);
    }

    /**
     * apply builds a new BridgeState for each datagram and does not change it afterwards, so a
     * held reference stays as it was received.
     */
    public BridgeState getState() { return state; }
    public boolean isInGame() { return state.inGame; }
    public ItemDef getItemDef(int mfaceIdx) { return itemDefs.get(mfaceIdx); }

    /** Every item definition the bridge has sent, by mfaceIdx. */
    public List<ItemDef> getItemDefs() {
        // A fresh list sorted by ascending mfaceIdx, so the mall rows keep a stable order.
        List<ItemDef> out = new ArrayList<>(itemDefs.values());
        Collections.sort(out, (a, b) -> Integer.compare(a.mfaceIdx, b.mfaceIdx));
        return out;
    }

    /**
     * A copy, so callers can iterate while later datagrams trim the history.
     */
    public List<ChatLine> getChatHistory() { return new ArrayList<>(chatHistory); }

    public ChatLine getLatestChatLine() {
        // Null until the first chat line arrives. Otherwise it is the live newest entry, not a
        // copy.
        return chatHistory.isEmpty() ? null : chatHistory.get(chatHistory.size() - 1);
    }

    // ---- targeting ----

    public int getMaxSearchRangePx() { return maxSearchRangePx; }

    /** Kept between 100 and 600 px, which holds the engine's 160/320/480 cycle. */
    public void setMaxSearchRangePx(int px) {
        // Out-of-range values are clamped, e.g. 50 becomes 100 and 700 becomes 600.
        maxSearchRangePx = Math.max(100, Math.min(600, px));
    }

    public int getLockedMobId() { return lockedMobId; }
    public void clearTarget() { lockedMobId = -1; }

    private MobInfo lockedMob() {
        // Searched by id in the latest mob list; returns null when that mob is absent from it.
        for (MobInfo m : state.mobs) if (m.id == lockedMobId) return m;
        return null;
    }

    public MobInfo getDisplayedMob() {
        return lockedMobId < 0 ? null : lockedMob();
    }

    /**
     * A lock wins when it is present and either the range check is off or it is within range; the
     * lock is not tested for being on screen. Otherwise, with fallback on, the nearest on-screen
     * mob (within range if asked) is used. Example: range 320, locked mob at 400, on-screen mobs
     * at 250 and 180 gives 180. Ties keep the first mob in list order because the comparison is
     * strict.
     */
    public MobInfo getActiveMob(boolean fallbackToNearest, boolean withinSearchRange) {
        MobInfo locked = getDisplayedMob();
        if (locked != null && (!withinSearchRange || locked.dist <= maxSearchRangePx)) return locked;
        if (!fallbackToNearest) return null;
        MobInfo best = null;
        for (MobInfo m : state.mobs) {
            if (!m.isOnScreen() || (withinSearchRange && m.dist > maxSearchRangePx)) continue;
            if (best == null || m.dist < best.dist) best = m;
        }
        return best;
    }

    /** Nearest mob to (x, y) in game coordinates within radius, or null. */
    public MobInfo findMobNear(int x, int y, int radius) {
        MobInfo best = null;
        double bestD = radius;
        for (MobInfo m : state.mobs) {
            // Euclidean distance from the point. The radius is inclusive, and <= lets a later mob
            // at equal distance replace an earlier one. Off-screen mobs count too. Example: a mob
            // at (103,104) is 5 from (100,100), so radius 5 finds it.
            double d = Math.hypot(m.sx - x, m.sy - y);
            if (d <= bestD) { best = m; bestD = d; }
        }
        return best;
    }

    /** Locks the mob near (x, y); finding none keeps the old lock. */
    public MobInfo lockMobNear(int x, int y, int radius) {
        MobInfo m = findMobNear(x, y, radius);
        if (m != null) lockedMobId = m.id;
        return m;
    }

    /** Locks the next on-screen mob by distance after the locked one, wrapping around. */
    public MobInfo cycleNextMob() {
        List<MobInfo> onScreen = new ArrayList<>();
        for (MobInfo m : state.mobs) if (m.isOnScreen()) onScreen.add(m);
        if (onScreen.isEmpty()) return null;
        Collections.sort(onScreen, (a, b) -> Integer.compare(a.dist, b.dist));
        int at = -1;
        for (int i = 0; i < onScreen.size(); i++) if (onScreen.get(i).id == lockedMobId) at = i;
        MobInfo next = onScreen.get((at + 1) % onScreen.size());
        lockedMobId = next.id;
        return next;
    }

    /**
     * Same rule as findMobNear: inclusive radius, and the later of two equally near players wins.
     */
    public NearbyPlayer findPlayerNear(int x, int y, int radius) {
        NearbyPlayer best = null;
        double bestD = radius;
        for (NearbyPlayer p : players) {
            double d = Math.hypot(p.sx - x, p.sy - y);
            if (d <= bestD) { best = p; bestD = d; }
        }
        return best;
    }

    // ---- commands ----

    /** Sends one command line to the game's bridge, as one datagram. */
    public void sendCommand(String line) {
        // Socket and address are read once, so a stop racing this call cannot null them mid-send.
        // If stop closes the socket before the queued task runs, the send throws and is only
        // logged.
        DatagramSocket s = socket;
        SocketAddress to = gameAddress;
        if (s == null || to == null) return;
        // Encoded on the calling thread; the executor receives only bytes and the target address.
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        // Off the main thread, in order.
        sender.execute(() -> {
            try {
                s.send(new DatagramPacket(data, data.length, to));
            } catch (Exception e) {
                Log.w(TAG, "send failed: " + line, e);
            }
        });
    }

    /**
     * Each wrapper builds one pipe-separated line, the command name followed by its arguments. The
     * window id is a long so a full X window id fits.
     */
    public void toggleNativeWindow(long windowId) { sendCommand("TOGGLE_WINDOW|" + windowId); }
    public void toggleMapWindow() { sendCommand("TOGGLE_MAP"); }
    public void toggleQuestWindow() { sendCommand("TOGGLE_QUEST"); }
    public void toggleGuildWindow() { sendCommand("TOGGLE_GUILD"); }
    public void useBeltSlotDirect(int beltIdx) { sendCommand("USE_BELT|" + beltIdx); }
    public void moveBeltToBag(int beltIdx) { sendCommand("BELT_TO_BAG|" + beltIdx); }
    public void moveBagToBelt(int bagSlot, int beltIdx) { sendCommand("BAG_TO_BELT|" + bagSlot + "|" + beltIdx); }
    public void useBagSlot(int bagSlot) { sendCommand("USE_BAG|" + bagSlot); }
    public void mergeBagSlot(int bagSlot) { sendCommand("MERGE_BAG|" + bagSlot); }
    public void deleteBagSlot(int bagSlot) { sendCommand("DELETE_BAG|" + bagSlot); }
    public void splitBagSlot(int bagSlot, int qty) { sendCommand("SPLIT_BAG|" + bagSlot + "|" + qty); }
    public void sendChat(String text) { sendCommand("CHAT|" + text); }
    public void useInventoryPill(String key) { sendCommand("USE_PILL|" + key); }
    /**
     * Sends both percentages in a single command.
     */
    public void setNativeAutoPotThresholds(int hpPct, int mpPct) { sendCommand("SET_AUTOPOT|" + hpPct + "|" + mpPct); }
}
