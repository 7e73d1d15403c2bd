package net.mcreator.bleachcraft.ability.arrancar.tigre;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToDoubleFunction;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.DodgeRule;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.mcreator.bleachcraft.combat.status.BleachStatusRequest;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.combat.terrain.DestructionShape;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.TigreMovePayload;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server half of Tigre Estoque's moves and the release clip.
 *
 * <p>A move is validated, paid for in Reiryoku, and then run tick by tick by
 * {@link #onServerTick} for the length of its clip: root motion, blinks,
 * blade contacts, fang flight, pins, drags and launches. Clients are told
 * what to show through {@link TigreMovePayload} cues.
 */
public final class TigreMovesServer {

	// ---- Cooldowns (ticks) ----------------------------------------------

	public static final int CD_C = 320;
	public static final int CD_X = 200;
	public static final int CD_Z = 320;
	public static final int CD_G = 480;
	public static final int CD_R = 1000;

	// ---- Reiryoku costs -------------------------------------------------

	public static final double COST_C = 16.0;
	public static final double COST_X = 12.0;
	public static final double COST_Z = 14.0;
	public static final double COST_G = 16.0;
	public static final double COST_R = 24.0;

	// ---- Misil Diente ---------------------------------------------------

	/** Crosshair targeting range. */
	public static final double C_RANGE = 20.0;
	/** Crosshair pick radius. */
	public static final double C_PICK = 1.0;
	/** Fang speed in blocks per second. */
	public static final double FANG_SPEED = 48.0;
	public static final float C_DAMAGE = 7.0f;
	/** Per-fang lane offset either side of the aim point. */
	public static final double FANG_SIDE = 0.22;
	/** Fang aim height, as a fraction of the target's height. */
	public static final double FANG_HEIGHT = 0.76;
	/** Collision inflation around a flying fang. */
	public static final double FANG_RADIUS = 0.3;
	/** How far the aimed target may have moved and still be caught when the fang arrives. */
	public static final double FANG_CATCH = 0.35;
	/** How far behind a struck target a wall is searched for. */
	public static final double PIN_WALL_REACH = 2.5;
	/** Gap kept between a pinned target and the wall. */
	public static final double PIN_WALL_GAP = 0.12;
	/** Pin duration without a wall. */
	public static final int PIN_TICKS = 16;
	/** Pin duration against a wall. */
	public static final int PIN_WALL_TICKS = 36;
	/** Ticks spent driving a pinned target to the wall. */
	public static final int PIN_DRIVE_TICKS = 2;

	// ---- Acecho ---------------------------------------------------------

	public static final double X_RANGE = 8.0;
	public static final double X_CONE_DEG = 30.0;
	/** Damage per hit, the last value repeating for further hits. */
	public static final float[] X_DAMAGE = {5.0f, 5.0f, 4.0f};
	public static final float RECAST_DAMAGE = 8.0f;
	/** Ticks after the clip ends during which the recast stays open. */
	public static final int RECAST_WINDOW = 30;
	/** How far the recast can still find the retained target. */
	public static final double RECAST_RANGE = 12.0;

	// ---- Cola del Tigre -------------------------------------------------

	/** Damage per spin pass. */
	public static final float Z_PASS_DAMAGE = 2.0f;
	/** Damage of the ring hit. */
	public static final float Z_RING_DAMAGE = 7.0f;
	/** Minimum ticks between two spin passes on the same target. */
	public static final int Z_PASS_GAP = 2;
	public static final double BRAID_EXTEND = 1.2;
	public static final double Z_PASS_MARGIN = 0.1;
	public static final double Z_HEIGHT = 2.5;

	// ---- Tempestad ------------------------------------------------------

	public static final float G_DAMAGE = 2.5f;
	/** Damage of the launching kick. */
	public static final float G_KICK = 10.0f;
	/** Length of the launch arc. */
	public static final int LAUNCH_TICKS = 15;
	public static final double BORE_RADIUS = 1.3;
	public static final double BORE_DEPTH = 2.0;
	public static final int MAX_BORES = 6;
	public static final double BORE_RISE = 0.6;
	/** Most stalled ticks a launch is allowed to add to its arc. */
	public static final int MAX_BORE_STALL = 3;
	/** How far past the wall hit the bore reaches. */
	public static final double BORE_LOOKAHEAD = 2.0;

	// ---- El Sable -------------------------------------------------------

	public static final double R_RANGE = 12.0;
	public static final float R_DAMAGE = 22.0f;
	/** The two sweep windows, as {from, to} clip seconds. */
	public static final double[][] SABLE_SWEEPS = {{1.56, 1.72}, {1.78, 1.94}};

	// ---- Shared contact values ------------------------------------------

	/** Half-width of a hit beat's sweep window, in seconds. */
	public static final double HIT_WINDOW = 0.07;
	/** How close a swept blade must come to a hurt box to count. */
	public static final double HIT_MARGIN = 0.35;
	public static final double SABRE_MARGIN = 0.5;
	public static final double FOOT_MARGIN = 0.45;
	public static final double KICK_COMBO_LEEWAY = 0.5;
	/** Sub-samples per track sample for sweep tests. */
	public static final int SUB = 4;
	/** Most blocks a single blink may cover. */
	public static final double MAX_BLINK = 16.0;

	// ---- Source ids -----------------------------------------------------

	private static final String SRC_C = "tigre_misil_diente";
	private static final String SRC_Z = "tigre_cola";
	private static final String SRC_G = "tigre_tempestad";

	/** Blade markers tracked on the clip. */
	public enum Blade { RIGHT, LEFT, BRAID, FOOT_RIGHT, FOOT_LEFT, SABRE_RIGHT, SABRE_LEFT }

	private static final Blade[] WRISTS_AND_BRAID = {Blade.RIGHT, Blade.LEFT, Blade.BRAID};
	private static final Blade[] FEET = {Blade.FOOT_RIGHT, Blade.FOOT_LEFT};

	// ---- Runtime --------------------------------------------------------

	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);
	private static final List<Run> RUNS = new ArrayList<>();
	/** The window a finished Acecho leaves for the recast. */
	private static final Map<UUID, Recast> RECASTS = new ConcurrentHashMap<>();

	/** One root frame: the clip second it applies from, and where it sits. */
	private record Frame(double from, Vec3 origin, float yaw) {
		Vec3 world(double[] local) {
			return TigreFrame.toWorld(local, origin, yaw);
		}
	}

	/** A fang in flight. */
	private static final class Fang {
		final Vec3 from;
		final Vec3 to;
		final double fire;
		final double flight;
		/** The target this fang was aimed at, or null. */
		final LivingEntity aimed;
		/** Where the aimed target stood when the fang was fired. */
		final Vec3 aimedFeet;
		Vec3 at;
		boolean done;
		Fang(Vec3 from, Vec3 to, double fire, LivingEntity aimed) {
			this.from = from;
			this.to = to;
			this.fire = fire;
			this.flight = fangFlightSeconds(from.distanceTo(to));
			this.aimed = aimed;
			this.aimedFeet = aimed == null ? null : aimed.position();
			this.at = from;
		}
	}

	/** A pinned target: driven from {@code from} to {@code to} over {@code drive} ticks, then held until {@code until}. */
	private record Held(UUID id, Vec3 from, Vec3 to, long start, int drive, long until) {}

	/** A target pulled by the Cola from radius/angle {@code r0, a0} to {@code r1, a1}. */
	private record Dragged(UUID id, double r0, double a0, double r1, double a1) {}

	/** A target launched by the Tempestad kick along {@code dir}. */
	private static final class Launched {
		final UUID id;
		final Vec3 start;
		/** Horizontal unit direction of the launch. */
		final Vec3 dir;
		final long t0;
		int bores;
		Vec3 lastBore;
		/** Ticks the arc has been held back by blocked movement. */
		int stall;
		Launched(UUID id, Vec3 start, Vec3 dir, long t0) {
			this.id = id;
			this.start = start;
			this.dir = dir;
			this.t0 = t0;
		}
	}

	/**
	 * One cast in progress: its clip, root frames, resolved blinks and everything it has set in
	 * motion. Runs are kept in RUNS until finished or aborted.
	 */
	private static final class Run {
		final UUID caster;
		/** Whether the caster is not a player. */
		final boolean npc;
		final ResourceKey<Level> dimension;
		final int castId;
		/** The slot the cast came from (-1 for the release). */
		final int slot;
		final TigreMoves.Move move;
		final TigreMoves.Clip clip;
		final TigreTracks.Track track;
		final long startTick;
		final int clipTicks;
		/** Root frames, each applying from its clip second onward. */
		final List<Frame> frames = new ArrayList<>();
		/** The yaw the caster travels and faces along. */
		float lineYaw;
		/** Where this cast was aimed: the target's position, or a point ahead when there is none. */
		Vec3 aim;
		UUID targetId;
		int targetEntityId = -1;

		final double[] blinkBlocks;
		final double[] blinkRise;
		final Vec3[] blinkFrom;
		final boolean[] blinkStarted;
		final boolean[] blinkLanded;

		int lastTick = -1;
		final Set<Integer> done = new HashSet<>();
		/**
		 * Keys are "<beat>:<uuid>" for blade hits and "pin:<uuid>" for pins. A target is counted
		 * at most once per beat and pinned at most once per run.
		 */
		final Set<String> struck = new HashSet<>();
		final Map<UUID, Long> lastPass = new HashMap<>();

		final List<Fang> fangs = new ArrayList<>();
		final List<Held> held = new ArrayList<>();
		final List<Dragged> dragged = new ArrayList<>();
		Vec3 dragCentre;
		final List<Launched> launched = new ArrayList<>();
		int destructionSeq;
		/** Rate limiter for El Sable's armour sound. */
		long lastArmourSound = Long.MIN_VALUE;

		Run(LivingEntity caster, TigreMoves.Move move, float yaw, LivingEntity target, Vec3 aim, int slot) {
			this.caster = caster.getUUID();
			this.npc = !(caster instanceof ServerPlayer);
			this.dimension = caster.level().dimension();
			this.castId = CAST_IDS.getAndIncrement();
			this.slot = slot;
			this.move = move;
			this.clip = move.facts();
			this.track = TigreTracks.track(move.clip);
			this.startTick = caster.level().getGameTime();
			// Without clip data the run lasts 20 ticks. A clip of length 0 still runs for 1 tick.
			this.clipTicks = clip == null ? 20 : Math.max(1, clip.lengthTicks());
			frames.add(new Frame(0.0, caster.position(), yaw));
			lineYaw = yaw;
			setTarget(target, aim);
			int blinks = clip == null ? 0 : clip.blink().size();
			this.blinkBlocks = new double[blinks];
			this.blinkRise = new double[blinks];
			this.blinkFrom = new Vec3[blinks];
			this.blinkStarted = new boolean[blinks];
			this.blinkLanded = new boolean[blinks];
			// Blink lengths start at the authored distance and are replaced by the resolved length
			// when each blink starts.
			for (int i = 0; i < blinks; i++) blinkBlocks[i] = clip.blink().get(i).to();
		}

		void setTarget(LivingEntity target, Vec3 aim) {
			this.aim = aim;
			this.targetId = target == null ? null : target.getUUID();
			this.targetEntityId = target == null ? -1 : target.getId();
		}

		Frame frame() {
			return frames.getLast();
		}

		Frame frameAt(double c) {
			Frame out = frames.getFirst();
			// Picks the last frame whose start second is at or before c. The 1e-9 tolerance lets a
			// frame starting exactly on a tick boundary apply on that tick.
			for (Frame f : frames) if (f.from() <= c + 1e-9) out = f;
			return out;
		}

		Vec3 origin() {
			return frames.getFirst().origin();
		}

		/** True the first time a beat is seen. */
		boolean once(int beat) {
			// Beat keys share one set: hit indices are 0 and up, -1 marks the fang fire and -2
			// marks the Cola pull, so these never collide with a hit index.
			return done.add(beat);
		}

		/** Whether fangs, pins, drags or launches are still in progress. */
		boolean loosed() {
			for (Fang f : fangs) if (!f.done) return true;
			return !held.isEmpty() || !dragged.isEmpty() || !launched.isEmpty();
		}
	}

	private TigreMovesServer() {}

	public static boolean isImplemented(String id) {
		return TigreSkills.isTigreAbility(id);
	}

	public static int cooldownTicks(String id) {
		TigreMoves.Move move = moveFor(id);
		return move == null ? 0 : cooldownTicks(move);
	}

	public static int cooldownTicks(TigreMoves.Move move) {
		return switch (move) {
			case MISIL_DIENTE -> CD_C;
			case ACECHO -> CD_X;
			case COLA -> CD_Z;
			case TEMPESTAD -> CD_G;
			case EL_SABLE -> CD_R;
			default -> 0;
		};
	}

	public static double cost(TigreMoves.Move move) {
		return switch (move) {
			case MISIL_DIENTE -> COST_C;
			case ACECHO -> COST_X;
			case COLA -> COST_Z;
			case TEMPESTAD -> COST_G;
			case EL_SABLE -> COST_R;
			default -> 0.0;
		};
	}

	private static TigreMoves.Move moveFor(String id) {
		TigreSkills.Skill skill = TigreSkills.byId(id);
		return skill == null ? null : skill.move;
	}

	public static boolean isCooldownBypassAllowed(ServerPlayer player, String id) {
		// Acecho may skip its cooldown only while a recast window is open and the player is still
		// released.
		return player != null && moveFor(id) == TigreMoves.Move.ACECHO
				&& openRecast(player) != null && released(player);
	}

	/** Result of a cast: its cooldown and guard duration on success, or a message on failure. */
	public record CastResult(boolean cast, int cooldownTicks, int guardTicks, String message) {
		public static CastResult success(int cooldownTicks, int guardTicks) {
			return new CastResult(true, cooldownTicks, guardTicks,
					"");
		}

		public static CastResult fail(String message) {
			return new CastResult(false, 0, 0,
					message == null ? "" : message);
		}
	}

	// ---- Validation -----------------------------------------------------

	public static boolean released(ServerPlayer player) {
		return player != null && TigreUtils.hasTigre(player) && TigreResurreccionServer.isActive(player);
	}

	private static boolean canUse(ServerPlayer player) {
		// Client-side or non-server levels never cast, and no message is sent.
		if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
		if (!TigreUtils.hasTigre(player)) {
			sendActionBar(player, "Tigre Estoque Resurreccion is not unlocked.");
			return false;
		}
		if (!TigreResurreccionServer.isActive(player)) {
			sendActionBar(player, "Tigre Estoque is not released.");
			return false;
		}
		// Transforming or blocked moves fail without an action-bar message.
		if (TigreResurreccionServer.isTransforming(player)
				|| TigreResurreccionServer.isMovesBlocked(player)) return false;
		if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) {
			sendActionBar(player, "Cannot use Tigre Estoque right now.");
			return false;
		}
		return true;
	}

	// ---- The Acecho recast ----------------------------------------------

	private record Recast(long until, UUID target, ResourceKey<Level> dimension) {}

	/** Whether a window closing at {@code closesAt} is still open at {@code now} (inclusive). */
	public static boolean recastOpen(long closesAt, long now) {
		return now <= closesAt;
	}

	/** The tick a recast window closes: {@link #RECAST_WINDOW} ticks after the clip ends. */
	public static long recastCloses(long startTick, int clipTicks) {
		// For example, startTick 1000 and clipTicks 24 give a close at tick 1054. recastOpen keeps
		// the window usable through tick 1054 itself.
		return startTick + clipTicks + RECAST_WINDOW;
	}

	private static Recast openRecast(ServerPlayer player) {
		Recast window = RECASTS.get(player.getUUID());
		if (window == null) return null;
		if (!recastOpen(window.until(), player.level().getGameTime())
				|| window.dimension() != player.level().dimension()) {
			RECASTS.remove(player.getUUID());
			return null;
		}
		return window;
	}

	private static CastResult recast(ServerLevel level, ServerPlayer player, int slot, Recast window) {
		// The window is consumed before any check, so a recast that fails still closes it.
		RECASTS.remove(player.getUUID());
		if (!canUse(player) || TigreMoves.Move.ACECHO_RECAST.facts() == null) return CastResult.fail("");

		// Keep the retained target while it is valid and within range; otherwise pick a new one.
		LivingEntity target = window.target() == null ? null : living(level, window.target());
		// The retained target is re-checked: it must still be a valid target and within
		// RECAST_RANGE horizontally, otherwise the cone picks again.
		if (target != null && (!valid(player, target)
				|| horizontal(target.position().subtract(player.position())).length() > RECAST_RANGE)) {
			target = null;
		}
		if (target == null) target = coneTarget(player, X_RANGE, X_CONE_DEG);

		float yaw = CasterControl.yaw(player);
		Vec3 aim;
		if (target != null) {
			yaw = yawTo(player.position(), target.position(), yaw);
			aim = target.position();
		} else {
			aim = player.position().add(ahead(yaw).scale(labTarget(TigreMoves.Move.ACECHO_RECAST.facts(), 6.0)));
		}

		Run run = start(player, TigreMoves.Move.ACECHO_RECAST, yaw, target, aim, slot);
		// The recast costs no Reiryoku and reports no cooldown. Its guard time is the clip length.
		return CastResult.success(0, run.clipTicks);
	}

	// ---- Casting --------------------------------------------------------

	/**
	 * Casts one move for a player: picks its target, pays Reiryoku and starts
	 * the run. While an Acecho recast window is open, Acecho casts the recast.
	 */
	public static CastResult tryUse(ServerPlayer player, int slot, String id) {
		TigreMoves.Move move = moveFor(id);
		if (move == null || player == null || !(player.level() instanceof ServerLevel level)) return CastResult.fail("");

		// Acecho turns into its recast only while a window is open. The recast path skips the cost
		// and the canUse messages of the normal cast.
		if (move == TigreMoves.Move.ACECHO && openRecast(player) != null) return recast(level, player, slot, openRecast(player));
		if (!canUse(player)) return CastResult.fail("");
		TigreMoves.Clip clip = move.facts();
		if (clip == null) return CastResult.fail("Tigre Estoque's move data is missing.");

		float yaw = CasterControl.yaw(player);
		LivingEntity target = null;
		Vec3 aim = null;

		switch (move) {
			case MISIL_DIENTE -> {
				target = strictCrosshairTarget(player, C_RANGE, C_PICK);
				aim = target != null ? target.position() : rayEnd(player, C_RANGE);
			}
			case ACECHO -> {
				target = coneTarget(player, X_RANGE, X_CONE_DEG);
				aim = target != null ? target.position() : player.position().add(ahead(yaw).scale(labTarget(clip, 6.0)));
			}
			case EL_SABLE -> {
				target = strictCrosshairTarget(player, R_RANGE, C_PICK);
				aim = target != null ? target.position() : player.position().add(ahead(yaw).scale(labTarget(clip, 8.0)));
			}
			default -> {}
		}

		if (target != null) yaw = yawTo(player.position(), target.position(), yaw);

		double cost = cost(move);
		// Reiryoku is taken only after targeting, and a failed payment starts no run.
		if (!AbilityUtils.spendRei(player, cost)) {
			sendActionBar(player, "Tigre Estoque needs " + (int) cost + " Reiryoku.");
			return CastResult.fail("");
		}
		Run run = start(player, move, yaw, target, aim, slot);
		return CastResult.success(cooldownTicks(move), run.clipTicks);
	}

	/** Runs the release clip for a player. */
	public static void startRelease(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel) || TigreMoves.Move.RELEASE.facts() == null) return;
		start(player, TigreMoves.Move.RELEASE, CasterControl.yaw(player), null, null, -1);
	}

	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		end(player);
	}

	/** Ends every run and recast window this player has. */
	private static void end(ServerPlayer player) {
		RECASTS.remove(player.getUUID());
		// Iterates a copy because matching runs are removed from RUNS inside the loop.
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(player.getUUID())) continue;
			RUNS.remove(run);
			abort(player.level() instanceof ServerLevel level ? level : null, player, run);
		}
		// Clears fall distance so ending a run in mid-air does not turn root motion into fall
		// damage.
		player.resetFallDistance();
	}

	/** The start tick of the latest run of a move for this caster, or {@code Long.MIN_VALUE}. */
	public static long runStart(UUID caster, TigreMoves.Move move) {
		for (int i = RUNS.size() - 1; i >= 0; i--) {
			Run run = RUNS.get(i);
			if (run.caster.equals(caster) && run.move == move) return run.startTick;
		}
		return Long.MIN_VALUE;
	}

	private static Run start(ServerPlayer player, TigreMoves.Move move, float yaw, LivingEntity target, Vec3 aim, int slot) {
		// The release clip keeps the player's current facing and does not lock abilities.
		if (move != TigreMoves.Move.RELEASE) face(player, yaw);
		Run run = new Run(player, move, yaw, target, aim, slot);
		RUNS.add(run);

		if (move != TigreMoves.Move.RELEASE) {
			CombatControlService.lockAbilities(player, run.clipTicks);
			AbilityUtils.forceSwing(player);
		}

		switch (move) {
			// Rooted until the fangs are fired.
			case MISIL_DIENTE -> CasterControl.root(player, fireTick(run), SRC_C);
			case ACECHO, TEMPESTAD, EL_SABLE, ACECHO_RECAST ->
					CasterControl.freeze(player, run.clipTicks, run.clipTicks);
			case COLA -> CasterControl.plant(player, run.clipTicks, SRC_Z);
			default -> {}
		}

		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, move.clip, run.clipTicks, false, 1.0f);
		cue(player, TigreMovePayload.cast(player.getId(), run.castId, move.ordinal(), run.startTick,
				run.origin(), yaw, aim == null ? TigreMovePayload.NONE : aim, run.targetEntityId));
		return run;
	}

	// ---- The tick loop ---------------------------------------------------

	public static void onServerTick(ServerTickEvent.Post event) {
		if (!RECASTS.isEmpty()) {
			// Expiry here uses overworld time, while openRecast checks against the player's own
			// level time.
			long now = event.getServer().overworld().getGameTime();
			RECASTS.values().removeIf(w -> !recastOpen(w.until(), now));
		}
		if (RUNS.isEmpty()) return;

		List<Run> finished = new ArrayList<>();
		// Iterates a copy because abort, end and the death handler can remove runs while this loop
		// is running.
		for (Run run : new ArrayList<>(RUNS)) {
			// Skips a run that an earlier run's step removed during this same pass.
			if (!RUNS.contains(run)) continue;
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = caster(event.getServer(), level, run);
			// A run stays live only while its caster is alive, in the run's dimension and, for
			// player moves other than the release, still released. Otherwise it is aborted, not
			// finished, so no recast window opens.
			boolean live = caster != null && caster.isAlive() && level != null && caster.level() == level
					&& (run.move == TigreMoves.Move.RELEASE || run.npc || released((ServerPlayer) caster));
			if (!live || run.clip == null) {
				abort(level, caster, run);
				finished.add(run);
				continue;
			}
			int now = (int) (level.getGameTime() - run.startTick);
			// A run never replays a tick it has already stepped. If its level's game time has not
			// moved on, the run is left alone this server tick.
			if (now <= run.lastTick) continue;
			try {
				boolean over = false;
				// Every tick missed since the last step is replayed in order, so a beat whose tick
				// fell in a skipped gap still fires. The loop also stops once the run leaves RUNS
				// during a step, for example when a death handler ends the caster's runs.
				for (int t = Math.max(0, run.lastTick + 1); t <= now && !over && RUNS.contains(run); t++) {
					run.lastTick = t;
					step(level, caster, run, t);
					// A run outlives its clip while fangs, pins, drags or launches are still in
					// progress. It is finished only on a tick at or past clipTicks when none
					// remain, so a pin or launch that started late keeps being driven after the
					// animation ends.
					over = t >= run.clipTicks && !run.loosed();
				}
				if (over) {
					finish(caster, run);
					finished.add(run);
				}
			} catch (RuntimeException exception) {
				abort(level, caster, run);
				finished.add(run);
				BleachcraftMod.LOGGER.warn("Tigre move {} failed at tick {}",
						run.move.id, run.lastTick,
						exception);
			}
		}
		RUNS.removeAll(finished);
	}

	/** One tick of a run: sounds, root motion, the move's beats, then in-flight effects. */
	private static void step(ServerLevel level, LivingEntity caster, Run run, int t) {
		sounds(level, caster, run, t);
		if (run.move == TigreMoves.Move.RELEASE) {
			return;
		}
		rootMotion(level, caster, run, t);

		switch (run.move) {
			case MISIL_DIENTE -> misil(level, caster, run, t);
			case ACECHO -> bladeBeats(level, caster, run, t, X_DAMAGE, 1.0f);
			case COLA -> cola(level, caster, run, t);
			case TEMPESTAD -> tempestad(level, caster, run, t);
			case EL_SABLE -> sable(level, caster, run, t);
			case ACECHO_RECAST -> bladeBeats(level, caster, run, t, new float[] {RECAST_DAMAGE}, 1.0f);
			default -> {}
		}

		long now = run.startTick + t;
		tickFangs(level, caster, run, t);
		tickHeld(level, run, now);
		tickDragged(level, run, t);
		tickLaunched(level, caster, run, now);
	}

	/** A completed run; a finished Acecho opens the recast window. */
	private static void finish(LivingEntity caster, Run run) {
		if (caster == null) return;
		caster.resetFallDistance();
		if (run.move == TigreMoves.Move.ACECHO && caster instanceof ServerPlayer player) {
			RECASTS.put(player.getUUID(), new Recast(
					recastCloses(run.startTick, run.clipTicks),
					run.targetId, run.dimension));
		}
	}

	/** Ends a run early: tells clients and gives the player control back. */
	private static void abort(ServerLevel level, LivingEntity caster, Run run) {
		if (caster == null) return;
		// With no level, the caster's own level supplies the end tick.
		long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
		cue(caster, TigreMovePayload.end(caster.getId(), run.castId, run.move.ordinal(), tick));
		caster.resetFallDistance();
		if (!(caster instanceof ServerPlayer player)) return;
		// Only a run stopped before its clip ran out clears the animation and gives back control.
		// A run held past its clip by pins or launches has already played through.
		if (run.lastTick < run.clipTicks) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0f);
			if (run.move != TigreMoves.Move.RELEASE) CasterControl.release(player);
		}
	}

	private static LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
		// Players are found anywhere on the server by UUID. NPC casters are looked up only in the
		// run's own dimension and must not be removed.
		if (!run.npc) return server.getPlayerList().getPlayer(run.caster);
		return level != null && level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
	}

	// ---- Blinks ---------------------------------------------------------

	/** A blink's progress at clip second {@code c}, from 0 at its start to 1 at its end. */
	public static double blinkU(TigreMoves.Blink b, double c) {
		// For example, a blink with t 0.50 and dur 0.20 is at 0.5 at clip second 0.60, and stays
		// at 1 from 0.70 on.
		return TigreMoves.clamp01((c - b.t()) / b.dur());
	}

	/**
	 * Blocks a blink covers: the distance to its destination plus the clip's
	 * own overshoot past its target, clamped to {@link #MAX_BLINK}.
	 */
	public static double blinkBlocks(TigreMoves.Clip clip, TigreMoves.Blink b, double distance) {
		// The blink overshoots its target by as much as the authored blink overshoots the clip's
		// target. For example, target 6, b.to 7 and a distance of 4 give 5 blocks. The result is
		// clamped to 0..16.
		double margin = Double.isFinite(clip.target()) ? b.to() - clip.target() : 0.0;
		return Math.clamp(distance + margin, 0.0, MAX_BLINK);
	}

	/** Forward displacement at an instant: the clip's travel plus every blink's covered part. */
	private static double forward(Run run, double c) {
		double d = TigreMoves.travelAt(run.clip, c);
		for (int i = 0; i < run.blinkBlocks.length; i++) {
			d += run.blinkBlocks[i] * blinkU(run.clip.blink().get(i), c);
		}
		return d;
	}

	private static double rise(Run run, double c) {
		double d = 0.0;
		for (int i = 0; i < run.blinkRise.length; i++) {
			d += run.blinkRise[i] * blinkU(run.clip.blink().get(i), c);
		}
		return d;
	}

	// ---- Root motion ----------------------------------------------------

	/** Moves the caster by this tick's share of forward travel and blink rise. */
	private static void rootMotion(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t >= run.clipTicks) return;
		// Clip seconds at 20 ticks per second. Tick 10 moves the caster across 0.50 to 0.55 s.
		double c0 = t / 20.0;
		double c1 = (t + 1) / 20.0;

		List<TigreMoves.Blink> blinks = run.clip.blink();
		for (int i = 0; i < blinks.size(); i++) {
			if (!run.blinkStarted[i] && blinkU(blinks.get(i), c1) > 0.0) blinkStart(level, caster, run, i, t);
		}

		double dF = forward(run, c1) - forward(run, c0);
		double dY = rise(run, c1) - rise(run, c0);
		// A tick with no motion still lands any blink that completed on it.
		if (Math.abs(dF) <= 1e-6 && Math.abs(dY) <= 1e-6) {
			for (int i = 0; i < blinks.size(); i++) {
				if (run.blinkStarted[i] && !run.blinkLanded[i] && blinkU(blinks.get(i), c1) >= 1.0) {
					blinkLand(caster, run, i, t);
				}
			}
			return;
		}
		Vec3 flat = ahead(run.lineYaw).scale(dF);

		// Rising goes first and dropping goes last. A blink that climbs clears the ground before
		// moving forward, and one that drops moves over the edge before descending. Only the
		// horizontal step may step up 0.6.
		if (dY > 1e-6) travel(caster, new Vec3(0.0, dY, 0.0), 0.0);
		if (flat.lengthSqr() > 1e-12) travel(caster, flat, 0.6);
		if (dY < -1e-6) travel(caster, new Vec3(0.0, dY, 0.0), 0.0);
		// Root motion drops must not add up as fall damage.
		caster.resetFallDistance();

		for (int i = 0; i < blinks.size(); i++) {
			if (run.blinkStarted[i] && !run.blinkLanded[i] && blinkU(blinks.get(i), c1) >= 1.0) {
				blinkLand(caster, run, i, t);
			}
		}
	}

	/** A blink starts: resolve its direction and length toward the target or aim point. */
	private static void blinkStart(ServerLevel level, LivingEntity caster, Run run, int i, int t) {
		TigreMoves.Blink b = run.clip.blink().get(i);
		run.blinkStarted[i] = true;
		run.blinkFrom[i] = caster.position();

		// How far away the target may be and still be followed.
		double range = switch (run.move) {
			case ACECHO -> 11.0;
			case ACECHO_RECAST -> 14.0;
			default -> 15.0;
		};
		LivingEntity target = run.targetId == null ? null : living(level, run.targetId);
		// A followed target must still be valid, visible and within range. Otherwise the blink
		// aims at the cast's aim point or the clip's own distance.
		if (target != null && (!valid(caster, target)
				|| !caster.hasLineOfSight(target)
				|| horizontal(target.position().subtract(caster.position())).length() > range)) target = null;

		float yaw = run.lineYaw;
		double distance;
		double dy = 0.0;
		if (target != null) {
			Vec3 d = horizontal(target.position().subtract(caster.position()));
			yaw = yawTo(caster.position(), target.position(), yaw);
			distance = d.length();
			// Vertical follow is limited to 4 blocks either way.
			dy = Math.clamp(target.getY() - caster.getY(), -4.0, 4.0);
			// Following re-targets the run, so later blinks and hits use the target's new
			// position.
			run.setTarget(target, target.position());
		} else {
			distance = run.aim != null ? horizontal(run.aim.subtract(caster.position())).length()
					: labTarget(run.clip, b.to());
		}
		run.lineYaw = yaw;
		run.blinkBlocks[i] = blinkBlocks(run.clip, b, distance);
		run.blinkRise[i] = dy;

		// Face along the blink's line when it turned.
		if (Math.abs(Mth.wrapDegrees(yaw - run.frame().yaw())) > 0.5f) {
			holdFacing(caster, yaw, run.clipTicks - t, false);
		}
	}

	/** A blink lands: add a new root frame at the caster's feet and apply the blink's exit turn. */
	private static void blinkLand(LivingEntity caster, Run run, int i, int t) {
		TigreMoves.Blink b = run.clip.blink().get(i);
		run.blinkLanded[i] = true;
		Vec3 feet = caster.position();

		// Place the new frame's origin so the clip's forward travel at this point lands on the feet.
		double cEnd = b.t() + b.dur();
		// The new frame's origin is set so that the clip's forward travel at the blink's end lands
		// on the feet. The height comes from the feet, so later blade points follow any rise or
		// drop.
		Vec3 back = ahead(run.lineYaw).scale(TigreMoves.forwardAt(run.clip, cEnd));
		Vec3 origin = new Vec3(feet.x - back.x, feet.y, feet.z - back.z);
		run.frames.add(new Frame(cEnd, origin, run.lineYaw));

		Vec3 from = run.blinkFrom[i] != null ? run.blinkFrom[i] : feet;
		long tick = run.startTick + t;
		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick, 5,
				feet, new int[0], (float) b.t(), (float) b.dur(), (float) from.x, (float) from.y, (float) from.z,
				(float) b.turn(), run.lineYaw));
		cue(caster, TigreMovePayload.aim(caster.getId(), run.castId, run.move.ordinal(), tick,
				origin, run.lineYaw, run.aim == null ? TigreMovePayload.NONE : run.aim, run.targetEntityId));
		if (Math.abs(b.turn()) > 0.001) {
			holdFacing(caster, TigreFrame.turned(run.lineYaw, b.turn()), run.clipTicks - t,
					run.move == TigreMoves.Move.ACECHO || run.move == TigreMoves.Move.ACECHO_RECAST);
		}
	}

	/**
	 * Faces the yaw now; for players, optionally turns the camera and re-freezes
	 * them facing it for the remaining ticks.
	 */
	private static void holdFacing(LivingEntity caster, float yaw, int ticks, boolean camera) {
		face(caster, yaw);
		if (caster instanceof ServerPlayer player) {
			// The camera is turned only when asked. Facing is then refreshed by releasing and
			// re-freezing the player for the ticks left.
			if (camera) player.forceSetRotation(yaw, false, 0.0f, true);
			if (ticks <= 0) return;
			CasterControl.release(player);
			face(player, yaw);
			CasterControl.freeze(player, ticks, ticks);
		}
	}

	/** Moves the caster by a collision-resolved step. */
	private static Vec3 travel(LivingEntity caster, Vec3 step, double stepUp) {
		if (caster instanceof ServerPlayer player) {
			return RootMotionMover.move(player, step, stepUp);
		}
		// Passengers and near-zero steps do not move NPC casters.
		if (caster.isPassenger() || step.lengthSqr() < 1.0e-12) return Vec3.ZERO;
		Vec3 safe = RootMotionMover.resolve(caster, caster.getBoundingBox(), step,
				caster.onGround() ? stepUp : 0.0);
		if (safe.lengthSqr() > 1.0e-12) caster.setPos(caster.position().add(safe));
		caster.hurtMarked = true;
		return safe;
	}

	/** Moves a struck entity by a collision-resolved step and stops its own motion. */
	private static Vec3 shove(ServerLevel level, LivingEntity e, Vec3 step, double stepUp) {
		if (step.lengthSqr() < 1.0e-10) return Vec3.ZERO;
		Vec3 moved;
		if (e instanceof ServerPlayer player) {
			moved = RootMotionMover.move(player, step, stepUp);
			// When the player mover makes no progress, a collision-resolved teleport moves the
			// player instead. Relative rotations keep the player's view.
			if (moved.lengthSqr() < 1.0e-8) {
				moved = RootMotionMover.resolve(player, player.getBoundingBox(), step, stepUp);
				if (moved.lengthSqr() > 1.0e-8) {
					Vec3 at = player.position().add(moved);
					player.teleportTo(level, at.x, at.y, at.z,
							EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0f, 0.0f, false);
				}
			}
		} else {
			moved = RootMotionMover.resolve(e, e.getBoundingBox(), step, stepUp);
			if (moved.lengthSqr() > 1.0e-8) {
				e.setPos(e.position().add(moved));
				e.needsSync = true;
			}
			// Navigation is stopped so a mob's pathing does not pull it back against the shove.
			if (e instanceof Mob mob) mob.getNavigation().stop();
		}
		// Own velocity is cleared so physics does not add to the forced step.
		e.setDeltaMovement(Vec3.ZERO);
		e.resetFallDistance();
		e.hurtMarked = true;
		return moved;
	}

	// ---- Misil Diente: fangs --------------------------------------------

	private static int fireTick(Run run) {
		return run.clip != null && run.clip.fangs() != null ? TigreMoves.tick(run.clip.fangs().fire()) : 8;
	}

	private static void misil(ServerLevel level, LivingEntity caster, Run run, int t) {
		int fire = fireTick(run);
		// Fires exactly once, on the fire tick.
		if (t != fire || !run.once(-1)) return;
		double fireT = run.clip.fangs() != null ? run.clip.fangs().fire() : fire / 20.0;
		LivingEntity target = run.targetId == null ? null : living(level, run.targetId);
		if (caster instanceof ServerPlayer player) {
			// Re-aim from the crosshair at the moment of firing.
			target = strictCrosshairTarget(player, C_RANGE, C_PICK);
			Vec3 aim = target != null ? target.position() : rayEnd(player, C_RANGE);
			float yaw = target != null ? yawTo(player.position(), target.position(), CasterControl.yaw(player))
					: CasterControl.yaw(player);
			run.setTarget(target, aim);
			run.lineYaw = yaw;
			// A new frame from the fire second re-anchors the clip at the caster's spot and
			// re-aimed yaw.
			run.frames.add(new Frame(fireT, caster.position(), yaw));
			cue(caster, TigreMovePayload.aim(caster.getId(), run.castId, run.move.ordinal(), run.startTick + t, caster.position(), yaw,
					aim, run.targetEntityId));
			face(player, yaw);
			// Keep the caster planted for the rest of the clip.
			CasterControl.plant(player, run.clipTicks - t, SRC_C);
		}

		Frame frame = run.frame();
		Vec3 shift = shift(caster, run, frame, t / 20.0);
		TigreTracks.Sample s = run.track == null ? null : run.track.sample(fireT);
		Vec3 head = caster.getEyePosition();
		Vec3 right = TigreFrame.dirToWorld(new double[] {1.0, 0.0, 0.0}, frame.yaw());
		Vec3 mid;
		if (target != null) {
			mid = target.position().add(0.0, target.getBbHeight() * FANG_HEIGHT, 0.0);
			Vec3 across = horizontal(target.position().subtract(caster.position()));
			// The fang lanes are spread perpendicular to the horizontal line from caster to
			// target. Without a target, the frame's right axis is used.
			if (across.lengthSqr() > 1e-6) right = new Vec3(-across.z, 0.0, across.x).normalize();
		} else {
			mid = run.aim != null ? run.aim : head.add(ahead(frame.yaw()).scale(C_RANGE));
		}

		// Two fangs, one either side of the aim point.
		double arrive = fireT;
		Vec3[] ends = new Vec3[2];
		for (int k = 0; k < 2; k++) {
			boolean left = k == 0;
			// The first fang (k 0) is the left one and is offset by -FANG_SIDE.
			double[] tip = s == null ? null : s.fang(left, true);
			Vec3 from = tip != null ? frame.world(tip).add(shift) : head;
			Vec3 to = mid.add(right.scale(left ? -FANG_SIDE : FANG_SIDE));
			ends[k] = to;
			Fang fang = new Fang(from, to, fireT, target);
			run.fangs.add(fang);
			// The cue reports when the slower fang arrives. For example, 12 blocks at 48 blocks/s
			// take 0.25 s, or 5 ticks.
			arrive = Math.max(arrive, fireT + fang.flight);
		}

		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), run.startTick + t, 1,
				mid, target == null ? new int[0] : new int[] {target.getId()}, (float) fireT, (float) arrive,
				(float) ends[0].x, (float) ends[0].y, (float) ends[0].z,
				(float) ends[1].x, (float) ends[1].y, (float) ends[1].z));
	}

	// ---- Fang flight and the pin ----------------------------------------

	private static void tickFangs(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (run.fangs.isEmpty()) return;
		double c = t / 20.0;
		for (Fang f : run.fangs) {
			if (f.done) continue;
			// A fang does not move until after its fire second.
			if (c <= f.fire) continue;
			// Flight time has a floor of 1e-3 s, so a fang fired at its own end point does not
			// divide by zero.
			double u = TigreMoves.clamp01((c - f.fire) / Math.max(1e-3, f.flight));
			Vec3 now = f.from.add(f.to.subtract(f.from).scale(fangPath(u)));
			Vec3 prev = f.at;
			f.at = now;
			Vec3 dir = now.subtract(prev);
			// A step of zero length falls back to the whole flight direction for the hit cue and
			// the pin.
			if (dir.lengthSqr() < 1e-10) dir = f.to.subtract(f.from);
			dir = dir.normalize();

			BlockHitResult block = level.clip(new ClipContext(prev, now,
					ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster));
			double blockDist = block.getType() == HitResult.Type.BLOCK ? block.getLocation().distanceTo(prev) : Double.MAX_VALUE;
			LivingEntity hit = null;
			Vec3 hitAt = null;
			// The nearest contact wins. Starting at the block distance means a wall closer than
			// any entity stops the fang first.
			double best = blockDist;
			AABB query = new AABB(prev, now).inflate(1.3);
			for (LivingEntity e : CombatGeometry.livingEntities(level, caster, query,
					x -> valid(caster, x))) {
				Optional<Vec3> p = CombatGeometry.multipart(e)
						? CombatGeometry.clip(e, prev, now, FANG_RADIUS)
						: e.getBoundingBox().inflate(FANG_RADIUS).clip(prev, now);
				// A fang already inside a target's inflated box hits at its current point.
				if (p.isEmpty() && e.getBoundingBox().inflate(FANG_RADIUS).contains(prev)) p = Optional.of(prev);
				if (p.isEmpty()) continue;
				double d = p.get().distanceTo(prev);
				if (d < best) {
					best = d;
					hit = e;
					hitAt = p.get();
				}
			}
			// At the end of its flight a fang still catches the aimed target if it has not moved away.
			if (hit == null && u >= 1.0 && blockDist == Double.MAX_VALUE && f.aimed != null && f.aimed.isAlive()
					&& valid(caster, f.aimed)
					&& DodgeRule.stillThere(f.aimed, f.aimedFeet, FANG_CATCH)) {
				hit = f.aimed;
				hitAt = closest(hit.getBoundingBox(), now);
			}
			if (hit != null) {
				f.done = true;
				fangHit(level, caster, run, hit, hitAt, dir, c);
			} else if (blockDist != Double.MAX_VALUE || u >= 1.0) {
				f.done = true;                        // stopped by a block or at the end of its flight
			}
		}
	}

	private static void fangHit(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, Vec3 at, Vec3 dir, double c) {
		// The pin and its effects follow only a strike that connected.
		if (!strike(level, caster, run, e, C_DAMAGE)) return;
		long tick = run.startTick + run.lastTick;
		hitEvent(caster, run, tick, e, at, dir, c, 1.0f);
		TigreSfx.oneShot(level, at, "fang_hit", run.npc);
		// Pin each target once, driving it to a wall behind it when there is one.
		if (!run.struck.add("pin:" + e.getUUID())) return;
		Vec3 flat = horizontal(dir);
		flat = flat.lengthSqr() < 1.0e-6 ? ahead(run.lineYaw) : flat.normalize();
		double half = e.getBbWidth() * 0.5;
		// The wall is searched from chest height, capped at 0.8 of the target's height.
		Vec3 chest = new Vec3(e.getX(), Math.min(at.y, e.getY() + e.getBbHeight() * 0.8), e.getZ());
		BlockHitResult wall = level.clip(new ClipContext(chest,
				chest.add(flat.scale(PIN_WALL_REACH + half)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, e));
		boolean onWall = wall.getType() == HitResult.Type.BLOCK;
		Vec3 to = e.position();
		Vec3 normal = flat.scale(-1.0);
		if (onWall) {
			// Drive distance is the gap to the wall less half the width and PIN_WALL_GAP. For
			// example, a wall 2.0 away from a target 0.6 wide gives 2.0 - 0.42 = 1.58 blocks.
			double drive = Math.max(0.0, horizontal(wall.getLocation().subtract(chest)).length() - (half + PIN_WALL_GAP));
			to = e.position().add(flat.scale(drive));
			normal = new Vec3(wall.getDirection().getStepX(), wall.getDirection().getStepY(), wall.getDirection().getStepZ());
		}
		int hold = onWall ? PIN_WALL_TICKS : PIN_TICKS;
		int drive = onWall ? PIN_DRIVE_TICKS : 0;
		CombatControlService.lockMovement(caster, e, drive + hold, SRC_C);
		// When the movement lock did not take, the target is neither rooted nor held.
		if (!CombatControlService.isMovementLocked(e)) return;
		BleachStatusService.apply(e, BleachStatusRequest.root(drive + hold)
				.visible(true)
				.source(SRC_C)
				.displayName("Pinned")
				.icon("textures/mob_effect/fallback_texture.png")
					.color(0xff3fc4)
					.build());
		// The hold ends drive + hold ticks after the hit: 38 with a wall, 16 without.
		run.held.add(new Held(e.getUUID(), e.position(), to, tick, drive, tick + drive + hold));
		Vec3 nailed = at.add(to.subtract(e.position()));
		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick, 2,
				nailed, new int[] {e.getId()}, (float) c, onWall ? 1.0f : 0.0f,
				hold / 20.0f, (float) normal.x, (float) normal.y, (float) normal.z));
		if (onWall) TigreSfx.oneShot(level, wall.getLocation(), "fang_pin", run.npc);
	}

	private static void tickHeld(ServerLevel level, Run run, long now) {
		if (run.held.isEmpty()) return;
		run.held.removeIf(h -> {
			LivingEntity e = living(level, h.id());
			// Pins end when the target is gone or the hold has expired.
			if (e == null || now >= h.until()) return true;
			boolean driving = h.drive() > 0 && now < h.start() + h.drive();
			Vec3 want = driving
					? h.from().add(h.to().subtract(h.from()).scale(TigreMoves.easeOut((double) (now - h.start() + 1) / h.drive())))
					: h.to();
			Vec3 off = want.subtract(e.position());
			// The target is corrected only once it strays past the slack: 0.05 blocks while being
			// driven, 0.3 while held.
			double slack = driving ? 0.05 : 0.3;
			if (off.lengthSqr() > slack * slack) shove(level, e, off, 0.0);
			else {
				e.setDeltaMovement(Vec3.ZERO);
				if (e instanceof Mob mob) mob.getNavigation().stop();
			}
			e.resetFallDistance();
			return false;
		});
	}

	// ---- Blade beats ----------------------------------------------------

	/** One blade hit per authored beat, across both wrists and the braid. */
	private static void bladeBeats(ServerLevel level, LivingEntity caster, Run run, int t, float[] damage, float size) {
		double[] hits = run.clip.hits();
		for (int k = 0; k < hits.length; k++) {
			if (t != TigreMoves.tick(hits[k]) || !run.once(k)) continue;
			// Beats past the array reuse its last value. With X_DAMAGE {5, 5, 4}, a fourth beat
			// deals 4.
			float dmg = damage[Math.min(k, damage.length - 1)];
			bladeHit(level, caster, run, t, k, hits[k], hits[k] - HIT_WINDOW, hits[k] + HIT_WINDOW,
					WRISTS_AND_BRAID, HIT_MARGIN, 4.5, dmg, size);
		}
	}

	/** Cola del Tigre: spin passes, the ring hit, then the pull. */
	private static void cola(ServerLevel level, LivingEntity caster, Run run, int t) {
		TigreMoves.Clip clip = run.clip;
		if (clip.hasSpin() && t >= 1) {
			// The part of the spin window covered by the last tick.
			double c0 = Math.max(clip.spin()[0], (t - 1) / 20.0);
			// For example, with a spin window of 0.30 to 0.90, tick 7 tests the braid between 0.30
			// and 0.35 s.
			double c1 = Math.min(clip.spin()[1], t / 20.0);
			if (c1 > c0) colaPasses(level, caster, run, t, c0, c1);
		}
		double[] hits = clip.hits();
		if (hits.length > 0 && t == TigreMoves.tick(hits[0]) && run.once(0)) {
			colaRing(level, caster, run, t, hits[0]);
		}
		if (clip.dummy().pulls() && t == TigreMoves.tick(clip.dummy().pull0()) && run.once(-2)) {
			colaDrag(level, caster, run, t);
		}
	}

	/** Braid passes during the spin, at most one per target every {@link #Z_PASS_GAP} ticks. */
	private static void colaPasses(ServerLevel level, LivingEntity caster, Run run, int t, double c0, double c1) {
		if (run.track == null) return;
		List<LivingEntity> near = CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(3.2, 2.0, 3.2),
				x -> valid(caster, x));
		if (near.isEmpty()) return;
		long now = run.startTick + t;
		Frame frame = run.frameAt(c1);
		Vec3 shift = shift(caster, run, frame, t / 20.0);
		List<Poly> sweep = sweep(run.track, Blade.BRAID, c0, c1, SUB);
		for (LivingEntity e : near) {
			Long last = run.lastPass.get(e.getUUID());
			// With a gap of 2, a target passed at tick 100 can next be passed at tick 102.
			if (last != null && now - last < Z_PASS_GAP) continue;
			Touch touch = touch(e, sweep, frame, shift, Z_PASS_MARGIN);
			if (touch == null) continue;
			if (!strike(level, caster, run, e, Z_PASS_DAMAGE)) continue;
			run.lastPass.put(e.getUUID(), now);
			hitEvent(caster, run, now, e, touch.point(), touch.dir(),
					passTime(touch.t(), run.clip.hits()), 0.55f);
		}
	}

	/** Moves a spin pass's reported time at least {@code 0.051} s away from the ring beat. */
	public static double passTime(double t, double[] hits) {
		if (hits == null || hits.length == 0) return t;
		double ring = hits[0];
		double gap = 0.051;
		// For example, with the ring beat at 1.00, a pass at 0.98 is reported at 0.949 and one at
		// 1.02 at 1.051. Passes already 0.051 s or more away are left as they are.
		if (Math.abs(t - ring) >= gap) return t;
		return t < ring ? ring - gap : ring + gap;
	}

	/** The ring hit: everything within reach around the caster with a clear line. */
	private static void colaRing(ServerLevel level, LivingEntity caster, Run run, int t, double h) {
		double reach = Double.isFinite(run.clip.ringReach()) ? run.clip.ringReach() : 8.5;
		Vec3 centre = caster.position();
		Vec3 chest = centre.add(0.0, 1.0, 0.0);
		long now = run.startTick + t;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(reach + 1.0, 2.5, reach + 1.0),
				x -> valid(caster, x))) {
			Vec3 d = horizontal(e.position().subtract(centre));
			// Reach is measured to the target's near side, counting half its width.
			if (d.length() > reach + e.getBbWidth() * 0.5) continue;
			// The target must overlap the band from 0.5 below to 2.5 above the caster's feet.
			if (e.getY() > centre.y + 2.5 || e.getY() + e.getBbHeight() < centre.y - 0.5) continue;
			if (!clear(level, caster, chest, centreOf(e))) continue;
			if (!strike(level, caster, run, e, Z_RING_DAMAGE)) continue;
			Vec3 out = d.lengthSqr() < 1e-6 ? ahead(run.lineYaw) : d.normalize();
			hitEvent(caster, run, now, e, closest(e.getBoundingBox(), chest), out, h, 0.9f);
		}
	}

	// ---- The Cola pull --------------------------------------------------

	/**
	 * Pulls everything within the clip's pull radius around to the caster's
	 * front, the nearest straight ahead and the rest fanned to either side.
	 */
	private static void colaDrag(ServerLevel level, LivingEntity caster, Run run, int t) {
		TigreMoves.Dummy dm = run.clip.dummy();
		double radius = TigreMoves.pullRadius(run.clip, dm.pull0());
		if (!Double.isFinite(radius) || radius <= 0) return;
		Vec3 centre = caster.position();
		run.dragCentre = centre;
		Vec3 chest = centre.add(0.0, 1.0, 0.0);
		Vec3 fwd = ahead(run.lineYaw);
		// The angle uses atan2(z, x), the same convention as the cos/sin placement in tickDragged.
		double front = Math.atan2(fwd.z, fwd.x);

		List<LivingEntity> taken = new ArrayList<>();
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(radius + 1.0, 2.5, radius + 1.0),
				x -> valid(caster, x))) {
			Vec3 d = horizontal(e.position().subtract(centre));
			if (d.length() > radius + e.getBbWidth() * 0.5) continue;
			if (Math.abs(e.getY() - centre.y) > 2.5) continue;
			if (!clear(level, caster, chest, centreOf(e))) continue;
			taken.add(e);
		}
		if (taken.isEmpty()) return;

		// Nearest first, so the closest target gets fan slot 0, straight ahead.
		taken.sort((a, b) -> Double.compare(a.distanceToSqr(caster), b.distanceToSqr(caster)));
		int[] ids = new int[taken.size()];
		for (int i = 0; i < taken.size(); i++) {
			LivingEntity e = taken.get(i);
			Vec3 d = horizontal(e.position().subtract(centre));
			double a0 = d.lengthSqr() < 1e-6 ? front : Math.atan2(d.z, d.x);
			// Adding the wrapped difference makes each target swing the short way round to its
			// slot.
			double a1 = a0 + wrapRadians(front + dragFan(i) - a0);
			run.dragged.add(new Dragged(e.getUUID(), d.length(), a0, dm.pullTo(), a1));
			ids[i] = e.getId();
		}

		Vec3 fetch = centre.add(fwd.scale(dm.pullTo()));
		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), run.startTick + t, 3,
				fetch, ids, (float) dm.pull0(), (float) (dm.pull1() - dm.pull0())));
		TigreSfx.oneShot(level, centre, "cola_pull", run.npc);
	}

	/** Angle offset for the i-th pulled target: 0 for the first, then alternating sides in 0.45 rad steps. */
	public static double dragFan(int i) {
		// Slots run 0, +0.45, -0.45, +0.9, -0.9 and so on, for i 0, 1, 2, 3, 4.
		if (i <= 0) return 0.0;
		int n = (i + 1) / 2;
		return (i % 2 == 1 ? 1 : -1) * 0.45 * n;
	}

	/** Moves pulled targets along their eased arcs, at most 3 blocks a tick. */
	private static void tickDragged(ServerLevel level, Run run, int t) {
		if (run.dragged.isEmpty() || run.dragCentre == null) return;
		TigreMoves.Dummy dm = run.clip.dummy();
		double c1 = (t + 1) / 20.0;
		// This needs pull1 to be later than pull0. u is not clamped here, and the drag list is
		// cleared once u reaches 1.
		double u = (c1 - dm.pull0()) / (dm.pull1() - dm.pull0());
		double k = TigreMoves.ease(u);
		for (Dragged d : run.dragged) {
			LivingEntity e = living(level, d.id());
			if (e == null) continue;
			double r = dragRadius(d.r0(), d.r1(), u);
			double a = d.a0() + (d.a1() - d.a0()) * k;
			Vec3 want = run.dragCentre.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
			Vec3 step = new Vec3(want.x - e.getX(), 0.0, want.z - e.getZ());
			// A step is capped at 3 blocks a tick, so a target far from its slot is pulled in over
			// several ticks.
			if (step.length() > 3.0) step = step.normalize().scale(3.0);
			shove(level, e, step, 0.6);
		}
		if (u >= 1.0) run.dragged.clear();
	}

	// ---- Tempestad ------------------------------------------------------

	private static void tempestad(ServerLevel level, LivingEntity caster, Run run, int t) {
		double[] hits = run.clip.hits();
		// The kick is the last beat, and only when the clip launches. Otherwise -1 means every
		// beat is a cut.
		int kick = run.clip.dummy().launches() ? hits.length - 1 : -1;
		for (int k = 0; k < hits.length; k++) {
			if (t != TigreMoves.tick(hits[k]) || !run.once(k)) continue;
			if (k == kick) {
				// The kick's index equals the number of cuts before it.
				int cuts = kick;
				List<LivingEntity> kicked = bladeHit(level, caster, run, t, k, hits[k],
						hits[k] - HIT_WINDOW, hits[k] + HIT_WINDOW, FEET,
						// Targets already struck by an earlier cut get a wider margin.
						e -> comboed(run, e, cuts) ? 0.95 : FOOT_MARGIN,
						4.5, G_KICK, 1.1f);
				for (LivingEntity e : kicked) launch(caster, run, t, e);
			} else {
				bladeHit(level, caster, run, t, k, hits[k], hits[k] - HIT_WINDOW, hits[k] + HIT_WINDOW,
						WRISTS_AND_BRAID, HIT_MARGIN, 4.5, G_DAMAGE, 0.75f);
			}
		}
	}

	/** Whether any of the first {@code cuts} hits of this run struck the target. */
	private static boolean comboed(Run run, LivingEntity e, int cuts) {
		for (int k = 0; k < cuts; k++) {
			if (run.struck.contains(k + ":" + e.getUUID())) return true;
		}
		return false;
	}

	/** Launches a kicked target away from the caster along the clip's launch arc. */
	private static void launch(LivingEntity caster, Run run, int t, LivingEntity e) {
		TigreMoves.Dummy dm = run.clip.dummy();
		Vec3 dir = horizontal(e.position().subtract(caster.position()));
		dir = dir.lengthSqr() < 1e-6 ? ahead(run.lineYaw) : dir.normalize();
		long now = run.startTick + t;
		// Kicking the same target again restarts its launch instead of stacking two.
		run.launched.removeIf(l -> l.id.equals(e.getUUID()));
		run.launched.add(new Launched(e.getUUID(), e.position(), dir, now));
		e.setDeltaMovement(Vec3.ZERO);
		e.hurtMarked = true;
		Vec3 lands = e.position().add(dir.scale(dm.launchBlocks()));
		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), now, 4,
				lands, new int[] {e.getId()}, (float) dm.launchT(), (float) dm.launchHeight(),
				0.75f));
	}

	/**
	 * Moves launched targets along their arcs, boring through blocks in the
	 * way. A launch ends when it completes, the target is gone, or the step
	 * would be longer than 4 blocks.
	 */
	private static void tickLaunched(ServerLevel level, LivingEntity caster, Run run, long now) {
		if (run.launched.isEmpty()) return;
		TigreMoves.Dummy dm = run.clip.dummy();
		run.launched.removeIf(l -> {
			LivingEntity e = living(level, l.id);
			if (e == null) return true;
			// Stalled ticks are taken off the elapsed time, and the +1 moves the target on the
			// first tick. For example, t0 100, now 105 and stall 1 give u = 5/15.
			double u = TigreMoves.clamp01((now - l.t0 - l.stall + 1) / (double) LAUNCH_TICKS);
			double[] off = launchOffset(u, dm.launchBlocks(), dm.launchHeight());
			Vec3 want = l.start.add(l.dir.scale(off[0])).add(0.0, off[1], 0.0);
			Vec3 step = want.subtract(e.position());
			// A step longer than 4 blocks ends the launch, since the target is no longer near its
			// arc.
			if (step.length() > 4.0) return true;
			if (step.lengthSqr() > 1e-6) {
				boolean bored = bore(level, caster, run, e, l, step);
				Vec3 moved = shove(level, e, step, 0.0);
				// Blocked movement after a bore holds the arc back a tick.
				if ((bored || l.stall > 0) && moved.length() < step.length() * 0.5) {
					if (l.stall < MAX_BORE_STALL) l.stall++;
				}
			}
			e.resetFallDistance();
			return u >= 1.0;
		});
	}

	/**
	 * Bores a hole through the nearest non-floor block hit ahead of a launched
	 * target. Returns whether a bore was made this tick.
	 */
	private static boolean bore(ServerLevel level, LivingEntity caster, Run run, LivingEntity e, Launched l, Vec3 step) {
		if (l.bores >= MAX_BORES) return false;
		Vec3 way = step.normalize();
		// Rays from feet, middle and head, reaching two steps ahead.
		Vec3 reach = step.scale(2.0).add(way.scale(0.6));
		Vec3 hit = null;
		double best = Double.MAX_VALUE;
		for (double up : new double[] {0.2, e.getBbHeight() * 0.5, e.getBbHeight() - 0.2}) {
			Vec3 from = e.position().add(0.0, up, 0.0);
			BlockHitResult r = level.clip(new ClipContext(from, from.add(reach),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
			// Hits on a block's top face are skipped so the floor under the target is never bored.
			if (r.getType() != HitResult.Type.BLOCK || r.getDirection() == Direction.UP) continue;
			double d = r.getLocation().distanceTo(from);
			if (d < best) {
				best = d;
				hit = r.getLocation();
			}
		}
		if (hit == null) return false;
		// A hit within 1 block of the last bore is skipped, so one wall is not bored twice. Each
		// launch makes at most MAX_BORES bores.
		if (l.lastBore != null && l.lastBore.distanceTo(hit) < 1.0) return false;
		l.bores++;
		l.lastBore = hit;
		Vec3 centre = new Vec3(hit.x, e.getY() + e.getBbHeight() * 0.5, hit.z);
		// The shape id is built from the start tick and a per-run counter, so each bore of a run
		// gets its own id.
		MoveDestruction.shape(level, caster, "tigre_tempestad", run.startTick * 64 + run.destructionSeq++,
				new DestructionShape.Bore(centre.subtract(way.scale(0.4)),
						centre.add(way.scale(BORE_LOOKAHEAD)),
						boreRadius(e), 0.0), 384);
		long tick = run.startTick + run.lastTick;
		// Arrival is in ticks from the current clip tick. For example, a wall 0.9 away, half width
		// 0.3 and a step of 0.6 give 1 tick. The result never exceeds 2.
		double arrive = run.lastTick + breakArrivalTicks(best, e.getBbWidth() * 0.5, step.length());
		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick, 6,
				centre, new int[] {e.getId()}, (float) (arrive / 20.0), (float) way.x, (float) way.y, (float) way.z));
		TigreSfx.oneShot(level, centre, "tempestad_break", run.npc);
		return true;
	}

	/** Bore radius, scaled up for taller targets. */
	public static double boreRadius(LivingEntity e) {
		// A target 1.8 high gets a radius of 1.5. One 1.0 high keeps the minimum of 1.3.
		return Math.max(BORE_RADIUS, e.getBbHeight() * 0.5 + 0.6);
	}

	/** Ticks until the target reaches the wall, clamped to 0..2. */
	public static double breakArrivalTicks(double wallDistance, double halfWidth, double perTick) {
		if (perTick < 1e-4) return 0.0;
		return Math.max(0.0, Math.min(BORE_LOOKAHEAD, (wallDistance - halfWidth) / perTick));
	}

	// ---- El Sable -------------------------------------------------------

	/** Two sabre sweeps, right then left, each over its own window. */
	private static void sable(ServerLevel level, LivingEntity caster, Run run, int t) {
		double[] hits = run.clip.hits();
		for (int k = 0; k < hits.length; k++) {
			if (t != TigreMoves.tick(hits[k]) || !run.once(k)) continue;
			// Beats past the sweep table reuse its last window. Beat 0 uses the right sabre and
			// every later beat the left.
			double[] w = SABLE_SWEEPS[Math.min(k, SABLE_SWEEPS.length - 1)];
			Blade[] sabre = {k == 0 ? Blade.SABRE_RIGHT : Blade.SABRE_LEFT};
			bladeHit(level, caster, run, t, k, hits[k], w[0], w[1], sabre, SABRE_MARGIN,
					5.5, R_DAMAGE, 1.4f);
		}
	}

	/** Whether El Sable's armour is up: from the sable rise until the first blink starts. */
	private static boolean armoured(Run run) {
		if (run.move != TigreMoves.Move.EL_SABLE || run.clip == null || !run.clip.hasSable()) return false;
		int rise = TigreMoves.tick(run.clip.sable()[0]);
		boolean pounced = run.blinkStarted.length > 0 && run.blinkStarted[0];
		// The armour is up from the sable rise tick until the first blink starts, and never after
		// the clip ends.
		return run.lastTick >= rise && !pounced && run.lastTick < run.clipTicks;
	}

	// ---- Blade sweeps ---------------------------------------------------

	/**
	 * One blade's points in clip space, or null when the track has no usable
	 * points for it (missing, shorter than 0.05 in total, or all at the origin).
	 */
	public static double[][] bladeAt(TigreTracks.Sample s, Blade b) {
		double[][] out = switch (b) {
			case RIGHT -> pair(s.right(1), s.right(2));
			case LEFT -> pair(s.left(1), s.left(2));
			// Sabre points are joined in the order 0, 2, 1.
			case SABRE_RIGHT -> triple(s.sabre(true, 0), s.sabre(true, 2), s.sabre(true, 1));
			case SABRE_LEFT -> triple(s.sabre(false, 0), s.sabre(false, 2), s.sabre(false, 1));
			case BRAID -> {
				double[] a = s.braid(4);
				double[] b2 = s.braid(5);
				// The braid blade runs from point 4 to a point 1.2 times as far toward point 5.
				yield a != null && b2 != null ? new double[][] {a, extend(a, b2, BRAID_EXTEND)} : null;
			}
			case FOOT_RIGHT -> s.footRight() == null ? null : new double[][] {s.footRight()};
			case FOOT_LEFT -> s.footLeft() == null ? null : new double[][] {s.footLeft()};
		};
		if (out == null) return null;
		if (out.length > 1) {
			double length = 0.0;
			for (int i = 0; i + 1 < out.length; i++) {
				double dx = out[i + 1][0] - out[i][0];
				double dy = out[i + 1][1] - out[i][1];
				double dz = out[i + 1][2] - out[i][2];
				length += Math.sqrt(dx * dx + dy * dy + dz * dz);
			}
			// Multi-point blades shorter than 0.05 in total are dropped.
			if (length < 0.05) return null;
		}
		// A blade whose points all sit at the origin is dropped.
		for (double[] p : out) if (Math.abs(p[0]) + Math.abs(p[1]) + Math.abs(p[2]) > 1e-4) return out;
		return null;
	}

	/**
	 * The blade's poses between clip seconds {@code from} and {@code to},
	 * with {@code sub} interpolated poses per track sample.
	 */
	public static List<Poly> sweep(TigreTracks.Track track, Blade b, double from, double to, int sub) {
		List<Poly> out = new ArrayList<>();
		if (track == null || to < from) return out;
		double step = track.step();
		// The rows cover the window, with ceil taking the sample at or after 'to'. For example,
		// step 0.05, from 0.31 and to 0.42 give rows 6 to 9.
		int i0 = Math.max(0, (int) Math.floor(from / step));
		int i1 = Math.min(track.n() - 1, (int) Math.ceil(to / step));
		int subs = Math.max(1, sub);
		for (int i = i0; i <= i1; i++) {
			TigreTracks.Sample a = track.sample(i * step);
			double[][] pa = bladeAt(a, b);
			if (pa == null) continue;
			boolean lastRow = i == i1;
			TigreTracks.Sample bs = lastRow ? a : track.sample((i + 1) * step);
			double[][] pb = lastRow ? pa : bladeAt(bs, b);
			// A missing next pose, or one with a different point count, holds the current pose
			// rather than interpolating.
			if (pb == null || pb.length != pa.length) pb = pa;
			// The last row emits only its own sample, since there is no next pose to blend toward.
			for (int k = 0; k < (lastRow ? 1 : subs); k++) {
				double u = k / (double) subs;
				double t = (i + u) * step;
				// Sub-poses outside the window are skipped, so the first and last rows may give
				// fewer than sub poses.
				if (t < from - 1e-9 || t > to + 1e-9) continue;
				double[][] pts = new double[pa.length][];
				for (int j = 0; j < pa.length; j++) {
					// Interpolate around the moving root so spinning blades sweep an arc.
					pts[j] = spinLerp(pa[j], pb[j], a.rootPos(), bs.rootPos(), u);
				}
				out.add(new Poly(t, pts));
			}
		}
		return out;
	}

	/**
	 * Interpolates a point in polar coordinates around the interpolated root
	 * (height linear); a plain lerp when there is no root or the point sits on it.
	 */
	public static double[] spinLerp(double[] a0, double[] a1, double[] c0, double[] c1, double u) {
		if (c0 == null || c1 == null) return lerp(a0, a1, u);
		double cx = c0[0] + (c1[0] - c0[0]) * u;
		double cz = c0[2] + (c1[2] - c0[2]) * u;
		double x0 = a0[0] - c0[0];
		double z0 = a0[2] - c0[2];
		double x1 = a1[0] - c1[0];
		double z1 = a1[2] - c1[2];
		// For example, a point at (1, 0) moving to (0, 1) around a root at the origin gives
		// (0.707, 0.707) at u 0.5, keeping radius 1, where a plain lerp would cut the corner to
		// (0.5, 0.5).
		double r0 = Math.hypot(x0, z0);
		double r1 = Math.hypot(x1, z1);
		if (r0 < 1e-4 || r1 < 1e-4) return lerp(a0, a1, u);
		double th0 = Math.atan2(z0, x0);
		// The wrapped difference makes the point turn the short way round.
		double d = wrapRadians(Math.atan2(z1, x1) - th0);
		double r = r0 + (r1 - r0) * u;
		double th = th0 + d * u;
		return new double[] {cx + Math.cos(th) * r, a0[1] + (a1[1] - a0[1]) * u, cz + Math.sin(th) * r};
	}

	/**
	 * Clip seconds at which the braid passes within {@code radius} of the
	 * point (x, z) between heights 0.1 and 1.9; passes closer than 0.1 s to
	 * the previous one are skipped.
	 */
	public static List<Double> braidPasses(TigreTracks.Track track, double x, double z, double radius, double from, double to) {
		List<Double> out = new ArrayList<>();
		double last = -9.0;
		for (Poly p : sweep(track, Blade.BRAID, from, to, SUB)) {
			// Passes are at least 0.1 s apart, counted from the last accepted pass.
			if (p.t() - last <= 0.1) continue;
			double[] a = p.pts()[0];
			double[] b = p.pts()[1];
			// Nine evenly spaced points along the braid are tested, ends included.
			for (int i = 0; i <= 8; i++) {
				double w = i / 8.0;
				double px = a[0] + (b[0] - a[0]) * w;
				double py = a[1] + (b[1] - a[1]) * w;
				double pz = a[2] + (b[2] - a[2]) * w;
				if (py > 0.1 && py < 1.9 && Math.hypot(px - x, pz - z) < radius) {
					out.add(p.t());
					last = p.t();
					break;
				}
			}
		}
		return out;
	}

	// ---- Contacts -------------------------------------------------------

	private static List<LivingEntity> bladeHit(ServerLevel level, LivingEntity caster, Run run, int t, int k, double h,
			double from, double to, Blade[] blades, double margin, double reach, float damage, float size) {
		return bladeHit(level, caster, run, t, k, h, from, to, blades, e -> margin, reach, damage, size);
	}

	/** Strikes every target the blades touch during the window, once per hit; returns those struck. */
	private static List<LivingEntity> bladeHit(ServerLevel level, LivingEntity caster, Run run, int t, int k, double h,
			double from, double to, Blade[] blades, ToDoubleFunction<LivingEntity> marginFor, double reach,
			float damage, float size) {
		List<LivingEntity> struck = new ArrayList<>();
		// The sweep does not reach back past the end of a blink landed before the hit.
		double start = from;
		for (TigreMoves.Blink b : run.clip.blink()) {
			double end = b.t() + b.dur();
			if (end <= h) start = Math.max(start, end);
		}
		List<LivingEntity> near = CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(reach, 2.5, reach), x -> valid(caster, x));
		if (near.isEmpty()) return struck;
		long now = run.startTick + t;
		Frame frame = run.frameAt(h);
		Vec3 shift = shift(caster, run, frame, t / 20.0);
		List<List<Poly>> sweeps = new ArrayList<>();
		if (run.track != null) {
			for (Blade blade : blades) sweeps.add(sweep(run.track, blade, start, to, SUB));
		}
		for (LivingEntity e : near) {
			Touch best = null;
			if (run.track == null) {
				// Without a track, a fixed point in the clip frame stands in for the blade.
				Vec3 at = frame.world(new double[] {0.0, 1.0, -TigreMoves.forwardAt(run.clip, h) - 1.6}).add(shift);
				Vec3 on = closest(e.getBoundingBox(), at);
				if (on.distanceTo(at) <= 1.4) best = new Touch(on, ahead(run.lineYaw), h, 0.0);
			} else {
				double margin = marginFor.applyAsDouble(e);
				for (List<Poly> sw : sweeps) {
					Touch touch = touch(e, sw, frame, shift, margin);
					if (touch != null && (best == null || touch.distance() < best.distance())) best = touch;
				}
			}
			// The beat is recorded for the target before the strike is tried, so a strike that
			// does not connect still uses up that target's hit for this beat.
			if (best != null && run.struck.add(k + ":" + e.getUUID())
					&& strike(level, caster, run, e, damage)) {
				struck.add(e);
				hitEvent(caster, run, now, e, best.point(), best.dir(), h, size);
			}
		}
		return struck;
	}

	/** One blade pose at clip second {@code t}, as points in clip space. */
	public record Poly(double t, double[][] pts) {}

	/** Where a blade touched a target, the direction it was cutting, the clip second, and its distance from the box. */
	private record Touch(Vec3 point, Vec3 dir, double t, double distance) {}

	/** The closest contact between a swept blade and the target, within {@code margin}, or null. */
	private static Touch touch(LivingEntity e, List<Poly> sweep, Frame frame, Vec3 shift, double margin) {
		AABB box = e.getBoundingBox();
		boolean multipart = CombatGeometry.multipart(e);
		Touch best = null;
		Vec3[] prev = null;
		for (Poly p : sweep) {
			Vec3[] pts = new Vec3[p.pts().length];
			for (int j = 0; j < pts.length; j++) pts[j] = frame.world(p.pts()[j]).add(shift);
			List<Vec3[]> segments = new ArrayList<>();
			// Single-point blades such as the feet are tested along the segment from their
			// previous pose to this one. The first pose counts as a point.
			if (pts.length == 1) segments.add(new Vec3[] {prev != null ? prev[0] : pts[0], pts[0]});
			else for (int i = 0; i + 1 < pts.length; i++) segments.add(new Vec3[] {pts[i], pts[i + 1]});
			for (int s = 0; s < segments.size(); s++) {
				Vec3 a = segments.get(s)[0];
				Vec3 b = segments.get(s)[1];
				for (int i = 0; i <= 8; i++) {
					double w = i / 8.0;
					Vec3 q = a.add(b.subtract(a).scale(w));
					Vec3 on = closest(box, q);
					double d = on.distanceTo(q);
					if (multipart) {
						// Multipart targets use their own sphere test, and the reported distance
						// is capped at the margin.
						if (!CombatGeometry.intersectsSphere(e, q, margin)) continue;
						d = Math.min(d, margin);
					} else if (d > margin) {
						continue;
					}
					if (best == null || d < best.distance()) {
						// Cut direction is the point's motion since the previous pose,
						// or the segment direction when there is no previous pose.
						Vec3 dir;
						if (prev != null && pts.length > 1) {
							Vec3 pa = prev[Math.min(s, prev.length - 1)];
							Vec3 pb = prev[Math.min(s + 1, prev.length - 1)];
							dir = q.subtract(pa.add(pb.subtract(pa).scale(w)));
						} else dir = b.subtract(a);
						// With no usable motion, the cut direction points from the frame's origin
						// to the target's centre.
						if (dir.lengthSqr() < 1e-8) dir = centreOf(e).subtract(frame.origin());
						best = new Touch(on, dir.lengthSqr() < 1e-8 ? Vec3.ZERO : dir.normalize(),
								p.t(), d);
					}
				}
			}
			prev = pts;
		}
		return best;
	}

	/**
	 * Offset between the caster's position and where the clip's root motion
	 * places it; zero when more than 3 blocks apart.
	 */
	private static Vec3 shift(LivingEntity caster, Run run, Frame frame, double c) {
		Vec3 root = TigreFrame.rootAt(run.clip, c, frame.origin(), frame.yaw());
		Vec3 off = caster.position().subtract(root);
		// An offset of more than 3 blocks (9 squared) is dropped, so a caster pushed far off its
		// root motion does not drag blade positions with it.
		return off.lengthSqr() > 9.0 ? Vec3.ZERO : off;
	}

	/** A move's hit beats as ticks. */
	public static int[] hitTicks(TigreMoves.Move move) {
		TigreMoves.Clip clip = move.facts();
		if (clip == null) return new int[0];
		int[] out = new int[clip.hits().length];
		for (int i = 0; i < out.length; i++) out[i] = TigreMoves.tick(clip.hits()[i]);
		return out;
	}

	// ---- Curves ---------------------------------------------------------

	/** Fang flight time in seconds at {@link #FANG_SPEED}. */
	public static double fangFlightSeconds(double blocks) {
		// For example, 12 blocks take 12 / 48 = 0.25 s. Negative distances count as 0.
		return Math.max(0.0, blocks) / FANG_SPEED;
	}

	/** Fang progress along its path: 0.65u + 0.35 easeOut(u). */
	public static double fangPath(double u) {
		double v = TigreMoves.clamp01(u);
		return 0.65 * v + 0.35 * TigreMoves.easeOut(v);
	}

	/** Launch arc: x(u)=d*easeOut(u), y(u)=h*4u(1-u). */
	public static double[] launchOffset(double u, double blocks, double height) {
		double v = TigreMoves.clamp01(u);
		// The height peaks at h when u is 0.5, since 4 × 0.5 × 0.5 = 1. It is 0 at both ends.
		return new double[] {blocks * TigreMoves.easeOut(v), height * 4.0 * v * (1.0 - v)};
	}

	/** Eased radius from r0 to r1. */
	public static double dragRadius(double r0, double r1, double u) {
		return r0 + (r1 - r0) * TigreMoves.ease(u);
	}

	/** The clip's positive target distance, or the fallback. */
	public static double labTarget(TigreMoves.Clip clip, double fallback) {
		// A target distance that is zero, negative, infinite or NaN uses the fallback.
		return clip != null && Double.isFinite(clip.target()) && clip.target() > 0.0 ? clip.target() : fallback;
	}

	public static double wrapRadians(double a) {
		while (a > Math.PI) a -= Math.PI * 2.0;
		while (a < -Math.PI) a += Math.PI * 2.0;
		return a;
	}

	private static double[] lerp(double[] a, double[] b, double u) {
		return new double[] {a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u};
	}

	private static double[] extend(double[] a, double[] b, double k) {
		return new double[] {a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
	}

	private static double[][] pair(double[] a, double[] b) {
		return a != null && b != null ? new double[][] {a, b} : null;
	}

	private static double[][] triple(double[] a, double[] b, double[] c) {
		return a != null && b != null && c != null ? new double[][] {a, b, c} : null;
	}

	// ---- Sound ----------------------------------------------------------

	/** Plays every sound cue of the clip that falls on this tick. */
	private static void sounds(ServerLevel level, LivingEntity caster, Run run, int t) {
		List<TigreSfx.Cue> list = TigreSfx.cues().clip(run.move.clip);
		if (list.isEmpty()) return;
		for (TigreSfx.Cue cue : list) {
			if (cue.tick() == t) TigreSfx.play(level, caster.position().add(0.0, 1.0, 0.0), cue, run.npc);
		}
	}

	// ---- Damage ---------------------------------------------------------

	/** Deals one hit, ignoring hurt immunity and keeping the target's motion. Returns whether it connected. */
	private static boolean strike(ServerLevel level, LivingEntity caster, Run run, LivingEntity target, float damage) {
		if (target == null || !target.isAlive() || !valid(caster, target)) return false;
		// Hurt immunity is cleared so that multi-hit moves land inside the usual hurt cooldown.
		target.invulnerableTime = 0;
		Vec3 motion = target.getDeltaMovement();
		boolean hit;
		if (caster instanceof ServerPlayer player) {
			// Scaled by the player's release damage, then through the adaptation effects.
			float scaled = ReleaseDamage.scale(player, "tigre", releaseKey(run.move), damage);
			hit = ArrancarAdaptationEffects.hit(player, target, scaled,
					ArrancarAdaptationEffects.Source.RELEASE,
					amount -> target.hurtServer(level, player.damageSources().playerAttack(player), amount));
		} else {
			DamageSource source = KendoCaster.damageSource(caster);
			float dealt = damage * damageScale(caster);
			hit = AbilityHurtSound.muted(() -> target.hurtServer(level, source, dealt));
		}
		// The pre-hit motion is put back, so the move's own shoves, pins and launches decide where
		// the target goes, not knockback.
		target.setDeltaMovement(motion);
		target.hurtMarked = true;
		if (hit) target.getPersistentData().putString("bc_last_tigre_hit", run.move.id);
		return hit;
	}

	/** The release damage key for a move. */
	private static String releaseKey(TigreMoves.Move move) {
		return switch (move) {
			case MISIL_DIENTE -> "misil_diente";
			case ACECHO, ACECHO_RECAST -> "acecho";
			case COLA -> "cola_del_tigre";
			case TEMPESTAD -> "tempestad";
			case EL_SABLE -> "el_sable";
			default -> move.id;
		};
	}

	/** Sends the hit cue; without a direction, the caster's line is used. */
	private static void hitEvent(LivingEntity caster, Run run, long tick, LivingEntity e, Vec3 at, Vec3 dir, double c, float size) {
		Vec3 d = dir == null || dir.lengthSqr() < 1e-8 ? ahead(run.lineYaw) : dir.normalize();
		cue(caster, TigreMovePayload.event(caster.getId(), run.castId, run.move.ordinal(), tick, 0, at, new int[] {e.getId()},
				(float) c, (float) d.x, (float) d.y, (float) d.z, size));
	}

	/** Damage scale for NPC casters; 1 for players. */
	private static float damageScale(LivingEntity caster) {
		// Only non-player KendoCaster NPCs scale their damage.
		return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)
				? npc.abilityDamageScale() : 1.0f;
	}

	// ---- Targeting ------------------------------------------------------

	private static LivingEntity strictCrosshairTarget(ServerPlayer caster, double range, double pickRadius) {
		ServerLevel level = caster.level();
		Vec3 start = caster.getEyePosition(1.0f);
		Vec3 look = safeLook(caster);
		Vec3 end = start.add(look.scale(range));
		AABB query = new AABB(start, end).inflate(pickRadius, pickRadius, pickRadius);
		LivingEntity best = null;
		double bestForward = Double.MAX_VALUE;
		for (LivingEntity candidate : CombatGeometry.livingEntities(level, caster, query,
				entity -> valid(caster, entity))) {
			Vec3 center = CombatGeometry.multipart(candidate)
					? CombatGeometry.clip(candidate, start, end, pickRadius).orElse(null)
					: centreOf(candidate);
			if (center == null) continue;
			double forward = center.subtract(start).dot(look);
			// Candidates behind the eye or past the range are skipped. The one nearest along the
			// look line wins.
			if (forward < 0.0 || forward > range) continue;
			Vec3 closest = start.add(look.scale(forward));
			// The pick widens for wide targets. Width 0.6 gives max(1.0, 0.7) = 1.0, and width 4
			// gives 2.4.
			double threshold = Math.max(pickRadius, candidate.getBbWidth() * 0.5 + 0.4);
			if (center.distanceTo(closest) <= threshold
					&& clear(level, caster, start, center)
					&& forward < bestForward) {
				bestForward = forward;
				best = candidate;
			}
		}
		return best;
	}

	private static LivingEntity coneTarget(ServerPlayer caster, double range, double coneDeg) {
		// A target under the crosshair always wins over the cone.
		LivingEntity strict = strictCrosshairTarget(caster, range, 1.0);
		if (strict != null) return strict;
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 look = safeLook(caster);
		// A 30 degree half-angle keeps targets whose direction has a dot product of at least about
		// 0.866 with the look.
		double cos = Math.cos(Math.toRadians(coneDeg));
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry.livingEntities(level, caster,
				caster.getBoundingBox().inflate(range + 1.0), x -> valid(caster, x))) {
			Vec3 d = centreOf(e).subtract(eye);
			double dist = horizontal(e.position().subtract(caster.position())).length();
			// Distance is horizontal from the feet, plus half the target's width.
			if (dist > range + e.getBbWidth() * 0.5) continue;
			if (d.lengthSqr() < 1e-6 || d.normalize().dot(look) < cos) continue;
			if (!clear(level, caster, eye, centreOf(e))) continue;
			if (dist < bestDistance) {
				bestDistance = dist;
				best = e;
			}
		}
		return best;
	}

	private static Vec3 rayEnd(ServerPlayer caster, double range) {
		Vec3 eye = caster.getEyePosition(1.0f);
		Vec3 end = eye.add(safeLook(caster).scale(range));
		BlockHitResult hit = caster.level().clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
	}

	private static boolean clear(Level level, Entity caster, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
	}

	// ---- El Sable armour ------------------------------------------------

	/**
	 * Cancels incoming damage on an El Sable caster while its armour is up,
	 * except damage that bypasses invulnerability, with a rate-limited sound.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (RUNS.isEmpty() || event == null || event.getAmount() <= 0.0f) return;
		LivingEntity e = event.getEntity();
		// Damage that bypasses invulnerability, and zero damage, always get through the armour.
		if (e == null || e.level().isClientSide() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		for (Run run : RUNS) {
			if (run.move != TigreMoves.Move.EL_SABLE || !run.caster.equals(e.getUUID()) || !armoured(run)) continue;
			event.setCanceled(true);
			long now = e.level().getGameTime();
			if (e.level() instanceof ServerLevel level
					&& (run.lastArmourSound == Long.MIN_VALUE || now - run.lastArmourSound >= 6L)) {
				run.lastArmourSound = now;
				TigreSfx.oneShot(level, e.position().add(0.0, 1.0, 0.0), "sable_armour", run.npc);
			}
			return;
		}
	}

	// ---- Cleanup --------------------------------------------------------

	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) end(player);
	}

	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) end(player);
	}

	/** Ends a dead player's runs and releases the dead entity from every pin, drag and launch. */
	public static void onDeath(LivingDeathEvent event) {
		// A cancelled death is ignored.
		LivingEntity dead = event == null || event.isCanceled() ? null : event.getEntity();
		if (dead == null || dead.level().isClientSide()) return;
		if (dead instanceof ServerPlayer player) end(player);
		if (RUNS.isEmpty()) return;
		UUID id = dead.getUUID();
		// The dead entity is let go by every run, not only runs whose caster died.
		for (Run run : RUNS) {
			run.held.removeIf(h -> h.id().equals(id));
			run.dragged.removeIf(d -> d.id().equals(id));
			run.launched.removeIf(l -> l.id.equals(id));
		}
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		RUNS.clear();
		RECASTS.clear();
	}

	// ---- Geometry -------------------------------------------------------

	private static LivingEntity living(ServerLevel level, UUID id) {
		if (id == null || level == null) return null;
		Entity entity = level.getEntity(id);
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	private static boolean valid(LivingEntity caster, LivingEntity entity) {
		if (entity == null || entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
		if (entity instanceof ArmorStand stand && stand.isMarker()) return false;
		boolean ally = caster instanceof ServerPlayer player
				? ExplodeUtils.isSameTeamOrSelf(player, entity)
				: ExplodeUtils.isSameTeamOrSelf(caster, entity);
		if (ally) return false;
		if (!KendoCaster.mayHit(caster, entity)) return false;
		return !(entity instanceof ServerPlayer other) || !other.isCreative();
	}

	private static void face(LivingEntity caster, float yaw) {
		caster.setYRot(yaw);
		caster.setYHeadRot(yaw);
		caster.setYBodyRot(yaw);
	}

	/** The yaw that faces from one point toward another, or the fallback when they overlap horizontally. */
	private static float yawTo(Vec3 from, Vec3 to, float fallback) {
		Vec3 d = to.subtract(from);
		// Yaw 0 faces +Z. A target on +X gives atan2(-1, 0) = -90 degrees, and ahead(-90) returns
		// (1, 0, 0).
		return d.x * d.x + d.z * d.z > 1.0e-6 ? (float) Math.toDegrees(Math.atan2(-d.x, d.z)) : fallback;
	}

	/** Horizontal unit vector for a yaw in degrees. */
	private static Vec3 ahead(float yawDeg) {
		double r = Math.toRadians(yawDeg);
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	private static Vec3 horizontal(Vec3 v) {
		return new Vec3(v.x, 0.0, v.z);
	}

	private static Vec3 centreOf(LivingEntity entity) {
		// The centre sits at 0.52 of the height, the point used for line-of-sight and aim tests.
		return entity.position().add(0.0, entity.getBbHeight() * 0.52, 0.0);
	}

	private static Vec3 closest(AABB box, Vec3 p) {
		return new Vec3(Math.clamp(p.x, box.minX, box.maxX),
				Math.clamp(p.y, box.minY, box.maxY),
				Math.clamp(p.z, box.minZ, box.maxZ));
	}

	private static Vec3 safeLook(ServerPlayer player) {
		Vec3 look = CasterControl.look(player);
		// A zero look vector falls back to +Z.
		return look.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	// ---- Cues -----------------------------------------------------------

	private static void cue(LivingEntity caster, TigreMovePayload payload) {
		TigreMovePayload.broadcast(caster, payload);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty()) player.sendSystemMessage(Component.literal(message), true);
	}
}
