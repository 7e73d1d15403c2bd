package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoCues;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Corte del Silencio — Arrancar kendo skill: the caster vanishes, stages an afterimage beside every
 * enemy inside the 8-block zone, then lands one cut on each of them.
 */
public final class ArrancarCorteDelSilencio {

	/**
	 * Key under which the cast is begun, checked for liveness and cancelled; every scheduled step
	 * compares against it.
	 */
	static final String MOVE = "corte_del_silencio";
	static final double REI_COST = 20.0;
	static final double RADIUS = 8.0;
	static final float DAMAGE = 15.0F;
	static final float BLEED_TOTAL = 10.0F;
	static final int BLEED_HITS = 10;
	static final int BLEED_TICKS = 60;
	static final int DISORIENT_TICKS = 80;

	/** Enemies farther than this from the starting point at landing are not hit. */
	static final double LAND_RANGE = 24.0;

	static final String CLIP_VANISH = "arrancar_kendo_corte_del_silencio_vanish";
	static final int VANISH_CLIP_TICKS = 6;
	static final String CLIP_FLICK = "arrancar_kendo_corte_del_silencio_flick";
	static final int FLICK_CLIP_TICKS = 25;

	static final double VANISH_AT = 0.15;
	/** Re-emergence moment, in seconds into the cast. */
	static final double BACK_AT = 0.45;

	/** Moment the staged cuts converge, in seconds into the cast. */
	static final double LAND_AT = 0.85;

	static final int LAND_TICK = 17;

	/** Spawn time of the first afterimage, in seconds into the cast. */
	static final double FIRST_GHOST_AT = 0.20;

	static final double GHOST_SPACING = 0.06;
	/** Latest spawn time of an afterimage. */
	static final double LAST_GHOST_BY = 0.44;
	/**
	 * Per-afterimage pose, cycled by index: {ghost pose value, cut roll in degrees}.
	 */
	static final double[][] POSES = {
			{ 0.05, 0.0 }, { 0.15, 75.0 }, { 0.25, -20.0 } };
	/**
	 * Afterimage offset from its enemy: 1.3 blocks back toward the starting point, then 0.5 blocks
	 * to the flank.
	 */
	static final double GHOST_OUT = 1.3, GHOST_SIDE = 0.5;
	/**
	 * Cue jumps applied at landing.
	 */
	static final float SILENCE_LAND_CLIP = 2.0F;
	static final float GHOST_LAND_CLIP = 1.0F;

	/**
	 * Height above the enemy's feet at which its afterimage cut cue is drawn.
	 */
	static final double GHOST_CUT_HEIGHT = 1.171875;

	private ArrancarCorteDelSilencio() {
	}

	public static boolean tryUse(ServerPlayer player) {
		// Rei is spent before casting, so a failed spend never starts the move; a null player or a
		// client-side level returns false without spending.
		if (!(player == null) && player.level() instanceof ServerLevel level) {
			return !ArrancarKendoKit.spendRei(player, REI_COST) ? false : cast(player, level);
		}
		return false;
	}

	public static boolean useNpc(LivingEntity caster) {
		// Players are excluded here; the NPC path costs no rei and only casts when at least one
		// enemy is in the zone at that moment.
		if (!(caster == null) && !(caster instanceof ServerPlayer)) {
			if (caster.level() instanceof ServerLevel level) {
				List<LivingEntity> targets = enemies(caster, level, caster.position());
				return targets.isEmpty() ? false : cast(caster, level);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean cast(LivingEntity player, ServerLevel level) {
		long cast = ArrancarKendoKit.begin(player, MOVE);
		// The yaw is read once, so every cue and the facing lock share one direction.
		float yaw = ArrancarKendoKit.aimYaw(player); // the aim is fixed for the whole cast
		Vec3 start = player.position();

		ArrancarKendoKit.busy(player, 18);
		CombatControlService.lockAbilities(player, 18);
		ArrancarKendoKit.playClip(player, CLIP_VANISH, VANISH_CLIP_TICKS);
		// Keep facing the fixed yaw until the flick clip has played out.
		ArrancarKendoKit.face(player, yaw, ArrancarKendoKit.tick(BACK_AT) + FLICK_CLIP_TICKS);
		ArrancarKendoKit.plant(player, 18, MOVE);

		ArrancarKendoCues.mark(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_SILENCE).at(start).yaw(yaw).send();

		List<Marked> marked = new ArrayList<>();
		ArrancarKendoKit.Timeline timeline = new ArrancarKendoKit.Timeline();
		timeline.at(VANISH_AT, delay -> {
			ArrancarKendoCues.mark(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_VANISH).at(start).yaw(yaw)
					.delay(delay).send();
			// Invisible and invulnerable from the vanish until the re-emergence.
			int gone = ArrancarKendoKit.tick(BACK_AT) - ArrancarKendoKit.tick(VANISH_AT);
			player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, gone, 0, false, false, false), player);
			InvincibilityFrameService.grant(player, gone, "arrancar_corte_del_silencio");
			// Enemies are gathered at the vanish, not at cast start, so anyone who walked in or
			// out during the first 0.15 s is counted accordingly.
			List<LivingEntity> enemies = enemies(player, level, start);
			// One afterimage per enemy, nearest first, each spawning a little after the previous one.
			for (int i = 0; i < enemies.size(); i++) {
				LivingEntity enemy = enemies.get(i);
				double[] pose = POSES[i % POSES.length];
				double appear = ghostAt(i, enemies.size());
				Marked mark = new Marked(enemy, pose, appear);
				marked.add(mark);
				// The afterimage is scheduled relative to the vanish, since this step already runs
				// at VANISH_AT.
				ArrancarKendoKit.at(level, appear - VANISH_AT, ghostDelay -> {
					// Re-checked when the afterimage spawns: a cancelled cast or a dead, removed
					// or relocated enemy gets no afterimage, so its ghost stays null.
					if (ArrancarKendoKit.live(player, level, MOVE, cast) && valid(player, enemy)) {
						afterimage(player, start, mark, ghostDelay);
					}
				});
			}
		});
		timeline.at(BACK_AT, delay -> {
			ArrancarKendoKit.playClip(player, CLIP_FLICK, FLICK_CLIP_TICKS);
			ArrancarKendoCues.mark(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_FLICK).at(start).yaw(yaw).delay(delay)
					.send();
		});
		// Each placed afterimage emits its own cut just before the landing.
		timeline.at(LAND_AT - 0.03, delay -> {
			for (Marked mark : marked) {
				// A null ghost means the afterimage was skipped; no cut is emitted for it.
				if (mark.ghost != null) {
					ArrancarFiloDelCero.onCut(player, mark.ghost, mark.ghostYaw, (float) mark.pose[1], false, delay);
				}
			}
		});
		timeline.on(LAND_TICK, () -> land(player, level, start, yaw, marked));
		timeline.start(level, () -> ArrancarKendoKit.live(player, level, MOVE, cast));
		return true;
	}

	/**
	 * Enemies inside the 8-block sphere around the starting point, nearest first.
	 */
	private static List<LivingEntity> enemies(LivingEntity player, ServerLevel level, Vec3 start) {
		// The box is half as tall as it is wide; the sphere test then trims its corners, centred
		// one block above the starting point.
		AABB box = new AABB(start, start).inflate(RADIUS, RADIUS * 0.5, RADIUS);
		return ArrancarKendoKit.candidates(level, player, box).stream()
				.filter(e -> CombatGeometry.intersectsSphere(e, start.add(0.0, 1.0, 0.0), RADIUS))
				.sorted(Comparator.comparingDouble(e -> e.distanceToSqr(start))).toList();
	}

	/** Spawn time of one afterimage: evenly spaced, the last one inside LAST_GHOST_BY. */
	static double ghostAt(int index, int count) {
		// Spacing shrinks so the last spawn stays at or before 0.20 + 0.24 = 0.44 s. With 5
		// enemies it is min(0.06, 0.06) = 0.06; with 9 it is 0.03, the last one at 0.44.
		double spacing = count <= 1 ? GHOST_SPACING : Math.min(GHOST_SPACING, 0.24 / (count - 1));
		return FIRST_GHOST_AT + index * spacing;
	}

	/**
	 * Spot next to the target on the caster's side, shifted to its flank, at the target's height.
	 */
	static Vec3 ghostSpot(Vec3 caster, Vec3 target) {
		Vec3 d = new Vec3(caster.x - target.x, 0.0, caster.z - target.z);
		// A caster standing on the target leaves no horizontal direction, so +Z is used instead of
		// normalising a zero vector.
		d = d.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : d.normalize();
		// Perpendicular to d in the horizontal plane, giving the flank offset.
		Vec3 side = new Vec3(-d.z, 0.0, d.x);
		return target.add(d.scale(GHOST_OUT)).add(side.scale(GHOST_SIDE));
	}

	// --- Afterimage -----------------------------------------------------------------------

	/**
	 * Staging state of one enemy: the afterimage's pose, spawn time and placement.
	 */
	private static final class Marked {
		final LivingEntity enemy;
		final double[] pose; // {ghost pose value, cut roll}
		final double appear; // spawn time, seconds
		Vec3 ghost; // placed at the staging moment
		float ghostYaw;

		Marked(LivingEntity enemy, double[] pose, double appear) {
			this.enemy = enemy;
			this.pose = pose;
			this.appear = appear;
		}
	}

	/**
	 * Places one afterimage next to its enemy and sends its ghost and cut cues.
	 */
	private static void afterimage(LivingEntity player, Vec3 start, Marked mark, float delay) {
		Vec3 target = mark.enemy.position();
		Vec3 spot = ghostSpot(start, target);
		float ghostYaw = ArrancarKendoCues.yawToward(spot, target);
		mark.ghost = spot;
		mark.ghostYaw = ghostYaw;
		double[] pose = mark.pose;
		// The ghost's lifetime runs from its spawn to the landing, LAND_AT minus its spawn time.
		ArrancarKendoCues.ghost(player, spot, ghostYaw, (float) pose[0], delay, (float) (LAND_AT - mark.appear));
		ArrancarKendoCues.mark(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_GHOST)
				.at(target.add(0.0, GHOST_CUT_HEIGHT, 0.0)).yaw(ArrancarKendoCues.yawToward(target, spot)).roll((float) pose[1]).delay(delay).send();
	}

	// --- Landing --------------------------------------------------------------------------

	private static void land(LivingEntity player, ServerLevel level, Vec3 start, float yaw, List<Marked> marked) {
		ArrancarKendoCues.jump(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_SILENCE, SILENCE_LAND_CLIP);
		ArrancarKendoCues.jump(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_GHOST, GHOST_LAND_CLIP);
		ArrancarKendoCues.mark(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_BREAK).at(player.position()).yaw(yaw)
				.send();
		for (Marked mark : marked) {
			LivingEntity enemy = mark.enemy;
			// Enemies are rechecked at landing: anything dead, removed, in another level, or more
			// than 24 blocks from the start is skipped even if it was marked.
			if (!valid(player, enemy) || enemy.position().distanceTo(start) > LAND_RANGE) {
				continue; // gone or out of range: no hit
			}
			// The hit comes from the afterimage's spot, or from where it would have stood.
			Vec3 from = mark.ghost != null ? mark.ghost : ghostSpot(start, enemy.position());
			ArrancarKendoCues.mark(player, ArrancarKendoPart.CORTE_DEL_SILENCIO_LAND).at(enemy.position())
					.yaw(ArrancarKendoCues.yawToward(enemy.position(), start)).send();
			if (ArrancarKendoKit.strike(player, enemy, level, DAMAGE, from, 0.0F).landed()) {
				// Bleed, nausea and slow are applied only when the strike actually lands.
				ArrancarKendoKit.overTime(player, enemy, BLEED_TOTAL, BLEED_HITS, BLEED_TICKS);
				enemy.addEffect(new MobEffectInstance(MobEffects.NAUSEA, DISORIENT_TICKS, 0, false, false, true),
						player);
				CombatDebuffService.slow(player, enemy, DISORIENT_TICKS, 1, "arrancar_corte_del_silencio");
			}
		}
		// Each afterimage's ribbon can still catch other enemies; its own enemy is excluded.
		for (Marked mark : marked) {
			if (mark.ghost != null) {
				// The ribbon runs after all direct hits and excludes only its own enemy, so other
				// enemies may be hit again by it.
				ArrancarFiloDelCero.ribbonHit(player, level, mark.ghost, mark.ghostYaw, Set.of(mark.enemy.getId()));
			}
		}
	}

	private static boolean valid(LivingEntity player, LivingEntity enemy) {
		return enemy.isAlive() && !enemy.isRemoved() && enemy.level() == player.level();
	}

	public static void clearRuntimeState(LivingEntity player) {
		if (player != null) {
			ArrancarKendoKit.cancel(player, MOVE);
		}
	}

	public static int getGuardTicks() {
		return 18;
	}
}
