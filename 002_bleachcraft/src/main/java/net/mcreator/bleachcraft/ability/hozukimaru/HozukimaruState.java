/*
 * Keeps each Hozukimaru wielder's Snapshot in two static concurrent maps, one the server writes
 * through put and clear and one the client fills through applyClient. get picks the map by the
 * entity's level side, so form, split and crest read the right copy on either side. Snapshots are
 * immutable records: a change means building a new one with withForm or withCrest and putting it
 * back.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Each Hozukimaru wielder's form (whole spear or split) and Bankai crest, from 0 to 1. The server
 * keeps it by UUID; clients mirror what the state payload tells them, by entity id. An entity with
 * no entry is a whole spear with no crest.
 */
public final class HozukimaruState {
	public enum Form {
		SPEAR, SPLIT
	}

	public record Snapshot(Form form, float crest) {
		/**
		 * Equal to the state of an entity with no entry, which lets applyClient drop such entries.
		 */
		public static final Snapshot NONE = new Snapshot(Form.SPEAR, 0.0F);

		public Snapshot withForm(Form next) {
			return new Snapshot(next, crest);
		}

		public Snapshot withCrest(float next) {
			return new Snapshot(form, next);
		}
	}

	private static final Map<UUID, Snapshot> SERVER = new ConcurrentHashMap<>();
	/**
	 * Keyed by the entity's numeric id, the identifier a client looks entities up by, rather than
	 * its UUID.
	 */
	private static final Map<Integer, Snapshot> CLIENT = new ConcurrentHashMap<>();

	private HozukimaruState() {
	}

	/** The entity's state on its own side: the server's record, or a client's mirror. */
	public static Snapshot get(LivingEntity entity) {
		if (entity == null)
			return Snapshot.NONE;
		Snapshot snapshot = entity.level().isClientSide() ? CLIENT.get(entity.getId()) : SERVER.get(entity.getUUID());
		return snapshot == null ? Snapshot.NONE : snapshot;
	}

	public static void put(LivingEntity entity, Snapshot snapshot) {
		// Client-side calls do nothing, so a client's mirror only changes through applyClient. A
		// null snapshot is stored as NONE, which still leaves an entry, so anyServer stays true
		// until clear removes it.
		if (entity != null && !entity.level().isClientSide())
			SERVER.put(entity.getUUID(), snapshot == null ? Snapshot.NONE : snapshot);
	}

	public static void clear(UUID id) {
		if (id != null)
			SERVER.remove(id);
	}

	public static Form form(LivingEntity entity) {
		return get(entity).form();
	}

	public static boolean split(LivingEntity entity) {
		return form(entity) == Form.SPLIT;
	}

	public static float crest(LivingEntity entity) {
		return get(entity).crest();
	}

	/** True while the server holds any wielder's state. */
	public static boolean anyServer() {
		return !SERVER.isEmpty();
	}

	public static Set<UUID> serverIds() {
		// Set.copyOf gives an immutable copy, so callers can iterate it while the map keeps
		// changing.
		return Set.copyOf(SERVER.keySet());
	}

	public static void applyClient(int entityId, Snapshot snapshot) {
		// Absence already reads as NONE, so removing instead of storing gives the same answer from
		// get and keeps the map small.
		if (snapshot == null || snapshot.equals(Snapshot.NONE))
			CLIENT.remove(entityId);
		else
			CLIENT.put(entityId, snapshot);
	}

	public static void clearClient() {
		CLIENT.clear();
	}
}
