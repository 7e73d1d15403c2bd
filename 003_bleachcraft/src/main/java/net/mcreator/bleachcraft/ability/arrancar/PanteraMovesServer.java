package net.mcreator.bleachcraft.ability.arrancar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraClaws;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.PanteraMovePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the Pantera Resurreccion moves: starts each move, steps it tick by tick, deals
 * its hits and plays its sound cues.
 *
 * <ul>
 *   <li><b>Release</b>: the transformation clip; it deals no hits.</li>
 *   <li><b>Supersonic Pierce</b> (C): dashes at the crosshair target and strikes it on the hit
 *       frame.</li>
 *   <li><b>Garra del Pantera</b> (X): claw darts, each aimed at the moment it is loosed and
 *       blasting on its own hit frame. A hit before the strike cancels the move.</li>
 *   <li><b>Panther Strike</b> (Z): a planted strike on the {@link PanteraMotion#STRIKE_HITS}
 *       frames.</li>
 *   <li><b>Sonic Roar</b> (G): a planted channel that hits and knocks back around the caster on
 *       each pulse.</li>
 *   <li><b>Desgarron</b> (R): a vertical leap, a re-aim at the peak, and rows of slashes that hit
 *       in flight and tear the ground where they land.</li>
 * </ul>
 *
 * <p>Sound cues come from the {@code cues} table in {@code assets/bleachcraft/pantera_sfx.json}.
 * Players cast through {@link #tryUse}, Told NPCs through {@link #useNpc}.
 */
public final class PanteraMovesServer {

	// ------------------------------------------------------------------
	// Cooldowns (ticks)
	// ------------------------------------------------------------------
	public static final int CD_C = 360;
	public static final int CD_X = 240;
	public static final int CD_Z = 360;
	public static final int CD_G = 600;
	public static final int CD_R = 1000;

	private static final double COST_C = 18.0;
	private static final double COST_X = 12.0;
	private static final double COST_Z = 12.0;
	private static final double COST_G = 16.0;
	private static final double COST_R = 24.0;

	// ------------------------------------------------------------------
	// Animation clip ids and clip lengths (ticks)
	// ------------------------------------------------------------------
	public static final String CLIP_RELEASE = "pantera_release";
	public static final String CLIP_PIERCE = "pantera_pierce";
	public static final String CLIP_GARRA = "pantera_garra";
	public static final String CLIP_STRIKE = "pantera_strike";
	public static final String CLIP_ROAR = "pantera_roar";
	public static final String CLIP_DESGARRON = "pantera_desgarron";

	public static final int TICKS_RELEASE = 116;
	public static final int TICKS_PIERCE = 26;
	public static final int TICKS_GARRA = 40;
	public static final int TICKS_STRIKE = 14;
	public static final int TICKS_ROAR = 80;
	public static final int TICKS_DESGARRON = 56;

	// ------------------------------------------------------------------
	// Balance
	// ------------------------------------------------------------------
	// Supersonic Pierce
	private static final double C_RANGE = 20.0;
	private static final float C_DAMAGE = 16.0f;
	private static final int C_HIT = 17;
	private static final int C_STUN = 23;

	// Garra del Pantera
	private static final double X_RANGE = 24.0;
	private static final double X_AIM_Y = 16.0;
	private static final double X_BLAST = 1.75;
	private static final float X_DAMAGE = 3.0f;
	private static final int X_CANCEL_TICKS = 12;

	// Panther Strike
	private static final int[] Z_HITS = PanteraMotion.STRIKE_HITS;
	private static final double Z_REACH = 3.5;
	private static final double Z_RADIUS = 2.25;
	private static final float Z_DAMAGE = 6.0f;

	// Sonic Roar - one entry per PanteraMotion.ROAR_PULSES pulse
	private static final double[] G_KNOCK = {0.28, 0.28, 0.70};
	private static final double[] G_LIFT = {0.10, 0.10, 0.30};
	private static final float G_DAMAGE = 5.0f;

	// Desgarron
	private static final double R_RANGE = 28.0;
	private static final int R_HOLD = 12;
	/**
	 * The re-aim happens on the first tick of the first rake.
	 */
	private static final int R_AIM = (int) PanteraMotion.RAKES[0].from();
	/**
	 * The leap rises and the caster is held until this tick, after which gravity returns.
	 */
	public static final int R_FALL = 58;
	/**
	 * The run may outlast the move length by up to this many ticks while the caster has not
	 * landed.
	 */
	private static final int R_LAND_WAIT = 60;
	private static final float[] R_DAMAGE = {20.0f, 22.0f};

	// ------------------------------------------------------------------

	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
	private static final List<Run> RUNS = new ArrayList<>();

	private PanteraMovesServer() {}

	// ==================================================================
	// Ability ids
	// ==================================================================

	public static boolean isImplemented(String abilityId) {
		return PanteraSkills.isPanteraAbility(abilityId);
	}

	public static int cooldownTicks(String abilityId) {
		return switch (PanteraSkills.normalize(abilityId)) {
			case "pantera_c" -> CD_C;
			case "pantera_x" -> CD_X;
			case "pantera_z" -> CD_Z;
			case "pantera_g" -> CD_G;
			case "pantera_r" -> CD_R;
			default -> 0;
		};
	}

	private static PanteraMotion.Move moveFor(String abilityId) {
		return switch (PanteraSkills.normalize(abilityId)) {
			case "pantera_c" -> PanteraMotion.Move.PIERCE;
			case "pantera_x" -> PanteraMotion.Move.GARRA;
			case "pantera_z" -> PanteraMotion.Move.STRIKE;
			case "pantera_g" -> PanteraMotion.Move.ROAR;
			case "pantera_r" -> PanteraMotion.Move.DESGARRON;
			default -> null;
		};
	}

	// ==================================================================
	// Told NPC casting
	// ==================================================================

	/** The default Supersonic Pierce target distance in blocks, less one block. */
	public static final double NPC_PIERCE_TOLD_LENGTH =
			(Math.abs(PanteraMotion.defaultTarget(PanteraMotion.Move.PIERCE)[2]) - 16.0)
					/ 16.0;

	private static final double NPC_C_RAKE = 2.0;

	/**
	 * Casts a move for a Told NPC. Returns false when the NPC is busy or the target is invalid or
	 * out of reach; with a target the NPC turns to face it.
	 */
	public static boolean useNpc(LivingEntity caster, PanteraMotion.Move move, @Nullable LivingEntity target) {
		if (caster == null || caster instanceof ServerPlayer || move == null
				|| move == PanteraMotion.Move.RELEASE
				|| !(caster.level() instanceof ServerLevel level) || !caster.isAlive()
				|| npcBusy(caster)) {
			return false;
		}
		// Roar takes no target; any other target must still be a valid one.
		if (move == PanteraMotion.Move.ROAR) {
			target = null;
		} else if (target != null && (target == caster || !target.isAlive() || target.isRemoved()
				|| target.level() != level || !valid(caster, target))) {
			return false;
		}

		float yaw = caster.getYRot();
		Vec3 aim = null;
		switch (move) {
			case PIERCE -> {
				if (target != null) {
					if (!npcInReach(caster, target, C_RANGE)) return false; // too far to close
					aim = target.position();
				}
			}
			case GARRA -> {
				if (target != null) {
					if (!npcInReach(caster, target, X_RANGE)) return false;
					aim = target.position();
				} else {
					aim = npcGroundAim(level, caster, X_RANGE);
				}
			}
			case STRIKE -> {
				if (target != null) {
					// The strike is planted: the victim must already be within its reach.
					Vec3 offset = horizontal(target.position().subtract(caster.position()));
					if (offset.length() > Z_REACH + target.getBbWidth() * 0.5
							|| Math.abs(target.getY() - caster.getY()) > 2.5
							|| !caster.hasLineOfSight(target)) return false;
					aim = target.position();
				}
			}
			case DESGARRON -> {
				if (target != null) {
					if (!npcInReach(caster, target, R_RANGE)) return false;
					aim = groundBelow(level, caster, target.position());
				} else {
					aim = npcGroundAim(level, caster, R_RANGE);
				}
			}
			default -> {
			}
		}
		if (target != null) {
			yaw = yawTo(caster.position(), target.position(), yaw);
		}
		startNpc(caster, move, yaw, target, aim);
		return true;
	}

	public static void startNpcRelease(LivingEntity caster) {
		if (caster != null && !(caster instanceof ServerPlayer) && caster.level() instanceof ServerLevel) {
			startNpc(caster, PanteraMotion.Move.RELEASE, caster.getYRot(), null, null);
		}
	}

	/** True while one of this NPC's moves still holds it. */
	public static boolean npcMoveActive(LivingEntity caster) {
		if (caster == null) return false;
		long now = caster.level().getGameTime();
		for (Run run : RUNS) {
			if (run.npc && run.caster.equals(caster.getUUID()) && holds(run, now)) return true;
		}
		return false;
	}

	/** An uncut move other than the release holds the caster through its clip; Desgarron holds
	 * until the run ends. */
	private static boolean holds(Run run, long now) {
		// A cut run no longer holds its caster, and the release never does.
		if (run.cutAt < 0 && run.move != PanteraMotion.Move.RELEASE) {
			// Desgarron holds for its whole run, since the leap can outlast the clip.
			return run.move == PanteraMotion.Move.DESGARRON || now - run.startTick < run.clipTicks;
		}
		return false;
	}

	/** True while this NPC is held by a move or is playing its release. */
	private static boolean npcBusy(LivingEntity caster) {
		long now = caster.level().getGameTime();
		for (Run run : RUNS) {
			if (run.npc && run.caster.equals(caster.getUUID())
					&& (holds(run, now) || run.move == PanteraMotion.Move.RELEASE)) return true;
		}
		return false;
	}

	/** Cuts every move that still holds this NPC. */
	public static void interruptNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)) {
			return;
		}
		long now = level.getGameTime();
		// Copies are iterated because cut and abort remove runs from RUNS.
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.npc && run.caster.equals(caster.getUUID()) && holds(run, now)) {
				cut(level, caster, run);
			}
		}
	}

	/** Drops every Pantera run of this NPC, including its release. */
	public static void clearNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) return;
		ServerLevel level = caster.level() instanceof ServerLevel server ? server : null;
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.npc && run.caster.equals(caster.getUUID())) {
				// The run is removed before abort so the tick loop never sees it again.
				RUNS.remove(run);
				abort(level, caster, run, true);
			}
		}
		BleedingPreyHelper.clearOwner(caster);
	}

	/**
	 * Ends a running NPC move: Garra darts and Desgarron rows already loosed keep flying until
	 * they resolve, anything else is aborted.
	 */
	private static void cut(ServerLevel level, LivingEntity caster, Run run) {
		// cutAt is the last stepped run tick, clamped to 0 when the run was cut before its first
		// step.
		run.cutAt = Math.max(0, run.lastTick);
		boolean loosed = (run.move == PanteraMotion.Move.GARRA || run.move == PanteraMotion.Move.DESGARRON)
				&& !resolved(run);
		if (!loosed) {
			RUNS.remove(run);
			abort(level, caster, run, false);
			return;
		}
		// The animation ends now; the loosed hits still run out.
		finish(caster, run);
		npcFace(caster, caster.getYRot(), 0);
		cue(caster, PanteraMovePayload.cut(caster.getId(), run.castId, run.move.ordinal(),
				run.startTick + run.cutAt));
	}

	/** Every loosed dart or landing of the run has fired. */
	private static boolean resolved(Run run) {
		if (run.move == PanteraMotion.Move.GARRA) {
			for (int i = 0; i < PanteraMotion.GARRA_SHOTS.length; i++) {
				// A dart counts as owed only if it was loosed (its aim stored) and its blast key
				// 100+i is not yet in done.
				if (run.shotCtx[i] != null && !run.done.contains(100 + i)) return false;
			}
			return true;
		}
		// Desgarron: rows that were never loosed owe nothing.
		if (run.move == PanteraMotion.Move.DESGARRON) {
			for (int i = 0; i < PanteraMotion.RAKES.length; i++) {
				if (!rakeLoosed(run, i)) continue;
				for (int v = 0; v < PanteraMotion.VOLLEY.length; v++) {
					// Landing key for row i, shot v is 200 + i*10 + v; for example row 1, shot 3
					// is 213, which assumes fewer than ten volley shots per row.
					if (!run.done.contains(200 + i * 10 + v)) return false;
				}
			}
			return true;
		}
		return true;
	}

	/** A rake counts as loosed when the run is uncut or the rake ended before the cut. */
	private static boolean rakeLoosed(Run run, int i) {
		// After a cut only rows whose rake window closed at or before the cut tick still fly; e.g.
		// a rake ending at tick 30 survives a cut at tick 32 but not one at tick 28.
		return run.cutAt < 0 || PanteraMotion.RAKES[i].to() <= run.cutAt;
	}

	/** Starts a move for an NPC: faces the aim, stops its navigation and plays the clip. */
	private static void startNpc(LivingEntity caster, PanteraMotion.Move move, float yaw,
							  @Nullable LivingEntity target, @Nullable Vec3 aim) {
		face(caster, yaw);
		Run run = new Run(caster, move, yaw, target, aim, -1);
		RUNS.add(run);
		// Desgarron holds the NPC's facing for at least R_FALL ticks, since the leap lasts longer
		// than the clip.
		npcFace(caster, yaw, move == PanteraMotion.Move.DESGARRON ? Math.max(run.clipTicks, R_FALL) : run.clipTicks);
		if (caster instanceof Mob mob) {
			mob.getNavigation().stop();
		}
		// The leap moves the body itself.
		if (move == PanteraMotion.Move.DESGARRON) caster.setNoGravity(true);
		KendoCaster.playClip(caster, clip(move), run.clipTicks);
		cue(caster, PanteraMovePayload.cast(caster.getId(), run.castId, move.ordinal(),
				run.startTick, run.origin, run.yaw,
				aim != null ? aim : new Vec3(Double.NaN, Double.NaN, Double.NaN), run.targetEntityId));
	}

	/**
	 * Keeps an NPC planted during Garra, Panther Strike and Sonic Roar: no navigation, no
	 * horizontal or upward motion while the clip runs.
	 */
	private static void npcPlant(LivingEntity caster, Run run, int t) {
		// Only uncut NPC runs are planted, and only while the clip is still playing.
		if (!run.npc || run.cutAt >= 0 || t >= run.clipTicks) return;
		if (run.move != PanteraMotion.Move.GARRA && run.move != PanteraMotion.Move.STRIKE
				&& run.move != PanteraMotion.Move.ROAR) return;
		if (caster instanceof Mob mob) mob.getNavigation().stop();
		Vec3 v = caster.getDeltaMovement();
		// Keeps any downward speed so the NPC still falls onto the ground, but removes rising and
		// sideways motion.
		caster.setDeltaMovement(0.0, Math.min(v.y, 0.0), 0.0); // no rising body, no planted walk-off
	}

	/** Holds a Kendo NPC's facing for the given ticks. */
	private static void npcFace(LivingEntity caster, float yaw, int ticks) {
		if (caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)) npc.holdKendoFacing(yaw, Math.max(0, ticks));
	}

	/** Eye-to-box reach plus line of sight. */
	private static boolean npcInReach(LivingEntity caster, LivingEntity target, double range) {
		Vec3 eye = caster.getEyePosition();
		net.minecraft.world.phys.AABB box = target.getBoundingBox();
		// Distance per axis from the eye to the nearest face of the box, zero when the eye is
		// inside that slab, so reach is measured to the box surface rather than its centre.
		double dx = Math.max(Math.max(box.minX - eye.x, 0.0), eye.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - eye.y, 0.0), eye.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - eye.z, 0.0), eye.z - box.maxZ);
		return dx * dx + dy * dy + dz * dz <= range * range && caster.hasLineOfSight(target);
	}

	/** The run's target if it is still valid and in reach. */
	private static @Nullable LivingEntity npcMark(ServerLevel level, LivingEntity caster, Run run, double range) {
		LivingEntity target = living(level, run.targetId);
		return target != null && valid(caster, target) && npcInReach(caster, target, range) ? target : null;
	}

	/** Where a ground-planted move lands for an NPC: along its look, dropped onto the terrain. */
	private static Vec3 npcGroundAim(ServerLevel level, LivingEntity caster, double range) {
		Vec3 look = caster.getLookAngle();
		// A zero look vector falls back to the yaw direction so the ray has a length.
		look = look.lengthSqr() < 1.0E-6 ? ahead(caster.getYRot()) : look.normalize();
		Vec3 eye = caster.getEyePosition();
		Vec3 end = eye.add(look.scale(range));
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		return groundBelow(level, caster, hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end);
	}

	/** The surface right under a point, or the point itself when none is found within 24 blocks. */
	private static Vec3 groundBelow(ServerLevel level, Entity caster, Vec3 base) {
		BlockHitResult down = level.clip(new ClipContext(base.add(0, 1, 0), base.subtract(0, 24, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return down.getType() == HitResult.Type.BLOCK ? down.getLocation() : base;
	}

	/** The yaw facing from one point to another, or the fallback when they nearly coincide. */
	private static float yawTo(Vec3 from, Vec3 to, float fallback) {
		Vec3 d = to.subtract(from);
		// Minecraft yaw: 0 faces +Z and positive yaw turns toward -X, so atan2(-dx, dz) gives it;
		// e.g. a target at dx=-1, dz=0 gives 90 degrees.
		return d.x * d.x + d.z * d.z > 1.0E-6 ? (float) Math.toDegrees(Math.atan2(-d.x, d.z)) : fallback;
	}

	/** An NPC caster's ability damage multiplier; players deal full damage. */
	private static float damageScale(LivingEntity caster) {
		return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)
				? npc.abilityDamageScale() : 1.0F;
	}

	/** Steps the body: players through the root-motion mover, other casters through its
	 * collision resolver. */
	private static void travel(LivingEntity caster, Vec3 step, double stepUp) {
		if (caster instanceof ServerPlayer player) {
			RootMotionMover.move(player, step, stepUp);
		} else if (!caster.isPassenger() && !(step.lengthSqr() < 1.0E-12)) {
			Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), step,
					caster.onGround() ? stepUp : 0.0);
			if (safe.lengthSqr() > 1.0E-12) caster.setPos(caster.position().add(safe));
			// Marks the entity so its changed position is sent to clients.
			caster.hurtMarked = true;
		}
	}

	// ==================================================================
	// Entry points
	// ==================================================================

	/**
	 * Player-facing cast. Picks the target or aim, spends the Reiryoku and starts the move;
	 * returns the cooldown and clip length on success.
	 */
	public static CastResult tryUse(ServerPlayer player, int hotbarSlot, String abilityId) {
		PanteraMotion.Move move = moveFor(abilityId);
		if (move == null || !canUseReleaseMove(player)) return CastResult.fail("");

		ServerLevel level = player.level();
		LivingEntity target = null;
		Vec3 aim = null;
		float yaw = CasterControl.yaw(player);
		switch (move) {
			case PIERCE -> {
				target = strictCrosshairTarget(player, C_RANGE, 1.5);
				if (target == null) return CastResult.fail("No target in range.");
				aim = target.position();
				Vec3 offset = aim.subtract(player.position());
				// The yaw is only turned when the target is not straight above or below, where the
				// angle would be undefined.
				if (offset.x * offset.x + offset.z * offset.z > MIN_FACE_DISTANCE_SQR) {
					yaw = (float) Math.toDegrees(Math.atan2(-offset.x, offset.z));
				}
			}
			case GARRA -> {
				// Without a target the darts aim a block below where the look ray ends.
				target = strictCrosshairTarget(player, X_RANGE, 1.0);
				aim = target != null ? target.position() : rayEnd(player, X_RANGE).subtract(0, 1, 0);
			}
			case STRIKE -> {
				// No target is needed.
				target = reachTarget(player, Z_REACH);
				aim = target != null ? target.position() : null;
			}
			case DESGARRON -> {
				aim = groundAim(level, player, R_RANGE);
			}
			default -> {
			}
		}

		double cost = switch (move) {
			case PIERCE -> COST_C;
			case GARRA -> COST_X;
			case STRIKE -> COST_Z;
			case ROAR -> COST_G;
			default -> COST_R;
		};
		// Reiryoku is spent only after targeting succeeds, so a failed pick costs nothing.
		if (!AbilityUtils.spendRei(player, cost)) {
			sendActionBar(player, "Pantera needs " + (int) cost + " Reiryoku.");
			return CastResult.fail("");
		}
		BleedingPreyHelper.rememberMoveUse(player, hotbarSlot);

		Run run = start(player, move, yaw, target, aim, hotbarSlot);
		return CastResult.success(cooldownTicks(abilityId), run.clipTicks);
	}

	/** Plays the transformation clip. */
	public static void startRelease(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel)) return;
		start(player, PanteraMotion.Move.RELEASE, CasterControl.yaw(player), null, null, -1);
	}

	private static boolean canUseReleaseMove(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) {
			return false;
		}
		if (!PanteraUtils.hasPantera(player)) {
			sendActionBar(player, "Pantera Resurreccion is not unlocked.");
			return false;
		}
		if (!PanteraResurreccionServer.isActive(player)) {
			sendActionBar(player, "Pantera is not released.");
			return false;
		}
		if (PanteraResurreccionServer.isTransforming(player) || PanteraResurreccionServer.isMovesBlocked(player)) {
			return false;
		}
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
			sendActionBar(player, "Cannot use Pantera right now.");
			return false;
		}
		return true;
	}

	// ==================================================================
	// Run state
	// ==================================================================

	private static final class Run {
		final UUID caster;
		final ResourceKey<Level> dimension;
		final int castId;
		final int slot;
		final PanteraMotion.Move move;
		final long startTick;
		final Vec3 origin;
		float yaw;
		Vec3 target;
		UUID targetId;
		int targetEntityId;
		PanteraMotion.Ctx ctx;
		final int clipTicks;
		int lastTick = -1;
		final Set<Integer> done = new HashSet<>();
		final Set<String> struck = new HashSet<>();
		/** The aim each Garra shot was loosed with. */
		final PanteraMotion.Ctx[] shotCtx = new PanteraMotion.Ctx[PanteraMotion.GARRA_SHOTS.length];
		final float[] shotYaw = new float[PanteraMotion.GARRA_SHOTS.length];
		/** The caster is not a player. */
		final boolean npc;
		/** Run tick the move was cut at, or -1 while it runs uncut. */
		int cutAt = -1;

		Run(LivingEntity caster, PanteraMotion.Move move, float yaw, @Nullable LivingEntity target,
				@Nullable Vec3 aim, int slot) {
			this.caster = caster.getUUID();
			this.npc = !(caster instanceof ServerPlayer);
			this.dimension = caster.level().dimension();
			this.castId = CAST_IDS.getAndIncrement();
			this.slot = slot;
			this.move = move;
			this.startTick = caster.level().getGameTime();
			this.origin = caster.position();
			aim(yaw, target, aim);
			clipTicks = switch (move) {
				case PIERCE -> TICKS_PIERCE;
				case GARRA -> TICKS_GARRA;
				case STRIKE -> TICKS_STRIKE;
				case ROAR -> TICKS_ROAR;
				case DESGARRON -> TICKS_DESGARRON;
				case RELEASE -> TICKS_RELEASE;
			};
		}

		void aim(float y, @Nullable LivingEntity hit, @Nullable Vec3 point) {
			yaw = y;
			target = point;
			targetId = hit == null ? null : hit.getUUID();
			targetEntityId = hit == null ? -1 : hit.getId();
			ctx = PanteraClaws.ctx(move, point != null ? PanteraMotion.toFrame(point, origin, y)
					: PanteraMotion.defaultTarget(move));
		}

		Vec3 world(double[] frame) {
			return PanteraMotion.toWorld(frame, origin, yaw);
		}

		/** A Garra dart, using the aim it was loosed with once it has been loosed. */
		PanteraMotion.Dart dart(int shot) {
			return PanteraMotion.garraDart(shotCtx[shot] != null ? shotCtx[shot] : ctx, shot);
		}

		/** A point of a Garra dart in the world, using the yaw it was loosed with. */
		Vec3 dartWorld(int shot, double[] d) {
			return PanteraMotion.toWorld(d, origin, shotCtx[shot] != null ? shotYaw[shot] : yaw);
		}

		/**
		 * Frame keys share one set: positive keys are hit frames, negative keys aim or setup
		 * frames, 100+i Garra blasts and 200+row*10+shot Desgarron landings, so a number must not
		 * be reused across these ranges within one move.
		 */
		boolean once(int frame) {
			return done.add(frame);
		}
	}

	private static String clip(PanteraMotion.Move move) {
		return switch (move) {
			case PIERCE -> CLIP_PIERCE;
			case GARRA -> CLIP_GARRA;
			case STRIKE -> CLIP_STRIKE;
			case ROAR -> CLIP_ROAR;
			case DESGARRON -> CLIP_DESGARRON;
			case RELEASE -> CLIP_RELEASE;
		};
	}

	/**
	 * Starts a player run: locks abilities, applies the move's caster control, plays the clip and
	 * sends the cast cue.
	 */
	private static Run start(ServerPlayer player, PanteraMotion.Move move, float yaw,
							 @Nullable LivingEntity target, @Nullable Vec3 aim, int slot) {
		Run run = new Run(player, move, yaw, target, aim, slot);
		RUNS.add(run);
		// The release does not lock abilities.
		if (move != PanteraMotion.Move.RELEASE) {
			CombatControlService.lockAbilities(player,
					move == PanteraMotion.Move.DESGARRON ? Math.max(run.clipTicks, R_FALL) : run.clipTicks);
			AbilityUtils.forceSwing(player);
		}
		switch (move) {
			case PIERCE -> {
				face(player, yaw);
				if (target != null) {
					CombatControlService.applyHardCc(player, target, C_STUN, true, "pantera_supersonic_pierce");
				}
				// The player is frozen until one tick after the hit frame, covering the dash.
				CasterControl.freeze(player, C_HIT + 1, 0);
			}
			case GARRA -> CasterControl.root(player, TICKS_GARRA, "pantera_garra_del_pantera");
			case STRIKE -> CasterControl.plant(player, TICKS_STRIKE, "pantera_panther_strike");
			case DESGARRON -> {
				player.setNoGravity(true);
				CasterControl.freeze(player, R_HOLD, 0);
			}
			case ROAR -> {
				// The caster cannot be hurt during the roar.
				player.setInvulnerable(true);
				player.setDeltaMovement(Vec3.ZERO);
				CasterControl.plant(player, TICKS_ROAR, "pantera_sonic_roar");
			}
			default -> {
			}
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, clip(move), run.clipTicks, false, 1.0f);
		cue(player, PanteraMovePayload.cast(player.getId(), run.castId, move.ordinal(),
				run.startTick, run.origin, run.yaw,
				aim != null ? aim : new Vec3(Double.NaN, Double.NaN, Double.NaN), run.targetEntityId));
		return run;
	}

	// ==================================================================
	// Tick
	// ==================================================================

	public static void onServerTick(ServerTickEvent.Post event) {
		if (RUNS.isEmpty()) return;
		List<Run> back = null;
		for (Run run : new ArrayList<>(RUNS)) {
			// The loop walks a copy, so a run removed earlier in this pass (by cut, abort or a
			// damage event) must be skipped here rather than stepped again.
			if (!RUNS.contains(run)) continue; // already removed during this tick
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = caster(event.getServer(), level, run);
			// Moves need the transformation to stay active; the release only needs a living caster.
			boolean live = run.move == PanteraMotion.Move.RELEASE ? caster != null && caster.isAlive()
					: caster != null && caster.isAlive() && (run.npc
							? NpcResurreccion.released(caster, "pantera")
							: PanteraResurreccionServer.isActive((ServerPlayer) caster));
			if (level == null || caster == null || !live || caster.level() != level) {
				// abort sends the end cue only when a caster entity is found; with no caster the
				// run is just dropped.
				abort(level, caster, run);
				(back == null ? back = new ArrayList<>() : back).add(run);
				continue;
			}
			// Run tick counted from the cast; a run started this tick is at 0.
			int now = (int) (level.getGameTime() - run.startTick);
			// Guards against stepping twice when the same game tick is seen again; lastTick starts
			// at -1 so tick 0 is stepped on the first pass.
			if (now <= run.lastTick) continue; // once per tick
			// An NPC whose Kendo move ended early cuts the run.
			if (run.npc && run.move != PanteraMotion.Move.RELEASE && run.cutAt < 0 && now < run.clipTicks
					&& caster instanceof KendoCaster.Npc npc && !npc.kendoMoveLive()) {
				// cut can remove the run outright (nothing loosed), in which case stepping must
				// stop for this run.
				cut(level, caster, run);
				if (!RUNS.contains(run)) continue;
			}
			try {
				boolean over = false;
				// Every run tick since the last one is stepped.
				for (int t = Math.max(0, run.lastTick + 1); t <= now && !over && RUNS.contains(run); t++) {
					run.lastTick = t;
					sounds(level, caster, run, t);
					switch (run.move) {
						case PIERCE -> pierce(level, caster, run, t);
						case GARRA -> garra(level, caster, run, t);
						case STRIKE -> pantherStrike(level, caster, run, t);
						case DESGARRON -> desgarron(level, caster, run, t);
						case ROAR -> roar(level, caster, run, t);
						default -> {
						}
					}
					// A cut run ends once its loosed hits resolve.
					over = (run.cutAt >= 0 ? t >= run.move.length || resolved(run) : t >= run.move.length)
							// Desgarron also waits for the landing, up to R_LAND_WAIT ticks.
							&& (run.move != PanteraMotion.Move.DESGARRON
							|| caster.onGround() || t >= run.move.length + R_LAND_WAIT);
				}
				// Planting is applied after all catch-up steps so the last stepped tick decides
				// whether the NPC is still held.
				npcPlant(caster, run, run.lastTick);
				if (over) {
					finish(caster, run);
					(back == null ? back = new ArrayList<>() : back).add(run);
				}
			} catch (RuntimeException failure) {
				// One broken run must not stop the others.
				abort(level, caster, run);
				(back == null ? back = new ArrayList<>() : back).add(run);
				BleachcraftMod.LOGGER.warn("Pantera move {} failed at tick {}", run.move.id, run.lastTick, failure);
			}
		}
		// Removal is batched after the loop so the copy being iterated and RUNS stay consistent
		// while runs are stepped.
		if (back != null) RUNS.removeAll(back);
	}

	/** Ends a run early: sends the end cue, stops the clip and releases the caster. */
	private static void abort(@Nullable ServerLevel level, LivingEntity caster, Run run) {
		abort(level, caster, run, true);
	}

	private static void abort(@Nullable ServerLevel level, LivingEntity caster, Run run, boolean stopClip) {
		if (caster == null) return;
		long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
		cue(caster, PanteraMovePayload.end(caster.getId(), run.castId, run.move.ordinal(), tick));
		if (!(caster instanceof ServerPlayer player)) {
			// The NPC clip is stopped only if it is still playing and the run was not already cut.
			if (stopClip && run.lastTick < run.clipTicks && run.cutAt < 0) KendoCaster.playClip(caster, "", 0);
			finish(caster, run);
			npcFace(caster, caster.getYRot(), 0);
			return;
		}
		// The release clip is left playing; other clips are cleared if they have not ended.
		if (run.move != PanteraMotion.Move.RELEASE && run.lastTick < run.clipTicks) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0f);
		}
		finish(player, run);
		int t = run.lastTick;
		// Release the caster control the move still holds.
		switch (run.move) {
			case PIERCE -> {
				// Pierce's freeze only matters up to the hit frame, so it is lifted only if the
				// run ended by then.
				if (t <= C_HIT) CasterControl.freeze(player, 0, 0);
			}
			case GARRA, STRIKE, ROAR -> {
				if (t < run.clipTicks) CasterControl.release(player);
			}
			case DESGARRON -> {
				// Desgarron's control lasts until R_FALL, where it is released anyway.
				if (t < R_FALL) CasterControl.release(player);
			}
			default -> {
			}
		}
	}

	private static @Nullable LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
		// Players are looked up across the server; NPCs only in the run's dimension.
		if (!run.npc) return server.getPlayerList().getPlayer(run.caster);
		return level != null && level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
	}

	/** Re-aims a running move with the player's current yaw and sends the aim cue. */
	private static void reaim(ServerPlayer player, Run run, int localT, @Nullable LivingEntity target, Vec3 aim) {
		reaim(player, run, localT, CasterControl.yaw(player), target, aim);
	}

	private static void reaim(LivingEntity caster, Run run, int localT, float yaw,
							  @Nullable LivingEntity target, Vec3 aim) {
		run.aim(yaw, target, aim);
		cue(caster, PanteraMovePayload.aim(caster.getId(), run.castId, run.move.ordinal(),
				run.startTick + localT, run.origin, run.yaw,
				aim != null ? aim : new Vec3(Double.NaN, Double.NaN, Double.NaN), run.targetEntityId));
	}

	/** An NPC re-aims at its target if it is still in reach, otherwise keeps the last aim. */
	private static void npcReaim(ServerLevel level, LivingEntity caster, Run run, int localT, double range,
								 boolean onGround, int facingTicks) {
		LivingEntity target = run.targetId == null ? null : npcMark(level, caster, run, range);
		if (target == null) {
			// Without a reachable target the aim point stays; a live target id is still passed so
			// the cue keeps naming it.
			reaim(caster, run, localT, run.yaw, run.targetId != null ? living(level, run.targetId) : null, run.target);
			return;
		}
		float yaw = yawTo(run.origin, target.position(), run.yaw);
		reaim(caster, run, localT, yaw, target,
				onGround ? groundBelow(level, caster, target.position()) : target.position());
		face(caster, yaw);
		npcFace(caster, yaw, facingTicks);
	}

	private static void finish(LivingEntity caster, Run run) {
		if (caster == null) return;
		switch (run.move) {
			case PIERCE -> {
				caster.setNoGravity(false);
				caster.resetFallDistance();
			}
			case DESGARRON -> {
				caster.setNoGravity(false);
				caster.resetFallDistance();
			}
			case ROAR -> {
				if (caster instanceof ServerPlayer) caster.setInvulnerable(false);
			}
			default -> {
			}
		}
	}

	// ==================================================================
	// Supersonic Pierce
	// ==================================================================

	private static void pierce(ServerLevel level, LivingEntity caster, Run run, int t) {
		double[] target = run.ctx.target();
		// The dash covers run ticks 10 up to the hit frame, moving toward the authored point for
		// the next tick.
		if (t >= 10 && t < C_HIT) {
			// Dash horizontally along the authored pierce path.
			Vec3 next = run.world(PanteraMotion.pierceAt(t + 1, target));
			Vec3 offset = next.subtract(caster.position());
			caster.setNoGravity(true);
			caster.setDeltaMovement(Vec3.ZERO);
			// Only horizontal motion is applied, with a step-up of 0.6 blocks for small ledges.
			travel(caster, new Vec3(offset.x, 0.0, offset.z), 0.6);
			caster.resetFallDistance();
		}
		// Gravity returns once on the hit frame, under its own key, separate from the damage key
		// below.
		if (t == C_HIT && run.once(C_HIT)) {
			caster.setDeltaMovement(Vec3.ZERO);
			caster.setNoGravity(false);
			caster.resetFallDistance();
		}
		// The damage uses the negative key so it fires once even though the positive key was just
		// taken.
		if (t != C_HIT || !run.once(-C_HIT)) return;
		if (run.npc) {
			// NPCs hit everything around their claws and briefly stun it.
			Vec3 claws = caster.position().add(ahead(run.yaw)).add(0, caster.getBbHeight() * 0.55, 0);
			for (LivingEntity hit : around(level, caster, claws, NPC_C_RAKE)) {
				if (strike(level, caster, run, hit, C_DAMAGE)) {
					CombatControlService.applyHardCc(caster, hit, 6, true, "pantera_supersonic_pierce");
				}
			}
			return;
		}
		// Players hit the chosen target only, and only if it is still close.
		LivingEntity grab = living(level, run.targetId);
		// The player's chosen target is struck only if it is within 6 blocks at the hit frame.
		if (grab != null && grab.position().distanceTo(caster.position()) < 6.0) {
			strike(level, caster, run, grab, C_DAMAGE);
		}
	}

	// ==================================================================
	// Garra del Pantera - each dart is aimed when it is loosed and blasts on its own hit frame
	// ==================================================================

	private static void garra(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Each shot takes the aim of the moment it is loosed.
		for (int i = 0; i < PanteraMotion.GARRA_SHOTS.length; i++) {
			// Aiming stops once the run is cut, which is what separates loosed from unloosed
			// shots.
			if (t == PanteraMotion.GARRA_SHOTS[i] && run.cutAt < 0 && run.once(-100 - i)) {
				if (caster instanceof ServerPlayer player) {
					LivingEntity target = strictCrosshairTarget(player, X_RANGE, 1.0);
					reaim(player, run, t, target, target != null ? target.position()
							: rayEnd(player, X_RANGE).subtract(0, 1, 0));
				} else {
					npcReaim(level, caster, run, t, 30, false, run.clipTicks - t);
				}
				// The aim is stored per shot so later re-aims for other shots do not move a dart
				// already in flight.
				run.shotCtx[i] = run.ctx;
				run.shotYaw[i] = run.yaw;
			}
		}
		// Each dart blasts once on its hit frame; after a cut only loosed darts do.
		for (int i = 0; i < PanteraMotion.GARRA_SHOTS.length; i++) {
			PanteraMotion.Dart dart = run.dart(i);
			int blast = 100 + i;
			// After a cut, darts that were never loosed are skipped so they neither blast nor
			// count as owed.
			if (run.cutAt >= 0 && run.shotCtx[i] == null) continue;
			// Hit frames can be fractional; the blast fires on the first whole tick at or after
			// it, e.g. a hit of 23.4 fires on tick 24.
			if (t < Math.ceil(dart.hit()) || !run.once(blast)) continue;
			Vec3 at = run.dartWorld(i, dart.aim());
			for (LivingEntity hit : around(level, caster, at, X_BLAST)) {
				strike(level, caster, run, hit, X_DAMAGE);
			}
		}
	}

	// ==================================================================
	// Panther Strike
	// ==================================================================

	private static void pantherStrike(ServerLevel level, LivingEntity caster, Run run, int t) {
		for (int i = 0; i < Z_HITS.length; i++) {
			if (t != Z_HITS[i] || !run.once(Z_HITS[i])) continue;
			double[] target = run.ctx.target();
			// Hits are centred 22 frame units above the target point.
			Vec3 at = run.world(new double[] {target[0], target[1] + 22.0, target[2]});
			if (caster instanceof ServerPlayer player) AbilityUtils.forceSwing(player);
			for (LivingEntity hit : around(level, caster, at, Z_RADIUS)) {
				strike(level, caster, run, hit, Z_DAMAGE);
			}
		}
	}

	// ==================================================================
	// Sonic Roar - pulses that hit, push and slow everything around the caster
	// ==================================================================

	private static void roar(ServerLevel level, LivingEntity caster, Run run, int t) {
		for (int p = 0; p < PanteraMotion.ROAR_PULSES.length; p++) {
			int at = PanteraMotion.ROAR_PULSES[p];
			if (t != at || !run.once(at)) continue;
			double radius = 6.0;
			for (LivingEntity hit : around(level, caster, run.origin.add(0, 1, 0), radius)) {
				// Only targets actually hit are pushed and slowed.
				if (!strike(level, caster, run, hit, G_DAMAGE)) continue;
				Vec3 push = horizontal(hit.position().subtract(run.origin));
				// A victim standing on the origin is pushed along the caster's facing.
				push = push.lengthSqr() < 1.0E-6 ? ahead(run.yaw) : push.normalize();
				hit.setDeltaMovement(hit.getDeltaMovement().add(
						push.x * G_KNOCK[p], G_LIFT[p], push.z * G_KNOCK[p]));
				hit.hurtMarked = true;
				// 50 ticks of Slowness II (amplifier 1).
				hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, false, true), caster);
			}
		}
	}

	// ==================================================================
	// Desgarron - leap, re-aim at the peak, then rows of slashes that hit in flight and tear the
	// ground where they land
	// ==================================================================

	private static void desgarron(ServerLevel level, LivingEntity caster, Run run, int t) {
		// After a cut the body is left to gravity and only fall distance is cleared each tick, so
		// the leap does not cause fall damage.
		if (run.cutAt >= 0) caster.resetFallDistance();
		else if (t < R_FALL) {
			// Rise along the authored leap height.
			double frameArc = (PanteraMotion.leapHeight(t + 1) - PanteraMotion.leapHeight(t)) / 16.0;
			caster.setNoGravity(true);

			caster.setDeltaMovement(Vec3.ZERO);
			if (frameArc > 1.0E-6) travel(caster, new Vec3(0.0, frameArc, 0.0), 0.0);
			caster.resetFallDistance();

			if (caster instanceof ServerPlayer player) {
				// Rooted through the climb, re-aimed and planted from the aim frame until the fall.
				if (t == 12) CasterControl.root(player, R_AIM - 12, "pantera_desgarron");
				if (t == R_AIM && run.once(-R_AIM)) {
					reaim(player, run, t, null, groundAim(level, player, R_RANGE));
					CasterControl.plant(player, R_FALL - R_AIM, "pantera_desgarron");
				}
			} else if (t == R_AIM && run.once(-R_AIM)) {
				npcReaim(level, caster, run, t, 35.0, true, R_FALL - R_AIM);
			}
		} else if (t == R_FALL && run.once(R_FALL)) {
			if (caster instanceof ServerPlayer player) CasterControl.release(player);
			caster.setNoGravity(false);
		} else if (t > R_FALL) {
			caster.resetFallDistance();
		}
		for (int rowIndex = 0; rowIndex < PanteraMotion.RAKES.length; rowIndex++) {
			PanteraMotion.Rake rake = PanteraMotion.RAKES[rowIndex];
			if (!rakeLoosed(run, rowIndex)) continue;
			for (int shot = 0; shot < PanteraMotion.VOLLEY.length; shot++) {
				PanteraMotion.Slash ghost = PanteraMotion.desgarronSlash(run.ctx, rake, t, shot);
				if (ghost == null || ghost.f() <= 0) continue;
				// In flight: hit what the slash's slab passes through.
				if (ghost.k() <= 0) {
					Vec3 plane = run.world(ghost.at());
					Vec3 heading = run.world(PanteraReishi.add(ghost.at(), ghost.fly())).subtract(plane).normalize();
					// Frame units are divided by 16 to get blocks, e.g. a 48-unit half chord is 3
					// blocks.
					double half = ghost.halfChord() / 16.0;
					double depth = 1.95;
					AABB lane = new AABB(plane, plane).inflate(half + 1.0);
					for (LivingEntity hit : CombatGeometry.livingEntities(
							level, caster, lane, victim -> valid(caster, victim))) {
						Vec3 d = centerOf(hit).subtract(plane);
						double ahead = d.dot(heading);
						// The slab is 1.95 blocks deep on either side of the slash plane along its
						// heading; beyond that the entity is not inside this frame's sweep.
						if (Math.abs(ahead) > depth) continue;
						// Sideways distance from the heading line must be within the half chord
						// plus half the victim's width.
						if (d.subtract(heading.scale(ahead)).length() > half + hit.getBbWidth() * 0.5) continue;
						// A victim is hit at most once per row, whether by the flying slab or by
						// the landing, so a row never deals its damage twice to the same entity.
						if (run.struck.add(rowIndex + ":" + hit.getUUID())) {
							strike(level, caster, run, hit, R_DAMAGE[rowIndex]);
						}
					}
				}
				// Each row and shot lands once, on the first whole tick at or after its hit frame.
				if (t < Math.ceil(ghost.hit()) || !run.once(200 + rowIndex * 10 + shot)) continue;
				// Landing: the slash line on the ground at its hit frame.
				PanteraMotion.Slash slash = PanteraMotion.desgarronSlash(run.ctx, rake, ghost.hit(), shot);
				double floorY = run.ctx.target()[1] + 0.15;
				// The landed row is 9 frame units wide per unit of slash scale on each side, e.g.
				// a scale of 2 gives 18/16 = 1.125 blocks.
				double rowHalf = 9.0 * slash.s() / 16.0;
				List<Vec3> rowLine = new ArrayList<>();
				// The landed line is sampled at 17 points (fractions 0 to 1 in sixteenths), which
				// gives 16 segments to measure distance against.
				for (int step = 0; step <= 16; step++) {
					double[] point = PanteraMotion.slashAt(slash, step / 16.0, 0);
					rowLine.add(run.world(new double[] {point[0], floorY, point[2]}));
				}
				Vec3 min = rowLine.getFirst(), max = rowLine.getFirst();
				for (Vec3 point : rowLine) {
					min = new Vec3(Math.min(min.x, point.x), Math.min(min.y, point.y), Math.min(min.z, point.z));
					max = new Vec3(Math.max(max.x, point.x), Math.max(max.y, point.y), Math.max(max.z, point.z));
				}
				{   // Tear a fissure along the landed line.
					Vec3 tearFrom = rowLine.getFirst(), tearTo = rowLine.getLast();
					Vec3 tearWay = horizontal(tearTo.subtract(tearFrom));
					// A landed line with no horizontal length tears nothing, since it has no
					// direction.
					if (tearWay.lengthSqr() > 1.0E-6) {
						Vec3 floor = MoveDestruction.ground(level, tearFrom.add(0, 2, 0), 8);
						MoveDestruction.fissure(level, caster, "pantera_desgarron",
								run.startTick * 64 + rowIndex * 8 + shot,
								floor != null ? floor : tearFrom,
								tearWay, Math.min(16.0, tearWay.length()),
								2.4, 3, 2);
					}
				}
				AABB lane = new AABB(min, max).inflate(rowHalf + 1.0, 3.0, rowHalf + 1.0);
				for (LivingEntity hit : CombatGeometry.livingEntities(
						level, caster, lane, victim -> valid(caster, victim))) {
					// Horizontal distance from the feet to the landed line.
					double distanceSq = Double.MAX_VALUE;
					Vec3 feet = horizontal(hit.position());
					for (int packet = 0; packet + 1 < rowLine.size(); packet++) {
						distanceSq = Math.min(distanceSq, segmentDistanceSqr(feet, horizontal(rowLine.get(packet)),
								horizontal(rowLine.get(packet + 1))));
					}
					double reach = rowHalf + hit.getBbWidth() * 0.5;
					if (distanceSq > reach * reach) continue;
					// rowLine.get(8) is the middle sample; victims three or more blocks above or
					// below it are missed.
					if (Math.abs(hit.getY() - rowLine.get(8).y) >= 3.0) continue;
					if (run.struck.add(rowIndex + ":" + hit.getUUID())) {
						strike(level, caster, run, hit, R_DAMAGE[rowIndex]);
					}
				}
			}
		}
	}

	// ==================================================================
	// Cues - the data-driven SFX table
	// ==================================================================

	/** One sound cue: the clip tick it plays at and its sound name. */
	private record Cue(double at, String name) {}

	/** Parsed from pantera_sfx.json once. */
	private static volatile Map<PanteraMotion.Move, List<Cue>> CUES;

	private static Map<PanteraMotion.Move, List<Cue>> cues() {
		// CUES is volatile and filled once; two threads may both parse it, but either result is
		// the same table.
		Map<PanteraMotion.Move, List<Cue>> existing = CUES;
		if (existing != null) return existing;
		Map<PanteraMotion.Move, List<Cue>> out = new EnumMap<>(PanteraMotion.Move.class);
		try (InputStream in = PanteraMovesServer.class.getResourceAsStream(
				"/assets/bleachcraft/pantera_sfx.json")) {
			if (in != null) {
				JsonObject cuesJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonObject("cues");
				for (PanteraMotion.Move move : PanteraMotion.Move.values()) {
					List<Cue> list = new ArrayList<>();
					JsonArray arr = cuesJson.getAsJsonArray(move.id);
					if (arr != null) {
						for (JsonElement e : arr) {
							JsonArray pair = e.getAsJsonArray();
							list.add(new Cue(pair.get(0).getAsDouble(), pair.get(1).getAsString()));
						}
					}
					out.put(move, list);
				}
			}
		} catch (Exception failure) {
			BleachcraftMod.LOGGER.warn("Pantera sound cues unreadable: {}", failure.toString());
		}
		CUES = out;
		return out;
	}

	/** Plays every cue that falls on run tick {@code t}. */
	private static void sounds(ServerLevel level, LivingEntity caster, Run run, int t) {
		List<Cue> list = cues().get(run.move);
		if (list == null) return;
		for (int i = 0; i < list.size(); i++) {
			Cue cue = list.get(i);
			// Cue times are rounded to the nearest run tick, e.g. 12.5 plays at tick 13.
			if ((int) Math.round(cue.at()) != t) continue;
			Vec3 origin = caster.position();
			if (cue.name().startsWith("crystal_blast")) {
				// Plays at the dart whose hit frame is closest to the cue.
				int nearest = 0;
				double gap = Double.MAX_VALUE;
				for (int shot = 0; shot < PanteraMotion.GARRA_SHOTS.length; shot++) {
					// The half-tick offset compares the cue with dart hit frames on the same
					// rounding.
					double between = Math.abs(run.dart(shot).hit() - (cue.at() + 0.5));
					if (!(between < gap)) continue;
					gap = between;
					nearest = shot;
				}
				// A dart that was never loosed makes no blast.
				if (run.cutAt >= 0 && run.shotCtx[nearest] == null) continue;
				origin = run.dartWorld(nearest, run.dart(nearest).aim());
			} else {
				// After a cut only tear cues of loosed rows still play.
				if (run.cutAt >= 0 && !loosedTearCue(run, cue.name())) continue;
				if (cue.name().startsWith("tear_impact") || cue.name().startsWith("tear_fly")) {
					origin = run.world(run.ctx.target());
				} else if (!cue.name().startsWith("roar")
						&& (run.move == PanteraMotion.Move.STRIKE
						|| (run.move == PanteraMotion.Move.PIERCE
						&& cue.name().startsWith("claw_rake")))) {
					// These play at the strike point above the target.
					double[] target = run.ctx.target();
					origin = run.world(new double[] {target[0], target[1] + 22.0, target[2]});
				}
			}
			sound(level, origin, BleachSounds.PANTERA_SOUNDS.get(cue.name()), 1.0f, 1.0f,
					run.npc ? SoundSource.HOSTILE : SoundSource.PLAYERS);
		}
	}

	/** `tear_impact`/`tear_fly` cues end in their row number, 1 when bare. */
	private static boolean loosedTearCue(Run run, String name) {
		if (!name.startsWith("tear_impact") && !name.startsWith("tear_fly")) return false; // not a tear cue
		int digit = name.length();
		while (digit > 0 && Character.isDigit(name.charAt(digit - 1))) digit--;
		// A trailing number picks the row, 1-based; e.g. "tear_fly2" is row 2, and "tear_fly" is
		// row 1.
		int row = digit < name.length() ? Integer.parseInt(name.substring(digit)) : 1;
		// Out-of-range row numbers are clamped onto the existing rows.
		return rakeLoosed(run, Math.clamp(row - 1, 0, PanteraMotion.RAKES.length - 1));
	}

	// ==================================================================
	// Shared damage + geometry
	// ==================================================================

	/**
	 * Deals one hit without changing the victim's motion. A landed hit marks the victim and adds
	 * a Bleeding Prey stack for the caster.
	 */
	private static boolean strike(ServerLevel level, LivingEntity caster, Run run, LivingEntity victim, float amount) {
		if (victim == null || !victim.isAlive() || !valid(caster, victim)) return false;
		// Hits are not blocked by the victim's hurt cooldown.
		victim.invulnerableTime = 0;
		Vec3 kept = victim.getDeltaMovement(); // the hit keeps the victim's motion
		boolean hit;
		if (caster instanceof ServerPlayer player) {
			hit = victim.hurtServer(level, player.damageSources().playerAttack(player), amount);
		} else {
			DamageSource source = KendoCaster.damageSource(caster);
			float dealt = amount * damageScale(caster);
			hit = AbilityHurtSound.muted(() -> victim.hurtServer(level, source, dealt));
		}
		// The victim's motion is restored so the hit itself adds no knockback; Sonic Roar adds its
		// own push afterwards.
		victim.setDeltaMovement(kept);
		victim.hurtMarked = true;
		if (hit) {
			victim.getPersistentData().putString("bc_last_pantera_hit", run.move.id);
			if (caster instanceof ServerPlayer player) {
				BleedingPreyHelper.addStack(victim, player, run.slot, run.castId);
			} else {
				BleedingPreyHelper.addNpcStack(victim, caster, run.castId);
			}
		}
		return hit;
	}

	/** Every valid target within the radius of a point. */
	private static List<LivingEntity> around(ServerLevel level, LivingEntity caster, Vec3 at, double radius) {
		List<LivingEntity> out = new ArrayList<>();
		AABB search = new AABB(at, at).inflate(radius + 1.0);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search, entity -> valid(caster, entity))) {
			// Multipart entities are tested part by part.
			boolean inside = CombatGeometry.multipart(target)
					? CombatGeometry.intersectsSphere(target, at, radius)
					: closest(target.getBoundingBox(), at).distanceToSqr(at) <= radius * radius;
			if (inside) out.add(target);
		}
		return out;
	}

	private static Vec3 closest(AABB box, Vec3 point) {
		return new Vec3(
				Math.clamp(point.x, box.minX, box.maxX),
				Math.clamp(point.y, box.minY, box.maxY),
				Math.clamp(point.z, box.minZ, box.maxZ));
	}

	// ==================================================================
	// Damage taken - a hit cancels X's windup; a roaring NPC ignores hits
	// ==================================================================

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.getAmount() <= 0.0f) return;
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			absorbNpcHit(event);
			return;
		}
		// A hit before the X strike cancels the move.
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.move != PanteraMotion.Move.GARRA || !run.caster.equals(player.getUUID())) continue;
			// Only hits in the first X_CANCEL_TICKS run ticks interrupt Garra.
			if (run.lastTick >= X_CANCEL_TICKS) continue;
			RUNS.remove(run);
			abort(player.level(), player, run);
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0f);
			sendActionBar(player, "Pantera X was interrupted.");
		}
	}

	/** An NPC held by Sonic Roar ignores damage that does not bypass invulnerability. */
	private static void absorbNpcHit(LivingIncomingDamageEvent event) {
		// Damage that bypasses invulnerability still lands on a roaring NPC.
		if (RUNS.isEmpty() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		LivingEntity victim = event.getEntity();
		for (Run run : RUNS) {
			if (!run.npc || run.move != PanteraMotion.Move.ROAR
					|| !run.caster.equals(victim.getUUID())
					|| !holds(run, victim.level().getGameTime())) continue;
			event.setCanceled(true);
			return;
		}
	}

	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(player.getUUID())) continue;
			RUNS.remove(run);
			abort(player.level() instanceof ServerLevel level ? level : null, player, run);
		}
	}

	/** Aborts the player's moves (not the release) and resets the state they leave behind. */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(player.getUUID()) || run.move == PanteraMotion.Move.RELEASE) continue;
			RUNS.remove(run);
			abort(player.level() instanceof ServerLevel level ? level : null, player, run);
		}
		player.getPersistentData().remove("bc_pantera_block_moves");
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0f);
		player.setNoGravity(false);
		player.setInvulnerable(false);
		player.resetFallDistance();
		BleedingPreyHelper.clearOwner(player);
	}

	// ==================================================================
	// Target resolution
	// ==================================================================

	private static final double MIN_FACE_DISTANCE_SQR = 0.000001D;

	/**
	 * The nearest valid target along the crosshair ray within the pick radius, with a clear line
	 * of sight.
	 */
	private static @Nullable LivingEntity strictCrosshairTarget(ServerPlayer caster, double range, double radius) {
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 look = safeLook(caster);
		Vec3 end = eye.add(look.scale(range));
		AABB search = new AABB(eye, end).inflate(radius, radius, radius);
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search, victim -> valid(caster, victim))) {
			Vec3 center;
			if (CombatGeometry.multipart(target)) {
				var clip = CombatGeometry.clip(target, eye, end, radius);
				if (clip.isEmpty()) continue;
				center = clip.get();
			} else {
				center = centerOf(target);
			}
			// Entities behind the eye or past the range are ignored.
			double along = center.subtract(eye).dot(look);
			if (along < 0.0 || along > range) continue;
			Vec3 nearestLook = eye.add(look.scale(along));
			// The pick tolerance is at least half the target's width plus 0.4, so wide targets are
			// easier to pick.
			double tolerance = Math.max(radius, target.getBbWidth() * 0.5 + 0.4);
			if (center.distanceTo(nearestLook) > tolerance) continue;
			BlockHitResult hit = level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster));
			// A block between the eye and the target rejects it; among the rest the one nearest
			// along the ray wins.
			if (hit.getType() != HitResult.Type.MISS || along >= bestDistance) continue;
			best = target;
			bestDistance = along;
		}
		return best;
	}

	/** The nearest valid target within horizontal reach, ahead of the caster and in line of sight. */
	private static @Nullable LivingEntity reachTarget(ServerPlayer caster, double reach) {
		ServerLevel level = caster.level();
		Vec3 ahead = ahead(CasterControl.yaw(caster));
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(reach + 1.0), entity -> valid(caster, entity))) {
			Vec3 offset = horizontal(target.position().subtract(caster.position()));
			double distance = offset.length();
			// Targets almost exactly on the caster's position are skipped since their direction is
			// undefined.
			if (distance > reach + target.getBbWidth() * 0.5 || distance < 1.0E-3) continue;
			if (offset.normalize().dot(ahead) < 0.5) continue; // within 60 degrees of the facing
			BlockHitResult hit = level.clip(new ClipContext(caster.getEyePosition(1.0f), centerOf(target),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			if (hit.getType() != HitResult.Type.MISS || distance >= bestDistance) continue;
			best = target;
			bestDistance = distance;
		}
		return best;
	}

	/** Where the look ray ends: the first block hit, or the full range. */
	private static Vec3 rayEnd(ServerPlayer caster, double range) {
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 end = eye.add(safeLook(caster).scale(range));
		BlockHitResult hit = caster.level().clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
	}

	/** Where a ground-planted move lands: where the look ray ends, dropped onto the terrain. */
	private static Vec3 groundAim(ServerLevel level, ServerPlayer caster, double range) {
		Vec3 base = rayEnd(caster, range);
		BlockHitResult down = level.clip(new ClipContext(base.add(0, 1, 0), base.subtract(0, 24, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return down.getType() == HitResult.Type.BLOCK ? down.getLocation() : base;
	}

	private static @Nullable LivingEntity living(ServerLevel level, @Nullable UUID id) {
		if (id == null) return null;
		Entity entity = level.getEntity(id);
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	private static boolean valid(LivingEntity caster, @Nullable LivingEntity target) {
		// Creative players, marker armor stands, spectators, teammates and the caster are never
		// hit.
		if (target == null || target == caster || !target.isAlive() || target.isSpectator()) return false;
		if (target instanceof ArmorStand stand && stand.isMarker()) return false;
		boolean sameTeam = caster instanceof ServerPlayer player
				? ExplodeUtils.isSameTeamOrSelf(player, target)
				: ExplodeUtils.isSameTeamOrSelf(caster, target);
		if (sameTeam) return false;
		if (!KendoCaster.mayHit(caster, target)) return false;
		if (target instanceof ServerPlayer player && player.isCreative()) return false;
		return true;
	}

	private static void face(LivingEntity caster, float yaw) {
		caster.setYRot(yaw);
		caster.setYHeadRot(yaw);
		caster.setYBodyRot(yaw);
	}

	private static double segmentDistanceSqr(Vec3 point, Vec3 a, Vec3 b) {
		Vec3 segment = b.subtract(a);
		double lengthSq = segment.lengthSqr();
		if (lengthSq < 1.0E-8) return point.distanceToSqr(a);
		double fraction = Math.clamp(point.subtract(a).dot(segment) / lengthSq, 0.0, 1.0);
		return point.distanceToSqr(a.add(segment.scale(fraction)));
	}

	private static Vec3 ahead(float yaw) {
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	private static Vec3 horizontal(Vec3 vector) {
		return new Vec3(vector.x, 0.0, vector.z);
	}

	private static Vec3 centerOf(LivingEntity entity) {
		return entity.position().add(0.0, entity.getBbHeight() * 0.52, 0.0);
	}

	private static Vec3 safeLook(ServerPlayer player) {
		Vec3 look = CasterControl.look(player);
		return look.lengthSqr() < MIN_FACE_DISTANCE_SQR ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	// ==================================================================
	// IO
	// ==================================================================

	private static void cue(LivingEntity caster, PanteraMovePayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	private static void sound(Level level, Vec3 origin, @Nullable DeferredHolder<SoundEvent, SoundEvent> sound,
				  float volume, float pitch, SoundSource source) {
		if (sound == null || !sound.isBound()) return;
		level.playSound(null, origin.x, origin.y, origin.z, sound.get(), source, volume, pitch);
	}

	private static void sendActionBar(ServerPlayer player, String text) {
		if (player == null || text == null || text.isEmpty()) return;
		player.sendSystemMessage(Component.literal(text), true);
	}

	public record CastResult(boolean cast, int cooldownTicks, int guardTicks, String message) {
		public static CastResult success(int cooldownTicks, int guardTicks) {
			return new CastResult(true, cooldownTicks, guardTicks, "");
		}

		public static CastResult fail(@Nullable String message) {
			return new CastResult(false, 0, 0, message == null ? "" : message);
		}
	}
}
