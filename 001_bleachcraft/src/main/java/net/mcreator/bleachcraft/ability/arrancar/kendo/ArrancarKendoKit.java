/*
 * Shared toolkit for Arrancar Kendo moves. It turns seconds into server ticks plus a sub-tick
 * remainder and schedules steps through KendoScheduler, either singly or grouped in a Timeline
 * whose steps stop once the cast is no longer live. Piecewise route travel is converted into
 * per-tick collision-resolved moves. Cast state lives in the caster's persistent NBT: a per-move
 * token counter that begin and cancel bump and live compares, a busy-until game time, and a
 * control-until time plus its kind, so release only undoes plant, root or freeze while it is still
 * running. Damage flows through hurt, which applies the may-hit check and NPC damage scaling, and
 * strike classifies each result as MISSED, GUARDED or CLEAN; geometry helpers test sectors and
 * corridors against entity hit boxes after an axis-aligned search prefilter.
 */
package net.mcreator.bleachcraft.ability.arrancar.kendo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoHitGeometry;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.KendoFacingPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ArrancarKendoKit {
	/**
	 * Conversion factor shared by tick, sub, clipTicks and all route timing; 0.5 s becomes tick
	 * 10.
	 */
	public static final double TICKS_PER_SECOND = 20.0D;
	/**
	 * The move name is appended to this prefix, so each move kind keeps its own token counter.
	 */
	private static final String NBT_CAST = "bc_ak_cast_";
	private static final String NBT_BUSY_UNTIL = "bc_ak_busy_until";
	/**
	 * Game time until which control applied here runs; NBT_CONTROL_FEET records whether it was
	 * plant/root (true) or freeze (false).
	 */
	private static final String NBT_CONTROL_UNTIL = "bc_ak_control_until";
	private static final String NBT_CONTROL_FEET = "bc_ak_control_feet";

	private ArrancarKendoKit() {
	}

	/**
	 * Floors to a whole tick; the 1e-6 nudge keeps a product that lands a hair below a whole
	 * number, through floating-point rounding, on that whole number.
	 */
	public static int tick(double second) {
		return (int) Math.floor(second * TICKS_PER_SECOND + 1.0E-6D);
	}

	public static float sub(double second) {
		// Remainder past the floored tick, clamped at zero; 0.37 s is tick 7 (7.4 floored), 7 / 20
		// = 0.35, leaving about 0.02 s.
		return (float) Math.max(0.0D, second - tick(second) / TICKS_PER_SECOND);
	}

	public static int clipTicks(double second) {
		// Rounds rather than floors, so 0.38 s gives 8 here but tick 7 from tick().
		return (int) Math.round(second * TICKS_PER_SECOND);
	}

	public static void at(ServerLevel level, double second, SubTickStep step) {
		// The remainder is computed once and captured, so the step receives it whenever the
		// scheduler runs it.
		float subSeconds = sub(second);
		KendoScheduler.runLater(level, tick(second), () -> step.run(subSeconds));
	}

	public static void later(ServerLevel level, int tick, Runnable step) {
		// Negative delays clamp to zero.
		KendoScheduler.runLater(level, Math.max(0, tick), step);
	}

	@FunctionalInterface
	public interface SubTickStep {
		void run(float subTickSeconds);
	}

	/** Steps grouped by tick; steps on the same tick run in insertion order while the cast stays live. */
	public static final class Timeline {
		/**
		 * Sorted by tick so start walks ticks in ascending order; each list keeps insertion order.
		 */
		private final TreeMap<Integer, List<Runnable>> steps = new TreeMap<>();

		public Timeline on(int tick, Runnable step) {
			// Negative ticks clamp to 0, which start runs synchronously.
			steps.computeIfAbsent(Math.max(0, tick), ignored -> new ArrayList<>()).add(step);
			return this;
		}

		public Timeline at(double second, SubTickStep step) {
			float subSeconds = sub(second);
			return on(tick(second), () -> step.run(subSeconds));
		}

		public Set<Integer> ticks() {
			// Read-only view backed by the map, so ticks added later through on() show up in it.
			return Collections.unmodifiableSet(steps.keySet());
		}

		public void start(ServerLevel level, BooleanSupplier live) {
			// Each tick's steps become one runnable that checks live before every step, so a
			// cancelled or dead cast stops mid-tick as well as on later ticks.
			for (Map.Entry<Integer, List<Runnable>> entry : steps.entrySet()) {
				// Snapshot, so steps added after start do not join a tick that is already
				// scheduled.
				List<Runnable> due = List.copyOf(entry.getValue());
				Runnable all = () -> {
					for (Runnable step : due) {
						if (!live.getAsBoolean())
							return;
						step.run();
					}
				};
				// Tick 0 runs immediately inside start instead of being queued.
				if (entry.getKey() == 0)
					all.run();
				else
					KendoScheduler.runLater(level, entry.getKey(), all);
			}
		}
	}

	/** Cumulative route distance travelled after `seconds`; each step is {start, duration, distance}. */
	public static double travel(double[][] steps, double seconds) {
		double distance = 0.0D;
		for (double[] step : steps) {
			// Each step contributes its distance scaled by progress clamped to 0..1; step {0.1,
			// 0.2, 4} at 0.2s adds 4 * 0.5 = 2. A zero duration counts as complete from its start
			// time onward.
			double progress = step[1] == 0.0D ? (seconds >= step[0] ? 1.0D : 0.0D) : (seconds - step[0]) / step[1];
			distance += step[2] * Math.max(0.0D, Math.min(1.0D, progress));
		}
		return distance;
	}

	/** Distance travelled during the given tick. */
	public static double travelOnTick(double[][] steps, int tick) {
		// Tick 0 and below report the distance already done at time zero, such as a zero-duration
		// step starting at 0.
		if (tick <= 0)
			return travel(steps, 0.0D);
		// Cumulative difference; with step {0.1, 0.2, 4}, tick 3 (0.15 s, 1.0 done) minus tick 2
		// (0.1 s, 0 done) moves 1.0.
		return travel(steps, tick / TICKS_PER_SECOND) - travel(steps, (tick - 1) / TICKS_PER_SECOND);
	}

	/** Current feet position plus the route's travel past the last whole tick, along the given direction. */
	public static Vec3 onRoute(LivingEntity caster, double[][] steps, Vec3 direction, double seconds) {
		// Only the distance since the floored tick is added, since route()'s per-tick moves put
		// the whole ticks into the caster's position; only the direction's x and z are used.
		double whole = travel(steps, seconds) - travel(steps, tick(seconds) / TICKS_PER_SECOND);
		return caster.position().add(direction.x * whole, 0.0D, direction.z * whole);
	}

	/** Schedules one move per tick along the route. */
	public static void route(Timeline timeline, double[][] steps, LivingEntity caster, Vec3 direction, double stepUp) {
		// Ticks run from 1, so distance done at time zero is never scheduled, and ticks with no
		// travel get no step.
		for (int tick = 1; tick <= routeEndTick(steps); tick++) {
			double distance = travelOnTick(steps, tick);
			if (distance > 1.0E-6D)
				timeline.on(tick, () -> move(caster, direction.scale(distance), stepUp));
		}
	}

	public static int routeEndTick(double[][] steps) {
		double endSeconds = 0.0D;
		for (double[] step : steps)
			endSeconds = Math.max(endSeconds, step[0] + step[1]);
		// Ceiling keeps a route that ends mid-tick on its last partial tick; the epsilon keeps an
		// end at 0.3 s on tick 6 even if the product comes out a hair above 6.
		return (int) Math.ceil(endSeconds * TICKS_PER_SECOND - 1.0E-6D);
	}

	/** Horizontal unit vector for a yaw in degrees. */
	public static Vec3 forward(float yaw) {
		double radians = Math.toRadians(yaw);
		// Yaw 0 faces +Z and yaw 90 faces -X.
		return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	public static Vec3 right(float yaw) {
		double radians = Math.toRadians(yaw);
		// Yaw 0 gives -X, the right-hand side when facing +Z.
		return new Vec3(-Math.cos(radians), 0.0D, -Math.sin(radians));
	}

	public static float yawOf(Vec3 direction) {
		// Inverse of forward: (-1, 0, 0) gives 90.
		return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
	}

	/** Offsets a feet position by side, up and forward blocks relative to the yaw. */
	public static Vec3 local(Vec3 feet, float yaw, double right, double up, double forwardBlocks) {
		return feet.add(forward(yaw).scale(forwardBlocks)).add(right(yaw).scale(right)).add(0.0D, up, 0.0D);
	}

	/** Held look yaw if any, else the horizontal look direction, else the body yaw when looking straight up or down. */
	public static float castYaw(LivingEntity caster) {
		if (CasterControl.lookHeld(caster))
			return CasterControl.yaw(caster);
		Vec3 look = caster.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0D, look.z);
		// A look straight up or down has almost no horizontal length, so the body yaw is used
		// instead.
		return flat.lengthSqr() < 1.0E-6D ? caster.getYRot() : yawOf(flat.normalize());
	}

	/** Toward an NPC's live Kendo target, otherwise the cast yaw. */
	public static float aimYaw(LivingEntity caster) {
		// A held look overrides the NPC's target.
		if (isNpc(caster) && !CasterControl.lookHeld(caster)) {
			LivingEntity target = ((KendoCaster.Npc) caster).kendoTarget();
			if (target != null && target != caster && target.isAlive() && target.level() == caster.level()) {
				Vec3 to = target.position().subtract(caster.position());
				// A target directly above or below has no horizontal direction, so the cast yaw is
				// used.
				if (to.x * to.x + to.z * to.z > 1.0E-6D)
					return yawOf(new Vec3(to.x, 0.0D, to.z));
			}
		}
		return castYaw(caster);
	}

	public static boolean isNpc(LivingEntity caster) {
		// A player that implements Npc is still handled as a player.
		return caster instanceof KendoCaster.Npc && !(caster instanceof ServerPlayer);
	}

	/** Starts a new cast token per caster and move; each move kind is tracked separately. */
	public static long begin(LivingEntity caster, String move) {
		CompoundTag data = caster.getPersistentData();
		// A missing key reads as 0, so the first cast of a move gets token 1; steps holding an
		// older token then fail live().
		long next = data.getLong(NBT_CAST + move).orElse(0L) + 1L;
		data.putLong(NBT_CAST + move, next);
		return next;
	}

	public static long current(LivingEntity caster, String move) {
		return caster.getPersistentData().getLong(NBT_CAST + move).orElse(0L);
	}

	public static void cancel(LivingEntity caster, String move) {
		CompoundTag data = caster.getPersistentData();
		// Bumps the counter without handing out the new value, so every running cast of this move
		// fails live().
		data.putLong(NBT_CAST + move, data.getLong(NBT_CAST + move).orElse(0L) + 1L);
		// release is not keyed by move, so this ends control set by any cast on the caster.
		release(caster);
	}

	public static boolean live(LivingEntity caster, ServerLevel level, String move, long token) {
		return caster.isAlive() && !caster.isRemoved() && caster.level() == level && current(caster, move) == token
				&& (!isNpc(caster) || ((KendoCaster.Npc) caster).kendoMoveLive());
	}

	/** Extends the busy window; never shortens it. */
	public static void busy(LivingEntity caster, int ticks) {
		// A missing value reads as Long.MIN_VALUE, so the first call always stores; a shorter
		// request leaves the later end time in place.
		long until = caster.level().getGameTime() + ticks;
		CompoundTag data = caster.getPersistentData();
		if (until > data.getLong(NBT_BUSY_UNTIL).orElse(Long.MIN_VALUE))
			data.putLong(NBT_BUSY_UNTIL, until);
	}

	public static boolean isBusy(LivingEntity caster) {
		return caster.level().getGameTime() < caster.getPersistentData().getLong(NBT_BUSY_UNTIL).orElse(Long.MIN_VALUE);
	}

	public static void clearBusy(LivingEntity caster) {
		caster.getPersistentData().remove(NBT_BUSY_UNTIL);
	}

	public static boolean spendRei(LivingEntity caster, double cost) {
		// Only players pay; other casters always succeed, and players who cannot pay get an
		// action-bar message with the cost truncated to an int.
		if (caster instanceof ServerPlayer player) {
			if (AbilityUtils.spendRei(player, cost))
				return true;
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) cost + " needed)."), true);
			return false;
		}
		return true;
	}

	public static void notify(LivingEntity caster, String message) {
		if (caster instanceof ServerPlayer player && message != null)
			player.sendSystemMessage(Component.literal(message), true);
	}

	public static void playClip(LivingEntity caster, String clip, int ticks) {
		// NPCs play the clip through KendoCaster; all other casters broadcast it to trackers and
		// themselves.
		if (isNpc(caster))
			KendoCaster.playClip(caster, clip, ticks);
		else
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(caster, clip, ticks, false, 1.0f);
	}

	/** Sends the facing to watching players; NPCs also hold it server-side. */
	public static void face(LivingEntity caster, float yaw, int ticks) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new KendoFacingPayload(caster.getId(), yaw, ticks));
		// Only the server-side hold clamps negative ticks; the packet carries the raw value.
		if (isNpc(caster))
			((KendoCaster.Npc) caster).holdKendoFacing(yaw, Math.max(0, ticks));
	}

	public static void plant(LivingEntity caster, int ticks, String reason) {
		CasterControl.plant(caster, ticks, "arrancar_" + reason);
		controlled(caster, ticks, true);
	}

	public static void root(LivingEntity caster, int ticks, String reason) {
		CasterControl.root(caster, ticks, "arrancar_" + reason);
		controlled(caster, ticks, true);
	}

	public static void freeze(LivingEntity caster, int ticks) {
		CasterControl.freeze(caster, ticks, 0);
		controlled(caster, ticks, false);
	}

	public static void release(LivingEntity caster) {
		CompoundTag data = caster.getPersistentData();
		// Both values are read before the keys are removed, so the state is cleared even when the
		// control has already expired.
		boolean held = caster.level().getGameTime() < data.getLong(NBT_CONTROL_UNTIL).orElse(Long.MIN_VALUE);
		boolean feet = data.getBoolean(NBT_CONTROL_FEET).orElse(false);
		data.remove(NBT_CONTROL_UNTIL);
		data.remove(NBT_CONTROL_FEET);
		// Expired control needs no undo.
		if (!held)
			return;
		// Feet control is undone with CasterControl.release, a freeze by reissuing freeze with
		// zero ticks.
		if (feet)
			CasterControl.release(caster);
		else
			CasterControl.freeze(caster, 0, 0);
	}

	/** Remembers until when and which kind of control was applied, so release() only undoes a running one. */
	private static void controlled(LivingEntity caster, int ticks, boolean feet) {
		CompoundTag data = caster.getPersistentData();
		data.putLong(NBT_CONTROL_UNTIL, caster.level().getGameTime() + ticks);
		data.putBoolean(NBT_CONTROL_FEET, feet);
	}

	/** Re-faces the aim yaw on every tick in the range. */
	public static void trackLook(Timeline timeline, LivingEntity caster, int fromTick, int toTick) {
		// Each tick re-reads aimYaw, so an NPC follows a moving target; the 2-tick hold overlaps
		// the next tick's refresh.
		for (int tick = fromTick; tick <= toTick; tick++)
			timeline.on(tick, () -> face(caster, aimYaw(caster), 2));
	}

	/** Players use the root-motion mover; other casters are moved by a collision-resolved offset. */
	public static Vec3 move(LivingEntity caster, Vec3 request, double stepUp) {
		if (caster instanceof ServerPlayer player)
			return RootMotionMover.move(player, request, stepUp);
		// Riding, movement-locked casters and negligible requests move nothing and return zero.
		if (caster.isPassenger() || CombatControlService.isMovementLocked(caster)
				|| request.lengthSqr() < 1.0E-12D)
			return Vec3.ZERO;
		// Step-up is only allowed while on the ground.
		double usableStepUp = caster.onGround() ? stepUp : 0.0D;
		Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), request, usableStepUp);
		if (safe.lengthSqr() > 1.0E-12D)
			caster.setPos(caster.position().add(safe));
		// Any vertical request resets fall distance.
		if (Math.abs(request.y) > 1.0E-7D)
			caster.resetFallDistance();
		return safe;
	}

	/** Moves an entity by a collision-resolved offset from its current position. */
	public static void displace(LivingEntity entity, Vec3 request) {
		if (!(entity.level() instanceof ServerLevel level) || request.lengthSqr() < 1.0E-12D)
			return;
		// Unlike move, the step-up here is a fixed 0.5 blocks while grounded, and riding or
		// movement locks are not checked.
		Vec3 safe = RootMotionMover.resolve(entity, entity.getBoundingBox(), request, entity.onGround() ? 0.5D : 0.0D);
		if (safe.lengthSqr() < 1.0E-12D)
			return;
		Vec3 to = entity.position().add(safe);
		// Players are teleported with relative rotation flags and zero deltas, keeping their look;
		// others are set directly.
		if (entity instanceof ServerPlayer player)
			player.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F,
					false);
		else
			entity.setPos(to);
		// Flags the entity so its motion is sent to clients.
		entity.hurtMarked = true;
	}

	public static boolean canOccupy(ServerLevel level, LivingEntity caster, Vec3 feet) {
		// Shifts the current bounding box so its feet sit at the requested point.
		AABB box = caster.getBoundingBox().move(feet.subtract(caster.position()));
		return level.getWorldBorder().isWithinBounds(box) && level.noCollision(caster, box);
	}

	/** Height of the first collider below within depth, or NaN if there is none. */
	public static double groundBelow(ServerLevel level, LivingEntity caster, Vec3 from, double depth) {
		BlockHitResult hit = level.clip(new ClipContext(from, from.subtract(0.0D, depth, 0.0D),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		// Callers must test with Double.isNaN, since every comparison with NaN is false.
		return hit.getType() == HitResult.Type.MISS ? Double.NaN : hit.getLocation().y;
	}

	public static DamageSource damageSource(LivingEntity caster) {
		return caster instanceof ServerPlayer player ? player.damageSources().playerAttack(player)
				: caster.damageSources().mobAttack(caster);
	}

	public static boolean hurt(LivingEntity caster, LivingEntity target, ServerLevel level, float damage) {
		return hurt(caster, target, level, damage, false);
	}

	/** {@code responseToInitiatingVictim} skips the may-hit check, for a counter against the attacker. */
	static boolean hurt(LivingEntity caster, LivingEntity target, ServerLevel level, float damage,
			boolean responseToInitiatingVictim) {
		// Non-positive damage or a dead target is a miss before any other check.
		if (damage <= 0.0F || !target.isAlive())
			return false;
		if (!responseToInitiatingVictim && !KendoCaster.mayHit(caster, target))
			return false;
		float scaled = damage * damageScale(caster);
		// Hits may arrive in bursts, so none is blocked by post-hit invulnerability.
		target.invulnerableTime = 0;
		return AbilityHurtSound.muted(() -> target.hurtServer(level, damageSource(caster), scaled));
	}

	/** NPC ability damage scale, 1 otherwise. */
	public static float damageScale(LivingEntity caster) {
		return isNpc(caster) ? ((KendoCaster.Npc) caster).abilityDamageScale() : 1.0F;
	}

	public static Hit strike(LivingEntity caster, LivingEntity target, ServerLevel level, float damage, Vec3 from,
			float delay) {
		return strike(caster, target, level, damage, from, delay, false);
	}

	/** A strike answering the attacker; skips the may-hit check. */
	public static Hit strikeBack(LivingEntity caster, LivingEntity target, ServerLevel level, float damage, Vec3 from,
			float delay) {
		return strike(caster, target, level, damage, from, delay, true);
	}

	private static Hit strike(LivingEntity caster, LivingEntity target, ServerLevel level, float damage, Vec3 from,
			float delay, boolean back) {
		// The guard test uses the given from point, not the caster's position.
		boolean guarded = guarded(target, from);
		// The Filo del Cero bonus only applies to unguarded hits.
		float profileDamage = damage
				+ (guarded ? 0.0F : ArrancarFiloDelCero.bonusDamage(caster));
		if (!hurt(caster, target, level, profileDamage, back))
			return Hit.MISSED;
		// Guarded hits still deal base damage but get no Filo del Cero onHit.
		if (guarded)
			return Hit.GUARDED;
		ArrancarFiloDelCero.onHit(caster, target, delay);
		return Hit.CLEAN;
	}

	public static Hit strikeInPlace(LivingEntity caster, LivingEntity target, ServerLevel level, float damage, Vec3 from,
			float delay) {
		// Velocity is saved before the strike and restored when it lands, so knockback from the
		// hit is undone; GUARDED also counts as landed.
		Vec3 velocity = target.getDeltaMovement();
		Hit result = strike(caster, target, level, damage, from, delay);
		if (result.landed()) {
			target.setDeltaMovement(velocity);
			target.hurtMarked = true;
		}
		return result;
	}

	/** Damage without changing the victim's motion. */
	public static boolean hurtInPlace(LivingEntity caster, LivingEntity target, ServerLevel level, float damage) {
		Vec3 velocity = target.getDeltaMovement();
		boolean hit = hurt(caster, target, level, damage);
		if (hit) {
			target.setDeltaMovement(velocity);
			target.hurtMarked = true;
		}
		return hit;
	}

	public static boolean guarded(LivingEntity target, Vec3 from) {
		return WeaponGuardService.isGuarding(target)
				&& GuardRules.frontal(target.getLookAngle(), from.subtract(target.position()));
	}

	/** Splits the total damage into evenly spaced pulses over the duration. */
	public static void overTime(LivingEntity caster, LivingEntity target, float total, int pulses, int durationTicks) {
		if (!(target.level() instanceof ServerLevel level) || pulses <= 0 || total <= 0.0F)
			return;
		// Integer division sets the interval with a floor of 1: 10 damage in 4 pulses over 10
		// ticks deals 2.5 at ticks 2, 4, 6 and 8.
		float each = total / pulses;
		int interval = Math.max(1, durationTicks / pulses);
		for (int pulse = 1; pulse <= pulses; pulse++)
			later(level, pulse * interval, () -> {
				// The caster only needs to be unremoved, not alive, for later pulses to land.
				if (!target.isAlive() || target.isRemoved() || target.level() != level || caster.isRemoved())
					return;
				hurtInPlace(caster, target, level, each);
			});
	}

	public static List<LivingEntity> candidates(ServerLevel level, LivingEntity caster, AABB box) {
		return CombatGeometry.livingEntities(level, caster, box,
					entity -> entity != caster && entity.isAlive() && !entity.isSpectator() && entity.getBbWidth() > 0.001F
							&& entity.getBbHeight() > 0.001F && KendoCaster.mayHit(caster, entity));
	}

	/** Candidates whose hit boxes match the predicate. */
	public static List<LivingEntity> within(ServerLevel level, LivingEntity caster, AABB search, Predicate<List<BawaBox>> match) {
		return candidates(level, caster, search).stream().filter(entity -> match.test(KendoHitGeometry.boxes(entity))).toList();
	}

	public static boolean sector(List<BawaBox> boxes, Vec3 center, Vec3 forward, double inner, double outer,
			double halfAngle, double minY, double maxY) {
		// The box test takes the cosine of the half angle rather than degrees.
		double cos = Math.cos(Math.toRadians(halfAngle));
		for (BawaBox box : boxes) {
			if (!box.intersectsHorizontalSector(center, forward, outer, cos, minY, maxY))
				continue;
			// Without an inner radius, touching the sector is enough.
			if (inner <= 0.0D)
				return true;
			for (Vec3 corner : box.corners()) {
				double x = corner.x - center.x;
				double z = corner.z - center.z;
				// A box counts only if some corner lies horizontally beyond the inner radius; a
				// box wholly inside the inner ring is rejected.
				if (x * x + z * z > inner * inner)
					return true;
			}
		}
		return false;
	}

	/** Whether any box intersects one rotated volume spanning the corridor. */
	public static boolean corridor(List<BawaBox> boxes, Vec3 start, Vec3 dashDirection, double forwardEntry,
			double forwardExit, double halfWidth, double minY, double maxY) {
		// A corridor with no length, width or height never hits.
		if (forwardExit - forwardEntry < 1.0E-6D || halfWidth <= 0.0D || maxY - minY < 1.0E-6D)
			return false;
		Vec3 forward = new Vec3(dashDirection.x, 0.0D, dashDirection.z).normalize();
		// Horizontal perpendicular to the dash direction.
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		// Centered vertically between minY and maxY and halfway between entry and exit along the
		// dash.
		Vec3 center = new Vec3(start.x, (minY + maxY) * 0.5D, start.z)
				.add(forward.scale((forwardEntry + forwardExit) * 0.5D));
		BawaBox corridor = new BawaBox("arrancar_kendo_corridor", center, right.scale(halfWidth),
				new Vec3(0.0D, (maxY - minY) * 0.5D, 0.0D), forward.scale((forwardExit - forwardEntry) * 0.5D));
		for (BawaBox box : boxes)
			if (corridor.intersects(box))
				return true;
		return false;
	}

	/** Search prefilter only; {@link #sector}/{@link #corridor} do the exact tests. */
	public static AABB searchBox(Vec3 start, Vec3 forward, double length, double halfWidth, double minY, double maxY) {
		Vec3 direction = new Vec3(forward.x, 0.0D, forward.z).normalize();
		Vec3 end = start.add(direction.scale(length));
		// Covers the start-to-end line, then pads by halfWidth plus one block horizontally and
		// nothing vertically.
		return new AABB(Math.min(start.x, end.x), minY, Math.min(start.z, end.z),
				Math.max(start.x, end.x), maxY, Math.max(start.z, end.z))
				.inflate(halfWidth + 1.0D, 0.0D, halfWidth + 1.0D);
	}

	/** Outcome of a strike. */
	public enum Hit {
		MISSED, GUARDED, CLEAN;

		public boolean landed() {
			// GUARDED counts as landed as well as CLEAN.
			return this != MISSED;
		}
	}
}
