/*
 * Runs the server side of seven Vasto evolution moves: it recognises and names move ids, reports
 * their cooldowns, checks that the player may use them, and dispatches each use. The three water
 * moves only check whether the player may act before passing the move to TiburonMovesServer. The
 * four white moves spend Rei, play an animation clip, lock abilities and movement, grant armor,
 * and then queue timed steps on KendoScheduler that move the player and strike targets. Every
 * queued step first calls canContinue, so a dead player or one who changed level stops the move.
 * All damage goes through hurt, which keeps finish credit in step with whether the hit landed.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server-side Vasto evolution move abilities.
 *
 * <p>The water moves delegate to {@link TiburonMovesServer}; the white moves (Projectile Slash,
 * Triple Dash, Leap Slam, Flashstep Orbit) are scheduled, animation-timed attacks run here.</p>
 */
public final class VastoEvolutionAbility {
	public static final String LA_GOTA_ID = "vasto_water_la_gota";
	public static final String TRIDENT_ID = "vasto_water_trident";
	public static final String CASCADA_ID = "vasto_water_cascada";

	public static final String PROJECTILE_SLASH_ID = "white_vasto_projectile_slash";
	public static final String TRIPLE_DASH_ID = "white_vasto_triple_dash";
	public static final String LEAP_SLAM_ID = "white_vasto_leap_slam";
	public static final String FLASHSTEP_ORBIT_ID = "white_vasto_flashstep_orbit";

	/**
	 * Cooldowns are in ticks at 20 per second, so 14 * 20 is 280 ticks.
	 */
	private static final int LA_GOTA_COOLDOWN = 14 * 20;
	private static final int TRIDENT_COOLDOWN = 20 * 20;
	private static final int CASCADA_COOLDOWN = 45 * 20;
	/**
	 * Rei costs are passed to TiburonMovesServer for the water moves and to spendRei for the white
	 * moves.
	 */
	private static final double LA_GOTA_REI = 8.0;
	private static final double TRIDENT_REI = 10.0;
	private static final double CASCADA_REI = 17.0;

	private static final int SLASH_COOLDOWN = 14 * 20;
	private static final int DASH_COOLDOWN = 18 * 20;
	private static final int LEAP_COOLDOWN = 24 * 20;
	private static final int ORBIT_COOLDOWN = 30 * 20;
	private static final double SLASH_REI = 10.0;
	private static final double DASH_REI = 9.0;
	private static final double LEAP_REI = 12.0;
	private static final double ORBIT_REI = 16.0;

	// Projectile Slash: beam released on the release tick, hits land over the flight time.
	private static final String SLASH_CLIP = "wv_projectile_slash";
	/**
	 * Clip length in ticks; it also sets how long the cast's medium armor lasts.
	 */
	private static final int SLASH_CLIP_TICKS = 24;
	/**
	 * Abilities stay locked for 8 + 10 = 18 ticks and movement for 8 + 8 = 16 ticks, which covers
	 * the release.
	 */
	private static final int SLASH_RELEASE_TICK = 8;
	/**
	 * The slowest hit, on a target at the far end of the beam, lands this many ticks after the
	 * release.
	 */
	private static final int SLASH_FLIGHT_TICKS = 8;
	private static final double SLASH_RANGE = 14.0;
	private static final double SLASH_RADIUS = 1.5;
	private static final float SLASH_DAMAGE = 22.0F;

	// Triple Dash: three passes through the centre point at the given angles.
	private static final String DASH_CLIP = "wv_triple_dash";
	private static final int DASH_CLIP_TICKS = 36;
	/**
	 * Start ticks of the passes; the last starts at 23, so the locks last 23 + 9 = 32 ticks,
	 * inside the 36-tick clip.
	 */
	private static final int[] DASH_TICKS = {3, 13, 23};
	/**
	 * Each pass is rotated this many degrees about the vertical axis from the base direction,
	 * giving one straight pass and two crossing ones.
	 */
	private static final double[] DASH_ANGLES = {0.0, 55.0, -55.0};
	/**
	 * Each pass starts 2.4 blocks before the centre and ends 2.45 blocks past it, so it always
	 * crosses the centre.
	 */
	private static final double DASH_BACK = 2.4;
	private static final double DASH_FORWARD = 2.45;
	private static final double DASH_HIT_RADIUS = 2.0;
	private static final float DASH_DAMAGE = 15.0F;

	// Leap Slam: scripted rise, dive and ground impact.
	private static final String LEAP_CLIP = "wv_leap_slam";
	private static final int LEAP_CLIP_TICKS = 44;
	/**
	 * Timeline: the rise eases in over ticks 3 to 11 and the height holds; the dive runs from tick
	 * 22 and reaches the landing point at tick 30; the impact runs at tick 31.
	 */
	private static final int LEAP_LAUNCH_TICK = 3;
	private static final int LEAP_RISE_TICKS = 8;
	private static final int LEAP_DIVE_START = 22;
	private static final int LEAP_IMPACT_TICK = 30;
	private static final double LEAP_HEIGHT = 8.0;
	private static final double LEAP_RANGE = 12.0;
	private static final double LEAP_RADIUS = 8.0;
	private static final float LEAP_DAMAGE = 31.0F;

	// Flashstep Orbit: circle the target, then dash through it with a final slash.
	private static final String ORBIT_CLIP = "wv_flashstep_orbit";
	private static final int ORBIT_CLIP_TICKS = 76;
	/**
	 * Thirty steps, one every 2 ticks, each adding 2.4 radians, make 72 radians in all, about 11.5
	 * turns, ending at tick 60.
	 */
	private static final int ORBIT_STEPS = 30;
	private static final double ORBIT_RADIUS = 4.65;
	private static final double ORBIT_STEP_ANGLE = 2.4;
	private static final double ORBIT_AURA_RADIUS = 5.75;
	/**
	 * The finishing dash is spread over 5 ticks; the hit line is 7.25 blocks long, while the
	 * player is moved 9 blocks.
	 */
	private static final int ORBIT_FINISH_TICKS = 5;
	private static final double ORBIT_FINISH_RANGE = 7.25;
	private static final double ORBIT_FINISH_WIDTH = 2.0;
	private static final float ORBIT_DAMAGE = 30.0F;

	private VastoEvolutionAbility() {
	}

	public static boolean isAbilityId(String abilityId) {
		return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
			case LA_GOTA_ID, TRIDENT_ID, CASCADA_ID,
					PROJECTILE_SLASH_ID, TRIPLE_DASH_ID, LEAP_SLAM_ID, FLASHSTEP_ORBIT_ID -> true;
			default -> false;
		};
	}

	public static boolean canAssign(ServerPlayer player, String abilityId) {
		String id = AdjuchasEvolutionAbilitySupport.normalize(abilityId);
		return isAbilityId(id) && VastoEvolutionService.canUseBranchAbility(player, id);
	}

	public static String displayName(String abilityId) {
		return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
			case LA_GOTA_ID -> "La Gota";
			case TRIDENT_ID -> "Trident";
			case CASCADA_ID -> "Cascada";
			case PROJECTILE_SLASH_ID -> "Projectile Slash";
			case TRIPLE_DASH_ID -> "Triple Dash";
			case LEAP_SLAM_ID -> "Leap Slam";
			case FLASHSTEP_ORBIT_ID -> "Flashstep Orbit";
			default -> "Vasto move";
		};
	}

	/**
	 * Unknown ids give a cooldown of 0.
	 */
	public static int cooldownTicks(ServerPlayer player, String abilityId) {
		return switch (AdjuchasEvolutionAbilitySupport.normalize(abilityId)) {
			case LA_GOTA_ID -> LA_GOTA_COOLDOWN;
			case TRIDENT_ID -> TRIDENT_COOLDOWN;
			case CASCADA_ID -> CASCADA_COOLDOWN;
			case PROJECTILE_SLASH_ID -> SLASH_COOLDOWN;
			case TRIPLE_DASH_ID -> DASH_COOLDOWN;
			case LEAP_SLAM_ID -> LEAP_COOLDOWN;
			case FLASHSTEP_ORBIT_ID -> ORBIT_COOLDOWN;
			default -> 0;
		};
	}

	/**
	 * A true result means the move started or was handed off, not that anything was hit.
	 */
	public static boolean tryUse(ServerPlayer player, String abilityId) {
		if (player == null || !(player.level() instanceof ServerLevel) || !canAssign(player, abilityId)) {
			return false;
		}
		String id = AdjuchasEvolutionAbilitySupport.normalize(abilityId);
		return switch (id) {
			case LA_GOTA_ID -> useWater(player, id, LA_GOTA_REI);
			case TRIDENT_ID -> useWater(player, id, TRIDENT_REI);
			case CASCADA_ID -> useWater(player, id, CASCADA_REI);
			case PROJECTILE_SLASH_ID -> useProjectileSlash(player);
			case TRIPLE_DASH_ID -> useTripleDash(player);
			case LEAP_SLAM_ID -> useLeapSlam(player);
			case FLASHSTEP_ORBIT_ID -> useFlashstepOrbit(player);
			default -> false;
		};
	}

	/**
	 * Only ELEMENT_MOVE permission is checked here; the Rei amount is passed on, and the result is
	 * the cast() flag that TiburonMovesServer returns.
	 */
	private static boolean useWater(ServerPlayer player, String id, double rei) {
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
			sendActionBar(player, "Cannot use " + displayName(id) + " right now.");
			return false;
		}
		return TiburonMovesServer.tryUseVasto(player, id, rei).cast();
	}

	// --- Projectile Slash: delayed beam along the aimed line ------------------

	private static boolean useProjectileSlash(ServerPlayer player) {
		// Permission is checked before Rei is spent, so a blocked cast costs nothing.
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
			sendActionBar(player, "Cannot use Projectile Slash right now.");
			return false;
		}
		if (!spendRei(player, SLASH_REI, "Projectile Slash")) {
			return false;
		}
		ServerLevel level = player.level();
		play(player, SLASH_CLIP, SLASH_CLIP_TICKS);
		CombatControlService.lockAbilities(player, SLASH_RELEASE_TICK + 10);
		// No movement during the cast.
		CombatControlService.lockMovement(player, SLASH_RELEASE_TICK + 8, "white_vasto_projectile_slash_cast");
		CombatArmorService.grantMediumArmor(player, SLASH_CLIP_TICKS, "white_vasto_projectile_slash");

		double range = VastoEvolutionService.scaleWhiteRange(player, SLASH_RANGE);
		// The beam starts 0.6 blocks ahead of the eyes and 0.25 blocks lower.
		Vec3 start = player.getEyePosition(1.0F)
				.add(AdjuchasEvolutionAbilitySupport.aimLook(player).scale(0.6))
				.add(0, -0.25, 0);
		Vec3 look = AdjuchasEvolutionAbilitySupport.assistedLook(player, start, range, SLASH_RADIUS);
		Vec3 end = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player, start, look, range);
		HollowVfx.ability(player, PROJECTILE_SLASH_ID, null, end);
		sound(level, player.position(), BleachSounds.PANTERA_CLAW_SLASH, 0.9F, 0.9F);

		// start and end are captured now, so the beam follows the line aimed at cast time even if
		// the player turns during the 8-tick wind-up.
		KendoScheduler.runLater(level, SLASH_RELEASE_TICK, () -> releaseSlash(level, player, start, end));
		return true;
	}

	private static void releaseSlash(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
		if (!canContinue(level, player)) {
			return;
		}
		sound(level, start, BleachSounds.ZG_BLITZ_SLASH_MONO, 0.8F, 1.0F);
		// Clamping to at least 1 prevents division by zero for very short beams.
		double length = Math.max(1.0, start.distanceTo(end));
		float damage = VastoEvolutionService.scaleWhiteDamage(player, SLASH_DAMAGE);
		int stun = VastoEvolutionService.scaleWhiteControl(player, 10);
		for (LivingEntity target : AdjuchasEvolutionAbilitySupport.beamTargets(level, player, start, end, SLASH_RADIUS)) {
			double along = Math.max(0.0, AdjuchasEvolutionAbilitySupport.targetCenter(target).subtract(start).length());
			// The delay scales with straight distance from the start. Example: a target 7 blocks
			// out on a 14-block beam waits round(8 * 0.5) = 4 ticks after the release.
			int delay = (int) Math.round(SLASH_FLIGHT_TICKS * Math.min(1.0, along / length));
			// Only the UUID is kept; the entity is looked up again when the hit fires, so a target
			// that died or left in the meantime is skipped.
			UUID targetId = target.getUUID();
			KendoScheduler.runLater(level, delay, () -> {
				LivingEntity live = living(level, targetId);
				if (live == null || !canContinue(level, player)) {
					return;
				}
				// Hitstun, knockback and the impact sound apply only when the damage actually
				// landed.
				if (hurt(level, player, live, damage, PROJECTILE_SLASH_ID)) {
					AdjuchasEvolutionAbilitySupport.applyHitstun(player, live, stun, PROJECTILE_SLASH_ID);
					AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, live, start, 0.55, 0.1);
					sound(level, live.position(), BleachSounds.PANTERA_CLAW_PROJECTILE, 0.8F, 1.0F);
				}
			});
		}
	}

	// --- Triple Dash: three passes through the target point -------------------

	private static boolean useTripleDash(ServerPlayer player) {
		if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
			sendActionBar(player, "Cannot use Triple Dash right now.");
			return false;
		}
		ServerLevel level = player.level();
		// The aim target is picked before Rei is spent.
		double reach = VastoEvolutionService.scaleWhiteRange(player, 12.0);
		LivingEntity aim = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, reach, 1.4);
		if (!spendRei(player, DASH_REI, "Triple Dash")) {
			return false;
		}
		Vec3 flat = AdjuchasEvolutionAbilitySupport.flatLook(player);
		Vec3 center = aim != null
				? aim.position()
				: AdjuchasEvolutionAbilitySupport.grounded(level, player.position().add(flat.scale(6.0)));
		Vec3 toCenter = new Vec3(center.x - player.getX(), 0, center.z - player.getZ());
		// If the centre is within 0.1 blocks horizontally, the flat look is used so a near-zero
		// vector is never normalised.
		Vec3 base = toCenter.lengthSqr() < 0.01 ? flat : toCenter.normalize();

		play(player, DASH_CLIP, DASH_CLIP_TICKS);
		CombatControlService.lockAbilities(player, DASH_TICKS[2] + 9);
		CombatControlService.lockMovement(player, DASH_TICKS[2] + 9, "white_vasto_triple_dash_cast");
		CombatArmorService.grantMediumArmor(player, DASH_CLIP_TICKS, "white_vasto_triple_dash");
		HollowVfx.ability(player, TRIPLE_DASH_ID, aim, center);

		// Damage and stun are scaled once at cast time and shared by all three passes.
		float damage = VastoEvolutionService.scaleWhiteDamage(player, DASH_DAMAGE);
		int stun = VastoEvolutionService.scaleWhiteControl(player, 8);
		for (int pass = 0; pass < DASH_TICKS.length; pass++) {
			// A per-iteration copy lets the lambda read the pass index.
			int index = pass;
			KendoScheduler.runLater(level, DASH_TICKS[pass],
					() -> dashPass(level, player, base, center, DASH_ANGLES[index], damage, stun));
		}
		return true;
	}

	private static void dashPass(ServerLevel level, ServerPlayer player, Vec3 base, Vec3 center, double angleDeg,
			float damage, int stun) {
		// canAssign is checked again, so losing access to the branch cancels any passes not yet
		// run.
		if (!canContinue(level, player) || !canAssign(player, TRIPLE_DASH_ID)) {
			return;
		}
		double a = Math.toRadians(angleDeg);
		// Standard 2D rotation of base by angleDeg in the x/z plane; at 0 degrees dir equals base.
		Vec3 dir = new Vec3(base.x * Math.cos(a) - base.z * Math.sin(a), 0,
				base.x * Math.sin(a) + base.z * Math.cos(a));
		Vec3 from = AdjuchasEvolutionAbilitySupport.grounded(level, center.subtract(dir.scale(DASH_BACK)));
		Vec3 to = AdjuchasEvolutionAbilitySupport.grounded(level, center.add(dir.scale(DASH_FORWARD)));
		sound(level, player.position(), BleachSounds.SONIDO, 0.7F, 1.15F);
		// The player is snapped to the pass start at once, then moved a third of the way on each
		// of the next three ticks.
		place(level, player, from);
		sound(level, from, BleachSounds.EXPLODE_BRUN_DASH, 0.8F, 1.05F);
		// The set is fresh for each pass, so a target can be struck once per pass and up to three
		// times per cast.
		Set<UUID> hit = new HashSet<>();
		int frames = 3;
		for (int step = 1; step <= frames; step++) {
			double u = step / (double) frames;
			Vec3 at = from.add(to.subtract(from).scale(u));
			KendoScheduler.runLater(level, step, () -> {
				if (!canContinue(level, player)) {
					return;
				}
				place(level, player, at);
				// Each frame sweeps the whole pass segment; the shared set stops repeat hits
				// within the pass.
				sweepPass(level, player, from, to, hit, damage, stun);
			});
		}
	}

	private static void sweepPass(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to, Set<UUID> hit,
			float damage, int stun) {
		// The box is only a broad filter; the exact test is the horizontal distance to the
		// segment, widened by half the target's width.
		AABB area = new AABB(from, to).inflate(DASH_HIT_RADIUS, 1.6, DASH_HIT_RADIUS);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, area,
				e -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, e) && !hit.contains(e.getUUID()))) {
			if (distanceToSegment(target.position(), from, to) > DASH_HIT_RADIUS + target.getBbWidth() * 0.5) {
				continue;
			}
			hit.add(target.getUUID());
			if (hurt(level, player, target, damage, TRIPLE_DASH_ID)) {
				AdjuchasEvolutionAbilitySupport.applyHitstun(player, target, stun, TRIPLE_DASH_ID);
				AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, from, 0.3, 0.06);
				sound(level, target.position(), BleachSounds.KATANA_HIT_IMPACT, 0.8F, 0.9F);
			}
		}
	}

	// --- Leap Slam: grounded full-impact leap (control locked in air) ---------

	private static boolean useLeapSlam(ServerPlayer player) {
		if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
			sendActionBar(player, "Cannot use Leap Slam right now.");
			return false;
		}
		if (!spendRei(player, LEAP_REI, "Leap Slam")) {
			return false;
		}
		ServerLevel level = player.level();
		double range = VastoEvolutionService.scaleWhiteRange(player, LEAP_RANGE);
		// Unlike Triple Dash, the target here is picked after Rei is spent.
		LivingEntity aim = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, range, 1.6);
		Vec3 flat = AdjuchasEvolutionAbilitySupport.flatLook(player);
		// The landing distance aims short of the target. Example: with range 12 and a target 10
		// blocks away, want = min(12, 9.2) = 9.2; with no target it is 12 * 0.92 = 11.04.
		double want = aim != null
				? Math.min(range, Math.sqrt(horizontalDistanceSqr(aim.position(), player.position())) * 0.92)
				: range * 0.92;
		Vec3 desired = player.position().add(flat.scale(want));
		// The probe runs 1 block above the feet and 0.5 past want; reached then backs off 0.5, so
		// a wall stops the landing short of it.
		Vec3 clear = AdjuchasEvolutionAbilitySupport.blockAwareEnd(level, player,
				player.position().add(0, 1.0, 0), flat, want + 0.5);
		double reached = Math.max(0.0, Math.sqrt(horizontalDistanceSqr(clear, player.position())) - 0.5);
		Vec3 land = AdjuchasEvolutionAbilitySupport.grounded(level, player.position()
				.add(flat.scale(Math.min(want, reached)).add(0, 0, 0)));
		Vec3 origin = player.position();

		play(player, LEAP_CLIP, LEAP_CLIP_TICKS);
		// Locks run to the impact tick plus 8, that is 38 ticks.
		int total = LEAP_IMPACT_TICK + 8;
		CombatControlService.lockAbilities(player, total);
		CombatControlService.lockMovement(player, total, "white_vasto_leap_slam_cast");
		CombatArmorService.grantMediumArmor(player, LEAP_CLIP_TICKS, "white_vasto_leap_slam");
		HollowVfx.ability(player, LEAP_SLAM_ID, aim, desired);
		sound(level, origin, BleachSounds.EXPLODE_KICK_LEAP, 0.9F, 0.9F);

		float damage = VastoEvolutionService.scaleWhiteDamage(player, LEAP_DAMAGE);
		double radius = VastoEvolutionService.scaleWhiteRange(player, LEAP_RADIUS);
		int control = VastoEvolutionService.scaleWhiteControl(player, 20);
		// Gravity is off during the scripted flight. It is turned back on by the impact task, or
		// by leapStep if the move stops early.
		player.setNoGravity(true);
		// One leapStep is queued for each tick from 3 to 30, 28 tasks in all, each steering the
		// player to that tick's point on the arc.
		for (int tick = LEAP_LAUNCH_TICK; tick <= LEAP_IMPACT_TICK; tick++) {
			int t = tick;
			KendoScheduler.runLater(level, tick, () -> leapStep(level, player, origin, land, t));
		}
		KendoScheduler.runLater(level, LEAP_IMPACT_TICK + 1, () -> {
			// Gravity is restored before the canContinue check, so it comes back even when the
			// impact is skipped.
			player.setNoGravity(false);
			if (!canContinue(level, player)) {
				return;
			}
			// Resetting fall distance stops the scripted dive from causing fall damage on landing.
			player.resetFallDistance();
			leapImpact(level, player, land, damage, radius, control);
		});
		return true;
	}

	private static void leapStep(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 land, int tick) {
		if (!canContinue(level, player)) {
			player.setNoGravity(false);
			return;
		}
		// Example: at tick 7, rise = ease(0.5) = 0.5 and dive = 0, so h = 4. At tick 26, rise = 1
		// and dive = 0.5, so the player is halfway across at height 4. At tick 30 dive is 1 and
		// the player is at land.
		double rise = ease((tick - LEAP_LAUNCH_TICK) / (double) LEAP_RISE_TICKS);
		double dive = ease((tick - LEAP_DIVE_START) / (double) LEAP_RISE_TICKS);
		double h = LEAP_HEIGHT * rise * (1.0 - dive);
		Vec3 at = new Vec3(origin.x + (land.x - origin.x) * dive, origin.y + (land.y - origin.y) * dive + h,
				origin.z + (land.z - origin.z) * dive);
		Vec3 move = at.subtract(player.position());
		// The velocity is set to the whole remaining offset so one tick of motion reaches the
		// point; hurtMarked makes the server send that velocity to the client.
		player.setDeltaMovement(move);
		player.hurtMarked = true;
		player.resetFallDistance();
	}

	private static void leapImpact(ServerLevel level, ServerPlayer player, Vec3 center, float damage,
			double radius, int control) {
		// The impact is centred on where the player actually is, which may differ from the planned
		// landing point.
		Vec3 at = player.position();
		sound(level, at, BleachSounds.LARGE_IMPACT, 1.0F, 0.7F);
		AABB area = new AABB(at, at).inflate(radius, 3.0, radius);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, area,
				e -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, e))) {
			double dist = Math.sqrt(horizontalDistanceSqr(target.position(), at));
			if (dist > radius + target.getBbWidth() * 0.5) {
				continue;
			}
			// Damage falls off with horizontal distance but never below 0.4. Example: radius 8 and
			// distance 4 give falloff 0.5, so the multiplier is 0.55 + 0.225 = 0.775. A target at
			// the edge still takes 0.73 of the damage, and never less than 1.
			double falloff = Math.max(0.4, 1.0 - dist / Math.max(0.1, radius));
			if (hurt(level, player, target, (float) Math.max(1.0, damage * (0.55 + 0.45 * falloff)), LEAP_SLAM_ID)) {
				AdjuchasEvolutionAbilitySupport.applyHitstun(player, target, control, LEAP_SLAM_ID);
				// Slowness amplifier 1 lasts 20 ticks longer than the hitstun; the effect is not
				// ambient, shows no particles and shows its icon.
				target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, control + 20, 1, false, false, true),
						player);
				AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, at, 0.75 * falloff + 0.2, 0.18);
			}
		}
		// The terrain damage radius is clamped to 2.4..4.0; for example, radius 8 gives 3.6.
		MoveDestruction.impact(level, player, LEAP_SLAM_ID, level.getGameTime(),
				at, Math.max(2.4, Math.min(4.0, radius * 0.45)), 2);
	}

	// --- Flashstep Orbit: circle the target, then blast along it --------------

	private static boolean useFlashstepOrbit(ServerPlayer player) {
		if (!CombatControlService.canAct(player, CombatAction.MOVEMENT_ABILITY)) {
			sendActionBar(player, "Cannot use Flashstep Orbit right now.");
			return false;
		}
		double reach = VastoEvolutionService.scaleWhiteRange(player, 12.0);
		LivingEntity target = AdjuchasEvolutionAbilitySupport.raypickTargetForward(player, reach, 1.6);
		// The target is required and checked before Rei is spent, so a cast with no target costs
		// nothing.
		if (target == null) {
			sendActionBar(player, "Flashstep Orbit needs a target in range.");
			return false;
		}
		if (!spendRei(player, ORBIT_REI, "Flashstep Orbit")) {
			return false;
		}
		ServerLevel level = player.level();
		Vec3 center = target.position();
		// back points from the target towards the player, and right is back turned 90 degrees, so
		// angle 0 puts the orbit on the player's side.
		Vec3 back = new Vec3(player.getX() - center.x, 0, player.getZ() - center.z);
		back = back.lengthSqr() < 0.01
				? AdjuchasEvolutionAbilitySupport.flatLook(player).scale(-1) : back.normalize();
		Vec3 right = new Vec3(-back.z, 0, back.x);
		UUID targetId = target.getUUID();

		play(player, ORBIT_CLIP, ORBIT_CLIP_TICKS);
		// 60 ticks of orbit, 5 of finish and 4 of margin give 69 locked ticks.
		int total = ORBIT_STEPS * 2 + ORBIT_FINISH_TICKS + 4;
		CombatControlService.lockAbilities(player, total);
		CombatControlService.lockMovement(player, total, "white_vasto_flashstep_orbit_cast");
		CombatArmorService.grantMediumArmor(player, ORBIT_CLIP_TICKS, "white_vasto_flashstep_orbit");
		HollowVfx.ability(player, FLASHSTEP_ORBIT_ID, target, null);

		Vec3 fixedBack = back;
		for (int j = 1; j <= ORBIT_STEPS; j++) {
			int step = j;
			// Step j runs at tick 2j and circles the target's current position, or its cast-time
			// position once the target is gone.
			KendoScheduler.runLater(level, j * 2, () -> {
				if (!canContinue(level, player)) {
					return;
				}
				LivingEntity live = living(level, targetId);
				Vec3 c = live != null ? live.position() : center;
				double a = step * ORBIT_STEP_ANGLE;
				Vec3 spot = AdjuchasEvolutionAbilitySupport.grounded(level, c
						.add(fixedBack.scale(Math.cos(a) * ORBIT_RADIUS))
						.add(right.scale(Math.sin(a) * ORBIT_RADIUS)));
				place(level, player, spot);
				// The sound plays on steps 1, 6, 11 and so on. The slow aura pulses on steps 5, 10
				// and so on, every 10 ticks, each pulse lasting 20 ticks, so the slow never
				// lapses.
				if (step % 5 == 1) {
					sound(level, spot, BleachSounds.SONIDO, 0.35F, 1.2F);
				}
				if (step % 5 == 0) {
					slowAura(level, player, c);
				}
			});
		}
		// The finish starts at tick 62, two ticks after the last orbit step.
		KendoScheduler.runLater(level, ORBIT_STEPS * 2 + 2, () -> orbitFinish(level, player, targetId, center));
		return true;
	}

	private static void slowAura(ServerLevel level, ServerPlayer player, Vec3 c) {
		AABB area = new AABB(c, c).inflate(ORBIT_AURA_RADIUS, 2.0, ORBIT_AURA_RADIUS);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, area,
				e -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, e))) {
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 2, false, false, true), player);
		}
	}

	private static void orbitFinish(ServerLevel level, ServerPlayer player, UUID targetId, Vec3 lastCenter) {
		if (!canContinue(level, player)) {
			return;
		}
		LivingEntity live = living(level, targetId);
		Vec3 c = live != null ? live.position() : lastCenter;
		Vec3 dir = new Vec3(c.x - player.getX(), 0, c.z - player.getZ());
		// The dash heads towards the target if it still lives, otherwise towards the last centre.
		// The flat look is used if the player stands on that point.
		dir = dir.lengthSqr() < 0.01 ? AdjuchasEvolutionAbilitySupport.flatLook(player) : dir.normalize();
		Vec3 from = player.position();
		Vec3 finalDir = dir;
		Vec3 to = AdjuchasEvolutionAbilitySupport.grounded(level, from.add(dir.scale(9.0)));
		sound(level, from, BleachSounds.SONIDO, 0.8F, 1.0F);
		float damage = VastoEvolutionService.scaleWhiteDamage(player, ORBIT_DAMAGE);
		int stun = VastoEvolutionService.scaleWhiteControl(player, 14);
		// One set for the whole finish, so each target is hit at most once.
		Set<UUID> hit = new HashSet<>();
		for (int step = 1; step <= ORBIT_FINISH_TICKS; step++) {
			double u = step / (double) ORBIT_FINISH_TICKS;
			Vec3 at = from.add(to.subtract(from).scale(u));
			int s = step;
			KendoScheduler.runLater(level, step, () -> {
				if (!canContinue(level, player)) {
					return;
				}
				place(level, player, at);
				// Only the last frame strikes, along an ungrounded 7.25-block segment from where
				// the dash began.
				if (s == ORBIT_FINISH_TICKS) {
					Vec3 endAt = from.add(finalDir.scale(ORBIT_FINISH_RANGE));
					finisher(level, player, from, endAt, hit, damage, stun);
				}
			});
		}
	}

	private static void finisher(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 end, Set<UUID> hit,
			float damage, int stun) {
		sound(level, from, BleachSounds.ZG_BLITZ_SLASH_MONO, 0.9F, 0.95F);
		AABB area = new AABB(from, end).inflate(ORBIT_FINISH_WIDTH, 2.0, ORBIT_FINISH_WIDTH);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, area,
				e -> AdjuchasEvolutionAbilitySupport.isValidTarget(player, e) && !hit.contains(e.getUUID()))) {
			if (distanceToSegment(target.position(), from, end) > ORBIT_FINISH_WIDTH + target.getBbWidth() * 0.5) {
				continue;
			}
			hit.add(target.getUUID());
			if (hurt(level, player, target, damage, FLASHSTEP_ORBIT_ID)) {
				AdjuchasEvolutionAbilitySupport.applyHitstun(player, target, stun, FLASHSTEP_ORBIT_ID);
				AdjuchasEvolutionAbilitySupport.pushAwayFrom(player, target, from, 0.8, 0.14);
				sound(level, target.position(), BleachSounds.LARGE_IMPACT, 0.7F, 1.0F);
			}
		}
	}

	// --- Shared helpers -------------------------------------------------------

	private static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage,
			String moveId) {
		// Zero damage or a null target fails before any finish credit is recorded.
		if (damage <= 0.0F || target == null) {
			return false;
		}
		// Credit is recorded before the damage so the hit can count towards a finish. If the
		// damage then fails, the credit is cleared.
		boolean credited = VastoEvolutionService.recordAbilityHit(player, target, moveId);
		// Clearing invulnerableTime stops vanilla invulnerability frames from absorbing hits that
		// land a tick or two apart.
		target.invulnerableTime = 0;
		boolean damaged = target.hurtServer(level, player.damageSources().playerAttack(player), damage);
		if (!damaged && credited) {
			VastoEvolutionService.clearAbilityFinishCredit(player, target);
		}
		return damaged;
	}

	private static void place(ServerLevel level, ServerPlayer player, Vec3 to) {
		// The rotation flags with zero deltas keep the player's current facing. Clearing velocity
		// and fall distance stops drift and fall damage between snaps.
		player.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0f, 0f, false);
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;
		player.resetFallDistance();
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		// Returns null when the entity is missing, is not living, or is dead.
		return level.getEntity(id) instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Horizontal distance from p to segment ab, with the projection clamped to the ends. Example:
	 * a = (0,0), b = (4,0), p = (6,3) gives u = 1 and a result of sqrt(13), about 3.61; a
	 * zero-length segment measures to a.
	 */
	private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
		double len2 = ab.lengthSqr();
		double u = len2 < 1.0e-6 ? 0.0 : Math.max(0.0, Math.min(1.0,
				((p.x - a.x) * ab.x + (p.z - a.z) * ab.z) / len2));
		double dx = p.x - (a.x + ab.x * u);
		double dz = p.z - (a.z + ab.z * u);
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
		double dx = a.x - b.x;
		double dz = a.z - b.z;
		return dx * dx + dz * dz;
	}

	/**
	 * Clamped smoothstep: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5, and 1 or more gives 1.
	 */
	private static double ease(double x) {
		double c = Math.max(0.0, Math.min(1.0, x));
		return c * c * (3.0 - 2.0 * c);
	}

	private static void play(ServerPlayer player, String clip, int ticks) {
		// The clip goes to the caster and to every player tracking them, and a swing is forced.
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, clip, ticks, false, 1.0F);
		AbilityUtils.forceSwing(player);
	}

	private static void sound(ServerLevel level, Vec3 at, DeferredHolder<SoundEvent, SoundEvent> sound,
			float volume, float pitch) {
		// Passing null as the player means no one is excluded, so the caster hears the sound as
		// well.
		level.playSound(null, at.x, at.y, at.z, sound.get(), SoundSource.PLAYERS, volume, pitch);
	}

	private static boolean spendRei(ServerPlayer player, double cost, String moveName) {
		if (AbilityUtils.spendRei(player, cost)) {
			return true;
		}
		sendActionBar(player, "Not enough Reiryoku for " + moveName + ".");
		return false;
	}

	/**
	 * Queued steps use this to stop once the player dies or changes level.
	 */
	private static boolean canContinue(ServerLevel level, ServerPlayer player) {
		return level != null && player != null && player.isAlive() && player.level() == level;
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			// The true flag shows the message on the action bar instead of in chat.
			player.sendSystemMessage(Component.literal(message), true);
		}
	}
}
