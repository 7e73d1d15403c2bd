/*
 * Runs Shinso's moves on the server for players and NPCs. tryUse and useNpc gate a cast and call
 * start, which records a Run, locks and animates the caster and sends a CAST cue. onServerTick
 * then plays sound cues, fires strikeBeat at each strike tick, carries the Shove's drive and sends
 * END when the clip is done. Window shots from M1s are queued in SHOTS and resolved at their
 * strike tick. A pending C cooldown waits in PENDING until the window lapses. Slivers, windows and
 * healing blocks live in ShinsoState and NO_HEAL and are pushed to clients through syncState.
 */
package net.mcreator.bleachcraft.ability.shinso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.status.BleachStatusRequest;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ShinsoMovePayload;
import net.mcreator.bleachcraft.network.ShinsoStatePayload;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server side of Shinso's moves, for players and NPCs.
 *
 * <p>Shikai: C Ikorose (the blade shot down the crosshair line through up to three bodies; a hit
 * opens the window), Z the Sweep (the whole front out to 14 blocks; Z again after a hit is the
 * Drag), X Urozuki (behind, through two at most), G Serpent's Return (two cuts, 8 then 10), R the
 * Senkaimon Shove (chips, then drives the body 17 blocks back; into a wall it slams). Bankai:
 * Ikorose at 40 blocks, Buto (Z again is Renjin), the Sleeve, Thirteen Kilometres and Korose.
 * Bankai hits leave slivers in the target ({@link ShinsoState}), which Korose calls on.</p>
 *
 * <p>The window: for {@link #WINDOW_TICKS} after an Ikorose hit, each M1 may fire the blade down
 * the line ({@link ShinsoState.Window#chance}) as a window shot, and C waits: its cooldown starts
 * when the window closes.</p>
 */
public final class ShinsoMovesServer {
	public static final String DOMAIN_SHIKAI = "shinigami_shinso";
	public static final String DOMAIN_BANKAI = "shinigami_shinso_bankai";

	public static final int WINDOW_TICKS = 160;
	public static final double SHIKAI_WINDOW_CHANCE = 0.40;
	public static final double SHIKAI_REACH = 18.0;
	public static final double BANKAI_WINDOW_CHANCE = 0.55;
	public static final double BANKAI_REACH = 40.0;

	/** Damage is full out to this distance and falls to {@link #FALLOFF_FLOOR} at the reach. */
	static final double SHIKAI_FULL = 10.0;
	static final double BANKAI_FULL = 15.0;
	static final double FALLOFF_FLOOR = 0.6;

	static final int PIERCE = 3;
	static final double LANE = 0.9;
	static final double SWEEP_RADIUS = 14.0;
	static final double UROZUKI_REACH = 12.0;
	static final int UROZUKI_PIERCE = 2;
	static final double SERPENT_RADIUS = 12.7;
	static final double SERPENT_HALF_ANGLE = 30.5;
	static final double SHOVE_REACH = 18.0;
	static final double SHOVE_LANE = 1.6;
	static final double SHOVE_DRIVE = 17.0;
	static final int SHOVE_TICKS = 10;
	static final double BUTO_REACH = 30.0;
	static final double SLEEVE_REACH = 16.0;
	static final double SLEEVE_PAST = 2.5;
	static final double KOROSE_REACH = 30.0;
	static final int PIN_TICKS = 40;
	static final int DRAG_STUN = 30;
	static final int SLAM_STUN = 20;
	static final int HEAL_BLOCK_TICKS = 100;
	/** A recast stays open this long past its opener's clip. */
	static final int RECAST_GRACE = 6;
	static final float NPC_SHARE = 0.6f;

	private static final String SOURCE = "shinso";
	private static final String SLIVER_SOURCE = "shinso_sliver";

	/**
	 * Shared by runs and window shots, so every cast id sent to clients is distinct; it starts at
	 * 1.
	 */
	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
	/**
	 * A plain list, walked through copies in the tick loop and endRuns; ended runs are dropped on
	 * the next server tick.
	 */
	private static final List<Run> RUNS = new ArrayList<>();
	/** Window owners' C slot and domain, for the cooldown that starts when the window closes. */
	private static final Map<UUID, PendingCooldown> PENDING = new ConcurrentHashMap<>();
	/** The crosshair aim of each Shinso swing, by caster. */
	private static final Map<UUID, SwingAim> AIMS = new ConcurrentHashMap<>();
	/** Window shots waiting for their strike tick. */
	private static final List<WindowShot> SHOTS = new ArrayList<>();
	/** Targets Korose wounded, and the tick until which they cannot heal. */
	private static final Map<UUID, Long> NO_HEAL = new ConcurrentHashMap<>();

	private ShinsoMovesServer() {
	}

	/**
	 * slot is the hotbar slot whose cooldown is started later; a slot of 0 or less is never
	 * started.
	 */
	private record PendingCooldown(String domain, int slot, int ticks) {
	}

	/**
	 * startTick and clip together identify one swing, so an aim from an earlier swing is never
	 * returned for a later one.
	 */
	private record SwingAim(String clip, long startTick, Vec3 point) {
	}

	/**
	 * from and dir are the eye and look at swing start; the shot is traced along them again at
	 * dueTick.
	 */
	private record WindowShot(UUID caster, long dueTick, Vec3 from, Vec3 dir, double reach, boolean bankai,
			int castId) {
	}

	public record CastResult(boolean cast, int cooldownTicks, String message) {
		public static CastResult success(int cooldown) {
			return new CastResult(true, cooldown, "");
		}

		public static CastResult fail(String message) {
			return new CastResult(false, 0, message == null ? "" : message);
		}
	}

	// ── kit and cooldowns ───────────────────────────────────────────────

	public static int cooldownTicks(ShinsoMoves.Move move) {
		// A null move, such as an unknown NPC id, has no cooldown.
		if (move == null) return 0;
		return switch (move) {
			case IKOROSE -> 320;
			case SWEEP -> 220;
			case UROZUKI -> 240;
			case SERPENT -> 280;
			case SHOVE -> 300;
			case BANKAI_IKOROSE -> 400;
			case BUTO -> 260;
			case SLEEVE -> 320;
			case THIRTEEN_KM -> 600;
			case KOROSE -> 360;
			default -> 0; // recasts and releases have none of their own
		};
	}

	static double cost(ShinsoMoves.Move move) {
		return switch (move) {
			case IKOROSE -> 18;
			case SWEEP -> 16;
			case UROZUKI -> 14;
			case SERPENT -> 18;
			case SHOVE -> 16;
			case BANKAI_IKOROSE -> 30;
			case BUTO -> 24;
			case SLEEVE -> 26;
			case THIRTEEN_KM -> 45;
			case KOROSE -> 30;
			default -> 0;
		};
	}

	public static String cooldownDomain(ServerPlayer player) {
		return bankai(player) ? DOMAIN_BANKAI : DOMAIN_SHIKAI;
	}

	public static void clearCooldowns(UUID player) {
		BattleHotbarCooldownService.clear(player, DOMAIN_SHIKAI);
		BattleHotbarCooldownService.clear(player, DOMAIN_BANKAI);
		// Dropping the pending entry also stops a waiting Ikorose cooldown from starting later.
		PENDING.remove(player);
	}

	/** An NPC's cooldown for a move id ({@code shinso_<move>}). */
	public static int npcCooldownTicks(String abilityId) {
		return cooldownTicks(npcMove(abilityId));
	}

	public static int npcCooldownTicks(LivingEntity caster, String abilityId) {
		return npcCooldownTicks(abilityId);
	}

	private static ShinsoMoves.Move npcMove(String abilityId) {
		String id = ShinsoSkills.normalize(abilityId);
		// Ids without the clip prefix, or whose remainder matches no move id, give null, which
		// cooldownTicks turns into 0.
		if (!id.startsWith(ShinsoUtils.CLIP_PREFIX)) return null;
		String name = id.substring(ShinsoUtils.CLIP_PREFIX.length());
		for (ShinsoMoves.Move move : ShinsoMoves.Move.values())
			if (move.id.equals(name)) return move;
		return null;
	}

	private static boolean bankai(LivingEntity caster) {
		// Holding the Bankai blade counts, and for players so does an active Bankai state.
		return ShinsoUtils.isHoldingBankai(caster)
				|| caster instanceof ServerPlayer player && ShinsoBankaiServer.isActive(player);
	}

	// ── casting (players) ───────────────────────────────────────────────

	public static boolean busy(LivingEntity caster) {
		return moveActive(caster);
	}

	public static boolean isActiveRecast(ServerPlayer player, String abilityId) {
		return player != null && recastOf(player, ShinsoSkills.key(abilityId)) != null;
	}

	/** Gate, spend and start the move the key binds to in the caster's form. */
	public static CastResult tryUse(ServerPlayer player, int slot, String abilityId) {
		char key = ShinsoSkills.key(abilityId);
		// A blank key means the ability id binds to no Shinso key.
		if (key == ' ' || player == null || !(player.level() instanceof ServerLevel level)) return CastResult.fail("");
		Run open = recastOf(player, key);
		// A recast costs no Reiryoku, passes none of canUse's gates and adds no cooldown; it only
		// needs the caster alive and holding Shinso.
		if (open != null) {
			if (!player.isAlive() || !ShinsoUtils.isHolding(player)) return CastResult.fail("");
			// Only a Sweep or a Buto can be open here (see recastOf), so anything but a Sweep
			// continues as Renjin.
			ShinsoMoves.Move follow = open.move == ShinsoMoves.Move.SWEEP ? ShinsoMoves.Move.DRAG : ShinsoMoves.Move.RENJIN;
			// The opener is flagged as recast and ended before the follow-up starts, so recastOf
			// cannot return it again; the tick loop then drops it without an END cue, and on
			// clients the follow-up's CAST takes its entity's slot.
			open.recast = true;
			finish(open);
			// The follow-up inherits every body the opener struck, which is the set the Drag acts
			// on.
			start(level, player, follow, CasterControl.yaw(player), open.target(level), slot).carried.addAll(open.struck);
			return CastResult.success(0);
		}
		if (!canUse(player)) return CastResult.fail("");
		ShinsoMoves.Form form = bankai(player) ? ShinsoMoves.Form.BANKAI : ShinsoMoves.Form.SHIKAI;
		ShinsoMoves.Move move = ShinsoMoves.Move.forKey(form, key);
		if (move == null) return CastResult.fail("");
		// Checked after the key resolves to a move, so an unbound key fails quietly rather than
		// with this message.
		if (moveActive(player)) return CastResult.fail("Shinso is already out.");
		long now = level.getGameTime();
		// Ikorose cannot be recast while its own window is open, since its cooldown is still
		// waiting.
		if ((move == ShinsoMoves.Move.IKOROSE || move == ShinsoMoves.Move.BANKAI_IKOROSE)
				&& ShinsoState.window(player.getUUID(), now) != null)
			return CastResult.fail("Shinso's window is still open.");
		LivingEntity target = null;
		// Korose needs a visible target already carrying slivers, and the Sleeve needs any visible
		// target; both are looked for before Reiryoku is spent.
		if (move == ShinsoMoves.Move.KOROSE) {
			target = crosshairTarget(player, KOROSE_REACH, 1.5);
			if (target == null || ShinsoState.slivers(target, now) <= 0)
				return CastResult.fail("No slivers to call on.");
		} else if (move == ShinsoMoves.Move.SLEEVE) {
			target = crosshairTarget(player, SLEEVE_REACH, 1.5);
			if (target == null) return CastResult.fail("No one to pass.");
		}
		double cost = cost(move);
		// Reiryoku is spent only after every gate passes, so a refused cast costs nothing.
		if (!AbilityUtils.spendRei(player, cost)) return CastResult.fail("Shinso needs " + (int) cost + " Reiryoku.");
		start(level, player, move, CasterControl.yaw(player), target, slot);
		// Ikorose's cooldown waits for its window (or starts at its strike when nothing is hit).
		boolean ikorose = move == ShinsoMoves.Move.IKOROSE || move == ShinsoMoves.Move.BANKAI_IKOROSE;
		if (ikorose) PENDING.put(player.getUUID(), new PendingCooldown(cooldownDomain(player), slot, cooldownTicks(move)));
		// Ikorose reports no cooldown here; its cooldown is started later from PENDING.
		return CastResult.success(ikorose ? 0 : cooldownTicks(move));
	}

	private static boolean canUse(ServerPlayer player) {
		// Refuses on the client, while moves are blocked, or when combat control forbids element
		// moves; the drawn-blade check is the only one that tells the player why.
		if (player.level().isClientSide() || ShinsoBankaiServer.isMovesBlocked(player)) return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;
		if (!ShinsoUtils.hasShinso(BleachcraftModVariables.get(player)) || !ShinsoUtils.isHolding(player)) {
			player.sendSystemMessage(Component.literal("Shinso must be drawn."), true);
			return false;
		}
		return true;
	}

	/** The run a key press continues: Z after a Sweep that hit (the Drag), Z during Buto (Renjin). */
	private static Run recastOf(LivingEntity caster, char key) {
		// Only the Z key continues a run.
		if (key != 'z') return null;
		long now = caster.level().getGameTime();
		for (Run run : RUNS) {
			if (!run.caster.equals(caster.getUUID()) || run.ended || run.recast) continue;
			// A Sweep that struck someone can be recast up to RECAST_GRACE ticks past its clip,
			// inclusive: an 18-tick Sweep started at tick 100 accepts Z through tick 124.
			if (run.move == ShinsoMoves.Move.SWEEP && !run.struck.isEmpty()
					&& now <= run.startTick + run.ticks + RECAST_GRACE) return run;
			// Buto is open only while its clip still plays.
			if (run.move == ShinsoMoves.Move.BUTO && now < run.startTick + run.ticks) return run;
		}
		return null;
	}

	// ── NPCs ────────────────────────────────────────────────────────────

	public static boolean npcRefuses(LivingEntity caster, String abilityId) {
		ShinsoMoves.Move move = npcMove(abilityId);
		// An NPC may cast only a known move, while idle, with Shinso held, and only a move of its
		// current form.
		return move == null || moveActive(caster) || !ShinsoUtils.isHolding(caster) || move.bankai() != bankai(caster);
	}

	/** An NPC casts a move ({@code shinso_<move>}) at its target; true if it started. */
	public static boolean useNpc(LivingEntity caster, String abilityId, LivingEntity target) {
		if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)
				|| !caster.isAlive() || npcRefuses(caster, abilityId)) return false;
		ShinsoMoves.Move move = npcMove(abilityId);
		// Moves with no key of their own, the recasts and releases, cannot be started directly by
		// an NPC.
		if (move == null || move.key == ' ') return false;
		if (move == ShinsoMoves.Move.KOROSE && (target == null || ShinsoState.slivers(target, level.getGameTime()) <= 0))
			return false;
		// An NPC faces its target at cast time, or keeps its own yaw when it has none or stands on
		// it.
		float yaw = target != null ? yawTo(caster.position(), target.position(), caster.getYRot()) : caster.getYRot();
		// Slot -1 marks a cast with no hotbar slot.
		start(level, caster, move, yaw, target, -1);
		return true;
	}

	public static boolean moveActive(LivingEntity caster) {
		if (caster == null) return false;
		long now = caster.level().getGameTime();
		for (Run run : RUNS)
			if (run.caster.equals(caster.getUUID()) && !run.ended && now < run.startTick + run.ticks) return true;
		return false;
	}

	/** Cuts whatever the caster is casting. */
	public static void interrupt(LivingEntity caster) {
		endRuns(caster, null);
	}

	public static void clearNpc(LivingEntity caster) {
		if (caster == null) return;
		interrupt(caster);
		ShinsoState.clearCaster(caster.getUUID());
		AIMS.remove(caster.getUUID());
	}

	static void endNpcCasts(LivingEntity caster) {
		interrupt(caster);
	}

	/** The NPC's Bankai release as a run, so it counts as busy and its clip is cued. */
	static void startNpcReleaseRun(LivingEntity caster, int ticks) {
		if (!(caster.level() instanceof ServerLevel level)) return;
		// The release run's length comes from the caller and is at least one tick; with no
		// authored clip data its strike list is the empty fallback.
		Run run = new Run(caster, ShinsoMoves.Move.BANKAI_RELEASE, caster.getYRot(), null, -1, level.getGameTime());
		run.ticks = Math.max(1, ticks);
		RUNS.add(run);
		// The release's CAST cue carries no aim and no target.
		cue(caster, ShinsoMovePayload.cast(caster.getId(), run.castId, run.move.ordinal(), run.move.clip, run.startTick,
				run.origin, run.yaw, null, -1, 1.0));
	}

	static void endNpcRelease(LivingEntity caster) {
		endRuns(caster, ShinsoMoves.Move.BANKAI_RELEASE);
	}

	public static void onNpcMeleeHit(LivingEntity caster, LivingEntity target) {
		meleeHit(caster, target);
	}

	// ── players' form and state ─────────────────────────────────────────

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		endRuns(player, null);
		ShinsoState.clearCaster(player.getUUID());
		AIMS.remove(player.getUUID());
		PENDING.remove(player.getUUID());
	}

	public static void endCasts(ServerPlayer player) {
		endRuns(player, null);
	}

	/** Closes the caster's window at once; a waiting C cooldown starts now. */
	public static void closeWindow(ServerPlayer player) {
		if (player == null) return;
		ShinsoState.closeWindow(player.getUUID());
		// Closing the window starts any waiting C cooldown at once, and the new state goes to
		// clients.
		startPendingCooldown(player);
		syncState(player);
	}

	/** After a change of form: no cast carries over, and the hotbar shows the new form's cooldowns. */
	public static void onFormChange(ServerPlayer player) {
		if (player == null) return;
		endRuns(player, null);
		String domain = cooldownDomain(player);
		// Resends each staged slot's remaining cooldown in the new form's domain, since the
		// domains count separately.
		for (int i = 0; i < BattleHotbarSlots.STAGED_KEYS.length; i++) {
			int slot = BattleHotbarSlots.stagedSlot(i);
			BattleHotbarCooldownService.sendCooldownTo(player, slot, BattleHotbarCooldownService.remainingTicks(player, domain, slot));
		}
	}

	private static void startPendingCooldown(ServerPlayer player) {
		PendingCooldown pending = PENDING.remove(player.getUUID());
		if (pending != null && pending.slot() > 0)
			BattleHotbarCooldownService.start(player, pending.domain(), pending.slot(), pending.ticks());
	}

	// ── M1s ─────────────────────────────────────────────────────────────

	/** A Shinso M1 starts: its crosshair aim is kept, and in a window it may fire a window shot. */
	public static void onSwingStart(ServerPlayer player, String clip, long startTick) {
		// Ignores swings whose clip is not a Shinso clip.
		if (player == null || !ShinsoUtils.isClip(clip) || !(player.level() instanceof ServerLevel level)) return;
		ShinsoMoves.Clip facts = ShinsoMoves.clip(clip);
		Vec3 eye = player.getEyePosition();
		Vec3 look = CasterControl.look(player).normalize();
		// A clip with no aim range stores no aim, and any older aim is removed so swingAim returns
		// null for it.
		double range = ShinsoCastBlade.aimRange(facts);
		if (range > 0) AIMS.put(player.getUUID(), new SwingAim(clip, startTick, blockLimited(level, player, eye, look, range)));
		else AIMS.remove(player.getUUID());
		ShinsoState.Window window = ShinsoState.window(player.getUUID(), level.getGameTime());
		// Returns unless a window is open and the clip is a Shikai or Bankai M1.
		if (window == null || !ShinsoMoves.M1_SHIKAI.contains(clip) && !ShinsoMoves.M1_BANKAI.contains(clip)) return;
		// The shot fires when the roll falls below the window's chance: 40% of M1s in Shikai, 55%
		// in Bankai.
		if (player.getRandom().nextDouble() >= window.chance()) return;
		// The shot fires at the swing's strike; its reach ends at the first body or wall on the line.
		double hitAt = facts != null && facts.hits().length > 0 ? facts.hits()[0] : 0.15;
		Vec3 end = blockLimited(level, player, eye, look, window.reach());
		LivingEntity first = firstOnLine(level, player, eye, look, eye.distanceTo(end), LANE);
		// The distance only shapes the cue, to the first body's centre or the wall; damage is
		// traced again at the strike tick.
		double dist = first != null ? eye.distanceTo(centerOf(first)) : eye.distanceTo(end);
		ShinsoCastBlade.WindowShot shot = new ShinsoCastBlade.WindowShot(hitAt, dist);
		ShinsoState.addShot(player.getUUID(), shot);
		int castId = CAST_IDS.getAndIncrement();
		cue(player, ShinsoMovePayload.shot(player.getId(), castId, ShinsoMovePayload.M1, clip, startTick,
				player.position(), CasterControl.yaw(player), hitAt, dist, eye.add(look.scale(dist)),
				first == null ? -1 : first.getId()));
		ShinsoSfx.playOneShot(level, player.position(), ShinsoSfx.WINDOW_SHOT, (t, r) -> KendoScheduler.runLater(level, t, r));
		// The shot is resolved in tickShots once the game time reaches the strike tick.
		SHOTS.add(new WindowShot(player.getUUID(), startTick + ShinsoMoves.tick(hitAt), eye, look, window.reach(),
				window.bankai(), castId));
	}

	/** The crosshair point a swing aims at, or null when it does not face the crosshair. */
	public static Vec3 swingAim(UUID caster, String clip, long startTick) {
		SwingAim aim = caster == null ? null : AIMS.get(caster);
		return aim != null && aim.startTick() == startTick && aim.clip().equals(clip) ? aim.point() : null;
	}

	/** A Shinso M1 landed: in Bankai it leaves a sliver. */
	public static void onMeleeHit(ServerPlayer player, LivingEntity target) {
		meleeHit(player, target);
	}

	private static void meleeHit(LivingEntity caster, LivingEntity target) {
		// Only a Bankai M1 on a living target, with Shinso still held, leaves a sliver.
		if (caster == null || target == null || !target.isAlive() || !ShinsoUtils.isHolding(caster) || !bankai(caster))
			return;
		addSlivers(caster, target, 1);
	}

	// ── runs ────────────────────────────────────────────────────────────

	private static final class Run {
		final UUID caster;
		final boolean npc;
		final ShinsoMoves.Move move;
		final int castId = CAST_IDS.getAndIncrement();
		final long startTick;
		final Vec3 origin;
		final float yaw;
		final UUID targetId;
		final int slot;
		final Set<UUID> struck = new HashSet<>();
		/** The bodies a follow-up inherits from its opener (the Drag from the Sweep). */
		final Set<UUID> carried = new HashSet<>();
		int ticks;
		/**
		 * hits are strike ticks counted from startTick, and hitIndex is the next one not yet
		 * fired.
		 */
		int[] hits;
		int hitIndex;
		boolean ended;
		boolean recast;
		/** The Shove's victim and the tick its drive began. */
		UUID driven;
		/**
		 * driveFrom stays -1 until a Shove lands; drive is the flat unit direction of the push.
		 */
		int driveFrom = -1;
		Vec3 drive = Vec3.ZERO;

		Run(LivingEntity caster, ShinsoMoves.Move move, float yaw, LivingEntity target, int slot, long now) {
			this.caster = caster.getUUID();
			this.npc = !(caster instanceof ServerPlayer);
			this.move = move;
			this.startTick = now;
			this.origin = caster.position();
			this.yaw = yaw;
			this.targetId = target == null ? null : target.getUUID();
			this.slot = slot;
			ShinsoMoves.Clip clip = ShinsoMoves.clip(move);
			// Authored clip facts win; a clip length is kept at least one tick, and an empty
			// authored hit list falls back too.
			this.ticks = clip != null ? Math.max(1, clip.ticks()) : fallbackTicks(move);
			int[] authored = clip != null ? clip.hitTicks() : new int[0];
			this.hits = authored.length > 0 ? authored : fallbackHits(move);
		}

		LivingEntity target(ServerLevel level) {
			return living(level, targetId);
		}
	}

	/** Clip length in ticks when the move facts are not baked in. */
	static int fallbackTicks(ShinsoMoves.Move move) {
		return switch (move) {
			case SERPENT -> 22;
			case THIRTEEN_KM -> 30;
			case KOROSE -> 24;
			case BANKAI_RELEASE -> 124;
			case SHIKAI_RELEASE -> 30;
			case DRAG, UROZUKI, BUTO -> 14;
			default -> 18;
		};
	}

	/** Strike ticks when the move facts are not baked in. */
	static int[] fallbackHits(ShinsoMoves.Move move) {
		return switch (move) {
			case IKOROSE, BANKAI_IKOROSE -> new int[] {6};
			case SWEEP, SHOVE, BUTO -> new int[] {5};
			case DRAG, UROZUKI -> new int[] {4};
			case SERPENT -> new int[] {8, 13};
			case RENJIN -> new int[] {2, 4, 6, 8, 10, 12};
			case SLEEVE -> new int[] {7};
			case THIRTEEN_KM -> new int[] {10, 16};
			case KOROSE -> new int[] {13};
			default -> new int[0];
		};
	}

	private static Run start(ServerLevel level, LivingEntity caster, ShinsoMoves.Move move, float yaw,
			LivingEntity target, int slot) {
		Run run = new Run(caster, move, yaw, target, slot, level.getGameTime());
		RUNS.add(run);
		face(caster, yaw);
		// The caster is turned now and held facing yaw for the clip's length.
		KendoCaster.face(caster, yaw, run.ticks);
		if (caster instanceof ServerPlayer player) {
			// Players are locked out of abilities and planted for the clip's length, and the
			// animation is sent to trackers and self.
			CombatControlService.lockAbilities(player, run.ticks);
			AbilityUtils.forceSwing(player);
			CasterControl.plant(player, run.ticks, SOURCE + "_" + move.id);
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, move.clip, run.ticks, false, 1.0f);
		} else {
			// An NPC's pathing is stopped so it stays where the move began.
			if (caster instanceof Mob mob) mob.getNavigation().stop();
			KendoCaster.playClip(caster, move.clip, run.ticks);
		}
		// The target's centre is sent in the cast frame, relative to origin and yaw.
		double[] aim = target == null ? null
				: ShinsoCastBlade.toFrame(centerOf(target), run.origin, run.yaw);
		cue(caster, ShinsoMovePayload.cast(caster.getId(), run.castId, move.ordinal(), move.clip, run.startTick,
				run.origin, run.yaw, aim, target == null ? -1 : target.getId(), 1.0));
		// Sound cues at tick zero or earlier play now; later ones are played by the tick loop when
		// elapsed ticks equal their tick.
		for (ShinsoSfx.Cue cue : ShinsoSfx.cues().clip(move.clip, move.id)) {
			if (cue.tick() <= 0) ShinsoSfx.play(level, caster.position(), cue);
		}
		return run;
	}

	private static void endRuns(LivingEntity caster, ShinsoMoves.Move only) {
		if (caster == null) return;
		for (Run run : List.copyOf(RUNS)) {
			if (run.caster.equals(caster.getUUID()) && !run.ended && (only == null || run.move == only)) {
				finish(run);
				// Each ended run gets its own END cue, so clients drop the matching cast id.
				cue(caster, ShinsoMovePayload.end(caster.getId(), run.castId, run.move.ordinal(), caster.level().getGameTime()));
			}
		}
	}

	private static void finish(Run run) {
		run.ended = true;
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		for (Run run : List.copyOf(RUNS)) {
			ServerLevel level = null;
			LivingEntity caster = null;
			// The caster is found by UUID across every loaded level.
			for (ServerLevel l : event.getServer().getAllLevels()) {
				Entity e = l.getEntity(run.caster);
				if (e instanceof LivingEntity le) {
					level = l;
					caster = le;
					break;
				}
			}
			// Runs whose caster is gone, dead or already ended are dropped silently; endRuns and
			// the natural end send their own END cues.
			if (caster == null || !caster.isAlive() || run.ended) {
				RUNS.remove(run);
				continue;
			}
			int t = (int) (level.getGameTime() - run.startTick);
			for (ShinsoSfx.Cue cue : ShinsoSfx.cues().clip(run.move.clip, run.move.id)) {
				if (cue.tick() > 0 && cue.tick() == t) ShinsoSfx.play(level, caster.position(), cue);
			}
			// A while loop, so every strike tick already reached fires in order on the same tick.
			while (run.hitIndex < run.hits.length && t >= run.hits[run.hitIndex]) {
				strikeBeat(level, caster, run, run.hitIndex++);
			}
			if (run.driven != null) drive(level, caster, run, t);
			// A Shove run outlasts its clip until its drive is done: with an 18-tick clip and a
			// hit at tick 12 it ends at tick 22.
			if (t >= run.ticks && (run.driven == null || t >= run.driveFrom + SHOVE_TICKS)) {
				finish(run);
				RUNS.remove(run);
				cue(caster, ShinsoMovePayload.end(caster.getId(), run.castId, run.move.ordinal(), level.getGameTime()));
			}
		}
		// Runs go first, then window shots, then lapsed windows, so a window opened by this tick's
		// strike is seen as open.
		tickShots(event);
		tickWindows(event);
	}

	/** Closes lapsed windows: the owner's C cooldown starts, and the clients are told. */
	private static void tickWindows(ServerTickEvent.Post event) {
		for (UUID owner : List.copyOf(PENDING.keySet())) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(owner);
			if (player == null) {
				PENDING.remove(owner);
				continue;
			}
			// The cooldown waits while the owner is mid-move, including the Ikorose that owns it.
			if (moveActive(player)) continue;
			if (ShinsoState.window(owner, player.level().getGameTime()) == null) {
				startPendingCooldown(player);
				syncState(player);
			}
		}
	}

	private static void tickShots(ServerTickEvent.Post event) {
		for (WindowShot shot : List.copyOf(SHOTS)) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(shot.caster());
			if (player == null || !player.isAlive()) {
				SHOTS.remove(shot);
				continue;
			}
			ServerLevel level = player.level();
			// Not due yet; the shot stays queued.
			if (level.getGameTime() < shot.dueTick()) continue;
			SHOTS.remove(shot);
			Vec3 end = blockLimited(level, player, shot.from(), shot.dir(), shot.reach());
			LivingEntity first = firstOnLine(level, player, shot.from(), shot.dir(), shot.from().distanceTo(end), LANE);
			if (first == null) continue;
			double d = shot.from().distanceTo(centerOf(first));
			// Bankai base 12 at distance 27.5 with full 15 and reach 40: u = 0.5, falloff 0.8,
			// damage 9.6.
			float damage = (float) ((shot.bankai() ? 12 : 9) * falloff(d, shot.bankai() ? BANKAI_FULL : SHIKAI_FULL, shot.reach()));
			// Pin and sliver are applied before the hurt call and stay even when the hurt does not
			// land.
			pin(player, first);
			if (shot.bankai()) addSlivers(player, first, 1);
			if (hurt(level, player, first, damage, "window_shot", false)) {
				cue(player, ShinsoMovePayload.hit(player.getId(), shot.castId(), ShinsoMovePayload.M1, level.getGameTime(),
						centerOf(first), first.getId(), -1, ShinsoState.slivers(first, level.getGameTime())));
			}
		}
	}

	// ── the moves ───────────────────────────────────────────────────────

	private static void strikeBeat(ServerLevel level, LivingEntity caster, Run run, int beat) {
		Vec3 eye = caster.getEyePosition();
		// Players strike along their look and NPCs along their run yaw; an NPC with a living
		// target aims at its centre instead.
		Vec3 look = caster instanceof ServerPlayer ? CasterControl.look(caster).normalize() : ahead(run.yaw);
		LivingEntity target = run.target(level);
		if (run.npc && target != null) look = centerOf(target).subtract(eye).normalize();
		switch (run.move) {
			case IKOROSE, BANKAI_IKOROSE -> ikorose(level, caster, run, eye, look);
			// A 90-degree half angle takes the whole front half; each body is hit once for 12.
			case SWEEP -> arc(level, caster, run, SWEEP_RADIUS, 90, 12, false, beat);
			case DRAG -> drag(level, caster, run);
			// Urozuki thrusts straight behind the caster's run yaw, through at most two bodies.
			case UROZUKI -> line(level, caster, run, eye, ahead(run.yaw).scale(-1), UROZUKI_REACH, UROZUKI_PIERCE, 13,
					false, 0);
			// The Serpent hits every body again on each beat: 8 on the first, 10 on the second.
			case SERPENT -> arc(level, caster, run, SERPENT_RADIUS, SERPENT_HALF_ANGLE, beat == 0 ? 8 : 10, true, beat);
			case SHOVE -> shove(level, caster, run, eye, look);
			// Buto and Renjin pin and add one sliver to the first body only, for 15 and 4 a beat.
			case BUTO -> line(level, caster, run, eye, look, BUTO_REACH, 1, 15, true, 1);
			case RENJIN -> line(level, caster, run, eye, look, BUTO_REACH, 1, 4, true, 1);
			case SLEEVE -> sleeve(level, caster, run, target);
			case THIRTEEN_KM -> thirteen(level, caster, run, beat);
			case KOROSE -> korose(level, caster, run, target);
			default -> {
			}
		}
	}

	private static void ikorose(ServerLevel level, LivingEntity caster, Run run, Vec3 eye, Vec3 look) {
		boolean bankai = run.move == ShinsoMoves.Move.BANKAI_IKOROSE;
		double reach = bankai ? BANKAI_REACH : SHIKAI_REACH;
		Vec3 end = blockLimited(level, caster, eye, look, reach);
		List<LivingEntity> line = onLine(level, caster, eye, look, eye.distanceTo(end), LANE);
		int n = 0;
		for (LivingEntity e : line) {
			// At most PIERCE bodies, nearest first; later ones on the line are untouched.
			if (n++ >= PIERCE) break;
			double d = eye.distanceTo(centerOf(e));
			// Shikai base 12 at distance 14 with full 10 and reach 18: u = 0.5, falloff 0.8,
			// damage 9.6. The falloff uses the full reach even when a wall cut the line short.
			float damage = (float) ((bankai ? 16 : 12) * falloff(d, bankai ? BANKAI_FULL : SHIKAI_FULL, reach));
			pin(caster, e);
			if (bankai) addSlivers(caster, e, 1);
			if (hurt(level, caster, e, damage, run.move.id, run.npc)) {
				run.struck.add(e.getUUID());
				hitCue(level, caster, run, e);
			}
		}
		// Any landed hit opens the window; a miss starts the C cooldown at once instead.
		if (!run.struck.isEmpty()) {
			ShinsoState.openWindow(run.caster, new ShinsoState.Window(level.getGameTime() + WINDOW_TICKS,
					bankai ? BANKAI_WINDOW_CHANCE : SHIKAI_WINDOW_CHANCE, reach, bankai));
			ShinsoSfx.playOneShot(level, caster.position(), ShinsoSfx.WINDOW_OPEN, (t, r) -> KendoScheduler.runLater(level, t, r));
			syncState(caster);
		} else if (caster instanceof ServerPlayer player) {
			startPendingCooldown(player);
		}
	}

	/** Everything within {@code radius} in front, inside {@code halfAngle} of the facing, hit once a beat. */
	private static void arc(ServerLevel level, LivingEntity caster, Run run, double radius, double halfAngle, float damage,
			boolean everyBeat, int beat) {
		Vec3 c = caster.position();
		Vec3 fwd = ahead(run.yaw);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, caster.getBoundingBox().inflate(radius, 3, radius),
				x -> valid(caster, x))) {
			Vec3 to = horizontal(e.position().subtract(c));
			double d = to.length();
			// Distance is horizontal, widened by half the body's width, with a 3.5-block height
			// limit.
			if (d > radius + e.getBbWidth() * 0.5 || Math.abs(e.getY() - c.y) > 3.5) continue;
			// Bodies within half a block are hit whatever their angle; the dot product is clamped
			// so acos stays defined.
			if (d > 0.5 && Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.normalize().dot(fwd))))) > halfAngle)
				continue;
			if (!everyBeat && run.struck.contains(e.getUUID())) continue;
			if (hurt(level, caster, e, damage, run.move.id, run.npc)) {
				run.struck.add(e.getUUID());
				hitCue(level, caster, run, e);
			}
		}
	}

	/** The Drag: the bodies the Sweep cut (an NPC's target) are dragged into the ground. */
	private static void drag(ServerLevel level, LivingEntity caster, Run run) {
		// The Drag acts on the bodies the Sweep struck, and on an NPC's target.
		Set<UUID> bodies = new HashSet<>(run.carried);
		if (run.targetId != null) bodies.add(run.targetId);
		for (UUID id : bodies) {
			LivingEntity e = living(level, id);
			if (e == null || e.distanceTo(caster) > SWEEP_RADIUS + 2 || !valid(caster, e)) continue;
			// Hitstun lands even when the hurt that follows does not.
			CombatControlService.apply(caster, e, CombatControlRequest.hitstun(DRAG_STUN).source(SOURCE).build());
			if (hurt(level, caster, e, 14, run.move.id, run.npc)) {
				// A landed hit keeps 20% of the body's horizontal motion and drives it down by
				// 0.8.
				e.setDeltaMovement(e.getDeltaMovement().multiply(0.2, 0, 0.2).add(0, -0.8, 0));
				e.hurtMarked = true;
				hitCue(level, caster, run, e);
			}
		}
	}

	/** A thrust down a line: the first {@code pierce} bodies, each given {@code slivers}. */
	private static void line(ServerLevel level, LivingEntity caster, Run run, Vec3 from, Vec3 dir, double reach, int pierce,
			float damage, boolean pins, int slivers) {
		Vec3 end = blockLimited(level, caster, from, dir, reach);
		int n = 0;
		for (LivingEntity e : onLine(level, caster, from, dir, from.distanceTo(end), LANE)) {
			if (n++ >= pierce) break;
			if (pins) pin(caster, e);
			if (slivers > 0) addSlivers(caster, e, slivers);
			if (hurt(level, caster, e, damage, run.move.id, run.npc)) {
				run.struck.add(e.getUUID());
				hitCue(level, caster, run, e);
			}
		}
	}

	/** The Shove: the first body on the lane is chipped, then driven back 17 blocks. */
	private static void shove(ServerLevel level, LivingEntity caster, Run run, Vec3 eye, Vec3 look) {
		// Looking straight up or down has no horizontal part, so the run yaw gives the push
		// direction.
		Vec3 flat = horizontal(look).lengthSqr() < 1e-6 ? ahead(run.yaw) : horizontal(look).normalize();
		LivingEntity first = firstOnLine(level, caster, eye, look,
				eye.distanceTo(blockLimited(level, caster, eye, look, SHOVE_REACH)), SHOVE_LANE / 2);
		if (first == null) return;
		// The drive starts only if the chip lands.
		if (!hurt(level, caster, first, 4, run.move.id, run.npc)) return;
		run.struck.add(first.getUUID());
		run.driven = first.getUUID();
		// driveFrom counts ticks from the run's start, like the strike ticks.
		run.driveFrom = (int) (level.getGameTime() - run.startTick);
		run.drive = flat;
		Vec3 to = first.position().add(flat.scale(SHOVE_DRIVE));
		cue(caster, ShinsoMovePayload.shove(caster.getId(), run.castId, run.move.ordinal(), level.getGameTime(),
				first.position(), to, first.getId(), SHOVE_DRIVE, true));
		ShinsoSfx.playOneShot(level, first.position(), ShinsoSfx.SHOVE, (t, r) -> KendoScheduler.runLater(level, t, r));
	}

	/** A tick of the Shove's drive; a wall in the way stops it with a slam. */
	private static void drive(ServerLevel level, LivingEntity caster, Run run, int t) {
		LivingEntity e = living(level, run.driven);
		int step = t - run.driveFrom;
		// The first step happens on the tick after the hit, since step is 0 on the hit's own tick.
		if (e == null || step <= 0) return;
		if (step > SHOVE_TICKS) {
			run.driven = null;
			return;
		}
		// The 17 blocks spread over 10 ticks, 1.7 blocks a tick.
		Vec3 want = run.drive.scale(SHOVE_DRIVE / SHOVE_TICKS);
		Vec3 moved = RootMotionMover.resolve(e, e.getBoundingBox(), want, 0.6);
		move(level, e, e.position().add(moved));
		// Covering less than half the wanted step counts as a wall: the drive stops with a stun
		// and 10 damage.
		if (moved.length() < want.length() * 0.5) {
			run.driven = null;
			CombatControlService.applyHardCc(caster, e, SLAM_STUN, true, SOURCE + "_slam");
			if (hurt(level, caster, e, 10, "shove_slam", run.npc)) {
				cue(caster, ShinsoMovePayload.slam(caster.getId(), run.castId, run.move.ordinal(), level.getGameTime(),
						e.position(), e.getId(), 10));
				ShinsoSfx.playOneShot(level, e.position(), ShinsoSfx.SLAM, (tt, r) -> KendoScheduler.runLater(level, tt, r));
			}
		}
	}

	/** The Sleeve: a flash step past the target and the blade back through it. */
	private static void sleeve(ServerLevel level, LivingEntity caster, Run run, LivingEntity target) {
		if (target == null || !valid(caster, target)) return;
		Vec3 way = horizontal(target.position().subtract(caster.position()));
		way = way.lengthSqr() < 1e-6 ? ahead(run.yaw) : way.normalize();
		// The landing spot is 2.5 blocks beyond the target on the caster-to-target line, cut short
		// by collision.
		Vec3 past = target.position().add(way.scale(SLEEVE_PAST));
		Vec3 moved = RootMotionMover.resolve(caster, caster.getBoundingBox(), past.subtract(caster.position()), 0.6);
		move(level, caster, caster.position().add(moved));
		// After passing, the caster turns back to face the target.
		face(caster, yawTo(caster.position(), target.position(), run.yaw));
		// Two slivers go in before the hurt call, whether or not the hurt lands.
		addSlivers(caster, target, 2);
		if (hurt(level, caster, target, 18, run.move.id, run.npc)) {
			run.struck.add(target.getUUID());
			hitCue(level, caster, run, target);
		}
	}

	/** Thirteen Kilometres: each pass cuts the whole front out to 40 blocks. */
	private static void thirteen(ServerLevel level, LivingEntity caster, Run run, int beat) {
		Vec3 c = caster.position();
		Vec3 fwd = ahead(run.yaw);
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(BANKAI_REACH, 4, BANKAI_REACH), x -> valid(caster, x))) {
			Vec3 to = horizontal(e.position().subtract(c));
			// Only bodies in the front half-plane within 40 blocks horizontally and 4 vertically
			// are cut; those within half a block count as in front.
			if (to.length() > BANKAI_REACH || Math.abs(e.getY() - c.y) > 4 || to.length() > 0.5 && to.normalize().dot(fwd) < 0)
				continue;
			addSlivers(caster, e, 1);
			if (hurt(level, caster, e, 15, run.move.id, run.npc)) hitCue(level, caster, run, e);
		}
		// The world cut is made once, on the first beat.
		if (beat == 0) {
			ShinsoMoves.Clip clip = ShinsoMoves.clip(run.move);
			double[] window = ShinsoWorldCut.window(clip, ShinsoWorldCut.MIN_EXT);
			if (window != null)
				ShinsoWorldCut.cut(level, caster, clip, window[0], window[1], run.origin, run.yaw, ShinsoWorldCut.G_CAP);
		}
	}

	/** Korose: the slivers in the target burst from inside, 10 each, and it cannot heal for a while. */
	private static void korose(ServerLevel level, LivingEntity caster, Run run, LivingEntity target) {
		if (target == null || !target.isAlive()) return;
		long now = level.getGameTime();
		// Slivers are taken out, and the status is cleared and synced even when none were left.
		int slivers = ShinsoState.takeSlivers(target, now);
		BleachStatusService.clear(target, BleachStatusType.CUSTOM_STACK, SLIVER_SOURCE);
		syncState(target);
		if (slivers <= 0) return;
		// Three slivers give 30 base damage; the heal block is set before the hurt call, so it
		// holds even when the hurt fails.
		NO_HEAL.put(target.getUUID(), now + HEAL_BLOCK_TICKS);
		if (hurt(level, caster, target, 10f * slivers, run.move.id, run.npc)) {
			Vec3 away = horizontal(target.position().subtract(caster.position()));
			away = away.lengthSqr() < 1e-6 ? ahead(run.yaw) : away.normalize();
			// A landed burst knocks the target 1.2 away from the caster and 0.35 up.
			target.setDeltaMovement(target.getDeltaMovement().add(away.scale(1.2)).add(0, 0.35, 0));
			target.hurtMarked = true;
			cue(caster, ShinsoMovePayload.korose(caster.getId(), run.castId, now, chest(target), target.getId(), slivers));
		}
	}

	// ── slivers, pins, damage ───────────────────────────────────────────

	private static void addSlivers(LivingEntity caster, LivingEntity target, int n) {
		long now = target.level().getGameTime();
		int count = ShinsoState.addSlivers(target, n, now);
		// The status is replaced with the new total, so its shown stacks match ShinsoState's
		// count.
		BleachStatusService.replace(target, BleachStatusRequest.of(BleachStatusType.CUSTOM_STACK, ShinsoState.SLIVER_TICKS)
				.stacks(count).visible(true).source(SLIVER_SOURCE).displayName("Slivers").build());
		if (target.level() instanceof ServerLevel level)
			ShinsoSfx.playOneShot(level, target.position(), ShinsoSfx.SLIVER, (t, r) -> KendoScheduler.runLater(level, t, r));
		syncState(target);
	}

	private static void pin(LivingEntity caster, LivingEntity target) {
		BleachStatusService.apply(target, BleachStatusRequest.of(BleachStatusType.SLOW, PIN_TICKS).visible(true)
				.source(SOURCE).displayName("Pinned").build());
	}

	/** 1 out to {@code full}, falling in a line to {@link #FALLOFF_FLOOR} at {@code reach}. */
	static double falloff(double d, double full, double reach) {
		if (d <= full) return 1;
		// d = 14 with full 10 and reach 18 gives u = 0.5 and 1 - 0.4·0.5 = 0.8; past the reach u
		// is capped at 1, for 0.6.
		double u = Math.min(1, (d - full) / Math.max(1e-6, reach - full));
		return 1 - (1 - FALLOFF_FLOOR) * u;
	}

	private static boolean hurt(ServerLevel level, LivingEntity caster, LivingEntity target, float base, String key,
			boolean npc) {
		if (target == null || !target.isAlive() || !valid(caster, target)) return false;
		// NPC damage is base × 0.6 × the NPC's own ability scale; player damage is scaled by
		// ReleaseDamage for this move key.
		float amount = npc
				? base * NPC_SHARE * (caster instanceof KendoCaster.Npc n ? n.abilityDamageScale() : 1.0f)
				: ReleaseDamage.scale(caster, SOURCE, key, base);
		// Clearing invulnerable time lets beats a few ticks apart each land.
		target.invulnerableTime = 0;
		Vec3 motion = target.getDeltaMovement();
		boolean hit = AbilityHurtSound.muted(() -> target.hurtServer(level, KendoCaster.damageSource(caster), amount));
		// The velocity from before the hit is restored, so the hurt call's knockback is undone and
		// only the moves' own pushes apply.
		target.setDeltaMovement(motion);
		target.hurtMarked = true;
		return hit;
	}

	/** A hit cue; an Ikorose hit carries the window it opens. */
	private static void hitCue(ServerLevel level, LivingEntity caster, Run run, LivingEntity target) {
		boolean ikorose = run.move == ShinsoMoves.Move.IKOROSE || run.move == ShinsoMoves.Move.BANKAI_IKOROSE;
		// Only an Ikorose hit carries the window's length; the sliver count is read after any
		// slivers this hit added.
		cue(caster, ShinsoMovePayload.hit(caster.getId(), run.castId, run.move.ordinal(), level.getGameTime(),
				centerOf(target), target.getId(), ikorose ? WINDOW_TICKS : 0, ShinsoState.slivers(target, level.getGameTime())));
	}

	// ── state to clients ────────────────────────────────────────────────

	private static void syncState(LivingEntity entity) {
		long now = entity.level().getGameTime();
		ShinsoState.Window window = ShinsoState.window(entity.getUUID(), now);
		// With no open window, its end tick and length are both sent as 0.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new ShinsoStatePayload(entity.getId(),
				window == null ? 0 : window.untilTick(), window == null ? 0 : WINDOW_TICKS,
				ShinsoState.slivers(entity, now)));
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof LivingEntity target))
			return;
		long now = target.level().getGameTime();
		ShinsoState.Window window = ShinsoState.window(target.getUUID(), now);
		int slivers = ShinsoState.slivers(target, now);
		// An entity with no window and no slivers sends nothing to a new viewer.
		if (window == null && slivers == 0) return;
		PacketDistributor.sendToPlayer(viewer, new ShinsoStatePayload(target.getId(),
				window == null ? 0 : window.untilTick(), window == null ? 0 : WINDOW_TICKS, slivers));
	}

	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearRuntimeState(player);
			ShinsoState.clearSlivers(player.getUUID());
		}
	}

	/** Korose's wound keeps its target from healing. */
	public static void onLivingHeal(LivingHealEvent event) {
		Long until = NO_HEAL.get(event.getEntity().getUUID());
		if (until == null) return;
		// Heals are cancelled until the stored tick; the entry is dropped on the first heal after
		// that.
		if (event.getEntity().level().getGameTime() < until) event.setCanceled(true);
		else NO_HEAL.remove(event.getEntity().getUUID());
	}

	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (dead.level().isClientSide()) return;
		// A dead entity's runs are ended with END cues, and its window, slivers, heal block and
		// aim are cleared.
		endRuns(dead, null);
		ShinsoState.clearCaster(dead.getUUID());
		ShinsoState.clearSlivers(dead.getUUID());
		NO_HEAL.remove(dead.getUUID());
		AIMS.remove(dead.getUUID());
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		RUNS.clear();
		SHOTS.clear();
		PENDING.clear();
		AIMS.clear();
		NO_HEAL.clear();
		ShinsoState.clearServer();
	}

	// ── geometry ────────────────────────────────────────────────────────

	/** Where the line from {@code from} along {@code dir} meets a block, or its full reach. */
	private static Vec3 blockLimited(ServerLevel level, Entity source, Vec3 from, Vec3 dir, double reach) {
		Vec3 end = from.add(dir.scale(reach));
		// Only block colliders stop the line; fluids are ignored.
		BlockHitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	/** Valid bodies within {@code radius} of the line, nearest first. */
	private static List<LivingEntity> onLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double reach,
			double radius) {
		Vec3 end = from.add(dir.scale(reach));
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster, new AABB(from, end).inflate(radius + 1.0),
				x -> valid(caster, x))) {
			Vec3 c = centerOf(e);
			// along is the centre's projection on dir, which every caller passes as a unit vector.
			double along = c.subtract(from).dot(dir);
			if (along < 0 || along > reach) continue;
			double off = c.distanceTo(from.add(dir.scale(along)));
			// A body counts when its centre lies within the radius plus half its larger of width
			// and height.
			if (off <= radius + Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5) out.add(e);
		}
		// Sorted by distance along the line, so index 0 is the nearest.
		out.sort(Comparator.comparingDouble(e -> centerOf(e).subtract(from).dot(dir)));
		return out;
	}

	private static LivingEntity firstOnLine(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double reach,
			double radius) {
		List<LivingEntity> line = onLine(level, caster, from, dir, reach, radius);
		return line.isEmpty() ? null : line.get(0);
	}

	/** The nearest valid body along the look ray within {@code pickRadius}, not behind blocks. */
	private static LivingEntity crosshairTarget(ServerPlayer caster, double range, double pickRadius) {
		Vec3 eye = caster.getEyePosition();
		Vec3 look = CasterControl.look(caster).normalize();
		ServerLevel level = caster.level();
		for (LivingEntity e : onLine(level, caster, eye, look, range, pickRadius)) {
			// The first body on the ray whose centre can be seen past block colliders is taken;
			// bodies behind walls are skipped.
			BlockHitResult block = level.clip(new ClipContext(eye, centerOf(e), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster));
			if (block.getType() == HitResult.Type.MISS) return e;
		}
		return null;
	}

	private static boolean valid(LivingEntity caster, LivingEntity entity) {
		if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
		if (entity instanceof ArmorStand stand && stand.isMarker()) return false;
		// Allies and self are excluded through the team check for players and NPCs alike.
		if (caster instanceof ServerPlayer player ? ExplodeUtils.isSameTeamOrSelf(player, entity)
				: ExplodeUtils.isSameTeamOrSelf(caster, entity)) return false;
		if (!KendoCaster.mayHit(caster, entity)) return false;
		// Creative-mode players are never valid targets.
		return !(entity instanceof ServerPlayer other) || !other.isCreative();
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		if (id == null) return null;
		Entity entity = level.getEntity(id);
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	private static void move(ServerLevel level, LivingEntity e, Vec3 to) {
		if (e instanceof ServerPlayer player) {
			// Players are teleported keeping their own pitch and yaw; other entities have their
			// position set.
			player.teleportTo(level, to.x, to.y, to.z, EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0f, 0.0f, false);
		} else {
			e.setPos(to.x, to.y, to.z);
		}
		// Motion and fall distance are cleared after each move, so the drive or flash step carries
		// no momentum.
		e.setDeltaMovement(Vec3.ZERO);
		e.resetFallDistance();
		e.hurtMarked = true;
	}

	static Vec3 ahead(float yawDeg) {
		double r = Math.toRadians(yawDeg);
		// Yaw 0 points along +z and yaw 90 along -x.
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	private static float yawTo(Vec3 from, Vec3 to, float otherwise) {
		double dx = to.x - from.x, dz = to.z - from.z;
		// The inverse of ahead; positions closer than 0.001 blocks apart keep the fallback yaw.
		return dx * dx + dz * dz > 1.0e-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : otherwise;
	}

	private static Vec3 horizontal(Vec3 v) {
		return new Vec3(v.x, 0.0, v.z);
	}

	private static Vec3 centerOf(LivingEntity e) {
		// The centre sits at 52% of the body's height, and the chest at 62%.
		return e.position().add(0.0, e.getBbHeight() * 0.52, 0.0);
	}

	private static Vec3 chest(LivingEntity e) {
		return e.position().add(0.0, e.getBbHeight() * 0.62, 0.0);
	}

	private static void face(LivingEntity caster, float yaw) {
		caster.setYRot(yaw);
		caster.setYHeadRot(yaw);
		caster.setYBodyRot(yaw);
	}

	private static void cue(LivingEntity caster, ShinsoMovePayload payload) {
		// Every cue goes to players tracking the caster, and to the caster when it is a player.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}
}
