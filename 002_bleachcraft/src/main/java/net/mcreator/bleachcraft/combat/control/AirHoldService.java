/*
 * Moves launched bodies and leaping casters on the server by placing them directly, keeping the
 * state in static maps keyed by entity UUID. launch asks CombatControlService for a soft lock and
 * records a Hold only if that lock took; startCombo records a leap toward a held target. schedule
 * keeps one step queued per level, and step eases bodies to their anchors, moves casters and drops
 * finished holds. drop lifts the lock the hold set and runs its hook, while onMeleeHit nudges,
 * extends or ends a hold.
 */
package net.mcreator.bleachcraft.combat.control;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Air juggles: a launched body rises {@code lift} blocks over the lift ticks, then hangs at that
 * anchor for the hold ticks with its movement and abilities locked, and drops when the hold ends.
 * A caster can leap up beside a held body and keep it up with a combo: each hit on the held body
 * extends the hold a little, and a finisher slams it down. The motion is stepped once a tick on the
 * kendo scheduler while anything is held or leaping.
 */
public final class AirHoldService {
	/** Ticks a non-finishing hit adds to a hold, never past the cap. */
	private static final int HIT_EXTEND_TICKS = 8;
	/**
	 * Hit extensions never push a hold past liftUntil plus this many ticks.
	 */
	private static final int MAX_HOLD_TICKS = 60;
	/**
	 * The downward speed a finisher gives the dropped body.
	 */
	private static final double FINISHER_DROP = 1.6D;
	/**
	 * How far an ordinary hit moves the anchor, in blocks, and the sideways speed a finisher adds.
	 */
	private static final double HIT_PUSH = 0.35D;

	/**
	 * One hold per target UUID and one combo per caster UUID; a new combo for the same caster
	 * replaces the old one.
	 */
	private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();
	private static final Map<UUID, Combo> COMBOS = new ConcurrentHashMap<>();
	/** Levels whose step is already scheduled. */
	private static final Set<ServerLevel> STEPPING = ConcurrentHashMap.newKeySet();

	private AirHoldService() {
	}

	private static final class Hold {
		final ServerLevel level;
		final LivingEntity entity;
		final Vec3 from;
		Vec3 anchor;
		final long start;
		final long liftUntil;
		long holdUntil;
		final String source;
		final @Nullable Runnable onRelease;

		Hold(ServerLevel level, LivingEntity entity, Vec3 anchor, long start, int liftTicks, int holdTicks, String source,
				@Nullable Runnable onRelease) {
			this.level = level;
			this.entity = entity;
			this.from = entity.position();
			this.anchor = anchor;
			this.start = start;
			// The lift lasts at least one tick, so the easing divisor in step is never 0, and the
			// hold phase begins where the lift ends.
			this.liftUntil = start + Math.max(1, liftTicks);
			this.holdUntil = this.liftUntil + Math.max(0, holdTicks);
			this.source = source;
			this.onRelease = onRelease;
		}
	}

	/**
	 * A caster's leap from its start position to a point beside its target, running from tick
	 * start to tick arrive.
	 */
	private record Combo(LivingEntity caster, UUID target, Vec3 from, Vec3 to, long start, long arrive) {
	}

	/**
	 * Lifts {@code target} {@code lift} blocks and holds it there. A body already held keeps its
	 * anchor and has its hold renewed. Returns false when the target cannot be held or its lock
	 * was refused (armor, immunity, guard).
	 */
	public static boolean launch(LivingEntity caster, LivingEntity target, double lift, int liftTicks, int holdTicks,
			String source, @Nullable Runnable onRelease) {
		if (target == null || !target.isAlive() || !(target.level() instanceof ServerLevel level))
			return false;
		long now = level.getGameTime();
		// The lock spans the lift plus the hold, so it ends on the same tick as the Hold's
		// holdUntil.
		int total = Math.max(1, liftTicks) + Math.max(0, holdTicks);
		CombatControlService.apply(caster, target, CombatControlRequest.softCc(total).lockMovement(true)
				.lockAbilities(true).source(source).debugCaster(caster).build());
		// apply returns nothing, so the lock is read back here. A refused lock leaves the target
		// unlocked, and it is then not held either.
		if (!CombatControlService.isMovementLocked(target))
			return false;
		Hold held = HOLDS.get(target.getUUID());
		// A body held in another level gets a fresh hold instead.
		if (held != null && held.level == level) {
			held.holdUntil = Math.max(held.holdUntil, now + total);
			return true;
		}
		HOLDS.put(target.getUUID(), new Hold(level, target, target.position().add(0.0D, lift, 0.0D), now, liftTicks,
				holdTicks, source, onRelease));
		schedule(level);
		return true;
	}

	public static boolean isHeld(LivingEntity entity) {
		return entity != null && HOLDS.containsKey(entity.getUUID());
	}

	/** The tick the hold ends, or 0 when the entity is not held. */
	public static long holdUntil(LivingEntity entity) {
		Hold held = entity == null ? null : HOLDS.get(entity.getUUID());
		return held == null ? 0L : held.holdUntil;
	}

	/** Where the body hangs, or null when it is not held. */
	public static @Nullable Vec3 anchorOf(LivingEntity entity) {
		Hold held = entity == null ? null : HOLDS.get(entity.getUUID());
		return held == null ? null : held.anchor;
	}

	/** Drops a held body at once, lifting its lock and running its release hook. */
	public static void release(LivingEntity entity) {
		Hold held = entity == null ? null : HOLDS.remove(entity.getUUID());
		if (held != null)
			drop(held);
	}

	/** The caster leaps from where it stands to {@code to} over {@code leapTicks} and stays up beside the body. */
	public static void startCombo(LivingEntity caster, LivingEntity target, Vec3 to, int leapTicks) {
		if (caster == null || target == null || !isHeld(target) || !(caster.level() instanceof ServerLevel level))
			return;
		long now = level.getGameTime();
		COMBOS.put(caster.getUUID(), new Combo(caster, target.getUUID(), caster.position(), to, now, now + Math.max(1, leapTicks)));
		schedule(level);
	}

	/** True while the caster's combo target is still held. */
	public static boolean inCombo(LivingEntity caster) {
		Combo combo = caster == null ? null : COMBOS.get(caster.getUUID());
		return combo != null && HOLDS.containsKey(combo.target());
	}

	public static void endCombo(LivingEntity caster) {
		if (caster != null)
			COMBOS.remove(caster.getUUID());
	}

	/**
	 * A hit on a held body pushes its anchor along {@code direction} and extends the hold; a
	 * finisher ends the hold and slams the body down instead.
	 */
	public static void onMeleeHit(LivingEntity attacker, LivingEntity target, Vec3 direction, boolean finisher) {
		Hold held = target == null ? null : HOLDS.get(target.getUUID());
		if (held == null)
			return;
		Vec3 push = direction == null ? Vec3.ZERO : new Vec3(direction.x, 0.0D, direction.z);
		if (finisher) {
			HOLDS.remove(target.getUUID());
			drop(held);
			// The hold is removed before the drop and the downward shove, so step never puts the
			// body back at its anchor.
			target.setDeltaMovement(push.scale(HIT_PUSH).add(0.0D, -FINISHER_DROP, 0.0D));
			target.hurtMarked = true;
			if (attacker != null)
				endCombo(attacker);
			return;
		}
		long now = held.level.getGameTime();
		// Only the horizontal part of the direction counts, normalised, so every hit moves the
		// anchor 0.35 blocks whatever its length; a near-zero push moves nothing.
		held.anchor = held.anchor.add(push.lengthSqr() > 1.0E-6D ? push.normalize().scale(HIT_PUSH) : Vec3.ZERO);
		// Take liftUntil 110, now 165 and holdUntil 170: the max gives 173, and the cap min(173,
		// 170) keeps 170, so the renewed lock below lasts 5 ticks.
		held.holdUntil = Math.min(Math.max(held.holdUntil, now + HIT_EXTEND_TICKS), held.liftUntil + MAX_HOLD_TICKS);
		// The lock is renewed to the new hold end so that it does not lapse while the body still
		// hangs.
		CombatControlService.apply(attacker, target, CombatControlRequest.softCc((int) (held.holdUntil - now))
				.lockMovement(true).lockAbilities(true).source(held.source).build());
	}

	/** One tick of every hold and leap in this level; reschedules itself while any remain. */
	private static void step(ServerLevel level) {
		long now = level.getGameTime();
		HOLDS.values().removeIf(held -> {
			if (held.level != level)
				return false;
			// A dead, removed or moved body, or an expired hold, is dropped and taken out of the
			// map in the same pass.
			if (!held.entity.isAlive() || held.entity.isRemoved() || held.entity.level() != level || now >= held.holdUntil) {
				drop(held);
				return true;
			}
			// The lift eases out: with a 10-tick lift at tick 5, t = 0.5 and the body is 75% of
			// the way up. After the lift, t stays at 1, pinning the body to the anchor that hits
			// may have moved.
			double t = Math.min(1.0D, (now - held.start) / (double) (held.liftUntil - held.start));
			double eased = 1.0D - (1.0D - t) * (1.0D - t);
			Vec3 at = held.from.add(held.anchor.subtract(held.from).scale(eased));
			place(held.entity, at);
			return false;
		});
		COMBOS.values().removeIf(combo -> {
			if (combo.caster().level() != level)
				return false;
			// A combo ends once its caster dies or its target is no longer held; after arrival the
			// caster keeps being placed at the leap's end point.
			if (!combo.caster().isAlive() || !HOLDS.containsKey(combo.target()))
				return true;
			double t = Math.min(1.0D, (now - combo.start()) / (double) (combo.arrive() - combo.start()));
			place(combo.caster(), combo.from().add(combo.to().subtract(combo.from()).scale(t)));
			return false;
		});
		// While this level still has work, the step queues itself again; otherwise the level
		// leaves STEPPING so that a later schedule can start it again.
		boolean more = HOLDS.values().stream().anyMatch(held -> held.level == level)
				|| COMBOS.values().stream().anyMatch(combo -> combo.caster().level() == level);
		if (more)
			KendoScheduler.runNextTick(level, () -> step(level));
		else
			STEPPING.remove(level);
	}

	private static void schedule(ServerLevel level) {
		// Set.add returns false when a step is already pending, so a level never runs two steps in
		// one tick.
		if (STEPPING.add(level))
			KendoScheduler.runNextTick(level, () -> step(level));
	}

	private static void place(LivingEntity entity, Vec3 at) {
		// Zeroing motion and fall distance keeps gravity and fall damage from building up while
		// the body is placed; hurtMarked flags the motion to be sent to clients.
		entity.setDeltaMovement(Vec3.ZERO);
		entity.teleportTo(at.x, at.y, at.z);
		entity.resetFallDistance();
		entity.hurtMarked = true;
	}

	/** Lifts the hold's lock if it still ends with the hold, then runs the release hook. */
	private static void drop(Hold held) {
		// The lock is cleared only if this hold's source applied the last control and soft control
		// ends no later than the hold, so a longer or newer lock from another source survives.
		if (held.source.equals(held.entity.getPersistentData().getStringOr(CombatControlService.NBT_LAST_SOURCE, ""))
				&& CombatControlService.getControlUntil(held.entity, CombatControlType.SOFT_CC) <= held.holdUntil) {
			CombatControlService.clearType(held.entity, CombatControlType.SOFT_CC);
		}
		if (held.onRelease != null)
			held.onRelease.run();
	}
}
