package net.mcreator.bleachcraft.ability.visionary;

import java.util.HashSet;
import java.util.Set;

import net.mcreator.bleachcraft.ability.explode.ExplodeKitMath;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Visionary {@code Z} - pillar eruption.
 * <p>
 * Base launches the chosen foe, or every foe around a chosen point, on a stone pillar. Enhanced strikes
 * with a centre arch at the target and two side arches sweeping in from beside the caster. Limitless hits
 * with repeated stone waves; the final wave reaches further and knocks survivors away.
 * <p>
 * Self-cast rides the pillar: the caster rises, holds at the top, then drops under slow falling while
 * nearby enemies are damaged and stunned.
 */
final class VisionaryPillarCast extends VisionaryCast {
	// Ticks.
	static final int RUMBLE = 10;    // 0.50s before the pillar rises
	static final int RISE = 6;       // 0.30s pillar climbs
	static final int HOLD = 14;      // 0.70s hangs at height
	static final int HIT = 11;       // 0.55s eruption damage
	// Launch constants.
	static final int LOCK = 100;      // 5.00s launched foes are held under control
	static final int SLOW_FALL = 120; // 6.00s slow falling after the launch
	static final double HEIGHT = 16.0, DAMAGE = 40.0, LAUNCH_Y = 1.9,
			// Self-cast eruption around the caster.
			SELF_DAMAGE = 22.0, SELF_AOE = 3.5;
	static final int SELF_CC = 24;
	// Enhanced arches: a centre arch at the target and two side arches along lanes toward it.
	static final double ARCH_DAMAGE = 26.0, ARCH_AOE = 2.75, ARCH_SIDE = 2.6, ARCH_LANE = 1.25,
			ARCH_KNOCK = 1.42, ARCH_KNOCK_Y = 0.34;
	// Limitless waves; the final wave has a larger radius and knocks foes away.
	static final double WAVE_DAMAGE = 14.5, WAVE_DAMAGE_ENHANCED = 18.5, FINAL_KNOCK = 2.85, FINAL_AOE = 3.5;
	static final int WAVE_STUN = 20, FINAL_WAVE = 41;
	// Radius around the impact point when no target is chosen.
	static final double POINT_AOE = 2.75;

	private final boolean selfCast;
	private boolean riding;

	// Cracks spreading from the base eruption crater.
	static final int ERUPT_CRACKS = 4;
	static final double ERUPT_CRACK_LENGTH = 3.0;

	VisionaryPillarCast(LivingEntity caster, LivingEntity owner, int slot, boolean enhanced,
						boolean limitless, LivingEntity target, Vec3 point) {
		// Self-cast only when nothing is selected and the cast is base rank.
		super(caster, owner, slot, 'Z', enhanced, limitless, target,
				target != null ? target.position() : point != null ? point : caster.position());
		// This must agree with the position handed to super. Self-cast falls back to the caster's
		// own position only when neither a target nor a point was given.
		this.selfCast = target == null && point == null && !enhanced && !limitless;
	}

	@Override double scale() { return limitless ? 1.2 : 1.0; }

	private int busyTicks() {
		// Busy window in ticks by rank: limitless 44, enhanced 14, self-cast 30, otherwise 16.
		// Self-cast needs 30 so the lock covers the whole ride, which dismounts at tick 30.
		return limitless ? 44 : enhanced ? 14 : selfCast ? 30 : 16;
	}

	@Override boolean busy(int age) { return age < busyTicks(); }

	/**
	 * The caster lock lasts exactly as long as the busy window. The second argument is false only
	 * for self-cast, the one case where the caster is moved.
	 */
	@Override void start() { lockCaster(busyTicks(), !selfCast); super.start(); }

	@Override int cueTargetId() { return selfCast ? -1 : super.cueTargetId(); }

	@Override Vec3 targetFeet() { return selfCast ? feet : super.targetFeet(); }

	@Override void onCrater(VisionaryTimelines.Event e, int rel) {
		// The caster stands on the pillar during self-cast, so no ground is carved under it.
		if (selfCast) return;                       // self-cast makes no crater
		Vec3 at = resolve(e, "pos");
		if (at == null) return;
		// Base rank cracks outward from the crater; enhanced and limitless only dig it. Both
		// default to radius 2.5 and depth 2 when the event omits them.
		if (!enhanced && !limitless) slam(at, e.num("radius", 2.5), (int) e.num("depth", 2d), ERUPT_CRACKS, ERUPT_CRACK_LENGTH);
		else crater(at, e.num("radius", 2.5), (int) e.num("depth", 2d));
	}

	@Override void onEvent(VisionaryTimelines.Event e, int rel) {
		if (!"damage".equals(e.type())) return;
		// Limitless answers every damage event. Waves at rel 41 or later count as final.
		if (limitless) wave(rel >= FINAL_WAVE);
		else if (enhanced) arches();
		else if (rel == HIT) eruption();
	}

	private void eruption() {
		if (selfCast) {
			for (LivingEntity v : enemiesNear(feet.add(0, 1, 0), SELF_AOE)) {
				damage(v, SELF_DAMAGE);
				if (v.isAlive()) control(v, SELF_CC, true);
			}
			return;
		}
		// With no target, launch every foe around the chosen point.
		if (target == null) {
			for (LivingEntity v : enemiesNear(targetFeet().add(0, 1, 0), POINT_AOE)) launch(v);
			return;
		}
		if (targetValid()) launch(target);
	}

	private void launch(LivingEntity v) {
		damage(v, DAMAGE);
		if (!v.isAlive()) return;
		// Hold the foe, throw it upward, then slow its fall.
		control(v, LOCK, false);
		VisionaryReworkServer.push(v, new Vec3(0, LAUNCH_Y, 0));
		v.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SLOW_FALL, 0, false, false, true));
	}

	private void arches() {
		Vec3 end = targetFeet();
		Set<LivingEntity> hit = new HashSet<>();
		// Centre arch at the target: double arch damage and full knockback.
		for (LivingEntity v : enemiesNear(end.add(0, 1, 0), ARCH_AOE)) {
			// ARCH_DAMAGE doubled gives 52 damage. Each foe caught here is recorded so the side
			// arches skip it.
			hit.add(v); damage(v, ARCH_DAMAGE * 2.0); knock(v, ARCH_KNOCK, ARCH_KNOCK_Y);
		}
		// Two side arches sweeping lanes from beside the caster to the target, at half knockback.
		for (double side : new double[] { -1.0, 1.0 }) {
			// Each lane starts 2.6 blocks to the caster's left or right and 0.5 blocks back, then
			// runs to the target's feet.
			Vec3 from = VisionaryTimelines.toWorld(feet, yaw, new Vec3(side * ARCH_SIDE, 0, -0.5));
			Vec3 mid = from.add(end).scale(0.5);
			// The query radius is half the lane length plus the lane width, so the sphere covers
			// the whole capsule. The exact distance test below then trims it.
			double half = from.distanceTo(end) / 2.0 + ARCH_LANE;
			for (LivingEntity v : enemiesNear(mid.add(0, 1, 0), half)) {
				// A foe counts as in the lane when its edge, taken as half its bounding-box width,
				// is within ARCH_LANE of the segment. A foe already hit by an earlier arch is
				// skipped.
				if (hit.contains(v) || laneDistance(v.position(), from, end) > ARCH_LANE + v.getBbWidth() / 2f) continue;
				hit.add(v); damage(v, ARCH_DAMAGE); knock(v, ARCH_KNOCK * 0.5, ARCH_KNOCK_Y);
			}
		}
	}

	private void wave(boolean finalWave) {
		// Non-final waves use the smaller point radius of 2.75; the final wave reaches 3.5.
		for (LivingEntity v : enemiesNear(targetFeet().add(0, 1, 0), finalWave ? FINAL_AOE : POINT_AOE)) {
			damage(v, enhanced ? WAVE_DAMAGE_ENHANCED : WAVE_DAMAGE);
			if (!v.isAlive()) continue;
			if (finalWave) {
				// The final wave frees the foe from control before knocking it away.
				release(v);
				knock(v, FINAL_KNOCK, 0.5);
			}
			else control(v, WAVE_STUN, true);
		}
	}

	private void knock(LivingEntity v, double push, double lift) {
		if (!v.isAlive()) return;
		// Knockback points horizontally away from the caster, with its vertical part set
		// separately by lift.
		Vec3 away = ExplodeKitMath.flat(v.position().subtract(caster.position()));
		VisionaryReworkServer.push(v, new Vec3(away.x * push, lift, away.z * push));
	}

	/**
	 * Horizontal distance from the point to the from–to segment, ignoring Y.
	 */
	private static double laneDistance(Vec3 point, Vec3 from, Vec3 to) {
		double dx = to.x - from.x, dz = to.z - from.z, l2 = dx * dx + dz * dz;
		// u is the projection clamped to 0..1 so that points beyond either end measure to the
		// endpoint. A zero-length lane is measured from its start.
		double u = l2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((point.x - from.x) * dx + (point.z - from.z) * dz) / l2));
		double x = from.x + dx * u - point.x, z = from.z + dz * u - point.z;
		return Math.sqrt(x * x + z * z);
	}

	@Override boolean movesCaster() { return riding; }

	@Override boolean step(int age, int rel) {
		if (selfCast) ride(rel);
		// When no timeline is loaded, the cast ends at rel 48.
		return rel >= (timeline != null ? timeline.length() : 48);
	}

	/** Self-cast ride: climb for six ticks, hold until tick 30, then dismount. */
	private void ride(int rel) {
		// Climbs during rel 10–15, six steps of 4/1.5 blocks each, for 16 blocks in total,
		// matching HEIGHT.
		if (rel >= 10 && rel < 16) {
			riding = true;
			caster.setNoGravity(true);
			Vec3 move = new Vec3(0, 4.0 / 1.5, 0);
			if (caster instanceof ServerPlayer player) RootMotionMover.move(player, move, 0);
			else caster.move(MoverType.SELF, move);
			// Velocity and fall distance are cleared each tick so gravity and landing damage never
			// build up during the ride.
			caster.setDeltaMovement(Vec3.ZERO);
			caster.resetFallDistance();
		} else if (riding && rel < 30) {
			caster.setDeltaMovement(Vec3.ZERO);
			// Marks velocity as changed so the zeroed motion is sent to the client.
			caster.hurtMarked = true;
			caster.resetFallDistance();
		} else if (riding) {
			dismount();
		}
	}

	private void dismount() {
		riding = false;
		caster.setNoGravity(false);
		// Slow falling so the caster comes down gently from the pillar.
		caster.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false, true));
		caster.resetFallDistance();
	}

	@Override void cancel() {
		// Cancelling mid-ride still restores gravity and adds slow falling.
		if (riding) dismount();
		super.cancel();
	}
}
