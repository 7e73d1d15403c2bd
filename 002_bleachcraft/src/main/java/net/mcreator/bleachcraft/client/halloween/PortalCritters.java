package net.mcreator.bleachcraft.client.halloween;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.halloween.HalloweenPortalEntity;
import net.mcreator.bleachcraft.story.halloween.PortalCritterEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;

/**
 * Client-side source of the rift's bats and butterflies: a burst when an open rift is first seen,
 * then a steady trickle while it stays open, capped at MAX critters in total.
 */
final class PortalCritters {
	/**
	 * A cap on all critters in the level, not a per-rift cap.
	 */
	static final int MAX = 40;
	private static final double RANGE = 64.0;

	private static final Map<Integer, long[]> PORTALS = new HashMap<>();
	private static final Random RANDOM = new Random();
	/**
	 * Counts downward, one id per spawn.
	 */
	private static int nextId = -4_980_736; // negative, so we never collide with world entity ids
	private static int alive;

	private PortalCritters() {
	}

	static void tick() {
		var mc = Minecraft.getInstance();
		var level = mc.level;
		if (level == null || mc.player == null || mc.isPaused())
			return;

		long now = level.getGameTime();
		// Recounted every tick, so removed critters free up room under MAX.
		alive = 0;
		Set<Integer> seen = new HashSet<>();

		List<Entity> ents = new ArrayList<>();
		for (Entity ent : level.entitiesForRendering()) {
			ents.add(ent);
			if (ent instanceof PortalCritterEntity critter && !critter.isRemoved())
				alive++;
		}

		for (Entity ent : ents) {
			// Compared squared, so this is 64 blocks (4096). Rifts skipped here are not marked
			// seen and lose their state.
			if (!(ent instanceof HalloweenPortalEntity portal) || portal.isRemoved()
					|| portal.distanceToSqr(mc.player) > RANGE * RANGE)
				continue;

			seen.add(portal.getId());
			// [0] = burst done flag, [1] = next bat tick, [2] = next butterfly tick
			long[] s = PORTALS.computeIfAbsent(portal.getId(), id -> new long[] {0L, 0L, 0L});
			// only fully open, non-closing rifts emit critters
			boolean open = portal.riftOpen(0f) >= 1f && !portal.isClosing();

			if (!open) {
				// Re-arms the burst, so reopening bursts again.
				s[0] = 0L;
				continue;
			}

			if (s[0] == 0L) { // first tick open: initial burst
				s[0] = 1L;

				// Up to 12 critters, but spawn() stops once MAX is reached.
				for (int i = 0; i < 6; i++) {
					spawn(level, portal, 0);
				}

				for (int i = 0; i < 6; i++) {
					spawn(level, portal, 1);
				}

				// Bats come every 24 to 59 ticks, butterflies every 14 to 37.
				s[1] = now + 24 + RANDOM.nextInt(36);
				s[2] = now + 14 + RANDOM.nextInt(24);
				continue;
			}

			// At most one of each kind per tick, even after a long gap.
			if (now >= s[1]) {
				spawn(level, portal, 0);
				s[1] = now + 24 + RANDOM.nextInt(36);
			}

			if (now >= s[2]) {
				spawn(level, portal, 1);
				s[2] = now + 14 + RANDOM.nextInt(24);
			}
		}

		// Forget rifts that were not seen this tick, so they burst again when seen open.
		var it = PORTALS.keySet().iterator();
		while (it.hasNext()) {
			if (!seen.contains(it.next()))
				it.remove();
		}
	}

	private static void spawn(ClientLevel level, HalloweenPortalEntity portal, int kind) {
		if (alive >= MAX)
			return;

		var critter = BleachEntities.PORTAL_CRITTER.get().create(level, EntitySpawnReason.EVENT);
		if (critter == null)
			return;

		// Model-local offset rotated by the rift's yaw.
		float size = portal.scale();
		// Offsets are in sixteenths of the rift's scale. mx lies within ±18.2 and my within 11 to
		// 85; at scale 2, my = 85 gives 10.6 blocks up.
		double unit = size / 16.0;
		double r = Math.toRadians(180f - portal.getYRot());
		double c = Math.cos(r);
		double s = Math.sin(r);
		double mx = (RANDOM.nextDouble() * 2 - 1) * 26.0 * 0.7;
		double my = 11 + RANDOM.nextDouble() * 74;
		critter.setPos(portal.getX() + mx * c * unit, portal.getY() + my * unit, portal.getZ() - mx * s * unit);

		// Head out to a random side of the rift, with a random spread of about ±0.55 rad.
		double side = RANDOM.nextBoolean() ? 1.0 : -1.0;
		// For side 1 this is the angle r; for -1 it is the opposite direction. The spread lies in
		// [-0.55, 0.55).
		float heading = (float) Math.atan2(side * s, side * c) + (RANDOM.nextFloat() - 0.5f) * 1.1f;
		critter.launch(kind, heading, size, RANDOM.nextLong());

		// The id is set before addEntity, which registers the entity under it.
		critter.setId(nextId--);
		level.addEntity(critter);
		alive++;
	}

	static void clear() {
		// nextId and alive are not reset here.
		PORTALS.clear();
	}
}
