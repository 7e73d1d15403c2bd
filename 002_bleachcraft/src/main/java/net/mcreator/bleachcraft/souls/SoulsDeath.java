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
import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Loses a share of carried Souls on death and leaves it as a remnant where the body fell, or on the last
 * safe ground when the death spot could not hold it.
 */
public final class SoulsDeath {

	/** A spot the player stood on safely, with its dimension and game time. */
	private record Sample(ResourceKey<Level> dimension, Vec3 at, long time) {
	}

	/** Recent safe-ground samples per player, with the dimension so a spot from another dimension is
	 *  never picked. */
	private static final Map<UUID, Deque<Sample>> SAFE_GROUND = new ConcurrentHashMap<>();

	private SoulsDeath() {
	}

	/** Record the player's position when they stand safely on the ground, keeping the last 24 samples. */
	public static void sample(ServerPlayer player) {
		if (player == null || player.isSpectator() || !player.isAlive()) return;
		// Only ground free of water, lava, fire and flight is recorded. Beyond 24 samples the
		// oldest is dropped.
		if (!player.onGround() || player.isInWater() || player.isInLava()
				|| player.isOnFire() || player.getAbilities().flying) return;
		Deque<Sample> samples = SAFE_GROUND.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
		// The deque is not thread-safe, so every read and write of it holds its lock.
		synchronized (samples) {
			samples.addLast(new Sample(player.level().dimension(), player.position(), player.level().getGameTime()));
			while (samples.size() > 24) samples.removeFirst();
		}
	}

	/** Drop a disconnecting player's samples and replication state. */
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		SAFE_GROUND.remove(player.getUUID());
		// Also clears the replication record, so a rejoin gets a fresh HUD send.
		Souls.forget(player);
	}

	public static void onLivingDeath(LivingDeathEvent event) {
		// A canceled death loses nothing and sends nothing.
		if (event == null || event.isCanceled()) return;
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !(player.level() instanceof ServerLevel world)) return;
		BleachcraftModVariables.PlayerVariables state = BleachcraftModVariables.get(player);
		// Every early exit still sends a zero, so the client always gets a death line.
		if (state == null) {
			SoulsDeathPayload.send(player, 0);
			return;
		}
		// No souls are lost on the tutorial island, but the player is still told.
		if (TutorialIslandService.isOnIsland(player)) {
			SoulsDeathPayload.send(player, 0);
			return;
		}
		if (!BleachServerConfig.soulsLostOnDeath()) {
			SoulsDeathPayload.send(player, 0);
			return;
		}

		long carried = Math.max(0, state.CarriedSouls);
		long dropped = BleachServerConfig.soulsLostOnDeath(carried);

		// A new death replaces any earlier remnant.
		state.SoulRemnantId = "";
		state.CarriedSouls = carried - dropped;
		if (dropped > 0) {
			String remnantId = UUID.randomUUID().toString();
			state.SoulRemnantId = remnantId;
			// A death in the void, lava or water leaves no spot for the remnant, so it falls back to the
			// last safe ground in this dimension.
			boolean wouldStrand = event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)
					|| player.isInLava() || player.isInWater() || player.getY() < world.getMinY();
			// With no fitting sample in this dimension, the remnant falls back to the death spot
			// clamped above the world's bottom.
			Vec3 drop = wouldStrand ? safeGround(player, world.getGameTime()) : null;
			boolean salvaged = drop != null;
			// Raised one block above the chosen ground.
			Vec3 spot = (salvaged ? drop : clampToWorld(world, player.position())).add(0, 1, 0);
			ServerPlayer resolvedKiller = KillCreditResolver.resolveDirectDamagePlayer(event.getSource(), player);
			// A death the player caused themselves credits no killer.
			ServerPlayer killer = resolvedKiller == player ? null : resolvedKiller;
			if (SoulsPickupEntity.spawn(world, spot, player, dropped, SoulsPickupEntity.Kind.REMNANT, remnantId, killer) == null) {
				// A failed spawn clears the id, so the death payload below reports 0.
				state.SoulRemnantId = "";
				BleachcraftMod.LOGGER.warn("Souls: could not leave {}'s remnant of {} souls at {}",
						player.getName().getString(), dropped, spot);
			}
		}
		state.syncPlayerVariables(player);
		Souls.send(player, 0);
		// Report what lies in the remnant; nothing when no remnant was left.
		SoulsDeathPayload.send(player, state.SoulRemnantId.isEmpty() ? 0 : dropped);
	}

	/** Keep the position at least one block above the world's bottom. */
	private static Vec3 clampToWorld(ServerLevel world, Vec3 position) {
		return new Vec3(position.x, Math.max(world.getMinY() + 1, position.y), position.z);
	}

	private static @Nullable Vec3 safeGround(ServerPlayer player, long deathTick) {
		Deque<Sample> samples = SAFE_GROUND.get(player.getUUID());
		if (samples == null) return null;
		ResourceKey<Level> dimension = player.level().dimension();
		synchronized (samples) {
			// Only samples from the death dimension are offered. chosen indexes into this filtered
			// array and is negative when none fits.
			Sample[] here = samples.stream().filter(sample -> sample.dimension().equals(dimension)).toArray(Sample[]::new);
			long[] ticks = new long[here.length];
			for (int i = 0; i < here.length; i++) ticks[i] = here[i].time();
			int chosen = SoulsRules.pickSafeSample(ticks, deathTick, 100L);
			return chosen < 0 ? null : here[chosen].at();
		}
	}
}
