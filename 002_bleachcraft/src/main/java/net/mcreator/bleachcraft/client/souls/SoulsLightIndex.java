package net.mcreator.bleachcraft.client.souls;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;

/**
 * Per-level index of Souls pickups for the mote light provider, so lights iterate an id-sorted
 * snapshot instead of scanning every client entity. The index is updated from entity lookup changes
 * and the snapshot is rebuilt only after a change.
 */
public final class SoulsLightIndex {
	/** Implemented by {@link net.minecraft.client.multiplayer.ClientLevel} by mixin. */
	public interface Owner {
		/** The level's index, created when {@code create} is true; otherwise only an existing one, or null. */
		@Nullable
		SoulsLightIndex bleachcraft$soulsLightIndex(boolean create);
	}

	record Entry(int id, SoulsPickupEntity pickup) {
	}

	// Live pickups by entity id.
	private final TreeMap<Integer, SoulsPickupEntity> pickups = new TreeMap<>();
	private List<Entry> snapshot = List.of();
	private boolean dirty;

	/** Called when a client level's entity lookup adds or removes an entity. */
	public static void onLookupChanged(EntityAccess changed) {
		if (!(changed instanceof Entity entity) || !(entity.level() instanceof ClientLevel level))
			return;
		int id = entity.getId();
		// Re-reads the lookup for this id rather than trusting which change was notified.
		var current = level.getEntity(id);
		var owner = (Owner) level;
		// An index is created only when a pickup appears, so removals on a level without one do
		// nothing.
		var index = owner.bleachcraft$soulsLightIndex(current instanceof SoulsPickupEntity);
		if (index != null)
			index.reconcile(id, current);
	}

	/**
	 * Runs {@code action} for each indexed pickup that is not removed and is still the level's entity
	 * for its id.
	 */
	public static void forEach(ClientLevel level, Consumer<SoulsPickupEntity> action) {
		var index = ((Owner) level).bleachcraft$soulsLightIndex(false);
		if (index != null)
			index.forEach(level::getEntity, action);
	}

	/** Applies the current entity for one id; does nothing if the indexed pickup is unchanged. */
	void reconcile(int id, @Nullable Entity current) {
		SoulsPickupEntity pickup = current instanceof SoulsPickupEntity pick ? pick : null;
		// This is an identity check: the same object leaves the snapshot untouched.
		if (pickups.get(id) == pickup)
			return;
		if (pickup == null)
			pickups.remove(id);
		else
			pickups.put(id, pickup);
		// The stale snapshot is dropped at once and rebuilt lazily on the next read.
		snapshot = List.of();
		dirty = true;
	}

	/** The id-sorted snapshot, rebuilt only after a change. */
	List<Entry> snapshot() {
		if (dirty) {
			var next = new ArrayList<Entry>(pickups.size());
			// TreeMap iterates in ascending id order, which gives the sorted snapshot.
			pickups.forEach((id, pickup) -> next.add(new Entry(id, pickup)));
			snapshot = List.copyOf(next);
			dirty = false;
		}
		return snapshot;
	}

	/** {@link #forEach(ClientLevel, Consumer)}'s core, taking the id lookup as a function. */
	void forEach(IntFunction<Entity> current, Consumer<SoulsPickupEntity> action) {
		for (var entry : snapshot()) {
			var pickup = entry.pickup();
			// Entries whose pickup was removed, or whose id now maps to a different entity, are
			// skipped.
			if (!pickup.isRemoved() && current.apply(entry.id()) == pickup)
				action.accept(pickup);
		}
	}
}
