/*
 * Runs a per-player wave scheduler keyed by UUID. `tick` records the current game tick and, once
 * each wave interval runs out, counts the living entities tagged with that player's UUID within
 * `SCAN` blocks, then spawns up to `PER_WAVE` more until the time-based cap is reached. Each spawn
 * is tagged with `OWNER` so later scans and `stop` can find it. `hold` refreshes the tick without
 * spawning. `afterSync` must run after those in the same game tick, and it ends the trial when
 * neither ran. `stop` clears all three maps and discards owned living entities in every level.
 */
package net.mcreator.bleachcraft.ability.hollow.vastoevolution;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.story.hollow.HollowPreySpawner;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Spawns periodic waves of hostiles owned by a player during the Vasto Lorde trial
 * and discards the still-owned ones when the trial stops.
 */
public final class VastoTrialWaves {

	/**
	 * 160 game ticks, which is eight seconds at 20 ticks per second.
	 */
	static final long WAVE_TICKS = 8L * 20L;
	static final int PER_WAVE = 2;
	/**
	 * Both thresholds are compared against the `seconds` argument: stage two starts at 50 and
	 * stage three at 110.
	 */
	static final int STAGE_TWO = 2 * 25;
	static final int STAGE_THREE = 4 * 25 + 10;
	static final int VASTO_ALIVE = 2;
	static final float SHINIGAMI_HEALTH = 260f;
	static final float SHINIGAMI_HITS = 3f;
	static final float LIEUTENANT_HEALTH = 450f;
	static final float LIEUTENANT_HITS = 4f;
	static final float LIEUTENANT_ARMOR = 12f;

	public static final String OWNER = "bc_vasto_trial_owner";

	private static final double SCAN = 96.0;
	/**
	 * Only players in this set are refreshed by `hold`, checked by `afterSync` and swept by
	 * `stop`.
	 */
	private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
	private static final Map<UUID, Long> NEXT_WAVE = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_TICK = new ConcurrentHashMap<>();

	private VastoTrialWaves() {
	}

	/** Records this tick and, once the wave timer runs out, spawns a wave up to the current cap. */
	static void tick(ServerPlayer player, int seconds) {
		if (!(player.level() instanceof ServerLevel level) || !player.isAlive()) return;
		UUID id = player.getUUID();
		ACTIVE.add(id);
		long now = level.getGameTime();
		LAST_TICK.put(id, now);
		Long next = NEXT_WAVE.get(id);
		// Waits while the deadline is still ahead. A deadline more than one interval away is
		// treated as stale and replaced: with next = 1000 and now = 800 the gap is 200 > 160, so a
		// wave spawns at once.
		if (next != null && now < next && next - now <= WAVE_TICKS) return;
		NEXT_WAVE.put(id, now + WAVE_TICKS);

		int alive = 0;
		int vastos = 0;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(SCAN), e -> e.isAlive() && owned(e, id))) {
			alive++;
			if (isVasto(e)) vastos++;
		}
		// Zero or negative when owned mobs already meet the cap, so nothing spawns. At 60 seconds
		// the cap is 4, so with 3 alive room is 1.
		int room = Math.min(PER_WAVE, cap(seconds) - alive);
		RandomSource random = level.getRandom();
		for (int i = 0; i < room; i++) {
			// The Vasto check is re-evaluated per spawn because `vastos` grows below. With one
			// Vasto alive, a first Vasto spawn blocks a second in the same wave.
			String kind = pick(seconds, random, vastos < VASTO_ALIVE);
			Entity spawned = null;
			// Four attempts at most; a kind that fails all four is skipped for this wave without
			// retrying another kind.
			for (int attempt = 0; attempt < 4 && spawned == null; attempt++)
				spawned = HollowPreySpawner.spawn(level, player, kind);
			if (spawned == null) continue;
			spawned.getPersistentData().putString(OWNER, id.toString());
			if (spawned instanceof HumanNpcEntity npc) {
				boolean lieutenant = kind.endsWith("lieutenant");
				npc.scaleForOrder(lieutenant ? LIEUTENANT_HEALTH : SHINIGAMI_HEALTH,
						lieutenant ? LIEUTENANT_HITS : SHINIGAMI_HITS);
				if (lieutenant) npc.armorForOrder(LIEUTENANT_ARMOR);
				npc.huntDown(player);
			} else if (spawned instanceof Mob mob) {
				mob.setTarget(player);
				mob.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1.0);
			}
			if (kind.equals("vasto")) vastos++;
		}
	}

	static int cap(int seconds) {
		// For example, 30 seconds gives 3, 50 gives 4 and 110 gives 5.
		return seconds < STAGE_TWO ? 3 : seconds < STAGE_THREE ? 4 : 5;
	}

	/** Chooses what to spawn; Vastos join in the second stage and lieutenants in the third. */
	static String pick(int seconds, RandomSource random, boolean vastoRoom) {
		// First stage odds are 40/35/25 shinigami/adjuchas/elite. Second stage is 25 Vasto, 35
		// shinigami, 25 adjuchas, 15 elite, with blocked Vasto rolls falling to shinigami. Third
		// stage is 35 Vasto, 15 lieutenant, 25 shinigami, 15 elite, 10 adjuchas, with blocked
		// Vasto rolls becoming lieutenants.
		int roll = random.nextInt(100);
		if (seconds < STAGE_TWO) return roll < 40 ? "shinigami" : roll < 75 ? "adjuchas" : "elite_adjuchas";
		if (seconds < STAGE_THREE) {
			if (roll < 25 && vastoRoom) return "vasto";
			return roll < 60 ? "shinigami" : roll < 85 ? "adjuchas" : "elite_adjuchas";
		}
		if (roll < 35 && vastoRoom) return "vasto";
		if (roll < 50) return "shinigami:lieutenant";
		return roll < 75 ? "shinigami" : roll < 90 ? "elite_adjuchas" : "adjuchas";
	}

	/** Keeps an active trial alive for the current game tick. */
	static void hold(ServerPlayer player) {
		if (ACTIVE.contains(player.getUUID())) LAST_TICK.put(player.getUUID(), player.level().getGameTime());
	}

	/** Stops an active trial that was neither ticked nor held during the current game tick. */
	static void afterSync(ServerPlayer player) {
		if (!ACTIVE.contains(player.getUUID())) return;
		Long last = LAST_TICK.get(player.getUUID());
		// A missing sample or one from an earlier game tick ends the trial.
		if (last == null || last != player.level().getGameTime()) stop(player);
	}

	/** Clears all scheduler state and removes the still-owned entities in every level. */
	static void stop(ServerPlayer player) {
		UUID id = player.getUUID();
		NEXT_WAVE.remove(id);
		LAST_TICK.remove(id);
		// The maps are emptied before the active check, so leftover entries go even for an
		// inactive player; only an active one triggers the entity sweep.
		if (!ACTIVE.remove(id)) return;
		MinecraftServer server = player.level().getServer();
		if (server == null) return;
		for (ServerLevel level : server.getAllLevels())
			for (Entity e : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
					e -> e.isAlive() && owned(e, id)))
				e.discard();
	}

	private static boolean owned(Entity e, UUID owner) {
		// Matches the UUID string form written by `tick`, so only entities tagged for this exact
		// player count.
		return owner.toString().equals(e.getPersistentData().getStringOr(OWNER, ""));
	}

	private static boolean isVasto(LivingEntity e) {
		// Decided by the hollow's definition rather than the spawn kind, so any owned hollow whose
		// definition is a Vasto counts toward `VASTO_ALIVE`.
		return e instanceof AbstractStaticHollowEntity hollow && hollow.getDefinition().isVasto();
	}
}
