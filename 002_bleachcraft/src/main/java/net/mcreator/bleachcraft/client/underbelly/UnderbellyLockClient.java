/*
 * Keeps the server's hotbar key locks and the local player's recast windows in static state and
 * reports both as slot states through a hook registered once when the class loads. accept and
 * onCue write that state and collect reads it per slot key. All three are synchronized on the
 * class. accept and onCue first call sync, which drops everything when the client level changes,
 * and collect ignores players outside the level last synced.
 */
package net.mcreator.bleachcraft.client.underbelly;

import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.client.hotbar.BattleSlotStateHooks;
import net.mcreator.bleachcraft.client.hotbar.CircleSlotStates;
import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.mcreator.bleachcraft.network.UnderbellyLockPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

/**
 * Receives the server's epithet slot locks and recast cues and reports them as battle-slot
 * states for the hotbar.
 */
public final class UnderbellyLockClient {
    /**
     * Covers the slot keys 0 to 16 that UnderbellyHudMath.slotKey can return; slot 14 maps to 12 +
     * 4 = 16.
     */
    private static final int KEYS = 17;
    /**
     * Millisecond time each key became locked, read only while the matching LOCKED flag is set.
     */
    private static final long[] LOCKED_AT = new long[KEYS];
    private static final boolean[] LOCKED = new boolean[KEYS];
    /**
     * Long.MIN_VALUE means no deadline, so collect shows no lock state.
     */
    private static long endMillis = Long.MIN_VALUE;
    private static final UnderbellyRailWindows WINDOWS = new UnderbellyRailWindows();
    private static net.minecraft.client.multiplayer.ClientLevel world;

    private UnderbellyLockClient() {}

    static {
        BattleSlotStateHooks.register(UnderbellyLockClient::collect);
    }

    public static synchronized void accept(UnderbellyLockPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        sync(level);
        long now = Util.getMillis();
        // An empty slot list or no level ends the lock now; min keeps a deadline that has already
        // passed from moving forward. The flags stay set, so collect can show the 300 ms release.
        if (payload.slots().isEmpty() || level == null) {
            endMillis = Math.min(endMillis, now);
            return;
        }
        boolean standing = now < endMillis;
        boolean[] next = new boolean[KEYS];
        for (int slot : payload.slots()) {
            int key = UnderbellyHudMath.slotKey(slot);
            if (key >= 0 && key < KEYS) {
                next[key] = true;
            }
        }
        for (int k = 0; k < KEYS; k++) {
            // The start time is restamped only for a key that is newly locked or locked after the
            // previous deadline ran out, so a key locked in two overlapping packets keeps its
            // first stamp.
            if (next[k] && (!standing || !LOCKED[k])) {
                LOCKED_AT[k] = now;
            }
            LOCKED[k] = next[k];
        }
        // Convert the packet's game-tick end into a local millisecond deadline.
        endMillis = now + Math.max(0L, payload.until() - level.getGameTime()) * 50L;
    }

    public static synchronized void onCue(UnderbellyCuePayload cue) {
        Minecraft mc = Minecraft.getInstance();
        sync(mc.level);
        if (mc.player == null || cue == null || cue.casterId() != mc.player.getId()) {
            return;
        }
        WINDOWS.cue(cue.move(), cue.kind(), cue.colour(), cue.gameTime(), cue.seed(),
                cue.value(0, 0f));
    }

    /**
     * A null level also differs from a stored level, so leaving a world resets locks, deadline and
     * windows.
     */
    private static void sync(net.minecraft.client.multiplayer.ClientLevel level) {
        if (level == world) return;
        world = level;
        Arrays.fill(LOCKED, false);
        endMillis = Long.MIN_VALUE;
        WINDOWS.clear();
    }

    private static synchronized void collect(LocalPlayer player, int slotKey,
                                             List<CircleSlotStates.State> out) {
        if (player == null || slotKey < 0 || slotKey >= KEYS || player.level() != world) {
            return;
        }
        long now = Util.getMillis();
        if (LOCKED[slotKey] && endMillis != Long.MIN_VALUE) {
            long ended = now - endMillis;
            // Before the deadline, the last field is -1; for 300 ms after it, that field carries
            // the elapsed milliseconds, e.g. 120, and then the state stops.
            if (ended < 0) {
                out.add(new CircleSlotStates.State(CircleSlotStates.Kind.EPITHET_LOCKED,
                        LOCKED_AT[slotKey], 1, 0, 0, -1));
            } else if (ended < 300) {
                out.add(new CircleSlotStates.State(CircleSlotStates.Kind.EPITHET_LOCKED,
                        LOCKED_AT[slotKey], 1, 0, 0, ended));
            }
        }
        // Keys 12 to 16 come from slots 10 to 14 and map to windows 0 to 4.
        int rail = slotKey - 12;   // rail slots start at key 12
        if (rail >= 0 && rail < 5 && world != null) {
            UnderbellyRailWindows.Window w = WINDOWS.window(rail, world.getGameTime());
            if (w != null) {
                out.add(new CircleSlotStates.State(CircleSlotStates.Kind.RECAST,
                        now, w.fraction(), w.uses(), w.max(), -1));
            }
        }
    }
}
