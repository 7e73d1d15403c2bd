/*
 * Holds the client's damage feedback as static state fed by two packet handlers: a list of
 * floating damage numbers, one mutable active-target record, and dummy stats keyed by entity id.
 * Expiry is lazy. cleanup runs on each damage packet and on the floating and active-target
 * getters, pruning by wall-clock milliseconds or by level game ticks. clear resets all three
 * stores.
 */
package net.mcreator.bleachcraft.client.render.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.combat.DamageDisplayType;
import net.mcreator.bleachcraft.network.DamageDummyStatsS2CPayload;
import net.mcreator.bleachcraft.network.DamageFeedbackS2CPayload;
import net.minecraft.client.Minecraft;

/**
 * Client-side feedback state for damage presentation.
 *
 * <p>Floating numbers use millisecond lifetime; the active-target HUD uses level-tick
 * expiry.</p>
 */
public final class DamageFeedbackClientState {
	private DamageFeedbackClientState() {
	}

	public static void onDamagePacket(DamageFeedbackS2CPayload payload) {
		long nowMs = System.currentTimeMillis();
		long nowTick = currentGameTick();
		// Counts recent entries on the same target, so hits that land within 100 ms get rising
		// indexes; with two such entries already present, the new one gets index 2.
		int sequence = 0;
		for (FloatingEntry existing : FLOATING) {
			if (existing.targetEntityId == payload.targetEntityId()
					&& nowMs - existing.bornMs < SEQUENCE_WINDOW_MS) {
				sequence++;
			}
		}
		// Entries are appended in arrival order, so removing index 0 drops the oldest until there
		// is room under the 20-entry cap.
		while (FLOATING.size() >= MAX_FLOATING) {
			FLOATING.remove(0);
		}
		FLOATING.add(new FloatingEntry(
				payload.targetEntityId(),
				Math.max(0F, payload.damage()),
				DamageDisplayType.fromId(payload.displayTypeId()),
				payload.critical(),
				nowMs,
				sequence));

		// The running total restarts when the target changes or when more than 50 ticks have
		// passed since the last hit; otherwise it keeps adding up.
		boolean targetChanged = ACTIVE_TARGET.entityId != payload.targetEntityId();
		boolean expired = nowTick - ACTIVE_TARGET.lastDamageTick > 50L;
		if (targetChanged || expired) {
			ACTIVE_TARGET.totalDamage = 0F;
		}
		ACTIVE_TARGET.entityId = payload.targetEntityId();
		ACTIVE_TARGET.name = payload.targetName();
		ACTIVE_TARGET.hp = payload.targetHp();
		// maxHp is floored at 1, so it is never zero or negative.
		ACTIVE_TARGET.maxHp = Math.max(1F, payload.targetMaxHp());
		ACTIVE_TARGET.lastDamageTick = nowTick;
		// The HUD record expires 45 ticks after the latest hit.
		ACTIVE_TARGET.expireTick = nowTick + ACTIVE_TARGET_TTL_TICKS;
		ACTIVE_TARGET.totalDamage += Math.max(0F, payload.damage());
		ACTIVE_TARGET.dummy = payload.targetDummy();
		cleanup();
	}

	public static void onDummyStatsPacket(DamageDummyStatsS2CPayload payload) {
		// One record per dummy id, reused and fully overwritten; both lists are copied from the
		// payload.
		DummyStats stats = DUMMY_STATS.computeIfAbsent(payload.dummyEntityId(), k -> new DummyStats());
		stats.entityId = payload.dummyEntityId();
		stats.totalDamage = payload.totalDamage();
		stats.dps = payload.dps();
		stats.breakdown = new ArrayList<>(payload.breakdown());
		stats.leaderboard = new ArrayList<>(payload.leaderboard());
		stats.updatedAtMs = System.currentTimeMillis();
	}

	public static List<FloatingEntry> getFloatingEntries() {
		cleanup();
		// Returns a copy, so callers can iterate while the list keeps changing.
		return new ArrayList<>(FLOATING);
	}

	public static ActiveTarget getActiveTarget() {
		cleanup();
		// Returns the shared mutable record; an entityId of -1 means there is no target.
		return ACTIVE_TARGET;
	}

	public static DummyStats getDummyStats(int entityId) {
		DummyStats stats = DUMMY_STATS.get(entityId);
		if (stats == null) {
			return null;
		}
		// Checks expiry for this one entry only, without running the full cleanup.
		if (System.currentTimeMillis() - stats.updatedAtMs > DUMMY_STATS_LIFETIME_MS) {
			DUMMY_STATS.remove(entityId);
			return null;
		}
		return stats;
	}

	public static void clear() {
		FLOATING.clear();
		DUMMY_STATS.clear();
		// Restores the same defaults as the ActiveTarget field initialisers.
		ACTIVE_TARGET.entityId = -1;
		ACTIVE_TARGET.name = "";
		ACTIVE_TARGET.hp = 0F;
		ACTIVE_TARGET.maxHp = 1F;
		ACTIVE_TARGET.expireTick = 0;
		ACTIVE_TARGET.totalDamage = 0F;
		ACTIVE_TARGET.lastDamageTick = 0;
		ACTIVE_TARGET.dummy = false;
	}

	private static long currentGameTick() {
		Minecraft mc = Minecraft.getInstance();
		// Falls back to 0 when there is no level loaded.
		return mc != null && mc.level != null ? mc.level.getGameTime() : 0L;
	}

	private static void cleanup() {
		long now = System.currentTimeMillis();
		FLOATING.removeIf(f -> now - f.bornMs > FLOAT_LIFETIME_MS);
		long nowTick = currentGameTick();
		// Only entityId is reset; the other fields keep their last values until the next damage
		// packet.
		if (ACTIVE_TARGET.entityId != -1 && nowTick > ACTIVE_TARGET.expireTick) {
			ACTIVE_TARGET.entityId = -1;
		}
		DUMMY_STATS.entrySet().removeIf(e -> now - e.getValue().updatedAtMs > DUMMY_STATS_LIFETIME_MS);
	}

	public static final class FloatingEntry {
		public final int targetEntityId;
		public final float damage;
		public final DamageDisplayType type;
		public final boolean critical;
		public final long bornMs;
		public final int sequenceIndex;

		private FloatingEntry(int targetEntityId, float damage, DamageDisplayType type, boolean critical, long bornMs, int sequenceIndex) {
			this.targetEntityId = targetEntityId;
			this.damage = damage;
			this.type = type;
			this.critical = critical;
			this.bornMs = bornMs;
			this.sequenceIndex = sequenceIndex;
		}
	}

	public static final class ActiveTarget {
		public int entityId = -1;
		public String name = "";
		public float hp = 0F;
		public float maxHp = 1F;
		public long expireTick = 0L;
		public float totalDamage = 0F;
		public long lastDamageTick = 0L;
		public boolean dummy = false;
	}

	public static final class DummyStats {
		public int entityId;
		public float totalDamage;
		public float dps;
		public List<DamageDummyStatsS2CPayload.BreakdownEntry> breakdown = new ArrayList<>();
		public List<DamageDummyStatsS2CPayload.LeaderboardEntry> leaderboard = new ArrayList<>();
		public long updatedAtMs;
	}

	/**
	 * Floating and dummy lifetimes are in wall-clock milliseconds, the active-target TTL is in
	 * game ticks.
	 */
	private static final long FLOAT_LIFETIME_MS = 1500L;
	private static final long DUMMY_STATS_LIFETIME_MS = 2500L;
	private static final long ACTIVE_TARGET_TTL_TICKS = 45L;
	private static final int MAX_FLOATING = 20;
	private static final long SEQUENCE_WINDOW_MS = 100L;

	private static final List<FloatingEntry> FLOATING = new ArrayList<>();
	private static final ActiveTarget ACTIVE_TARGET = new ActiveTarget();
	private static final Map<Integer, DummyStats> DUMMY_STATS = new HashMap<>();
}
