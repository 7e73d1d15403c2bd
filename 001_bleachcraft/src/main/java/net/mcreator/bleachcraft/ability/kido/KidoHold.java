package net.mcreator.bleachcraft.ability.kido;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Charge-and-release hold for Kido hotbar slots: pressing a slot begins the held
 * incantation and releasing it casts.
 *
 * <p>{@link #begin} stamps a {@code serial}; the watcher only continues while the
 * currently held entry has the same serial, so a stale watcher from an earlier
 * hold never acts on a newer one.</p>
 */
public final class KidoHold {
    private KidoHold() {
    }

    /** An in-progress held incantation. */
    public record Held(String spell, int slot, long startTick, long serial) {
    }

    /** Safety cap on one hold in ticks; the hold is released once it is reached. */
    public static final int MAX_TICKS = 200;

    /** Watcher poll period in ticks. */
    private static final int WATCH_EVERY = 2;

    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    public static Held get(ServerPlayer p) {
        return p == null ? null : HELD.get(p.getUUID());
    }

    /** Start a held incantation for {@code spell} seated in {@code slot}. */
    public static Held begin(ServerPlayer p, String spell, int slot) {
        long now = p.level().getGameTime();
        // The serial mixes the start tick and slot so a new hold on another tick or slot differs
        // from the stale one; the watcher compares serials, not records.
        Held held = new Held(spell, slot, now, now * 31L + slot);
        // Replaces any earlier hold for the player; its watcher stops on the next poll because the
        // serial no longer matches.
        HELD.put(p.getUUID(), held);
        // Charge-moment cue: everyone tracking the caster watches the shape form.
        KidoCues.charge(p, spell);
        watch(p, held);
        return held;
    }

    /** Take the held spell for release (clears state so the watcher ends). */
    public static Held take(ServerPlayer p) {
        return p == null ? null : HELD.remove(p.getUUID());
    }

    /** Cancel a still-held incantation without casting. */
    public static Held cancel(ServerPlayer p) {
        Held h = take(p);
        if (h != null) {
            // Drop the charged shape on observers too.
            KidoCues.cancel(p, h.spell());
        }
        return h;
    }

    private static void watch(ServerPlayer p, Held held) {
        if (!(p.level() instanceof ServerLevel sl)) return;
        KendoScheduler.runLater(sl, WATCH_EVERY, () -> {
            Held cur = HELD.get(p.getUUID());
            // A taken, cancelled or replaced hold ends this watcher without acting.
            if (cur == null || cur.serial() != held.serial()) return;
            // A dead, removed or dimension-changed player cannot keep holding, so the hold is
            // cancelled rather than cast.
            if (!p.isAlive() || p.isRemoved() || p.level() != sl) {
                ShinigamiKidoAbilityDispatcher.cancelHold(p);
                return;
            }
            if (!ShinigamiKidoAbilityDispatcher.canKeepHolding(p)) {
                // Holding is no longer allowed: cancel without casting.
                ShinigamiKidoAbilityDispatcher.cancelHold(p);
                return;
            }
            // Compared against the start tick, so the cap fires on the first poll at or after 200
            // ticks; with a 2-tick poll that is at most one poll late.
            if (sl.getGameTime() - held.startTick() >= MAX_TICKS) {
                // Hold safety net: release by time.
                ShinigamiKidoAbilityDispatcher.onClientReleaseHotbarSlot(p, held.slot, false);
                return;
            }
            // Reschedules itself; the chain ends only through one of the returns above.
            watch(p, held);
        });
    }
}
