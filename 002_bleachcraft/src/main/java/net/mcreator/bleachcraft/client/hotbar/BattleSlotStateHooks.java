package net.mcreator.bleachcraft.client.hotbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.LocalPlayer;

/**
 * Per-slot states that other systems publish for the battle hotbar, so the
 * circle does not need to import those systems.
 *
 * <p>States are either pushed with an expiry time or supplied on demand by
 * registered providers.</p>
 */
public final class BattleSlotStateHooks {
	/** The absolute slot keys a state can be published for. */
	public static final int ROW_1 = 0, SPECIAL = 5, WEAPON = 6, PORTAL = 7, OFFHAND = 8, ROW_6 = 9, RAIL_R = 12;
	/**
	 * Keys run from 0 to 16. push, clear and collect ignore anything outside that range.
	 */
	public static final int KEY_COUNT = 17;

	/** The slot key for an entry index: indices below 5 map directly, the rest start at ROW_6. */
	public static int rowKey(int entryIndex) {
		// Example: entries 0–4 map to keys 0–4, and entry 5 maps to 9. Entry 13 and higher gives
		// key 17 or more, which is ignored.
		return entryIndex < 5 ? ROW_1 + entryIndex : ROW_6 + (entryIndex - 5);
	}

	@FunctionalInterface
	public interface Provider {
		void collect(LocalPlayer player, int slotKey, List<CircleSlotStates.State> out);
	}

	private record Pushed(CircleSlotStates.State state, long until) {
	}

	/**
	 * Copy-on-write lets register run while collect is iterating.
	 */
	private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
	/** Pushed states, indexed by absolute slot key. */
	@SuppressWarnings("unchecked")
	private static final List<Pushed>[] PUSHED = new List[KEY_COUNT];

	static {
		for (int i = 0; i < PUSHED.length; i++) PUSHED[i] = new ArrayList<>(1);
	}

	private BattleSlotStateHooks() {
	}

	public static void register(Provider provider) {
		if (provider != null) PROVIDERS.add(provider);
	}

	/** Publish a state for a slot until an absolute time; a new push of the same
	 * kind replaces the old one. */
	public static synchronized void push(int slotKey, CircleSlotStates.State state, long untilMillis) {
		// Out-of-range keys and null states are dropped silently.
		if (slotKey < 0 || slotKey >= KEY_COUNT || state == null) return;
		// Each slot holds at most one pushed state per kind.
		PUSHED[slotKey].removeIf(p -> p.state().kind() == state.kind());
		PUSHED[slotKey].add(new Pushed(state, untilMillis));
	}

	/** Remove pushed states of one kind from a slot early. */
	public static synchronized void clear(int slotKey, CircleSlotStates.Kind kind) {
		if (slotKey < 0 || slotKey >= KEY_COUNT) return;
		PUSHED[slotKey].removeIf(p -> p.state().kind() == kind);
	}

	/** Remove every pushed state. */
	public static synchronized void clearAll() {
		for (List<Pushed> s : PUSHED) s.clear();
	}

	/** Collect the states for one key: drops expired pushed states, adds the
	 * live ones, then lets every registered provider add its own. */
	static synchronized void collect(LocalPlayer player, int slotKey, long now, List<CircleSlotStates.State> out) {
		if (slotKey < 0 || slotKey >= KEY_COUNT) return;
		// A state expires only once now is past until, so it is still shown at exactly until.
		// Expired states are removed here, not on push.
		PUSHED[slotKey].removeIf(p -> now > p.until());
		for (Pushed p : PUSHED[slotKey]) out.add(p.state());
		// Providers run inside the class lock, after the pushed states.
		for (Provider provider : PROVIDERS) provider.collect(player, slotKey, out);
	}
}
