/*
 * Tracks each player's damage against target dummies and sends live stats to everyone hitting the
 * same dummy. A hit updates the attacker's session, which restarts on a new dummy or after a long
 * pause. A leaderboard is then built from recent sessions on that dummy, and each of those players
 * gets their own totals, DPS and top sources with it. Sessions share one concurrent map keyed by
 * player UUID and are removed only through clearForPlayer.
 */
package net.mcreator.bleachcraft.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.DamageDummyStatsS2CPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class DamageDummyStatsTracker {
	/**
	 * Gap in ticks after which the next hit starts a new session.
	 */
	private static final int RESET_GAP_TICKS = 80;
	/**
	 * DPS window; 60 ticks is three seconds at 20 ticks per second.
	 */
	private static final int DPS_WINDOW_TICKS = 60;
	/**
	 * Sessions idle longer than this are left off the leaderboard.
	 */
	private static final int LEADERBOARD_STALE_TICKS = 200;

	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	private DamageDummyStatsTracker() {
	}

	public static void onDummyDamage(ServerPlayer attacker, TargetDummyEntity dummy, float damage, DamageSource source) {
		if (attacker == null || dummy == null || !(attacker.level() instanceof ServerLevel level))
			return;
		if (damage <= 0F)
			return;

		long now = level.getGameTime();
		UUID attackerId = attacker.getUUID();
		Session session = SESSIONS.computeIfAbsent(attackerId, id -> new Session());
		// E.g. last hit at tick 100 and a hit at tick 181 gives a gap of 81 > 80, so totals reset.
		if (session.dummyEntityId != dummy.getId() || now - session.lastHitTick > RESET_GAP_TICKS)
			session.reset(dummy.getId(), now);

		session.playerName = attacker.getName().getString();
		session.lastHitTick = now;
		session.totalDamage += damage;
		session.dpsWindow.addLast(new HitSample(now, damage));
		session.prune(now);

		String label = resolveAbilityKey(source, attacker);
		session.breakdown.merge(label, damage, Float::sum);

		int dummyIdLocal = dummy.getId();
		List<DamageDummyStatsS2CPayload.LeaderboardEntry> snapshot = new ArrayList<>();
		List<UUID> contributorIds = new ArrayList<>();
		// Only sessions on this dummy hit within 200 ticks count, the attacker's included.
		for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
			Session active = entry.getValue();
			if (active.dummyEntityId != dummyIdLocal)
				continue;
			if (now - active.lastHitTick > LEADERBOARD_STALE_TICKS)
				continue;
			snapshot.add(new DamageDummyStatsS2CPayload.LeaderboardEntry(active.playerName, active.computeDps(now), active.totalDamage));
			contributorIds.add(entry.getKey());
		}
		snapshot.sort((a, b) -> Float.compare(b.dps(), a.dps()));

		// Each contributor gets their own figures plus the shared snapshot; offline players are
		// skipped.
		for (UUID id : contributorIds) {
			ServerPlayer target = level.getServer().getPlayerList().getPlayer(id);
			Session contributor = SESSIONS.get(id);
			if (target == null || contributor == null)
				continue;
			var payload = new DamageDummyStatsS2CPayload(dummyIdLocal, contributor.totalDamage, contributor.computeDps(now), contributor.breakdownEntries(), snapshot);
			BleachNetwork.sendDamageDummyStatsTo(target, payload);
		}
	}

	public static void clearForPlayer(UUID playerId) {
		if (playerId != null)
			SESSIONS.remove(playerId);
	}

	/**
	 * A distinct direct entity is named by its registry path; a message id mentioning player or
	 * mob gives the held item's name or Melee; other ids are prettified; no source or id gives
	 * Ability.
	 */
	private static String resolveAbilityKey(DamageSource source, ServerPlayer attacker) {
		if (source == null)
			return "Ability";
		Entity direct = source.getDirectEntity();
		if (direct != null && direct != attacker) {
			return prettify(registryOrClassName(direct));
		}
		String msg = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
		if (msg.contains("player") || msg.contains("mob")) {
			ItemStack held = attacker.getMainHandItem();
			if (!held.isEmpty())
				return held.getHoverName().getString();
			return "Melee";
		}
		return msg.isEmpty() ? "Ability" : prettify(msg);
	}

	private static String registryOrClassName(Entity entity) {
		String path = entity.getType().builtInRegistryHolder().key().identifier().getPath();
		return path == null || path.isBlank() ? entity.getClass().getSimpleName() : path;
	}

	private static String prettify(String raw) {
		if (raw == null || raw.isBlank())
			return "Ability";
		// Separators become spaces and words are capitalised, e.g. sonic_boom becomes Sonic Boom.
		String[] parts = raw.replace(':', ' ').replace('_', ' ').replace('-', ' ').trim().split("\\s+");
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty())
				continue;
			if (!out.isEmpty())
				out.append(' ');
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1)
				out.append(part.substring(1).toLowerCase(Locale.ROOT));
		}
		return out.isEmpty() ? "Ability" : out.toString();
	}

	private static final class Session {
		int dummyEntityId;
		String playerName = "";
		long startTick;
		long lastHitTick;
		float totalDamage;
		final ArrayDeque<HitSample> dpsWindow = new ArrayDeque<>();
		final Map<String, Float> breakdown = new HashMap<>();

		void reset(int dummyId, long now) {
			this.dummyEntityId = dummyId;
			this.startTick = now;
			this.lastHitTick = now;
			this.totalDamage = 0F;
			this.dpsWindow.clear();
			this.breakdown.clear();
		}

		void prune(long now) {
			// Samples exactly 60 ticks old stay; appending in tick order lets pruning stop at the
			// first newer one.
			while (!this.dpsWindow.isEmpty() && now - this.dpsWindow.peekFirst().tick() > DPS_WINDOW_TICKS)
				this.dpsWindow.removeFirst();
		}

		float computeDps(long now) {
			this.prune(now);
			float sum = 0F;
			for (HitSample sample : this.dpsWindow)
				sum += sample.damage();
			// Always divides by three seconds, so a single 9-damage hit reads as 3 DPS until it
			// ages out.
			float seconds = DPS_WINDOW_TICKS / 20F;
			return sum / seconds;
		}

		List<DamageDummyStatsS2CPayload.BreakdownEntry> breakdownEntries() {
			// Top six sources by damage, largest first.
			return this.breakdown.entrySet().stream().sorted(Comparator.<Map.Entry<String, Float>, Float>comparing(Map.Entry::getValue).reversed()).limit(6).map(entry -> new DamageDummyStatsS2CPayload.BreakdownEntry(entry.getKey(), entry.getValue())).toList();
		}
	}

	private record HitSample(long tick, float damage) {
	}
}
