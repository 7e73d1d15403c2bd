package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Hand-to-hand fighting for a human NPC: punch chains, a rush combo and a dash kick, with circling
/// rests in between. Without a target it falls back to a passive brain.
///
/// **Chains.** Two or three light punches, sometimes closed by the heavy fourth. Each punch lands at
/// [#PUNCH_HIT] ticks into its clip, and the next follows as soon as the clip ends while the target
/// stays close.
///
/// **Spacing.** After a combo he rests for a randomised while, circling and holding about
/// [#SPACING] blocks; out of range he closes in, sprinting past [#RUN_FROM].
///
/// **Special moves.**
///
/// * **Rush combo** — in striking range: two light punches and a heavy one.
/// * **Dash kick** — a target in view just outside striking range: he slides in and lands a heavy kick.
final class HakudaBrain implements HumanNpcBrain {
	private final HumanNpcEntity npc;
	private final PassiveBrain calm;
	private final List<Integer> combo = new ArrayList<>();
	/// Which step of the current chain is playing.
	private int comboAt;
	/// The tick the current swing started, or `Long.MIN_VALUE` when none is playing.
	private long stepStart = Long.MIN_VALUE;
	private long restUntil;
	/// Which kind of swing is playing.
	private Move move = Move.CHAIN;
	/// Where a sliding move started.
	private Vec3 origin = Vec3.ZERO;
	/// Which way he circles while holding distance.
	private float circle = 1f;
	private String state = "idle";

	HakudaBrain(HumanNpcEntity npc) {
		this.npc = npc;
		this.calm = new PassiveBrain(npc);
	}

	/// The kind of swing being thrown.
	enum Move { CHAIN, RUSH, DASH_KICK }

	/// Whether a swing is playing.
	boolean busy() {
		return stepStart != Long.MIN_VALUE;
	}

	/// Builds a chain of punch indices: two or three light ones (never more than `chainLength - 1`),
	/// then sometimes the last, heavy one. Both rolls are taken by the caller.
	static List<Integer> combo(int chainLength, double lengthRoll, double heavyRoll) {
		List<Integer> out = new ArrayList<>();
		// Light punch count: 2 or 3 by the roll, capped at chainLength - 1 and never below 1. With
		// 4 clips and a roll of 0.7, this gives 3 light punches (indices 0, 1, 2), plus index 3 if
		// heavyRoll < 0.35. With chainLength 1, one punch of index 0 and no heavy.
		int light = Math.min(Math.max(1, chainLength - 1), lengthRoll < 0.5 ? 2 : 3);
		for (int i = 0; i < light; i++) out.add(i);
		// The heavy punch is only added when a slot remains above the light ones.
		if (chainLength > light && heavyRoll < HEAVY_CHANCE) out.add(chainLength - 1);
		return out;
	}

	/// Whether a swing connects: the target is within reach plus half its width, and the direction to
	/// it is within [#HALF_ANGLE] of where he faces. `dx`/`dz` are the target's offset from him.
	static boolean lands(double dx, double dz, double halfWidth, float yaw, float facing) {
		double reach = REACH + halfWidth;
		// Distance is compared squared. With a target half width of 0.3, reach is 2.7, so dx² +
		// dz² must be ≤ 7.29.
		return dx * dx + dz * dz <= reach * reach
				&& Math.abs(Mth.wrapDegrees(yaw - facing)) <= HALF_ANGLE;
	}

	@Override
	public void tick(ServerLevel level, long now) {
		npc.setDrawn(false);
		LivingEntity target = npc.target();
		if (target == null) {
			// No target: drop any swing in progress and act calm.
			if (stepStart != Long.MIN_VALUE || !combo.isEmpty()) reset();
			this.state = "idle";
			calm.tick(level, now);
			return;
		}
		// A swing in progress runs until it is finished.
		if (stepStart != Long.MIN_VALUE) {
			if (move == Move.CHAIN) tickStep(level, target, now);
			else tickMove(level, target, now);
			return;
		}
		double dist = npc.horizontalDistance(target);
		if (now < restUntil) {
			giveGround(target, dist, now);
			return;
		}
		boolean seen = npc.hasLineOfSight(target);
		// Dash kick: only at a target in view, just outside striking range.
		if (seen && dist > 3.2 && dist <= DASH_FROM
				&& level.getRandom().nextDouble() < DASH_CHANCE) {
			begin(level, target, Move.DASH_KICK, DASH_TICKS, "yoru_dash_kick", now);
			return;
		}
		if (dist > STRIKE_RANGE || !seen) {
			approach(target, dist, now);
			return;
		}
		// In range: sometimes the rush combo, otherwise a chain.
		if (level.getRandom().nextDouble() < RUSH_CHANCE) {
			begin(level, target, Move.RUSH, RUSH_TICKS, "yoru_rush_combo", now);
			return;
		}
		move = Move.CHAIN;
		combo.clear();
		combo.addAll(combo(PUNCH_TICKS.length, level.getRandom().nextDouble(), level.getRandom().nextDouble()));
		comboAt = 0;
		startStep(level, target, now);
	}

	/// Starts the current chain step: the clip plays, the whoosh sounds, the body holds still, and
	/// [#tickStep] lands the blow.
	private void startStep(ServerLevel level, LivingEntity target, long now) {
		int step = combo.get(comboAt);
		npc.stationary();
		npc.face(target);
		stepStart = now;
		state = "punch_" + (step + 1);
		npc.play(1, "yoru_punch_" + (step + 1), PUNCH_TICKS[step], false);
		npc.sound(level, BleachSounds.SWOOSH.get(), 0.6F, 1.0F + step * 0.04F);
		npc.count("punch");
	}

	/// One chain step mid-animation: turn toward the target, land the blow at [#PUNCH_HIT], and when
	/// the clip runs out either start the next step or rest.
	private void tickStep(ServerLevel level, LivingEntity target, long now) {
		int step = combo.get(comboAt);
		// stepStart is never MIN_VALUE here, since this runs only while a swing plays, so the
		// subtraction cannot overflow.
		int age = (int) (now - stepStart);
		if (age < PUNCH_HIT) npc.turnToward(target, 25f);
		// The hit is tested with ==, so it lands once per step. A step whose tick is skipped never
		// lands.
		if (age == PUNCH_HIT) punch(level, target, step == PUNCH_TICKS.length - 1, 1f);
		// The step ends one tick after its clip length: the 7-tick clip finishes when age reaches
		// 8.
		if (age <= PUNCH_TICKS[step]) return;
		stepStart = Long.MIN_VALUE;
		comboAt++;
		// The next step follows at once while the target is alive and still close; otherwise rest.
		if (comboAt < combo.size() && target.isAlive() && npc.horizontalDistance(target) <= STRIKE_RANGE + 1) {
			startStep(level, target, now);
		} else {
			rest(level, now);
		}
	}

	/// Starts one of the special moves and plays its clip.
	private void begin(ServerLevel level, LivingEntity target, Move kind, int ticks, String clip, long now) {
		move = kind;
		npc.stationary();
		npc.face(target);
		origin = npc.position();
		stepStart = now;
		state = kind.name().toLowerCase(Locale.ROOT);
		npc.play(1, clip, ticks, false);
		npc.sound(level, BleachSounds.SWOOSH.get(), 0.6F, 0.95F);
		npc.count(state);
	}

	/// A special move playing out: it turns him, slides him, and lands its blows on fixed ticks, then
	/// rests once the clip is over.
	private void tickMove(ServerLevel level, LivingEntity target, long now) {
		int age = (int) (now - stepStart);
		switch (move) {
			case DASH_KICK -> {
				if (age < 3) npc.turnToward(target, 30f);
				// From tick 3 to 6 he slides in, stopping short of the target; the kick lands at 6.
				if (age >= 3 && age <= 6) {
					var toward = new Vec3(target.getX() - npc.getX(), 0, target.getZ() - npc.getZ());
					// A target directly on top of him has no direction, so normalising it is
					// avoided and he stays put.
					var stop = toward.lengthSqr() < 1.0E-4 ? npc.position()
							: target.position().subtract(toward.normalize().scale(1.2));
					// The fraction runs from 0.25 at tick 3 to 1.0 at tick 6, so he arrives at the
					// stop point, 1.2 blocks short of the target, on the kick tick.
					slide(level, origin.lerp(stop, (age - 2) / 4.0));
				}
				if (age == 6) punch(level, target, true, 1f);
			}
			case RUSH -> {
				if (age < 6) npc.turnToward(target, 30f);
				// Two light punches, then a heavy one.
				if (age == 6 || age == 10) punch(level, target, false, 1f);
				if (age == 14) punch(level, target, true, 1f);
			}
			default -> {}
		}
		// Like chain steps, the move ends only once age reaches its clip length: 18 ticks for the
		// rush, 19 for the dash kick.
		if (age < (move == Move.RUSH ? RUSH_TICKS : DASH_TICKS)) return;
		stepStart = Long.MIN_VALUE;
		rest(level, now);
	}

	/// Moves him to `to` if his box fits there.
	private void slide(ServerLevel level, Vec3 to) {
		AABB box = npc.getDimensions(npc.getPose()).makeBoundingBox(to);
		// A blocked position is skipped for that tick rather than clipped, so the slide can stall
		// but never puts him into blocks.
		if (!level.noCollision(npc, box)) return;
		npc.teleportTo(to.x, to.y, to.z);
		npc.setDeltaMovement(Vec3.ZERO);
	}

	/// After a combo: a randomised pause, circling in a random direction.
	private void rest(ServerLevel level, long now) {
		combo.clear();
		move = Move.CHAIN;
		circle = level.getRandom().nextBoolean() ? 1f : -1f;
		// nextInt(REST_JITTER + 1) includes REST_JITTER itself, so a rest lasts 18 to 32 ticks.
		restUntil = now + REST_TICKS + level.getRandom().nextInt(REST_JITTER + 1);
	}

	@Override
	public void onAttackDefended(boolean parried) {
		long now = npc.level().getGameTime();
		// This must be read before reset() clears stepStart.
		boolean wasAttacking = stepStart != Long.MIN_VALUE;
		reset();
		if (parried) {
			// A parry sets him back briefly.
			restUntil = Math.max(restUntil, now + 4L);
			this.state = "parried";
		} else if (wasAttacking) {
			// A blocked swing costs him a longer pause.
			restUntil = Math.max(restUntil, now + 9L);
		}
	}

	/// Lands one punch if it connects and he can see the target. `heavy` uses the heavy damage, the
	/// strong sound and a shove; `multiplier` scales the damage.
	private void punch(ServerLevel level, LivingEntity target, boolean heavy, float multiplier) {
		var toTarget = target.position().subtract(npc.position());
		float facing = HumanNpcEntity.yawFrom(npc.position(), target.position());
		if (!lands(toTarget.x, toTarget.z, target.getBbWidth() * 0.5, facing, npc.getYRot())
				|| !npc.hasLineOfSight(target)) return;
		float damage = (heavy ? HEAVY_DAMAGE : PUNCH_DAMAGE) * multiplier;
		boolean dealt = AbilityHurtSound.muted(
			() -> target.hurtServer(level, npc.damageSources().mobAttack(npc), damage));
		if (dealt) {
			npc.count(heavy ? "punch_heavy_hit" : "punch_hit");
			level.playSound(null, target.getX(), target.getY(0.6), target.getZ(),
					heavy ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_WEAK,
					SoundSource.NEUTRAL, 0.9F, 0.95F + level.getRandom().nextFloat() * 0.1F);
			// A heavy blow shoves the target away from him and marks it so the push reaches the client.
			if (heavy) {
				Vec3 shove = new Vec3(toTarget.x, 0, toTarget.z);
				shove = shove.lengthSqr() < 1.0E-4 ? Vec3.ZERO : shove.normalize().scale(0.55);
				target.push(shove.x, 0.15, shove.z);
				// Setting hurtMarked makes the server send the new velocity, so the client sees
				// the push.
				target.hurtMarked = true;
			}
		}
	}

	/// Closes on the target, sprinting when far away and re-pathing every few ticks.
	private void approach(LivingEntity target, double dist, long now) {
		this.state = "approach";
		npc.turnToward(target, 20f);
		boolean open = dist > RUN_FROM;
		npc.setSprinting(open);
		// Adding the entity id spreads re-pathing across ticks, so several NPCs do not all re-path
		// on the same tick.
		if (npc.getNavigation().isDone() || (now + npc.getId()) % 5L == 0L) {
			npc.runTo(target, open ? 1.35 : 1.05);
		}
	}

	/// Holds distance between combos: backs off when too close, steps in when too far, and circles.
	private void giveGround(LivingEntity target, double dist, long now) {
		this.state = "circle";
		npc.getNavigation().stop();
		npc.setSprinting(false);
		npc.face(target);
		// Negative forward speed backs him off below 3 blocks, he steps in beyond 4.5 blocks, and
		// between those he only circles.
		float retreat = dist < SPACING ? -0.6F : dist > 4.5 ? 0.5F : 0F;
		npc.getMoveControl().strafe(retreat, 0.45F * circle);
	}

	private void reset() {
		stepStart = Long.MIN_VALUE;
		combo.clear();
		move = Move.CHAIN;
		npc.stopAction();
	}

	@Override
	public String state() {
		return state;
	}

	/// Reach of a swing, before the target's half width is added.
	static final double REACH = 2.4;
	/// Half the forward cone a swing covers, in degrees.
	static final double HALF_ANGLE = 70.0;
	/// Horizontal distance within which a chain or rush can start.
	static final double STRIKE_RANGE = 2.2;
	/// Past this he sprints to close in; closer he walks.
	static final double RUN_FROM = 5.0;
	/// Ticks of rest after a combo, plus up to [#REST_JITTER] more.
	static final int REST_TICKS = 18;
	static final int REST_JITTER = 14;
	/// Closer than this while resting, he backs off.
	static final double SPACING = 3.0;
	/// Damage per punch.
	static final float PUNCH_DAMAGE = 3.0F;
	static final float HEAVY_DAMAGE = 5.0F;
	/// How often a chain ends with the heavy punch.
	static final double HEAVY_CHANCE = 0.35;
	/// Clip length of each chain punch, in ticks.
	static final int[] PUNCH_TICKS = {7, 8, 9, 10};
	/// The tick within a chain step at which the punch lands.
	static final int PUNCH_HIT = 3;
	/// Length of the rush combo clip.
	static final int RUSH_TICKS = 18;
	/// Length of the dash kick clip.
	static final int DASH_TICKS = 19;
	/// Chance, in striking range, to throw the rush instead of a chain.
	static final double RUSH_CHANCE = 0.30;
	/// Chance, just outside striking range, to throw the dash kick.
	static final double DASH_CHANCE = 0.35;
	/// Furthest distance the dash kick is thrown from.
	static final double DASH_FROM = 6.0;
}
