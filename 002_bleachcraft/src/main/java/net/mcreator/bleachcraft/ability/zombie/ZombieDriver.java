package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.ability.quincy.QuincyBlutVeneAnhaben;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoHeizen;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer;
import net.mcreator.bleachcraft.ability.sakanade.SakanadePossessionController;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyServer;
import net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer;
import net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.mode.ModeUnlocks;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.mcreator.bleachcraft.network.ZombieDrivePayload;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Drives a player that has been turned into a zombie: each server tick it asks
 * {@link ZombieDrivePlanner} what to do, then turns, moves, presses hotbar slots and attacks on
 * the body's behalf, while the body's own input is cancelled.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieDriver implements ZombieConversion.Players {

	public static final ZombieDriver INSTANCE = new ZombieDriver();

	/** Persistent-data key holding the game time at which the zombie life ends. */
	public static final String KEY_UNTIL = "bc_zombie_until";

	/** Persistent-data key holding the master's UUID. */
	public static final String KEY_MASTER = "bc_zombie_master";

	/** Ticks between drive-state sends to the victim's client. */
	private static final int SEND_EVERY = 2;

	/** Ticks between attempts to enter Battle Mode. */
	private static final int BATTLE_MODE_RETRY = 40;

	/** Ticks between the first and the second Awaken press of a two-step mode release. */
	private static final int MODE_SHIFT_DELAY = 20;

	/** Horizontal speed pushed onto a real player's velocity while driven. */
	private static final double PUSH_SPEED = 0.34D;

	/** Active drives, keyed by the victim's UUID. */
	private static final Map<UUID, Drive> DRIVEN = new ConcurrentHashMap<>();

	/** Players who logged in still carrying {@link #KEY_UNTIL}; handled on the next server tick. */
	private static final Set<UUID> LOGIN_DEATHS = ConcurrentHashMap.newKeySet();

	/**
	 * Set only inside act(). cancelOwnInput checks it, so clicks the driver performs are not
	 * cancelled along with the body's own.
	 */
	private static boolean acting;

	private ZombieDriver() {
	}

	/**
	 * One driven life. {@code fakeVy} is the vertical speed tracked by hand for a
	 * {@code FakePlayer} body.
	 */
	static final class Drive {

		final UUID victimId;

		final UUID masterId;

		/**
		 * Kept so a FakePlayer body, absent from the player list, can still be driven.
		 */
		final ServerPlayer body;

		final ServerPlayer masterRef;

		/**
		 * Absolute game time at which the life ends.
		 */
		final long until;

		final ZombieDrivePlanner.State planner = new ZombieDrivePlanner.State();

		final ZombieDrivePlanner.Drift drift = new ZombieDrivePlanner.Drift();

		float yaw;

		float pitch;

		int moveBits;

		/**
		 * -1 until the first press.
		 */
		int lastPress = -1;

		long nextBattleMode;

		/** Game time of the pending second Awaken press, or -1 when none is pending. */
		long modeShiftAt = -1L;

		/**
		 * Used only for FakePlayer bodies. Real players keep their own vertical motion.
		 */
		double fakeVy;

		/**
		 * Yaw and pitch start at the body's current facing, so the first ticks do not snap.
		 */
		Drive(ServerPlayer body, ServerPlayer master, long until) {
			this.victimId = body.getUUID();
			this.masterId = master.getUUID();
			this.body = body;
			this.masterRef = master;
			this.until = until;
			this.yaw = body.getYRot();
			this.pitch = body.getXRot();
		}
	}

	/** Counters and current state of one drive. */
	public static record Stats(int presses, int accepted, int refused, int melees, int drifts,
							  int lastPress, int moveBits, float yaw, float pitch, long until,
							  boolean modeDone) {
	}

	// ---- conversion ----

	/**
	 * Turns {@code victim} into {@code source}'s zombie: ends its active modes and possession,
	 * stores the life's end time and master, and starts driving it.
	 */
	@Override
	public boolean convert(ServerPlayer source, ServerPlayer victim) {
		if (source == null || victim == null || !victim.isAlive() || victim.isCreative() || victim.isSpectator()) {
			return false;
		}
		if (!(victim.level() instanceof ServerLevel level)) {
			return false;
		}
		long now = level.getGameTime();
		ZombieRoster.Entry rolled = ZombieRoster.entry(victim);
		// A positive remaining life from the roster entry takes priority over the default
		// ZOMBIE_LIFE.
		int life = rolled != null && rolled.lifeLeft() > 0 ? rolled.lifeLeft() : ZombieKitMath.ZOMBIE_LIFE;
		endModes(victim);
		// Modes and possession are ended before the drive starts. A failure to clear possession
		// does not stop the conversion.
		try {
			SakanadePossessionController.clearPossession(victim);
		} catch (RuntimeException ignored) {
		}
		victim.closeContainer();
		victim.stopUsingItem();
		CompoundTag data = victim.getPersistentData();
		// Stores an absolute game time, for example now 1000 and life 600 gives 1600.
		data.putLong(KEY_UNTIL, now + life);
		data.putString(KEY_MASTER, source.getUUID().toString());
		Drive drive = new Drive(victim, source, now + life);
		DRIVEN.put(victim.getUUID(), drive);
		// Sent at once so the client learns of the drive without waiting for an even tick.
		send(drive, now);
		return true;
	}

	@Override
	public boolean dropsInput(ServerPlayer player) {
		return player != null && DRIVEN.containsKey(player.getUUID());
	}

	@Override
	public void onUnbound(ServerPlayer victim, ZombieRoster.Entry entry, ZombieRoster.EndReason reason) {
		// Only UNBOUND counts as ending the zombie alive; other reasons keep the bc_zombie marker.
		release(victim, reason == ZombieRoster.EndReason.UNBOUND);
	}

	// ---- reads ----

	public static boolean isDriven(UUID playerId) {
		return playerId != null && DRIVEN.containsKey(playerId);
	}

	@Nullable
	public static Stats stats(UUID playerId) {
		Drive d = playerId == null ? null : DRIVEN.get(playerId);
		if (d == null) {
			return null;
		}
		ZombieDrivePlanner.State s = d.planner;
		return new Stats(s.presses, s.accepted, s.refused, s.melees, d.drift.drifts, d.lastPress,
				d.moveBits, d.yaw, d.pitch, d.until, s.modeDone());
	}

	/**
	 * True while the driver itself performs an action for a driven body, so that the input
	 * cancellation below lets that action through.
	 */
	public static boolean acting() {
		return acting;
	}

	/** Name, health, race, moves and appearance of {@code victim}, as a tag. */
	public static CompoundTag snapshot(ServerPlayer victim) {
		CompoundTag tag = new CompoundTag();
		// A null victim yields an empty tag.
		if (victim == null) {
			return tag;
		}
		tag.putString("uuid", victim.getUUID().toString());
		tag.putString("name", victim.getGameProfile().name());
		tag.putFloat("hp", victim.getHealth());
		tag.putFloat("maxHp", victim.getMaxHealth());
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(victim);
		if (v != null) {
			tag.putString("race", unquote(v.Race));
			tag.putString("schrift", unquote(v.CurrentSchrift));
			tag.putDouble("level", v.Level);
			tag.putBoolean("modeUnlocked", ModeUnlocks.hasMode(v));
			List<String> moves = new ArrayList<>();
			// Moves 1 to 8 joined by commas. Empty moves keep their position, as in "a,,b".
			for (int slot = 1; slot <= 8; slot++) {
				moves.add(unquote(move(v, slot)));
			}
			tag.putString("moves", String.join(",", moves));
		}
		AppearanceVariables a = AppearanceVariables.get(victim);
		if (a != null) {
			CompoundTag look = new CompoundTag();
			// Any gender other than "Female", in any case, is stored as false.
			look.putBoolean("female", "Female".equalsIgnoreCase(a.Gender));
			look.putInt("hair", (int) a.HairType);
			look.putInt("eyes", (int) a.EyeType);
			look.putInt("mouth", (int) a.MouthType);
			look.putInt("marking", (int) a.Markings);
			look.putDouble("markingSize", a.MarkingSize);
			look.putInt("hairRgb", rgb(a.HairR, a.HairG, a.HairB));
			look.putInt("eyeRgb", rgb(a.EyeR, a.EyeG, a.EyeB));
			look.putInt("skinRgb", rgb(a.SkinR, a.SkinG, a.SkinB));
			look.putDouble("eyeHeight", a.EyeHeight);
			look.putString("gear", a.GearType == null ? "" : a.GearType.replace("\"", ""));
			tag.put("look", look);
		}
		return tag;
	}

	// ---- ticking ----

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (!LOGIN_DEATHS.isEmpty()) {
			// The set is copied and each id removed before handling, so logins that arrive
			// meanwhile wait for the next tick.
			for (UUID id : List.copyOf(LOGIN_DEATHS)) {
				LOGIN_DEATHS.remove(id);
				// Null when the player logged out again; loginDeath then does nothing.
				loginDeath(server, server.getPlayerList().getPlayer(id));
			}
		}
		if (DRIVEN.isEmpty()) {
			return;
		}
		// Iterates a copy because tick may remove drives from DRIVEN.
		for (Drive drive : List.copyOf(DRIVEN.values())) {
			try {
				tick(server, drive);
			} catch (RuntimeException failure) {
				// One failing drive is logged and kept, and the other drives still run this tick.
				BleachcraftMod.LOGGER.warn("Zombie: driving {} failed: {}", drive.victimId, failure.toString());
			}
		}
	}

	private static void tick(MinecraftServer server, Drive drive) {
		ServerPlayer online = server.getPlayerList().getPlayer(drive.victimId);
		// A FakePlayer body is not in the player list, so the stored body is used while it is not
		// removed. A real player must be online.
		ServerPlayer victim = online == null && drive.body instanceof FakePlayer && !drive.body.isRemoved()
				? drive.body : online;
		if (victim == null) {
			// The drive is dropped, but the persistent keys stay, so onLogin deals with the player
			// when it next logs in.
			DRIVEN.remove(drive.victimId);
			return;
		}
		if (!victim.isAlive()) {
			// Dead: nothing to steer until it respawns.
			return;
		}
		ServerPlayer master = master(server, drive);
		long now = victim.level().getGameTime();
		if (!ZombieRoster.isZombie(victim)) {
			// No longer on the roster: stop driving, and end the life if its time ran out.
			release(victim, false);
			if (now >= drive.until) {
				ZombieConversion.endLife(victim, master, ZombieRoster.EndReason.LIFE);
			}
			return;
		}
		// A missing, dead or other-dimension master ends the life at once.
		if (master == null || !master.isAlive() || master.level() != victim.level()) {
			ZombieConversion.endLife(victim, master, ZombieRoster.EndReason.MASTER_LEFT);
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(victim);
		LivingEntity target = ZombieTargeting.target(victim);
		// The master is never a target, and a target in another level is ignored.
		if (target == master || (target != null && target.level() != victim.level())) {
			target = null;
		}
		boolean held = held(victim);
		boolean inForm = VollstandigTransformationServer.isVollstandigActive(victim);
		ZombieDrivePlanner.View view = new ZombieDrivePlanner.View(now,
				CombatControlService.canAct(victim, CombatAction.GENERIC_ABILITY),
				CombatControlService.canAct(victim, CombatAction.MELEE),
				CombatControlService.isMovementLocked(victim),
				busy(victim),
				held,
				target != null,
				target == null ? 0D : horizontal(victim.position(), target.position()),
				target == null ? 0D : target.getY() - victim.getY(),
				victim.horizontalCollision,
				horizontal(victim.position(), master.position()),
				vars != null && "quincy".equalsIgnoreCase(unquote(vars.Race).trim()),
				inForm,
				VollstandigTransformationServer.isVollstandigActive(master),
				vars != null && ModeUnlocks.hasMode(vars),
				slots(victim, vars));
		ZombieDrivePlanner.Plan plan = ZombieDrivePlanner.plan(drive.planner, view);
		Entity facing = plan.face() == ZombieDrivePlanner.Face.TARGET ? target
				: plan.face() == ZombieDrivePlanner.Face.MASTER ? master : null;
		if (facing != null) {
			Vec3 eye = victim.getEyePosition();
			// The master is aimed at eye level, and anything else at the middle of its bounding
			// box.
			Vec3 at = facing == master ? master.getEyePosition()
					: facing.position().add(0D, facing.getBbHeight() * 0.5D, 0D);
			Vec3 d = at.subtract(eye);
			drive.yaw = ZombieDrivePlanner.yaw(d.x, d.z);
			drive.pitch = ZombieDrivePlanner.pitch(d.y, Math.sqrt(d.x * d.x + d.z * d.z));
		}
		drive.moveBits = plan.moveBits();
		// Battle Mode is retried at most every 40 ticks, and never while held. nextBattleMode
		// starts at 0, so the first try is immediate.
		if (vars != null && !vars.BattleMode && now >= drive.nextBattleMode && !held) {
			drive.nextBattleMode = now + BATTLE_MODE_RETRY;
			act(() -> WeaponDrawService.toggleBattleMode(victim));
		}
		if (plan.modePress()) {
			pressMode(victim, vars, drive, now);
		}
		if (drive.modeShiftAt >= 0L && now >= drive.modeShiftAt) {
			// Reset before pressing, so the second press fires only once.
			drive.modeShiftAt = -1L;
			act(() -> AwakenServerHandler.onAwakenPressed(victim, true));
		}
		if (plan.press() >= 0) {
			// The body is turned first, so the pressed move aims where the planner faces.
			face(victim, drive);
			drive.lastPress = plan.press();
			int slot = plan.press();
			// Staged moves are addressed by their index, not by their slot number.
			act(() -> {
				if (BattleHotbarSlots.isStagedSlot(slot)) {
					BattleStagedMovePayload.use(victim, slot - 10);
				} else {
					BattleHotbarUseSlotPayload.use(victim, slot);
				}
			});
		}
		// A melee is planned without effect when there is no target.
		if (plan.melee() && target != null) {
			face(victim, drive);
			LivingEntity hit = target;
			act(() -> melee(victim, hit));
		}
		move(victim, drive, facing, now);
		// State is sent on even game times only, so every 2 ticks.
		if (now % SEND_EVERY == 0L) {
			send(drive, now);
		}
	}

	private static void pressMode(ServerPlayer victim, @Nullable BleachcraftModVariables.PlayerVariables vars,
			Drive drive, long now) {
		// Nothing is pressed without variables or when the roster refuses the claim.
		if (vars == null || !ZombieRoster.claimMode(victim)) {
			return;
		}
		int hint = AwakenServerHandler.releaseHint(victim.getMainHandItem(), vars);
		// Any hint other than 1 gets a single press with true.
		if (hint == 1) {
			// Two-step release: a first press now, the second after MODE_SHIFT_DELAY ticks.
			act(() -> AwakenServerHandler.onAwakenPressed(victim, false));
			drive.modeShiftAt = now + MODE_SHIFT_DELAY;
		} else {
			act(() -> AwakenServerHandler.onAwakenPressed(victim, true));
		}
	}

	/**
	 * Moves the body toward (bit 1) or away from (bit 2) the faced entity. A {@code FakePlayer} is
	 * moved directly with its own gravity (bit 0x10 jumps, bit 0x20 speeds up); a real player gets
	 * its velocity pushed when the drift tracker asks for it.
	 */
	private static void move(ServerPlayer victim, Drive drive, @Nullable Entity facing, long now) {
		int bits = drive.moveBits;
		boolean forward = (bits & 1) != 0;
		boolean back = (bits & 2) != 0;
		// Stays zero when nothing is faced or neither bit 1 nor bit 2 is set, so a FakePlayer then
		// only falls or jumps.
		Vec3 dir = Vec3.ZERO;
		if (facing != null && (forward || back)) {
			Vec3 toward = new Vec3(facing.getX() - victim.getX(), 0D, facing.getZ() - victim.getZ());
			// When the faced entity stands directly above or below, there is no horizontal
			// direction to normalize, so the body does not move sideways.
			if (toward.lengthSqr() > 1.0E-6D) {
				// If both bits 1 and 2 are set, back wins and the direction is reversed.
				dir = toward.normalize().scale(back ? -1D : 1D);
			}
		}
		if (victim instanceof FakePlayer) {
			victim.setYRot(drive.yaw);
			victim.setYHeadRot(drive.yaw);
			victim.yBodyRot = drive.yaw;
			victim.setXRot(drive.pitch);
			// Moving back always uses 0.15, even when bit 0x20 is set. Otherwise the speed is 0.28
			// with 0x20 and 0.2 without.
			double speed = back ? 0.15D : (bits & 0x20) != 0 ? 0.28D : 0.2D;
			if (victim.onGround()) {
				// On the ground, vertical speed is 0.42 when bit 0x10 is set and 0 otherwise.
				drive.fakeVy = (bits & 0x10) != 0 ? 0.42D : 0D;
			} else {
				// Hand-rolled gravity for a FakePlayer. A jump starts at 0.42, then (0.42 - 0.08)
				// * 0.98 = 0.3332, and so on downward. The fall speed is capped at -0.6.
				drive.fakeVy = Math.max(-0.6D, (drive.fakeVy - 0.08D) * 0.98D);
			}
			victim.move(MoverType.SELF, new Vec3(dir.x * speed, drive.fakeVy, dir.z * speed));
			return;
		}
		// hurtMarked makes the server send the new velocity to the client.
		if (drive.drift.update(dir != Vec3.ZERO, victim.getX(), victim.getZ(), dir.x, dir.z)) {
			Vec3 motion = victim.getDeltaMovement();
			victim.setDeltaMovement(dir.x * PUSH_SPEED, motion.y, dir.z * PUSH_SPEED);
			victim.hurtMarked = true;
		}
	}

	private static void face(ServerPlayer victim, Drive drive) {
		victim.setYRot(drive.yaw);
		victim.setYHeadRot(drive.yaw);
		victim.setXRot(drive.pitch);
	}

	private static void melee(ServerPlayer victim, LivingEntity target) {
		victim.swing(InteractionHand.MAIN_HAND, true);
		// When both players share a team without friendly fire, allow it for this one attack.
		PlayerTeam shared = null;
		if (target instanceof ServerPlayer other && victim.level() instanceof ServerLevel level) {
			PlayerTeam a = level.getServer().getScoreboard().getPlayersTeam(victim.getScoreboardName());
			PlayerTeam b = level.getServer().getScoreboard().getPlayersTeam(other.getScoreboardName());
			if (a != null && a == b && !a.isAllowFriendlyFire()) {
				shared = a;
				a.setAllowFriendlyFire(true);
			}
		}
		// The friendly-fire flag is reset in finally, so a failed attack still restores it. It is
		// reset only when this call turned it on, so a team that already allowed friendly fire is
		// left unchanged.
		try {
			victim.attack(target);
		} finally {
			if (shared != null) {
				shared.setAllowFriendlyFire(false);
			}
		}
	}

	/**
	 * Saves and restores the previous flag instead of clearing it, so a nested act() does not end
	 * the outer one early. The finally block restores it even when the action throws.
	 */
	private static void act(Runnable run) {
		boolean was = acting;
		acting = true;
		try {
			run.run();
		} finally {
			acting = was;
		}
	}

	private static void send(Drive drive, long now) {
		// A FakePlayer has no client to send to.
		if (drive.body instanceof FakePlayer) {
			return;
		}
		MinecraftServer server = drive.body.level().getServer();
		// Without a server the stored body is used. Otherwise the current online instance is
		// looked up, which may differ after a respawn.
		ServerPlayer victim = server == null ? drive.body : server.getPlayerList().getPlayer(drive.victimId);
		if (victim == null) {
			return;
		}
		ZombieDrivePayload.send(victim, new ZombieDrivePayload(true, drive.until, drive.yaw,
				drive.pitch, drive.moveBits, now));
	}

	private static void release(ServerPlayer victim, boolean alive) {
		if (victim == null) {
			return;
		}
		DRIVEN.remove(victim.getUUID());
		CompoundTag data = victim.getPersistentData();
		data.remove(KEY_UNTIL);
		data.remove(KEY_MASTER);
		// The bc_zombie marker is cleared only on an UNBOUND end of a body that is still alive.
		if (alive && victim.isAlive()) {
			data.remove("bc_zombie");
		}
		if (!(victim instanceof FakePlayer)) {
			ZombieDrivePayload.send(victim, ZombieDrivePayload.released(victim.level().getGameTime()));
		}
	}

	// ---- lookups and classification ----

	@Nullable
	private static ServerPlayer master(MinecraftServer server, Drive drive) {
		ServerPlayer online = server.getPlayerList().getPlayer(drive.masterId);
		if (online != null) {
			return online;
		}
		// Like the body, a FakePlayer master counts as present only while not removed.
		return drive.masterRef instanceof FakePlayer && !drive.masterRef.isRemoved() ? drive.masterRef : null;
	}

	/**
	 * The victim's hotbar slots 1 to 9 and its staged moves, with their usability and cooldowns.
	 * Special slots count as filled only for non-quincy Arrancar or Vizard; the first two staged
	 * moves are gated for quincy.
	 */
	static List<ZombieDrivePlanner.Slot> slots(ServerPlayer victim, @Nullable BleachcraftModVariables.PlayerVariables vars) {
		// Returns an empty list when the variables are missing.
		List<ZombieDrivePlanner.Slot> out = new ArrayList<>(BattleHotbarSlots.TRACKED_SLOT_COUNT);
		if (vars == null) {
			return out;
		}
		boolean quincy = "quincy".equalsIgnoreCase(unquote(vars.Race).trim());
		for (int slot = 1; slot <= 9; slot++) {
			boolean special = BattleHotbarSlots.isSpecialSlot(slot);
			boolean hasMove = special ? !quincy && (CeroSkills.isArrancar(vars) || CeroSkills.isVizard(vars))
					: !unquote(move(vars, slot)).isBlank();
			out.add(new ZombieDrivePlanner.Slot(slot, hasMove,
					BattleHotbarSlots.isUsableSlot(slot, vars.Level),
					BattleHotbarCooldownService.maxRemainingTicks(victim, slot), false, false));
		}
		for (int i = 0; i < BattleHotbarSlots.STAGED_COUNT; i++) {
			int slot = BattleHotbarSlots.stagedSlot(i);
			// The first two staged moves (indices 0 and 1) are gated for quincy.
			boolean gated = quincy && i <= 1;
			out.add(new ZombieDrivePlanner.Slot(slot, true, true,
					BattleHotbarCooldownService.maxRemainingTicks(victim, slot), gated, false));
		}
		return out;
	}

	/** Whether the victim is in the middle of a cast or another action that must not be interrupted. */
	static boolean busy(ServerPlayer victim) {
		return ZombieServer.isCasting(victim)
				|| UnderbellyServer.isCasting(victim)
				|| ExplodeReworkServer.isCasting(victim)
				|| VisionaryReworkServer.isCasting(victim)
				|| QuincyBlutVeneAnhaben.isCasting(victim)
				|| GintoHeizen.isCasting(victim.getUUID())
				|| ArrancarKendoKit.isBusy(victim)
				|| CasterControl.lookHeld(victim)
				|| WeaponSheatheTransitionService.isActive(victim);
	}

	/** Whether the victim is held by a cutscene, a grab or a possession. */
	static boolean held(ServerPlayer victim) {
		return VollstandigTransformationServer.isVollstandigCutsceneActive(victim)
				|| ControlledGrabService.isHeld(victim)
				|| SenbonzakuraBankaiServer.isCutsceneActive(victim)
				|| VisionaryLimitlessServer.isCutsceneActive(victim)
				|| SakanadePossessionController.isPossessed(victim);
	}

	// ---- ending presence ----

	/** Deactivates every active transformation of the victim, then its Vizard mask. */
	static void endModes(ServerPlayer victim) {
		// A single try: one failing deactivation skips the rest and is logged.
		try {
			if (VollstandigTransformationServer.isVollstandigActive(victim)) {
				VollstandigTransformationServer.deactivate(victim);
			}
			if (VisionaryLimitlessServer.isActive(victim)) {
				VisionaryLimitlessServer.deactivate(victim);
			}
			if (LosLobosResurreccionServer.isActive(victim)) {
				LosLobosResurreccionServer.deactivate(victim);
			}
			if (PanteraResurreccionServer.isActive(victim)) {
				PanteraResurreccionServer.deactivate(victim);
			}
			if (TiburonResurreccionServer.isActive(victim)) {
				TiburonResurreccionServer.deactivate(victim);
			}
			if (ZangetsuBankaiServer.isActive(victim)) {
				ZangetsuBankaiServer.deactivate(victim);
			}
			if (SenbonzakuraBankaiServer.isActive(victim)) {
				SenbonzakuraBankaiServer.deactivate(victim);
			}
			if (HyorinmaruBankaiServer.isActive(victim)) {
				HyorinmaruBankaiServer.deactivate(victim);
			}
			if (SakanadeBankaiServer.isActive(victim)) {
				SakanadeBankaiServer.deactivate(victim);
			}
			if (NozarashiBankaiServer.isActive(victim)) {
				NozarashiBankaiServer.deactivate(victim);
			}
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(victim);
			if (vars != null && vars.VizardActive) {
				VizardSystem.deactivateMask(victim, false);
			}
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("Zombie: ending {}'s mode failed: {}", victim.getScoreboardName(), failure.toString());
		}
	}

	// ---- input cancellation ----

	// A driven body's own clicks are cancelled; actions performed by the driver pass via acting().

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(AttackEntityEvent event) {
		cancelOwnInput(event.getEntity(), event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		cancelOwnInput(event.getEntity(), event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		cancelOwnInput(event.getEntity(), event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		cancelOwnInput(event.getEntity(), event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		cancelOwnInput(event.getEntity(), event);
	}

	private static void cancelOwnInput(Entity entity, ICancellableEvent event) {
		// Only ServerPlayer entities are checked. Driver actions always pass.
		if (acting || !(entity instanceof ServerPlayer player)) {
			return;
		}
		if (ZombieConversion.dropsInput(player)) {
			event.setCanceled(true);
		}
	}

	// ---- lifecycle ----

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Only the drive is dropped. The persistent keys remain for onLogin.
			DRIVEN.remove(player.getUUID());
		}
	}

	/** A player who logs in still marked as a zombie is handled on the next server tick. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& player.getPersistentData().contains(KEY_UNTIL)) {
			LOGIN_DEATHS.add(player.getUUID());
		}
	}

	/**
	 * Clears the zombie marker of a player who logged in with one. A player still on the roster has
	 * its life ended; anyone else is killed, credited to the master when present in the same level.
	 */
	private static void loginDeath(MinecraftServer server, @Nullable ServerPlayer player) {
		// The keys are removed before the alive check, so a dead player is not handled again on a
		// later login.
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag data = player.getPersistentData();
		if (!data.contains(KEY_UNTIL)) {
			return;
		}
		// A blank or malformed stored UUID gives no master.
		UUID masterId = parse(data.getStringOr(KEY_MASTER, ""));
		ServerPlayer master = masterId == null ? null : server.getPlayerList().getPlayer(masterId);
		data.remove(KEY_UNTIL);
		data.remove(KEY_MASTER);
		if (!player.isAlive()) {
			return;
		}
		if (ZombieRoster.isZombie(player)) {
			ZombieConversion.endLife(player, master, ZombieRoster.EndReason.LIFE);
			return;
		}
		data.putBoolean("bc_zombie", true);
		// Cleared so the hurt cooldown cannot swallow the hit.
		player.invulnerableTime = 0;
		Entity credit = master != null && master.level() == level ? master : null;
		// The damage is at least 1,000,000, or 100 times max health if that is larger. If the hit
		// is refused and the player still lives, kill is used instead.
		if (!player.hurtServer(level, ZombieUtils.zombieEnd(level, credit),
				Math.max(1000000F, player.getMaxHealth() * 100F)) && player.isAlive()) {
			player.kill(level);
		}
	}

	/** A player cloned after death no longer carries any zombie marker. */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Only a clone after death clears the markers. A dimension-change clone keeps them.
		if (!event.isWasDeath()) {
			return;
		}
		CompoundTag data = event.getEntity().getPersistentData();
		data.remove(KEY_UNTIL);
		data.remove(KEY_MASTER);
		data.remove("bc_zombie");
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The static maps outlive a server in the same process, so they are emptied when it stops.
		DRIVEN.clear();
		LOGIN_DEATHS.clear();
	}

	@Nullable
	private static UUID parse(String raw) {
		try {
			return raw == null || raw.isBlank() ? null : UUID.fromString(raw);
		} catch (IllegalArgumentException bad) {
			return null;
		}
	}

	private static String move(BleachcraftModVariables.PlayerVariables v, int slot) {
		return switch (slot) {
			case 1 -> v.Move1;
			case 2 -> v.Move2;
			case 3 -> v.Move3;
			case 4 -> v.Move4;
			case 5 -> v.Move5;
			case 6 -> v.Move6;
			case 7 -> v.Move7;
			case 8 -> v.Move8;
			default -> "";
		};
	}

	private static String unquote(String s) {
		return s == null ? "" : s.replace("\"", "");
	}

	private static int rgb(double r, double g, double b) {
		// Packs 0xRRGGBB. For example 300, -5 and 127.6 clamp to 255, 0 and 128, giving 0xFF0080.
		return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static int clamp(double c) {
		// Rounds first, then clamps to 0..255.
		return (int) Math.max(0L, Math.min(255L, Math.round(c)));
	}

	/**
	 * Ignores height. For example (0,0,0) to (3,10,4) gives 5.
	 */
	private static double horizontal(Vec3 a, Vec3 b) {
		double dx = a.x - b.x;
		double dz = a.z - b.z;
		return Math.sqrt(dx * dx + dz * dz);
	}
}
