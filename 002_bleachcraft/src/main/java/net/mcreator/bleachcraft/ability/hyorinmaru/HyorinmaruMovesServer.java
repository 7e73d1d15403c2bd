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
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.network.HyorinMovePayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.boss.BossAirWalk;
import net.mcreator.bleachcraft.world.instance.Instances;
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
 * Server side of the ten Hyorinmaru moves: casting, per-tick timelines, damage, freeze and frost.
 */
public final class HyorinmaruMovesServer {
	/**
	 * These indices address every per-move table (CLIPS, CLIP_TICKS, RUN_TICKS, COSTS, LOOSE,
	 * NPC_REACH), so their order must match those arrays; indices from TENSO_JURIN up are the
	 * Bankai moves, which the Bankai checks rely on.
	 */
	private static final int DRAGON = 0, SHIHAI = 1, RYUSENKA = 2, HYOHEKI = 3, KOORI_NO_HA = 4,
			TENSO_JURIN = 5, SHINKU = 6, HYAKKASO = 7, JUJIKA = 8, ZANHYO = 9;

	/** Clip name per move. */
	private static final String[] CLIPS = new String[] {
			"hyorin_dragon", "hyorin_shihai", "hyorin_ryusenka_dash_slash", "hyorin_hyoheki",
			"hyorin_koori_no_ha_dash_slash", "hyorin_tenso_jurin", "hyorin_shinku", "hyorin_hyakkaso",
			"hyorin_jujika", "hyorin_zanhyo"};

	/** Clip length per move (ticks). */
	private static final int[] CLIP_TICKS = new int[] {46, 20, 20, 20, 21, 32, 82, 32, 22, 10};
	/** Server effect length per move (ticks). */
	private static final int[] RUN_TICKS = new int[] {120, 50, 36, 92, 44, 205, 132, 140, 92, 52};

	/** Cooldowns (ticks) for the ten Hyorinmaru moves. */
	public static final int CD_DRAGON = 240;
	public static final int CD_SHIHAI = 280;
	public static final int CD_RYUSENKA = 200;
	public static final int CD_HYOHEKI = 320;
	public static final int CD_KOORI_NO_HA = 280;
	public static final int CD_TENSO = 900;
	public static final int CD_SHINKU = 600;
	public static final int CD_HYAKKASO = 900;
	public static final int CD_JUJIKA = 700;
	public static final int CD_ZANHYO = 600;
	private static final double[] COSTS = {16, 18, 14, 16, 12, 30, 26, 34, 30, 20};
	/**
	 * One cast-local pixel is 1/16 block, so 420 px is 26.25 blocks and world(0, 30, -40) sits 2.5
	 * blocks ahead of and 1.875 blocks above the origin.
	 */
	private static final double PX = 0.0625;

	/** Ticks a frozen target is held. */
	private static final int HOLD = 60;
	private static final String SOURCE = "hyorinmaru";
	/**
	 * Cast ids start at 1 because 0 marks passive melee holds; ending a run releases only holds
	 * with its own id, so it never lifts a passive freeze.
	 */
	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
	/**
	 * Runs are removed while the tick loop walks them, so every loop that may end a run iterates
	 * over a copy.
	 */
	private static final List<Run> RUNS = new ArrayList<>();
	/** Passive frost stacks: target uuid -> {caster uuid -> {stacks, lastHitTick}}. */
	private static final Map<UUID, Map<UUID, int[]>> FROST = new HashMap<>();
	/**
	 * A passive frost stack left this many ticks without a new hit thaws away.
	 */
	private static final int FROST_LAST = 120;
	/** Melee hits that stack frost before the target freezes. */
	private static final int PASSIVE_RINGS = 5;
	/** Tick per move at which the move leaves the hand; interrupted before it, the move ends outright. */
	private static final int[] LOOSE = {29, 7, 7, 11, 8, 9, CLIP_TICKS[SHINKU],
			(int) HyorinMovesMotion.HYAKKASO_HOLE[0] + 1, 12, 4};
	/** Reach per move for an NPC's target. */
	private static final double[] NPC_REACH = {28, 26, 9, 24, 29, 24, 24, 30, 24, 24};
	/** NPC Ryusenka wind-up (ticks) before it fires. */
	private static final int RYUSENKA_NPC_WIND = 9;
	/** Radius of the NPC Ryusenka ground tell. */
	private static final double RYUSENKA_CATCH = 2.5;

	/** Frozen victims of NPC casters: who is held, by which cast, until when. */
	private static final List<Hold> HOLDS = new ArrayList<>();
	/**
	 * Player Dragon range when the point is fixed at the loose tick; the cast-time aim in tryUse
	 * uses the same 28.
	 */
	private static final double DRAGON_RANGE = 28.0;
	private static final double NPC_DRAGON_TELL = 4.0;
	private static final String RYUSENKA_SLASH = "katana_slash_diag_l2r";

	private HyorinmaruMovesServer() {
	}

	public static boolean isImplemented(String rawSkillId) {
		return HyorinmaruSkills.isHyorinmaruAbility(rawSkillId);
	}

	/**
	 * Bankai here means only that Bankai is active; an unknown id has no cooldown and returns 0.
	 */
	public static int cooldownTicks(ServerPlayer player, String rawSkillId) {
		boolean bankai = player != null && HyorinmaruBankaiServer.isActive(player);
		return switch (HyorinmaruSkills.normalize(rawSkillId)) {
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
	 * Without a player, plain keys report their Shikai cooldown.
	 */
	public static int cooldownTicks(String rawSkillId) {
		return cooldownTicks(null, rawSkillId);
	}

	/** Bankai swaps each key's Shikai move for its Bankai counterpart. */
	public static boolean tryUse(ServerPlayer player, int slot1to9, String rawSkillId) {
		// Only the five plain keys map to moves for players; a "hyorinmaru_bankai_*" id returns
		// false here.
		if (!canUse(player)) return false;
		boolean bankai = HyorinmaruBankaiServer.isActive(player) && HyorinmaruUtils.hasBankaiUnlocked(player);
		int move = switch (HyorinmaruSkills.normalize(rawSkillId)) {
			case "hyorinmaru_c" -> bankai ? TENSO_JURIN : DRAGON;
			case "hyorinmaru_x" -> bankai ? SHINKU : SHIHAI;
			case "hyorinmaru_z" -> bankai ? HYAKKASO : RYUSENKA;
			case "hyorinmaru_g" -> bankai ? JUJIKA : HYOHEKI;
			case "hyorinmaru_r" -> bankai ? ZANHYO : KOORI_NO_HA;
			default -> -1;
		};
		if (move < 0) return false;
		if (busy(player)) {
			sendActionBar(player, "Hyorinmaru is already answering.");
			return false;
		}

		/* Resolve the targeting before spending, so a failed cast never costs Reiryoku. */
		LivingEntity target = null;
		Vec3 point = null;
		switch (move) {
			// A provisional point; player Dragon re-aims at tick 28 when it is loosed.
			case DRAGON -> point = aim(player.level(), player, 28).feet();
			// Ryusenka and Shinku proceed without a target; Ryusenka then lands ahead of the
			// caster and misses.
			case RYUSENKA -> target = pickTarget(player, 9);
			case SHINKU -> target = pickTarget(player, 24);
			case HYAKKASO, JUJIKA -> {
				target = pickTarget(player, move == HYAKKASO ? 30 : 24);
				point = target != null ? target.position() : lookPoint(player, move == HYAKKASO ? 30 : 24);
				if (point == null) { //<-- Pillars need somewhere to rise.
					sendActionBar(player, "Nothing in sight to cast it on.");
					return false;
				}
			}
			default -> {
			}
		}
		if (!AbilityUtils.spendRei(player, COSTS[move])) {
			sendActionBar(player, "Hyorinmaru needs " + (int) COSTS[move] + " Reiryoku.");
			return false;
		}
		// Targeted moves without a point land on the target's feet at cast time.
		if (point == null && target != null) point = target.position();
		// The cast yaw is frozen here; every cast-local point of the run is built from it.
		start(player, move, target, point, player.getYRot());
		return true;
	}

	public static boolean useNpc(LivingEntity caster, String rawSkillId) {
		return useNpc(caster, rawSkillId, null);
	}

	/** {@code told} names the target explicitly; without one the NPC's own combat target is used. */
	public static boolean useNpc(LivingEntity caster, String rawSkillId, @Nullable LivingEntity told) {
		// Players go through tryUse, so they are turned away here.
		if (caster == null || caster instanceof ServerPlayer || !caster.isAlive()) return false;
		if (!(caster.level() instanceof ServerLevel level)) return false;
		int move = switch (HyorinmaruSkills.normalize(rawSkillId)) {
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
		// Bankai moves need the NPC to be in Bankai.
		if (move >= TENSO_JURIN && !HyorinmaruBankaiServer.npcBankai(caster)) return false;
		if (HyorinmaruBankaiServer.npcReleasing(caster) || busy(caster)) return false;
		if (!CombatControlService.canAct(caster, CombatAction.ELEMENT_MOVE)) return false;
		/* Bankai moves only take a target that was named explicitly. */
		LivingEntity aimed = move >= TENSO_JURIN && told == null ? null : npcTarget(caster, told, NPC_REACH[move]);
		// NPC Ryusenka never fires blind.
		if (move == RYUSENKA && aimed == null) return false;
		/* Without a named target, Dragon aims where the NPC looks. */
		Vec3 told2 = move == DRAGON && told == null ? lookPoint(caster, 32) : null;
		Vec3 point = switch (move) {
			case DRAGON -> told2 != null ? told2 : aimed != null ? aimed.position() : aim(level, caster, 28).feet();
			// Safe: the check above guarantees aimed is set for Ryusenka.
			case RYUSENKA -> aimed.position();
			case SHINKU -> aimed != null ? aimed.position() : null;
			case HYAKKASO, JUJIKA -> aimed != null ? aimed.position() : lookPoint(caster, NPC_REACH[move]);
			default -> null;
		};
		// Pillars need a point to rise from, as for players.
		if ((move == HYAKKASO || move == JUJIKA) && point == null) return false;
		Vec3 facing = told2 != null ? told2 : aimed != null ? aimed.position() : null;
		float yaw = facing != null ? yawToward(caster.position(), facing, caster.getYRot()) : caster.getYRot();
		/* A move still in hand is let go before the new one starts. */
		for (Run old : RUNS) if (old.caster.equals(caster.getUUID()) && !old.loose) loosen(caster, old);
		// Only these moves keep a target from cast; Dragon chooses its foe when loosed at tick 28.
		start(caster, move, move == RYUSENKA || move == SHINKU || move == HYAKKASO || move == JUJIKA ? aimed : null, point, yaw);
		return true;
	}

	/** True while the caster still has one of its moves in hand. */
	public static boolean moveActive(LivingEntity caster) {
		if (caster == null) return false;
		for (Run r : RUNS) if (r.caster.equals(caster.getUUID()) && inHand(r, caster.level().getGameTime())) return true;
		return false;
	}

	/** Cancels moves still in hand: before their loose tick they end outright, after it they are only let go. */
	public static void interrupt(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(caster.getUUID()) || !inHand(run, now)) continue;
			// Example: Dragon (loose tick 29) ends at tick 20 but is only let go at tick 30.
			// Shinku's loose tick equals its clip length, so while in hand it always ends
			// outright.
			if (now - run.startTick < LOOSE[run.move]) {
				end(level, caster, run, false);
				continue;
			}
			loosen(caster, run);
		}
	}

	/** Ends every run of an NPC caster and drops its holds and passive frost stacks. */
	public static void clearNpc(LivingEntity caster) {
		if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(caster.getUUID())) continue;
			long t = now - run.startTick;
			// The wall stands from tick 10 to 89; only then does ending it play the shatter and
			// send the shatter event (3) rather than the plain end (5).
			boolean wall = run.move == HYOHEKI && t >= 10 && t < 90;
			if (wall) sound(level, run.world(0, 30, -40), BleachSounds.HYORIN_SHATTER_WALL, 1.5F, 1);
			end(level, caster, run, wall);
		}
		releaseHolds(level, caster, h -> true);
		// Frost this caster laid on any target is dropped, then targets left with no stacks.
		FROST.values().forEach(byCaster -> byCaster.remove(caster.getUUID()));
		FROST.values().removeIf(Map::isEmpty);
	}

	private static LivingEntity npcTarget(LivingEntity caster, double range) {
		return npcTarget(caster, null, range);
	}

	/** The named target, else the NPC's combat target, if it is within reach and in sight. */
	private static LivingEntity npcTarget(LivingEntity caster, @Nullable LivingEntity told, double range) {
		LivingEntity target = told != null ? told : caster instanceof KendoCaster.Npc npc ? npc.kendoTarget()
				: caster instanceof Mob mob ? mob.getTarget() : null;
		if (target == null || target.isRemoved() || target.level() != caster.level() || !valid(caster, target)) return null;
		/* Distance from the eye to the nearest point of the target's bounding box. */
		AABB box = target.getBoundingBox();
		Vec3 eye = caster.getEyePosition();
		// Each axis gap is zero when the eye lies within the box span; e.g. box x 10..11 and eye x
		// 7 give dx = 3.
		double dx = Math.max(Math.max(box.minX - eye.x, 0), eye.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - eye.y, 0), eye.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - eye.z, 0), eye.z - box.maxZ);
		return dx * dx + dy * dy + dz * dz <= range * range && caster.hasLineOfSight(target) ? target : null;
	}

	private static float yawToward(Vec3 from, Vec3 to, float otherwise) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		// Minecraft yaw: 0 faces +z and 90 faces -x, so atan2(-dx, dz) with dx = -1, dz = 0 gives
		// 90. Under about 0.001 blocks apart the direction is meaningless, so the fallback yaw is
		// kept.
		return dx * dx + dz * dz > 1.0e-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : otherwise;
	}

	private static boolean canUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
		if (HyorinmaruBankaiServer.isMovesBlocked(player)) return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
		if (!HyorinmaruUtils.hasShikaiUnlocked(player) || !HyorinmaruUtils.isHoldingHyorinmaru(player)) {
			sendActionBar(player, "Hyorinmaru Shikai must be drawn.");
			return false;
		}
		return true;
	}

	/**
	 * Lockout per move from its start: Dragon 40 ticks, Ryusenka 20, Koori no Ha 10, Shinku 72;
	 * other player moves never block. During an NPC wind-up t is negative, so it counts as busy.
	 */
	private static boolean busy(LivingEntity player) {
		long now = player.level().getGameTime();
		for (Run r : RUNS) {
			if (!r.caster.equals(player.getUUID())) continue;
			int t = (int) (now - r.startTick);
			if ((r.move == DRAGON && t < 40) || (r.move == RYUSENKA && t < CLIP_TICKS[RYUSENKA])
					|| (r.move == KOORI_NO_HA && t < 10) || (r.move == SHINKU && t < 72)) return true;
			// An NPC may hold only one Bankai move in hand at a time.
			if (r.npc && r.move >= TENSO_JURIN && inHand(r, now)) return true;
		}
		return false;
	}

	private static final class Run {
		final UUID caster;
		final ResourceKey<Level> dimension;
		final int castId;
		final int move;
		final long startTick;
		/** Caster position and yaw at cast time: every effect world point is built from this frame. */
		final Vec3 origin;
		final float yaw;
		UUID targetId;
		int targetEntityId;
		Vec3 point;
		/** Whether the strike connected. */
		boolean hit, missed, broken;
		/**
		 * -1 until a hit tick is recorded.
		 */
		int hitTick = -1;
		/** Victims already struck by this cast. */
		final Set<UUID> struck = new HashSet<>();
		/** Shinku: continuous contact accumulation per victim. */
		final Map<UUID, int[]> contact = new HashMap<>();
		/**
		 * Fixed at construction; decides whether roots are tracked and holds recorded.
		 */
		final boolean npc;
		/** The move has left the hand and the caster's root is lifted. */
		boolean loose;
		boolean ended;
		/** End tick of the root this run put on an NPC caster; 0 when there is none to lift. */
		long rootUntil;
		/** Shinku: the NPC caster's current look direction. */
		float lookYaw;
		float lookPitch;
		/** Wind-up ticks before the move fires; the start tick is the fire tick. */
		final int wind;
		/** Id of the ground telegraph shown for this cast. */
		long tellId;

		/**
		 * With a wind-up, startTick lies in the future and t stays negative until the move fires.
		 */
		Run(LivingEntity caster, int move, LivingEntity target, Vec3 point, float yaw, int wind) {
			this.caster = caster.getUUID();
			this.dimension = caster.level().dimension();
			this.castId = CAST_IDS.getAndIncrement();
			this.move = move;
			// A negative wind-up counts as none.
			this.wind = Math.max(0, wind);
			this.startTick = caster.level().getGameTime() + this.wind;
			this.origin = caster.position();
			this.yaw = yaw;
			this.lookYaw = yaw;
			this.lookPitch = caster.getXRot();
			this.npc = !(caster instanceof ServerPlayer);
			this.targetId = target == null ? null : target.getUUID();
			this.targetEntityId = target == null ? -1 : target.getId();
			this.point = point;
		}

		/** Cast-local (pixels: +x wielder's right, +y up, +z behind) -> world. */
		Vec3 world(double rx, double ry, double rz) {
			// Yaw 0 maps +x to world -x and +z to world -z, so forward is negative z in cast
			// space.
			double r = Math.toRadians(yaw);
			double s = Math.sin(r), c = Math.cos(r);
			return new Vec3(origin.x + (-c * rx + s * rz) * PX, origin.y + ry * PX, origin.z + (-s * rx - c * rz) * PX);
		}

		/** Inverse of {@link #world}. */
		double[] local(Vec3 w) {
			// Undoes the translation and scale, then the rotation; local(world(x, y, z)) returns
			// {x, y, z}.
			double r = Math.toRadians(yaw);
			double s = Math.sin(r), c = Math.cos(r);
			double dx = (w.x - origin.x) / PX;
			double dz = (w.z - origin.z) / PX;
			return new double[] {-c * dx - s * dz, (w.y - origin.y) / PX, s * dx - c * dz};
		}

		/** Unit vector along the cast yaw. */
		Vec3 ahead() {
			// Yaw 0 gives (0, 0, 1), matching the world() frame.
			double r = Math.toRadians(yaw);
			return new Vec3(-Math.sin(r), 0, Math.cos(r));
		}
	}

	private static void start(LivingEntity caster, int move, LivingEntity target, Vec3 point, float yaw) {
		/* NPC Ryusenka gets a wind-up with a ground tell before it fires. */
		boolean wound = move == RYUSENKA && !(caster instanceof ServerPlayer);
		// Example: an NPC Ryusenka gets wind 9, so it fires 9 ticks after the cast.
		Run run = new Run(caster, move, target, point, yaw, wound ? RYUSENKA_NPC_WIND : 0);
		RUNS.add(run);
		if (wound && caster.level() instanceof ServerLevel level) {
			Vec3 at = point != null ? point : fallbackPoint(run, move);
			// The tell is created at startTick - wind and lasts wind + 6 ticks, so it vanishes 6
			// ticks after the fire tick.
			run.tellId = GroundTelegraph.show(level, caster, TelegraphShape.circle(at, RYUSENKA_CATCH), run.wind + 6, 4);
			KendoCaster.face(caster, ryusenkaYaw(run), run.wind + CLIP_TICKS[move]);
			sound(level, caster.position(), BleachSounds.HYORIN_FROST, 1f, 1.2f);
			// begin is deferred; the tick loop calls it when t reaches 0.
			return;
		}
		begin(caster, run);
	}

	private static void begin(LivingEntity caster, Run run) {
		int move = run.move;
		Vec3 point = run.point;
		// 72 ticks of root matches Shinku's busy window and outlasts its beam (ticks 10 to 70).
		if (move == SHINKU) root(caster, run, 72, "hyorinmaru_shinku");
		KendoCaster.playClip(caster, CLIPS[move], CLIP_TICKS[move]);
		// Dashing moves always turn the caster to the dash direction; the others only turn NPCs,
		// so a player keeps free look.
		if (move != RYUSENKA && move != KOORI_NO_HA) {
			if (run.npc && move == SHINKU) {
				if (caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(run.yaw, CLIP_TICKS[move]);
			} else if (run.npc) KendoCaster.face(caster, run.yaw, CLIP_TICKS[move]);
		} else {
			KendoCaster.face(caster, move == RYUSENKA ? ryusenkaYaw(run) : run.yaw, CLIP_TICKS[move]);
		}
		// Only moves with a landing point send one to the client; the others draw from origin and
		// yaw.
		Vec3 aim = switch (move) {
			case DRAGON, RYUSENKA, SHINKU -> point != null ? point : fallbackPoint(run, move);
			case SHIHAI, HYOHEKI, KOORI_NO_HA, TENSO_JURIN, ZANHYO -> null;
			default -> point;
		};
		cue(caster, HyorinMovePayload.cast(caster.getId(), run.castId, move, run.startTick, run.origin,
				run.yaw, aim, run.targetEntityId));
	}

	/** A move is in hand until it is let go, ends, or its clip runs out. */
	private static boolean inHand(Run run, long now) {
		// A run counts as in hand only for its clip length, even though its effects run longer.
		return !run.loose && !run.ended && now - run.startTick < CLIP_TICKS[run.move];
	}

	private static void loosen(LivingEntity caster, Run run) {
		run.loose = true;
		unroot(caster, run);
	}

	private static void end(ServerLevel level, LivingEntity caster, Run run, boolean shatter) {
		run.ended = true;
		RUNS.remove(run);
		/* A telegraph is only cancelled while it can still be showing. */
		if (run.tellId != 0 && level.getGameTime() - run.startTick <= 6) GroundTelegraph.cancel(level, caster, run.tellId);
		// Event 3 is sent for a shatter, 5 for a plain end.
		cue(caster, HyorinMovePayload.event(shatter ? 3 : 5, caster.getId(), run.castId, level.getGameTime(), null, -1));
		// Holds placed by this cast are released too, but not passive melee holds (cast id 0).
		unroot(caster, run);
		releaseHolds(level, caster, h -> h.castId() == run.castId);
	}

	/** Lifts a root this run put on the caster, unless a later control outlasts it. */
	private static void unroot(LivingEntity caster, Run run) {
		// Only NPC roots set rootUntil; a player's root is left to expire on its own.
		if (run.rootUntil <= 0) return;
		// Lifted only if the current lock ends no later than this run's, so a longer control from
		// elsewhere stays.
		if (caster.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0L) <= run.rootUntil)
			CombatControlService.clearMovementLock(caster);
		if (CombatControlService.getControlUntil(caster, CombatControlType.SOFT_CC) <= run.rootUntil)
			CombatControlService.clearType(caster, CombatControlType.SOFT_CC);
		run.rootUntil = 0;
	}

	private static void root(LivingEntity caster, Run run, int ticks, String source) {
		if (!run.npc) {
			CombatControlService.lockMovement(caster, ticks, source);
			return;
		}
		CombatControlService.lockMovement(caster, caster, ticks, source);
		// Recorded so unroot can tell whether a later control replaced this one.
		run.rootUntil = caster.level().getGameTime() + ticks;
	}

	/** Where a move lands when it has no point of its own: straight ahead of the cast origin. */
	private static Vec3 fallbackPoint(Run run, int move) {
		// Dragon lands 12 blocks ahead, Ryusenka 6, anything else 20.
		double reach = move == DRAGON ? 12 : move == RYUSENKA ? 6 : 20;
		return run.origin.add(run.ahead().scale(reach));
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		HyorinmaruBankaiServer.tickNpcs();
		if (!HOLDS.isEmpty()) {
			// Holds are dropped once the overworld clock reaches their end.
			long now = event.getServer().overworld().getGameTime();
			HOLDS.removeIf(h -> now >= h.until());
		}
		// With no runs, only passive frost needs ageing.
		if (RUNS.isEmpty()) {
			if (!FROST.isEmpty()) thawPassive(event);
			return;
		}
		List<Run> done = new ArrayList<>();
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.ended) continue;
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = !run.npc ? event.getServer().getPlayerList().getPlayer(run.caster)
					: level != null && level.getEntity(run.caster) instanceof LivingEntity le ? le : null;
			// Entry into the caster's instance is always undone in the finally block, even when
			// the run ends early.
			UUID instPrev = Instances.enter(Instances.instanceOf(caster));
			try {
				// A vanished, dead or relocated caster ends the run; the end event carries tick 0.
				if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
					if (caster != null)
						cue(caster, HyorinMovePayload.event(5, caster.getId(), run.castId, 0, null, -1));
					done.add(run);
					continue;
				}
				int t = (int) (level.getGameTime() - run.startTick);
				// Effects run for ticks 0 through RUN_TICKS inclusive; Dragon, for example, runs
				// 121 ticks.
				if (t > RUN_TICKS[run.move]) {
					done.add(run);
					continue;
				}
				/* An NPC whose move was cut off mid-clip: end it before its loose tick, let it go after. */
				if (run.npc && inHand(run, level.getGameTime()) && caster instanceof KendoCaster.Npc npc
						&& !npc.kendoMoveLive()) {
					if (t < LOOSE[run.move]) {
						end(level, caster, run, false);
						continue;
					}
					loosen(caster, run);
				}
				if (t < 0) continue; //<-- Still winding up.
				// begin sends the cast cue when a wound-up move fires rather than when it was
				// called.
				if (t == 0 && run.wind > 0) begin(caster, run); //<-- A wound-up move fires now.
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
						default -> {
						}
					}
				} catch (RuntimeException e) { //<-- A failing move ends its own run only.
					done.add(run);
					BleachcraftMod.LOGGER.warn("Hyorinmaru move {} failed at tick {}", CLIPS[run.move], t, e);
				}
			} finally {
				Instances.exit(instPrev);
			}
		}
		// Removed after the loop so the copy being walked stays consistent.
		RUNS.removeAll(done);
		thawPassive(event);
	}

	/** Dragon: the caster's height above the origin over the leap (blocks). */
	private static double leap(double t) {
		// Worked heights: t 8 gives 1.25, t 11 gives 2.5, t 29 gives 2.62, t 34 gives 1.31, and t
		// 39 brings the caster back to 0.
		if (t < 5) return 0;
		if (t < 11) return 2.5 * (t - 5) / 6;
		if (t < 29) return 2.5 + 0.12 * (t - 11) / 18;
		if (t < 39) return 2.62 * (1 - (t - 29) / 10);
		return 0;
	}

	private static void dragon(ServerLevel level, LivingEntity caster, Run run, int t) {
		// A move that has been let go no longer moves the caster.
		if (!run.loose && t >= 5 && t <= 39) carry(level, caster, new Vec3(run.origin.x, run.origin.y + leap(t), run.origin.z));
		if (t == 3) sound(level, caster.position(), BleachSounds.HYORIN_WHOOSH_LEAP, 1f, 1f);
		if (t == 10) sound(level, caster.position(), BleachSounds.HYORIN_DRAGON_ROAR_SHIKAI, 2f, 1f);
		if (t == 20) sound(level, caster.position(), BleachSounds.HYORIN_DRAGON_COIL_SHIKAI, 1.5f, 1f);
		if (t == 27) sound(level, caster.position(), BleachSounds.HYORIN_DRAGON_SHOOT, 2f, 1f);
		/* The dragon is loosed: the point and target are fixed now. */
		if (t == 28) {
			// Tick 28 is one before Dragon's loose tick, so the point is fixed while the move is
			// still in hand.
			if (run.npc) {
				if (run.point == null) run.point = fallbackPoint(run, DRAGON);
				LivingEntity foe = npcTarget(caster, 32);
				run.targetId = foe == null ? null : foe.getUUID();
				run.targetEntityId = foe == null ? -1 : foe.getId();
			} else {
				Aim aim = aim(level, caster, DRAGON_RANGE);
				run.point = aim.feet();
				run.targetId = aim.entity() == null ? null : aim.entity().getUUID();
				run.targetEntityId = aim.entity() == null ? -1 : aim.entity().getId();
			}
			cue(caster, HyorinMovePayload.event(8, caster.getId(), run.castId,
					level.getGameTime(), run.point, run.targetEntityId));
			if (run.npc) KendoCaster.face(caster, yawToward(caster.position(), run.point, run.yaw),
					CLIP_TICKS[DRAGON] - t);
		}
		Vec3 point = run.point != null ? run.point : fallbackPoint(run, DRAGON);
		// The hit tick follows the client's flight path to the point, so farther points land
		// later.
		int hit = (int) Math.ceil(HyorinMovesMotion.dragonHit(run.local(point)));
		// The impact sound leads the hit by 3 ticks but never before tick 29; a hit at 35 sounds
		// at 32, at 30 sounds at 29.
		if (t == Math.min(hit, Math.max(hit - 3, 29))) sound(level, point, BleachSounds.HYORIN_DRAGON_IMPACT, 2f, 1f);
		if (t == hit) {
			HyorinmaruTerrain.dragonImpact(level, terrainBy(caster), run.startTick, run.origin, point);
			LivingEntity victim = living(level, run.targetId);
			// NPC casts use the dodge rule within 4 blocks; players miss only if the victim is
			// more than 4 blocks from the point.
			boolean away = victim != null && (run.npc ? !DodgeRule.stillThere(victim, point, 4) : victim.position().distanceTo(point) > 4);
			if (victim == null || !KendoCaster.mayHit(caster, victim) || away) victim = null;
			if (victim == null) {
				/* No aimed victim: take the nearest one within reach of the impact point. */
				double catchAt = run.npc ? 5 : 2.5;
				// NPC casts catch within 5 blocks, player casts within 2.5; on equal distance the
				// later body wins because of <=.
				double best = catchAt;
				for (LivingEntity e : near(level, caster, point, catchAt)) {
					if (run.npc && !DodgeRule.stillThere(e, point, 4)) continue;
					double d = e.position().distanceTo(point);
					if (d <= best) {
						best = d;
						victim = e;
					}
				}
			}
			if (victim == null) {
				run.missed = true;
				cue(caster, HyorinMovePayload.event(2, caster.getId(), run.castId,
						level.getGameTime(), null, -1));
			} else {
				run.hit = true;
				// The victim is pulled onto the impact point before damage and freeze.
				victim.teleportTo(point.x, point.y, point.z);
				hurt(level, caster, victim, 14f, "ice_dragon");
				freeze(caster, victim, HOLD);
				held(caster, run.castId, victim, HOLD, true);
				cueTarget(victim, HyorinMovePayload.frozen(victim.getId(), level.getGameTime(), HOLD));
			}
		}
		// Sounds on the last tick of the hold.
		if (run.hit && t == hit + HOLD - 1) sound(level, point, BleachSounds.HYORIN_SHATTER_TOMB, 1.2f, 1f);
	}

	private static void shihai(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 4) sound(level, caster.position(), BleachSounds.HYORIN_SLASH, 1f, 0.9f);
		if (t == 6) sound(level, caster.position(), BleachSounds.HYORIN_SHIHAI_WAVE, 2.5f, 1f);
		if (t == 33) sound(level, run.world(0, 60, -420), BleachSounds.HYORIN_COLOSSAL_BREAK_FAR, 3f, 1f);
		if (t == 6) HyorinmaruTerrain.shihaiWave(level, terrainBy(caster), run.startTick, run.origin, run.yaw);
		// The wave acts from tick 6 through 34.
		if (t < 6 || t > 34) return;
		/* The wave front advances 15px per tick up to 420px, widening as it goes. */
		double dPx = Math.min(420, 24 + 15 * (t - 6));
		// Example: at t = 16 the front is 174 px out and 145.7 px wide; the reach caps at 420 px
		// (26.25 blocks) with a width of 281 px.
		double wPx = 50 + 0.55 * dPx;
		double height = 9.375;
		// The search box must cover the whole arc plus 2 blocks of slack.
		double horizontalSlack = (dPx + wPx) * PX + 2;
		AABB box = new AABB(run.origin, run.origin).inflate(horizontalSlack, Math.max(height, 32) + 2, horizontalSlack);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			if (run.struck.contains(e.getUUID())) continue;
			double[] l = run.local(e.position());
			// Sideways position as a fraction of the wave width; beyond 1.05 is outside the arc.
			double s = l[0] / wPx;
			if (Math.abs(s) > 1.05) continue; //<-- Off the arc.
			/* Height band measured against both the cast plane and the ground under the victim. */
			double ground = (HyorinGround.height(level, e.getX(), run.origin.y, e.getZ()) - run.origin.y) / PX;
			// Band from 16 px below to 150 px (9.375 blocks) above, measured from the lower and
			// higher of the cast plane and the victim's ground.
			if (l[1] < Math.min(0, ground) - 16 || l[1] > Math.max(0, ground) + 150) continue;
			/* The front curves back towards the flanks. */
			double forward = -l[2];
			// At s = ±1 the front is 0.32 × width behind its centre; with d 200 px and w 160 px
			// the flanks sit at 148.8 px.
			double front = dPx - 0.32 * wPx * s * s;
			// Only bodies within 22 px of the front are struck, and each at most once per cast.
			if (Math.abs(forward - front) > 22) continue;
			run.struck.add(e.getUUID());
			hurt(level, caster, e, 8f, "kori_no_shihai");
			frost(caster, e, 2, 70);
			e.setDeltaMovement(e.getDeltaMovement().add(run.ahead().scale(0.6)).add(0, 0.25, 0));
			e.hurtMarked = true;
		}
	}

	private static void ryusenka(ServerLevel level, LivingEntity caster, Run run, int t) {
		Vec3 point = run.point != null ? run.point : fallbackPoint(run, RYUSENKA);
		Vec3 flat = new Vec3(point.x - run.origin.x, 0, point.z - run.origin.z);
		Vec3 toward = flat.lengthSqr() > 1e-6 ? flat.normalize() : run.ahead();
		/* The dash stops just short of the strike point. */
		Vec3 stop = point.subtract(toward.scale(1.875));
		// Stops 1.875 blocks (30 px) short of the point.
		if (t == 1) sound(level, caster.position(), BleachSounds.HYORIN_WHOOSH_LUNGE, 1f, 1f);
		if (t == 3) sound(level, point, BleachSounds.HYORIN_RYUSENKA_BLOOM, 1.5f, 1f);
		if (t == 14) sound(level, point, BleachSounds.HYORIN_SHATTER_FLOWER, 1.5f, 1f);
		KatanaMelee.Slash cut = KatanaMelee.slash(RYUSENKA_SLASH);
		int contact = 6;
		// The dash ends on this tick of the client motion; the root covers the rest of the clip.
		int dashEnd = (int) HyorinMovesMotion.RYUSENKA_DASH[1];
		/* The swing sound keeps the slash's own offset from its hit frame. */
		if (cut != null && t == contact + cut.soundTick() - cut.hitTick()) {
			DeferredHolder<SoundEvent, SoundEvent> swing = BleachSounds.meleeSwing(cut.sound());
			if (swing != null) sound(level, caster.position(), swing, 1f, 1f);
		}
		// Example: with dashEnd 6 a player is rooted 15 ticks and an NPC 14; players get one extra
		// tick.
		if (!run.loose && t == dashEnd) root(caster, run, CLIP_TICKS[RYUSENKA] - dashEnd + (run.npc ? 0 : 1), "hyorinmaru_ryusenka");
		// Small 0.3-block drift during ticks 13 to 16.6, after the strike.
		if (!run.loose) step(level, caster, toward, 0.3, 13, 16.6, t);
		if (!run.loose && t >= 3 && t <= 6) {
			// f goes 0, 1/3, 2/3, 1 over ticks 3 to 6, so the caster reaches the stop point on the
			// strike tick.
			double f = (t - 3) / 3.0;
			carry(level, caster, new Vec3(
					run.origin.x + (stop.x - run.origin.x) * f,
					run.origin.y + (stop.y - run.origin.y) * f,
					run.origin.z + (stop.z - run.origin.z) * f));
		}
		// The strike needs the target within 2.5 blocks of the point, else the run is marked as
		// missed.
		if (t == 6) {
			strikeAndFreeze(level, caster, run, point, RYUSENKA_CATCH, 12f, 10, "ryusenka");
			HyorinmaruTerrain.ryusenka(level, terrainBy(caster), run.startTick, run.origin, stop, point);
		}
		// The follow-up hit at tick 15 comes only if the first strike landed.
		if (t == 15 && run.hit) {
			LivingEntity target = living(level, run.targetId);
			if (target != null && KendoCaster.mayHit(caster, target)) {
				hurt(level, caster, target, 8f, "ryusenka");
				target.setDeltaMovement(toward.scale(0.5).add(0, 0.3, 0));
				target.hurtMarked = true;
			}
		}
	}

	/** The yaw from the cast origin towards Ryusenka's strike point. */
	private static float ryusenkaYaw(Run run) {
		Vec3 point = run.point != null ? run.point : fallbackPoint(run, RYUSENKA);
		Vec3 flat = new Vec3(point.x - run.origin.x, 0, point.z - run.origin.z);
		return flat.lengthSqr() > 1e-6 ? (float) Math.toDegrees(Math.atan2(-flat.x, flat.z)) : run.yaw;
	}

	/** Moves the caster this tick's share of {@code blocks}, spread linearly over ticks {@code from}..{@code to}. */
	private static void step(ServerLevel level, LivingEntity caster, Vec3 direction, double blocks, double from, double to,
			int t) {
		// Example: 0.3 blocks over ticks 13 to 16.6 moves about 0.083 blocks on tick 14; later
		// ticks add only the difference, and ticks outside the range add nothing.
		double now = blocks * Math.clamp((t - from) / (to - from), 0, 1);
		double before = blocks * Math.clamp((t - 1 - from) / (to - from), 0, 1);
		if (now - before > 1e-6)
			carry(level, caster, caster.position().add(direction.x * (now - before), 0, direction.z * (now - before)));
	}

	/* Hyoheki: a curved ice wall in front of the caster from tick 10 to 90; it destroys enemy projectiles and pushes
	 * living enemies away from the wall. */
	private static void hyoheki(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 3) sound(level, run.world(0, 30, -40), BleachSounds.HYORIN_HYOHEKI_WEAVE, 1.5f, 1f);
		if (t == 90) {
			sound(level, run.world(0, 30, -40), BleachSounds.HYORIN_SHATTER_WALL, 1.5f, 1f);
			cue(caster, HyorinMovePayload.event(3, caster.getId(), run.castId,
					level.getGameTime(), null, -1));
		}
		if (t == 10) HyorinmaruTerrain.hyoheki(level, terrainBy(caster), run.startTick, run.origin, run.yaw);
		if (t < 10 || t >= 90) return;
		Vec3 centre = run.world(0, 29, -40);
		AABB box = new AABB(centre, centre).inflate(4, 3, 4);
		// All entities, not only living ones, so projectiles can be caught.
		for (Entity e : level.getEntities(caster, box, x -> x.isAlive() && !x.isSpectator())) {
			double[] l = run.local(e.position());
			// The wall spans 42 px to each side and from 8 px below to 62 px above the origin.
			if (Math.abs(l[0]) > 42 || l[1] < -8 || l[1] > 62) continue;
			// The wall bows toward the caster at its ends: 40 px ahead at the centre, about 29.6
			// px at x = ±42.
			double wallZ = -40 + l[0] * l[0] / 170;
			double off = l[2] - wallZ; //<-- <=0 in front of the wall, >0 behind it.
			// Only bodies within 10 px of the wall surface are affected.
			if (Math.abs(off) > 10) continue;
			if (e instanceof Projectile p) {
				// The caster's own projectiles pass through.
				if (p.getOwner() == caster) continue;
				sound(level, e.position(), BleachSounds.HYORIN_HYOHEKI_BLOCK, 1f, 1f);
				p.discard();
				continue;
			}
			if (e instanceof LivingEntity le && valid(caster, le)) {
				// Bodies beyond the wall are pushed farther away; those between caster and wall
				// are pushed back toward the caster.
				Vec3 push = run.ahead().scale(off <= 0 ? 0.45 : -0.45);
				le.setDeltaMovement(push.x, Math.max(le.getDeltaMovement().y, 0.05), push.z);
				le.hurtMarked = true;
			}
		}
	}

	/* Koori no Ha: a dash, a slash, then an arc-shaped wave travelling forward that strikes each victim once. */
	private static void kooriNoHa(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Runs every tick; the terrain side receives t itself.
		HyorinmaruTerrain.kooriNoHa(level, terrainBy(caster), run.startTick, t, run.origin, run.yaw);
		double dashLen = 80;
		double slash = 7;
		double speed = 20;
		double reach = 384;
		// 384 px at 20 px per tick gives a 19.2-tick life, so the wave ends at tick ceil(7 + 19.2)
		// = 27.
		double life = reach / speed;
		double[] dash = HyorinMovesMotion.KOORI_DASH;
		if (t == 1) sound(level, caster.position(), BleachSounds.HYORIN_WHOOSH_LUNGE, 1f, 1f);
		if (!run.loose && t >= dash[0] && t <= dash[1])
			carry(level, caster, run.world(0, 0, -dashLen * (t - dash[0]) / (dash[1] - dash[0])));
		if (t == (int) slash - 3) sound(level, run.world(0, 20, -dashLen), BleachSounds.HYORIN_SLASH, 1.2f, 0.9f);
		if (t == (int) slash - 1) sound(level, run.world(0, 20, -dashLen - 40), BleachSounds.HYORIN_KOORI_WAVE, 2.5f, 1f);
		if (!run.loose) step(level, caster, run.ahead(), 0.8, 13.4, 17.8, t);
		int end = (int) Math.ceil(slash + life);
		if (t == end) sound(level, run.world(0, 20, -dashLen - reach), BleachSounds.HYORIN_SHATTER_WALL, 2f, 1f);
		double a = t - slash;
		if (a < 0 || a > life) return;
		double halfWidth = 56;
		double trailHalf = 104;
		double span = Math.toRadians(62);
		// The struck band is one tick of travel wide; at a = 5 it runs from 80 to 100 px.
		double d1 = Math.min(reach, speed * a), d0 = Math.max(0, d1 - speed);
		// The arc radius grows from 56 px to 104 px as the front reaches full range.
		double radius = halfWidth + (trailHalf - halfWidth) * d1 / reach;
		Vec3 from = run.world(0, 0, -dashLen);
		AABB box = new AABB(from, from).inflate((dashLen + reach + trailHalf) * PX + 2, 4, (dashLen + reach + trailHalf) * PX + 2);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x1 -> valid(caster, x1))) {
			if (run.struck.contains(e.getUUID())) continue;
			double[] l = run.local(e.position().add(0, e.getBbHeight() * 0.5, 0));
			double x = l[0], ahead = -(l[2] + dashLen);
			double half = e.getBbWidth() * 0.5 / PX;
			// The arc covers 62° to each side, plus half the body width.
			if (l[1] < -24 || l[1] > 56 || Math.abs(x) > radius * Math.sin(span) + half) continue;
			/* The arc's front bends back towards its ends. */
			double reachX = Math.sqrt(Math.max(0, radius * radius - x * x)) - radius;
			// reachX is 0 at the centre and -radius at the arc's edge; 8 px of slack lies on both
			// sides of the band.
			if (ahead + half < d0 + reachX - 8 || ahead - half > d1 + reachX + 8) continue;
			run.struck.add(e.getUUID());
			hurt(level, caster, e, 12f, "kori_no_ha");
			frost(caster, e, 2, 80);
			e.setDeltaMovement(e.getDeltaMovement().add(run.ahead().scale(0.6)).add(0, 0.25, 0));
			e.hurtMarked = true;
		}
	}

	/* Tenso Jurin: four frost pulses around the cast origin, then a freeze of everything in the radius. */
	private static final int[] TENSO_RINGS = {60, 90, 120, 150};
	private static final int TENSO_FREEZE = 170;
	private static final double TENSO_RADIUS = 10;

	private static void tensoJurin(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 8) sound(level, run.origin, BleachSounds.HYORIN_TENSO_CALL, 3f, 1f);
		if (t == 20) sound(level, run.origin, BleachSounds.HYORIN_TENSO_RAIN, 2.5f, 1f);
		if (t == 88) sound(level, run.origin, BleachSounds.HYORIN_TENSO_SLEET, 2.5f, 1f);
		if (t == 138) sound(level, run.origin, BleachSounds.HYORIN_TENSO_SNOW, 2.5f, 1f);
		if (t == 159) sound(level, run.origin, BleachSounds.HYORIN_TENSO_FREEZE, 3f, 1f);
		if (t == TENSO_FREEZE) HyorinmaruTerrain.tensoFreeze(level, terrainBy(caster), run.startTick, run.origin);
		int ring = -1;
		// Ticks 60, 90, 120 and 150 are rings 1 to 4, so the slow amplifier climbs from 0 to 3.
		for (int i = 0; i < TENSO_RINGS.length; i++) if (TENSO_RINGS[i] == t) ring = i + 1;
		if (ring < 0 && t != TENSO_FREEZE) return;
		AABB box = new AABB(run.origin, run.origin).inflate(TENSO_RADIUS, 12, TENSO_RADIUS);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			// Cylinder test: 10 blocks across, with the box allowing 12 blocks up and down.
			if (horizontal(e.position(), run.origin) > TENSO_RADIUS) continue;
			if (t == TENSO_FREEZE) {
				hurt(level, caster, e, 6f, "tenso_jurin");
				freeze(caster, e, HOLD);
				held(caster, run.castId, e, HOLD, true);
				cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), HOLD));
			} else {
				hurt(level, caster, e, 2, "tenso_jurin");
				frost(caster, e, ring, 40);
			}
		}
	}

	/* Shinku: a channeled beam that follows the caster's look and grows to full length. Staying in it deals damage every
	 * 5 ticks, frost every 10 and freezes on the 40th tick of unbroken contact. */
	/** Muzzle offset in cast-local pixels. */
	private static final double[] MUZZLE = {4.9, 19.1, -32.0};
	/**
	 * The beam is live from tick 10 through 70.
	 */
	private static final int SHINKU_FROM = 10, SHINKU_TO = 70;
	private static final int SHINKU_FREEZE = 40, SHINKU_FROST = 10;
	/** Beam growth per tick, maximum length and radius (blocks). */
	private static final double SHINKU_GROW = 3.125, SHINKU_RANGE = 25, SHINKU_RADIUS = 0.9;
	/** Degrees per tick an NPC turns its beam. */
	private static final float SHINKU_NPC_TURN = 6.0F;

	private static void shinku(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 3) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_CHARGE, 1f, 1f);
		if (t == 8) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_FIRE, 2f, 1f);
		if (t == SHINKU_FROM) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_STREAM, 2f, 1f);
		if (t == SHINKU_TO) sound(level, caster.position(), BleachSounds.HYORIN_SHINKU_END, 1.5f, 1f);
		if (run.npc && t <= SHINKU_TO) turnNpc(level, caster, run, t);
		// The NPC keeps turning before the beam starts so it is already aimed when it fires.
		if (t < SHINKU_FROM || t > SHINKU_TO) return;
		// The muzzle turns with the caster's current yaw but stays anchored to the cast origin.
		Vec3 muzzle = muzzleAt(run, caster.getYRot());
		Vec3 aim = aimPoint(level, caster, caster.getEyePosition(), caster.getLookAngle(), SHINKU_RANGE);
		Vec3 dir = aim.subtract(muzzle);
		double full = dir.length();
		dir = full > 1e-6 ? dir.scale(1 / full) : run.ahead();
		// Grows 3.125 blocks per tick, reaching the 25-block cap at tick 18; it is cut short where
		// the sight line meets a block or body.
		double reach = Math.min(Math.min(SHINKU_RANGE, full), SHINKU_GROW * (t - SHINKU_FROM));
		Vec3 end = muzzle.add(dir.scale(reach));
		HyorinmaruTerrain.shinkuBeam(level, terrainBy(caster), run.startTick, t - SHINKU_FROM, muzzle, dir, reach);
		AABB box = new AABB(muzzle, end).inflate(1.9);
		Set<UUID> inBeam = new HashSet<>();
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, box, x -> valid(caster, x))) {
			Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
			double half = e.getBbWidth() * 0.5;
			// Projection clamped to the beam, so bodies behind the muzzle measure from the muzzle
			// itself.
			double along = Math.clamp((c.subtract(muzzle)).dot(dir), 0, reach + half);
			if (c.distanceTo(muzzle.add(dir.scale(along))) > SHINKU_RADIUS + half) continue;
			inBeam.add(e.getUUID());
			int[] held = run.contact.computeIfAbsent(e.getUUID(), id -> new int[2]);
			held[0]++;
			// Damage every 5th tick of contact.
			if (held[0] % 5 == 0) hurt(level, caster, e, 1.5f, "shinku");
			// Frost at contact ticks 10, 20 and 30 with rings 1 to 3.
			if (held[0] % SHINKU_FROST == 0 && held[0] < SHINKU_FREEZE) frost(caster, e, held[0] / SHINKU_FROST, 30);
			// Equality means the freeze triggers once; the count is never reset after it.
			if (held[0] == SHINKU_FREEZE) {
				/* The freeze lasts until the beam ends, plus the usual hold. */
				int hold = SHINKU_TO - t + HOLD;
				// Example: frozen at t = 49 gives 70 - 49 + 60 = 81 ticks.
				hurt(level, caster, e, 10f, "shinku");
				freeze(caster, e, hold);
				held(caster, run.castId, e, hold, true);
				sound(level, c, BleachSounds.HYORIN_FREEZE, 1.5f, 1f);
				cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), hold));
			}
		}
		/* Leaving the beam resets the contact count of anyone not yet frozen. */
		for (var r : run.contact.entrySet())
			if (!inBeam.contains(r.getKey()) && r.getValue()[0] < SHINKU_FREEZE) r.getValue()[0] = 0;
	}

	/** Turns an NPC caster gradually towards its target while it channels. */
	private static void turnNpc(ServerLevel level, LivingEntity caster, Run run, int t) {
		LivingEntity target = living(level, run.targetId);
		if (target != null && valid(caster, target)) {
			Vec3 eye = caster.getEyePosition();
			Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
			double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
			// At most 6° per tick on each axis; a 90° turn takes 15 ticks.
			run.lookYaw = Mth.approachDegrees(run.lookYaw, (float) Math.toDegrees(Math.atan2(-dx, dz)), SHINKU_NPC_TURN);
			run.lookPitch = Mth.approachDegrees(run.lookPitch, (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), SHINKU_NPC_TURN);
		}
		caster.setYRot(run.lookYaw);
		caster.setYHeadRot(run.lookYaw);
		caster.setYBodyRot(run.lookYaw);
		caster.setXRot(run.lookPitch);
		// Keeps facing until Shinku's clip ends.
		if (caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(run.lookYaw, CLIP_TICKS[SHINKU] - t);
	}

	/** The muzzle's world position for the given yaw, around the cast origin. */
	private static Vec3 muzzleAt(Run run, float yawDegrees) {
		double r = Math.toRadians(yawDegrees);
		double s = Math.sin(r), c = Math.cos(r);
		// The same mapping as Run.world, but with a chosen yaw.
		return new Vec3(run.origin.x + (-c * MUZZLE[0] + s * MUZZLE[2]) * PX, run.origin.y + MUZZLE[1] * PX,
				run.origin.z + (-s * MUZZLE[0] - c * MUZZLE[2]) * PX);
	}

	private static Vec3 aimPoint(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 look, double range) {
		return aim(level, caster, eye, look, range).point();
	}

	/** What the sight line meets first: a valid body, else a block, else its end. */
	private record Aim(Vec3 point, LivingEntity entity) {
		Vec3 feet() {
			return entity != null ? entity.position() : point;
		}
	}

	private static Aim aim(ServerLevel level, LivingEntity caster, double range) {
		return aim(level, caster, caster.getEyePosition(), caster.getLookAngle(), range);
	}

	private static Aim aim(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 look, double range) {
		Vec3 end = eye.add(look.scale(range));
		// Blocks shorten the line, so bodies behind a wall are never chosen.
		BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
		Vec3 best = end;
		LivingEntity who = null;
		double bestD = eye.distanceToSqr(end);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(eye, end).inflate(1), x -> valid(caster, x))) {
			Optional<Vec3> hit = e.getBoundingBox().clip(eye, end);
			// The nearest box entry along the line wins.
			if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestD) {
				best = hit.get();
				who = e;
				bestD = eye.distanceToSqr(best);
			}
		}
		return new Aim(best, who);
	}

	private static final int[] HYAKKASO_RINGS = {42, 50, 58, 66};
	private static final int HYAKKASO_TOWER = 70, HYAKKASO_BREAK = 130, JUJIKA_ERUPT = 11, JUJIKA_BREAK = 80;
	private static final int ZANHYO_STEP = 3, ZANHYO_BREAK = 50;

	/* Hyakkaso: frost rings at the point, an ice tower that freezes everyone nearby at tick 70, and a final hit when it
	 * breaks at tick 130. */
	private static void hyakkaso(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Hyakkaso always has a point: both cast paths refuse to start without one.
		Vec3 point = run.point;
		if (t == 5) sound(level, point.add(0, 8, 0), BleachSounds.HYORIN_HYAKKASO_SKY, 3f, 1f);
		if (t == 12) sound(level, point.add(0, 4, 0), BleachSounds.HYORIN_HYAKKASO_LIGHT, 2f, 1f);
		if (t == HYAKKASO_TOWER) sound(level, point, BleachSounds.HYORIN_HYAKKASO_TOWER, 3f, 1f);
		if (t == 123) sound(level, point, BleachSounds.HYORIN_COLOSSAL_BREAK, 3f, 1f);
		int ring = -1;
		for (int i = 0; i < HYAKKASO_RINGS.length; i++) if (HYAKKASO_RINGS[i] == t) ring = i + 1;
		// Rings at ticks 42 to 66 reach 2.5 blocks; the tower reaches 3.
		if (ring > 0) for (LivingEntity e : near(level, caster, point, 2.5)) {
			/* The aimed target is only slowed; others get the full frost cue. */
			if (e.getUUID().equals(run.targetId)) CombatDebuffService.slow(caster, e, 30, ring - 1, "hyorinmaru_frost");
			else frost(caster, e, ring, 30);
			// The bloom sound plays for every body, the aimed target included.
			sound(level, e.position(), BleachSounds.HYORIN_BLOOM_SNOW, 1f, 1f);
		}
		if (t == HYAKKASO_TOWER) {
			HyorinmaruTerrain.hyakkasoTower(level, terrainBy(caster), run.startTick, point);
			for (LivingEntity e : near(level, caster, point, 3)) {
				hurt(level, caster, e, 18f, "hyakkaso");
				freeze(caster, e, HOLD);
				run.struck.add(e.getUUID());
				/* The aimed target is held without a tomb. */
				boolean tomb = !e.getUUID().equals(run.targetId);
				// Player casts record no hold, so their freezes only expire.
				held(caster, run.castId, e, HOLD, tomb);
				if (tomb) cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), HOLD));
			}
		}
		// The break hits everyone the tower froze, wherever they now are, if they are still alive
		// in this level.
		if (t == HYAKKASO_BREAK) for (UUID id : run.struck) {
			LivingEntity e = living(level, id);
			if (e != null) hurt(level, caster, e, 6f, "hyakkaso");
		}
	}

	/* Jujika: two slashes, then an ice cross erupts at the point, freezing the target and everyone near it. */
	private static void jujika(ServerLevel level, LivingEntity caster, Run run, int t) {
		Vec3 point = run.point;
		if (t == 3 || t == 8) sound(level, caster.position(), BleachSounds.HYORIN_SLASH, 1.2f, t == 3 ? 1f : 0.92f);
		if (t == 9) sound(level, point, BleachSounds.HYORIN_JUJIKA_ERUPT, 3f, 1f);
		if (t == 78) sound(level, point, BleachSounds.HYORIN_COLOSSAL_BREAK_2, 3f, 1f);
		if (t == JUJIKA_ERUPT) {
			HyorinmaruTerrain.jujika(level, terrainBy(caster), run.startTick, point, run.yaw);
			// 69 ticks from tick 11 lasts exactly to the break at tick 80.
			strikeAndFreeze(level, caster, run, point, 3, 20f, 69, "kori_no_jujika");
			for (LivingEntity e : near(level, caster, point, 3)) {
				// The aimed target was handled by strikeAndFreeze, or has escaped the strike.
				if (e.getUUID().equals(run.targetId)) continue;
				hurt(level, caster, e, 14f, "kori_no_jujika");
				freeze(caster, e, 69);
				held(caster, run.castId, e, 69, true);
				run.struck.add(e.getUUID());
				cueTarget(e, HyorinMovePayload.frozen(e.getId(), level.getGameTime(), 69));
			}
		}
		if (t == JUJIKA_BREAK && run.hit) {
			LivingEntity target = living(level, run.targetId);
			if (target != null) hurt(level, caster, target, 6f, "kori_no_jujika");
		}
	}

	/** Zanhyo Ningyo: the caster steps back and turns invisible, leaving an ice double that bursts at tick 50. */
	private static void zanhyo(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == ZANHYO_STEP) {
			// Steps back up to 8 whole blocks, stopping at the first blocked step.
			Vec3 to = safeStep(level, caster, run.origin, run.ahead().scale(-1), 8);
			if (run.npc) carry(level, caster, to);
			else {
				caster.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
				caster.setDeltaMovement(Vec3.ZERO);
				caster.resetFallDistance();
				caster.hurtMarked = true;
			}
			// 40 ticks of invisibility end 10 ticks before the burst at tick 50.
			caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 40, 0, false, false, true), caster);
			sound(level, to, BleachSounds.HYORIN_WHOOSH_LEAP, 0.8f, 1.1f);
			sound(level, run.origin, BleachSounds.HYORIN_ZANHYO_FORM, 1f, 1f);
		}
		if (t == ZANHYO_BREAK) {
			HyorinmaruTerrain.zanhyoBreak(level, terrainBy(caster), run.startTick, run.origin);
			sound(level, run.origin, BleachSounds.HYORIN_SHATTER_TOMB, 1.5f, 1f);
			cue(caster, HyorinMovePayload.event(3, caster.getId(), run.castId,
					level.getGameTime(), null, -1));
			// The burst centres on the double at the cast origin, not on the caster.
			for (LivingEntity e : near(level, caster, run.origin, 4)) {
				hurt(level, caster, e, 10f, "zanhyo_ningyo");
				frost(caster, e, 2, 60);
			}
		}
	}

	// ──────────────────────────────────────────────────────────────────────────
	// Passive frost: each melee hit on the same victim adds a frost ring; the fifth freezes them.
	// ──────────────────────────────────────────────────────────────────────────
	public static void onMeleeHit(ServerPlayer player, LivingEntity target) {
		// Only counts while the player holds Hyorinmaru.
		if (player == null || target == null || !target.isAlive() || !(player.level() instanceof ServerLevel level)) return;
		if (!HyorinmaruUtils.isHoldingHyorinmaru(player)) return;
		ring(level, player, target);
	}

	/** NPC melee hits feed the same passive frost as a player's. */
	public static void onNpcMeleeHit(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster instanceof ServerPlayer || target == null || !target.isAlive()) return;
		if (!(caster.level() instanceof ServerLevel level)) return;
		if (!KendoCaster.mayHit(caster, target)) return;
		ring(level, caster, target);
	}

	private static void ring(ServerLevel level, LivingEntity caster, LivingEntity target) {
		int[] frost = FROST.computeIfAbsent(target.getUUID(), id -> new HashMap<>())
				.computeIfAbsent(caster.getUUID(), id -> new int[2]);
		// Stacks count per caster and target, so two casters build separate rings.
		frost[0]++;
		// Stamped on a 31-bit clock so it fits in an int; thawPassive masks the same way.
		frost[1] = (int) (level.getGameTime() & 0x7fffffff);
		if (frost[0] >= PASSIVE_RINGS) {
			// The fifth hit freezes and resets to 0, which thawPassive then clears.
			frost[0] = 0;
			freeze(caster, target, HOLD);
			held(caster, 0, target, HOLD, true);
			HyorinmaruTerrain.meleeFreeze(level, terrainBy(caster), target);
			sound(level, target.position(), BleachSounds.HYORIN_FREEZE, 1.2f, 1f);
			cueTarget(target, HyorinMovePayload.frozen(target.getId(), level.getGameTime(), HOLD));
			cueTarget(target, HyorinMovePayload.frost(target.getId(), level.getGameTime(), 0));
		} else {
			// Hits 1 to 4 give slow amplifiers 0 to 3 for 80 ticks.
			CombatDebuffService.slow(caster, target, 80, frost[0] - 1, "hyorinmaru_frost");
			sound(level, target.position(), BleachSounds.HYORIN_FROST, 1f, 1f);
			cueTarget(target, HyorinMovePayload.frost(target.getId(), level.getGameTime(), frost[0]));
		}
	}

	/** Drops frost stacks that are empty or have not been refreshed recently. */
	private static void thawPassive(ServerTickEvent.Post event) {
		if (FROST.isEmpty()) return;
		long now = event.getServer().overworld().getGameTime() & 0x7fffffff; //<-- Same 31-bit clock as the stamps.
		// Removes stacks reset by a freeze and those not hit for over 120 ticks.
		FROST.values().forEach(byCaster -> byCaster.values().removeIf(f -> f[0] == 0 || now - f[1] > FROST_LAST));
		FROST.values().removeIf(Map::isEmpty);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		// Only runs are dropped; frost stacks and holds stay.
		RUNS.removeIf(r -> r.caster.equals(player.getUUID()));
	}

	// ──────────────────────────────────────────────────────────────────────────
	// Shared resolution helpers.
	// ──────────────────────────────────────────────────────────────────────────

	/**
	 * A freeze an NPC caster put on a target.
	 *
	 * @param castId the cast the hold belongs to ({@code 0} for passive melee freezes).
	 * @param tomb whether the target was entombed and shatters out when released.
	 */
	private record Hold(UUID caster, int castId, UUID target, long frozenAt, long until, boolean tomb) {
	}

	private static void held(LivingEntity caster, int castId, LivingEntity target, int ticks, boolean tomb) {
		// Also skipped when the target may not be hit, matching freeze.
		if (caster instanceof ServerPlayer || !KendoCaster.mayHit(caster, target)) return; //<-- Only NPC casters' holds are tracked.
		long now = target.level().getGameTime();
		HOLDS.add(new Hold(caster.getUUID(), castId, target.getUUID(), now, now + ticks, tomb));
	}

	/** Releases the caster's matching holds early, lifting only the controls that do not outlast them. */
	private static void releaseHolds(ServerLevel level, LivingEntity caster, Predicate<Hold> which) {
		if (HOLDS.isEmpty()) return;
		long now = level.getGameTime();
		List<Hold> released = new ArrayList<>();
		// released.add always returns true, so each matching hold is both removed and collected.
		HOLDS.removeIf(h -> h.caster().equals(caster.getUUID()) && which.test(h) && released.add(h));
		for (Hold hold : released) {
			LivingEntity target = living(level, hold.target());
			if (target == null || now >= hold.until()) continue; //<-- Already expired on its own.
			// Each control is cleared only if it ends no later than the hold, so a longer one from
			// elsewhere stays.
			if (CombatControlService.getControlUntil(target, CombatControlType.HARD_CC) <= hold.until())
				CombatControlService.clearType(target, CombatControlType.HARD_CC);
			if (target.getPersistentData().getLongOr("bc_cc_movement_lock_until", 0L) <= hold.until())
				CombatControlService.clearMovementLock(target);
			if (CombatControlService.getControlUntil(target, CombatControlType.SOFT_CC) <= hold.until())
				CombatControlService.clearType(target, CombatControlType.SOFT_CC);
			if (CombatControlService.getAbilityLockUntil(target) <= hold.until())
				CombatControlService.clearAbilityLock(target);
			if (!hold.tomb()) continue;
			sound(level, target.position(), BleachSounds.HYORIN_SHATTER_TOMB, 1.2f, 1f);
			// The shatter cue carries the time actually frozen, not the planned length.
			cueTarget(target, HyorinMovePayload.frozen(target.getId(), hold.frozenAt(), (int) (now - hold.frozenAt())));
		}
	}

	/** The player whose terrain effects these are, or null for NPC casters. */
	private static ServerPlayer terrainBy(LivingEntity caster) {
		return caster instanceof ServerPlayer sp ? sp : null;
	}

	private static void strikeAndFreeze(ServerLevel level, LivingEntity caster, Run run, Vec3 point, double reach,
			float damage, int ticks, String move) {
		LivingEntity target = living(level, run.targetId);
		// NPCs use the dodge rule within the strike radius; a player's strike misses only beyond
		// it.
		boolean away = run.npc ? !DodgeRule.stillThere(target, point, reach)
				: target != null && target.position().distanceTo(point) > reach;
		if (target == null || !KendoCaster.mayHit(caster, target) || away) {
			run.missed = true;
			cue(caster, HyorinMovePayload.event(2, caster.getId(), run.castId,
					level.getGameTime(), null, -1));
			return;
		}
		run.hit = true;
		// The target is pulled onto the point before damage and freeze.
		target.teleportTo(point.x, point.y, point.z);
		hurt(level, caster, target, damage, move);
		freeze(caster, target, ticks);
		// Strike holds are not tombs, so releasing them plays no shatter.
		held(caster, run.castId, target, ticks, false);
	}

	/** Hard control plus a movement lock, and the target's motion stopped. */
	private static void freeze(LivingEntity caster, LivingEntity target, int ticks) {
		if (!KendoCaster.mayHit(caster, target)) return;
		CombatControlService.applyHardCc(caster, target, ticks, true, "hyorinmaru_freeze");
		CombatControlService.lockMovement(caster, target, ticks, "hyorinmaru_freeze");
		target.setDeltaMovement(Vec3.ZERO);
		target.hurtMarked = true;
	}

	/** A slow that grows with the ring count, plus the frost sound and client cue. */
	private static void frost(LivingEntity caster, LivingEntity target, int rings, int ticks) {
		if (!KendoCaster.mayHit(caster, target)) return;
		// rings 1 gives amplifier 0, and the client cue is capped at 4 rings.
		CombatDebuffService.slow(caster, target, ticks, Math.max(0, rings - 1), "hyorinmaru_frost");
		sound(target.level(), target.position(), BleachSounds.HYORIN_FROST, 1f, 1f);
		cueTarget(target, HyorinMovePayload.frost(target.getId(), target.level().getGameTime(), Math.min(4, rings)));
	}

	private static void hurt(ServerLevel level, LivingEntity caster, LivingEntity target, float amount, String move) {
		if (!KendoCaster.mayHit(caster, target)) return;
		// Release scaling first, then the NPC's own multiplier on top.
		amount = ReleaseDamage.scale(caster, "hyorinmaru", move, amount);
		/* NPC casters apply their ability damage scale. */
		if (caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)) amount *= npc.abilityDamageScale();
		target.invulnerableTime = 0; //<-- Repeated hits must not be eaten by invulnerability frames.
		target.hurtServer(level, KendoCaster.damageSource(caster), amount);
	}

	/** Moves the caster to {@code to} if it fits there: players by teleport, NPCs by position with navigation stopped. */
	private static void carry(ServerLevel level, LivingEntity caster, Vec3 to) {
		// The whole move is skipped if the box would collide at the destination; there is no
		// partial move.
		if (!level.noCollision(caster, caster.getBoundingBox().move(to.subtract(caster.position())))) return;
		if (caster instanceof ServerPlayer)
			caster.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
		else if (caster instanceof Mob mob) {
			mob.setPos(to);
			mob.getNavigation().stop();
			mob.getMoveControl().setWait();
		} else caster.setPos(to);
		caster.setDeltaMovement(Vec3.ZERO);
		caster.resetFallDistance();
		caster.hurtMarked = true;
	}

	/** The farthest whole-block step along {@code direction} whose feet and head blocks are both free. */
	private static Vec3 safeStep(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 direction, double distance) {
		Vec3 flat = new Vec3(direction.x, 0, direction.z);
		if (flat.lengthSqr() < 1.0e-6) return from;
		Vec3 unit = flat.normalize();
		Vec3 best = from;
		// Steps of 1 block from 1 to distance; the first blocked feet or head block ends the
		// search.
		for (double d = 1; d <= distance; d += 1) {
			Vec3 at = from.add(unit.scale(d));
			BlockPos feet = BlockPos.containing(at);
			if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
					|| !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) break;
			best = at;
		}
		return best;
	}

	private static List<LivingEntity> near(ServerLevel level, LivingEntity caster, Vec3 point, double radius) {
		AABB box = new AABB(point, point).inflate(radius, radius + 2, radius);
		return CombatGeometry.livingEntities(level, caster, box, e -> valid(caster, e)
				&& horizontal(e.position(), point) <= radius && Math.abs(e.getY() - point.y) < radius + 2);
	}

	private static double horizontal(Vec3 a, Vec3 b) {
		double dx = a.x - b.x, dz = a.z - b.z;
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		return id != null && level.getEntity(id) instanceof LivingEntity e && e.isAlive() ? e : null;
	}

	/** Whether the caster's moves may affect {@code e}. */
	private static boolean valid(LivingEntity caster, LivingEntity e) {
		// Excludes the caster, dead bodies, spectators, marker armour stands and creative players
		// before the caster's own hit rule.
		if (e == null || e == caster || !e.isAlive() || e.isSpectator()) return false;
		if (e instanceof ArmorStand stand && stand.isMarker()) return false;
		if (e instanceof ServerPlayer other && other.isCreative()) return false;
		return KendoCaster.mayHit(caster, e);
	}

	/** The best valid body along the aim line within a corridor that widens with distance. */
	private static LivingEntity pickTarget(ServerPlayer caster, double range) {
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1);
		Vec3 look = caster.getLookAngle().normalize();
		Vec3 end = eye.add(look.scale(range));
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(eye, end).inflate(3), x -> valid(caster, x))) {
			Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
			Vec3 to = c.subtract(eye);
			double along = to.dot(look);
			// Bodies closer than half a block or beyond range along the line are skipped.
			if (along < 0.5 || along > range) continue;
			double miss = c.distanceTo(eye.add(look.scale(along)));
			// Example: a 0.6-wide body at 20 blocks may sit up to 1.6 + 1.2 = 2.8 blocks off the
			// line.
			if (miss > Math.max(1.6, e.getBbWidth() * 0.5 + 1.2) + along * 0.06) continue;
			if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
					.getType() != HitResult.Type.MISS) continue; //<-- No targets behind walls.
			/* Distance along the line, with sideways miss weighted heavily. */
			double score = along + miss * miss * 2;
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	/** The block the caster looks at (its top face level), or a point on a boss air-walk plane, or null. */
	private static Vec3 lookPoint(LivingEntity caster, double range) {
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 eye = caster.getEyePosition(1);
		Vec3 onPlane = BossAirWalk.onPlane(caster, eye, caster.getLookAngle(), range);
		Vec3 end = onPlane != null ? onPlane : eye.add(caster.getLookAngle().scale(range));
		BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		// With no block hit, the result is the air-walk point, or null without one.
		if (hit.getType() == HitResult.Type.MISS) return onPlane;
		Vec3 at = hit.getLocation();
		// Floors to the block level; the 0.01 keeps a hit reported just under a top face, such as
		// 63.9999, on 64.
		return new Vec3(at.x, Math.floor(at.y + 0.01), at.z);
	}

	private static void cue(LivingEntity caster, HyorinMovePayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	private static void cueTarget(Entity target, HyorinMovePayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, payload);
	}

	private static void sound(Level level, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
		// A null player means the caster hears it too.
		level.playSound(null, at.x, at.y, at.z, sound.value(), SoundSource.PLAYERS, volume, pitch);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player == null || message == null || message.isEmpty()) return;
		player.sendSystemMessage(Component.literal(message), true);
	}
}
