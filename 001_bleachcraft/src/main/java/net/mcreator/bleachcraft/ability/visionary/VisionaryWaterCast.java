/*
 * Runs the Water form of a Visionary cast, in which the target is lifted, dropped and slammed.
 * start locks the caster, grants light armor, records the target's ground position and takes
 * control of the target. step then drives the target each tick at a height above that position and
 * deals periodic damage, with extra Rei drain on enhanced casts against players. onEvent applies
 * the slam on the timeline's damage event, and step releases the target REMOVE_AFTER ticks after
 * the slam.
 */
package net.mcreator.bleachcraft.ability.visionary;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class VisionaryWaterCast extends VisionaryCast {

	// Tuning.
	static final int FORM = 2;
	static final int LIFT_TICKS = 40;
	static final int DOT_EVERY = 5;
	static final int REMOVE_AFTER = 6;    // ticks after the slam before the target is released
	static final int ARMOR = 30;
	static final double LIFT = 8.0d;
	static final double DROP_SPEED = 2.15d; // blocks per tick while dropping
	static final double DOT = 0.9d;
	static final double DOT_ENHANCED = 1.1d;
	static final double SLAM = 30.0d;
	static final double SLAM_ENHANCED = 40.0d;
	static final double DRAIN = 1.25d;

	// Lift start (2) + lift duration, then a few ticks of drop before the slam lands.
	private final int slamTick = 2 + LIFT_TICKS + (int) Math.ceil(3.7209302325581395);
	private Vec3 base;

	VisionaryWaterCast(LivingEntity caster, LivingEntity owner, int slot,
			boolean enhanced, LivingEntity target) {
		super(caster, owner, slot, 'R', enhanced, false, target, null);
	}

	@Override
	boolean busy(int age) {
		// The cast reports busy for ticks 0 to 47, which is two ticks past the slam.
		return age < slamTick + 2;
	}

	@Override
	void start() {
		lockCaster(slamTick + 2, true);
		CombatArmorService.grantLightArmor(caster, ARMOR, source);
		// base must be set before step runs, because every lifted position is an offset from it.
		base = target.position();
		// Control lasts to tick 52, the same tick on which step releases the target.
		control(target, slamTick + REMOVE_AFTER, false);
		super.start();
	}

	@Override
	void onCrater(VisionaryTimelines.Event event, int t) {
		Vec3 p = resolve(event, "pos");
		if (p != null) {
			crater(p, event.num("radius", 3.0d), (int) event.num("depth", 2.0d), 0);
		}
	}

	@Override
	void onEvent(VisionaryTimelines.Event event, int t) {
		// Slam damage lands only if the timeline's damage event falls exactly on slamTick and the
		// target is still valid.
		if ("damage".equals(event.type()) && t == slamTick && targetValid()) {
			damage(target, enhanced ? SLAM_ENHANCED : SLAM);
		}
	}

	/** Vertical lift at tick t: eased rise, then a fast drop back to the ground. */
	static double lift(int t) {
		if (t < 2) {
			return 0.0d;
		}
		if (t < 2 + LIFT_TICKS) {
			// Example: t = 22 gives prog 0.5 and a height of 8 * (1 - cos(pi/2)) / 2 = 4. During
			// the drop, t = 45 gives 8 - 2.15 * 3 = 1.55.
			double prog = (t - 2) / (double) LIFT_TICKS;
			return LIFT * (1.0d - Math.cos(Math.PI * prog)) / 2.0d;
		}
		// Dropping: fall quickly back to the ground.
		return Math.max(0.0d, LIFT - DROP_SPEED * (t - 2 - LIFT_TICKS));
	}

	@Override
	boolean step(int age, int t) {
		if (t >= 2 && t < slamTick && targetValid()) {
			// Driving the target to lift(t + 1) puts it at the next tick's height. At t = 45 that
			// is lift(46) = max(0, 8 - 8.6) = 0, so the target is on the ground when the slam
			// lands.
			Vec3 pos = base.add(0.0d, lift(t + 1), 0.0d);
			VisionaryReworkServer.drive(target, pos);
			int local = t - 2;
			// Damage ticks fall at local 0, 5, ..., 40, which is t = 2 to 42, giving nine hits
			// before the slam.
			if (local % DOT_EVERY == 0) {
				damage(target, enhanced ? DOT_ENHANCED : DOT);
				if (enhanced && target instanceof ServerPlayer player) {
					GintoServer.drainRei(player, DRAIN);
				}
			}
		}
		if (t == slamTick + REMOVE_AFTER && target != null) {
			release(target);
		}
		// The cast finishes at the timeline's length, or at tick 64 when there is no timeline.
		return t >= (timeline != null ? timeline.length() : slamTick + REMOVE_AFTER + 12);
	}
}
