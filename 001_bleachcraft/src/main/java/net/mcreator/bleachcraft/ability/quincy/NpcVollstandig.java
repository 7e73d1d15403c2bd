/*
 * Runs an NPC's scripted Vollständig transformation on the server as a timed sequence. start pins
 * the NPC in place, sends the cutscene and records a Run, and the server tick handler then fires
 * four beats at fixed offsets from the start. The last beat hands the letter to NpcSchriftState
 * and restores the NPC's earlier gravity and invulnerability. RUNS, keyed by entity UUID, is the
 * state every handler checks, and a persistent hold tag marks that physics were overridden. Death,
 * leaving the level, rejoining with a stale tag and server stop each tear down or repair that
 * state.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.network.VollstandigCutscenePayload;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server run-state for an NPC's scripted Vollständig sequence. The start payload goes to the
 * NPC's trackers, a watch payload to the given viewers, and late trackers receive the start
 * payload while the release is still running.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class NpcVollstandig {

	/**
	 * Beat ticks are offsets from the run's start game time and must stay ascending, because
	 * passed only counts leading beats; COMPLETE at 234 matches releaseTicks.
	 */
	enum Beat {
		PILLAR(26),
		SHATTER(135),
		WINGS(136),
		COMPLETE(234);

		final int tick;

		Beat(int tick) {
			this.tick = tick;
		}
	}

	private static final Beat[] BEATS = Beat.values();
	/**
	 * Stored in the entity's persistent data so a held NPC can be recognised even when no Run
	 * exists for it.
	 */
	static final String HOLD_TAG = "bc_npc_vollstandig_hold";

	private static final class Run {
		final UUID npc;
		final int npcId;
		final ServerLevel level;
		final String letter;
		final Vec3 anchor;
		final float yaw;
		final long start;
		/**
		 * Captured before hold overrides them, so release can put the NPC back as it was.
		 */
		final boolean noGravityBefore;
		final boolean invulnerableBefore;
		/**
		 * Count of beats already fired, which is also the index of the next beat in BEATS.
		 */
		int fired;

		Run(LivingEntity npc, ServerLevel level, String letter, long start) {
			this.npc = npc.getUUID();
			this.npcId = npc.getId();
			this.level = level;
			this.letter = letter;
			this.anchor = npc.position();
			this.yaw = npc.getYRot();
			this.start = start;
			this.noGravityBefore = npc.isNoGravity();
			this.invulnerableBefore = npc.isInvulnerable();
		}
	}

	/**
	 * tick can remove entries while handlers loop, so onServerTick iterates over a copy.
	 */
	private static final Map<UUID, Run> RUNS = new HashMap<>();

	private NpcVollstandig() {
	}

	/** Starts the visible release. {@code false} means rejected. */
	public static boolean start(LivingEntity npc, String rawLetter, List<ServerPlayer> viewers) {
		// letter trims, strips one pair of surrounding quotes and upper-cases, so d wrapped in
		// quotes and spaces becomes D; anything other than E or D becomes empty and is rejected.
		String letter = letter(rawLetter);
		if (letter.isEmpty() || npc == null || npc instanceof Player
				|| !(npc.level() instanceof ServerLevel level) || !npc.isAlive() || npc.isRemoved()
				|| RUNS.containsKey(npc.getUUID()) || NpcSchriftState.vollstandig(npc)) {
			return false;
		}
		long now = level.getGameTime();
		// Body and head are turned to the current yaw before Run captures it, so the pinned pose
		// and the cutscene share one facing.
		npc.setYBodyRot(npc.getYRot());
		npc.setYHeadRot(npc.getYRot());
		Run run = new Run(npc, level, letter, now);
		RUNS.put(run.npc, run);
		// The run is registered and the tag set before the first hold, so any clear from here on
		// finds both.
		npc.getPersistentData().putBoolean(HOLD_TAG, true);
		hold(npc, run);
		BleachNetwork.sendVollstandigCutscene(npc,
				VollstandigCutscenePayload.start(run.npcId, now, run.anchor, run.yaw, letter));
		if (viewers != null) {
			VollstandigCutscenePayload watch =
					VollstandigCutscenePayload.watch(run.npcId, now, run.anchor, run.yaw, letter);
			for (ServerPlayer viewer : viewers) {
				if (viewer != null && viewer.level() == level && viewer.isAlive()) {
					PacketDistributor.sendToPlayer(viewer, watch);
				}
			}
		}
		int ticks = releaseTicks(letter);
		KendoCaster.playClip(npc, "D".equals(letter)
				? "vollstandig_transform_deathdealing" : "vollstandig_transform", ticks);
		KendoCaster.face(npc, run.yaw, ticks);
		VollstandigTransformationServer.playRiser(npc);
		return true;
	}

	/** Whether this NPC is currently held by the release sequence. */
	public static boolean releasing(LivingEntity npc) {
		return npc != null && RUNS.containsKey(npc.getUUID());
	}

	/** Release hold length in ticks; the same for every letter. */
	public static int releaseTicks(String letter) {
		return 234;
	}

	/** Clears an interrupted release or the resulting Vollständig overlay. */
	public static void clear(LivingEntity npc) {
		if (npc == null || npc instanceof Player) {
			return;
		}
		Run run = RUNS.remove(npc.getUUID());
		if (run != null) {
			BleachNetwork.sendVollstandigCutscene(
					npc, VollstandigCutscenePayload.stop(npc.getId()));
			// The clip reset is skipped for a dead or removed NPC, but physics are still restored.
			if (npc.isAlive() && !npc.isRemoved()) {
				KendoCaster.playClip(npc, "", 0);
			}
			release(npc, run.noGravityBefore, run.invulnerableBefore);
		} else if (npc.getPersistentData().getBooleanOr(HOLD_TAG, false)) {
			release(npc, false, false);
		}
		NpcSchriftState.clear(npc);
	}

	static String letter(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.trim();
		// The length check keeps a lone quote character from being treated as a quoted pair.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1).trim();
		}
		value = value.toUpperCase(Locale.ROOT);
		return "E".equals(value) || "D".equals(value) ? value : "";
	}

	/**
	 * Counts the beats whose tick has been reached. For example, elapsed 135 passes PILLAR and
	 * SHATTER and returns 2, and anything at or past 234 returns 4.
	 */
	static int passed(long elapsed) {
		int n = 0;
		while (n < BEATS.length && elapsed >= BEATS[n].tick) {
			n++;
		}
		return n;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (RUNS.isEmpty()) {
			return;
		}
		for (Run run : List.copyOf(RUNS.values())) {
			tick(event.getServer(), run);
		}
	}

	private static void tick(MinecraftServer server, Run run) {
		// The lookup only counts when the run's level belongs to the ticking server; otherwise the
		// run is treated as having lost its entity.
		LivingEntity npc = run.level.getServer() == server
				&& run.level.getEntity(run.npc) instanceof LivingEntity living ? living : null;
		if (npc == null || !npc.isAlive() || npc.isRemoved()) {
			if (npc != null) {
				clear(npc);
			} else {
				// The entity is gone: drop the run and stop the client cutscene near its anchor.
				RUNS.remove(run.npc, run);
				// Without an entity, the stop payload goes to players within 128 blocks of the
				// anchor instead of to the NPC's trackers.
				if (run.level.getServer() == server) {
					PacketDistributor.sendToPlayersNear(run.level, null, run.anchor.x,
							run.anchor.y, run.anchor.z, 128.0,
							VollstandigCutscenePayload.stop(run.npcId));
				}
			}
			return;
		}
		// Re-pinning every tick undoes any movement, knockback or gravity applied since the
		// previous tick.
		hold(npc, run);
		int due = passed(run.level.getGameTime() - run.start);
		// Catches up on several beats if ticks were missed. It stops as soon as the run is no
		// longer the registered one, as after COMPLETE removes it or a beat clears the NPC.
		while (run.fired < due && RUNS.get(run.npc) == run) {
			beat(npc, run, BEATS[run.fired++]);
		}
	}

	private static void beat(LivingEntity npc, Run run, Beat beat) {
		switch (beat) {
			case PILLAR -> {
				VollstandigTransformationServer.playTransformFeedback(npc);
				VollstandigPillarEntity pillar =
						VollstandigPillarEntity.spawn(run.level, npc, reiatsu(npc), run.yaw);
				if (pillar != null) {
					pillar.setShatterStartTick(110);
				}
			}
			case SHATTER -> VollstandigTransformationServer.playShatterSound(npc);
			// WINGS shows the letter as an early visual layer; COMPLETE then swaps it for the real
			// form and empties that layer.
			case WINGS -> NpcSchriftState.setVisuals(npc, run.letter);
			case COMPLETE -> {
				RUNS.remove(run.npc, run);
				release(npc, run.noGravityBefore, run.invulnerableBefore);
				NpcSchriftState.setVollstandig(npc, run.letter);
				NpcSchriftState.setVisuals(npc, NpcSchriftState.NONE);
			}
		}
	}

	private static void hold(LivingEntity npc, Run run) {
		npc.setNoGravity(true);
		npc.setInvulnerable(true);
		npc.setDeltaMovement(Vec3.ZERO);
		npc.resetFallDistance();
		npc.hurtMarked = true;
		if (npc instanceof Mob mob) {
			mob.getNavigation().stop();
		}
		// A squared distance of 0.0004 means the NPC is snapped back only once it drifts more than
		// 0.02 blocks.
		if (npc.distanceToSqr(run.anchor) > 0.0004) {
			npc.setPos(run.anchor);
		}
	}

	private static void release(LivingEntity npc, boolean noGravity, boolean invulnerable) {
		npc.setNoGravity(noGravity);
		npc.setInvulnerable(invulnerable);
		npc.getPersistentData().remove(HOLD_TAG);
	}

	private static int reiatsu(LivingEntity npc) {
		try {
			if (!(npc instanceof HumanNpcEntity human)) {
				return 0xBFFF;
			}
			int rgb = human.definition().look().reiatsuRgb();
			// A value of -1 falls back to the default colour; other values are masked to their low
			// 24 RGB bits.
			return rgb == -1 ? 0xBFFF : rgb & 0xFFFFFF;
		} catch (RuntimeException ignored) {
			// Fall back to the default colour when the definition cannot be read.
			return 0xBFFF;
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (RUNS.isEmpty() || !(event.getEntity() instanceof ServerPlayer tracker)
				|| !(event.getTarget() instanceof LivingEntity npc)) {
			return;
		}
		Run run = RUNS.get(npc.getUUID());
		// Late trackers get the original start time rather than the current one, and only while
		// LateTrackingClock.running reports the release as still in progress.
		if (run != null && LateTrackingClock.running(run.start,
				run.level.getGameTime(), releaseTicks(run.letter))) {
			PacketDistributor.sendToPlayer(tracker, VollstandigCutscenePayload.start(
					npc.getId(), run.start, run.anchor, run.yaw, run.letter));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (!dead.level().isClientSide() && !(dead instanceof Player)
				&& (RUNS.containsKey(dead.getUUID())
						|| !NpcSchriftState.token(dead).isEmpty())) {
			clear(dead);
		}
	}

	@SubscribeEvent
	public static void onLeaveLevel(EntityLeaveLevelEvent event) {
		if (!event.getLevel().isClientSide()
				&& event.getEntity() instanceof LivingEntity living
				&& !(living instanceof Player)
				&& (RUNS.containsKey(living.getUUID())
						|| !NpcSchriftState.token(living).isEmpty())) {
			clear(living);
		}
	}

	@SubscribeEvent
	public static void onJoinLevel(EntityJoinLevelEvent event) {
		if (!event.getLevel().isClientSide()
				&& event.getEntity() instanceof LivingEntity living
				&& !(living instanceof Player)
				&& !RUNS.containsKey(living.getUUID())
				&& living.getPersistentData().getBooleanOr(HOLD_TAG, false)) {
			// A hold tag without a live run is stale; restore normal physics.
			release(living, false, false);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Runs hold references to server levels, so all of them are dropped once the server stops.
		RUNS.clear();
	}
}
