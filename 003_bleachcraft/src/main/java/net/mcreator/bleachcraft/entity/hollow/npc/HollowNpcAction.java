package net.mcreator.bleachcraft.entity.hollow.npc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.classification.HollowClassified;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One server-side execution of a hollow NPC move: plays its clip and wind-up
 * effects, fires it at its hit tick and applies damage, knockback and control.
 * Created once per trigger, ticked by the NPC brain and cancelled when the
 * hollow is interrupted.
 */
public final class HollowNpcAction {
	/** Ticks before the hit at which the hollow stops turning and the aim locks. */
	private static final int AIM_LOCK = 4;

	public final HollowNpcMove move;
	private final AbstractStaticHollowEntity hollow;
	private final LivingEntity target;
	private final long start;
	/** Direction the move fires along; tracks the target until the aim locks. */
	private Vec3 aim;
	/** Ground point for BIND; tracks the target until the aim locks. */
	private Vec3 point;
	private @Nullable CeroEntity charge;
	private boolean contacted;
	/** LUNGE travel: direction, speed and the tick until which the dash is driven. */
	private Vec3 dashDir;
	private double dashSpeed;
	private long dashUntil = -1L;
	/** GRAB: whether the target is being held, and where. */
	private boolean held;
	private Vec3 holdAt;
	/** Victims already struck by this move; only multi-shot moves may strike them again. */
	private final Set<Integer> struck = new HashSet<>();

	public HollowNpcAction(AbstractStaticHollowEntity hollow, HollowNpcMove move, LivingEntity target, long start) {
		this.hollow = hollow;
		this.move = move;
		this.target = target;
		this.start = start;
		this.aim = flat(target.position().subtract(hollow.position()), hollow);
		this.point = target.position();
	}

	public long start() {
		return start;
	}

	public LivingEntity target() {
		return target;
	}

	/** LUNGE roots the hollow only until its hit tick; every other move roots it throughout. */
	public boolean roots(long age) {
		// A lunge stops rooting at the hit tick so that the dash velocity can move the hollow.
		return move.kind() != HollowNpcMove.Kind.LUNGE || age < move.hit();
	}

	/** Drives the move for one tick; returns false once its ticks are spent. */
	public boolean tick(ServerLevel level, long now) {
		long age = now - start;
		if (age == 0)
			begin(level);

		// Tracking stops AIM_LOCK ticks before the hit, so the aim and the BIND point freeze and a
		// target can sidestep the locked line.
		if (age <= move.hit() - AIM_LOCK && target.isAlive()) {
			hollow.faceToward(target, hollow.turnRate());
			aim = muzzleAim();
			if (move.kind() == HollowNpcMove.Kind.BIND)
				point = target.position(); // follow the target until the aim locks
		}
		// The charge effect follows the muzzle only until the hit tick. After that, cero() has
		// already stopped it.
		if (charge != null && age < move.hit())
			CeroVfx.follow(charge, muzzle(), aim);

		// A move with zero shots still fires once. Shot k fires at hit + k * interval, so every
		// shot must land before move.ticks() or it never fires.
		for (int shot = 0; shot < Math.max(1, move.shots()); shot++)
			if (age == move.hit() + (long) shot * move.interval())
				release(level, shot);

		// Once contacted is true (set by a hit, by cancel() or by the first contact), no more
		// driving or contact checks happen.
		if (move.kind() == HollowNpcMove.Kind.LUNGE && age > move.hit() && !contacted) {
			if (age <= dashUntil)
				drive();
			if (age <= dashUntil + 3)
				lungeContact(level); // +3: a few grace ticks for contact after the dash ends
		}

		if (move.kind() == HollowNpcMove.Kind.GRAB && held)
			hold(level, age);

		return age < move.ticks();
	}

	public void cancel() {
		if (charge != null)
			CeroVfx.stop(charge);
		// contacted and held are set so that a cancelled action does no more dash contact and does
		// not keep holding its target.
		charge = null;
		contacted = true;
		held = false;
	}

	private void begin(ServerLevel level) {
		hollow.playClip(move.clip());
		switch (move.kind()) {
			case CERO -> {
				CeroStyle style = move.cero();
				charge = CeroVfx.charge(hollow, style, muzzle(), aim, Math.max(1, move.hit()), ceroScale());
				// Salvo moves use a higher pitch for the charge sound.
				level.playSound(null, hollow.getX(), hollow.getEyeY(), hollow.getZ(), BleachSounds.CERO_BASIC.get(), SoundSource.HOSTILE, 1f, move.shots() > 1 ? 1.1f : 0.85f);
			}
			case ROAR -> {
				if (move.vfx() != null)
					HollowVfx.ability(hollow, move.vfx());
				level.playSound(null, hollow.getX(), hollow.getEyeY(), hollow.getZ(), BleachSounds.HOLLOW_ROAR.get(), SoundSource.HOSTILE, 1f, pitch(0.72f));
			}
			case BIND -> {
				if (move.vfx() != null)
					HollowVfx.ability(hollow, move.vfx(), null, point);
				level.playSound(null, point.x, point.y, point.z, SoundEvents.NETHER_BRICKS_PLACE, SoundSource.HOSTILE, 0.9f, 0.6f);
			}
			default -> {
				if (move.vfx() != null)
					HollowVfx.ability(hollow, move.vfx(), target, null);
				level.playSound(null, hollow.getX(), hollow.getY(), hollow.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 0.8f, pitch(0.8f));
			}
		}
	}

	private void release(ServerLevel level, int shot) {
		switch (move.kind()) {
			case CERO -> cero(level, shot);
			case ROAR -> roar(level);
			case BIND -> bind(level);
			case LUNGE -> dash();
			case SLAM -> slam(level);
			case SHOT -> shot(level);
			case GRAB -> grab(level);
			case PULL -> pull(level);
		}
	}

	/** LUNGE: plans the dash toward the target; contact is checked separately while it travels. */
	private void dash() {
		if (!target.isAlive())
			return;
		Vec3 to = target.position().subtract(hollow.position());
		boolean flying = hollow.isNoGravity();
		// Flyers dash along the full 3D direction, ground hollows horizontally.
		dashDir = flying ? to.normalize() : flat(to, hollow);
		dashSpeed = hollow.getBbHeight() > 4 ? 1.0 : 0.9;
		// Dash long enough to close the gap between the hitboxes, within 3..12 ticks.
		double gap = Math.max(0, to.horizontalDistance() - hollow.getBbWidth() * 0.5 - target.getBbWidth() * 0.5);
		// The dash length is the gap divided by the speed, plus one tick, clamped to 3..12 ticks
		// after the hit tick. For example, a gap of 5 blocks at speed 0.9 gives ceil(5.56)+1 = 7
		// ticks, so the dash runs until hit+7.
		dashUntil = move.hit() + Math.max(3, Math.min(12, (long) Math.ceil(gap / dashSpeed) + 1));
		drive();
		// Ground hollows get a small hop; flyers don't.
		hollow.setDeltaMovement(hollow.getDeltaMovement().add(0, flying ? 0 : 0.12, 0));
		hollow.level().playSound(null, hollow.getX(), hollow.getY(), hollow.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.9f, pitch(0.7f));
	}

	/** Holds the dash velocity each tick; the vertical axis is only driven for flyers. */
	private void drive() {
		if (dashDir == null)
			return;
		Vec3 motion = hollow.getDeltaMovement();
		hollow.setDeltaMovement(dashDir.x * dashSpeed, hollow.isNoGravity() ? dashDir.y * dashSpeed : motion.y, dashDir.z * dashSpeed);
		hollow.hurtMarked = true;
	}

	/** Strikes the target once it is within reach during the dash, then brakes the hollow. */
	private void lungeContact(ServerLevel level) {
		if (!target.isAlive())
			return;
		double reach = hollow.getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + move.radius();
		if (hollow.distanceTo(target) > reach || !hollow.hasLineOfSight(target))
			return;
		contacted = true;
		if (strike(level, target, move.damage())) {
			ride(target);
			push(target, flat(target.position().subtract(hollow.position()), hollow), 0.7, 0.18);
			impact(level, target, SoundEvents.PLAYER_ATTACK_KNOCKBACK);
		}
		Vec3 motion = hollow.getDeltaMovement();
		// The hollow keeps 20 percent of its horizontal speed after contact, whether or not the
		// strike landed.
		hollow.setDeltaMovement(motion.x * 0.2, motion.y, motion.z * 0.2);
		hollow.hurtMarked = true;
	}

	/** SLAM: hits foes in a wide arc in front of the hollow. */
	private void slam(ServerLevel level) {
		Vec3 forward = forward();
		Vec3 origin = hollow.position();
		double radius = move.radius() + hollow.getBbWidth() * 0.5;
		for (LivingEntity victim : foes(level, new AABB(origin, origin).inflate(radius + 1, 2.5, radius + 1))) {
			Vec3 to = victim.position().subtract(origin);
			double dist = to.horizontalDistance();
			if (dist > radius + victim.getBbWidth() * 0.5)
				continue;
			// Victims very close to the hollow are hit regardless of direction.
			if (dist > 0.8 && flat(to, hollow).dot(forward) < 0.3)
				continue;
			if (!hollow.hasLineOfSight(victim))
				continue;
			if (strike(level, victim, move.damage())) {
				ride(victim);
				push(victim, flat(to, hollow), 0.55, 0.1);
			}
		}
		Vec3 at = origin.add(forward.scale(hollow.getBbWidth() * 0.5 + 1.0));
		level.playSound(null, at.x, at.y, at.z, hollow.getBbHeight() > 3.5 ? BleachSounds.MENOS_STOMP.get() : BleachSounds.LARGE_IMPACT.get(), SoundSource.HOSTILE, 0.9f, pitch(0.8f));
	}

	/** ROAR: area around the body; slows, and when it deals damage also staggers. */
	private void roar(ServerLevel level) {
		Vec3 center = hollow.position().add(0, hollow.getBbHeight() * 0.4, 0);
		double radius = move.radius();
		for (LivingEntity victim : foes(level, new AABB(center, center).inflate(radius, 3, radius))) {
			Vec3 to = victim.position().subtract(hollow.position());
			if (to.horizontalDistance() > radius + hollow.getBbWidth() * 0.5 + victim.getBbWidth() * 0.5)
				continue;
			// When a roar deals damage, victims it fails to hurt get no slow, hitstun or push. A
			// damage-free roar affects everyone in range.
			if (move.damage() > 0 && !strike(level, victim, move.damage()))
				continue;
			if (move.control() > 0)
				victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, move.control() * 2, 1, false, false, true), hollow);
			if (move.damage() > 0) {
				// The roar's hitstun is capped at 10 ticks, however large the control value is.
				CombatControlService.apply(hollow, victim, CombatControlRequest.hitstun(Math.min(10, move.control()))
					.source("hollow_npc_roar").debugCaster(hollow).build());
			}
			push(victim, flat(to, hollow), move.damage() > 0 ? 0.8 : 0.3, 0.15);
		}
	}

	private void cero(ServerLevel level, int shot) {
		if (charge != null) {
			CeroVfx.stop(charge);
			charge = null;
		}
		CeroStyle style = move.cero();
		Vec3 dir = aim;
		Vec3 from = muzzle();
		if (move.shots() > 1) {
			// Multi-shot: fan the beams out alternately left and right and
			// offset each sideways from the muzzle.
			double spread = move.shots() > 4 ? 4.0 : 2.0;
			// Beam k of n is turned by spread * ceil(k/2) / (n/2) degrees, with even shots going
			// left and odd shots going right. For n = 4 and spread 2.0 that gives -0, +2, -2 and
			// +4 degrees, so the first beam stays on the aim line.
			double yaw = (shot % 2 == 0 ? -1 : 1) * spread * ((shot + 1) / 2) / Math.max(1, move.shots() / 2);
			dir = rotateYaw(dir, Math.toRadians(yaw));
			Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize().scale((shot % 2 == 0 ? -1 : 1) * hollow.getBbWidth() * 0.18);
			from = from.add(side);
		}
		// The beam runs 6 blocks past maxRange and is cut short at the first solid block.
		double range = move.maxRange() + 6;
		Vec3 end = clipped(level, from, from.add(dir.scale(range)));
		double length = from.distanceTo(end);
		CeroSkills.showStyled(hollow, style, from, dir, length, 0, ceroScale());
		level.playSound(null, from.x, from.y, from.z, BleachSounds.CERO_SHORT.get(), SoundSource.HOSTILE, move.shots() > 1 ? 0.6f : 1.1f, pitch(0.9f));

		double radius = move.radius();
		AABB sweep = new AABB(from, end).inflate(radius + 1);
		for (LivingEntity victim : foes(level, sweep)) {
			AABB box = victim.getBoundingBox().inflate(radius);
			// A victim is hit when its box, inflated by the move radius, contains the muzzle or is
			// crossed by the segment from the muzzle to the clipped end.
			if (!box.contains(from) && box.clip(from, end).isEmpty())
				continue;
			if (strike(level, victim, move.damage())) {
				push(victim, flat(dir, hollow), move.shots() > 1 ? 0.15 : 0.6, 0.05);
				if (move.shots() <= 1)
					impact(level, victim, BleachSounds.LARGE_IMPACT.get());
			}
			// The break runs even when the strike fails, so a salvo beam is spent on the first
			// victim it overlaps, in list order.
			if (move.shots() > 1)
				break; // salvo beams stop at the first victim in their path
		}
	}

	/** SHOT: a single hit on the target if it lies within the locked aim line. */
	private void shot(ServerLevel level) {
		if (!target.isAlive() || !hollow.hasLineOfSight(target))
			return;
		Vec3 from = muzzle();
		Vec3 to = center(target).subtract(from);
		if (to.length() > move.maxRange() + 2)
			return;
		// This is the perpendicular distance from the target's center to the aim line through the
		// muzzle. The line is the component of the target offset that is not along the aim.
		double off = to.subtract(aim.scale(to.dot(aim))).length();
		// A target behind the muzzle (a non-positive dot product) is rejected even when it is
		// close to the line.
		if (to.dot(aim) <= 0 || off > move.radius() + target.getBbWidth() * 0.5)
			return;
		if (strike(level, target, move.damage())) {
			ride(target);
			impact(level, target, SoundEvents.SLIME_BLOCK_BREAK);
		}
	}

	/** GRAB: hits a target in front, applies hard CC and holds it until the toss. */
	private void grab(ServerLevel level) {
		if (!target.isAlive())
			return;
		Vec3 to = target.position().subtract(hollow.position());
		double reach = hollow.getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + move.radius();
		if (to.horizontalDistance() > reach || flat(to, hollow).dot(forward()) < 0.2 || !hollow.hasLineOfSight(target))
			return;
		if (!strike(level, target, move.damage()))
			return;
		CombatControlService.apply(hollow, target, CombatControlRequest.hardCc(move.control())
			.source("hollow_npc_grab").debugCaster(hollow).build());
		impact(level, target, SoundEvents.IRON_GOLEM_ATTACK);
		// Only hold the target if the hard CC actually took.
		if (!CombatControlService.isHardCc(target))
			return;
		held = true;
		holdAt = target.position();
	}

	private void hold(ServerLevel level, long age) {
		if (!target.isAlive()) {
			held = false;
			return;
		}
		Vec3 forward = forward();
		// The hold lasts the control value in ticks after the hit, and the toss happens on the
		// first tick at or after hit + control.
		long toss = (long) move.hit() + move.control();
		if (age < toss) {
			pin(level);
			return;
		}
		held = false;
		// Release: fling the target forward.
		if ("mindless_crushing_grab".equals(move.id()))
			hollow.playClip("beast_mindless_crushing_grab_toss_anim");
		target.setDeltaMovement(forward.x * 1.3, 0.55, forward.z * 1.3);
		target.hurtMarked = true;
		// Fall distance is reset so that the toss arc itself does not add fall damage.
		target.fallDistance = 0;
		CombatControlService.apply(hollow, target, CombatControlRequest.hitstun(10)
			.source("hollow_npc_grab_toss").debugCaster(hollow).build());
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 0.8f, 0.8f);
	}

	/** Keeps the held target at the grab point: players are teleported back once
	 * they drift too far, other entities are set in place; upward motion is
	 * suppressed and fall distance reset. */
	private void pin(ServerLevel level) {
		Vec3 here = target.position();
		Vec3 back = holdAt.subtract(here);
		if (target instanceof ServerPlayer player) {
			// A player within 0.35 blocks is steered back by velocity. Only a larger drift
			// triggers a teleport, which keeps the hold from jittering.
			if (back.length() > 0.35) {
				player.teleportTo(level, holdAt.x, holdAt.y, holdAt.z,
					Set.of(), player.getYRot(), player.getXRot(), false);
				player.setDeltaMovement(Vec3.ZERO);
			} else {
				// Vertical motion is limited to zero or downward, so a held target cannot rise.
				player.setDeltaMovement(back.x, Math.min(0, back.y), back.z);
			}
		} else {
			// A non-player target is set straight at the grab point but keeps the lower of its own
			// Y and the grab Y, so it can sink but not climb.
			target.setPos(holdAt.x, Math.min(here.y, holdAt.y), holdAt.z);
			target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
		}
		target.hurtMarked = true;
		target.resetFallDistance();
	}

	/** PULL: hits the target along the aim line and drags it toward the hollow. */
	private void pull(ServerLevel level) {
		if (!target.isAlive() || !hollow.hasLineOfSight(target))
			return;
		Vec3 to = center(target).subtract(muzzle());
		if (to.length() > move.maxRange() + 2)
			return;
		double off = to.subtract(aim.scale(to.dot(aim))).length();
		// PULL allows a full target width off the line, where SHOT allows only half, so the pull
		// is more forgiving of sideways misses.
		if (to.dot(aim) <= 0 || off > move.radius() + target.getBbWidth())
			return;
		if (!strike(level, target, move.damage()))
			return;
		Vec3 back = hollow.position().subtract(target.position());
		double dist = back.horizontalDistance();
		// Pull strength scales with the distance left to close, capped at 1.7.
		double strength = Math.min(1.7, Math.max(0, dist - hollow.getBbWidth()) * 0.24);
		Vec3 dir = flat(back, hollow);
		target.setDeltaMovement(dir.x * strength, 0.28, dir.z * strength);
		target.hurtMarked = true;
		CombatControlService.apply(hollow, target, CombatControlRequest.hitstun(move.control())
			.source("hollow_npc_pull").debugCaster(hollow).build());
		impact(level, target, SoundEvents.SQUID_SQUIRT);
	}

	/** BIND: damages and roots everything around the locked ground point. */
	private void bind(ServerLevel level) {
		double radius = move.radius();
		for (LivingEntity victim : foes(level, new AABB(point, point).inflate(radius + 1, 2.5, radius + 1))) {
			if (victim.position().subtract(point).horizontalDistance() > radius + victim.getBbWidth() * 0.5)
				continue;
			if (!strike(level, victim, move.damage()))
				continue;
			CombatControlService.lockMovement(hollow, victim, move.control(), "hollow_npc_ground_bind");
			// The slowness lasts 20 ticks longer than the movement lock.
			victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, move.control() + 20, 1, false, false, true), hollow);
			victim.setDeltaMovement(0, 0.2, 0);
			victim.hurtMarked = true;
		}
		level.playSound(null, point.x, point.y, point.z, BleachSounds.LARGE_IMPACT.get(), SoundSource.HOSTILE, 0.9f, 0.7f);
	}

	/** Damages a victim, once per move unless the move fires several shots.
	 * The victim's invulnerability ticks are cleared first so the hit isn't
	 * swallowed by an earlier one, and restored if the hit fails. */
	private boolean strike(ServerLevel level, LivingEntity victim, float damage) {
		// A victim's id is recorded on its first strike. Single-shot moves refuse every later
		// strike on the same victim. Multi-shot moves still record the id but always go on, so
		// each beam can hit again.
		if (!struck.add(victim.getId()) && move.shots() <= 1)
			return false;
		DamageSource source = hollow.damageSources().mobAttack(hollow);
		int previous = victim.invulnerableTime;
		// Clearing the invulnerability ticks lets this hit land even right after another one. The
		// old value is put back only when the hit fails, so a rejected hit leaves the victim's
		// immunity as it was.
		victim.invulnerableTime = 0;
		boolean hurt = AbilityHurtSound.muted(() -> victim.hurtServer(level, source, damage));
		if (!hurt)
			victim.invulnerableTime = previous;
		// SIPHON heals the hollow by the damage dealt.
		if (hurt && move.rider() == HollowNpcMove.Rider.SIPHON)
			hollow.heal(damage);
		if (hurt)
			hollow.qa("hit:" + move.id());
		// The hurt call can end or replace this action, for example by interrupting the hollow. A
		// hit then counts as a miss, so callers skip the riders, knockback and control that would
		// otherwise land on an action that is no longer current.
		return hurt && hollow.currentAction() == this; // the hit may have ended this action
	}

	private void ride(LivingEntity victim) {
		switch (move.rider()) {
			case POISON -> {
				victim.addEffect(new MobEffectInstance(MobEffects.POISON, move.control(), 0, false, false, true), hollow);
				victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, move.control() / 2, 0, false, false, true), hollow);
			}
			case ROOT -> CombatControlService.lockMovement(hollow, victim, move.control(), "hollow_npc_venom_pin");
			case MARK -> victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, move.control(), 0, false, false, true), hollow);
			case KNOCKUP -> {
				victim.setDeltaMovement(victim.getDeltaMovement().x, 0.5, victim.getDeltaMovement().z);
				victim.hurtMarked = true;
			}
			default -> {}
		}
		// All riders except POISON, MARK and ROOT also apply a capped hitstun.
		if (move.control() > 0 && move.rider() != HollowNpcMove.Rider.POISON
				&& move.rider() != HollowNpcMove.Rider.MARK && move.rider() != HollowNpcMove.Rider.ROOT) {
			CombatControlService.apply(hollow, victim, CombatControlRequest.hitstun(Math.min(16, move.control()))
				.source("hollow_npc_" + move.id()).debugCaster(hollow).build());
		}
	}

	// ── targeting helpers ───────────────────────────────────────────────────

	private List<LivingEntity> foes(ServerLevel level, AABB box) {
		return level.getEntitiesOfClass(LivingEntity.class, box,
			victim -> isFoe(hollow, victim, target));
	}

	/** Whether a hollow's move may hit the given entity: players (except in
	 * creative or spectator mode), its target, and mobs targeting the hollow.
	 * Other hollows are only hit when they are the target. */
	public static boolean isFoe(LivingEntity hollow, LivingEntity victim, @Nullable LivingEntity target) {
		if (victim == hollow || !victim.isAlive() || victim.isSpectator())
			return false;
		if (victim instanceof Player player && (player.isCreative() || player.isSpectator()))
			return false;
		// Hollow-type entities are never hit as bystanders, only when they are this move's target.
		if (victim instanceof AbstractStaticHollowEntity || victim instanceof ProceduralHollowEntity.CustomEntity
			|| victim instanceof HollowClassified || victim instanceof BawaBawaEntity)
			return victim == target;
		// Any other mob is hit only when it is the target or is targeting this hollow.
		return victim instanceof Player || victim == target
			|| (victim instanceof Mob mob && mob.getTarget() == hollow);
	}

	// ── geometry ────────────────────────────────────────────────────────────

	private Vec3 muzzle() {
		return hollow.getEyePosition().add(forward().scale(hollow.getBbWidth() * 0.5 + 0.2)).add(0, -0.1, 0);
	}

	/** Direction from the muzzle to the target's center, or the facing when too close. */
	private Vec3 muzzleAim() {
		Vec3 to = center(target).subtract(muzzle());
		return to.lengthSqr() < 1.0E-6 ? forward() : to.normalize();
	}

	private Vec3 forward() {
		float yaw = hollow.getYRot() * Mth.DEG_TO_RAD;
		return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
	}

	/** Scales the cero visuals by the move's radius relative to the style's
	 * beam radius, clamped to 0.6..2.5; 1.0 without a style. */
	private float ceroScale() {
		CeroStyle style = move.cero();
		// The beam radius is floored at 0.05 before dividing, so a zero beam radius does not
		// divide by zero. For example, a move radius of 1.5 over a beam radius of 0.5 gives a
		// scale of 3, clamped to 2.5.
		return style == null ? 1f : (float) Math.max(0.6, Math.min(2.5, move.radius() / Math.max(0.05, style.beamRadius)));
	}

	private static Vec3 center(LivingEntity entity) {
		return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
	}

	/**
	 * A vector with no horizontal part falls back to the given entity's facing, so callers always
	 * get a unit direction.
	 */
	private static Vec3 flat(Vec3 v, LivingEntity fallback) {
		Vec3 f = new Vec3(v.x, 0, v.z);
		if (f.lengthSqr() > 1.0E-6)
			return f.normalize();
		float yaw = fallback.getYRot() * Mth.DEG_TO_RAD;
		return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
	}

	private static Vec3 rotateYaw(Vec3 v, double radians) {
		double c = Math.cos(radians);
		double s = Math.sin(radians);
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	private Vec3 clipped(ServerLevel level, Vec3 from, Vec3 to) {
		BlockHitResult hit = level.clip(new ClipContext(from, to,
			ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, hollow));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to;
	}

	private static void push(LivingEntity victim, Vec3 dir, double strength, double up) {
		double resist = victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		// With full knockback resistance there is no horizontal push, but the upward lift keeps at
		// least 30 percent of its strength.
		double s = strength * Math.max(0, 1 - resist);
		victim.setDeltaMovement(victim.getDeltaMovement().add(dir.x * s, up * Math.max(0.3, 1 - resist), dir.z * s));
		victim.hurtMarked = true;
	}

	private void impact(ServerLevel level, LivingEntity victim, SoundEvent sound) {
		level.playSound(null, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), sound, SoundSource.HOSTILE, 0.85f, pitch(0.8f));
	}

	private float pitch(float base) {
		return base + hollow.getRandom().nextFloat() * 0.15f;
	}
}
