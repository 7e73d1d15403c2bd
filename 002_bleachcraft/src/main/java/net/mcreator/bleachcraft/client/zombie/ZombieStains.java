package net.mcreator.bleachcraft.client.zombie;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.mcreator.bleachcraft.client.underbelly.UnderbellyScale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side blood stains on living targets, kept per target and per caster. Each stain slot fades in
 * over {@link #STAIN_IN} seconds, then settles. Drawn as batched {@code zb_stain} models.
 */
final class ZombieStains {
	private ZombieStains() {
	}

	/** Stain fade-in length, seconds. */
	private static final double STAIN_IN = 0.25;

	/** Lift off the body along the outward axis, model px. */
	private static final double LIFT_PX = 0.6;

	/** One target's stains from one caster: count plus the time each slot was added (slots only ever append). */
	private static final class Set {
		int count;
		final double[] since = new double[ZombieModels.STAIN_SLOTS.size()];
	}

	/** target → caster → stains. */
	private static final Map<Integer, Map<Integer, Set>> STAINS = new HashMap<>();

	static boolean isEmpty() {
		return STAINS.isEmpty();
	}

	static void clear() {
		STAINS.clear();
	}

	/** Sets the stain count for a target/caster pair; {@code now} in ticks. Zero stains removes the pair. */
	static void set(int targetId, int casterId, int stains, double now) {
		// Clamps to the number of stain slots, so a negative count becomes 0 and removes the pair
		// like an explicit zero.
		int n = Math.max(0, Math.min(ZombieModels.STAIN_SLOTS.size(), stains));
		if (n == 0) {
			Map<Integer, Set> byCaster = STAINS.get(targetId);
			if (byCaster != null) {
				byCaster.remove(casterId);
				if (byCaster.isEmpty())
					STAINS.remove(targetId);
			}
			return;
		}
		Set s = STAINS.computeIfAbsent(targetId, k -> new HashMap<>()).computeIfAbsent(casterId, k -> new Set());
		// Only newly added slots get the current time; existing slots keep their stamp so their
		// fade-in is not restarted. After a shrink, regrowing overwrites the stale stamps.
		for (int k = s.count; k < n; k++)
			s.since[k] = now;
		s.count = n;
	}

	/** Converts a stack count to stains via {@link ZombieKitMath#stains} and applies it. */
	static void fromStacks(int targetId, int casterId, int stacks, double now) {
		set(targetId, casterId, ZombieKitMath.stains(stacks), now);
	}

	/** Drops stains whose entity is gone or dead. */
	static void tick(ClientLevel level) {
		Iterator<Map.Entry<Integer, Map<Integer, Set>>> it = STAINS.entrySet().iterator();
		while (it.hasNext()) {
			// Targets whose entity is not present in this level are dropped as well as dead ones.
			var e = level.getEntity(it.next().getKey());
			if (e == null || !e.isAlive())
				it.remove();
		}
	}

	/** Appends the stain models to the current batch; renderer thread, once per frame. */
	static void buildBatch(ClientLevel level, double now, float partial) {
		Minecraft mc = Minecraft.getInstance();
		for (Map.Entry<Integer, Map<Integer, Set>> e : STAINS.entrySet()) {
			Entity entity = level.getEntity(e.getKey());
			// Skips the local player in first person so the stains do not cover the view.
			if (!(entity instanceof LivingEntity living) || entity.isInvisible()
					|| entity == mc.player && mc.options.getCameraType().isFirstPerson())
				continue;
			// the caster with the most stains wins
			Set best = null;
			for (Set s : e.getValue().values()) {
				if (best == null || s.count > best.count)
					best = s;
			}
			if (best == null || best.count <= 0)
				continue;
			draw(living, best, now, partial);
		}
	}

	private static void draw(LivingEntity e, Set s, double now, float partial) {
		// Scale relative to a 1.8 tall, 0.6 wide body. For example, a 0.9 tall entity gives kh =
		// 0.5.
		double kh = clampK(e.getBbHeight() / 1.8);
		double kw = clampK(e.getBbWidth() / 0.6);
		float size = (float) UnderbellyScale.size(e);
		float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
		double rad = Math.toRadians(yaw);
		Vec3 fwd = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
		// Horizontal axis perpendicular to fwd; slot x offsets run along it.
		Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
		Vec3 feet = e.getPosition(partial); // feet position, interpolated
		for (int k = 0; k < s.count; k++) {
			ZombieModels.StainSlot slot = ZombieModels.STAIN_SLOTS.get(k);
			// slot z offsets point against the body's forward axis
			Vec3 out = right.scale(slot.ox()).add(0, slot.oy(), 0).add(fwd.scale(-slot.oz()));
			Vec3 at = feet
					.add(right.scale(slot.x() / 16.0 * kw))
					.add(0, slot.y() / 16.0 * kh, 0)
					.add(fwd.scale(-slot.z() / 16.0 * kw))
					.add(out.scale(LIFT_PX / 16.0 * kw)); // lift in model px along the outward axis
			// now and since are ticks; dividing by 20 gives seconds. For example, 5 ticks old
			// gives age 0.25 = STAIN_IN.
			double age = (now - s.since[k]) / 20.0;
			int v = slot.variant();
			// Math.max guards a stamp later than now, which would otherwise give a negative anim
			// time.
			if (age < STAIN_IN) // the anim swaps at STAIN_IN
				ZombieVfxBatch.model("zb_stain", "stain_in_" + v, Math.max(0.0, age), false, at,
						ZombieClient.orient(out), size, ZombieModels.BLOOD, 1.0f, 0.0f);
			else
				ZombieVfxBatch.model("zb_stain", "stain_" + v, age - STAIN_IN, true, at,
						ZombieClient.orient(out), size, ZombieModels.BLOOD, 1.0f, 0.0f);
		}
	}

	private static double clampK(double k) {
		// Non-finite or non-positive ratios fall back to 1; the result always lies in [0.25, 12].
		return Math.max(0.25, Math.min(12.0, Double.isFinite(k) && k > 0 ? k : 1.0));
	}
}
