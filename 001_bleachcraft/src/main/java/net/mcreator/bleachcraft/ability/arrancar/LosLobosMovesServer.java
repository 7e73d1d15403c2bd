/*
 * Runs the server side of the Los Lobos move set. A player's request goes through tryUse, which
 * checks form, release state and control and spends Reiryoku; an NPC calls the npc* entry points,
 * which skip those checks. Either way start builds a Run, adds it to RUNS, applies the ability
 * lock, movement control and clip, and sends a cast cue to clients. onServerTick then walks each
 * Run through every elapsed tick via step, which hands off to the per-move routine, and drops the
 * Run when it finishes or must be aborted. Pending fang recasts (RECASTS), sword dash combos
 * (CHAINS) and NPC aim memory (NPC_AIMS) are static maps keyed by caster UUID and shared by the
 * cast, tick and cleanup paths.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LosLobosMovePayload;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the Los Lobos moves. Each cast becomes a timed {@code Run} that is stepped every
 * server tick and mirrored to clients through {@link LosLobosMovePayload} cues.
 *
 * Move ids: 0 shot, 1 wolf summon, 2 Cero Trigger, 3 gun carrera, 4 metralleta, 5 fanged strike,
 * 6 fanged recast, 7 bladedance, 8 sword carrera chain, 9 judging strikes, 10 stance swap.
 */
public final class LosLobosMovesServer {
	/**
	 * Cooldowns returned in CastResult on a successful cast; cooldownTicks maps the keys
	 * los_lobos_x, c, z, g and r onto them, picking the gun or sword value by the caster's current
	 * form.
	 */
	public static final int CD_X = 200;
	public static final int CD_GUN_C = 380 + 380;
	public static final int CD_GUN_Z = 380 + 1020;
	public static final int CD_GUN_G = 580 + 300;
	public static final int CD_GUN_R = 380 + 2020;
	public static final int CD_SWORD_C = 380 + 300;
	public static final int CD_SWORD_Z = 580 + 300;
	public static final int CD_SWORD_G = 580 + 500;
	public static final int CD_SWORD_R = 380 + 1620;

	/**
	 * Cooldown domain names from cooldownDomain: the stance key always gets DOMAIN_MODE, and every
	 * other key gets the gun or sword domain by current form, so the two forms' cooldowns can be
	 * tracked apart.
	 */
	public static final String DOMAIN_GUN = "arrancar_los_lobos_gun";
	public static final String DOMAIN_SWORD = "arrancar_los_lobos_sword";
	public static final String DOMAIN_MODE = "arrancar_los_lobos_mode";
	/**
	 * Reiryoku that spend takes before a cast. The fang recast, stance toggle and follow-up chain
	 * dashes spend nothing; of the sword G dashes only the first, in firstChainDash, pays
	 * COST_SWORD_G.
	 */
	private static final double COST_GUN_C = 12.0;
	private static final double COST_GUN_Z = 20.0;
	private static final double COST_GUN_G = 16.0;
	private static final double COST_GUN_R = 24.0;
	private static final double COST_SWORD_C = 12.0;
	private static final double COST_SWORD_Z = 16.0;
	private static final double COST_SWORD_G = 16.0;
	private static final double COST_SWORD_R = 24.0;

	/** Length of the stance swap clip. */
	static final int STANCE_LEN = 14;

	/**
	 * Per move id: LOCK is the ability lock and the length of the move's clip, HOLD is how long
	 * the caster's movement is controlled.
	 */
	private static final int M = 11;
	/**
	 * Indexed by move id. Besides locking a player's abilities in start, LOCK sets the busy window
	 * for NPCs and the window in which abort still releases the clip and lock, and in which a form
	 * swap aborts the run.
	 */
	private static final int[] LOCK = new int[M];
	/**
	 * Unset entries stay 0, so moves 0 and 1 get no movement control from start; abort releases
	 * control only while the run is younger than HOLD.
	 */
	private static final int[] HOLD = new int[M];

	static {
		// A shot locks nothing; busyTicks uses the run's life for move 0 instead.
		LOCK[0] = 0;
		LOCK[1] = 20;
		// Cero Trigger fires from tick 82 to 244 and then plays a 16-tick end clip, so 244 + 16 =
		// 260.
		LOCK[2] = 260;
		LOCK[3] = 7;
		// Metralleta fires from tick 120 to 320 and then plays a 17-tick end clip, so 320 + 17 =
		// 337.
		LOCK[4] = 337;
		LOCK[5] = 15;
		LOCK[6] = 15;
		LOCK[7] = 40;
		LOCK[8] = 4;
		LOCK[9] = 101;
		LOCK[10] = 14;
		// Trigger and metralleta movement control ends when firing stops (244 and 320), before
		// their end clips finish.
		HOLD[2] = 244;
		HOLD[3] = 7;
		HOLD[4] = 320;
		HOLD[5] = 15;
		HOLD[6] = 15;
		HOLD[7] = 40;
		HOLD[8] = 4;
		HOLD[9] = 101;
		HOLD[10] = 14;
	}

	/**
	 * The tick inside a stance run at which stance() flips the form; npcInterrupt also treats a
	 * stance run of this age or older as committed.
	 */
	private static final int STANCE_SWAP = 7;

	// --- timings --------------------------------------------------------------------------
	private static final float SHOT_DAMAGE = 5f;
	/**
	 * SHOT_HIT_RADIUS widens the fired line in firstOnLine; SHOT_PICK is the pick tolerance
	 * aimTarget gets for shots, smaller than the 1.25 the other moves use.
	 */
	private static final double SHOT_HIT_RADIUS = 0.35;
	private static final double SHOT_PICK = 0.8;
	/**
	 * Dealt by each wolf blast to every prey in its sphere, followed by WOLF_STUN ticks of hard CC
	 * on each hit that lands.
	 */
	private static final float WOLF_DAMAGE = 7.5f;
	private static final int WOLF_STUN = 8;
	/**
	 * Used both for the cast-time pick and for the re-aim at tick 8 of the summon.
	 */
	private static final double WOLF_AIM_RANGE = 24.0;
	/** Wolves that have not blown by this tick are blown where they are. */
	private static final int WOLF_LIFE = 300;

	/**
	 * Per pulse, one pulse every TRIGGER_EVERY ticks while the beam fires (ticks 82 to 243):
	 * offsets 0, 2, … 160 give at most 81 pulses per victim.
	 */
	private static final float TRIGGER_DAMAGE = 0.72f;
	private static final int TRIGGER_EVERY = 2;

	/**
	 * Dealt once per victim per run (tracked in Run.struck) and followed by CARRERA_STUN ticks of
	 * hard CC; CARRERA_RADIUS widens each dash step's segment.
	 */
	private static final float CARRERA_DAMAGE = 8f;
	private static final int CARRERA_STUN = 40;
	private static final double CARRERA_RADIUS = 1.4;
	private static final float CARRERA_WOLF_DAMAGE = 7f;

	/**
	 * Per metralleta shot per body; a shot's bolts and splash share one hit set, so each shot
	 * hurts a body at most once.
	 */
	private static final float METRA_DAMAGE = 4.5f;

	/**
	 * Dealt by the sword thrust to at most FANG_TARGETS bodies along a 7-block line, each landed
	 * hit adding FANG_STUN ticks of hard CC.
	 */
	private static final float FANG_DAMAGE = 28f;
	private static final int FANG_TARGETS = 3;
	private static final int FANG_STUN = 8;
	/** Ticks a landed fang keeps the recast open. */
	private static final int RECAST_WINDOW = 100;

	/**
	 * Dealt by each of the bladedance's ten hits to every body within 3.6 blocks.
	 */
	private static final float DANCE_DAMAGE = 4.6f;

	/** Up to 3 dashes, one per press, inside a combo window. */
	private static final int CHAIN_DASHES = 3;
	/** Minimum ticks between dashes. */
	private static final int CHAIN_GAP = 6;
	/**
	 * Ticks after the first dash during which later dashes are accepted; openUntil is set once and
	 * never extended. Each dash cuts its victims for CHAIN_CUT on ticks 2, 4 … 20 (ten cuts),
	 * after stunning them for CHAIN_STUN ticks at the start.
	 */
	private static final int CHAIN_WINDOW = 140;
	private static final float CHAIN_CUT = 2f;
	private static final int CHAIN_STUN = 20;
	private static final double CHAIN_RADIUS = 1.15;

	private static final double JUDGE_HOLD = 5.0;
	/**
	 * Vertical half-extent of the box judgingField searches.
	 */
	private static final double JUDGE_HALF_HEIGHT = 4.0;
	private static final float JUDGE_DAMAGE = 2.4102564f;

	// --- sounds ----------------------------------------------------------------------------

	static final String SND_SHOT = "loslobos_gun_shot";
	/**
	 * Sound names under the bleachcraft namespace, resolved by soundEvent; the trigger, metralleta
	 * and judging sounds are the ones stopLongSound cuts when their moves abort.
	 */
	static final String SND_TRIGGER = "loslobos_cero_trigger";
	static final String SND_METRA = "loslobos_metralleta";
	static final String SND_JUDGING = "loslobos_judging_strikes";
	static final String SND_SONIDO = "loslobos_sonido";
	static final String SND_SLICE = "loslobos_bladedance_slice";
	static final String SND_WOLF_BLAST = "explode_midnight_chain";
	static final String SND_UNSHEATHE = "quincy_unsheathe";

	// --- state -----------------------------------------------------------------------------

	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
	/**
	 * Every live run of every caster, in start order. start adds runs; onServerTick removes them
	 * once they finish or abort, and the damage, interrupt and clear paths remove them directly.
	 * Loops that may remove runs walk a copy or an iterator.
	 */
	private static final List<Run> RUNS = new ArrayList<>();

	/** The target a landed fang may be recast on, and until which tick. */
	private record Recast(java.util.UUID target, long until) {
	}

	/** The sword-form dash combo. */
	private static final class Chain {
		/**
		 * Dashes started so far; chainOpen accepts another only while this is 1 or 2.
		 */
		int dashes;
		long openUntil;
		/** Tick of the last accepted dash. */
		long lastTick;
		/**
		 * The foe carried from one dash to the next, or null when the last dash had none.
		 */
		java.util.UUID target;
	}

	/**
	 * At most one pending recast per caster. fanged writes it; recast and npcRecast consume it;
	 * recastTarget drops it once it has expired or its target is no longer valid; a swap to gun
	 * form clears it.
	 */
	private static final Map<java.util.UUID, Recast> RECASTS = new HashMap<>();
	/**
	 * Removed when the third dash starts, on a swap to gun form, and on NPC interrupt or clear.
	 */
	private static final Map<java.util.UUID, Chain> CHAINS = new HashMap<>();

	private LosLobosMovesServer() {
	}

	// --- gate ------------------------------------------------------------------------------

	public static boolean isImplemented(String id) {
		return LosLobosSkills.isLosLobosAbility(id);
	}

	public static String cooldownDomain(ServerPlayer player, String id) {
		// Reads the player's current form, so the domain can change between casts when the form is
		// swapped.
		return cooldownDomain(id, LosLobosResurreccionServer.isSwordMode(player));
	}

	public static String cooldownDomain(String id, boolean sword) {
		// The key is normalized first, so every spelling the normalizer accepts for the stance key
		// lands in the mode domain.
		if ("los_lobos_x".equals(LosLobosSkills.normalize(id)))
			return DOMAIN_MODE;
		return sword ? DOMAIN_SWORD : DOMAIN_GUN;
	}

	/** Sword-form C with a pending recast and G inside an open chain may be used while on cooldown. */
	public static boolean isCooldownBypassAllowed(ServerPlayer player, String id) {
		// Only sword form has continuations that may ignore the cooldown, so gun form and a null
		// player always return false.
		if (player == null || !LosLobosResurreccionServer.isSwordMode(player))
			return false;
		String key = LosLobosSkills.normalize(id);
		if ("los_lobos_c".equals(key))
			return recastTarget(player) != null;
		if ("los_lobos_g".equals(key)) {
			Chain chain = CHAINS.get(player.getUUID());
			// The same open test tryUse applies; the CHAIN_GAP spacing is not checked here, so an
			// early press passes the bypass and then fails in tryUse.
			return chain != null && chainOpen(chain.dashes, chain.openUntil, player.level().getGameTime());
		}
		return false;
	}

	static boolean chainOpen(int dashes, long openUntil, long now) {
		// For example, with CHAIN_DASHES 3 the chain is open after the first or second dash
		// (dashes 1 or 2) up to and including tick openUntil; with 0 nothing has started, and with
		// 3 it is spent.
		return dashes > 0 && dashes < CHAIN_DASHES && now <= openUntil;
	}

	public static int cooldownTicks(String id, boolean sword) {
		// Unknown keys have no cooldown.
		return switch (LosLobosSkills.normalize(id)) {
			case "los_lobos_x" -> CD_X;
			case "los_lobos_c" -> sword ? CD_SWORD_C : CD_GUN_C;
			case "los_lobos_z" -> sword ? CD_SWORD_Z : CD_GUN_Z;
			case "los_lobos_g" -> sword ? CD_SWORD_G : CD_GUN_G;
			case "los_lobos_r" -> sword ? CD_SWORD_R : CD_GUN_R;
			default -> 0;
		};
	}

	// --- cast ------------------------------------------------------------------------------

	public static CastResult tryUse(ServerPlayer player, int slot1to9, String id) {
		String key = LosLobosSkills.normalize(id);
		if (!LosLobosSkills.isLosLobosAbility(key))
			return CastResult.fail("");
		boolean sword = LosLobosResurreccionServer.isSwordMode(player);
		// A pending recast takes over sword C before the general release checks; recast runs those
		// checks itself.
		if (sword && "los_lobos_c".equals(key)) {
			LivingEntity pending = recastTarget(player);
			if (pending != null)
				return recast(player, pending);
		}
		if (sword && "los_lobos_g".equals(key)) {
			Chain chain = CHAINS.get(player.getUUID());
			// The chain is continued instead of reopened while it is open: the press needs
			// CHAIN_GAP ticks since the last dash, e.g. a dash at tick 100 lets the next one go at
			// 106.
			if (chain != null && chainOpen(chain.dashes, chain.openUntil, player.level().getGameTime())) {
				if (player.level().getGameTime() - chain.lastTick >= CHAIN_GAP && canUseReleaseMove(player))
					return chainDash(player, chain);
				// Failing here stops a too-early press from falling through to firstChainDash,
				// which would charge again and replace the open chain.
				return CastResult.fail("");
			}
		}
		if (!canUseReleaseMove(player))
			return CastResult.fail("");
		return switch (key) {
			// The toggle is asked for the opposite of the current form.
			case "los_lobos_x" -> toggle(player, !sword);
			// Sword C is the fanged strike (5) and gun C the wolf summon (1); Z is bladedance (7)
			// or Cero Trigger (2); G is the dash chain or gun carrera (3); R is judging strikes
			// (9) or metralleta (4).
			case "los_lobos_c" -> sword ? cast(player, 5, COST_SWORD_C, CD_SWORD_C, "Los Lobos C")
					: cast(player, 1, COST_GUN_C, CD_GUN_C, "Los Lobos C");
			case "los_lobos_z" -> sword ? cast(player, 7, COST_SWORD_Z, CD_SWORD_Z, "Los Lobos Z")
					: cast(player, 2, COST_GUN_Z, CD_GUN_Z, "Los Lobos Z");
			case "los_lobos_g" -> sword ? firstChainDash(player)
					: cast(player, 3, COST_GUN_G, CD_GUN_G, "Los Lobos G");
			case "los_lobos_r" -> sword ? cast(player, 9, COST_SWORD_R, CD_SWORD_R, "Los Lobos R")
					: cast(player, 4, COST_GUN_R, CD_GUN_R, "Los Lobos R");
			default -> CastResult.fail("");
		};
	}

	private static boolean canUseReleaseMove(ServerPlayer player) {
		// The first and fourth checks fail without a message; the others tell the player why in
		// the action bar.
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide())
			return false;
		if (!LosLobosUtils.hasLosLobos(player)) {
			sendActionBar(player, "Los Lobos Resurreccion is not unlocked.");
			return false;
		}
		if (!LosLobosResurreccionServer.isActive(player) || !LosLobosUtils.isHoldingLosLobos(player)) {
			sendActionBar(player, "Los Lobos must be drawn.");
			return false;
		}
		if (LosLobosResurreccionServer.isTransforming(player) || LosLobosResurreccionServer.isMovesBlocked(player))
			return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
			sendActionBar(player, "Cannot use Los Lobos right now.");
			return false;
		}
		return true;
	}

	private static boolean spend(ServerPlayer player, double cost, String label) {
		// On failure the cost is shown truncated to an int, e.g. 12.0 appears as "needs 12
		// Reiryoku".
		if (AbilityUtils.spendRei(player, cost))
			return true;
		sendActionBar(player, label + " needs " + (int) cost + " Reiryoku.");
		return false;
	}

	private static CastResult cast(ServerPlayer player, int move, double cost, int cooldown, String label) {
		// The aim is taken before Reiryoku is spent; if spend fails the pick is discarded and no
		// run starts.
		Pick pick = pick(player, move);
		if (!spend(player, cost, label))
			return CastResult.fail("");
		start(player, move, pick.target(), pick.at(), 0);
		// The move's ability lock is returned as the guard ticks.
		return CastResult.success(cooldown, LOCK[move]);
	}

	private record Pick(@Nullable LivingEntity target, Vec3 at) {
	}

	/** The target and aim point a move starts with. */
	private static Pick pick(LivingEntity player, int move) {
		LivingEntity target = null;
		Vec3 at;
		switch (move) {
			// With no prey in the 24-block pick, the wolves drive at the ground below the
			// crosshair point, searched up to 12 blocks down.
			case 1, 3 -> {
				// with nothing to hunt the pack drives at the ground under the crosshair
				target = aimTarget(player, WOLF_AIM_RANGE, 1.25, e -> wolfPrey(player, e));
				at = target != null ? target.position() : groundBelow(player, rayPoint(player, WOLF_AIM_RANGE));
			}
			case 5 -> {
				target = aimTarget(player, 7.0, 1.25, e -> valid(player, e));
				at = target != null ? target.position() : groundBelow(player, rayPoint(player, 7.0));
			}
			// Judging strikes may pick a target within 9 blocks but otherwise centres on the
			// caster.
			case 9 -> {
				target = aimTarget(player, 9.0, 1.25, e -> valid(player, e));
				at = target != null ? target.position() : player.position();
			}
			// Other moves aim at the first block hit along the look ray within 48 blocks, or at
			// the ray's end.
			default -> at = rayPoint(player, 48.0);
		}
		return new Pick(target, at);
	}

	private static CastResult toggle(ServerPlayer player, boolean sword) {
		// Value 1 means the run switches to sword form and 0 to gun form; stance() reads it at
		// STANCE_SWAP.
		start(player, 10, null, player.position(), sword ? 1 : 0);
		return CastResult.success(CD_X, LOCK[10]);
	}

	private static CastResult recast(ServerPlayer player, LivingEntity target) {
		if (!canUseReleaseMove(player))
			return CastResult.fail("");
		// The recast is removed before the run starts, so a landed fang grants one recast.
		RECASTS.remove(player.getUUID());
		start(player, 6, target, target.position(), 0);
		// A recast sets no cooldown of its own.
		return CastResult.success(0, LOCK[6]);
	}

	private static CastResult firstChainDash(ServerPlayer player) {
		if (!spend(player, COST_SWORD_G, "Los Lobos G"))
			return CastResult.fail("");
		Chain chain = new Chain();
		// The combo window is timed from the first dash.
		chain.openUntil = player.level().getGameTime() + CHAIN_WINDOW;
		CHAINS.put(player.getUUID(), chain);
		CastResult dash = chainDash(player, chain);
		// The cooldown starts on the first dash; the guard ticks are those chainDash returns.
		return CastResult.success(CD_SWORD_G, dash.guardTicks());
	}

	private static CastResult chainDash(LivingEntity player, Chain chain) {
		// The post-increment gives each dash its index 0, 1 or 2, which start uses as the run
		// value for the dash end and sound pitch.
		int index = chain.dashes++;
		chain.lastTick = player.level().getGameTime();
		// On the first dash chain.target is null, so living returns null and the dash re-aims.
		LivingEntity target = living((ServerLevel) player.level(), chain.target);
		// keep the carried target while it is valid and within reach, otherwise re-aim
		if (target == null || !valid(player, target)
			|| flatDistance(player.position(), target.position()) > 14.0)
			target = aimTarget(player, 14.0, 1.25, e -> valid(player, e));
		// The chosen foe is stored for the next dash even when this one had to re-aim.
		chain.target = target == null ? null : target.getUUID();
		// With no target the aim point is null and start uses the caster's position.
		start(player, 8, target, target == null ? null : target.position(), index);
		// The third dash closes the combo, so a later G press takes the firstChainDash path again.
		if (chain.dashes >= CHAIN_DASHES)
			CHAINS.remove(player.getUUID());
		// Every dash guards for CHAIN_GAP ticks.
		return CastResult.success(0, CHAIN_GAP);
	}

	/** A single gun-form shot. */
	public static boolean gunShot(ServerPlayer player, int shot, double range, float damage) {
		// False only when the caster is missing or not on a server level; the shot itself fires
		// later in shot().
		if (player == null || !(player.level() instanceof ServerLevel))
			return false;
		shotRun(player, shot, range, damage);
		return true;
	}

	private static Run shotRun(LivingEntity player, int shot, double range, float damage) {
		// Any shot number, negative or too large, is wrapped into the SHOT_FIRE table with
		// floorMod.
		int i = Math.floorMod(shot, LosLobosMoveMath.SHOT_FIRE.length);
		// reach is capped at 8 blocks
		double reach = range > 0 ? Math.min(range, 8.0) : 8.0;
		LivingEntity target = aimTarget(player, reach, SHOT_PICK, e -> valid(player, e));
		Vec3 at = target != null ? centerOf(target) : rayPoint(player, reach);
		Run run = start(player, 0, target, at, i);
		// A damage of 0 or less falls back to SHOT_DAMAGE.
		run.damage = damage > 0 ? damage : SHOT_DAMAGE;
		run.reach = reach;
		return run;
	}

	// --- NPC casting -------------------------------------------------------------------------

	/** The foe an NPC caster is aiming at and its last aim direction. */
	private static final class NpcAim {
		/**
		 * UUID of the foe being aimed at, or null; look is the last direction toward it and stays
		 * after the foe is lost.
		 */
		UUID target;
		Vec3 look;
	}

	/**
	 * One entry per NPC caster, created by npcAim and removed only by npcClear.
	 */
	private static final Map<UUID, NpcAim> NPC_AIMS = new HashMap<>();

	static void npcAim(LivingEntity player, @Nullable LivingEntity target) {
		NpcAim aim = NPC_AIMS.computeIfAbsent(player.getUUID(), id -> new NpcAim());
		aim.target = target == null ? null : target.getUUID();
		// The base look is the caster's own look, or its yaw direction when that look is zero; a
		// null target clears the foe but keeps this look.
		aim.look = safeNormalize(player.getLookAngle(), ahead(player.getYRot()));
		// With a foe, the look becomes the direction from the eyes to the foe's centre.
		if (target != null)
			aim.look = safeNormalize(centerOf(target).subtract(player.getEyePosition()), aim.look);
	}

	static boolean npcAimed(LivingEntity player) {
		return npcAimBody(player) != null;
	}

	static boolean npcCast(LivingEntity player, int move) {
		// NPC casts skip the release checks and Reiryoku and return no cooldown; the caller
		// handles pacing.
		if (!(player.level() instanceof ServerLevel))
			return false;
		// The NPC turns to its foe first, so the pick and the run's frame yaw use that direction.
		npcFaceAim(player);
		Pick pick = pick(player, move);
		start(player, move, pick.target(), pick.at(), 0);
		return true;
	}

	static boolean npcShot(LivingEntity player, int shot) {
		if (!(player.level() instanceof ServerLevel))
			return false;
		npcFaceAim(player);
		// NPC shots use a fixed reach of 8 and damage 5.
		shotRun(player, shot, 8.0, 5f);
		return true;
	}

	static boolean npcRecast(LivingEntity player) {
		// recastTarget drops an expired or invalid recast and returns null.
		LivingEntity target = recastTarget(player);
		if (target == null)
			return false;
		RECASTS.remove(player.getUUID());
		start(player, 6, target, target.position(), 0);
		return true;
	}

	/** Opens the NPC's dash combo when {@code first}, otherwise continues an open one. */
	static boolean npcChainDash(LivingEntity player, boolean first) {
		long now = player.level().getGameTime();
		Chain chain;
		// Opening replaces any chain the NPC had; there is no CHAIN_GAP check on the NPC path.
		if (first) {
			chain = new Chain();
			chain.openUntil = now + CHAIN_WINDOW;
			CHAINS.put(player.getUUID(), chain);
		} else {
			chain = CHAINS.get(player.getUUID());
			if (chain == null || !chainOpen(chain.dashes, chain.openUntil, now))
				return false;
		}
		npcFaceAim(player);
		chainDash(player, chain);
		return true;
	}

	static void npcStance(LivingEntity player, boolean sword) {
		// Starts a stance run with no release or cooldown checks.
		start(player, 10, null, player.position(), sword ? 1 : 0);
	}

	/** True while one of the caster's runs is still inside its busy window and not cut. */
	static boolean npcBusy(LivingEntity player) {
		// The busy window comes from busyTicks, so an NPC counts as busy until a run's lock ends,
		// not its whole life; cut runs do not count.
		long now = player.level().getGameTime();
		for (Run run : RUNS)
			if (run.caster.equals(player.getUUID()) && !run.cut && now - run.startTick < busyTicks(run))
				return true;
		return false;
	}

	private static int busyTicks(Run run) {
		// Shots lock nothing (LOCK[0] is 0), so their busy window is their life: fire tick plus
		// one.
		if (run.move != 0)
			return LOCK[run.move];
		return run.life();
	}

	/**
	 * Interrupts the NPC's running moves. A move past its commit point is cut (it keeps running
	 * without control or invulnerability); any other move is aborted.
	 */
	static void npcInterrupt(LivingEntity player) {
		// Without a server level nothing is interrupted.
		if (!(player.level() instanceof ServerLevel level))
			return;
		long now = level.getGameTime();
		for (Run run : new ArrayList<>(RUNS)) {
			// Runs of other casters, cut runs, and runs past their busy window are left alone.
			if (!run.caster.equals(player.getUUID()) || run.cut || (int) (now - run.startTick) >= busyTicks(run))
				continue;
			int age = (int) (now - run.startTick);
			// A run counts as committed after wolf summon tick 8 (the re-aim), from the first gun
			// carrera step, after fang tick 12 (the thrust), once a sword dash has victims, and
			// after stance tick 7 (the swap).
			boolean airborne = switch (run.move) {
				case 1 -> age >= 8;
				case 3 -> age >= 1;
				case 5 -> age >= 12;
				case 8 -> !run.victims.isEmpty();
				case 10 -> age >= 7;
				default -> false;
			};
			if (airborne) {
				// A cut run stays in RUNS and keeps stepping; stopped halts the carrera and chain
				// movement, and the caster loses invulnerability and control.
				run.cut = true;
				run.stopped = true;
				if (run.invulnerable)
					player.setInvulnerable(false);
				run.invulnerable = false;
				CasterControl.release(player);
			} else {
				// Uncommitted runs are removed and aborted with retained false, which keeps abort
				// from clearing the clip.
				RUNS.remove(run);
				abort(level, player, run, false);
			}
		}
		// The dash combo ends either way.
		CHAINS.remove(player.getUUID());
	}

	/** Drops every run and all per-caster state of an NPC. */
	static void npcClear(LivingEntity player) {
		// The level may be null off a server level; abort and releaseHeld accept that.
		ServerLevel level = player.level() instanceof ServerLevel ? (ServerLevel) player.level() : null;
		for (Run run : new ArrayList<>(RUNS)) {
			if (run.caster.equals(player.getUUID())) {
				RUNS.remove(run);
				abort(level, player, run);
			}
		}
		RECASTS.remove(player.getUUID());
		CHAINS.remove(player.getUUID());
		NPC_AIMS.remove(player.getUUID());
		// Invulnerability and control are cleared even if no run had set them.
		player.setInvulnerable(false);
		CasterControl.release(player);
	}

	// --- aiming ----------------------------------------------------------------------------

	private static @Nullable LivingEntity npcAimBody(LivingEntity player) {
		// Null unless the NPC has a stored foe that is alive, in the same level and still a valid
		// target.
		NpcAim aim = NPC_AIMS.get(player.getUUID());
		if (aim == null || aim.target == null || !(player.level() instanceof ServerLevel level))
			return null;
		LivingEntity body = living(level, aim.target);
		return body != null && body.level() == player.level() && valid(player, body) ? body : null;
	}

	private static void npcFaceAim(LivingEntity player) {
		LivingEntity body = npcAimBody(player);
		// A hold of 0 turns the NPC without holding its facing.
		if (body != null)
			turn(player, centerOf(body).subtract(player.getEyePosition()), 0);
	}

	/** Direction from {@code from} to the aimed foe, or the last stored aim when there is none. */
	private static Vec3 npcLook(LivingEntity player, Vec3 from) {
		NpcAim aim = NPC_AIMS.get(player.getUUID());
		// Fallback order: stored aim, then the current look, then the yaw direction.
		Vec3 look = aim != null && aim.look != null ? aim.look : safeNormalize(player.getLookAngle(), ahead(player.getYRot()));
		LivingEntity body = npcAimBody(player);
		if (body == null)
			return look;
		// With a live foe the direction is recomputed from from, not from the eyes, so callers can
		// aim from a muzzle or orb.
		look = safeNormalize(centerOf(body).subtract(from), look);
		// The new direction is stored, so losing the foe later keeps the last heading.
		if (aim != null)
			aim.look = look;
		return look;
	}

	/** NPC counterpart of {@link #aimTarget}: the aimed foe if it is in range and visible. */
	private static @Nullable LivingEntity npcAimTarget(LivingEntity player, double range,
			Predicate<LivingEntity> filter) {
		LivingEntity body = npcAimBody(player);
		if (body == null || !filter.test(body))
			return null;
		Vec3 eye = player.getEyePosition(1f);
		AABB box = body.getBoundingBox();
		// Per-axis gap from the eye to the foe's box, zero where the eye lies within the box's
		// span; e.g. eye x = 0 and box x 3..4 gives dx = 3.
		double dx = Math.max(Math.max(box.minX - eye.x, 0.0), eye.x - box.maxX);
		double dy = Math.max(Math.max(box.minY - eye.y, 0.0), eye.y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - eye.z, 0.0), eye.z - box.maxZ);
		// Compares squared distances; a range of 8 allows a box up to 8 blocks from the eye.
		if (dx * dx + dy * dy + dz * dz > range * range)
			return null;
		// The foe must also be visible from the eye to its centre.
		return CombatGeometry.visible(player.level(), player, eye, centerOf(body)) ? body : null;
	}

	/** Degrees per tick an NPC turns its Cero Trigger and metralleta aim. */
	static final double NPC_TRIGGER_TURN = 1.5;
	/**
	 * Per-tick turn limits passed to npcSteer for Cero Trigger and metralleta.
	 */
	static final double NPC_METRA_TURN = 2.5;

	/**
	 * Turns the run's steering direction toward the aimed foe by at most {@code maxDegrees} and
	 * sends the new facing to clients when it changed.
	 */
	private static Vec3 npcSteer(LivingEntity player, Run run, Vec3 from, double maxDegrees, long now) {
		Vec3 want = npcLook(player, from);
		Vec3 had = run.steer;
		// The first call snaps straight to the wanted direction; later calls turn by at most
		// maxDegrees per tick.
		run.steer = had == null ? want : rotateToward(had, want, Math.toRadians(maxDegrees));
		// A cue is sent only when the direction moved by more than 0.25 degrees (dot below cos
		// 0.25°) or on the first call, which keeps small drifts from sending packets.
		if (had == null || had.dot(run.steer) < Math.cos(Math.toRadians(0.25))) {
			// The same yaw convention as turn and yawOf, so clients get a yaw matching the
			// caster's.
			float yaw = (float) Math.toDegrees(Math.atan2(-run.steer.x, run.steer.z));
			turn(player, run.steer, 3);
			cue(player, LosLobosMovePayload.hit(player.getId(), run.castId, run.move, now, run.steer, -1, yaw));
		}
		return run.steer;
	}

	/** Rotates {@code from} toward {@code to} by at most {@code max} radians. */
	static Vec3 rotateToward(Vec3 from, Vec3 to, double max) {
		// The dot is clamped so rounding past ±1 cannot make acos return NaN.
		double dot = Math.clamp(from.dot(to), -1.0, 1.0);
		double angle = Math.acos(dot);
		// Within one step, or already aligned, the target direction is returned as is.
		if (angle <= max || angle < 1e-6)
			return to;
		double sin = Math.sin(angle);
		// Antiparallel directions have no shared plane to turn in; rotate around the up axis instead.
		if (sin < 1e-6) {
			// The antiparallel case turns by max around the vertical axis, keeping y.
			double c = Math.cos(max), s = Math.sin(max);
			return safeNormalize(new Vec3(from.x * c - from.z * s, from.y, from.x * s + from.z * c), to);
		}
		// Spherical interpolation by the fraction k of the angle: a 90° gap with a 1.5° limit
		// gives k = 1/60.
		double k = max / angle;
		double a = Math.sin((1 - k) * angle) / sin;
		double b = Math.sin(k * angle) / sin;
		return safeNormalize(from.scale(a).add(to.scale(b)), to);
	}

	/** Moves whose direction follows the caster's look. */
	private static boolean facesLook(int move) {
		// These moves follow a live aim; the others keep the facing they had at cast.
		return move == 0 || move == 2 || move == 4 || move == 5;
	}

	private static void holdFacing(LivingEntity player, float yaw, int ticks) {
		// Only non-player Kendo NPCs have a facing hold; negative tick counts become 0.
		if (player instanceof KendoCaster.Npc npc && !(player instanceof ServerPlayer))
			npc.holdKendoFacing(yaw, Math.max(0, ticks));
	}

	/** Yaw of a direction; a vertical direction keeps {@code fallback}. */
	private static float yawOf(Vec3 look, float fallback) {
		// A direction with almost no horizontal part (x² + z² below 1e-8) has no yaw, so the
		// fallback is kept.
		return look.x * look.x + look.z * look.z < 1e-8 ? fallback
			: (float) Math.toDegrees(Math.atan2(-look.x, look.z));
	}

	/** Points the caster at a direction, holding an NPC's facing for {@code hold} ticks. */
	private static void turn(LivingEntity player, Vec3 look, int hold) {
		Vec3 d = safeNormalize(look, ahead(player.getYRot()));
		// atan2(-x, z) inverts ahead(): (0, 0, 1) gives 0° and (-1, 0, 0) gives 90°.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		// Pitch is the negative of the elevation, so looking straight up (y = 1) gives -90°.
		float pitch = (float) -Math.toDegrees(Math.asin(Math.clamp(d.y, -1, 1)));
		player.setYRot(yaw);
		player.setXRot(pitch);
		player.setYHeadRot(yaw);
		player.setYBodyRot(yaw);
		// Players are turned without a hold; the NPC hold keeps other logic from turning it back.
		if (hold > 0 && player instanceof KendoCaster.Npc npc && !(player instanceof ServerPlayer))
			npc.holdKendoFacing(yaw, hold);
	}

	// --- run -------------------------------------------------------------------------------

	private static final class Run {
		final UUID caster;
		final ResourceKey<Level> dimension;
		/**
		 * Unique per run from CAST_IDS and sent in every cue of the run.
		 */
		final int castId;
		final int move;
		/**
		 * Move-specific: the shot index for move 0, the dash index for move 8, and 1 or 0 for the
		 * sword or gun form for move 10.
		 */
		final int value;
		/**
		 * Run age t is game time minus this tick.
		 */
		final long startTick;
		/**
		 * origin and yaw fix the move's local frame at cast time; world() and frame() convert
		 * through them.
		 */
		final Vec3 origin;
		final float yaw;
		/** The aim point; follows the tracked target while it lives. */
		Vec3 target;
		UUID targetId;
		/**
		 * Network id sent in cues, -1 when there is no target.
		 */
		int targetEntityId;
		/**
		 * Sword moves are 5 to 9; onServerTick aborts a run whose form no longer matches the
		 * caster's.
		 */
		final boolean swords;

		/**
		 * Starts at -1 so the first tick stepped is t = 0.
		 */
		int lastTick = -1;
		float damage;
		/** Reach of a shot, in blocks. */
		double reach;
		/**
		 * One flag per wolf, set by blast so each wolf blows once.
		 */
		boolean[] blown;
		Vec3 dashEnd;
		/**
		 * The default is the pass used when a dash has no target; start replaces it for move 8.
		 */
		double chainPass = 0.875;
		/**
		 * Set when a gun carrera step is blocked or a run is cut; it halts carrera and chain
		 * movement.
		 */
		boolean stopped;
		/**
		 * For move 8, the bodies the dash path touched at cast, nearest first; chain() cuts them
		 * every other tick.
		 */
		final List<UUID> victims = new ArrayList<>();
		/**
		 * Gun carrera victims, each hit once per run.
		 */
		final Set<UUID> struck = new HashSet<>();
		/** Entity ids already hit, per metralleta shot. */
		final Map<Integer, Set<Integer>> shotHits = new HashMap<>();
		/**
		 * The metralleta direction, set when firing starts; for an NPC with a foe it keeps
		 * turning.
		 */
		Vec3 lockedLook;
		float lockedYaw;
		/**
		 * Set by the moves that make the caster invulnerable, so finish and abort turn it off only
		 * for them.
		 */
		boolean invulnerable;
		/** The caster is not a player. */
		final boolean npc;
		/**
		 * Kept so an end cue can still name the caster after it can no longer be looked up.
		 */
		final int casterEntityId;
		/** Current steered direction of an NPC's aimed move. */
		Vec3 steer;
		/** Stopped mid-move by an interrupt rather than aborted. */
		boolean cut;
		/** Entities the judging strikes hold, released if the run is aborted early. */
		final List<java.util.UUID> held = new ArrayList<>();

		Run(LivingEntity player, int move, LivingEntity target, Vec3 at, int value) {
			this.npc = !(player instanceof ServerPlayer);
			this.casterEntityId = player.getId();
			this.caster = player.getUUID();
			this.dimension = player.level().dimension();
			// getAndIncrement makes every run's id distinct.
			this.castId = CAST_IDS.getAndIncrement();
			this.move = move;
			this.value = value;
			this.startTick = player.level().getGameTime();
			this.origin = player.position();
			this.yaw = player.getYRot();
			this.target = at;
			this.targetId = target == null ? null : target.getUUID();
			this.targetEntityId = target == null ? -1 : target.getId();
			// Moves 5 to 9 belong to the sword form.
			this.swords = move >= 5 && move <= 9;
		}

		Vec3 world(double[] frame) {
			return LosLobosMoveMath.toWorld(frame, origin, yaw);
		}

		double[] frame(Vec3 world) {
			return LosLobosMoveMath.toFrame(world, origin, yaw);
		}

		boolean gun() {
			return move <= 4;
		}

		/** Ticks after which the run finishes. */
		int life() {
			// A shot ends one tick after it fires; wolf runs are capped at WOLF_LIFE; the recast
			// ends at 15 and a dash at 21, after its last cut on tick 20; the rest end at their
			// lock.
			return switch (move) {
				case 0 -> (int) LosLobosMoveMath.SHOT_FIRE[value] + 1;
				case 1, 3 -> WOLF_LIFE;
				case 6 -> 15;
				case 8 -> 21;
				default -> LOCK[move];
			};
		}
	}

	private static Run start(LivingEntity player, int move, LivingEntity target, Vec3 at, int value) {
		// Assumes a server level; every caller checks for one first or comes through tryUse.
		ServerLevel level = (ServerLevel) player.level();
		// A null aim point falls back to the caster's position.
		Run run = new Run(player, move, target, at == null ? player.position() : at, value);
		RUNS.add(run);

		// Only players get an ability lock; NPC pacing is read from npcBusy instead.
		if (!run.npc && LOCK[move] > 0)
			CombatControlService.lockAbilities(player, LOCK[move]);
		if (HOLD[move] > 0)
			control(player, move);
		// Players swing for every move except a shot.
		if (move != 0 && player instanceof ServerPlayer sp)
			AbilityUtils.forceSwing(sp);
		// an NPC keeps its cast-time facing unless the move follows a live aim
		if (run.npc && (!facesLook(move) || npcAimBody(player) == null))
			holdFacing(player, run.yaw, Math.max(1, busyTicks(run)));
		// The cue carries the aim point and value by default; a dash replaces both.
		Vec3 castTarget = run.target;
		double castValue = value;
		switch (move) {
			case 1 -> {
				// One blown flag per pack wolf.
				run.blown = new boolean[LosLobosMoveMath.PACK.length];
				clip(player, "loslobos_wolfsummon", 20, false);
			}
			case 2 -> {
				clip(player, "loslobos_cerotrigger_start", 82, false);
				sound(level, player.position(), SND_TRIGGER, 1.0f, 1.0f);
			}
			case 3 -> {
				run.blown = new boolean[LosLobosMoveMath.CARRERA.WOLVES.length];
				clip(player, "loslobos_carrera", 7, false);
				sound(level, player.position(), SND_SONIDO, 1.0f, 1.0f + level.getRandom().nextFloat() * 0.08f);
				// Resistance 4 for 50 ticks covers the dash and part of the wolf run.
				player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 50, 4, false, false, true), player);
			}
			case 4 -> {
				clip(player, "loslobos_metralleta_start", 120, false);
				sound(level, player.position(), SND_METRA, 1.0f, 1.0f);
			}
			case 5 -> {
				clip(player, "loslobos_fangedstrike", 15, false);
			}
			case 6 -> {
				clip(player, "loslobos_fangedstrike", 15, false);
				sound(level, player.position(), SND_SONIDO, 1.0f, 1.08f);
				// warp behind the recast target
				behind(level, player, run);
			}
			case 7 -> clip(player, "loslobos_bladedance", 40, false);
			case 8 -> {
				// With a target the dash ends where chainEnd puts it for this dash index, measured
				// on the ground plane.
				LivingEntity t = living(level, run.targetId);
				if (t != null) {
					double[] from = {player.getX(), player.getZ()};
					double[] to = {t.getX(), t.getZ()};
					double[] end = LosLobosMoveMath.chainEnd(from, to, value);
					Vec3 step = new Vec3(end[0] - from[0], 0, end[1] - from[1]);
					// The dash is cut short by terrain, and chainPass is computed from where it
					// really ends.
					run.dashEnd = dashEnd(level, player, step.normalize(), step.length());
					run.chainPass = LosLobosMoveMath.chainPass(from, to, new double[] {run.dashEnd.x, run.dashEnd.z});
				} else {
					// Without a target the dash runs 8 blocks along the flat look.
					run.dashEnd = dashEnd(level, player, flatLook(player), 8.0);
					run.chainPass = 0.875;
				}
				// The cue value packs the dash index and pass together: a second dash (value 1)
				// with the default pass 0.875 sends 1.875.
				castValue = value + run.chainPass;
				castTarget = run.dashEnd;
				// everything the dash path touches is a victim of this dash
				AABB sweep = new AABB(run.origin, run.dashEnd).inflate(2.15, 1.5, 2.15);
				Vec3 a = run.origin.add(0, 0.9, 0);
				Vec3 b = run.dashEnd.add(0, 0.9, 0);
				List<LivingEntity> got = new ArrayList<>(CombatGeometry.livingEntities(level, player, sweep, e -> valid(player, e)));
				// Sorted by distance from the dash origin, so victims.get(0), the entity sent in
				// the cue, is the nearest.
				got.sort((p, q) -> Double.compare(p.distanceToSqr(run.origin), q.distanceToSqr(run.origin)));
				for (LivingEntity v : got) {
					if (!touches(v, a, b, CHAIN_RADIUS))
						continue;
					run.victims.add(v.getUUID());
					// Every victim is stunned at cast, before any cut lands.
					CombatControlService.applyHardCc(player, v, CHAIN_STUN, true, "loslobos_sword_carrera");
				}
				clip(player, "loslobos_carrera_swords", 4, false);
				// pitch rises with each dash of the chain
				sound(level, player.position(), SND_SONIDO, 1.0f, 1.0f + 0.04f * value);
			}
			case 9 -> {
				clip(player, "loslobos_judgingstrikes", 101, false);
				sound(level, player.position(), SND_JUDGING, 1.0f, 1.0f);
				run.invulnerable = true;
				// The caster stays invulnerable until judging reaches tick 101 or the run is
				// aborted.
				player.setInvulnerable(true);
				// The field is taken once at cast and held for 101 ticks; only NPC runs record the
				// held bodies so abort can free them.
				for (LivingEntity v : judgingField(level, player, run.origin)) {
					CombatControlService.applyHardCc(player, v, 101, true, "loslobos_judging_strikes");
					if (run.npc)
						run.held.add(v.getUUID());
				}
			}
			case 10 -> {
				clip(player, value == 1 ? "loslobos_stance_swords" : "loslobos_stance_guns", 14, false);
			}
			default -> {
			}
		}
		// A dash cue names its nearest victim; other moves send the target's entity id.
		int targetEntity = move == 8 ? (run.victims.isEmpty() ? -1 : entityId(level, run.victims.get(0))) : run.targetEntityId;
		cue(player, LosLobosMovePayload.cast(player.getId(), run.castId, move, run.startTick, run.origin, run.yaw,
			castTarget, targetEntity, castValue));
		return run;
	}

	/** Applies the movement control a move holds the caster under. */
	private static void control(LivingEntity player, int move) {
		// Trigger and metralleta root, the dashes and recast freeze, the fang roots for 12 ticks
		// rather than its HOLD, and the rest plant.
		int hold = HOLD[move];
		String source = "loslobos_" + move;
		switch (move) {
			case 2, 4 -> CasterControl.root(player, hold, source);
			case 3, 6, 8 -> CasterControl.freeze(player, hold, 0);
			case 5 -> CasterControl.root(player, 12, source);
			default -> CasterControl.plant(player, hold, source);
		}
	}

	// --- tick ------------------------------------------------------------------------------

	public static void onServerTick(ServerTickEvent.Post event) {
		// NPC logic ticks even when no run is active.
		LosLobosNpc.tick(event.getServer());
		if (RUNS.isEmpty())
			return;
		List<Run> done = new ArrayList<>();
		// A copy is walked because removals may happen while stepping; runs already removed are
		// skipped.
		for (Run run : new ArrayList<>(RUNS)) {
			if (!RUNS.contains(run))
				continue;
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = caster(event.getServer(), level, run);
			// A missing level or caster, a dead or moved caster, or an ended release aborts the
			// run.
			if (level == null || caster == null || !caster.isAlive() || caster.level() != level || !active(caster)) {
				abort(level, caster, run);
				done.add(run);
				continue;
			}
			int now = (int) (level.getGameTime() - run.startTick);
			// Nothing to do when this tick was already stepped.
			if (now <= run.lastTick)
				continue;
			// a move still playing is aborted when the caster swaps stance under it
			int playing = run.move == 0 ? run.life() : LOCK[run.move];
			// The stance run is exempt because it changes the form itself; past its lock a run may
			// finish in either form.
			if (run.move != 10 && now < playing && run.swords != swordMode(caster)) {
				abort(level, caster, run);
				done.add(run);
				continue;
			}
			try {
				boolean end = false;
				// Every elapsed tick is stepped in order, so a delay does not skip timed events:
				// with lastTick 4 and age 7, steps 5, 6 and 7 run.
				for (int t = Math.max(0, run.lastTick + 1); t <= now && !end && RUNS.contains(run); t++) {
					run.lastTick = t;
					end = step(level, caster, run, t);
					// Reaching life() ends the run whatever the step returned.
					if (t >= run.life())
						end = true;
				}
				if (end) {
					// A normal finish sends no end cue; it only drops invulnerability.
					finish(caster, run);
					done.add(run);
				}
			} catch (RuntimeException exception) {
				// A failing step aborts just that run and logs it; other runs keep going.
				abort(level, caster, run);
				done.add(run);
				BleachcraftMod.LOGGER.warn("Los Lobos move {} failed at tick {}", run.move, run.lastTick, exception);
			}
		}
		// Done runs are removed in one pass after the loop.
		RUNS.removeAll(done);
	}

	private static @Nullable LivingEntity caster(MinecraftServer server, @Nullable ServerLevel level, Run run) {
		// Players are found server-wide by UUID; NPCs only in the run's dimension and only if not
		// removed.
		if (!run.npc)
			return server.getPlayerList().getPlayer(run.caster);
		return level != null && level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
	}

	/** Whether the caster's Los Lobos release is still active. */
	private static boolean active(LivingEntity caster) {
		// Players use their release state; NPCs ask NpcResurreccion for the loslobos release.
		return caster instanceof ServerPlayer sp ? LosLobosResurreccionServer.isActive(sp)
			: NpcResurreccion.released(caster, "loslobos");
	}

	private static boolean swordMode(LivingEntity caster) {
		return caster instanceof ServerPlayer sp ? LosLobosResurreccionServer.isSwordMode(sp)
			: NpcResurreccion.swordStance(caster);
	}

	/** @return true when the move has finished. */
	private static boolean step(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Each routine returns true when its move is over.
		return switch (run.move) {
			case 0 -> shot(level, caster, run, t);
			case 1 -> wolves(level, caster, run, t);
			case 2 -> trigger(level, caster, run, t);
			case 3 -> carrera(level, caster, run, t);
			case 4 -> metralleta(level, caster, run, t);
			case 5 -> fanged(level, caster, run, t);
			case 6 -> recastCut(level, caster, run, t);
			case 7 -> bladedance(level, caster, run, t);
			case 8 -> chain(level, caster, run, t);
			case 9 -> judging(level, caster, run, t);
			case 10 -> stance(level, caster, run, t);
			default -> true;
		};
	}

	private static void finish(LivingEntity caster, Run run) {
		// Only invulnerability is undone here; lock and control expire on their own timers.
		if (run.invulnerable && caster != null)
			caster.setInvulnerable(false);
	}

	private static void abort(@Nullable ServerLevel level, @Nullable LivingEntity caster, Run run) {
		abort(level, caster, run, true);
	}

	/**
	 * Ends a run early: stops its cue and long sound, drops invulnerability, and releases the
	 * clip, ability lock and movement control if the move was still inside them.
	 */
	private static void abort(@Nullable ServerLevel level, @Nullable LivingEntity caster, Run run, boolean retained) {
		// Held entities are freed first, even when the caster is gone.
		if (run.npc)
			releaseHeld(level, run);
		if (caster == null) {
			// the caster is gone; stop the cue near where the run started
			if (run.npc && level != null) {
				// With the caster gone its entity id and the run origin are used to reach clients
				// within 160 blocks; player runs send nothing in this case.
				LosLobosMovePayload end = LosLobosMovePayload.end(run.casterEntityId, run.castId, run.move, level.getGameTime());
				PacketDistributor.sendToPlayersNear(level, null,
					run.origin.x, run.origin.y, run.origin.z, 160, end);
			}
			return;
		}
		// The level's time is preferred; the caster's level covers a null level.
		long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
		cue(caster, LosLobosMovePayload.end(caster.getId(), run.castId, run.move, tick));
		stopLongSound(caster, run.move);
		if (run.invulnerable)
			caster.setInvulnerable(false);
		// Lock, clip and control are undone only if still running: a metralleta aborted at age 330
		// is under LOCK 337, so its lock and clip are cleared, but past HOLD 320 its control is
		// left as is.
		if ((int) (tick - run.startTick) < LOCK[run.move]) {
			// A blank clip with length 0 replaces the move's clip, unless the interrupt path asked
			// to keep it.
			if (retained)
				clip(caster, "", 0, false);
			if (!run.npc)
				CombatControlService.clearAbilityLock(caster);
			if ((int) (tick - run.startTick) < HOLD[run.move])
				CasterControl.release(caster);
		}
		// An uncut NPC's facing hold is released at its current yaw.
		if (run.npc && !run.cut)
			holdFacing(caster, caster.getYRot(), 0);
	}

	/** Frees entities the judging strikes still hold, if the run ends before its hold does. */
	private static void releaseHeld(@Nullable ServerLevel level, Run run) {
		if (run.held.isEmpty() || level == null)
			return;
		// The judging hold runs to startTick + 101, the length of its hard CC.
		long end = run.startTick + 101L;
		if (level.getGameTime() < end)
			for (UUID id : run.held) {
				LivingEntity entity = living(level, id);
				// Only a hard CC that ends by the judging hold's end, plus one tick, is cleared,
				// so a longer CC from another source stays.
				if (entity != null && CombatControlService.getControlUntil(entity, CombatControlType.HARD_CC) <= end + 1L)
					CombatControlService.clearType(entity, CombatControlType.HARD_CC);
			}
		run.held.clear();
	}

	// --- moves -----------------------------------------------------------------------------

	private static boolean shot(ServerLevel level, LivingEntity caster, Run run, int t) {
		int fire = (int) LosLobosMoveMath.SHOT_FIRE[run.value];
		// Nothing happens until the fire tick; the aim is taken again when the shot fires, not at
		// cast.
		if (t < fire)
			return false;
		double[] m = LosLobosMoveMath.point("m1", LosLobosMoveMath.SHOTS_AT[run.value], LosLobosMoveMath.SHOTS_SIDE[run.value]);
		// The muzzle point is placed in the caster's current frame using the controlled yaw.
		Vec3 muzzle = LosLobosMoveMath.toWorld(m, caster.position(), CasterControl.yaw(caster));
		LivingEntity aimed = aimTarget(caster, run.reach, SHOT_PICK, e -> valid(caster, e));
		Vec3 aim = aimed != null ? centerOf(aimed) : rayPoint(caster, run.reach);
		Vec3 dir = safeNormalize(aim.subtract(muzzle), ahead(CasterControl.yaw(caster)));
		// The line runs to just past the aim point, capped at reach and stopped at blocks: reach 8
		// with the aim 3 blocks away gives 3.75.
		Vec3 end = clipLine(level, caster, muzzle, muzzle.add(dir.scale(Math.min(run.reach, aim.distanceTo(muzzle) + 0.75))));
		sound(level, muzzle, SND_SHOT, 1.0f, 0.97f + level.getRandom().nextFloat() * 0.06f);
		// a shot hits only the first body on its line
		LivingEntity hit = firstOnLine(level, caster, muzzle, end, SHOT_HIT_RADIUS, e -> valid(caster, e));
		if (hit != null)
			hurt(level, caster, hit, run.damage);
		// Each shot fires once, so the run ends on its fire tick.
		return true;
	}

	/** Where the wolves drive: the live target, or its last known position. */
	private static Vec3 wolfGoal(ServerLevel level, Run run) {
		// While the target lives its position is copied into run.target, so a dead target leaves
		// the wolves aiming at its last spot.
		LivingEntity target = living(level, run.targetId);
		if (target != null)
			run.target = target.position();
		return run.target;
	}

	private static boolean wolves(ServerLevel level, LivingEntity caster, Run run, int t) {
		// At tick 8 the pack re-aims at what the crosshair covers now.
		if (t == 8)
			retargetWolves(level, caster, run);

		Vec3 goal = wolfGoal(level, run);
		// The goal is converted into the cast-time frame the wolf paths use.
		double[] to = run.frame(goal);
		boolean more = false;
		for (int i = 0; i < run.blown.length; i++) {
			if (run.blown[i])
				continue;
			// A null pose leaves the wolf pending.
			LosLobosMoveMath.WolfPose w = LosLobosMoveMath.wolfAt(LosLobosMoveMath.packSpawn(i), to, LosLobosMoveMath.packBorn(i), t);
			if (w != null && w.isBlown())
				blast(level, caster, run, i, w.at(), goal, 2.2, WOLF_DAMAGE);
			// wolves still running at the end of their life blow where they are
			else if (t >= WOLF_LIFE && w != null)
				blast(level, caster, run, i, w.pos(), goal, 2.2, WOLF_DAMAGE);
			else
				more = true;
		}
		// The run ends once every wolf has blown; wolves still null at WOLF_LIFE are ended by the
		// life limit in onServerTick.
		return !more;
	}

	/** Re-aims the pack at what is under the crosshair now, unless the old target is still alive. */
	private static void retargetWolves(ServerLevel level, LivingEntity caster, Run run) {
		LivingEntity mark = aimTarget(caster, WOLF_AIM_RANGE, 1.25, e -> wolfPrey(caster, e));
		// The old target is kept only if nothing new is aimed at and it is still alive.
		if (mark == null && living(level, run.targetId) != null)
			return;
		run.targetId = mark == null ? null : mark.getUUID();
		run.targetEntityId = mark == null ? -1 : mark.getId();
		run.target = mark != null ? mark.position() : groundBelow(caster, rayPoint(caster, WOLF_AIM_RANGE));
		// The re-aim cue carries -1.0 as its value, unlike blasts, which carry the wolf index.
		cue(caster, LosLobosMovePayload.hit(caster.getId(), run.castId, run.move, level.getGameTime(),
			run.target, run.targetEntityId, -1.0));
	}

	private static void blast(ServerLevel level, LivingEntity caster, Run run, int shot, double[] at,
							  Vec3 goal, double radius, float damage) {
		// Marked first so the wolf is not blown again.
		run.blown[shot] = true;
		// The blast sits on the wolf's ground position at the goal's height plus 0.6.
		Vec3 flat = run.world(new double[] {at[0], 0, at[2]});
		Vec3 c = new Vec3(flat.x, goal.y + 0.6, flat.z);
		sound(level, c, SND_WOLF_BLAST, 0.6f, 1.1f + level.getRandom().nextFloat() * 0.15f);
		String move = run.move == 3 ? "loslobos_carrera_wolf" : "loslobos_wolf";
		// startTick × 64 + wolf index gives each wolf's impact its own sequence number within the
		// run.
		MoveDestruction.impact(level, caster, move, run.startTick * 64L + shot, c, radius * 0.8, 1);
		LivingEntity victim = null;
		// The search box is radius + 1 around the centre; bodies then need to lie within the
		// sphere, and stun follows only a hit that lands.
		for (LivingEntity v : CombatGeometry.livingEntities(level, caster, new AABB(c, c).inflate(radius + 1),
			e -> wolfPrey(caster, e)))
			if ((CombatGeometry.multipart(v) ? CombatGeometry.intersectsSphere(v, c, radius)
				: v.getBoundingBox().distanceToSqr(c) <= radius * radius) && hurt(level, caster, v, damage)) {
				CombatControlService.applyHardCc(caster, v, WOLF_STUN, true, "loslobos_wolf_blast");
				if (victim == null)
					victim = v;
			}
		// The cue names the first body hurt, or -1.
		cue(caster, LosLobosMovePayload.hit(caster.getId(), run.castId, run.move, level.getGameTime(), c,
			victim == null ? -1 : victim.getId(), shot));
	}

	/** Damage taken during the first 15 ticks of Cero Trigger interrupts it. */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null)
			return;
		// If LosLobosNpc handles the hit, nothing else is checked.
		if (LosLobosNpc.absorbReleaseHit(event))
			return;
		// Zero or negative damage never interrupts.
		if (RUNS.isEmpty() || event.getAmount() <= 0f)
			return;
		LivingEntity victim = event.getEntity();
		if (victim == null || !(victim.level() instanceof ServerLevel level))
			return;
		List<Run> broken = new ArrayList<>();
		for (Iterator<Run> it = RUNS.iterator(); it.hasNext();) {
			Run run = it.next();
			// Only the damaged entity's own Cero Trigger runs younger than 15 ticks are broken.
			if (run.move == 2 && run.caster.equals(victim.getUUID()) && level.getGameTime() - run.startTick < 15) {
				it.remove();
				broken.add(run);
			}
		}
		for (Run run : broken) {
			// Aborts run after the iterator pass so removal and abort do not overlap.
			abort(level, victim, run);
			if (victim instanceof ServerPlayer sp)
				sendActionBar(sp, "Cero Trigger was interrupted.");
		}
	}

	private static boolean judging(ServerLevel level, LivingEntity caster, Run run, int t) {
		// The ground is scarred once, at tick 62.
		if (t == 62)
			judgingCuts(level, caster, run);
		// From tick 62 to 100 (39 ticks) every body in the field is hurt each tick; the field is
		// recomputed, so new arrivals are hurt too but not held.
		if (t >= 62 && t < 101)
			for (LivingEntity v : judgingField(level, caster, run.origin))
				hurt(level, caster, v, JUDGE_DAMAGE);
		// At 101 the caster's invulnerability ends with the run.
		if (t >= 101) {
			run.invulnerable = false;
			caster.setInvulnerable(false);
			return true;
		}
		return false;
	}

	/** Scars the ground: a crater at the centre and a cut where each falling laser meets the floor. */
	private static void judgingCuts(ServerLevel level, LivingEntity caster, Run run) {
		// The crater uses the sequence base and cut i uses base + 1 + i.
		long seq = run.startTick * 64L;

		// The ground is searched from 2 blocks above the origin, up to 8 blocks down.
		Vec3 heart = MoveDestruction.ground(level, run.origin.add(0, 2, 0), 8);
		if (heart != null)
			MoveDestruction.crater(level, caster, "loslobos_judging", seq, heart, 3.5, 2);

		// Each of the 34 lasers is rebuilt from the cast id, so every cast gets its own pattern.
		for (int i = 0; i < 34; i++) {
			LosLobosMoveMath.Laser laser = LosLobosMoveMath.laserOf(run.castId, i);
			if (laser.born() > 62 || laser.d()[1] > -0.05)
				continue; // not yet fired, or not pointing down
			// s is the distance at which the laser reaches the frame floor (y = 0): from.y 10 and
			// d.y -0.5 give s = 20.
			double s = -laser.from()[1] / laser.d()[1];
			// Lasers that end before reaching the floor leave no cut.
			if (s >= laser.L())
				continue;
			// A laser that starts below the floor cuts from its start.
			s = Math.max(0, s);
			double[] at = {laser.from()[0] + laser.d()[0] * s, 0, laser.from()[2] + laser.d()[2] * s};
			double[] endAt = {laser.from()[0] + laser.d()[0] * laser.L(), 0, laser.from()[2] + laser.d()[2] * laser.L()};
			// Cuts shorter than one block are skipped.
			double spread = Math.hypot(endAt[0] - at[0], endAt[2] - at[2]);
			if (spread < 1)
				continue;
			// cuts are at most 8 blocks long
			double k = Math.min(1, 8 / spread);
			// k scales a longer cut down to 8 blocks: a spread of 20 gives k = 0.4.
			endAt = new double[] {at[0] + (endAt[0] - at[0]) * k, 0, at[2] + (endAt[2] - at[2]) * k};
			// Both ends need ground within reach, or the cut is skipped.
			Vec3 a = MoveDestruction.ground(level, run.world(at).add(0, 2, 0), 8);
			Vec3 b = MoveDestruction.ground(level, run.world(endAt).add(0, 2, 0), 8);
			if (a != null && b != null)
				MoveDestruction.cut(level, caster, "loslobos_judging_cut", seq + 1 + i, a, b, 0.9, 2);
		}
	}

	public static boolean isTogglingStance(ServerPlayer player) {
		if (player == null)
			return false;
		long now = player.level().getGameTime();
		// True during the first STANCE_LEN ticks of any stance run of this player.
		for (Run run : RUNS)
			if (run.move == 10 && run.caster.equals(player.getUUID()) && now - run.startTick < STANCE_LEN)
				return true;
		return false;
	}

	/** The stance flips at STANCE_SWAP; the run ends at STANCE_LEN. */
	private static boolean stance(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Before and after the swap tick the run waits; it ends at STANCE_LEN.
		if (t != STANCE_SWAP)
			return t >= STANCE_LEN;
		boolean sword = run.value == 1;
		// Leaving sword form drops the recast and the dash combo, which only exist in that form.
		if (!sword) {
			RECASTS.remove(caster.getUUID());
			CHAINS.remove(caster.getUUID());
		}
		// Players store the form on the release; NPCs apply it through LosLobosNpc.
		if (caster instanceof ServerPlayer sp)
			LosLobosResurreccionServer.setSwordMode(sp, sword);
		else
			LosLobosNpc.applyStance(caster, sword);
		if (sword)
			sound(level, caster.position(), SND_UNSHEATHE, 1.0f, 1.0f);
		else
			sound(level, caster.position(), SND_SHOT, 0.5f, 0.8f);
		return false;
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null)
			return;
		// Runs are removed first and aborted after, so abort works on runs already out of RUNS.
		List<Run> mine = new ArrayList<>();
		for (Iterator<Run> it = RUNS.iterator(); it.hasNext();) {
			Run run = it.next();
			if (run.caster.equals(player.getUUID())) {
				it.remove();
				mine.add(run);
			}
		}
		ServerLevel level = player.level() instanceof ServerLevel l ? l : null;
		for (Run run : mine)
			abort(level, player, run);
		RECASTS.remove(player.getUUID());
		CHAINS.remove(player.getUUID());
		// Also clears the move block flag, gravity, invulnerability and fall distance, whatever
		// set them.
		player.getPersistentData().remove("bc_loslobos_block_moves");
		player.setNoGravity(false);
		player.setInvulnerable(false);
		player.fallDistance = 0.0;
	}

	private static boolean trigger(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Wind-up to 82, beam from 82 to 243, end clip from 244.
		int fire0 = 82;
		int fire1 = 244;
		// During the wind-up an NPC keeps turning to its foe.
		if (run.npc && t < fire0)
			npcFaceAim(caster);
		// The loop clip lasts 162 ticks, the span from 82 to 244.
		if (t == fire0) {
			clip(caster, "loslobos_cerotrigger_loop", 162, true);
			run.invulnerable = true;
			caster.setInvulnerable(true);
		}
		if (t == fire1) {
			clip(caster, "loslobos_cerotrigger_end", 16, false);
			run.invulnerable = false;
			caster.setInvulnerable(false);
		}
		// Outside the firing window there is no beam.
		if (t < fire0 || t >= fire1)
			return false;

		// The beam starts at the orb point for this tick, in the caster's current frame.
		Vec3 from = LosLobosMoveMath.toWorld(LosLobosMoveMath.triggerOrb(t), caster.position(), CasterControl.yaw(caster));
		// An NPC's beam turns at most 1.5° per tick toward its foe; a player's follows the look.
		Vec3 dir = run.npc
			? npcSteer(caster, run, from, NPC_TRIGGER_TURN, level.getGameTime())
			: safeLook(caster);

		// Beam length is 48 blocks scaled by beamReach, with the time since firing given in
		// seconds.
		double reach = 48.0 * LosLobosCeroMath.beamReach(LosLobosCeroMath.TRIGGER_STYLE, (t - fire0) / 20.0);
		// The terrain beam is updated every tick, with progress as the fraction of the 162-tick
		// window.
		MoveDestruction.beamHold(level, caster, "loslobos_trigger", run.startTick * 64L, (t - fire0) / 162.0, from, dir, Math.max(0.5, reach) + 0.5, 1.6, 4.5, 6.0);

		// damage is dealt every TRIGGER_EVERY ticks
		if ((t - fire0) % TRIGGER_EVERY != 0)
			return false;
		// The hit line stops at the first block.
		Vec3 end = clipLine(level, caster, from, from.add(dir.scale(Math.max(0.5, reach))));
		double top = end.distanceTo(from);
		// The widest radius, sampled every 2 blocks along the beam, sizes the search box.
		double thick = 0;
		for (double along = 0; along <= top; along += 2)
			thick = Math.max(thick, beam(along));
		AABB box = new AABB(from, end).inflate(thick + 1);
		for (LivingEntity v : CombatGeometry.livingEntities(level, caster, box, e -> valid(caster, e))) {
			// Multipart bodies test their closest part to the matching beam point; others use
			// their centre.
			Vec3 c = CombatGeometry.multipart(v) ? CombatGeometry.closestPoint(v, from.add(dir.scale(Math.max(0, Math.min(top, centerOf(v).subtract(from).dot(dir)))))) : centerOf(v);
			double along = c.subtract(from).dot(dir);
			if (along < 0 || along > top)
				continue;
			double r = c.distanceTo(from.add(dir.scale(along)));
			// A body counts as inside when its centre is within the beam radius there plus half
			// its width.
			double allowed = beam(along) + v.getBbWidth() * 0.5;
			if (r > allowed)
				continue;
			if (!hurt(level, caster, v, TRIGGER_DAMAGE))
				continue;
			// hold the victim in the beam
			CombatControlService.applyHardCc(caster, v, 4, true, "loslobos_cero_trigger");
			// The 4-tick CC is renewed every pulse, and horizontal motion is cancelled: upward
			// speed is cut to a quarter and downward speed to zero.
			Vec3 s = v.getDeltaMovement();
			v.setDeltaMovement(0, Math.max(s.y, 0) * 0.25, 0);
			v.hurtMarked = true;
		}
		return false;
	}

	/** Beam radius at a distance along the Cero Trigger. */
	private static double beam(double along) {
		return LosLobosCeroMath.beamRadius(LosLobosCeroMath.TRIGGER_STYLE, along, 48.0);
	}

	private static boolean carrera(ServerLevel level, LivingEntity caster, Run run, int t) {
		// The dash moves on ticks 1 to 6 to the carreraZ offset along the cast heading.
		if (t >= 1 && t <= 6 && !run.stopped) {
			Vec3 from = caster.position();
			Vec3 at = run.world(new double[] {0, 0, LosLobosMoveMath.carreraZ(t)});
			// The caster keeps its current height.
			Vec3 to = new Vec3(at.x, from.y, at.z);
			// The whole step is tested for room; a blocked step ends the dash where it stands.
			if (level.noCollision(caster, caster.getBoundingBox().move(to.subtract(from)))) {
				place(level, caster, to);
				cutPath(level, caster, run, from, to);
			} else
				// blocked: the dash stops here
				run.stopped = true;
		}

		Vec3 goal = wolfGoal(level, run);
		double[] to = run.frame(goal);
		boolean more = false;
		for (int i = 0; i < run.blown.length; i++) {
			if (run.blown[i])
				continue;
			LosLobosMoveMath.WolfPose w = LosLobosMoveMath.carreraWolf(i, to, t);
			if (w != null && w.isBlown())
				blast(level, caster, run, i, w.at(), goal, 1.7600000000000002, CARRERA_WOLF_DAMAGE);
			else if (t >= WOLF_LIFE && w != null)
				blast(level, caster, run, i, w.pos(), goal, 1.7600000000000002, CARRERA_WOLF_DAMAGE);
			else
				more = true;
		}
		// The run ends only after the dash ticks and once every wolf has blown.
		return !more && t > 6;
	}

	/** Hits everything along one dash step once per run. */
	private static void cutPath(ServerLevel level, LivingEntity caster, Run run, Vec3 from, Vec3 to) {
		// The segment runs at body height 0.9 between the step's endpoints.
		Vec3 a = from.add(0, 0.9, 0);
		Vec3 b = to.add(0, 0.9, 0);
		AABB box = new AABB(a, b).inflate(CARRERA_RADIUS + 1.0);
		for (LivingEntity v : CombatGeometry.livingEntities(level, caster, box, e -> valid(caster, e))) {
			if (run.struck.contains(v.getUUID()) || !touches(v, a, b, CARRERA_RADIUS))
				continue;
			// Marked before hurt, so a hit that does not land is not tried again.
			run.struck.add(v.getUUID());
			if (hurt(level, caster, v, CARRERA_DAMAGE))
				CombatControlService.applyHardCc(caster, v, CARRERA_STUN, true, "loslobos_gun_carrera");
		}
	}

	private static boolean metralleta(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Wind-up to 120, barrage from 120 to 320, end clip from 320.
		int fire0 = 120;
		int fire1 = 320;
		if (run.npc && t < fire0)
			npcFaceAim(caster);
		// The direction locks at tick 120, or on any later tick while it is still unset.
		if (t == fire0 || t > fire0 && run.lockedLook == null) {
			// lock the barrage direction when firing starts
			boolean steered = run.npc && npcAimBody(caster) != null;
			run.lockedLook = run.npc ? npcLook(caster, caster.getEyePosition()) : safeLook(caster);
			run.lockedYaw = run.npc ? yawOf(run.lockedLook, caster.getYRot()) : caster.getYRot();
			run.steer = run.lockedLook;
			// Without a live NPC foe the caster is planted for the rest of the barrage: locked at
			// 120 that is 200 ticks.
			if (!steered)
				CasterControl.plant(caster, fire1 - t, "loslobos_" + run.move);
			// The lock cue is stamped with the barrage's start tick, not the current one.
			cue(caster, LosLobosMovePayload.hit(caster.getId(), run.castId, run.move, run.startTick + fire0,
				run.lockedLook, -1, run.lockedYaw));
		} else if (run.npc && t > fire0 && t < fire1 && npcAimBody(caster) != null) {
			// an NPC keeps turning the barrage toward its foe
			run.lockedLook = npcSteer(caster, run, caster.getEyePosition(), NPC_METRA_TURN, level.getGameTime());
			run.lockedYaw = yawOf(run.lockedLook, run.lockedYaw);
		}
		if (t == fire0) {
			clip(caster, "loslobos_metralleta_loop", 200, true);
			run.invulnerable = true;
			caster.setInvulnerable(true);
		}
		if (t == fire1) {
			clip(caster, "loslobos_metralleta_end", 17, false);
			run.invulnerable = false;
			caster.setInvulnerable(false);
		}
		if (t < fire0)
			return false;

		// The barrage origin follows the caster's position but turns only with the locked yaw.
		Vec3 origin = LosLobosMoveMath.toWorld(LosLobosMoveMath.point("metralleta", 120.0, "left"), caster.position(), run.lockedYaw);
		LosLobosCeroMath.Basis basis = LosLobosCeroMath.basis(run.lockedLook, run.lockedYaw);
		// progress and before are in seconds, at this tick and the one before.
		double progress = (t - fire0) / 20.0;
		double before = (t - 1 - fire0) / 20.0;
		double length = 40.0;
		List<LivingEntity> near = null;
		int shots = LosLobosCeroMath.metraCount();
		boolean flying = false;
		for (int i = 0; i < shots; i++) {
			// Shots are born in order, so the first unborn one ends the loop.
			double age = progress - LosLobosCeroMath.metraBirth(i);
			if (age < 0)
				break; // later shots are not born yet
			double full = LosLobosCeroMath.metraLength(i, length);
			// a shot bursts once it has travelled its full length
			double spent = full / 120.0;
			double[][] live = LosLobosCeroMath.metraBolts(i, age, length);
			// A shot splashes on exactly one tick, the one where its age first reaches spent:
			// before < spent <= age.
			boolean splash = before - LosLobosCeroMath.metraBirth(i) < spent && age >= spent;
			if (live.length == 0 && !splash)
				continue;
			flying = true;
			// The nearby list is built once per tick, on the first shot that is flying.
			if (near == null)
				near = CombatGeometry.livingEntities(level, caster, new AABB(origin, origin)
					.inflate(length + 20.0), e -> valid(caster, e));
			// With nobody near, the remaining shots are skipped this tick and the run ends only at
			// its lock.
			if (near.isEmpty())
				return t >= LOCK[run.move];

			// each shot hits a body at most once
			Set<Integer> struck = run.shotHits.computeIfAbsent(i, key -> new HashSet<>());
			for (double[] s : live) {
				Vec3 a = basis.toWorld(origin, s[0], s[1], s[2]);
				// Each bolt is a segment in the locked basis, s[6] being its radius.
				Vec3 b = basis.toWorld(origin, s[3], s[4], s[5]);
				for (LivingEntity v : near)
					if (!struck.contains(v.getId()) && touches(v, a, b, s[6])
						&& CombatGeometry.visible(level, caster, origin, centerOf(v))) {
						struck.add(v.getId());
						hurt(level, caster, v, METRA_DAMAGE);
					}
			}

			if (splash) {
				// The splash hurts unhit bodies within 1.5 blocks (2.25 squared) that the origin
				// can see.
				Vec3 c = basis.toWorld(origin, LosLobosCeroMath.metraHit(i, length));
				for (LivingEntity v : near)
					if (!struck.contains(v.getId()) && v.getBoundingBox().distanceToSqr(c) <= 2.25
						&& CombatGeometry.visible(level, caster, origin, c)) {
						struck.add(v.getId());
						hurt(level, caster, v, METRA_DAMAGE);
					}
				// The hit set is dropped once the shot is done.
				run.shotHits.remove(i);
			}
		}
		// The run ends at its lock, or once firing is over and no shot is still flying.
		return t >= LOCK[run.move] || !flying && t > fire1;
	}

	/** Thrust through up to three targets in front of the caster; the last one hit can be recast on. */
	private static boolean fanged(ServerLevel level, LivingEntity caster, Run run, int t) {
		// The slice sound plays at 10; the thrust lands at 12.
		if (t == 10)
			sound(level, caster.position(), SND_SLICE, 1.0f, 0.9f);
		if (run.npc && t < 12)
			npcFaceAim(caster);
		if (t < 12)
			return false;
		// An NPC aims from the same point the thrust starts from.
		Vec3 look = run.npc ? npcLook(caster, caster.getEyePosition(1f).subtract(0, 0.2, 0)) : safeLook(caster);
		if (run.npc)
			turn(caster, look, 3);
		// The caster is held in place for 3 ticks across the thrust.
		CasterControl.plant(caster, 3, "loslobos_" + run.move);
		Vec3 from = caster.getEyePosition(1f).subtract(0, 0.2, 0);
		Vec3 end = from.add(look.scale(7));
		List<LivingEntity> near = new ArrayList<>(CombatGeometry.livingEntities(level, caster,
			new AABB(from, end).inflate(2.5), e -> valid(caster, e)));
		// Bodies are sorted by how far along the thrust they lie, so the nearest are hit first.
		near.sort((p, q) -> Double.compare(centerOf(p).subtract(from).dot(look), centerOf(q).subtract(from).dot(look)));
		LivingEntity brokeOne = null;
		int struck = 0;
		for (LivingEntity v : near) {
			// Multipart bodies use their clip point with the thrust line; others use their centre.
			Vec3 c = CombatGeometry.multipart(v) ? CombatGeometry.clip(v, from, end, 2.2).orElse(null) : centerOf(v);
			if (c == null)
				continue;
			double t2 = c.subtract(from).dot(look);
			if (t2 < 0 || t2 > 7)
				continue;
			// Width widens the tolerance: a 0.6-wide body gets 2.2 + 0.48 = 2.68.
			double reach = 2.2 + v.getBbWidth() * 0.8;
			if (c.distanceToSqr(from.add(look.scale(t2))) > reach * reach)
				continue;
			if (!CombatGeometry.visible(level, caster, from, c))
				continue;
			// brokeOne ends as the last body whose hit landed.
			if (hurt(level, caster, v, FANG_DAMAGE)) {
				CombatControlService.applyHardCc(caster, v, FANG_STUN, true, "loslobos_fanged_strike");
				brokeOne = v;
			}
			// Every body that passes the checks counts toward the three, whether or not the hit
			// landed.
			if (++struck >= FANG_TARGETS)
				break;
		}
		// The recast stays open for RECAST_WINDOW ticks from the thrust.
		if (brokeOne != null)
			RECASTS.put(caster.getUUID(), new Recast(brokeOne.getUUID(), level.getGameTime() + RECAST_WINDOW));
		// The thrust ends the run on tick 12; the 15-tick lock and root still run out.
		return true;
	}

	/**
	 * Teleports the caster to the far side of the target, facing it. Falls back to the spot
	 * behind the target's facing, and does nothing if neither spot is free.
	 */
	private static void behind(ServerLevel level, LivingEntity player, Run run) {
		LivingEntity target = living(level, run.targetId);
		if (target == null)
			return;
		// The caster lands past the target along the line from caster to target.
		Vec3 out = horizontal(target.position().subtract(player.position()));
		out = safeNormalize(out, ahead(player.getYRot()));
		// Standoff is at least 1.3: a 0.6-wide target gives 1.3, a 3-wide one gives 2.1.
		double standoff = Math.max(1.3, target.getBbWidth() * 0.5 + 0.6);
		Vec3 spot = target.position().add(out.scale(standoff));
		// If the far side is blocked, the spot behind the target's own facing is tried.
		if (!level.noCollision(player, player.getBoundingBox().move(spot.subtract(player.position())))) {
			Vec3 side = safeNormalize(horizontal(target.getLookAngle()), out);
			spot = target.position().subtract(side.scale(standoff));
			if (!level.noCollision(player, player.getBoundingBox().move(spot.subtract(player.position()))))
				return;
		}
		// The caster faces the target's centre from eye height at the new spot.
		Vec3 face = safeNormalize(centerOf(target).subtract(spot.add(0, player.getEyeHeight(), 0)), out.reverse());
		float yaw = (float) Math.toDegrees(Math.atan2(-face.x, face.z));
		float pitch = (float) -Math.toDegrees(Math.asin(Math.clamp(face.y, -1, 1)));
		// The player is teleported with absolute rotation; motion and fall distance are reset
		// after.
		player.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), yaw, pitch, false);
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;
		player.resetFallDistance();
		if (run.npc) {
			player.setYHeadRot(yaw);
			player.setYBodyRot(yaw);
			holdFacing(player, yaw, 15);
		}
	}

	private static boolean recastCut(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Plays the slice sound on the first tick and otherwise waits out its 15-tick life.
		if (t == 0)
			sound(level, caster.position(), SND_SLICE, 1.0f, 0.85f);
		return false;
	}

	/** Ten hits around the caster at the timings from LosLobosMoveMath.danceHit. */
	private static boolean bladedance(ServerLevel level, LivingEntity caster, Run run, int t) {
		for (int h = 0; h < 10; h++) {
			// Hit times come from danceHit, cast to whole ticks.
			int at = (int) LosLobosMoveMath.danceHit(h);
			// the slice sound leads each hit by two ticks
			if (t == Math.max(0, at - 2)) {
				// A hit at tick 0 or 1 plays its sound at tick 0.
				sound(level, caster.position(), SND_SLICE, 1.0f, 0.95f + level.getRandom().nextFloat() * 0.1f);
				// Half the hits, chosen by a value seeded from the cast id, layer a second,
				// quieter slice.
				if (LosLobosMoveMath.rand(run.castId, h, 7) < 0.5)
					sound(level, caster.position(), SND_SLICE, 0.8f, 0.95f + level.getRandom().nextFloat() * 0.1f);
			}
			if (t != at)
				continue;
			Vec3 center = caster.position().add(0, 0.7, 0);
			// A box 4.6 wide and 3.7 tall is narrowed to a 3.6-block sphere (12.96 = 3.6²).
			AABB box = new AABB(center, center).inflate(4.6, 3.7, 4.6);
			for (LivingEntity v : CombatGeometry.livingEntities(level, caster, box, e -> valid(caster, e)))
				if (CombatGeometry.multipart(v) ? CombatGeometry.intersectsSphere(v, center, 3.6) : centerOf(v).distanceToSqr(center) <= 12.96)
					hurt(level, caster, v, DANCE_DAMAGE);
		}
		// Ends at the bladedance lock.
		return t >= LOCK[run.move];
	}

	/** Moves the caster along the dash, then cuts the dash's victims every other tick. */
	private static boolean chain(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t >= 1 && t <= 4 && !run.stopped) {
			// The dash covers ticks 1 to 4, at chainAlong's fraction of the way for this pass.
			double k = LosLobosMoveMath.chainAlong(t / 4.0, run.chainPass);
			place(level, caster, run.origin.lerp(run.dashEnd, k));
		}
		// Cuts fall on even ticks from 2: t = 2 gives lands 0 and t = 3 gives 0.5, which is
		// skipped.
		double lands = (t - 2.0) / 2.0;
		// lands under 10 allows ticks 2 to 20, ten cuts.
		if (t >= 2 && lands == Math.floor(lands) && lands < CHAIN_DASHES * 2 + 4) {
			if (lands == 0 && !run.victims.isEmpty())
				sound(level, run.dashEnd, SND_SLICE, 0.8f, 1.05f);
			// Victims are cut wherever they are now, not only on the path.
			for (UUID id : run.victims) {
				LivingEntity v = living(level, id);
				if (v != null)
					hurt(level, caster, v, CHAIN_CUT);
			}
		}
		// The dash ends on its 21-tick life.
		return false;
	}

	/** Entities within 5 blocks horizontally and JUDGE_HALF_HEIGHT vertically of the centre. */
	private static List<LivingEntity> judgingField(ServerLevel level, LivingEntity caster, Vec3 center) {
		var field = new AABB(center.x - 5.0, center.y - JUDGE_HALF_HEIGHT, center.z - 5.0,
			center.x + 5.0, center.y + JUDGE_HALF_HEIGHT, center.z + 5.0);
		List<LivingEntity> inside = new ArrayList<>();
		// The box is narrowed to a horizontal circle of radius 5 (25 squared).
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, field, e -> valid(caster, e)))
			if (horizontal(entity.position().subtract(center)).lengthSqr() <= 25.0)
				inside.add(entity);
		return inside;
	}

	// --- wolves / victims helpers ----------------------------------------------------------

	private static LivingEntity recastTarget(LivingEntity player) {
		// Null when there is no recast or no server level.
		Recast recast = RECASTS.get(player.getUUID());
		if (recast == null || !(player.level() instanceof ServerLevel level))
			return null;
		// An expired or dead target yields null, and the entry is dropped below.
		LivingEntity target = level.getGameTime() > recast.until() ? null : living(level, recast.target());
		if (target != null && valid(player, target))
			return target;
		RECASTS.remove(player.getUUID());
		return null;
	}

	/** A player's wolves only hunt monsters and players. */
	private static boolean wolfPrey(LivingEntity caster, LivingEntity entity) {
		// NPC wolves hunt any valid target; a player's only monsters and players.
		if (!(caster instanceof ServerPlayer))
			return valid(caster, entity);
		return valid(caster, entity) && (entity instanceof Enemy || entity instanceof Player);
	}

	/** Whether the segment, widened by {@code radius}, touches the entity. */
	private static boolean touches(LivingEntity entity, Vec3 from, Vec3 to, double radius) {
		// Multipart bodies are tested part by part; others use their box grown by radius.
		if (CombatGeometry.multipart(entity))
			return CombatGeometry.clip(entity, from, to, radius).isPresent();
		var box = entity.getBoundingBox().inflate(radius);
		// Endpoints inside the box count, as does any crossing.
		return box.contains(from) || box.contains(to) || box.clip(from, to).isPresent();
	}

	/** The first entity the line reaches. */
	private static LivingEntity firstOnLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to,
											double radius, Predicate<LivingEntity> filter) {
		LivingEntity best = null;
		double nearest = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				new AABB(from, to).inflate(radius + 1.0), filter::test)) {
			// The entry point on the line; a start inside the box counts as entry at distance 0.
			Vec3 entry = CombatGeometry.multipart(e)
				? CombatGeometry.clip(e, from, to, radius).orElse(null)
				: e.getBoundingBox().inflate(radius).contains(from) ? from
					: e.getBoundingBox().inflate(radius).clip(from, to).orElse(null);
			if (entry == null)
				continue;
			// Squared distances keep the ordering without a square root.
			double along = from.distanceToSqr(entry);
			if (along < nearest) {
				nearest = along;
				best = e;
			}
		}
		return best;
	}

	/** The nearest visible entity along the caster's look ray. */
	private static LivingEntity aimTarget(LivingEntity player, double range, double radius, Predicate<LivingEntity> filter) {
		// NPCs use their stored foe instead of the look ray.
		if (!(player instanceof ServerPlayer))
			return npcAimTarget(player, range, filter);
		ServerLevel level = (ServerLevel) player.level();
		Vec3 eye = player.getEyePosition(1f);
		Vec3 look = safeLook(player);
		Vec3 end = eye.add(look.scale(range));
		LivingEntity best = null;
		double nearest = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, player, new AABB(eye, end).inflate(radius), filter::test)) {
			Vec3 center = CombatGeometry.multipart(e) ? CombatGeometry.clip(e, eye, end, radius).orElse(null) : centerOf(e);
			if (center == null)
				continue;
			double along = center.subtract(eye).dot(look);
			if (along < 0 || along > range)
				continue;
			// The miss tolerance is the larger of radius and half width + 0.4: width 0.6 with
			// radius 1.25 gives 1.25, width 4 gives 2.4.
			if (center.distanceTo(eye.add(look.scale(along))) > Math.max(radius, e.getBbWidth() * 0.5 + 0.4))
				continue;
			if (!CombatGeometry.visible(level, player, eye, center))
				continue;
			// The nearest body along the ray wins.
			if (along < nearest) { nearest = along; best = e; }
		}
		return best;
	}

	private static Vec3 rayPoint(LivingEntity player, double range) {
		Vec3 eye = player.getEyePosition(1f);
		// Stops at the first block, or returns the ray's end.
		return clipLine((ServerLevel) player.level(), player, eye, eye.add(safeLook(player).scale(range)));
	}

	private static Vec3 groundBelow(LivingEntity player, Vec3 at) {
		// The search starts 0.1 above the point, so a point lying on a floor still finds it, and
		// looks 12 blocks down, returning the point itself if nothing is hit.
		Vec3 up = at.add(0, 0.1, 0);
		BlockHitResult hit = player.level().clip(new ClipContext(up, up.add(0, -12, 0),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : at;
	}

	private static Vec3 clipLine(ServerLevel level, Entity caster, Vec3 from, Vec3 to) {
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : to;
	}

	/** How far a forward dash can travel before terrain stops the body. */
	private static Vec3 dashEnd(ServerLevel level, LivingEntity player, Vec3 direction, double distance) {
		// The ray leaves from mid-height and the body stops 1 block short of a wall: a wall 5
		// blocks out gives 4, one closer than 1 block gives 0.
		Vec3 eye = player.position().add(0, player.getBbHeight() * 0.5, 0);
		BlockHitResult wall = level.clip(new ClipContext(eye, eye.add(direction.scale(distance)),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		double travel = wall.getType() == HitResult.Type.MISS ? distance
			: Math.max(0, wall.getLocation().distanceTo(eye) - 1.0);
		return player.position().add(direction.scale(travel));
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		if (id == null || level == null)
			return null;
		Entity entity = level.getEntity(id);
		// Dead or non-living entities read as missing.
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	private static int entityId(ServerLevel level, UUID id) {
		LivingEntity living = living(level, id);
		return living == null ? -1 : living.getId();
	}

	// --- shared helpers --------------------------------------------------------------------

	private static boolean valid(LivingEntity player, LivingEntity entity) {
		// Rejects self, dead bodies, spectators, marker stands and same-team or self matches.
		if (entity == null || entity == player || !entity.isAlive() || entity.isSpectator()
			|| entity instanceof ArmorStand stand && stand.isMarker()
			|| ExplodeUtils.isSameTeamOrSelf(player, entity))
			return false;
		// NPC casters must also be allowed to hit the entity by KendoCaster.
		if (!(player instanceof ServerPlayer) && !KendoCaster.mayHit(player, entity))
			return false;
		// creative players are never targeted
		return !(entity instanceof ServerPlayer enemy) || !enemy.isCreative();
	}

	private static boolean hurt(ServerLevel level, LivingEntity player, LivingEntity target, float amount) {
		if (target == null || !target.isAlive() || ExplodeUtils.isSameTeamOrSelf(player, target))
			return false;
		boolean npc = !(player instanceof ServerPlayer);
		if (npc && !KendoCaster.mayHit(player, target))
			return false;
		target.invulnerableTime = 0; // rapid multi-hit moves ignore hurt invulnerability
		Vec3 motion = target.getDeltaMovement();
		// Players deal player-attack damage; NPCs use the Kendo source with damage scaled by
		// damageScale.
		boolean hit = player instanceof ServerPlayer sp ? target.hurtServer(level, sp.damageSources().playerAttack(sp), amount)
			: target.hurtServer(level, KendoCaster.damageSource(player), amount * damageScale(player));
		// keep the target's motion: these hits deal no knockback
		target.setDeltaMovement(motion);
		target.hurtMarked = true;
		// Only hits that land are tagged.
		if (hit)
			target.getPersistentData().putString("bc_last_loslobos_hit", "loslobos");
		return hit;
	}

	/** An NPC's ability damage scale; players deal full damage. */
	private static float damageScale(LivingEntity player) {
		return player instanceof KendoCaster.Npc npc && !(player instanceof ServerPlayer) ? npc.abilityDamageScale() : 1.0f;
	}

	private static void place(ServerLevel level, LivingEntity player, Vec3 to) {
		// Players are teleported keeping their rotation (relative, with zero change); NPCs are set
		// in place.
		if (player instanceof ServerPlayer) {
			player.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0, 0, false);
		} else {
			player.setPos(to.x, to.y, to.z);
		}
		player.setDeltaMovement(Vec3.ZERO);
		player.hurtMarked = true;
		player.resetFallDistance();
	}

	private static Vec3 ahead(float yawDegrees) {
		// Yaw 0 points to +z and yaw 90 to -x.
		double yaw = Math.toRadians(yawDegrees);
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}

	private static Vec3 horizontal(Vec3 value) {
		return new Vec3(value.x, 0, value.z);
	}

	private static Vec3 centerOf(LivingEntity entity) {
		// Aims slightly above the middle of the body's height.
		return entity.position().add(0, entity.getBbHeight() * 0.52, 0);
	}

	/** The caster's aim direction; NPCs aim at their tracked foe. */
	private static Vec3 safeLook(LivingEntity player) {
		if (!(player instanceof ServerPlayer))
			return npcLook(player, player.getEyePosition(1f));
		// For players the controlled look is used, or the controlled yaw when the look is zero.
		return safeNormalize(CasterControl.look(player), ahead(CasterControl.yaw(player)));
	}

	private static double flatDistance(Vec3 from, Vec3 to) {
		return Math.hypot(from.x - to.x, from.z - to.z);
	}

	private static Vec3 flatLook(LivingEntity player) {
		if (!(player instanceof ServerPlayer))
			return safeNormalize(horizontal(safeLook(player)), ahead(player.getYRot()));
		return safeNormalize(horizontal(CasterControl.look(player)), ahead(CasterControl.yaw(player)));
	}

	private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
		// Falls back to the fallback direction, then to +z, when a vector is null or too short to
		// normalize.
		if (value == null || value.lengthSqr() < 1.0e-6)
			return fallback == null || fallback.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : fallback.normalize();
		return value.normalize();
	}

	/** Sends a move cue to the caster and everyone tracking it. */
	private static void cue(LivingEntity caster, LosLobosMovePayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	private static void clip(LivingEntity player, String name, int length, boolean loop) {
		// NPCs play the clip through KendoCaster; players get it sent to themselves and trackers.
		if (!(player instanceof ServerPlayer))
			KendoCaster.playClip(player, name, length);
		else
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, name, length, loop, 1.0f);
	}

	private static SoundEvent soundEvent(String name) {
		return BuiltInRegistries.SOUND_EVENT.getValue(
			Identifier.fromNamespaceAndPath("bleachcraft", name));
	}

	private static void sound(Level level, Vec3 at, String name, float volume, float pitch) {
		SoundEvent sound = soundEvent(name);
		// An unregistered name plays nothing.
		if (sound != null)
			level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
	}

	/** Stops the long sound of an aborted move for players within 96 blocks. */
	private static void stopLongSound(LivingEntity player, int move) {
		String id = switch (move) {
			case 2 -> SND_TRIGGER;
			case 4 -> SND_METRA;
			case 9 -> SND_JUDGING;
			default -> null;
		};
		if (id != null && player.level() instanceof ServerLevel level) {
			var stop = new ClientboundStopSoundPacket(
				Identifier.fromNamespaceAndPath("bleachcraft", id),
				SoundSource.PLAYERS);
			// Observers within 96 blocks of the caster get the stop packet.
			for (ServerPlayer observer : level.players())
				if (observer.distanceToSqr(player) <= 96.0 * 96.0)
					observer.connection.send(stop);
		}
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		// Empty or null messages are not sent.
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * guardTicks carries the move's lock for a cast, or CHAIN_GAP for a dash.
	 */
	public record CastResult(boolean cast, int cooldownTicks, int guardTicks, String message) {
		public static CastResult success(int cooldownTicks, int guardTicks) {
			return new CastResult(true, cooldownTicks, guardTicks, "");
		}

		public static CastResult fail(String message) {
			// A failure carries no cooldown or guard, and a null message becomes empty.
			return new CastResult(false, 0, 0, message == null ? "" : message);
		}
	}
}
