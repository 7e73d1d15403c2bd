package net.mcreator.bleachcraft.ability.zangetsu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.network.ZangetsuFacingPayload;
import net.mcreator.bleachcraft.network.ZangetsuTargetPayload;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of Zangetsu's moves.
 *
 * <p>Every move plays a recorded clip ({@link ZangetsuClips}): its beats choose
 * the hits and its travels move the caster. Clip vectors are rotated by the
 * caster's yaw, so a move plays the same at any facing.
 */
public final class ZangetsuMovesServer {
	private static final int GETSUGA = 0;
	private static final int DASH = 1;
	private static final int GUARD = 2;
	private static final int KUROI = 3;
	private static final int BARRAGE = 4;
	private static final int BLITZ = 5;
	private static final int BLAST = 6;
	private static final int POINTBLANK = 7;

	public static final int CD_GETSUGA = 200;
	public static final int CD_DASH = 180;
	public static final int CD_GUARD = 280;
	public static final int CD_KUROI = 240;
	public static final int CD_BARRAGE = 300;
	public static final int CD_BLITZ = 360;
	public static final int CD_BLAST = 400;
	public static final int CD_POINTBLANK = 320;

	private static final double[] COSTS = {16, 14, 12, 24, 24, 28, 30, 26};

	/** Size of one clip unit in blocks; clip lengths are given in these units. */
	private static final double PX = 0.05859375;

	private static final String SOURCE = "zangetsu";
	private static final int GUARD_WINDOW = 60;
	private static final double MAGNET_RANGE = 8.0;
	private static final double MAGNET_CONE = 40.0;
	private static final double MAGNET_STOP = 1.1;
	private static final double AIM_RANGE = 24.0;
	private static final double NPC_AIM_RANGE = 64.0;
	private static final double NPC_AIM_PITCH = 10.0;

	/** The Getsuga Blast crescent; the wake breaks from its tips. */
	private static final ZangetsuWaves.Wave BLAST_WAVE = new ZangetsuWaves.Wave(
			150, 56, 64, 70, new double[]{0, 26.0, -37.54666666666667},
			new double[]{0, 0, -1}, new double[]{0, 1, 0}, 640, 1.2, 1.3, 1.4, true);
	private static final double WAKE_ANGLE = 30.0;
	private static final double WAKE_LEN = 18.0;
	private static final double WAKE_HEIGHT = 7.5;

	private static final List<Run> RUNS = new ArrayList<>();

	private ZangetsuMovesServer() {
	}

	public static boolean isImplemented(String id) {
		return ZangetsuSkills.isZangetsuAbility(id);
	}

	// ---------------- keys -> moves ----------------

	private static boolean bankai(ServerPlayer player) {
		return player != null && ZangetsuBankaiServer.isActive(player) && ZangetsuUtils.hasBankaiUnlocked(player);
	}

	private static boolean npcBankai(LivingEntity caster) {
		return caster != null && ZangetsuUtils.isZangetsuBankaiWeapon(caster.getMainHandItem());
	}

	private static int moveFor(ServerPlayer player, String id) {
		return moveFor(bankai(player), id);
	}

	private static int moveFor(boolean bankai, String id) {
		return switch (ZangetsuSkills.normalize(id)) {
			case "zangetsu_c" -> bankai ? KUROI : GETSUGA;
			case "zangetsu_x" -> bankai ? BARRAGE : GUARD;
			case "zangetsu_z" -> bankai ? BLITZ : DASH;
			case "zangetsu_g" -> bankai ? BLAST : -1;
			case "zangetsu_r" -> bankai ? POINTBLANK : -1;
			default -> -1;
		};
	}

	public static int cooldownTicks(ServerPlayer player, String id) {
		return cooldownOf(moveFor(player, id));
	}

	/** Owner-free cooldown query for callers that already know the active form. */
	public static int cooldownTicks(String id, boolean bankai) {
		return cooldownOf(moveFor(bankai, id));
	}

	private static int cooldownOf(int move) {
		return switch (move) {
			case GETSUGA -> CD_GETSUGA;
			case DASH -> CD_DASH;
			case GUARD -> CD_GUARD;
			case KUROI -> CD_KUROI;
			case BARRAGE -> CD_BARRAGE;
			case BLITZ -> CD_BLITZ;
			case BLAST -> CD_BLAST;
			case POINTBLANK -> CD_POINTBLANK;
			default -> 0;
		};
	}

	public static int cooldownTicks(String id) {
		return cooldownTicks(null, id);
	}

	public static boolean tryUse(ServerPlayer player, int slot1to9, String id) {
		if (!canUse(player)) return false;
		// moveFor is resolved before busy(), so a key with no move gives its own message even when
		// the caster is busy.
		int move = moveFor(player, id);
		if (move < 0) {
			sendActionBar(player, bankai(player) ? "Nothing on that key." : "Only Tensa Zangetsu answers that.");
			return false;
		}
		if (busy(player)) {
			sendActionBar(player, "Zangetsu is already answering.");
			return false;
		}

		LivingEntity target = null;
		if (move == BLITZ) {
			target = pickTarget(player, 18.0);
			if (target == null) {
				sendActionBar(player, "Nothing in sight to cut down.");
				return false;
			}
		} else if (move == POINTBLANK) {
			target = pickInCone(player, MAGNET_RANGE, MAGNET_CONE);
		} else if (move == DASH) {
			target = pickTarget(player, 9.0);
		} else if (move == BARRAGE) {
			target = pickTarget(player, AIM_RANGE);
		}

		// Reiryoku is spent only after every check has passed and the target has been chosen, so a
		// refused move costs nothing.
		if (!AbilityUtils.spendRei(player, COSTS[move])) {
			sendActionBar(player, "Zangetsu needs " + (int) COSTS[move] + " Reiryoku.");
			return false;
		}
		start(player, move, target);
		return true;
	}

	private static boolean canUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
		if (ZangetsuBankaiServer.isMovesBlocked(player)) return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
		if (!ZangetsuUtils.hasShikaiUnlocked(player) || !ZangetsuUtils.isHoldingZangetsu(player)) {
			sendActionBar(player, "Zangetsu must be drawn.");
			return false;
		}
		return true;
	}

	/**
	 * A run counts as busy only until its busy window ends; a run that is cut, or whose wave is
	 * still flying after the window, does not block a new move.
	 */
	private static boolean busy(LivingEntity caster) {
		long now = caster.level().getGameTime();
		for (Run r : RUNS) {
			if (r.caster.equals(caster.getUUID()) && !r.cut && now - r.startTick < r.busyTicks) return true;
		}
		return false;
	}

	// ---------------- life & death ----------------

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		RUNS.removeIf(r -> r.caster.equals(player.getUUID()));
		ZangetsuBankaiServer.clearRuntimeState(player);
	}

	/** Direct launch for NPCs: the same clip-driven move a key runs. Refused
	 *  while the NPC cannot act, is releasing bankai, or is already busy. */
	public static boolean useNpc(LivingEntity caster, String id) {
		if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel)
				|| !caster.isAlive()) return false;
		if (!live(caster) || ZangetsuBankaiServer.npcReleasing(caster)) return false;
		int move = moveFor(npcBankai(caster), id);
		if (move < 0 || busy(caster)) return false;
		LivingEntity target = switch (move) {
			case BARRAGE -> npcTarget(caster, 24.0);
			case BLITZ -> npcTarget(caster, 18.0);
			case DASH -> npcTarget(caster, 9.0);
			case POINTBLANK -> npcTarget(caster, MAGNET_RANGE);
			default -> npcTarget(caster, NPC_AIM_RANGE);
		};
		// Blitz and Point Blank need a target to start; NPCs have no action bar to report the
		// refusal.
		if (target == null && (move == BLITZ || move == POINTBLANK)) return false;
		start(caster, move, target);
		return true;
	}

	public static boolean moveActive(LivingEntity caster) {
		return caster != null && busy(caster);
	}

	/** True while Guard's stance window is open and no counter has started. */
	public static boolean counterStanceActive(LivingEntity caster) {
		if (caster == null) return false;
		long now = caster.level().getGameTime();
		for (Run r : RUNS) {
			if (r.move != GUARD || r.cut || r.counterAt >= 0) continue;
			if (now < r.guardUntil && r.caster.equals(caster.getUUID())) return true;
		}
		return false;
	}

	public static void interrupt(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
		for (Run r : RUNS) {
			if (r.caster.equals(caster.getUUID()) && !r.cut) cut(level, caster, r);
		}
	}

	/** Cut a move from outside. A wave already loosed still flies -- only what
	 *  the move had yet to do is lost. */
	private static void cut(ServerLevel level, LivingEntity caster, Run run) {
		run.cut = true;
		release(level, caster, run);
		// A move whose wave is already out keeps its run so the crescent can finish flying; any
		// other cut run is marked ended and dropped on the next tick.
		if (!loosed(run)) run.ended = true;
	}

	/** Has this move's wave been loosed? From there the tick keeps the run
	 *  going so the crescent can fly. */
	private static boolean loosed(Run run) {
		int at = switch (run.move) {
			case GETSUGA -> ZangetsuClips.get("zangetsu_getsuga").hit();
			case KUROI -> ZangetsuClips.get("zangetsu_kuroi_getsuga").hit();
			case BLAST -> ZangetsuClips.get("zangetsu_getsuga_blast").fx("slam");
			default -> -1;
		};
		// Moves with no wave return -1 and are never loosed, so cutting them always ends the run.
		return at >= 0 && run.lastTick >= at;
	}

	private static void release(ServerLevel level, LivingEntity caster, Run run) {
		unlock(caster, run);
		facing(caster, caster.getYRot(), 0);
		LivingEntity held = living(level, run.targetId);
		// Only a victim still held past this tick is released; a hold that has already run out is
		// left alone.
		if (held != null && run.heldUntil > level.getGameTime()) {
			if (run.move == GUARD) {
				// Hard CC is cleared only when its end is no later than this move's hold, so a
				// longer hold placed by another source outlives the cut.
				if (CombatControlService.getControlUntil(held, CombatControlType.HARD_CC) <= run.heldUntil) {
					CombatControlService.clearType(held, CombatControlType.HARD_CC);
				}
			} else if (run.move == POINTBLANK) {
				CombatControlService.clearHitReaction(held);
			}
			run.heldUntil = 0;
		}
	}

	private static boolean live(LivingEntity caster) {
		return caster instanceof ServerPlayer || !(caster instanceof KendoCaster.Npc kn) || kn.kendoMoveLive();
	}

	private static LivingEntity npcTarget(LivingEntity caster, double range) {
		LivingEntity target = caster instanceof KendoCaster.Npc kn ? kn.kendoTarget()
				: caster instanceof Mob m ? m.getTarget() : null;
		if (target == null || target.isRemoved() || target.level() != caster.level()
				|| !valid(caster, target)) return null;
		Vec3 eye = caster.getEyePosition();
		net.minecraft.world.phys.AABB box = target.getBoundingBox();
		double dx = Math.max(Math.max(box.minX - eye.x, 0), eye.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - eye.y, 0), eye.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - eye.z, 0), eye.z - box.maxZ);
		if (dx * dx + dy * dy + dz * dz > range * range) return null;
		return caster.hasLineOfSight(target) ? target : null;
	}

	/** Re-aim an NPC move at its live target, re-sending the turn only when
	 *  the aim has moved more than a degree. */
	private static void reaim(LivingEntity caster, Run run, int ticks) {
		if (!run.npc) return;
		LivingEntity target = npcTarget(caster, NPC_AIM_RANGE);
		if (target == null) return;
		float yaw = yawTo(caster.position(), target.position(), run.yaw);
		if (Math.abs(Mth.wrapDegrees(yaw - run.yaw)) <= 1f) return;
		run.yaw = yaw;
		facing(caster, yaw, ticks);
	}

	/** One aimed blade (Counter / Barrage): it leaves at its cut beat and flies
	 *  to its point by its arrival beat. */
	private record Aimed(String tag, Vec3 from, Vec3 to, int release, int arrive,
			float damage, double radius) {
	}

	private static final class Run {
		final UUID caster;
		/** True for a non-player caster. */
		final boolean npc;
		final ResourceKey<Level> dimension;
		final int move;
		final long startTick;
		Vec3 origin;
		float yaw;
		UUID targetId;
		Vec3 aimPoint;
		/** Baked forward step of a marked approach, spread over its travel. */
		Vec3 lungeStep = Vec3.ZERO;
		int busyTicks;
		int lastTick = -1;
		final Set<String> struck = new HashSet<>();
		long guardUntil;
		long counterAt = -1;
		int counterLast = -1;
		Vec3 counterFrom;
		final List<Aimed> aimed = new ArrayList<>();
		/** Where each wave left its owner, so its flight always comes from the
		 *  same place. */
		final Map<String, Frame> frames = new HashMap<>();
		boolean cut;
		boolean ended;
		/** Tick up to which this move has a movement lock in force; 0 = none.
		 *  Kept so an interrupt can drop only the lock it placed. */
		long lockUntil;
		/** Tick through which this move holds its victim; 0 = none. */
		long heldUntil;

		Run(LivingEntity caster, int move, LivingEntity target) {
			this.caster = caster.getUUID();
			this.npc = !(caster instanceof ServerPlayer);
			this.dimension = caster.level().dimension();
			this.move = move;
			startTick = caster.level().getGameTime();
			origin = caster.position();
			yaw = caster.getYRot();
			targetId = target == null ? null : target.getUUID();
		}

		/** The caster's forward, derived from the run's stored yaw. */
		Vec3 ahead() {
			return frame(origin, yaw, 0).dir(0, 0, -1);
		}

		void reframe(LivingEntity p) {
			origin = p.position();
			if (!npc) yaw = p.getYRot();
		}
	}

	// ---------------- clip-local geometry ----------------
	//
	// A clip is authored in the owner's frame: up is +Y, the owner faces -Z,
	// and x runs to the owner's right. A Frame carries the yaw + pitch it was
	// taken at and maps local points into the world, so the move is correct
	// for every facing.

	/** A clip-local frame: maps clip units into the world at a fixed yaw and pitch. */
	private record Frame(Vec3 origin, double yaw, double pitch) {
		Vec3 world(double x, double y, double z) {
			return origin.add(turn(x * PX, y * PX, z * PX));
		}

		Vec3 dir(double x, double y, double z) {
			return turn(x, y, z).normalize();
		}

		/** A world point in this frame's local coordinates, in clip units. */
		double[] local(Vec3 p) {
			double X = (p.x - origin.x) / PX, Y = (p.y - origin.y) / PX, Z = (p.z - origin.z) / PX;
			double r = Math.toRadians(yaw), s = Math.sin(r), c = Math.cos(r);
			double x = -c * X - s * Z, z = s * X - c * Z;
			double pr = Math.toRadians(-pitch), cp = Math.cos(pr), sp = Math.sin(pr);
			return new double[]{x, Y * cp + z * sp, -Y * sp + z * cp};
		}

		private Vec3 turn(double x, double y, double z) {
			double p = Math.toRadians(-pitch), cp = Math.cos(p), sp = Math.sin(p);
			double y1 = y * cp - z * sp, z1 = y * sp + z * cp;
			double r = Math.toRadians(yaw), s = Math.sin(r), c = Math.cos(r);
			return new Vec3(-c * x + s * z1, y1, -s * x - c * z1);
		}
	}

	private static Frame frame(Vec3 origin, double yaw, double pitch) {
		return new Frame(origin, yaw, pitch);
	}

	/**
	 * The frame a wave is loosed in: a player's look, with pitch clamped to
	 * maxPitch; an NPC's stored yaw, pitched toward its target within
	 * NPC_AIM_PITCH.
	 */
	private static Frame aim(LivingEntity p, Run run, double maxPitch) {
		if (!run.npc) {
			return new Frame(p.position(), p.getYRot(), Math.max(-maxPitch, Math.min(maxPitch, p.getXRot())));
		}
		LivingEntity target = npcTarget(p, NPC_AIM_RANGE);
		double pitch = 0;
		if (target != null) {
			Vec3 to = chest(target).subtract(chest(p));
			pitch = Math.clamp(-Math.toDegrees(Math.atan2(to.y,
					Math.max(1e-4, horizontal(to).length()))), -NPC_AIM_PITCH, NPC_AIM_PITCH);
		}
		return new Frame(p.position(), run.yaw, pitch);
	}

	// ---------------- starting ----------------

	private static void start(LivingEntity player, int move, LivingEntity target) {
		ServerLevel level = (ServerLevel) player.level();
		Run run = new Run(player, move, target);
		RUNS.add(run);

		if (player instanceof ServerPlayer sp) AbilityUtils.forceSwing(sp);

		// an NPC with a target turns to face it before the move starts
		if (run.npc && target != null) {
			run.yaw = yawTo(player.position(), target.position(), run.yaw);
		}

		switch (move) {
			case GETSUGA -> {
				play(player, run, "zangetsu_getsuga");
				ZangetsuSounds.play(level, player, player.position(), ZangetsuSounds.GETSUGA_TENSHO, 1.2f);
				if (run.npc) facing(player, run.yaw, run.busyTicks);
			}
			case DASH -> {
				play(player, run, "zangetsu_dash");
				if (run.npc) facing(player, run.yaw, run.busyTicks);
			}
			case GUARD -> {
				run.guardUntil = run.startTick + GUARD_WINDOW;
				run.busyTicks = GUARD_WINDOW;
				KendoCaster.playClip(player, "zangetsu_guard", GUARD_WINDOW);
				ZangetsuSounds.play(level, player, player.position(), ZangetsuSounds.COUNTER_STANCE, 1.0f);
				facing(player, run.yaw, GUARD_WINDOW);
			}
			case KUROI -> {
				play(player, run, "zangetsu_kuroi_getsuga");
				ZangetsuSounds.play(level, player, player.position(), ZangetsuSounds.BLACK_GETSUGA, 1.3f);
				if (run.npc) facing(player, run.yaw, run.busyTicks);
			}
			case BARRAGE -> {
				run.aimPoint = lookPoint(player, AIM_RANGE);
				sendTarget(player, "zangetsu_barrage", target, target != null ? chest(target) : run.aimPoint);
				Vec3 at = target != null ? chest(target) : run.aimPoint;
				run.yaw = yawTo(player.position(), at, run.yaw);
				play(player, run, "zangetsu_barrage");
				facing(player, run.yaw, ZangetsuClips.get("zangetsu_barrage").duration());
			}
			case BLITZ -> {
				sendTarget(player, "zangetsu_blitz", target, chest(target));
				run.yaw = yawTo(player.position(), target.position(), run.yaw);
				play(player, run, "zangetsu_blitz");
			}
			case BLAST -> {
				play(player, run, "zangetsu_getsuga_blast");
				facing(player, run.yaw, ZangetsuClips.get("zangetsu_getsuga_blast").duration());
			}
			case POINTBLANK -> {
				Vec3 point = target != null ? chest(target)
						: player.position().add(run.ahead().scale(7.1)).add(0, 1.0, 0);
				sendTarget(player, "zangetsu_pointblank", target, point);
				play(player, run, "zangetsu_pointblank");
				ZangetsuSounds.play(level, player, player.position(), ZangetsuSounds.POINT_BLANK, 1.4f);
			}
			default -> {
			}
		}

		// Every move but Getsuga and Kuroi locks movement for its busy window;
		// players get two extra ticks.
		int lock = run.busyTicks + (run.npc ? 0 : 2);
		if (move != GETSUGA && move != KUROI) {
			lock(player, run, lock, "zangetsu");
		}
	}

	private static void play(LivingEntity player, Run run, String clip) {
		ZangetsuClips.Clip c = ZangetsuClips.get(clip);
		// busyTicks takes the longest clip played so far, so a second clip can never shorten it.
		run.busyTicks = Math.max(run.busyTicks, c.duration());
		KendoCaster.playClip(player, clip, c.duration());
	}

	/** Hold movement under this move's name, remembering how long it lasts. */
	private static void lock(LivingEntity caster, Run run, int ticks, String source) {
		CombatControlService.lockMovement(caster, ticks, source);
		run.lockUntil = Math.max(run.lockUntil, caster.level().getGameTime() + ticks);
	}

	private static void unlock(LivingEntity caster, Run run) {
		if (run.lockUntil <= 0) return;
		// clear ONLY the lock this move placed; one refreshed by another system
		// outlives it
		if (caster.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0L) <= run.lockUntil) {
			CombatControlService.clearMovementLock(caster);
		}
		run.lockUntil = 0;
	}

	/** Tell clients what this move points at. */
	private static void sendTarget(LivingEntity caster, String clip, LivingEntity target, Vec3 point) {
		Vec3 p = point != null ? point : caster.position().add(caster.getLookAngle().scale(8.0));
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new ZangetsuTargetPayload(
				caster.getId(), clip, target == null ? -1 : target.getId(), p.x, p.y, p.z));
	}

	// ---------------- the song ----------------

	public static void onServerTick(ServerTickEvent.Post event) {
		ZangetsuBankaiServer.tickNpcs();
		if (RUNS.isEmpty()) return;
		List<Run> done = new ArrayList<>();
		// The loop walks a snapshot because a move step can call interrupt or clearRuntimeState,
		// and those change RUNS; runs removed that way are skipped by the contains check.
		for (Run run : List.copyOf(RUNS)) {
			if (!RUNS.contains(run)) continue;
			if (run.ended) { done.add(run); continue; }
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = caster(event.getServer(), level, run);
			if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
				// caster gone, dead or in another dimension: the run ends
				if (run.npc && caster != null && level != null) release(level, caster, run);
				done.add(run);
				continue;
			}
			// Ticks are counted from the run's start, and every tick from lastTick+1 up to now is
			// replayed in order, so a skipped server tick never skips a beat.
			int now = (int) (level.getGameTime() - run.startTick);
			// A run already stepped this tick, or started this tick after its step, is not stepped
			// again.
			if (now <= run.lastTick) continue;

			// an NPC that can no longer act mid-move has the move cut
			if (run.npc && !run.cut && run.lastTick + 1 < run.busyTicks && !live(caster)) {
				cut(level, caster, run);
				if (run.ended) { done.add(run); continue; }
			}

			try {
				boolean finished = false;
				// The loop stops at the first finished or ended tick, so no step runs after a move
				// reports completion.
				for (int t = Math.max(0, run.lastTick + 1); t <= now && !finished && !run.ended; t++) {
					run.lastTick = t;
					// an NPC's lock ends with the move's busy window
					if (run.npc && t == run.busyTicks) unlock(caster, run);
					finished = switch (run.move) {
						case GETSUGA -> getsuga(level, caster, run, t);
						case DASH -> dash(level, caster, run, t);
						case GUARD -> guard(level, caster, run, t);
						case KUROI -> kuroi(level, caster, run, t);
						case BARRAGE -> barrage(level, caster, run, t);
						case BLITZ -> blitz(level, caster, run, t);
						case BLAST -> blast(level, caster, run, t);
						case POINTBLANK -> pointblank(level, caster, run, t);
						default -> true;
					};
				}
				if (finished || run.ended) {
					if (run.npc) unlock(caster, run);
					done.add(run);
				}
			} catch (RuntimeException exception) {
				done.add(run);
				BleachcraftMod.LOGGER.warn("Zangetsu move {} failed at tick {}", run.move, run.lastTick, exception);
			}
		}
		RUNS.removeAll(done);
	}

	private static LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
		if (!run.npc) return server.getPlayerList().getPlayer(run.caster);
		return level != null && level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
	}

	// ---------------- the common wave ----------------

	/**
	 * Hit test for a flying crescent: samples the ring swept since the last
	 * tick, in the wave's frame, against each entity at three heights, padded
	 * by the entity's width.
	 */
	private static void crescent(ServerLevel level, LivingEntity caster, Run run, int age,
			ZangetsuWaves.Wave shape, float damage, double knock, String tag) {
		if (shape == null) return;
		double fly = shape.fly() * 20;
		// The crescent is tested from its release (age 0) through its flight plus two ticks of
		// grace; outside that span it cannot hit.
		if (age < 0 || age > fly + 2) return;
		// The frame stored at release is used so the wave keeps flying from where it left, even if
		// the caster has turned or moved; the run's origin and yaw are only a fallback.
		Frame f = run.frames.getOrDefault(tag, frame(run.origin, run.yaw, 0));
		double[] F = unit(shape.dir());
		// The cut axis is made perpendicular to the flight direction; if the two are parallel,
		// reject falls back to +Y.
		double[] X = unit(reject(shape.cut(), F));
		double[] N = crossOf(F, X);
		// The half angle is widened by 0.12 rad, about 7 degrees, so targets at the tips are still
		// caught.
		double H = Math.toRadians(shape.half()) + 0.12;

		double grow = shape.scale(age / 20.0);
		// The search box covers the ring at its current scale plus its travel distance, all in
		// clip units, with an 8-block margin.
		double reach = (shape.radius() + 40) * grow * PX + shape.distance() * PX + 8;
		AABB box = new AABB(f.origin, f.origin).inflate(reach);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			// The struck key pairs tag and UUID so an entity is hit once per wave, while different
			// waves in the same run can each hit it.
			String key = tag + e.getUUID();
			if (run.struck.contains(key)) continue;
			// Half the entity's width, in clip units, plus 6 units, is added to every radial and
			// depth bound so wide entities are hit at their edge and not only at their centre.
			double pad = e.getBbWidth() * 0.5 / PX + 6;
			boolean hit = false;
			// a flying crescent is a swept volume: sample where it has been
			for (int k = 0; k <= 4 && !hit; k++) {
				// Five samples from age-1 to age cover the whole tick, so a fast ring cannot step
				// over a thin target between ticks.
				double t = (age - 1 + k / 4.0) / 20.0;
				double g = shape.scale(t);
				double a = shape.along(t);
				double[] c = shape.centre();
				double[] O = {c[0] + F[0] * a, c[1] + F[1] * a + shape.lift(t), c[2] + F[2] * a};
				for (double h : new double[]{0.15, 0.5, 0.9}) {
					double[] p = f.local(e.position().add(0, e.getBbHeight() * h, 0));
					double[] q = {p[0] - O[0], p[1] - O[1], p[2] - O[2]};
					// Dividing by the current scale g turns the offset into unscaled ring units,
					// so radius, thickness and depth are compared at their authored sizes.
					double fc = dotOf(q, F) / g, xc = dotOf(q, X) / g, nc = dotOf(q, N) / g;
					double rho = Math.hypot(fc, xc), theta = Math.atan2(xc, fc);
					if (Math.abs(theta) > H) continue;
					if (rho < shape.radius() - shape.thick() - pad / g) continue;
					if (rho > shape.radius() + pad / g) continue;
					if (Math.abs(nc) > shape.depth() * 0.5 + pad / g) continue;
					hit = true;
					break;
				}
			}
			if (!hit) continue;
			run.struck.add(key);
			Vec3 way = f.dir(F[0], F[1], F[2]);
			hurtFrom(level, caster, e, damage, e.position().subtract(way.scale(1.5)));
			knock(e, way, knock, 0.3);
			hitstun(caster, e, 8);
		}
	}

	/** Resolve flying aimed blades across their span. */
	private static void flyAimed(ServerLevel level, LivingEntity caster, Run run, int t) {
		for (Aimed a : run.aimed) {
			// A blade can only hit after it is released, through one tick past its arrival.
			if (t <= a.release() || t > a.arrive() + 1) continue;
			// The span is at least one tick, so a blade whose arrival equals its release does not
			// divide by zero.
			double span = Math.max(1, a.arrive() - a.release());
			Vec3 p0 = along(a, (t - 1 - a.release()) / span);
			Vec3 p1 = along(a, (t - a.release()) / span);
			AABB box = new AABB(p0, p1).inflate(a.radius() + 1.5);
			for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
				String key = a.tag() + e.getUUID();
				if (run.struck.contains(key)) continue;
				Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
				// The reach is the blade radius plus half the target's width plus a quarter of its
				// height, measured from the target's middle.
				if (segmentDistance(mid, p0, p1) > a.radius() + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25) continue;
				run.struck.add(key);
				Vec3 way = a.to().subtract(a.from()).normalize();
				hurtFrom(level, caster, e, a.damage(), p1.subtract(way.scale(1.0)));
				knock(e, way, 0.35, 0.15);
				hitstun(caster, e, 10);
			}
		}
	}

	private static Vec3 along(Aimed a, double u) {
		// Ease-out with exponent 1.6: at u=0.5 the blade has covered 1-0.5^1.6 ≈ 0.67 of its path.
		double k = 1 - Math.pow(1 - Math.clamp(u, 0, 1), 1.6);
		return a.from().add(a.to().subtract(a.from()).scale(k));
	}

	/** A blade point at the caster's hands, aimed at the mark. */
	private static Vec3 bladePoint(LivingEntity caster, Vec3 toward) {
		Vec3 at = caster.position().add(0, 1.3, 0);
		Vec3 way = horizontal(toward.subtract(at));
		return way.lengthSqr() < 1e-6 ? at : at.add(way.normalize().scale(0.8));
	}

	// ---------------- the moves ----------------

	/** Getsuga Tensho: one crescent loosed at the clip's hit beat. */
	private static boolean getsuga(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_getsuga");
		int release = clip.hit();
		// Until release an NPC keeps turning toward its target, with the facing held for the rest
		// of the clip.
		if (t <= release) reaim(caster, run, clip.duration() - t);
		// the aim is taken at the release beat and frozen for the flight
		if (t == release) run.frames.put("w", aim(caster, run, 60.0));
		crescent(level, caster, run, t - release, ZangetsuWaves.get("zangetsu_getsuga", 0),
				14f, 0.9, "w");
		// The run lasts 34 ticks past release so the crescent can finish its flight before the run
		// is dropped.
		return t > release + 34;
	}

	/** Dash: carries the caster along the clip's travel and cleaves at its hit beat. */
	private static boolean dash(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_dash");
		ZangetsuClips.Travel travel = clip.travel().get(0);

		if (t == travel.from()) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.SHUNPO, 1.0f);
		if (t == clip.hit() - 2) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.GETSUGA_CLEAVE, 1.3f);

		double reach = travel.blocks();
		LivingEntity target = living(level, run.targetId);
		// The dash stops 1.6 blocks short of a live target and never goes beyond the clip's
		// travel; a target behind that point gives a reach of 0.
		if (target != null) reach = Math.min(reach,
				Math.max(0, horizontal(target.position().subtract(run.origin)).length() - 1.6));

		if (t >= travel.from() && t <= travel.to()) {
			// The fraction runs from 0 at travel.from to 1 at travel.to; a travel whose from
			// equals to would divide by zero.
			double f = (double) (t - travel.from()) / (travel.to() - travel.from());
			carry(level, caster, run.origin.add(run.ahead().scale(reach * f)));
		}
		if (t == clip.hit()) {
			cleave(level, caster, caster.position(), run.ahead(), 3.8, 75.0, 14f, 1.2, 14);
		}
		return t >= clip.duration();
	}

	/** One sweep: every valid entity in the fan takes the hit. */
	private static boolean cleave(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 forward,
			double range, double halfAngle, float damage, double knock, int stun) {
		boolean any = false;
		Vec3 flat = horizontal(forward).normalize();
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				new AABB(from, from).inflate(range + 1.0, 3.0, range + 1.0), x -> valid(caster, x))) {
			Vec3 to = horizontal(e.position().subtract(from));
			double d = to.length();
			if (d > range + e.getBbWidth() * 0.5) continue;
			// An entity within 0.6 blocks is hit whatever its bearing, since a direction that
			// close to the centre is unstable.
			if (d > 0.6 && Math.toDegrees(Math.acos(
					Math.max(-1.0, Math.min(1.0, to.normalize().dot(flat))))) > halfAngle) continue;
			if (Math.abs(e.getY() - from.y) > 3.0) continue;
			hurt(level, caster, e, damage);
			knock(e, flat, knock, 0.35);
			hitstun(caster, e, stun);
			any = true;
		}
		return any;
	}

	/** Counter stance: holds the guard window, then plays the counter once triggered. */
	private static boolean guard(ServerLevel level, LivingEntity caster, Run run, int t) {
		long now = level.getGameTime();
		if (run.counterAt >= 0) {
			// Counter ticks run from the parry, not from the run's start; every counter tick
			// missed since the last step is replayed.
			int c = (int) (now - run.counterAt);
			for (int k = run.counterLast + 1; k <= c; k++) {
				run.counterLast = k;
				if (counter(level, caster, run, k)) return true;
			}
			return false;
		}
		// refresh the movement lock every 10 ticks while the stance holds
		if (t % 10 == 0) lock(caster, run, 14, "zangetsu_guard");
		if (now >= run.guardUntil) {
			KendoCaster.playClip(caster, "zangetsu_guard_release",
					ZangetsuClips.get("zangetsu_guard_release").duration());
			facing(caster, run.yaw, 0);
			return true;
		}
		return false;
	}

	/** The counter phase of Guard, counted from the parry. */
	private static boolean counter(ServerLevel level, LivingEntity caster, Run run, int c) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_counter");
		int flash = clip.fx("flash");
		LivingEntity target = living(level, run.targetId);
		Vec3 away = run.ahead().scale(-1);

		if (c > 0 && c < flash) {
			// drift backward along the clip's travel until the flash
			ZangetsuClips.Travel back = clip.travel().get(0);
			double u = Math.clamp((double) (c - back.from()) / (back.to() - back.from()), 0, 1);
			carry(level, caster, run.counterFrom.add(away.scale(Math.abs(back.blocks()) * u))
					.add(0, clip.liftAt(c), 0));
		}

		int[] slashes = clip.beats("slashes");
		for (int s : slashes) {
			if (c == s - 3) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.COUNTER_SLASH, 1.1f);
		}
		// each slash launches an aimed blade at the mark, arriving at the next hit beat
		int[] hits = clip.hits();
		for (int i = 0; i < slashes.length; i++) {
			if (c != slashes[i]) continue;
			Vec3 to = target != null ? chest(target) : run.aimPoint;
			// Each slash's blade reaches its target at the next hit beat; the last slash, with no
			// later hit, arrives 4 ticks after it.
			int arrive = i + 1 < hits.length ? hits[i + 1] : slashes[i] + 4;
			run.aimed.add(new Aimed("c" + i, bladePoint(caster, to), to, slashes[i], arrive,
					i == slashes.length - 1 ? 10f : 7f, 1.1));
		}
		flyAimed(level, caster, run, c);

		if (c == flash) {
			Vec3 at = target != null ? target.position() : run.counterFrom.add(run.ahead().scale(1.6));
			Vec3 from = horizontal(caster.position().subtract(at));
			// stand on the caster's side of the mark; if that spot is blocked,
			// go back to where the counter started
			Vec3 stand = at.add(from.lengthSqr() < 1e-6 ? away.scale(1.6) : from.normalize().scale(1.6));
			float face = yawTo(stand, at, run.yaw);
			// If the stand spot is blocked, the caster is moved back to where the counter started.
			if (!place(level, caster, stand, face)) carry(level, caster, run.counterFrom);
			run.yaw = face;
			facing(caster, face, clip.duration() - flash);
		}
		if (c >= clip.duration()) {
			facing(caster, run.yaw, 0);
			return true;
		}
		return false;
	}

	/**
	 * Parry: during the guard window, cancel a hit that has an attacker or a
	 * direct source and start the counter. Hits before the counter's flash are
	 * cancelled too.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// A hit absorbed by the bankai release skips parry handling entirely.
		if (ZangetsuBankaiServer.absorbNpcHit(event)) return;
		if (RUNS.isEmpty() || event == null || !(event.getEntity() instanceof LivingEntity player)
				|| !(player.level() instanceof ServerLevel level)) return;
		DamageSource source = event.getSource();
		Entity attacker = source.getEntity();
		Entity direct = source.getDirectEntity();
		// Damage with no attacker and no direct entity, such as a fall or fire, is never parried.
		if (attacker == null && direct == null) return;
		for (Run run : RUNS) {
			if (run.move != GUARD || run.cut || !run.caster.equals(player.getUUID())) continue;
			// A guarding NPC that can no longer act does not parry.
			if (run.npc && !live(player)) return;
			long now = level.getGameTime();
			if (run.counterAt >= 0) {
				// Once the counter has started, hits are cancelled only until its flash beat;
				// after that the caster takes damage again.
				if (now - run.counterAt < ZangetsuClips.get("zangetsu_counter").fx("flash")) {
					event.setCanceled(true);
				}
				return;
			}
			if (now >= run.guardUntil) return;
			event.setCanceled(true);
			ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_counter");
			run.counterAt = now;
			// counterLast starts at 0, so the next guard tick resumes the counter from beat 1.
			run.counterLast = 0;
			run.counterFrom = player.position();
			LivingEntity on = attacker instanceof LivingEntity l && l != player ? l : null;
			// only an attacker the caster may hit is held in hard CC
			boolean stun = on != null && KendoCaster.mayHit(player, on);
			// an NPC that cannot hold its attacker counters its own target instead
			if (run.npc && !stun) on = npcTarget(player, 24.0);
			run.targetId = on == null ? null : on.getUUID();
			if (on != null) {
				run.yaw = yawTo(player.position(), on.position(), player.getYRot());
				if (stun) {
					CombatControlService.apply(player, on, CombatControlRequest
							.hardCc(clip.fx("flash") + 4).source("zangetsu").build());
					// The hold ends 4 ticks after the flash, the same length as the hard CC
					// applied above.
					run.heldUntil = now + clip.fx("flash") + 4;
				}
			}
			run.origin = player.position();
			run.aimPoint = on != null ? chest(on)
					: player.position().add(run.ahead().scale(6.0)).add(0, 1.0, 0);
			// The busy window stretches from the parry to the end of the counter clip, so busy()
			// stays true through the counter.
			run.busyTicks = (int) (now - run.startTick) + clip.duration();
			ZangetsuSounds.play(level, player, player.position(), ZangetsuSounds.PARRY, 1.0f);
			sendTarget(player, "zangetsu_counter", on, run.aimPoint);
			KendoCaster.playClip(player, "zangetsu_counter", clip.duration());
			facing(player, run.yaw, clip.duration());
			lock(player, run, clip.duration() + (run.npc ? 0 : 2), "zangetsu");
			// A projectile that is parried is discarded so it cannot hit again.
			if (direct instanceof Projectile projectile) projectile.discard();
			return;
		}
	}

	/** Kuroi Getsuga: one stronger crescent. */
	private static boolean kuroi(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_kuroi_getsuga");
		int release = clip.hit();
		if (t <= release) reaim(caster, run, clip.duration() - t);
		if (t == release) run.frames.put("w", aim(caster, run, 60.0));
		crescent(level, caster, run, t - release, ZangetsuWaves.get("zangetsu_kuroi_getsuga", 0),
				22f, 1.2, "w");
		// This run lasts 30 ticks past release, four fewer than Getsuga's.
		return t > release + 30;
	}

	/** Barrage: a leap along the clip's lift, one aimed blade per cut beat, and
	 *  a burn where each blade lands near the ground. */
	private static boolean barrage(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_barrage");
		int land = clip.fx("land");
		if (t >= clip.fx("leap") && t <= land) {
			carry(level, caster, new Vec3(run.origin.x, run.origin.y + clip.liftAt(t), run.origin.z));
		}
		LivingEntity target = living(level, run.targetId);
		int[] cuts = clip.beats("cuts");
		int[] hits = clip.hits();
		for (int i = 0; i < cuts.length; i++) {
			if (t == cuts[i] - 2) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.BLITZ_SLASH, 1.0f);
			if (t != cuts[i]) continue;
			Vec3 to = target != null ? chest(target) : run.aimPoint;
			run.aimed.add(new Aimed("b" + i, bladePoint(caster, to), to, cuts[i],
					i < hits.length ? hits[i] : cuts[i] + 4, 6f, 0.9));
		}
		flyAimed(level, caster, run, t);
		// a blade landing within two blocks of the ground burns whoever stands there
		for (Aimed a : run.aimed) {
			if (t != a.arrive()) continue;
			Vec3 at = a.to();
			// A blade is counted as landing only if its end point is no more than 2 blocks above
			// the ground found within six blocks below it; a miss reads as 6 blocks down and is
			// skipped.
			if (at.y - groundBelow(level, at) > 2.0) continue;
			for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
					new AABB(at, at).inflate(1.8, 1.5, 1.8), x -> valid(caster, x))) {
				String key = "burn" + a.tag() + e.getUUID();
				if (run.struck.contains(key)) continue;
				if (horizontal(e.position().subtract(at)).length() > 1.4 + e.getBbWidth() * 0.5) continue;
				run.struck.add(key);
				hurt(level, caster, e, 3f);
			}
		}
		if (t >= clip.duration()) {
			facing(caster, run.yaw, 0);
			return true;
		}
		return false;
	}

	/**
	 * Blitz: blinks around the mark on the clip's ring, cutting at each hit
	 * beat and knocking the mark back on the last. Ends at once if the mark is
	 * lost.
	 */
	private static boolean blitz(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_blitz");
		LivingEntity target = mark(level, caster, run);
		// Without a valid mark the clip is stopped with an empty clip name and the run ends at
		// once.
		if (target == null) { KendoCaster.playClip(caster, "", 0); return true; }
		List<ZangetsuClips.Blink> blinks = clip.blinks();

		if (t == clip.fx("vanish") - 1) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.SHUNPO, 0.9f);
		ZangetsuClips.Blink now = null;
		for (ZangetsuClips.Blink b : blinks) {
			if (t == b.at() - 1) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.SHUNPO, 0.8f);
			if (b.at() <= t) now = b;
		}
		// stand around the mark at the latest blink's angle, easing in by its lunge
		if (now != null && t <= blinks.get(blinks.size() - 1).at() + 4) {
			double y = Math.toRadians(run.yaw);
			// A Minecraft yaw gives forward as (-sin, 0, cos) and right as (-z, 0, x); a blink
			// angle of 0 stands the caster on the mark's near side.
			Vec3 fwd = new Vec3(-Math.sin(y), 0, Math.cos(y));
			Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
			double a = Math.toRadians(now.angle());
			Vec3 out = right.scale(Math.sin(a)).add(fwd.scale(-Math.cos(a)));
			// The lunge eases in over 1.4 ticks: u=0.5 gives e=0.75 of the lunge.
			double u = Math.min(1.0, (t - now.at()) / 1.4);
			double e = 1 - (1 - u) * (1 - u);
			// the last blink sinks back to the ground over four ticks
			boolean last = now == blinks.get(blinks.size() - 1);
			double up = last ? now.up() * (1 - Math.min(1.0, (t - now.at()) / 4.0)) : now.up();
			Vec3 at = target.position()
					.add(out.scale(now.ring() - now.lunge() * e))
					.add(0, up, 0);
			place(level, caster, at, yawTo(at, target.position(), run.yaw));
		}

		int[] hits = clip.hits();
		double cut = clip.damage("cut", 2.5), finish = clip.damage("finish", 12);
		for (int i = 0; i < hits.length; i++) {
			boolean fin = i == hits.length - 1;
			if (t == hits[i] - 2) ZangetsuSounds.play(level, caster, target.position(), ZangetsuSounds.BLITZ_SLASH, fin ? 1.2f : 0.9f);
			if (t == hits[i]) {
				hurt(level, caster, target, (float) (fin ? finish : cut));
				hitstun(caster, target, fin ? 16 : 10);
				if (fin) {
					ZangetsuSounds.play(level, caster, target.position(), ZangetsuSounds.IMPACT, 1.2f);
					knock(target, horizontal(target.position().subtract(caster.position())), 1.4, 0.45);
				}
			}
		}
		return t >= clip.duration();
	}

	/** Getsuga Blast: a slam ahead of the caster, the crescent, and a wake from its tips. */
	private static boolean blast(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_getsuga_blast");
		int slam = clip.fx("slam");
		if (t == slam - 2) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.GETSUGA_BLAST, 1.5f);
		// NPCs keep re-aiming until the slam
		if (t <= slam) reaim(caster, run, clip.duration() - t);

		if (t == slam) {
			// The aim frame is taken again at the slam, so the wave and the wake start from where
			// the caster actually stands.
			run.reframe(caster);
			run.frames.put("w", frame(run.origin, run.yaw, 0));
			Vec3 at = run.origin.add(run.ahead().scale(2.2));
			for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
					new AABB(at, at).inflate(3.2, 2.0, 3.2), x -> valid(caster, x))) {
				if (horizontal(e.position().subtract(at)).length() > 3.0 + e.getBbWidth() * 0.5) continue;
				run.struck.add("slam" + e.getUUID());
				hurt(level, caster, e, 8f);
				knock(e, horizontal(e.position().subtract(caster.position())), 0.6, 0.55);
				hitstun(caster, e, 10);
			}
		}
		int age = t - slam;
		crescent(level, caster, run, age, BLAST_WAVE, 24f, 1.5, "w");

		// The wake: two rows trail back from the crescent's tips at WAKE_ANGLE,
		// up to WAKE_LEN blocks long. Anyone the crescent already hit is skipped.
		if (age > 0 && age <= BLAST_WAVE.fly() * 20) {
			Vec3 fwd = run.ahead();
			Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
			// The tip sits in front of the origin by the crescent's offset plus the distance it
			// has flown: at the start it is 37.55 clip units × PX ≈ 2.2 blocks ahead.
			double front = (-BLAST_WAVE.centre()[2] + BLAST_WAVE.along(age / 20.0)) * PX;
			Vec3 tip = run.origin.add(fwd.scale(front));
			double a = Math.toRadians(WAKE_ANGLE);
			for (int side = -1; side <= 1; side += 2) {
				Vec3 back = fwd.scale(-Math.cos(a)).add(right.scale(side * Math.sin(a)));
				Vec3 flank = tip.add(right.scale(side * BLAST_WAVE.radius() * PX * 0.5));
				// The wake can never be longer than the distance the tips have travelled, so it
				// never reaches back past the origin.
				double len = Math.min(WAKE_LEN, front);
				Vec3 end = flank.add(back.scale(len));
				AABB box = new AABB(flank, end).inflate(2.0, WAKE_HEIGHT, 2.0);
				for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
					String key = "wake" + e.getUUID();
					// Skipping anyone keyed under "w" stops an entity from taking both the
					// crescent and the wake.
					if (run.struck.contains(key) || run.struck.contains("w" + e.getUUID())) continue;
					// only entities within the wake's height band around the origin
					if (e.getY() - run.origin.y > WAKE_HEIGHT) continue;
					if (e.getY() + e.getBbHeight() < run.origin.y - 1.0) continue;
					Vec3 flat = new Vec3(e.getX(), flank.y, e.getZ());
					if (segmentDistance(flat, flank, end) > 1.4 + e.getBbWidth() * 0.5) continue;
					run.struck.add(key);
					hurtFrom(level, caster, e, 10f, e.position().subtract(right.scale(side)));
					knock(e, right.scale(side).add(fwd.scale(0.4)), 1.1, 0.45);
					hitstun(caster, e, 10);
				}
			}
		}
		if (t == clip.duration() && !run.cut) facing(caster, run.yaw, 0);
		// The run stays alive until both the clip has ended and the crescent's flight plus two
		// ticks has passed.
		return t > Math.max(clip.duration(), slam + BLAST_WAVE.fly() * 20 + 2);
	}

	/** Point Blank: lunge to the mark, hold it, thrust, erupt beneath it, then throw it. */
	private static boolean pointblank(ServerLevel level, LivingEntity caster, Run run, int t) {
		ZangetsuClips.Clip clip = ZangetsuClips.get("zangetsu_pointblank");
		ZangetsuClips.Travel travel = clip.travel().get(0);
		LivingEntity target = mark(level, caster, run);
		// A mark more than 12 blocks away is dropped, and the move falls back to its no-target
		// branch.
		if (target != null && target.distanceTo(caster) > 12.0) target = null;

		int grab = clip.fx("grab"), drive = clip.fx("drive");
		int erupt = clip.fx("erupt"), rip = clip.fx("rip");

		if (t == travel.from()) ZangetsuSounds.play(level, caster, caster.position(), ZangetsuSounds.SHUNPO, 1.0f);

		if (target != null) {
			// The approach is fixed at the start of travel, or the first time a mark appears, and
			// is not re-aimed in mid-lunge.
			if (t <= travel.from() || run.aimPoint == null) {
				Vec3 to = horizontal(target.position().subtract(caster.position()));
				double dist = to.length();
				Vec3 way = dist > 1e-4 ? to.scale(1 / dist) : run.ahead();
				run.yaw = (float) Math.toDegrees(Math.atan2(-way.x, way.z));
				run.aimPoint = target.position();
				// spread the approach over the travel, stopping 1.1 blocks short of the mark
				run.lungeStep = way.scale(Math.max(0, dist - 1.1) / (travel.to() - travel.from()
						+ (run.npc ? 1.0 : 1.8)));
			}
			if (t <= grab) facing(caster, run.yaw, rip + 4 - t);
			if (t >= travel.from() && t <= travel.to()) {
				lunge(level, caster, run.lungeStep);
			} else if (t == travel.to() + 1) {
				// stop the lunge
				lunge(level, caster, Vec3.ZERO);
			}
			// hold the mark at the aim point between grab and rip
			if (t >= grab && t < rip) {
				Vec3 hold = run.aimPoint;
				// a wall stops the held mark from being moved
				Vec3 shift = new Vec3(hold.x - target.getX(), 0.0, hold.z - target.getZ());
				// A shift under 0.05 blocks (0.0025 squared) is ignored so the held mark does not
				// jitter.
				if (shift.lengthSqr() > 0.0025
						&& level.noCollision(target, target.getBoundingBox().move(shift))) {
					target.teleportTo(hold.x, target.getY(), hold.z);
				}
				target.setDeltaMovement(Vec3.ZERO);
				target.hurtMarked = true;
				// re-apply hitstun every 8 ticks of the hold
				if ((t - grab) % 8 == 0) hitstun(caster, target, 10);
				// heldUntil runs 10 ticks past the last tick of the hold, so an interrupt can
				// clear the hit reaction.
				run.heldUntil = level.getGameTime() + 10;
			}
		} else {
			if (t >= travel.from() && t <= travel.to()) {
				lunge(level, caster, run.ahead().scale(travel.blocks() / (travel.to() - travel.from() + 1)));
			} else if (t == travel.to() + 1) {
				lunge(level, caster, Vec3.ZERO);
			}
		}

		Vec3 point = target != null ? target.position() : caster.position().add(run.ahead().scale(1.1));
		if (t == drive) {
			// with no mark the thrust cleaves a narrow fan instead
			if (target != null) {
				hurt(level, caster, target, 10f);
				hitstun(caster, target, 10);
			} else {
				cleave(level, caster, caster.position(), run.ahead(), 2.4, 30.0, 10f, 0.0, 8);
			}
		}
		if (t == erupt) {
			// a column three blocks out and eleven high around the point; the
			// held mark always takes it, anyone else must stand close enough
			AABB box = new AABB(point, point).inflate(3.0, 0, 3.0)
					.expandTowards(0, 11, 0).move(0, -1, 0);
			for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
				boolean held = target != null && e == target;
				if (!held && horizontal(e.position().subtract(point)).length() > 2.6 + e.getBbWidth() * 0.5) continue;
				hurtFrom(level, caster, e, held ? 24f : 12f, point);
				if (!held) knock(e, horizontal(e.position().subtract(point)), 0.9, 0.8);
				hitstun(caster, e, held ? 18 : 12);
			}
		}
		if (t == rip) {
			if (target != null) knock(target, run.ahead(), 1.3, 0.5);
			facing(caster, run.yaw, 0);
		}
		return t >= clip.duration();
	}

	// ---------------- helpers ----------------

	private static Vec3 horizontal(Vec3 v) {
		return new Vec3(v.x, 0, v.z);
	}

	private static Vec3 chest(LivingEntity e) {
		return e == null ? null : e.position().add(0, e.getBbHeight() * 0.55, 0);
	}

	private static float yawTo(Vec3 from, Vec3 to, float fallback) {
		Vec3 d = horizontal(to.subtract(from));
		return d.lengthSqr() < 1e-6 ? fallback : (float) Math.toDegrees(Math.atan2(-d.x, d.z));
	}

	private static Vec3 lookPoint(LivingEntity caster, double range) {
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 end = eye.add(caster.getLookAngle().scale(range));
		BlockHitResult hit = caster.level().clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	private static double dotOf(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] crossOf(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static double[] unit(double[] v) {
		double l = Math.sqrt(dotOf(v, v));
		// A zero-length vector maps to +Y so that later divisions never see NaN.
		return l < 1e-9 ? new double[]{0, 1, 0} : new double[]{v[0] / l, v[1] / l, v[2] / l};
	}

	private static double[] reject(double[] v, double[] n) {
		double d = dotOf(v, n);
		double[] r = {v[0] - n[0] * d, v[1] - n[1] * d, v[2] - n[2] * d};
		return dotOf(r, r) < 1e-8 ? new double[]{0, 1, 0} : r;
	}

	/** Distance from a point to a segment. */
	private static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		double len2 = ab.lengthSqr();
		double u = len2 < 1e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / len2));
		return p.distanceTo(a.add(ab.scale(u)));
	}

	/** Y of the ground up to six blocks under a point. */
	private static double groundBelow(ServerLevel level, Vec3 p) {
		BlockHitResult hit = level.clip(new ClipContext(p.add(0, 0.5, 0), p.add(0, -6.0, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				CollisionContext.empty()));
		return hit.getType() == HitResult.Type.MISS ? p.y - 6.0 : hit.getLocation().y;
	}

	private static void hurt(ServerLevel level, LivingEntity caster, LivingEntity target, float amount) {
		// mayHit is checked here as well, so every damage path respects it even if an entity was
		// picked before its status changed.
		if (!KendoCaster.mayHit(caster, target)) return;
		// Invulnerability frames are reset so several hits in one tick or in quick succession all
		// land.
		target.invulnerableTime = 0;
		DamageSource source = KendoCaster.damageSource(caster);
		float dealt = amount * damageScale(caster);
		AbilityHurtSound.muted(() -> target.hurtServer(level, source, dealt));
	}

	/** An NPC's ability damage scale; players pass unchanged. */
	private static float damageScale(LivingEntity caster) {
		return caster instanceof KendoCaster.Npc kn && !(caster instanceof ServerPlayer)
				? kn.abilityDamageScale() : 1f;
	}

	private static void hurtFrom(ServerLevel level, LivingEntity caster, LivingEntity target, float amount, Vec3 at) {
		if (!KendoCaster.mayHit(caster, target)) return;
		Holder.Reference<DamageType> type = level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.MOB_PROJECTILE);
		target.invulnerableTime = 0;
		float dealt = amount * damageScale(caster);
		AbilityHurtSound.muted(() -> target.hurtServer(level, new DamageSource(type, null, caster, at), dealt));
	}

	private static void knock(LivingEntity e, Vec3 way, double horizontal, double up) {
		if (horizontal <= 0 && up <= 0) return;
		Vec3 flat = horizontal(way);
		flat = flat.lengthSqr() < 1e-6 ? Vec3.ZERO : flat.normalize();
		e.setDeltaMovement(e.getDeltaMovement().add(flat.scale(horizontal)).add(0, up, 0));
		e.hurtMarked = true;
	}

	private static void hitstun(LivingEntity caster, LivingEntity target, int ticks) {
		if (target == null || !target.isAlive() || ticks <= 0 || !KendoCaster.mayHit(caster, target)) return;
		CombatControlService.apply(caster, target, CombatControlRequest.hitstun(ticks).source("zangetsu").build());
	}

	private static void carry(ServerLevel level, LivingEntity caster, Vec3 to) {
		AABB box = caster.getBoundingBox().move(to.subtract(caster.position()));
		// A blocked destination cancels the whole step; the caster is not moved partway.
		if (!level.noCollision(caster, box)) return;
		if (caster instanceof ServerPlayer) {
			// Pitch and yaw are relative with 0 offset, so a player's view is not turned by the
			// carry.
			caster.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
		} else {
			caster.setPos(to.x, to.y, to.z);
		}
		caster.setDeltaMovement(Vec3.ZERO);
		caster.resetFallDistance();
		caster.hurtMarked = true;
	}

	/**
	 * Per-tick travel for an approach. Players get the step as velocity; NPCs
	 * are moved directly by the collision-checked step from
	 * {@link RootMotionMover}.
	 */
	private static void lunge(ServerLevel level, LivingEntity caster, Vec3 step) {
		if (!(caster instanceof ServerPlayer)) {
			Vec3 flat = horizontal(step);
			if (flat.lengthSqr() > 1.0e-8) {
				Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), flat,
						caster.onGround() ? 0.6 : 0.0);
				if (safe.lengthSqr() > 1.0e-10) caster.setPos(caster.position().add(safe));
			}
			// Upward velocity is removed but falling is kept, so a lunge never lifts the caster.
			caster.setDeltaMovement(0, Math.min(caster.getDeltaMovement().y, 0.0), 0);
			caster.resetFallDistance();
			caster.hurtMarked = true;
			return;
		}
		Vec3 v = caster.getDeltaMovement();
		caster.setDeltaMovement(step.x, Math.min(v.y, 0.0), step.z);
		caster.hurtMarked = true;
		caster.resetFallDistance();
	}

	private static void facing(LivingEntity caster, float yaw, int ticks) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new ZangetsuFacingPayload(caster.getId(), yaw, Math.max(0, ticks)));
		// NPCs also hold the facing on the server
		if (caster instanceof KendoCaster.Npc kn && !(caster instanceof ServerPlayer)) {
			kn.holdKendoFacing(yaw, Math.max(0, ticks));
		}
	}

	/** Teleport to a point with the given yaw, if the spot is free. */
	private static boolean place(ServerLevel level, LivingEntity caster, Vec3 to, float yaw) {
		net.minecraft.world.phys.AABB box = caster.getBoundingBox().move(to.subtract(caster.position()));
		if (!level.noCollision(caster, box)) return false;
		caster.teleportTo(level, to.x, to.y, to.z, java.util.Set.of(), yaw, caster.getXRot(), false);
		caster.setYHeadRot(yaw);
		caster.setYBodyRot(yaw);
		caster.setDeltaMovement(Vec3.ZERO);
		caster.resetFallDistance();
		caster.hurtMarked = true;
		return true;
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		return id != null && level.getEntity(id) instanceof LivingEntity e && e.isAlive() ? e : null;
	}

	private static LivingEntity mark(ServerLevel level, LivingEntity caster, Run run) {
		LivingEntity target = living(level, run.targetId);
		return target != null && KendoCaster.mayHit(caster, target) ? target : null;
	}

	private static boolean valid(LivingEntity caster, LivingEntity e) {
		if (e == null || e == caster || !e.isAlive() || e.isSpectator()) return false;
		if (e instanceof ArmorStand stand && stand.isMarker()) return false;
		// Creative-mode players are never valid targets; spectators and marker armor stands are
		// also excluded.
		if (!KendoCaster.mayHit(caster, e)) return false;
		return !(e instanceof ServerPlayer other) || !other.isCreative();
	}

	private static LivingEntity pickTarget(ServerPlayer caster, double range) {
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 look = caster.getLookAngle().normalize();
		Vec3 end = eye.add(look.scale(range));
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				new AABB(eye, end).inflate(3.0), x -> valid(caster, x))) {
			Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
			Vec3 to = c.subtract(eye);
			double along = to.dot(look);
			if (along < 0.5 || along > range) continue;
			double miss = c.distanceTo(eye.add(look.scale(along)));
			// The allowed miss grows by 0.06 blocks per block of distance, so far targets get a
			// wider aim cone.
			if (miss > Math.max(1.6, e.getBbWidth() * 0.5 + 1.2) + along * 0.06) continue;
			if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS) continue;
			// The score favours nearer targets and punishes off-axis ones quadratically: a miss of
			// 1 block adds as much as 2 blocks of distance.
			double score = along + miss * miss * 2.0;
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	private static LivingEntity pickInCone(ServerPlayer caster, double range, double halfAngle) {
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 look = caster.getLookAngle().normalize();
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(range + 1.0), x -> valid(caster, x))) {
			Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
			Vec3 to = c.subtract(eye);
			double d = to.length();
			if (d > range + e.getBbWidth() * 0.5 || d < 1e-4) continue;
			double angle = Math.toDegrees(Math.acos(
					Math.max(-1.0, Math.min(1.0, to.scale(1 / d).dot(look)))));
			if (angle > halfAngle) continue;
			if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS) continue;
			// The score is distance scaled by angle: a target on the cone's edge counts as twice
			// as far.
			double score = d * (1 + angle / halfAngle);
			if (score < bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	public static void onMeleeHit(ServerPlayer player, LivingEntity target) {
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player == null || message == null || message.isEmpty()) return;
		player.sendSystemMessage(Component.literal(message), true);
	}
}
