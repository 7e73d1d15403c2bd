package net.mcreator.bleachcraft.client.hotbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.LocalPlayer;

/**
 * Registration point for runtime rail-button visuals.
 * <p>
 * Two sources feed the per-slot {@link CircleSlotStates}:
 * <ul>
 * <li><b>Push state</b> — timed visuals pushed for a slot that expire at a
 * given time.</li>
 * <li><b>Providers</b> — registered callbacks asked for the states of a slot
 * each time the slot is collected.</li>
 * </ul>
 */
public final class BattleSlotStateHooks {

    /** Rail slot indices usable as hook keys. */
    public static final int ROW_1 = 0;
    public static final int SPECIAL = 5;
    public static final int WEAPON = 6;
    public static final int PORTAL = 7;
    public static final int OFFHAND = 8;
    public static final int RAIL_R = 12;
    /**
     * Length of the push table; push, clear and collect ignore keys outside 0 to KEY_COUNT - 1.
     */
    public static final int KEY_COUNT = 17;

    @FunctionalInterface
    public interface Provider {
        /**
         * Appends the states for {@code slotKey} to {@code out}.
         */
        void collect(LocalPlayer player, int slotKey, List<CircleSlotStates.State> out);
    }

    private record Pushed(CircleSlotStates.State state, long until) {
    }

    /**
     * Copy-on-write so registration from another thread does not break a collect loop in progress.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private static final List<Pushed>[] PUSHED = new List[KEY_COUNT];

    static {
        for (int i = 0; i < PUSHED.length; i++) PUSHED[i] = new ArrayList<>(1);
    }

    private BattleSlotStateHooks() {
    }

    /**
     * Adds a provider; later registrations are consulted after earlier ones.
     */
    public static void register(Provider provider) {
        if (provider != null) PROVIDERS.add(provider);
    }

    /**
     * Pushes a timed state for {@code slotKey}, replacing any earlier push
     * of the same {@link CircleSlotStates.Kind}.
     */
    public static synchronized void push(int slotKey, CircleSlotStates.State state, long untilMillis) {
        if (slotKey < 0 || slotKey >= KEY_COUNT || state == null) return;
        // At most one push per kind per slot is kept.
        PUSHED[slotKey].removeIf(p -> p.state().kind() == state.kind());
        PUSHED[slotKey].add(new Pushed(state, untilMillis));
    }

    /**
     * Clears a pushed state of {@code kind} before it times out.
     */
    public static synchronized void clear(int slotKey, CircleSlotStates.Kind kind) {
        if (slotKey < 0 || slotKey >= KEY_COUNT) return;
        PUSHED[slotKey].removeIf(p -> p.state().kind() == kind);
    }

    public static synchronized void clearAll() {
        for (List<Pushed> list : PUSHED) {
            list.clear();
        }
    }

    /** Drops expired pushes, then gathers the pushed and provider states of the slot. */
    synchronized static void collect(LocalPlayer player, int slotKey, long now,
                                     List<CircleSlotStates.State> out) {
        if (slotKey < 0 || slotKey >= KEY_COUNT) return;
        // A push stays visible up to and including its until time.
        PUSHED[slotKey].removeIf(p -> now > p.until());
        for (Pushed pushed : PUSHED[slotKey]) out.add(pushed.state());
        // Pushed states come before provider states in the output.
        for (Provider provider : PROVIDERS) {
            provider.collect(player, slotKey, out);
        }
    }
}
