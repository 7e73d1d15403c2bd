package net.mcreator.bleachcraft.souls;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Death's Soul penalty: a share of the carried Souls is left behind as a
 * remnant orb.
 *
 * <p>After an unsafe death (falling out of the world, lava, water, below the
 * world) the orb drops at recent safe ground the player stood on instead of
 * the death position.
 */
public final class SoulsDeath {
	/** How old a safe-ground sample may be, in ticks. */
	static final long SAFE_GROUND_WINDOW_TICKS = 100L;

	private static final int MAX_SAMPLES = 24;

	private record Sample(ResourceKey<Level> dimension, Vec3 at, long time) {
	}

	private static final Map<UUID, Deque<Sample>> SAFE_GROUND = new ConcurrentHashMap<>();

	private SoulsDeath() {
	}

	/** Records where the player stands, when on calm, solid ground. */
	public static void sample(ServerPlayer player) {
		if (player == null || player.isSpectator() || !player.isAlive()
				|| !player.onGround() || player.isInWater() || player.isInLava()
				|| player.isOnFire() || player.getAbilities().flying)
			return;
		Deque<Sample> samples = SAFE_GROUND.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
		// Sampling and the death lookup may touch the same deque, so both lock it.
		synchronized (samples) {
			samples.addLast(new Sample(player.level().dimension(), player.position(), player.level().getGameTime()));
			// Only the newest MAX_SAMPLES positions are kept, with the oldest dropped first.
			while (samples.size() > MAX_SAMPLES)
				samples.removeFirst();
		}
	}

	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			SAFE_GROUND.remove(player.getUUID());
			Souls.forget(player);
		}
	}

	/**
	 * Takes the configured share of the carried Souls on death, leaves it as a
	 * remnant orb, and tells the client how much was left behind.
	 */
	public static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		if (event == null || event.isCanceled())
			return;
		if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || TutorialIslandService.isOnIsland(player)
				|| !BleachServerConfig.soulsLostOnDeath()) {
			SoulsDeathPayload.send(player, 0L);
			return;
		}
		long carried = Math.max(0L, vars.CarriedSouls);
		long souls = BleachServerConfig.soulsLostOnDeath(carried);
		// Any earlier remnant id is dropped on every counted death, so at most one remnant is
		// tracked per player.
		vars.SoulRemnantId = ""; // cleared even when nothing is lost
		vars.CarriedSouls = carried - souls;
		if (souls > 0L) {
			String remnantId = UUID.randomUUID().toString();
			vars.SoulRemnantId = remnantId;
			boolean unsafe = event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)
					|| player.isInLava() || player.isInWater() || player.getY() < level.getMinY();
			Vec3 at = unsafe ? safeGround(player, level.getGameTime()) : null;
			// With no usable sample, the death position is used, kept at least one block above the
			// world's bottom.
			if (at == null)
				at = clampToWorld(level, player.position());
			// One block up from where the player stood.
			Vec3 spot = at.add(0.0, 1.0, 0.0);
			if (SoulsPickupEntity.spawn(level, spot, player, souls, SoulsPickupEntity.Kind.REMNANT, remnantId) == null) {
				// A failed spawn leaves no remnant id, so the client is told nothing was left,
				// though the Souls are already deducted.
				vars.SoulRemnantId = "";
				BleachcraftMod.LOGGER.warn("Souls: could not leave {}'s remnant of {} souls at {}",
						player.getName().getString(), souls, spot);
			}
		}
		vars.syncPlayerVariables(player);
		Souls.send(player, 0L);
		SoulsDeathPayload.send(player, vars.SoulRemnantId.isEmpty() ? 0L : souls);
	}

	/** Keeps the point at least one block above the world's bottom. */
	private static Vec3 clampToWorld(ServerLevel level, Vec3 at) {
		return new Vec3(at.x, Math.max(level.getMinY() + 1.0, at.y), at.z);
	}

	/**
	 * The sample in the player's dimension that {@link SoulsRules#pickSafeSample}
	 * picks within {@link #SAFE_GROUND_WINDOW_TICKS} of the death, or null.
	 */
	@Nullable
	private static Vec3 safeGround(ServerPlayer player, long deathTime) {
		Deque<Sample> samples = SAFE_GROUND.get(player.getUUID());
		if (samples == null)
			return null;
		ResourceKey<Level> dimension = player.level().dimension();
		synchronized (samples) {
			// Only samples from the death's dimension are candidates, and the chosen index refers
			// to this filtered array.
			Sample[] here = samples.stream().filter(sample -> sample.dimension().equals(dimension))
					.toArray(Sample[]::new);
			long[] times = new long[here.length];
			for (int i = 0; i < here.length; i++)
				times[i] = here[i].time();
			int index = SoulsRules.pickSafeSample(times, deathTime, SAFE_GROUND_WINDOW_TICKS);
			return index < 0 ? null : here[index].at();
		}
	}
}
