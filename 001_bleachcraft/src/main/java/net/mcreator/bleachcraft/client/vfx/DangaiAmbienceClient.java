/*
 * Spawns ambient particles around the local player on each client tick while the player is in the
 * Dangai dimension. register() hooks onClientTick, which counts ticks and calls the spawn helpers
 * on fixed tick rhythms, plus a randomly timed reishi seam. All helpers share RANDOM and
 * keepChance, which the tick handler sets from the particle option before any helper runs. Wisps
 * and seams are placed along the player's horizontal view direction, and seams sit above ground
 * found by scanning downward.
 */
package net.mcreator.bleachcraft.client.vfx;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only ambience particles for the Dangai dimension. Driven off
 *  {@link ClientTickEvent.Post} counters and reset when the player is not in Dangai. */
public final class DangaiAmbienceClient {
	private static final RandomSource RANDOM = RandomSource.create();
	private static int localTick;
	/**
	 * Only the first seam waits 100 ticks; every later reset sets it to 40 to 99.
	 */
	private static int nextSeamTick = 100;
	/** Fraction of spawns kept, taken from the particle setting. */
	private static float keepChance = 1.0F;

	private DangaiAmbienceClient() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(DangaiAmbienceClient::onClientTick);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		var minecraft = Minecraft.getInstance();
		var level = minecraft.level;
		var player = minecraft.player;
		// Pausing also lands here, so returning from the pause menu restarts the tick counter and
		// the seam countdown.
		if (minecraft.isPaused() || level == null || player == null || !BleachDimensions.DANGAI.equals(level.dimension())) {
			resetSchedule();
			return;
		}

		localTick++;
		// The switch covers all three particle options; with MINIMAL, keepChance is 0 and the tick
		// returns before anything spawns.
		keepChance = switch (minecraft.options.particles().get()) {
			case ALL -> 1.0F;
			case DECREASED -> 0.5F;
			case MINIMAL -> 0.0F;
		};
		if (keepChance <= 0.0F)
			return;

		// Before the keepChance rolls, each two ticks give 3 motes, 3 ash, at least 1 wisp (2 on
		// ticks that are multiples of 10) and a firefly 90% of the time.
		spawnMote(level, player);
		spawnMote(level, player);
		if ((localTick & 1) == 0)
			spawnMote(level, player);

		spawnAsh(level, player);
		if ((localTick & 1) == 0) {
			spawnAsh(level, player);
			spawnWisp(level, player);
		}
		if (localTick % 5 == 0)
			spawnWisp(level, player);
		if ((localTick & 1) == 0 && RANDOM.nextFloat() < 0.90F)
			spawnFirefly(level, player);
		if (localTick >= nextSeamTick) {
			spawnReishiSeam(level, player);
			if (RANDOM.nextBoolean())
				spawnReishiSeam(level, player);
			// nextInt(52) yields 0 to 51, so the next seam comes 42 to 93 ticks later.
			nextSeamTick = localTick + 42 + RANDOM.nextInt(52);
		}
	}

	private static void resetSchedule() {
		localTick = 0;
		nextSeamTick = 40 + RANDOM.nextInt(60);
	}

	private static void spawnMote(ClientLevel level, LocalPlayer player) {
		// At ALL no roll is made; at DECREASED about half of these calls return without spawning.
		if (keepChance < 1.0F && RANDOM.nextFloat() >= keepChance)
			return;
		double x = player.getX() + range(24.0);
		// Height ranges from 1 to 14 blocks above the player's feet.
		double y = player.getY() + 1.0 + RANDOM.nextDouble() * 13.0;
		double z = player.getZ() + range(24.0);
		level.addParticle(BleachParticleTypes.DANGAI_MOTE, x, y, z, range(0.004), range(0.003), range(0.004));
	}

	private static void spawnAsh(ClientLevel level, LocalPlayer player) {
		if (keepChance < 1.0F && RANDOM.nextFloat() >= keepChance)
			return;
		double x = player.getX() + range(22.0);
		double y = player.getY() + 7.0 + RANDOM.nextDouble() * 11.0;
		double z = player.getZ() + range(22.0);
		level.addParticle(BleachParticleTypes.DANGAI_ASH, x, y, z, range(0.002), -0.010 - RANDOM.nextDouble() * 0.008,
				range(0.002));
	}

	private static void spawnFirefly(ClientLevel level, LocalPlayer player) {
		if (keepChance < 1.0F && RANDOM.nextFloat() >= keepChance)
			return;
		double x = player.getX() + range(18.0);
		double y = player.getY() + 1.6 + RANDOM.nextDouble() * 7.5;
		double z = player.getZ() + range(18.0);
		level.addParticle(BleachParticleTypes.DANGAI_FIREFLY, x, y, z, range(0.008), range(0.006), range(0.008));
	}

	private static void spawnWisp(ClientLevel level, LocalPlayer player) {
		if (keepChance < 1.0F && RANDOM.nextFloat() >= keepChance)
			return;

		Vec3 sight = horizontalLook(player);
		// Perpendicular to sight in the horizontal plane: a sight of (0, 0, 1) gives (-1, 0, 0).
		Vec3 right = new Vec3(-sight.z, 0.0, sight.x);
		double sideSign = RANDOM.nextBoolean() ? 1.0 : -1.0;
		// Wisps sit 13 to 29 blocks to one side and 8 blocks behind to 36 ahead, so they stay out
		// of the middle of the view.
		double side = sideSign * (13.0 + RANDOM.nextDouble() * 16.0);
		double ahead = -8.0 + RANDOM.nextDouble() * 44.0;
		double y = player.getY() + (RANDOM.nextFloat() < 0.30F
				? 11.0 + RANDOM.nextDouble() * 11.0
				: 2.0 + RANDOM.nextDouble() * 11.0);
		double x = player.getX() + sight.x * ahead + right.x * side;
		double z = player.getZ() + sight.z * ahead + right.z * side;
		// drift back toward the player's line of sight
		double inward = -sideSign * (0.003 + RANDOM.nextDouble() * 0.006);
		double forward = (RANDOM.nextDouble() - 0.5) * 0.012;
		level.addParticle(BleachParticleTypes.DANGAI_WISP, x, y, z,
				right.x * inward + sight.x * forward, range(0.004), right.z * inward + sight.z * forward);
	}

	private static void spawnReishiSeam(ClientLevel level, LocalPlayer player) {
		if (keepChance < 1.0F && RANDOM.nextFloat() >= keepChance)
			return;

		Vec3 sight = horizontalLook(player);
		Vec3 right = new Vec3(-sight.z, 0.0, sight.x);
		double ahead = 30.0 + RANDOM.nextDouble() * 58.0;
		double side = range(18.0);
		double x = player.getX() + sight.x * ahead + right.x * side;
		double z = player.getZ() + sight.z * ahead + right.z * side;
		// The scan begins 8 blocks above the player, so floors a little above the player can still
		// be found.
		double floorY = findFloorY(level, x, z, player.getY() + 8.0);
		double y = floorY + 3.0 + RANDOM.nextDouble() * 7.0;
		level.addParticle(BleachParticleTypes.DANGAI_REISHI_SEAM, x, y, z, range(0.002), 0.0, range(0.002));
	}

	/** Scans down up to 26 blocks for a collidable block; falls back to {@code startY}. */
	private static double findFloorY(ClientLevel level, double x, double z, double startY) {
		var pos = BlockPos.containing(Mth.floor(x), Mth.floor(startY), Mth.floor(z)).mutable();
		for (int i = 0; i < 26; i++) {
			BlockState state = level.getBlockState(pos);
			if (!state.getCollisionShape(level, pos).isEmpty())
				return pos.getY() + 1.0;
			pos.move(Direction.DOWN);
		}
		// With no collidable block within 26 blocks, the seam ends up 11 to 18 blocks above the
		// player.
		return startY;
	}

	private static Vec3 horizontalLook(LocalPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
		// When looking almost straight up or down, the horizontal part nearly vanishes, so the yaw
		// is used to build the direction instead.
		if (horizontal.lengthSqr() > 1.0e-5)
			return horizontal.normalize();
		double yaw = Math.toRadians(player.getYRot());
		return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
	}

	private static double range(double halfRange) {
		// Uniform over [-halfRange, halfRange): a nextDouble of 0.75 with halfRange 24 gives 12.
		return (RANDOM.nextDouble() - 0.5) * 2.0 * halfRange;
	}
}
