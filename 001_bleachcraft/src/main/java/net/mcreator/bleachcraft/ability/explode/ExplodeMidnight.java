package net.mcreator.bleachcraft.ability.explode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

// R: the caster rises and hovers, dropping up to three releases of seeded,
// ground-snapped pillar impacts. Each release spends 12 Reishi Bombs; the
// third release closes the cast shortly after it lands.
final class ExplodeMidnight extends ExplodeCast {
	private static final String TAG = "explode_midnight";
	// Flight granted by the cast is remembered so end/cancel only revokes what
	// it gave.
	private static final String NBT_GAVE_FLIGHT = "bc_explode_midnight_flight";

	// A pillar scheduled to land: its tick, the release it belongs to, the
	// impact itself and its order within that release.
	private record Pending(int at, int release, ExplodeKitMath.MidnightImpact impact, int index) {}

	/**
	 * Pillars from every release share this list and are never removed; step scans all of them
	 * each tick and fires those whose tick equals the current age.
	 */
	private final List<Pending> pending = new ArrayList<>();
	// Per-release hit memory: each entity is hit at most once per release; a
	// fresh release is a fresh read.
	private final List<Set<UUID>> hitPerRelease = new ArrayList<>();
	private final List<Vec3> aims = new ArrayList<>();
	private final List<Integer> releaseTicks = new ArrayList<>();
	/**
	 * endAt starts at 120 ticks, the same span as the granted invincibility; releases can only
	 * push it later or, on the last one, pull it in.
	 */
	private int releases, endAt = 120, hoverClipAt = 20;
	private int age;

	// NPC-only state: each release is planned and telegraphed ahead of firing.
	private record Plan(Vec3 aim, Vec3 forward, ExplodeKitMath.MidnightImpact[] impacts, long[] tells) {}
	/**
	 * Indexed by release number; a slot is filled when that release's tell age arrives and stays
	 * filled for the rest of the cast.
	 */
	private final Plan[] plans = new Plan[ExplodeNpcMath.MIDNIGHT_RELEASES];
	private Vec3 toldAim;
	private Vec3 hoverAt;
	private boolean descending;
	private int descentFrom;

	ExplodeMidnight(LivingEntity caster, int slot) {
		super(caster, slot, ExplodeCuePayload.Move.MIDNIGHT, "R");
	}

	@Override int cooldownAtCast() { return 0; }
	@Override boolean movesCaster() { return true; }

	@Override void start(LivingEntity caster) {
		// Players get flight; NPCs are stopped and, without a target, keep the
		// point they were looking at as their aim.
		if (caster instanceof ServerPlayer player) giveFlight(player);
		else {
			caster.setDeltaMovement(Vec3.ZERO);
			if (npcTarget == null) toldAim = ExplodeReworkServer.lookAim(caster, 24.0);
		}
		// Invincible for the whole cast.
		InvincibilityFrameService.grant(caster, 120, "explode_midnight");
		// No fall damage through the cast and for a while after it.
		ExplodeReworkServer.noFallFor(caster, 220);
		ExplodeReworkServer.animate(caster, "explode_midnight_lift", 20);
		ExplodeReworkServer.sound(level, feet, BleachSounds.EXPLODE_MIDNIGHT_LIFT, 1f, 1f);
		cue(caster, ExplodeCuePayload.Kind.START, feet, feet, frame.forward(), yaw, -1, 0.0, 0.0, 0.0, 3.0, endAt);
	}

	boolean release(ServerPlayer player) {
		// Releases open only from age 8 and stop after MIDNIGHT_RELEASES; the empty refusal text
		// signals a silent refuse.
		if (ended || age < 8 || releases >= ExplodeNpcMath.MIDNIGHT_RELEASES) {
			ExplodeReworkServer.refuse(player, "");
			return false;
		}
		if (!ExplodeAmmoService.spend(player, 12)) {
			// Out of bombs while a refill is brewing: the cast closes next tick.
			ExplodeReworkServer.refuse(player, ExplodeAmmoService.isReloading(player)
					? "Not enough Reishi Bombs: reloading." : "Not enough Reishi Bombs.");
			// Closing at age + 1 never extends the cast, because min keeps an earlier endAt.
			if (ExplodeAmmoService.isReloading(player)) endAt = Math.min(endAt, age + 1);
			return false;
		}
		Vec3 aim = ExplodeReworkServer.lookAim(player, 24.0);
		Vec3 forward = ExplodeKitMath.lookFlat(player.getYRot());
		fire(player, aim, forward, impacts(releases, aim, forward));
		return true;
	}

	// One release's seeded grid around the aim, each impact dropped onto the
	// ground below it.
	private ExplodeKitMath.MidnightImpact[] impacts(int n, Vec3 aim, Vec3 forward) {
		// Each release gets its own seed by offsetting with a multiple of 7919, so release 0, 1
		// and 2 lay different grids from the same cast seed.
		ExplodeKitMath.MidnightImpact[] impacts = ExplodeKitMath.midnightImpacts(seed + n * 7919L, aim, forward,
				ExplodeKitMath.rightOf(forward));
		ExplodeKitMath.MidnightImpact[] grounded = new ExplodeKitMath.MidnightImpact[impacts.length];
		for (int i = 0; i < impacts.length; i++) {
			Vec3 p = impacts[i].pos();
			// Ground is searched from 4 blocks above the impact, so a point sunk slightly into
			// terrain still snaps to the surface above it.
			Vec3 ground = new Vec3(p.x, ExplodeReworkServer.groundY(level, p.add(0, 4, 0)), p.z);
			grounded[i] = new ExplodeKitMath.MidnightImpact(ground, impacts[i].scale(), impacts[i].delay());
		}
		return grounded;
	}

	// Shared by player and NPC releases: schedules the given grid's landings.
	private void fire(LivingEntity caster, Vec3 aim, Vec3 forward, ExplodeKitMath.MidnightImpact[] grounded) {
		// The release index is taken before incrementing, so it matches the position of the hit
		// set and aim added below.
		int n = releases++;
		hitPerRelease.add(new HashSet<>());
		aims.add(aim);
		releaseTicks.add(age);
		int index = 0;
		for (ExplodeKitMath.MidnightImpact impact : grounded) {
			// Example: a release at age 40 with an impact delay of 6 lands on age 46.
			pending.add(new Pending(age + impact.delay(), n, impact, index++));
		}
		ExplodeReworkServer.animate(caster, "explode_midnight_release", 10);
		// The hover loop restarts 10 ticks after each release, once the release animation has
		// played.
		hoverClipAt = age + 10;
		ExplodeReworkServer.sound(level, caster.position(), BleachSounds.EXPLODE_MIDNIGHT_RELEASE, 1f, 1f);
		// The last release closes the cast 30 ticks later; earlier ones keep at
		// least 30 ticks of hover ahead.
		if (releases >= ExplodeNpcMath.MIDNIGHT_RELEASES) endAt = Math.min(endAt, age + 30);
		else endAt = Math.max(endAt, age + 30);
		cue(caster, ExplodeCuePayload.Kind.RELEASE, caster.position(), aim, forward, caster.getYRot(), -1,
				3 - releases, Math.max(1, endAt - age));
	}

	@Override boolean step(LivingEntity caster, int age) {
		this.age = age;
		// Fall distance is cleared every tick while airborne.
		caster.resetFallDistance();
		if (npc && !descending) npcReleases(caster, age);
		// At age 20 this also fires the FLIGHT cue, unless a release at age 10 moved hoverClipAt
		// away from 20.
		if (age == hoverClipAt) {
			ExplodeReworkServer.animateLoop(caster, "explode_midnight_hover", Math.max(1, endAt - age));
			if (age == 20) cue(caster, ExplodeCuePayload.Kind.FLIGHT, caster.position(), caster.position(), Vec3.ZERO, caster.getYRot(), -1, 1.0);
		}
		// Chain sound over each release's aim, 4 ticks after it was released.
		for (int i = 0; i < releaseTicks.size(); i++) {
			if (age == releaseTicks.get(i) + 4) ExplodeReworkServer.sound(level, aims.get(i), BleachSounds.EXPLODE_MIDNIGHT_CHAIN, 4f, 1f);
		}
		int lastPending = 0;
		for (Pending p : pending) {
			lastPending = Math.max(lastPending, p.at);
			if (p.at == age) impact(caster, p);
		}
		// NPCs finish through their own hover and descent.
		if (npc) return npcFly(caster, age, lastPending);
		// The cast outlasts endAt until the last scheduled pillar has landed.
		return age >= Math.max(endAt, lastPending);
	}

	// One pillar landing: damage and hard CC to enemies nearby, once per
	// release, then the pillar cue.
	private void impact(LivingEntity caster, Pending p) {
		ExplodeKitMath.MidnightImpact impact = p.impact;
		Vec3 at = impact.pos();
		Set<UUID> hit = hitPerRelease.get(p.release);
		for (LivingEntity e : ExplodeReworkServer.enemiesNear(level, caster, at, 6.5,
				e -> !hit.contains(e.getUUID()))) {
			// Only a landed hit is remembered; an entity that took no damage can still be hit by a
			// later pillar of the same release.
			if (ExplodeReworkServer.damage(level, caster, e, 25.0)) {
				hit.add(e.getUUID());
				CombatControlService.applyHardCc(caster, e, 20, true, "explode_midnight");
			}
		}
		// shake = [range, duration, amplitude]
		double sphere = ExplodeKitMath.midnightSphere(impact.scale());
		double[] shake = {10, 8, 0.34};
		cue(caster, ExplodeCuePayload.Kind.PILLAR, at, at, Vec3.ZERO, 0f, -1, impact.vfxScale(), sphere * 1.1,
				shake[0], shake[1], shake[2]);
		// The big blast sound on every fourth landing, its pitch rising with the
		// landing's index.
		if (p.index % 4 == 0) {
			ExplodeReworkServer.sound(level, at, BleachSounds.EXPLODE_EXPLOSION_BIG, 4f,
					p.index == 0 ? 1.0f : 0.88f + 0.03f * p.index);
		}
		// Every second landing digs a crater.
		if (p.index % 2 == 0) ExplodeReworkServer.crater(level, caster, "explode_midnight", startTick, nextDig(), at, impact.craterRadius(), 3);
	}

	// Plans and telegraphs each release at its tell age, then fires that plan at
	// its release age; a plan that fails closes the cast.
	private void npcReleases(LivingEntity caster, int age) {
		int t = ExplodeNpcMath.tellAt(age);
		// A plan that fails ends the cast this tick; release slots are planned only once.
		if (t >= 0 && plans[t] == null && !plan(caster, t)) { endAt = Math.min(endAt, age); return; }
		int r = ExplodeNpcMath.releaseAt(age);
		// Checking releases == r keeps a plan from firing out of order or a second time.
		if (r >= 0 && plans[r] != null && releases == r) {
			Plan plan = plans[r];
			ExplodeReworkServer.face(caster, ExplodeKitMath.yawTo(Vec3.ZERO, plan.forward()));
			fire(caster, plan.aim(), plan.forward(), plan.impacts());
		}
	}

	private boolean plan(LivingEntity caster, int n) {
		Vec3 aim, forward;
		if (npcTarget != null) {
			if (npcTarget.level() != level || !ExplodeReworkServer.isValidTarget(caster, npcTarget)) return false;
			Vec3 at = npcTarget.position();
			forward = ExplodeNpcMath.forward(caster.position(), at, caster.getYRot());
			aim = reach(caster, ExplodeNpcMath.midnightAim(at, forward));
		} else {
			aim = toldAim;
			forward = ExplodeNpcMath.forward(caster.position(), aim, caster.getYRot());
		}
		ExplodeReworkServer.face(caster, ExplodeKitMath.yawTo(Vec3.ZERO, forward));
		ExplodeKitMath.MidnightImpact[] grounded = impacts(n, aim, forward);
		long[] tells = new long[grounded.length];
		for (int i = 0; i < grounded.length; i++) {
			tells[i] = GroundTelegraph.show(level, caster,
					TelegraphShape.circle(grounded[i].pos(), 6.5),
					ExplodeNpcMath.tellWindup(grounded[i].delay()), 0);
		}
		plans[n] = new Plan(aim, forward, grounded, tells);
		return true;
	}

	// Clamps the aim to cast range; a clamped point is dropped onto the ground
	// in its column when one is found.
	private Vec3 reach(LivingEntity caster, Vec3 aim) {
		Vec3 p = ExplodeNpcMath.within(caster.getEyePosition(1), aim, 24.0);
		// Identity comparison: within returns the same object when no clamp happened, so only a
		// clamped point is re-grounded.
		if (p == aim) return aim;
		// A NaN result means no ground within 48 blocks, and the clamped height is kept.
		double y = GintoServer.groundAt(level, p.x, p.z, p.y, 48.0);
		return new Vec3(p.x, Double.isNaN(y) ? p.y : y, p.z);
	}

	// Rise, hover in place, then descend until blocked or out of time.
	private boolean npcFly(LivingEntity caster, int age, int lastPending) {
		if (!descending && age >= Math.max(endAt, lastPending)) {
			descending = true;
			descentFrom = age;
			ExplodeReworkServer.animateLoop(caster, "explode_midnight_hover", ExplodeNpcMath.MIDNIGHT_DESCENT_MAX);
		}
		if (descending) {
			// Down, but never through a roof.
			Vec3 want = new Vec3(0.0, -ExplodeNpcMath.MIDNIGHT_DESCENT_SPEED, 0.0);
			Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), want, 0.0);
			if (safe.lengthSqr() > 1.0e-12) caster.setPos(caster.position().add(safe));
			caster.setDeltaMovement(Vec3.ZERO);
			caster.resetFallDistance();
			// Descent ends when the mover shortened the drop (something below) or after
			// MIDNIGHT_DESCENT_MAX ticks.
			return safe.y > want.y + 1.0e-7 || age - descentFrom >= ExplodeNpcMath.MIDNIGHT_DESCENT_MAX;
		}
		// Rise during the lift ticks.
		double rise = ExplodeNpcMath.liftStep(age);
		if (rise > 0.0) {
			Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), new Vec3(0.0, rise, 0.0), 0.0);
			if (safe.lengthSqr() > 1.0e-12) caster.setPos(caster.position().add(safe));
			caster.setDeltaMovement(Vec3.ZERO);
		} else if (age >= 20) {
			// The hover point is fixed on the first hover tick, so the NPC holds that spot instead
			// of drifting.
			if (hoverAt == null) hoverAt = caster.position();
			ExplodeReworkServer.moveTo(caster, hoverAt);
		} else {
			caster.setDeltaMovement(Vec3.ZERO);
		}
		return false;
	}

	private void cancelTells(LivingEntity caster) {
		for (Plan plan : plans) {
			if (plan == null) continue;
			for (long id : plan.tells()) {
				// An id of 0 marks a telegraph that was never shown; only live ones are cancelled.
				if (id != 0 && GroundTelegraph.isLive(id)) GroundTelegraph.cancel(level, caster, id);
			}
		}
	}

	@Override void end(LivingEntity caster) {
		super.end(caster);
		ExplodeReworkServer.animate(caster, "explode_midnight_end", 12);
		// Revoke granted flight; NPCs are stopped.
		if (caster instanceof ServerPlayer player) takeFlight(player);
		else caster.setDeltaMovement(Vec3.ZERO);
		ExplodeReworkServer.noFallFor(caster, 100);
		ExplodeReworkServer.startCooldown(caster, slot, 160);
	}

	@Override void cancel(LivingEntity caster) {
		super.cancel(caster);
		// Players lose granted flight; NPCs drop their live telegraphs.
		if (caster instanceof ServerPlayer player) takeFlight(player);
		else cancelTells(caster);
		ExplodeReworkServer.noFallFor(caster, 100);
		ExplodeReworkServer.startCooldown(caster, slot, 160);
	}

	private static void giveFlight(ServerPlayer player) {
		Abilities abilities = player.getAbilities();
		// A player who could already fly gets no mark, so takeFlight leaves their flight alone.
		if (abilities.mayfly) return;
		abilities.mayfly = true;
		player.getPersistentData().putBoolean(NBT_GAVE_FLIGHT, true);
		player.onUpdateAbilities();
	}

	static void takeFlight(ServerPlayer player) {
		if (!player.getPersistentData().getBooleanOr(NBT_GAVE_FLIGHT, false)) return;
		player.getPersistentData().remove(NBT_GAVE_FLIGHT);
		// The mark is removed first, so creative and spectator players keep flight but the mark
		// does not linger.
		if (player.isCreative() || player.isSpectator()) return;
		Abilities abilities = player.getAbilities();
		abilities.mayfly = false;
		abilities.flying = false;
		player.onUpdateAbilities();
	}
}
