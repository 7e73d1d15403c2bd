/*
 * Runs Hyorinmaru's ten timed sword moves on the server for players and NPCs. A cast first passes
 * the gates for its caster kind: for players `tryUse` with its Reiryoku charge, for NPCs `useNpc`
 * with its reach checks. `start` then records it as a `Run` in the shared `RUNS` list, starts the
 * animation clip and cues nearby clients. `onServerTick` finds each run's caster again, computes
 * elapsed ticks and calls that move's method, which acts only on its own scripted ticks. Freezes
 * that NPC casters apply are kept in `HOLDS` so ending a cast can release them early. Melee hits
 * build per-target frost stacks in `FROST` that freeze on the fifth ring and thaw when not
 * refreshed.
 */
package net.mcreator.bleachcraft.ability.hyorinmaru;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.client.vfx.HyorinMovesMotion;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.network.HyorinMovePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Server side of Hyorinmaru's Shikai and Bankai moves. Each cast becomes a {@link Run} that is
 * ticked on the server, and observers are cued through {@link HyorinMovePayload}.
 */
public final class HyorinmaruMovesServer {
	private HyorinmaruMovesServer() {}

	private static final String SOURCE = "hyorinmaru";
	/**
	 * Cast ids count up from 1. Passive melee freezes record their holds under cast id 0, so
	 * `end()`, which releases holds by cast id, does not touch them.
	 */
	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);

	/**
	 * Animation clip names, indexed by the move constants below; passed to `KendoCaster.playClip`
	 * and used in the failure log.
	 */
	private static final String[] CLIPS = {
			"hyorin_dragon", "hyorin_shihai", "hyorin_ryusenka_dash_slash", "hyorin_hyoheki",
			"hyorin_koori_no_ha_dash_slash", "hyorin_tenso_jurin", "hyorin_shinku", "hyorin_hyakkaso",
			"hyorin_jujika", "hyorin_zanhyo"
	};
	/**
	 * Move indexes into every per-move array. The five Bankai moves are 5..9, so `move >=
	 * TENSO_JURIN` is the Bankai test used in `useNpc` and `busy`.
	 */
	private static final int DRAGON = 0, SHIHAI = 1, RYUSENKA = 2, HYOHEKI = 3, KOORI_NO_HA = 4, TENSO_JURIN = 5, SHINKU = 6, HYAKKASO = 7, JUJIKA = 8, ZANHYO = 9;
	/**
	 * Clip length per move. While `now - startTick` is below this and the run is neither loose nor
	 * ended, `inHand` reports that the move still holds its caster.
	 */
	private static final int[] CLIP_TICKS = {46, 20, 20, 20, 21, 32, 82, 32, 22, 10};
	/**
	 * Total life of each run in ticks. `onServerTick` still ticks a run at t equal to this value
	 * and drops it on the next tick, so Dragon is last ticked at t = 120.
	 */
	private static final int[] RUN_TICKS = {120, 50, 36, 92, 44, 205, 132, 140, 92, 52};

	/** Server cooldowns in ticks. */
	public static final int CD_DRAGON = 240, CD_SHIHAI = 280, CD_RYUSENKA = 200, CD_HYOHEKI = 320,
			CD_KOORI_NO_HA = 280, CD_TENSO = 900, CD_SHINKU = 600, CD_HYAKKASO = 900,
			CD_JUJIKA = 700, CD_ZANHYO = 600;

	/** Reiryoku per cast, by move. */
	private static final double[] COSTS = {16, 18, 14, 16, 12, 30, 26, 34, 30, 20};

	/**
	 * One pixel as a fraction of a block. All local move geometry is in pixels, so 16 local units
	 * equal 1 block.
	 */
	private static final double PX = 1.0 / 16.0;
	/** How long a freeze holds a struck body, in ticks. */
	private static final int HOLD = 60;

	/**
	 * Every live cast in every dimension. `end()` removes from it, so loops that may end a run
	 * iterate over a copy.
	 */
	private static final List<Run> RUNS = new ArrayList<>();
	/** Passive melee frost per target, then per caster: {stacks, last hit tick}. */
	private static final Map<UUID, Map<UUID, int[]>> FROST = new HashMap<>();
	/**
	 * A passive frost stack not refreshed within this many ticks is dropped by `thawPassive`.
	 */
	private static final int FROST_LAST = 120;
	/**
	 * Melee hit count at which passive frost turns into a freeze.
	 */
	private static final int PASSIVE_RINGS = 5;
	/** Ticks into a clip before an interrupted cast is loosened instead of cancelled. */
	private static final int[] LOOSE = {29, 7, 7, 11, 8, 9, CLIP_TICKS[6],
			(int) HyorinMovesMotion.HYAKKASO_HOLE[0] + 1, 12, 4};
	/**
	 * Reach in blocks for NPC casts, per move. `npcTarget` measures it from the NPC's eye to the
	 * nearest point of the target's box, and `lookPoint` uses it as the ray length.
	 */
	private static final double[] NPC_REACH = {28.0, 26.0, 9.0, 24.0, 29.0, 24.0, 24.0, 30.0, 24.0, 24.0};
	/**
	 * Timed freezes put on targets by NPC casters only, because `held` ignores players. An entry
	 * leaves when its time runs out or when `releaseHolds` frees it.
	 */
	private static final List<Hold> HOLDS = new ArrayList<>();
	/**
	 * Ray length for picking the Dragon's landing point, both at cast time and again when the
	 * dragon is shot.
	 */
	private static final double DRAGON_RANGE = 28.0;
	/**
	 * Melee slash definition whose sound and hit ticks time Ryusenka's swing sound.
	 */
	private static final String RYUSENKA_SLASH = "katana_slash_diag_l2r";

	/**
	 * One cast in flight. It keeps the caster as a UUID so it can be looked up afresh each tick,
	 * with origin and yaw frozen at cast time; `world` and `local` anchor all of the move's
	 * geometry to that frame even if the caster moves.
	 */
	private static final class Run {
		final UUID caster;
		final ResourceKey<Level> dimension;
		final int castId;
		final int move;
		final long startTick;
		final Vec3 origin;
		final float yaw;
		/**
		 * Not final because Dragon re-aims at tick 28 and replaces the target.
		 */
		UUID targetId;
		/**
		 * Network entity id sent to clients, or -1 when there is no target.
		 */
		int targetEntityId;
		Vec3 point;
		/**
		 * Set by the strike code. Ryusenka and Jujika read `hit` for their follow-up damage, and
		 * Dragon reads it for its shatter sound.
		 */
		boolean hit, missed;
		boolean broken;
		int hitTick = -1;
		/** Bodies this cast has already struck. */
		final Set<UUID> struck = new HashSet<>();
		/** Per-target counters; slot 0 is Shinkū's continuous beam contact in ticks. */
		final Map<UUID, int[]> contact = new HashMap<>();
		/**
		 * True for any caster that is not a `ServerPlayer`. It decides how `onServerTick` finds
		 * the caster again and whether `root` remembers its lock for early release.
		 */
		final boolean npc;
		/** The caster has his movement back; the move's effects keep running. */
		boolean loose;
		/**
		 * Set by `end()`. A run that ends during a tick is still in that tick's copied list, and
		 * this flag makes the loop skip it.
		 */
		boolean ended;
		/** Until when this run holds a non-player caster in place, or 0. */
		long rootUntil;
		/** Where an NPC caster currently faces during Shinkū. */
		float lookYaw, lookPitch;

		/**
		 * Captures start tick, origin and yaw once. The cast id comes from the shared counter, and
		 * a null target leaves both target fields empty.
		 */
		Run(LivingEntity caster, int move, LivingEntity target, Vec3 point, float yaw) {
			this.caster = caster.getUUID();
			this.dimension = caster.level().dimension();
			this.castId = CAST_IDS.getAndIncrement();
			this.move = move;
			this.startTick = caster.level().getGameTime();
			this.origin = caster.position();
			this.yaw = yaw;
			this.lookYaw = yaw;
			this.lookPitch = caster.getXRot();
			this.npc = !(caster instanceof ServerPlayer);
			this.targetId = target == null ? null : target.getUUID();
			this.targetEntityId = target == null ? -1 : target.getId();
			this.point = point;
		}

		/**
		 * World position of a local point given in pixels (1/16 block) relative to the cast origin
		 * and yaw; negative z is forward.
		 */
		Vec3 world(double x, double y, double z) {
			// Rotates by yaw and scales pixels to blocks. At yaw 0, s=0 and c=1, so local (0, 0,
			// -16) maps to origin.z + 1, one block along +z, which matches `ahead()` = (0, 0, 1).
			double r = Math.toRadians(yaw), s = Math.sin(r), c = Math.cos(r);
			return new Vec3(origin.x + (-c * x + s * z) * PX, origin.y + y * PX, origin.z + (-s * x - c * z) * PX);
		}

		/** Inverse of {@link #world}: local pixel coordinates of a world position. */
		double[] local(Vec3 w) {
			double r = Math.toRadians(yaw), s = Math.sin(r), c = Math.cos(r);
			double dx = (w.x - origin.x) / PX, dz = (w.z - origin.z) / PX;
			// Reverses `world`. At yaw 0 a point one block along +z gives dx=0 and dz=16, so the
			// result is local z = -16, one block forward.
			return new double[] { -c * dx - s * dz, (w.y - origin.y) / PX, s * dx - c * dz };
		}

		/** Horizontal forward direction at cast. */
		Vec3 ahead() {
			double r = Math.toRadians(yaw);
			// Same yaw convention as `world`: yaw 0 faces +z, and yaw 90 gives (-1, 0, 0).
			return new Vec3(-Math.sin(r), 0, Math.cos(r));
		}
	}

	public static boolean isImplemented(String id) {
		return HyorinmaruSkills.isHyorinmaruAbility(id);
	}

	/**
	 * A base key maps to the Shikai or the Bankai cooldown depending only on whether the player's
	 * Bankai is active. A null player counts as not in Bankai, so base keys give the Shikai value;
	 * the explicit bankai_ keys always give the Bankai value.
	 */
	public static int cooldownTicks(ServerPlayer player, String id) {
		boolean bankai = player != null && HyorinmaruBankaiServer.isActive(player);
		return switch (HyorinmaruSkills.normalize(id)) {
			case "hyorinmaru_c" -> bankai ? CD_TENSO : CD_DRAGON;
			case "hyorinmaru_x" -> bankai ? CD_SHINKU : CD_SHIHAI;
			case "hyorinmaru_z" -> bankai ? CD_HYAKKASO : CD_RYUSENKA;
			case "hyorinmaru_g" -> bankai ? CD_JUJIKA : CD_HYOHEKI;
			case "hyorinmaru_r" -> bankai ? CD_ZANHYO : CD_KOORI_NO_HA;
			case "hyorinmaru_bankai_c" -> CD_TENSO;
			case "hyorinmaru_bankai_x" -> CD_SHINKU;
			case "hyorinmaru_bankai_z" -> CD_HYAKKASO;
			case "hyorinmaru_bankai_g" -> CD_JUJIKA;
			case "hyorinmaru_bankai_r" -> CD_ZANHYO;
			default -> 0;
		};
	}

	/**
	 * With no player, base keys always resolve to the Shikai cooldowns.
	 */
	public static int cooldownTicks(String id) {
		return cooldownTicks(null, id);
	}

	/**
	 * Player cast path. Checks run in this order: may the player cast, which move, is a run still
	 * busy, is there something to aim at, then spend Reiryoku. Rei is charged only once every
	 * earlier check has passed, so a refused cast costs nothing.
	 */
	public static boolean tryUse(ServerPlayer player, int slot1to9, String id) {
		if (!canUse(player)) return false;
		// Bankai moves need the Bankai both active and unlocked. Otherwise the same keys give the
		// Shikai moves.
		boolean bankai = HyorinmaruBankaiServer.isActive(player) && HyorinmaruUtils.hasBankaiUnlocked(player);
		int move = switch (HyorinmaruSkills.normalize(id)) {
			case "hyorinmaru_c" -> bankai ? TENSO_JURIN : DRAGON;
			case "hyorinmaru_x" -> bankai ? SHINKU : SHIHAI;
			case "hyorinmaru_z" -> bankai ? HYAKKASO : RYUSENKA;
			case "hyorinmaru_g" -> bankai ? JUJIKA : HYOHEKI;
			case "hyorinmaru_r" -> bankai ? ZANHYO : KOORI_NO_HA;
			default -> -1;
		};
		// This switch has no bankai_ keys, so players reach Bankai moves only through the base
		// keys while in Bankai.
		if (move < 0) return false;
		if (busy(player)) {
			sendActionBar(player, "Hyorinmaru is already answering.");
			return false;
		}

		LivingEntity target = null;
		Vec3 point = null;
		switch (move) {
			// The Dragon's point is the feet of the first body along the look ray, or where the
			// ray stops. It is only provisional, since `dragon()` fixes the real landing point at
			// tick 28.
			case DRAGON -> point = aim(player.level(), player, DRAGON_RANGE).feet();
			// Ryusenka and Shinku may go ahead without a target. `start` then falls back to a
			// point straight ahead.
			case RYUSENKA -> target = pickTarget(player, 9);
			case SHINKU -> target = pickTarget(player, 24);
			case HYAKKASO, JUJIKA -> {
				// a target, or else the block being looked at
				target = pickTarget(player, move == HYAKKASO ? 30 : 24);
				point = target != null ? target.position() : lookPoint(player, move == HYAKKASO ? 30 : 24);
				if (point == null) {
					sendActionBar(player, "Nothing in sight to cast it on.");
					return false;
				}
			}
			default -> {}
		}

		if (!AbilityUtils.spendRei(player, COSTS[move])) {
			sendActionBar(player, "Hyorinmaru needs " + (int) COSTS[move] + " Reiryoku.");
			return false;
		}
		// Ryusenka and Shinku aim at their target's feet. Without a target the point stays null
		// and later code uses `fallbackPoint`.
		if (point == null && target != null) point = target.position();
		start(player, move, target, point, player.getYRot());
		return true;
	}

	/** Entry point for NPC casts. */
	public static boolean useNpc(LivingEntity caster, String id) {
		return useNpc(caster, id, null);
	}

	/**
	 * NPC cast path. It accepts both base and bankai_ keys, and unlike the player path the base
	 * keys always mean the Shikai moves. Reiryoku is not charged here.
	 */
	public static boolean useNpc(LivingEntity caster, String id, @Nullable LivingEntity target) {
		// Players are refused here because they must go through `tryUse`, and a cast needs a live
		// caster in a server level.
		if (caster == null || caster instanceof ServerPlayer || !caster.isAlive() || !(caster.level() instanceof ServerLevel level)) return false;
		int move = switch (HyorinmaruSkills.normalize(id)) {
			case "hyorinmaru_c" -> DRAGON;
			case "hyorinmaru_x" -> SHIHAI;
			case "hyorinmaru_z" -> RYUSENKA;
			case "hyorinmaru_g" -> HYOHEKI;
			case "hyorinmaru_r" -> KOORI_NO_HA;
			case "hyorinmaru_bankai_c" -> TENSO_JURIN;
			case "hyorinmaru_bankai_x" -> SHINKU;
			case "hyorinmaru_bankai_z" -> HYAKKASO;
			case "hyorinmaru_bankai_g" -> JUJIKA;
			case "hyorinmaru_bankai_r" -> ZANHYO;
			default -> -1;
		};
		if (move < 0) return false;
		// the Bankai moves need the NPC's Bankai to be active
		if (move >= TENSO_JURIN && !HyorinmaruBankaiServer.npcBankai(caster)) return false;
		// No cast while the NPC is in its Bankai release or while an earlier run still blocks it,
		// as `busy` decides.
		if (HyorinmaruBankaiServer.npcReleasing(caster) || busy(caster)) return false;
		if (!CombatControlService.canAct(caster, CombatAction.ELEMENT_MOVE)) return false;

		// A Bankai move with no target named by the caller aims at nothing. Shikai moves fall back
		// to the NPC's own current target, which must be in reach and in sight.
		LivingEntity aimed = move >= TENSO_JURIN && target == null ? null : npcTarget(caster, target, NPC_REACH[move]);
		// Ryusenka is a dash onto a body, so without one in reach it cannot be cast.
		if (move == RYUSENKA && aimed == null) return false;
		// Turning the cast yaw toward the target makes every local-frame shape of the move face
		// it.
		float yaw = aimed != null ? yawToward(caster.position(), aimed.position(), caster.getYRot()) : caster.getYRot();
		Vec3 point = switch (move) {
			case DRAGON -> aimed != null ? aimed.position() : aim(level, caster, DRAGON_RANGE).feet();
			case RYUSENKA -> aimed.position();
			case SHINKU -> aimed != null ? aimed.position() : null;
			case HYAKKASO, JUJIKA -> aimed != null ? aimed.position() : lookPoint(caster, NPC_REACH[move]);
			default -> null;
		};
		if ((move == HYAKKASO || move == JUJIKA) && point == null) return false;

		// a new cast releases the caster from any move still holding him
		for (Run run : RUNS) {
			// `busy` has already passed, so these runs are past their blocking window. Loosening
			// only frees the caster, while the older move's effects keep going alongside the new
			// one.
			if (run.caster.equals(caster.getUUID()) && !run.loose) loosen(caster, run);
		}
		// Only these four moves use a named target. The others are anchored on origin, yaw or
		// point alone.
		start(caster, move, (move == RYUSENKA || move == SHINKU || move == HYAKKASO || move == JUJIKA) ? aimed : null, point, yaw);
		return true;
	}

	/** Whether any move currently holds this caster's clip. */
	public static boolean moveActive(LivingEntity caster) {
		// True while any of this caster's runs is still inside its clip and neither loosened nor
		// ended.
		if (caster == null) return false;
		for (Run run : RUNS) {
			if (run.caster.equals(caster.getUUID()) && inHand(run, caster.level().getGameTime())) return true;
		}
		return false;
	}

	/** Cancels casts still early in their clip and loosens the later ones. */
	public static void interrupt(LivingEntity caster) {
		// Example for Dragon, where `LOOSE` is 29: interrupted at t = 20 the run ends with no
		// impact, and at t = 30 it is only loosened, so the dragon still lands.
		if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		// Iterates a copy because `end()` removes runs from `RUNS`.
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(caster.getUUID()) || !inHand(run, now)) continue;
			if (now - run.startTick < LOOSE[run.move]) {
				end(level, caster, run, false);
				continue;
			}
			loosen(caster, run);
		}
	}

	/** Ends every run, hold and passive frost stack belonging to this caster. */
	public static void clearNpc(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(caster.getUUID())) continue;
			long t = now - run.startTick;
			// a standing Hyōheki wall shatters instead of vanishing
			boolean wall = run.move == HYOHEKI && t >= 10 && t < 90;
			if (wall) sound(level, run.world(0, 30, -40), BleachSounds.HYORIN_SHATTER_WALL, 1.5F, 1.0F);
			end(level, caster, run, wall);
		}
		// Releases every hold this caster owns, whatever cast it came from, including passive
		// melee freezes with cast id 0.
		releaseHolds(level, caster, hold -> true);
		// Removes this caster's stacks from every target's map, then drops targets left with no
		// stacks.
		FROST.values().forEach(byCaster -> byCaster.remove(caster.getUUID()));
		FROST.values().removeIf(Map::isEmpty);
	}

	private static LivingEntity npcTarget(LivingEntity caster, double range) {
		return npcTarget(caster, null, range);
	}

	/** The given or current target, if it is in range of the caster's eye and in sight. */
	private static LivingEntity npcTarget(LivingEntity caster, @Nullable LivingEntity told, double range) {
		// Prefers the caller's target, then the Kendo NPC's own target, then a plain mob's attack
		// target.
		LivingEntity target = told != null ? told
				: caster instanceof KendoCaster.Npc npc ? npc.kendoTarget()
				: caster instanceof Mob mob ? mob.getTarget() : null;
		if (target == null || target.isRemoved() || target.level() != caster.level() || !valid(caster, target)) return null;
		AABB box = target.getBoundingBox();
		Vec3 eye = caster.getEyePosition();
		// Gap from the eye to the nearest face of the target's box on each axis, zero when the eye
		// lies within that axis's span. An eye 3 blocks west of minX and inside the Y and Z spans
		// gives a distance of 3.
		double dx = Math.max(Math.max(box.minX - eye.x, 0), eye.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - eye.y, 0), eye.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - eye.z, 0), eye.z - box.maxZ);
		// The squared distance is compared with the squared reach to avoid a square root. Line of
		// sight is checked last because it is the costliest test.
		return dx * dx + dy * dy + dz * dz <= range * range && caster.hasLineOfSight(target) ? target : null;
	}

	private static float yawToward(Vec3 from, Vec3 to, float otherwise) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		// Uses the same convention as `Run.ahead`: a target 1 block along -x gives atan2(1, 0) =
		// 90 degrees. Points under about 0.001 blocks apart keep the fallback yaw.
		return dx * dx + dz * dz > 1e-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : otherwise;
	}

	private static boolean canUse(ServerPlayer player) {
		// The client-side check also guards against ever running on a client level.
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
		if (HyorinmaruBankaiServer.isMovesBlocked(player)) return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
		// Shikai must be unlocked and Hyorinmaru held. Any other failure in this method returns
		// quietly, while this one explains itself on the action bar.
		if (HyorinmaruUtils.hasShikaiUnlocked(player) && HyorinmaruUtils.isHoldingHyorinmaru(player)) return true;
		sendActionBar(player, "Hyorinmaru Shikai must be drawn.");
		return false;
	}

	/** Whether a running move still blocks a new cast by this caster. */
	private static boolean busy(LivingEntity player) {
		long now = player.level().getGameTime();
		for (Run r : RUNS) {
			if (!r.caster.equals(player.getUUID())) continue;
			int t = (int) (now - r.startTick);
			if (r.move == DRAGON && t < 40 || r.move == RYUSENKA && t < CLIP_TICKS[RYUSENKA] || r.move == KOORI_NO_HA && t < 10
					|| r.move == SHINKU && t < 72) return true;
			if (r.npc && r.move >= TENSO_JURIN && inHand(r, now)) return true;
		}
		return false;
	}

	/**
	 * Order matters here. The run is registered first so `busy` sees it, Shinku is rooted before
	 * its clip starts, the clip and facing are set, and clients are cued last with the run's cast
	 * id and start tick.
	 */
	private static void start(LivingEntity caster, int move, LivingEntity target, Vec3 point, float yaw) {
		Run run = new Run(caster, move, target, point, yaw);
		RUNS.add(run);
		// Seventy-two ticks matches Shinku's busy window and outlasts its beam, which ends at tick
		// 70.
		if (move == SHINKU) root(caster, run, 72, "hyorinmaru_shinku");
		KendoCaster.playClip(caster, CLIPS[move], CLIP_TICKS[move]);
		// Ryusenka faces along the line to its landing point, which may differ from the cast yaw
		// when the point came from a target.
		if (move == RYUSENKA || move == KOORI_NO_HA) {
			KendoCaster.face(caster, move == RYUSENKA ? ryusenkaYaw(run) : run.yaw, CLIP_TICKS[move]);
		} else if (run.npc && move == SHINKU) {
			if (caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(run.yaw, CLIP_TICKS[move]);
		} else if (run.npc) {
			KendoCaster.face(caster, run.yaw, CLIP_TICKS[move]);
		}
		// The aim point sent to clients. Dragon, Ryusenka and Shinku fall back to a spot ahead
		// when there is no point. Moves drawn purely from origin and yaw send none. Hyakkaso and
		// Jujika send their point, which both callers guarantee is non-null.
		Vec3 aim = switch (move) {
			case DRAGON, RYUSENKA, SHINKU -> point != null ? point : fallbackPoint(run, move);
			case SHIHAI, HYOHEKI, KOORI_NO_HA, TENSO_JURIN, ZANHYO -> null;
			default -> point;
		};
		cue(caster, HyorinMovePayload.cast(caster.getId(), run.castId, move, run.startTick, run.origin, run.yaw, aim, run.targetEntityId));
	}

	/** True while the move's clip still holds the caster. */
	private static boolean inHand(Run run, long now) {
		// Loosening or ending a run drops it out of hand even before its clip runs out.
		return !run.loose && !run.ended && now - run.startTick < CLIP_TICKS[run.move];
	}

	/** Gives the caster his movement back while the move's effects keep running. */
	private static void loosen(LivingEntity caster, Run run) {
		run.loose = true;
		unroot(caster, run);
	}

	/**
	 * Marks the run ended so the tick loop's copy skips it. Clients get event code 3 when it
	 * shatters and 5 otherwise; 3 is also the code Hyoheki and Zanhyō send when their ice breaks.
	 * Only holds from this cast are released.
	 */
	private static void end(ServerLevel level, LivingEntity caster, Run run, boolean shatter) {
		run.ended = true;
		RUNS.remove(run);
		cue(caster, HyorinMovePayload.event(shatter ? 3 : 5, caster.getId(), run.castId, level.getGameTime(), null, -1));
		unroot(caster, run);
		releaseHolds(level, caster, hold -> hold.castId() == run.castId);
	}

	/** Gives back what {@link #root} took, and nothing another lock already owns. */
	private static void unroot(LivingEntity caster, Run run) {
		// `rootUntil` is set only for NPC runs, so player roots are never released early. A lock
		// or SOFT_CC control ending after this root belongs to something else and is kept; for
		// example, a root until 1072 leaves a stun lasting until 1100 in place.
		if (run.rootUntil <= 0) return;
		if (caster.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0) <= run.rootUntil)
			CombatControlService.clearMovementLock(caster);
		if (CombatControlService.getControlUntil(caster, CombatControlType.SOFT_CC) <= run.rootUntil)
			CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
		run.rootUntil = 0;
	}

	/** Locks the caster in place; for NPCs the lock is remembered so it can be released early. */
	private static void root(LivingEntity caster, Run run, int ticks, String source) {
		// Players get a plain timed lock that is not recorded, so `loosen` cannot lift it early
		// for them.
		if (!run.npc) {
			CombatControlService.lockMovement(caster, ticks, source);
			return;
		}
		CombatControlService.lockMovement(caster, caster, ticks, source);
		run.rootUntil = caster.level().getGameTime() + ticks;
	}

	/** Where a move lands when no point was named. */
	private static Vec3 fallbackPoint(Run run, int move) {
		// Fallback distance ahead in blocks: 12 for Dragon, 6 for Ryusenka and 20 for every other
		// move.
		double reach = move == DRAGON ? 12 : move == RYUSENKA ? 6 : 20;
		return run.origin.add(run.ahead().scale(reach));
	}

	/** Ticks all live runs server-side, then retires finished runs and thaws passive frost. */
	public static void onServerTick(ServerTickEvent.Post event) {
		HyorinmaruBankaiServer.tickNpcs();
		if (!HOLDS.isEmpty()) {
			// Holds are expired against the overworld's game time.
			long now = event.getServer().overworld().getGameTime();
			HOLDS.removeIf(hold -> now >= hold.until());
		}
		if (RUNS.isEmpty()) {
			if (!FROST.isEmpty()) thawPassive(event);
			return;
		}
		List<Run> done = new ArrayList<>();
		// Iterates a copy because `end()` may remove runs during the loop.
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.ended) continue;
			ServerLevel level = event.getServer().getLevel(run.dimension);
			// NPC casters are found by UUID in the run's own dimension, and players through the
			// server's player list.
			LivingEntity caster = run.npc
					? (level != null && level.getEntity(run.caster) instanceof LivingEntity e ? e : null)
					: event.getServer().getPlayerList().getPlayer(run.caster);
			// A caster that is gone, dead or now in another dimension ends its run. Clients get
			// the plain end cue with tick 0 if the caster still exists.
			if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
				if (caster != null) cue(caster, HyorinMovePayload.event(5, caster.getId(), run.castId, 0, null, -1));
				done.add(run);
				continue;
			}
			int t = (int) (level.getGameTime() - run.startTick);
			// The strict comparison means the run is still ticked at t equal to `RUN_TICKS`.
			if (t > RUN_TICKS[run.move]) {
				done.add(run);
				continue;
			}
			// an NPC whose clip was dropped: cancel early casts, loosen later ones
			if (run.npc && inHand(run, level.getGameTime())
					&& caster instanceof KendoCaster.Npc npc && !npc.kendoMoveLive()) {
				if (t < LOOSE[run.move]) {
					end(level, caster, run, false);
					continue;
				}
				loosen(caster, run);
			}
			// Each move method acts only on the tick values it cares about. Runs that are loose
			// keep being ticked, so their effects continue.
			try {
				switch (run.move) {
					case DRAGON -> dragon(level, caster, run, t);
					case SHIHAI -> shihai(level, caster, run, t);
					case RYUSENKA -> ryusenka(level, caster, run, t);
					case HYOHEKI -> hyoheki(level, caster, run, t);
					case KOORI_NO_HA -> kooriNoHa(level, caster, run, t);
					case TENSO_JURIN -> tensoJurin(level, caster, run, t);
					case SHINKU -> shinku(level, caster, run, t);
					case HYAKKASO -> hyakkaso(level, caster, run, t);
					case JUJIKA -> jujika(level, caster, run, t);
					case ZANHYO -> zanhyo(level, caster, run, t);
					default -> {}
				}
			} catch (RuntimeException exception) {
				// a failing move drops its run instead of breaking the server tick
				done.add(run);
				BleachcraftMod.LOGGER.warn("Hyorinmaru move {} failed at tick {}", CLIPS[run.move], t, exception);
			}
		}
		// Removal waits until after the loop so the copied iteration stays consistent.
		RUNS.removeAll(done);
		thawPassive(event);
	}

	/** The dragon's lift in blocks at tick {@code t}: rise, short hold, return. */
	private static double leap(double t) {
		if (t < 5) return 0;
		if (t < 11) return 2.5 * (t - 5) / 6.0;
		if (t < 29) return 2.5 + 0.12 * (t - 11) / 18.0;
		if (t < 39) return 2.62 * (1 - (t - 29) / 10.0);
		return 0;
	}

	private static void dragon(ServerLevel level, LivingEntity caster, Run run, int t) {
		// The lift is absolute from the cast origin, so the caster is held on a vertical line
		// above where he cast. It stops once he is loosened.
		if (!run.loose && t >= 5 && t <= 39) {
			carry(level, caster, new Vec3(run.origin.x, run.origin.y + leap(t), run.origin.z));
		}
		if (t == 3) sound(level, caster.position(), BleachSounds.HYORIN_WHOOSH_LEAP, 1.0F, 1.0F);
		if (t == 10) sound(level, caster.position(), BleachSounds.HYORIN_DRAGON_ROAR_SHIKAI, 2.0F, 1.0F);
		if (t == 20) sound(level, caster.position(), BleachSounds.HYORIN_DRAGON_COIL_SHIKAI, 1.5F, 1.0F);
		if (t == 27) sound(level, caster.position(), BleachSounds.HYORIN_DRAGON_SHOOT, 2.0F, 1.0F);
		// Re-aims from the caster's current view, or for NPCs from their current target, so the
		// strike goes where he looks when the dragon leaves. Event 8 tells clients the new point
		// and target.
		if (t == 28) {
			// the strike's landing point is fixed when the dragon is shot
			Aim aim = run.npc ? npcAim(level, caster, DRAGON_RANGE) : aim(level, caster, DRAGON_RANGE);
			run.point = aim.feet();
			run.targetId = aim.entity() == null ? null : aim.entity().getUUID();
			run.targetEntityId = aim.entity() == null ? -1 : aim.entity().getId();
			cue(caster, HyorinMovePayload.event(8, caster.getId(), run.castId, level.getGameTime(), run.point, run.targetEntityId));
			if (run.npc) {
				// An NPC turns toward the fixed point for the rest of the clip, 46 - 28 = 18
				// ticks.
				KendoCaster.face(caster, yawToward(caster.position(), run.point, run.yaw), CLIP_TICKS[DRAGON] - t);
			}
		}
		Vec3 point = run.point != null ? run.point : fallbackPoint(run, DRAGON);
		// The impact tick comes from the same motion curve the clients animate, fed the point in
		// local pixels and rounded up, so the server strike lands with the visuals.
		int hit = (int) Math.ceil(HyorinMovesMotion.dragonHit(run.local(point)));
		// The impact sound leads the hit by up to 3 ticks, but never before tick 29. For example,
		// hit 35 plays it at 32, hit 30 at 29, and hit 25 at 25.
		if (t == Math.min(hit, Math.max(hit - 3, 29))) sound(level, point, BleachSounds.HYORIN_DRAGON_IMPACT, 2.0F, 1.0F);
		if (t == hit) {
			HyorinmaruTerrain.dragonImpact(level, terrainBy(caster), run.startTick, run.origin, point);
			LivingEntity victim = living(level, run.targetId);
			// The aimed body counts only if it is still alive, may still be hit and stands within
			// 4 blocks of the impact.
			if (victim == null || !KendoCaster.mayHit(caster, victim) || victim.position().distanceTo(point) > 4.0) {
				// the aimed body got away: take the nearest one at the impact instead
				victim = null;
				// Falls back to the closest valid body within 2.5 blocks horizontally. Because the
				// test is `<=`, a tie goes to the body listed later.
				double best = 2.5;
				for (LivingEntity e : near(level, caster, point, 2.5)) {
					double d = e.position().distanceTo(point);
					if (d <= best) {
						best = d;
						victim = e;
					}
				}
			}
			if (victim == null) {
				run.missed = true;
				cue(caster, HyorinMovePayload.event(2, caster.getId(), run.castId, level.getGameTime(), null, -1));
			} else {
				run.hit = true;
				// The victim is pulled onto the impact point so it sits inside the ice tomb.
				victim.teleportTo(point.x, point.y, point.z);
				hurt(level, caster, victim, 14.0F);
				freeze(caster, victim, HOLD);
				held(caster, run.castId, victim, HOLD, true);
				cueTarget(victim, HyorinMovePayload.frozen(victim.getId(), level.getGameTime(), HOLD));
			}
		}
		// The tomb's shatter sound plays one tick before the freeze runs out.
		if (run.hit && t == hit + HOLD - 1) sound(level, point, BleachSounds.HYORIN_SHATTER_TOMB, 1.2F, 1.0F);
	}

	private static void shihai(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 4) sound(level, caster.position(), BleachSounds.HYORIN_SLASH, 1.0F, 0.9F);
		if (t == 6) sound(level, caster.position(), BleachSounds.HYORIN_SHIHAI_WAVE, 2.5F, 1.0F);
		// `Math.min(420, 444)` is 420 pixels, so the far break sounds 26.25 blocks ahead and 3.75
		// blocks up.
		if (t == 33) sound(level, run.world(0, 60, -Math.min(420, 444)), BleachSounds.HYORIN_COLOSSAL_BREAK_FAR, 3.0F, 1.0F);
		if (t == 6) HyorinmaruTerrain.shihaiWave(level, terrainBy(caster), run.startTick, run.origin, run.yaw);
		if (t < 6 || t > 34) return;
		// the wave front travels forward, wider the further it goes, bending back at its flanks
		double dPx = Math.min(420, 24 + 15 * (t - 6));
		double wPx = 50.0 + 0.55 * dPx;
		double height = 9.375;
		AABB box = new AABB(run.origin, run.origin)
				.inflate((dPx + wPx) * PX + 2.0, Math.max(height, 32.0) + 2.0, (dPx + wPx) * PX + 2.0);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			// Each body is struck by the wave at most once per cast.
			if (run.struck.contains(e.getUUID())) continue;
			double[] l = run.local(e.position());
			// Lateral position as a fraction of the half-width. Bodies beyond 1.05 lie outside the
			// wave's flanks.
			double s = l[0] / wPx;
			if (Math.abs(s) > 1.05) continue;
			double ground = (HyorinGround.height(level, e.getX(), run.origin.y, e.getZ()) - run.origin.y) / PX;
			// Vertical band: from 16 pixels below the lower of origin and local ground, up to 150
			// pixels above the higher of the two, so the wave follows slopes.
			if (l[1] < Math.min(0.0, ground) - 16.0 || l[1] > Math.max(0.0, ground) + 150.0) continue;
			double forward = -l[2];
			// The front bends back with the square of the lateral fraction. With dPx = 234 and wPx
			// = 178.7, the front at the flank edge (s = 1) is 234 - 57.2 = 176.8 pixels ahead.
			double front = dPx - 0.32 * wPx * s * s;
			// A body is hit only within 22 pixels (about 1.4 blocks) of the front line, so the
			// front sweeps through bodies rather than covering all the ground behind it.
			if (Math.abs(forward - front) > 22.0) continue;
			run.struck.add(e.getUUID());
			hurt(level, caster, e, 8.0F);
			frost(caster, e, 2, 70);
			// Adds to the current motion rather than replacing it, and `hurtMarked` makes the new
			// velocity reach the client.
			e.setDeltaMovement(e.getDeltaMovement().add(run.ahead().scale(0.6)).add(0, 0.25, 0));
			e.hurtMarked = true;
		}
	}

	private static void ryusenka(ServerLevel level, LivingEntity caster, Run run, int t) {
		Vec3 point = run.point != null ? run.point : fallbackPoint(run, RYUSENKA);
		Vec3 flat = new Vec3(point.x - run.origin.x, 0, point.z - run.origin.z);
		Vec3 toward = flat.lengthSqr() > 1e-6 ? flat.normalize() : run.ahead();
		// The dash stops 30 pixels (1.875 blocks) short of the point, so the caster ends in front
		// of the target rather than on it.
		Vec3 stop = point.subtract(toward.scale(1.875));
		if (t == 1) sound(level, caster.position(), BleachSounds.HYORIN_WHOOSH_LUNGE, 1.0F, 1.0F);
		if (t == 3) sound(level, point, BleachSounds.HYORIN_RYUSENKA_BLOOM, 1.5F, 1.0F);
		if (t == 14) sound(level, point, BleachSounds.HYORIN_SHATTER_FLOWER, 1.5F, 1.0F);
		KatanaMelee.Slash cut = KatanaMelee.slash(RYUSENKA_SLASH);
		// Tick 6 is when the dash arrives and the strike happens.
		int contact = 6;
		int dashEnd = (int) HyorinMovesMotion.RYUSENKA_DASH[1];
		// Plays the slash's swing sound with the same lead over contact that the slash keeps over
		// its own hit. For example, sound tick 2 and hit tick 4 give t = 4.
		if (cut != null && t == contact + cut.soundTick() - cut.hitTick()) {
			DeferredHolder<SoundEvent, SoundEvent> swing = BleachSounds.meleeSwing(cut.sound());
			if (swing != null) sound(level, caster.position(), swing, 1.0F, 1.0F);
		}
		if (!run.loose && t == dashEnd) {
			// From the end of the dash the caster is rooted for the rest of the clip; players get
			// one extra tick.
			root(caster, run, CLIP_TICKS[RYUSENKA] - dashEnd + (run.npc ? 0 : 1), "hyorinmaru_ryusenka");
		}
		// A small drift of 0.3 blocks spread over ticks 13 to 16.6, after the strike.
		if (!run.loose) step(level, caster, toward, 0.3, 13.0, 16.6, t);
		if (!run.loose && t >= 3 && t <= 6) {
			double f = (t - 3) / 3.0;
			// Linear interpolation from origin to the stop point over ticks 3..6 (f = 0, 1/3, 2/3,
			// 1). `carry` skips any tick whose spot is blocked.
			carry(level, caster, new Vec3(run.origin.x + (stop.x - run.origin.x) * f, run.origin.y + (stop.y - run.origin.y) * f,
					run.origin.z + (stop.z - run.origin.z) * f));
		}
		if (t == 6) {
			// The named target must still be within 2.5 blocks of the point. It takes 12 damage
			// and a 10-tick freeze, otherwise a miss is cued.
			strikeAndFreeze(level, caster, run, point, 2.5, 12.0F, 10);
			HyorinmaruTerrain.ryusenka(level, terrainBy(caster), run.startTick, run.origin, stop, point);
		}
		// The second cut lands only if the first one hit.
		if (t == 15 && run.hit) {
			LivingEntity target = living(level, run.targetId);
			if (target != null && KendoCaster.mayHit(caster, target)) {
				hurt(level, caster, target, 8.0F);
				target.setDeltaMovement(toward.scale(0.5).add(0, 0.3, 0));
				target.hurtMarked = true;
			}
		}
	}

	/**
	 * Same yaw formula as `yawToward`, applied from the origin to the Ryusenka point.
	 */
	private static float ryusenkaYaw(Run run) {
		Vec3 point = run.point != null ? run.point : fallbackPoint(run, RYUSENKA);
		Vec3 flat = new Vec3(point.x - run.origin.x, 0, point.z - run.origin.z);
		return flat.lengthSqr() > 1e-6 ? (float) Math.toDegrees(Math.atan2(-flat.x, flat.z)) : run.yaw;
	}

	/** Carries the caster this tick's share of {@code blocks} spread linearly over ticks {@code from}..{@code to}. */
	private static void step(ServerLevel level, LivingEntity caster, Vec3 direction, double blocks, double from, double to, int t) {
		// Cumulative share of the distance at this tick and at the one before, clamped to 0..1.
		// The difference is this tick's step. With 0.3 blocks over 13..16.6, tick 14 moves 0.3 /
		// 3.6 = 0.083 blocks, and all ticks together add up to 0.3.
		double now = blocks * Math.clamp((t - from) / (to - from), 0.0, 1.0);
		double before = blocks * Math.clamp((t - 1 - from) / (to - from), 0.0, 1.0);
		if (now - before > 1e-6) {
			// Each step is added to the caster's current position, so moves applied by others are
			// kept.
			carry(level, caster, caster.position().add(direction.x * (now - before), 0, direction.z * (now - before)));
		}
	}

	private static void hyoheki(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 3) sound(level, run.world(0, 30, -40), BleachSounds.HYORIN_HYOHEKI_WEAVE, 1.5F, 1.0F);
		if (t == 90) {
			sound(level, run.world(0, 30, -40), BleachSounds.HYORIN_SHATTER_WALL, 1.5F, 1.0F);
			cue(caster, HyorinMovePayload.event(3, caster.getId(), run.castId, level.getGameTime(), null, -1));
		}
		if (t == 10) HyorinmaruTerrain.hyoheki(level, terrainBy(caster), run.startTick, run.origin, run.yaw);
		// The wall is solid from tick 10 to tick 89, and tick 90 has already sent its shatter cue.
		if (t < 10 || t >= 90) return;
		// the wall is a curved sheet in front of the caster: it eats foreign projectiles and pushes bodies off
		Vec3 centre = run.world(0, 29, -40);
		// A box of 4 by 3 by 4 blocks around the wall's centre, 2.5 blocks ahead and 1.8 up. The
		// exact wall test follows.
		AABB box = new AABB(centre, centre).inflate(4.0, 3.0, 4.0);
		for (Entity e : level.getEntities(caster, box, x -> x.isAlive() && !x.isSpectator())) {
			double[] l = run.local(e.position());
			// The wall spans 42 pixels to each side and from 8 below to 62 pixels above the
			// origin.
			if (Math.abs(l[0]) > 42.0 || l[1] < -8.0 || l[1] > 62.0) continue;
			// The wall's depth as a parabola of the lateral offset. At the centre it stands 40
			// pixels ahead. At x = 42 it is -40 + 1764/170 = -29.6, so the flanks curve back
			// toward the caster.
			double wallZ = -40.0 + l[0] * l[0] / 170.0;
			double off = l[2] - wallZ;
			// Only things within 10 pixels of the curved surface touch the wall.
			if (Math.abs(off) > 10.0) continue;
			if (e instanceof Projectile projectile) {
				// The caster's own projectiles pass through; any other projectile crossing is
				// destroyed.
				if (projectile.getOwner() == caster) continue;
				sound(level, e.position(), BleachSounds.HYORIN_HYOHEKI_BLOCK, 1.0F, 1.0F);
				projectile.discard();
				continue;
			}
			if (e instanceof LivingEntity living && valid(caster, living)) {
				// Bodies on the far side (off <= 0) are pushed away from the caster, and bodies on
				// the near side are pushed back toward him, so nobody passes through. The upward
				// motion is kept at 0.05 or more.
				Vec3 push = run.ahead().scale(off <= 0 ? 0.45 : -0.45);
				living.setDeltaMovement(push.x, Math.max(living.getDeltaMovement().y, 0.05), push.z);
				living.hurtMarked = true;
			}
		}
	}

	private static void kooriNoHa(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Terrain is updated every tick with the elapsed time. The terrain code decides what each
		// tick adds.
		HyorinmaruTerrain.kooriNoHa(level, terrainBy(caster), run.startTick, t, run.origin, run.yaw);
		double dashLen = 80.0;
		double slash = 7.0;
		double speed = 20.0;
		double reach = 384.0;
		// The blade travels 384 pixels at 20 per tick, so it lives 19.2 ticks.
		double life = reach / speed;
		double[] dash = HyorinMovesMotion.KOORI_DASH;
		if (t == 1) sound(level, caster.position(), BleachSounds.HYORIN_WHOOSH_LUNGE, 1.0F, 1.0F);
		if (!run.loose && t >= dash[0] && t <= dash[1]) {
			// Carries the caster 80 pixels (5 blocks) forward over the dash ticks given by the
			// shared motion table.
			carry(level, caster, run.world(0, 0, -dashLen * (t - dash[0]) / (dash[1] - dash[0])));
		}
		if (t == (int) slash - 3) sound(level, run.world(0, 20, -dashLen), BleachSounds.HYORIN_SLASH, 1.2F, 0.9F);
		if (t == (int) slash - 1) sound(level, run.world(0, 20, -dashLen - 40), BleachSounds.HYORIN_KOORI_WAVE, 2.5F, 1.0F);
		if (!run.loose) step(level, caster, run.ahead(), 0.8, 13.4, 17.8, t);
		// ceil(7 + 19.2) = 27, the tick the blade's shatter sounds at its far end.
		int end = (int) Math.ceil(slash + life);
		if (t == end) sound(level, run.world(0, 20, -dashLen - reach), BleachSounds.HYORIN_SHATTER_WALL, 2.0F, 1.0F);
		double a = t - slash;
		// With slash = 7 the blade is live for ticks 7..26, since t = 27 gives a = 20 > 19.2.
		if (a < 0 || a > life) return;
		// an arc-shaped blade of ice travelling forward from the end of the dash, widening as it goes
		double r0 = 56.0;
		double r1 = 104.0;
		double span = Math.toRadians(62.0);
		// The leading edge is at d1 and the trailing edge one tick back at d0, so each tick tests
		// the 20-pixel band the blade just swept.
		double d1 = Math.min(reach, speed * a);
		double d0 = Math.max(0, d1 - speed);
		// The arc's radius grows from 56 to 104 pixels as the blade travels. Halfway, at d1 = 192,
		// it is 80.
		double radius = r0 + (r1 - r0) * d1 / reach;
		Vec3 from = run.world(0, 0, -dashLen);
		AABB box = new AABB(from, from).inflate((dashLen + reach + r1) * PX + 2.0, 4.0, (dashLen + reach + r1) * PX + 2.0);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, other -> valid(caster, other))) {
			if (run.struck.contains(e.getUUID())) continue;
			// Tests the body's vertical centre in the local frame, and `ahead` is measured from
			// the end of the dash.
			double[] l = run.local(e.position().add(0, e.getBbHeight() * 0.5, 0));
			double x = l[0];
			double ahead = -(l[2] + dashLen);
			double half = e.getBbWidth() * 0.5 / PX;
			// Outside the arc's lateral reach (radius * sin 62 degrees, widened by half the body)
			// the body is skipped.
			if (l[1] < -24.0 || l[1] > 56.0 || Math.abs(x) > radius * Math.sin(span) + half) continue;
			// How far the arc curves back at this lateral offset: 0 on the centre line and -radius
			// at x = radius.
			double reachX = Math.sqrt(Math.max(0, radius * radius - x * x)) - radius;
			// The body's half-width and an 8-pixel margin are added on each side of the swept
			// band.
			if (ahead + half < d0 + reachX - 8.0 || ahead - half > d1 + reachX + 8.0) continue;
			run.struck.add(e.getUUID());
			hurt(level, caster, e, 12.0F);
			frost(caster, e, 2, 80);
			e.setDeltaMovement(e.getDeltaMovement().add(run.ahead().scale(0.6)).add(0, 0.25, 0));
			e.hurtMarked = true;
		}
	}

	/**
	 * Ticks at which the rain pulses. Pulse i gives ring strength i + 1 (1 to 4), and that ring
	 * count sets the frost's slow level.
	 */
	private static final int[] TENSO_RINGS = {60, 90, 120, 150};
	private static final int TENSO_FREEZE = 170;
	private static final double TENSO_RADIUS = 10.0;

	private static void tensoJurin(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 8) sound(level, run.origin, BleachSounds.HYORIN_TENSO_CALL, 3.0F, 1.0F);
		if (t == 20) sound(level, run.origin, BleachSounds.HYORIN_TENSO_RAIN, 2.5F, 1.0F);
		if (t == 88) sound(level, run.origin, BleachSounds.HYORIN_TENSO_SLEET, 2.5F, 1.0F);
		if (t == 138) sound(level, run.origin, BleachSounds.HYORIN_TENSO_SNOW, 2.5F, 1.0F);
		if (t == 159) sound(level, run.origin, BleachSounds.HYORIN_TENSO_FREEZE, 3.0F, 1.0F);
		if (t == TENSO_FREEZE) HyorinmaruTerrain.tensoFreeze(level, terrainBy(caster), run.startTick, run.origin);
		int ring = -1;
		for (int i = 0; i < TENSO_RINGS.length; i++) {
			if (TENSO_RINGS[i] == t) ring = i + 1;
		}
		// Only pulse ticks and the freeze tick touch bodies.
		if (ring < 0 && t != TENSO_FREEZE) return;
		AABB box = new AABB(run.origin, run.origin).inflate(TENSO_RADIUS, 12.0, TENSO_RADIUS);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			// The area is a horizontal circle of 10 blocks around the cast origin, 12 blocks up
			// and down.
			if (horizontal(e.position(), run.origin) > TENSO_RADIUS) continue;
			if (t == TENSO_FREEZE) {
				hurt(level, caster, e, 6.0F);
				freeze(caster, e, HOLD);
				held(caster, run.castId, e, HOLD, true);
				cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), HOLD));
				continue;
			}
			hurt(level, caster, e, 2.0F);
			frost(caster, e, ring, 40);
		}
	}

	/** Beam origin in local pixels. */
	private static final double[] MUZZLE = {4.9, 19.1, -32.0};
	/**
	 * The beam streams from tick 10 through tick 70.
	 */
	private static final int SHINKU_FROM = 10;
	private static final int SHINKU_TO = 70;
	/** Ticks of continuous beam contact that freeze a body. */
	private static final int SHINKU_FREEZE = 40;
	/**
	 * Every 10 ticks of contact adds a frost ring, up to 3 before the freeze at 40.
	 */
	private static final int SHINKU_FROST = 10;
	/**
	 * Beam growth per tick in blocks: at t = 14 it reaches 4 * 3.125 = 12.5 blocks, capped by the
	 * range and by the aim distance.
	 */
	private static final double SHINKU_GROW = 3.125;
	private static final double SHINKU_RANGE = 25.0;
	private static final double SHINKU_RADIUS = 0.9;
	/**
	 * Most degrees an NPC caster turns per tick while streaming.
	 */
	private static final float SHINKU_NPC_TURN = 6.0F;

	private static void shinku(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 3) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_CHARGE, 1.0F, 1.0F);
		if (t == 8) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_FIRE, 2.0F, 1.0F);
		if (t == SHINKU_FROM) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_STREAM, 2.0F, 1.0F);
		if (t == SHINKU_TO) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_END, 1.5F, 1.0F);
		// NPC turning continues until the stream ends, then the facing stays where it is.
		if (run.npc && t <= SHINKU_TO) turnNpc(level, caster, run, t);
		if (t < SHINKU_FROM || t > SHINKU_TO) return;
		// The muzzle swings with the caster's current yaw around the fixed cast origin, which
		// works because the caster is rooted.
		Vec3 muzzle = muzzleAt(run, caster.getYRot());
		// The beam follows the caster's current look, stopping at the first block or body within
		// 25 blocks.
		Vec3 aim = aimPoint(level, caster, caster.getEyePosition(), caster.getLookAngle(), SHINKU_RANGE);
		Vec3 dir = aim.subtract(muzzle);
		double full = dir.length();
		dir = full > 1e-6 ? dir.scale(1.0 / full) : run.ahead();
		// the beam grows from the muzzle until it reaches what it is aimed at
		double reach = Math.min(Math.min(SHINKU_RANGE, full), SHINKU_GROW * (t - SHINKU_FROM));
		Vec3 end = muzzle.add(dir.scale(reach));
		HyorinmaruTerrain.shinkuBeam(level, terrainBy(caster), run.startTick, t - SHINKU_FROM, muzzle, dir, reach);
		AABB box = new AABB(muzzle, end).inflate(1.9);
		Set<UUID> inBeam = new HashSet<>();
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
			double half = e.getBbWidth() * 0.5;
			// Projection onto the beam, clamped so bodies behind the muzzle or past the tip test
			// against the nearest point of the beam.
			double along = Math.clamp(c.subtract(muzzle).dot(dir), 0.0, reach + half);
			if (c.distanceTo(muzzle.add(dir.scale(along))) > SHINKU_RADIUS + half) continue;
			inBeam.add(e.getUUID());
			// Per-target contact counter held by this run, created at zero on first contact.
			int[] held = run.contact.computeIfAbsent(e.getUUID(), id -> new int[2]);
			held[0]++;
			// Contact ticks 5, 10, 15 and so on each deal 1.5 damage, and this continues after the
			// freeze.
			if (held[0] % 5 == 0) hurt(level, caster, e, 1.5F);
			// Frost rings 1, 2 and 3 come at 10, 20 and 30 ticks of contact.
			if (held[0] % SHINKU_FROST == 0 && held[0] < SHINKU_FREEZE) frost(caster, e, held[0] / SHINKU_FROST, 30);
			if (held[0] == SHINKU_FREEZE) {
				// The freeze lasts for the rest of the beam plus `HOLD`. Freezing at t = 50 gives
				// 20 + 60 = 80 ticks.
				int hold = SHINKU_TO - t + HOLD;
				hurt(level, caster, e, 10.0F);
				freeze(caster, e, hold);
				held(caster, run.castId, e, hold, true);
				sound(level, c, BleachSounds.HYORIN_FREEZE, 1.5F, 1.0F);
				cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), hold));
			}
		}
		// contact must be continuous: leaving the beam before the freeze resets the count
		for (Map.Entry<UUID, int[]> entry : run.contact.entrySet()) {
			// A count that has reached the freeze is never reset and keeps growing, so the `==
			// SHINKU_FREEZE` test freezes each body only once per cast.
			if (!inBeam.contains(entry.getKey()) && entry.getValue()[0] < SHINKU_FREEZE) entry.getValue()[0] = 0;
		}
	}

	/** Turns an NPC caster gradually toward his target while the beam streams. */
	private static void turnNpc(ServerLevel level, LivingEntity caster, Run run, int t) {
		LivingEntity target = living(level, run.targetId);
		if (target != null && valid(caster, target)) {
			Vec3 eye = caster.getEyePosition();
			Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
			double dx = at.x - eye.x;
			double dy = at.y - eye.y;
			double dz = at.z - eye.z;
			// `approachDegrees` limits each tick's turn to 6 degrees in yaw and pitch, so a
			// dodging target can outrun the beam.
			run.lookYaw = Mth.approachDegrees(run.lookYaw, (float) Math.toDegrees(Math.atan2(-dx, dz)), SHINKU_NPC_TURN);
			run.lookPitch = Mth.approachDegrees(run.lookPitch, (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), SHINKU_NPC_TURN);
		}
		// Yaw, head, body and pitch are all set so that `getYRot` and `getLookAngle` in `shinku`
		// follow the turn.
		caster.setYRot(run.lookYaw);
		caster.setYHeadRot(run.lookYaw);
		caster.setYBodyRot(run.lookYaw);
		caster.setXRot(run.lookPitch);
		// Keeps the Kendo facing hold for the rest of Shinku's clip, so it does not turn the NPC
		// back.
		if (caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(run.lookYaw, CLIP_TICKS[SHINKU] - t);
	}

	private static Vec3 muzzleAt(Run run, float yawDegrees) {
		// The same transform as `Run.world`, but with the caster's current yaw instead of the cast
		// yaw.
		double r = Math.toRadians(yawDegrees), s = Math.sin(r), c = Math.cos(r);
		return new Vec3(run.origin.x + (-c * MUZZLE[0] + s * MUZZLE[2]) * PX, run.origin.y + MUZZLE[1] * PX,
				run.origin.z + (-s * MUZZLE[0] - c * MUZZLE[2]) * PX);
	}

	private static Vec3 aimPoint(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 look, double range) {
		return aim(level, caster, eye, look, range).point();
	}

	/**
	 * `feet` prefers the hit body's position over the ray's hit point, so a strike aimed at a body
	 * lands under it.
	 */
	private record Aim(Vec3 point, LivingEntity entity) {
		Vec3 feet() {
			return entity != null ? entity.position() : point;
		}
	}

	private static Aim aim(ServerLevel level, LivingEntity caster, double range) {
		return aim(level, caster, caster.getEyePosition(), caster.getLookAngle(), range);
	}

	/** First body or block along the look ray. */
	private static Aim aim(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 look, double range) {
		// The block hit shortens the ray first, so bodies behind a wall cannot be picked.
		Vec3 end = eye.add(look.scale(range));
		BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
		Vec3 best = end;
		LivingEntity who = null;
		double bestD = eye.distanceToSqr(end);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(eye, end).inflate(1.0), x -> valid(caster, x))) {
			// Among body boxes the ray crosses, the closest entry point wins.
			Optional<Vec3> hit = e.getBoundingBox().clip(eye, end);
			if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestD) {
				best = hit.get();
				who = e;
				bestD = eye.distanceToSqr(best);
			}
		}
		return new Aim(best, who);
	}

	/**
	 * Snow rings at these ticks, with strengths 1 to 4, on bodies within 2.5 blocks of the point.
	 */
	private static final int[] HYAKKASO_RINGS = {42, 50, 58, 66};
	private static final int HYAKKASO_TOWER = 70;
	private static final int HYAKKASO_BREAK = 130;
	private static final int JUJIKA_ERUPT = 11;
	private static final int JUJIKA_BREAK = 80;
	private static final int ZANHYO_STEP = 3;
	private static final int ZANHYO_BREAK = 50;

	private static void hyakkaso(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Both cast paths refuse Hyakkaso without a point, so this is never null.
		Vec3 point = run.point;
		if (t == 5) sound(level, point.add(0, 8, 0), BleachSounds.HYORIN_HYAKKASO_SKY, 3.0F, 1.0F);
		if (t == 12) sound(level, point.add(0, 4, 0), BleachSounds.HYORIN_HYAKKASO_LIGHT, 2.0F, 1.0F);
		if (t == HYAKKASO_TOWER) sound(level, point, BleachSounds.HYORIN_HYAKKASO_TOWER, 3.0F, 1.0F);
		if (t == 123) sound(level, point, BleachSounds.HYORIN_COLOSSAL_BREAK, 3.0F, 1.0F);
		int ring = -1;
		for (int i = 0; i < HYAKKASO_RINGS.length; i++) {
			if (HYAKKASO_RINGS[i] == t) ring = i + 1;
		}
		if (ring > 0) {
			for (LivingEntity e : near(level, caster, point, 2.5)) {
				// The named target is slowed directly, without the frost cue and sound that
				// `frost` adds.
				if (e.getUUID().equals(run.targetId)) {
					CombatDebuffService.slow(caster, e, 30, ring - 1, "hyorinmaru_frost");
				} else {
					frost(caster, e, ring, 30);
				}
				sound(level, e.position(), BleachSounds.HYORIN_BLOOM_SNOW, 1.0F, 1.0F);
			}
		}
		// At tick 70 the tower deals 18 damage and freezes everyone within 3 blocks for `HOLD`
		// ticks. Each is added to `struck` for the break at tick 130.
		if (t == HYAKKASO_TOWER) {
			HyorinmaruTerrain.hyakkasoTower(level, terrainBy(caster), run.startTick, point);
			for (LivingEntity e : near(level, caster, point, 3.0)) {
				hurt(level, caster, e, 18.0F);
				freeze(caster, e, HOLD);
				run.struck.add(e.getUUID());
				// the named target is held by the tower itself, everyone else gets a tomb
				boolean tomb = !e.getUUID().equals(run.targetId);
				held(caster, run.castId, e, HOLD, tomb);
				if (tomb) cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), HOLD));
			}
		}
		if (t == HYAKKASO_BREAK) {
			// At the break every body still alive in `struck` takes 6 more damage.
			for (UUID id : run.struck) {
				LivingEntity e = living(level, id);
				if (e != null) hurt(level, caster, e, 6.0F);
			}
		}
	}

	private static void jujika(ServerLevel level, LivingEntity caster, Run run, int t) {
		Vec3 point = run.point;
		if (t == 3 || t == 8) sound(level, caster.position(), BleachSounds.HYORIN_SLASH, 1.2F, t == 3 ? 1.0F : 0.92F);
		if (t == 9) sound(level, point, BleachSounds.HYORIN_JUJIKA_ERUPT, 3.0F, 1.0F);
		if (t == 78) sound(level, point, BleachSounds.HYORIN_COLOSSAL_BREAK_2, 3.0F, 1.0F);
		if (t == JUJIKA_ERUPT) {
			HyorinmaruTerrain.jujika(level, terrainBy(caster), run.startTick, point, run.yaw);
			// The named target is pulled onto the point if it is within 3 blocks, taking 20 damage
			// and a 69-tick freeze.
			strikeAndFreeze(level, caster, run, point, 3.0, 20.0F, 69);
			for (LivingEntity e : near(level, caster, point, 3.0)) {
				// Skips the named target, which has already been handled by `strikeAndFreeze`
				// above.
				if (e.getUUID().equals(run.targetId)) continue;
				hurt(level, caster, e, 14.0F);
				freeze(caster, e, 69);
				held(caster, run.castId, e, 69, true);
				run.struck.add(e.getUUID());
				cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), 69));
			}
		}
		// The break damage reaches only a named target that the eruption hit.
		if (t == JUJIKA_BREAK && run.hit) {
			LivingEntity target = living(level, run.targetId);
			if (target != null) hurt(level, caster, target, 6.0F);
		}
	}

	private static void zanhyo(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == ZANHYO_STEP) {
			// the caster steps back invisibly, leaving an ice double at the origin
			Vec3 to = safeStep(level, caster, run.origin, run.ahead().scale(-1.0), 8.0);
			if (run.npc) {
				carry(level, caster, to);
			} else {
				// Players are teleported with relative rotation so their view is unchanged, and
				// their motion and fall distance are cleared.
				caster.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
				caster.setDeltaMovement(Vec3.ZERO);
				caster.resetFallDistance();
				caster.hurtMarked = true;
			}
			// Forty ticks of invisibility without particles, still shown as an icon.
			caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false, true), caster);
			sound(level, to, BleachSounds.HYORIN_WHOOSH_LEAP, 0.8F, 1.1F);
			sound(level, run.origin, BleachSounds.HYORIN_ZANHYO_FORM, 1.0F, 1.0F);
		}
		if (t == ZANHYO_BREAK) {
			HyorinmaruTerrain.zanhyoBreak(level, terrainBy(caster), run.startTick, run.origin);
			sound(level, run.origin, BleachSounds.HYORIN_SHATTER_TOMB, 1.5F, 1.0F);
			cue(caster, HyorinMovePayload.event(3, caster.getId(), run.castId, level.getGameTime(), null, -1));
			// The double shatters at tick 50: 10 damage and two frost rings on everyone within 4
			// blocks of the origin.
			for (LivingEntity e : near(level, caster, run.origin, 4.0)) {
				hurt(level, caster, e, 10.0F);
				frost(caster, e, 2, 60);
			}
		}
	}

	public static void onMeleeHit(ServerPlayer player, LivingEntity target) {
		if (player == null || target == null || !target.isAlive() || !(player.level() instanceof ServerLevel level)) return;
		// Only hits made while holding Hyorinmaru add a frost ring.
		if (!HyorinmaruUtils.isHoldingHyorinmaru(player)) return;
		ring(level, player, target);
	}

	public static void onNpcMeleeHit(LivingEntity caster, LivingEntity target) {
		// NPC hits are filtered by the same `mayHit` rule the moves use.
		if (caster == null || caster instanceof ServerPlayer || target == null || !target.isAlive()
				|| !(caster.level() instanceof ServerLevel level) || !KendoCaster.mayHit(caster, target)) return;
		ring(level, caster, target);
	}

	/** Passive frost: each melee hit adds a ring, and the fifth ring freezes the target. */
	private static void ring(ServerLevel level, LivingEntity caster, LivingEntity target) {
		// Stacks are kept per target and per caster, so two casters build separate counts on the
		// same target.
		int[] frost = FROST.computeIfAbsent(target.getUUID(), id -> new HashMap<>())
				.computeIfAbsent(caster.getUUID(), id -> new int[2]);
		frost[0]++;
		// The tick is masked to a non-negative int for the second slot; `thawPassive` masks the
		// same way before comparing.
		frost[1] = (int) (level.getGameTime() & 0x7fffffffL);
		// Hits 1 to 4 slow at amplifiers 0 to 3 for 80 ticks. The fifth hit resets the count to 0
		// and freezes for `HOLD` ticks under cast id 0.
		if (frost[0] >= PASSIVE_RINGS) {
			frost[0] = 0;
			freeze(caster, target, HOLD);
			held(caster, 0, target, HOLD, true);
			HyorinmaruTerrain.meleeFreeze(level, terrainBy(caster), target);
			sound(level, target.position(), BleachSounds.HYORIN_FREEZE, 1.2F, 1.0F);
			cueTarget(target, HyorinMovePayload.frozen(target.getId(), level.getGameTime(), HOLD));
			// A frost cue with 0 rings after the freeze lets clients clear the ring display.
			cueTarget(target, HyorinMovePayload.frost(target.getId(), level.getGameTime(), 0));
		} else {
			CombatDebuffService.slow(caster, target, 80, frost[0] - 1, "hyorinmaru_frost");
			sound(level, target.position(), BleachSounds.HYORIN_FROST, 1.0F, 1.0F);
			cueTarget(target, HyorinMovePayload.frost(target.getId(), level.getGameTime(), frost[0]));
		}
	}

	/** Drops passive frost stacks that are empty or were not refreshed recently. */
	private static void thawPassive(ServerTickEvent.Post event) {
		// An entry with 0 stacks was just frozen and is dropped at once. Any other entry goes once
		// more than 120 ticks pass without a hit, so a hit at 1000 is gone at tick 1121.
		if (FROST.isEmpty()) return;
		long now = event.getServer().overworld().getGameTime() & 0x7fffffffL;
		FROST.values().forEach(byCaster -> byCaster.values().removeIf(f -> f[0] == 0 || now - f[1] > FROST_LAST));
		FROST.values().removeIf(Map::isEmpty);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		// Drops this player's runs outright, with no end cue, unrooting or hold release of the
		// kind `end()` performs.
		RUNS.removeIf(r -> r.caster.equals(player.getUUID()));
	}

	/** A freeze an NPC caster put on a target, so it can be released when the cast ends. */
	private record Hold(UUID caster, int castId, UUID target, long frozenAt, long until, boolean tomb) {}

	private static void held(LivingEntity caster, int castId, LivingEntity target, int ticks, boolean tomb) {
		// Player casters never record holds, and bodies they may not hit are skipped.
		if (caster instanceof ServerPlayer || !KendoCaster.mayHit(caster, target)) return;
		long now = target.level().getGameTime();
		HOLDS.add(new Hold(caster.getUUID(), castId, target.getUUID(), now, now + ticks, tomb));
	}

	/** Releases matching holds early, clearing only the controls the hold itself still owns. */
	private static void releaseHolds(ServerLevel level, LivingEntity caster, Predicate<Hold> which) {
		if (HOLDS.isEmpty()) return;
		long now = level.getGameTime();
		List<Hold> released = new ArrayList<>();
		// `released.add` always returns true, so the same lambda both removes each match and
		// collects it for the loop below.
		HOLDS.removeIf(candidate -> candidate.caster().equals(caster.getUUID()) && which.test(candidate) && released.add(candidate));
		for (Hold hold : released) {
			LivingEntity target = living(level, hold.target());
			// Targets that are gone, or whose hold has already run out, need nothing cleared.
			if (target == null || now >= hold.until()) continue;
			// Each control is cleared only if it ends no later than this hold, so a longer effect
			// from elsewhere stays.
			if (CombatControlService.getControlUntil(target, CombatControlType.HARD_CC) <= hold.until())
				CombatControlService.clearType(target, CombatControlType.HARD_CC);
			if (target.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0) <= hold.until())
				CombatControlService.clearMovementLock(target);
			if (CombatControlService.getControlUntil(target, CombatControlType.SOFT_CC) <= hold.until())
				CombatControlService.clearType(target, CombatControlType.SOFT_CC);
			if (CombatControlService.getAbilityLockUntil(target) <= hold.until())
				CombatControlService.clearAbilityLock(target);
			if (hold.tomb()) {
				sound(level, target.position(), BleachSounds.HYORIN_SHATTER_TOMB, 1.2F, 1.0F);
				// Re-cues the frozen state with its length cut to the time already elapsed, so
				// clients end the tomb now.
				cueTarget(target, HyorinMovePayload.frozen(target.getId(), hold.frozenAt(), (int) (now - hold.frozenAt())));
			}
		}
	}

	private static Aim npcAim(ServerLevel level, LivingEntity caster, double range) {
		// NPCs aim at their target when it is in reach and in sight, otherwise along their look
		// ray.
		LivingEntity target = npcTarget(caster, range);
		return target != null ? new Aim(target.position(), target) : aim(level, caster, range);
	}

	private static ServerPlayer terrainBy(LivingEntity caster) {
		// Terrain calls get the player caster, or null for NPC casters.
		return caster instanceof ServerPlayer player ? player : null;
	}

	/** Pulls the named target onto {@code point} and freezes it, or reports a miss. */
	private static void strikeAndFreeze(ServerLevel level, LivingEntity caster, Run run, Vec3 point, double reach, float damage, int ticks) {
		LivingEntity target = living(level, run.targetId);
		// The reach is a full 3D distance from the target's feet to the point.
		if (target != null && KendoCaster.mayHit(caster, target) && target.position().distanceTo(point) <= reach) {
			run.hit = true;
			target.teleportTo(point.x, point.y, point.z);
			hurt(level, caster, target, damage);
			freeze(caster, target, ticks);
			// `tomb` is false: the move's own ice stands in for the tomb, and no frozen cue is
			// sent.
			held(caster, run.castId, target, ticks, false);
			return;
		}
		run.missed = true;
		cue(caster, HyorinMovePayload.event(2, caster.getId(), run.castId, level.getGameTime(), null, -1));
	}

	private static void freeze(LivingEntity caster, LivingEntity target, int ticks) {
		// A hard control and a movement lock of equal length, with motion zeroed and pushed to the
		// client.
		if (!KendoCaster.mayHit(caster, target)) return;
		CombatControlService.applyHardCc(caster, target, ticks, true, "hyorinmaru_freeze");
		CombatControlService.lockMovement(caster, target, ticks, "hyorinmaru_freeze");
		target.setDeltaMovement(Vec3.ZERO);
		target.hurtMarked = true;
	}

	private static void frost(LivingEntity caster, LivingEntity target, int rings, int ticks) {
		if (!KendoCaster.mayHit(caster, target)) return;
		// The slow amplifier is rings - 1, never below 0, while the client cue is capped at 4
		// rings.
		CombatDebuffService.slow(caster, target, ticks, Math.max(0, rings - 1), "hyorinmaru_frost");
		sound(target.level(), target.position(), BleachSounds.HYORIN_FROST, 1.0F, 1.0F);
		cueTarget(target, HyorinMovePayload.frost(target.getId(), target.level().getGameTime(), Math.min(4, rings)));
	}

	private static void hurt(ServerLevel level, LivingEntity caster, LivingEntity target, float amount) {
		if (!KendoCaster.mayHit(caster, target)) return;
		// NPC casters scale their move damage by their own factor.
		if (caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)) amount *= npc.abilityDamageScale();
		// Clearing the hurt cooldown lets repeated hits within a few ticks, such as beam ticks or
		// follow-up cuts, all land.
		target.invulnerableTime = 0;
		target.hurtServer(level, KendoCaster.damageSource(caster), amount);
	}

	/** Moves the caster to {@code to} if the spot is free. */
	private static void carry(ServerLevel level, LivingEntity caster, Vec3 to) {
		// Tests the caster's box moved to the target spot. A blocked spot skips this tick's move
		// rather than pushing partway.
		AABB box = caster.getBoundingBox().move(to.subtract(caster.position()));
		if (!level.noCollision(caster, box)) return;
		if (caster instanceof ServerPlayer) {
			// Players are teleported with relative rotation so their look is unchanged.
			caster.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
		} else {
			// Mobs are placed directly and their navigation is stopped, so their AI does not walk
			// them off the scripted path.
			caster.setPos(to);
			if (caster instanceof Mob mob) {
				mob.getNavigation().stop();
				mob.getMoveControl().setWait();
			}
		}
		// Clearing motion and fall distance keeps scripted lifts and drops from causing fall
		// damage or drift.
		caster.setDeltaMovement(Vec3.ZERO);
		caster.resetFallDistance();
		caster.hurtMarked = true;
	}

	/** The farthest whole-block step along {@code direction} with room for feet and head. */
	private static Vec3 safeStep(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 direction, double distance) {
		Vec3 flat = new Vec3(direction.x, 0, direction.z);
		// A direction with no horizontal part leaves the caster where he is.
		if (flat.lengthSqr() < 1e-6) return from;
		Vec3 unit = flat.normalize();
		Vec3 best = from;
		// Tests 1, 2, ... up to `distance` blocks out and keeps the last clear spot. With a wall 3
		// blocks back, the step is 2 blocks.
		for (double d = 1.0; d <= distance; d += 1.0) {
			Vec3 at = from.add(unit.scale(d));
			BlockPos feet = BlockPos.containing(at);
			if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
					|| !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) break;
			best = at;
		}
		return best;
	}

	private static List<LivingEntity> near(ServerLevel level, LivingEntity caster, Vec3 point, double radius) {
		// A vertical cylinder: horizontal radius as given, height within radius + 2 of the point.
		AABB box = new AABB(point, point).inflate(radius, radius + 2.0, radius);
		return CombatGeometry.livingEntities(level, caster, box,
				e -> valid(caster, e) && horizontal(e.position(), point) <= radius && Math.abs(e.getY() - point.y) < radius + 2.0);
	}

	private static double horizontal(Vec3 a, Vec3 b) {
		double dx = a.x - b.x;
		double dz = a.z - b.z;
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		// Null or unknown ids and dead entities all give null.
		return id != null && level.getEntity(id) instanceof LivingEntity e && e.isAlive() ? e : null;
	}

	private static boolean valid(LivingEntity caster, LivingEntity e) {
		if (e == null || e == caster || !e.isAlive() || e.isSpectator()) return false;
		// Marker armor stands are ignored, and creative players are never targeted.
		if (e instanceof ArmorStand stand && stand.isMarker()) return false;
		return (!(e instanceof ServerPlayer other) || !other.isCreative()) && KendoCaster.mayHit(caster, e);
	}

	/** The visible body closest to the player's crosshair, favouring nearer ones. */
	private static LivingEntity pickTarget(ServerPlayer caster, double range) {
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 look = caster.getLookAngle().normalize();
		Vec3 end = eye.add(look.scale(range));
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(eye, end).inflate(3.0), x -> valid(caster, x))) {
			Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
			Vec3 to = c.subtract(eye);
			double along = to.dot(look);
			// Bodies closer than half a block along the ray, or past its end, are ignored.
			if (along < 0.5 || along > range) continue;
			double miss = c.distanceTo(eye.add(look.scale(along)));
			// The aim tolerance grows by 0.06 blocks per block of distance. At 20 blocks a body
			// 0.6 wide allows max(1.6, 1.5) + 1.2 = 2.8. Bodies behind blocks are skipped.
			if (miss > Math.max(1.6, e.getBbWidth() * 0.5 + 1.2) + along * 0.06
					|| level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS) continue;
			// Distance plus twice the squared miss, so a body slightly off the crosshair beats a
			// distant one dead on it.
			double score = along + miss * miss * 2.0;
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	/** The block surface being looked at, or null if none is in range. */
	private static Vec3 lookPoint(LivingEntity caster, double range) {
		// The cast is sound because both callers only reach here on the server.
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 end = eye.add(caster.getLookAngle().scale(range));
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (hit.getType() == HitResult.Type.MISS) return null;
		Vec3 at = hit.getLocation();
		// The height is floored after a small nudge, so a hit on a block's top face snaps to that
		// face rather than the block below.
		return new Vec3(at.x, Math.floor(at.y + 0.01), at.z);
	}

	private static void cue(LivingEntity caster, HyorinMovePayload payload) {
		// Sends to the caster, if a player, and to every player tracking him.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	private static void cueTarget(Entity target, HyorinMovePayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, payload);
	}

	private static void sound(Level level, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
		// The null player means everyone in range hears it, the caster included.
		level.playSound(null, at.x, at.y, at.z, sound.value(), SoundSource.PLAYERS, volume, pitch);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		// Null or empty messages are ignored; the message shows on the action bar, not in chat.
		if (player != null && message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}
}
