/*
 * Turns a combat impact into a payload for clients: it finds the ground under the hit, derives a
 * seed, samples up to 32 surface blocks around the origin for their block id and map colour, and
 * sends the result to players within 96 blocks. RECENT keeps each level's payloads keyed by attack
 * id in insertion order. That map stops a repeated attack id from being sent twice, and it lets a
 * player who starts tracking the source receive impacts younger than 40 ticks. The level tick
 * drops entries once they are 40 ticks old, and unloading a level drops its map.
 */
package net.mcreator.bleachcraft.combat.terrain;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.CombatImpactPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "bleachcraft")
public final class CombatImpactService {
	/**
	 * Levels are compared by reference. Insertion order makes the first key the oldest entry,
	 * which send evicts first.
	 */
	private static final Map<ServerLevel, LinkedHashMap<CombatTerrainDestructionService.AttackId, CombatImpactPayload>> RECENT = new IdentityHashMap<>();
	private CombatImpactService() {}

	public static boolean bawaDive(ServerLevel level, Entity source, long sequence, Vec3 headContact) {
		return bawaImpact(level, source, sequence, headContact, false);
	}

	public static boolean bawaEruption(ServerLevel level, Entity source, long sequence, Vec3 at) {
		return bawaImpact(level, source, sequence, at, true);
	}

	private static boolean bawaImpact(ServerLevel level, Entity source, long sequence, Vec3 headContact, boolean eruption) {
		// When no surface is found, the impact is abandoned before RECENT is touched, so nothing
		// is recorded, sent or destroyed.
		BlockPos surface = CombatTerrainDestructionService.surface(level, BlockPos.containing(headContact), 0, 6);
		if (surface == null) return false;
		// Dive and eruption share one family, so a dive and an eruption with the same source and
		// sequence count as one attack.
		CombatTerrainDestructionService.AttackId id = new CombatTerrainDestructionService.AttackId(source.getUUID(), "bawa_armored_dive", sequence);
		var recent = RECENT.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
		if (recent.containsKey(id)) return false;
		Vec3 origin = Vec3.atBottomCenterOf(surface.above());
		// Game time is part of the seed, so the same source and sequence in different ticks gives
		// different sample spreads.
		long seed = DestructionProfile.mix(source.getUUID().getLeastSignificantBits() ^ sequence ^ level.getGameTime());
		// Apart from the centre sample, each sample lands between 2 and 9 blocks from the origin.
		var samples = sample(level, origin, seed, 2.0, 7.0);
		var payload = new CombatImpactPayload(source.getUUID(), sequence, level.getGameTime(), origin, 0, seed, samples);
		send(level, recent, id, payload);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.65F);
		// Terrain damage runs after the payload and sound have gone out; its result is only used
		// by the audit log.
		CombatTerrainDestructionService.Result terrain = eruption
				? MoveDestruction.crater(level, source, "bawa_eruption", sequence, origin, 5.0, 2)
				: MoveDestruction.slam(level, source, "bawa_dive", sequence, origin, 7.0, 3, 6, 10.0, 1);
		// Boolean.getBoolean reads a JVM system property, so this log appears only when the server
		// starts with bleachcraft.combatAudit=true.
		if (Boolean.getBoolean("bleachcraft.combatAudit")) {
			BleachcraftMod.LOGGER.info("Combat impact source={} sequence={} origin={} samples={} destruction={}",
					source.getUUID(), sequence, origin, samples.size(), terrain.status());
		}
		return true;
	}

	public static boolean impact(ServerLevel level, Entity source, String family, long sequence, Vec3 p, double radius, CombatImpactPayload.Style style) {
		if (p == null || !p.isFinite()) return false;
		CombatTerrainDestructionService.AttackId id = new CombatTerrainDestructionService.AttackId(source.getUUID(), family, sequence);
		var recent = RECENT.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
		if (recent.containsKey(id)) return false;
		BlockPos surface = CombatTerrainDestructionService.surface(level, BlockPos.containing(p), 1, 8);
		Vec3 origin = surface == null ? p : Vec3.atBottomCenterOf(surface.above());
		// Multiplication binds before XOR, so this is sequence times 31, then XORed with the other
		// parts.
		long seed = DestructionProfile.mix(source.getUUID().getLeastSignificantBits() ^ sequence * 31L ^ level.getGameTime() ^ family.hashCode());
		// A radius of 5 gives samples from 1 to 5 blocks out: an inner distance of 1 plus a span
		// of up to 4.
		double r = Math.clamp(radius, 1.0, 9.0);
		// With no surface, the payload is centred on the raw point and carries no samples.
		var samples = surface == null ? List.<CombatImpactPayload.Sample>of() : sample(level, origin, seed, r * 0.2, r * 0.8);
		send(level, recent, id, new CombatImpactPayload(source.getUUID(), sequence, level.getGameTime(), origin, 1, seed, samples, style));
		return true;
	}

	private static List<CombatImpactPayload.Sample> sample(ServerLevel level, Vec3 origin, long seed, double inner, double span) {
		var random = new Random(seed); var result = new ArrayList<CombatImpactPayload.Sample>();
		for (int i = 0; i < 32; i++) {
			// The 32 angles are 11.25 degrees apart; index 0 samples the origin itself, and every
			// other index takes a random distance in the range from inner up to inner plus span.
			double angle = Math.PI * 2 * i / 32, distance = i == 0 ? 0 : inner + random.nextDouble() * span;
			BlockPos position = CombatTerrainDestructionService.surface(level, BlockPos.containing(origin.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance)), 3, 6);
			if (position != null) {
				var state = level.getBlockState(position); int map = state.getMapColor(level, position).col;
				// A map colour of 0 is replaced by a fixed fallback colour. Positions with no
				// surface are skipped, so the list can hold fewer than 32 samples.
				result.add(new CombatImpactPayload.Sample(Vec3.atCenterOf(position), Block.getId(state), map == 0 ? 0x9c927f : map));
			}
		}
		return result;
	}

	private static void send(ServerLevel level, LinkedHashMap<CombatTerrainDestructionService.AttackId, CombatImpactPayload> recent, CombatTerrainDestructionService.AttackId id, CombatImpactPayload payload) {
		// Evicting the oldest entry before the put keeps at most 64 payloads per level.
		if (recent.size() >= 64) {
			recent.remove(recent.keySet().iterator().next());
		}
		recent.put(id, payload);
		// Only players within 96 blocks of the impact receive it.
		for (ServerPlayer player : level.players()) if (player.position().distanceToSqr(payload.origin()) < 96 * 96) PacketDistributor.sendToPlayer(player, payload);
	}

	public static long recentCount(ServerLevel level, UUID entity) {
		var recent = RECENT.get(level);
		// Counts only payloads still held for this level, so it returns 0 after pruning or when
		// the level has no map.
		return recent == null ? 0 : recent.values().stream().filter(p -> p.source().equals(entity)).count();
	}

	@SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		var recent = RECENT.get(player.level());
		if (recent == null) return;
		// Replays only the tracked entity's impacts younger than 40 ticks, so a player who comes
		// into range late still sees a fresh impact.
		for (CombatImpactPayload payload : recent.values()) if (payload.source().equals(event.getTarget().getUUID()) && player.level().getGameTime() - payload.serverTick() < 40) PacketDistributor.sendToPlayer(player, payload);
	}

	@SubscribeEvent public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		var recent = RECENT.get(level);
		if (recent != null) {
			// The 40-tick cutoff matches the replay window in tracking; removing the empty map
			// stops idle levels from staying in RECENT.
			recent.values().removeIf(p -> level.getGameTime() - p.serverTick() >= 40);
			if (recent.isEmpty()) RECENT.remove(level);
		}
	}

	@SubscribeEvent public static void unload(LevelEvent.Unload event) {
		// Entries are matched by identity, so the unloading level's payloads are released with it.
		RECENT.remove(event.getLevel());
	}
}
