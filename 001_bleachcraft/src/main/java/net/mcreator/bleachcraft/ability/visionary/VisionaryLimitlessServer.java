/*
 * Runs Limitless Imagination for players and NPCs as tick-driven sessions. Each session is keyed
 * by the caster's UUID in a concurrent map. activate or startNpc checks the caster, snapshots its
 * position and yaw, spawns a hidden cutscene clone, pins the caster and sends a start cue. Each
 * server tick replays every timeline tick not yet handled, firing events from the authored
 * VisionaryTimelines cast or from a fixed fallback schedule, and holds the clone on its track.
 * When the length is reached, the finish step releases the caster, stops recorded sounds and moves
 * the clone into combat. Logout, death and dimension changes abort player sessions, and tracking
 * events resend the start cue to late viewers.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoLetztStil;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MegaCraterJob;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.network.VisionaryCuePayload;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Owns Visionary's Limitless Imagination: the authored meteor cutscene,
 * its clone/VFX/audio timeline, and the player and NPC sessions.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class VisionaryLimitlessServer {
	/**
	 * activate compares this against data.ModeMeter. The refusal cue carries both numbers so the
	 * client can show the shortfall.
	 */
	private static final int REQUIRED_MODE_METER = 500;
	public static final String CUTSCENE_KEY = "cutscene";
	/**
	 * Cutscene length in ticks, used only when no authored cast is loaded. At 20 ticks per second,
	 * 226 ticks is about 11.3 seconds.
	 */
	public static final int CUTSCENE_LENGTH = 226;
	/**
	 * Fallback-schedule ticks. CLONE_APPEAR also decides when the clone leaves the anchor if the
	 * cast has no clone track, and IMPACT_TICK is the fallback impact tick.
	 */
	public static final int CLONE_APPEAR = 76;
	public static final int CLONE_SOLID = 88;
	public static final int IMPACT_TICK = 172;
	/**
	 * damageScale returns this whenever isActive holds, which includes the cutscene and a bare
	 * active flag with no session.
	 */
	public static final float DAMAGE_SCALE = 1.2F;

	/**
	 * Local offset from the anchor, turned into world space with the session yaw. The last
	 * mega_crater event that has a pos replaces it.
	 */
	private static final Vec3 IMPACT_LOCAL = new Vec3(0, 0, -60);
	/**
	 * Meteor damage is full within METEOR_FULL blocks and falls linearly to zero at METEOR_ZERO.
	 * At 160 blocks the falloff is 1 - 40/80 = 0.5, so the hit is 100 damage with launch speeds of
	 * 0.575 horizontal and 0.9 vertical.
	 */
	private static final float METEOR_DAMAGE = 200F;
	private static final double METEOR_FULL = 120;
	private static final double METEOR_ZERO = 200;
	private static final int METEOR_FIRE = 200;
	/**
	 * Upper bound on sampled debris points. The sampler also stops after three times this many
	 * tries.
	 */
	private static final int DEBRIS_BLOCKS = 640;
	/**
	 * Ticks past the cutscene end during which fall distance is reset every tick. It is counted
	 * from session.start, so with the fallback length this lasts until tick 226 + 140 = 366.
	 */
	private static final int POST_CUTSCENE_FALL_GRACE = 140;
	private static final double DEBRIS_RADIUS = 46;
	private static final double LAUNCH_H = 1.15;
	private static final double LAUNCH_V = 1.8;
	// Volume multiplier that widens the audible range of each meteor sound.
	private static final float SOUND_RANGE_SCALE = 16F;
	// Last Vollstandig drain tick; kept current during the cutscene so the
	// meter is not charged for it.
	private static final String NBT_VOLLSTANDIG_DRAIN = "bc_vollstandig_last_drain_tick";

	/**
	 * A player counts as in a session exactly while an entry exists here. Tick and event handlers
	 * remove entries, so iteration always walks a copy.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
	/**
	 * Sent as the last float of the start cue that listed NPC viewers receive directly.
	 */
	public static final int NPC_VIEWER_HAND_BACK = 100;

	/**
	 * Per-player cast state. The anchor, yaw and dimension are frozen at activation, and every
	 * timeline position is derived from them.
	 */
	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final Vec3 anchor;
		final float yaw;
		final long start;
		final int length;
		/**
		 * Restored by unfreeze, because freeze forces invulnerability on every cutscene tick.
		 */
		final boolean wasInvulnerable;
		/**
		 * Starting at -1 makes the first advance fire tick 0.
		 */
		int lastTick = -1;
		/**
		 * True until finish or end runs. After that the session is the combat phase.
		 */
		boolean cutscene = true;
		/**
		 * Set by onCloneDied. It blocks onJResummon from spawning a new clone for the rest of the
		 * session.
		 */
		boolean cloneLost;
		/**
		 * The cutscene clone spawned during activation; held on the timeline
		 * track every tick of the cutscene.
		 */
		UUID cutsceneClone;
		/**
		 * Kept so onStartTracking can hand the same cue to players who start tracking
		 * mid-cutscene.
		 */
		VisionaryCuePayload startCue;
		/**
		 * NaN means the column at the impact point was empty. impactPoint then keeps the
		 * anchor-relative height.
		 */
		double impactY = Double.NaN;
		/**
		 * Every sound played by a sound event is appended, duplicates included, so stopSounds can
		 * silence it later.
		 */
		final List<SoundEvent> started = new ArrayList<>();

		Session(ServerPlayer player, long start, int length) {
			this.player = player.getUUID();
			this.dimension = player.level().dimension();
			this.anchor = player.position();
			this.yaw = player.getYRot();
			this.start = start;
			this.length = length;
			this.wasInvulnerable = player.isInvulnerable();
		}
	}

	private VisionaryLimitlessServer() {
	}

	public static boolean handlesPlayer(ServerPlayer player) {
		return VisionaryUtils.hasVisionary(player);
	}

	/**
	 * Same as {@link #isActive}.
	 */
	public static boolean isLimitlessActive(ServerPlayer player) {
		return isActive(player);
	}

	/**
	 * True while Limitless is in either its authored start sequence or combat.
	 */
	public static boolean isActive(ServerPlayer player) {
		// The persisted flag alone also counts, so a player with the flag set but no session still
		// reads as active.
		return player != null && (SESSIONS.containsKey(player.getUUID()) || VisionaryUtils.isLimitlessActive(player));
	}

	/**
	 * True once the cutscene has ended and Limitless is in its combat phase.
	 */
	public static boolean limitless(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		Session session = SESSIONS.get(player.getUUID());
		// A session decides by its phase. Without one, the persisted flag stands in for the combat
		// phase.
		return session != null ? !session.cutscene : VisionaryUtils.isLimitlessActive(player);
	}

	public static float damageScale(ServerPlayer player) {
		return isActive(player) ? DAMAGE_SCALE : 1F;
	}

	public static boolean isCutsceneActive(ServerPlayer player) {
		Session session = player == null ? null : SESSIONS.get(player.getUUID());
		return session != null && session.cutscene;
	}

	/**
	 * True while the caster, player or NPC, is in the Limitless cutscene.
	 */
	public static boolean cutsceneRunning(LivingEntity caster) {
		// Players are looked up in SESSIONS and every other entity in NPC_SESSIONS, so an NPC
		// never matches a player session.
		if (caster instanceof ServerPlayer player) {
			return isCutsceneActive(player);
		}
		NpcSession session = caster == null ? null : NPC_SESSIONS.get(caster.getUUID());
		return session != null && session.cutscene;
	}

	/**
	 * True while the caster has a Limitless session, in cutscene or combat.
	 */
	public static boolean standing(LivingEntity caster) {
		if (caster instanceof ServerPlayer player) {
			return isActive(player);
		}
		return caster != null && NPC_SESSIONS.containsKey(caster.getUUID());
	}

	public static boolean activate(ServerPlayer player) {
		// A second activation while a session exists is ignored, as is a caster outside a server
		// level or without Visionary.
		if (player == null || !(player.level() instanceof ServerLevel level)
				|| !handlesPlayer(player) || SESSIONS.containsKey(player.getUUID())) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
		if (data == null) {
			return false;
		}
		// Refuses without creating a session. The last float is 1 when the mode is locked and 0
		// when only the meter is short.
		if (!data.ModeUnlocked || data.ModeMeter < REQUIRED_MODE_METER) {
			PacketDistributor.sendToPlayer(player, VisionaryCuePayload.of(player.getId(),
					VisionaryCuePayload.Kind.REFUSED, "", level.getGameTime(), player.position(),
					player.getYRot(), -1, player.position(), (float) data.ModeMeter,
					REQUIRED_MODE_METER, data.ModeUnlocked ? 0F : 1F));
			return false;
		}
		// Refuse before creating the cutscene session.
		if (GintoLetztStil.isActive(player)) {
			actionBar(player, "Limitless Imagination cannot start during Letzt Stil.");
			return false;
		}
		// Silent refusal: no message is sent when Limitless is already flagged or a Vollstandig
		// cutscene is running.
		if (data.VisionaryLimitlessActive || VollstandigTransformationServer.isVollstandigCutsceneActive(player)) {
			return false;
		}

		long now = level.getGameTime();
		// The cast may be null. The session then uses CUTSCENE_LENGTH, and advance runs the
		// fallback schedule.
		VisionaryTimelines.Cast cast = VisionaryTimelines.get(CUTSCENE_KEY);
		Session session = new Session(player, now, cast == null ? CUTSCENE_LENGTH : cast.length());
		Vec3 impact = impactPoint(session, cast);
		// The ground is sampled once, before anything moves. Every later impactPoint call reuses
		// this height, so the crater, damage and sounds share one point.
		session.impactY = groundY(level, impact);
		// These flags are set and synced before the clone spawns, so the clone and the tick checks
		// in onServerTick see an active Limitless.
		data.Vollstandig = true;
		data.VisionaryLimitlessActive = true;
		data.BattleMode = true;
		data.VisionaryCloneUUID = "";
		data.syncPlayerVariables(player);
		TransformationModeService.applyActivationRewards(player, TransformationMode.VOLLSTANDIG);
		// Arm Vollstandig's clock for the first combat tick rather than
		// billing the authored transformation/cutscene against the meter.
		player.getPersistentData().putLong(NBT_VOLLSTANDIG_DRAIN, now);

		// The appear times are absolute game ticks. With the fallback schedule and a start at tick
		// 1000, the clone gets 1076 and 1088.
		VisionaryCloneEntity clone = VisionaryCloneEntity.spawnCutscene(player, session.anchor, session.yaw,
				now + appearTick(cast), now + appearTick(cast) + 12);
		// A failed spawn does not stop activation. finish then summons a fresh combat clone.
		if (clone != null) {
			session.cutsceneClone = clone.getUUID();
			data.VisionaryCloneUUID = clone.getUUID().toString();
			data.syncPlayerVariables(player);
		}
		// The session is registered before freeze and the first advance, so isActive and
		// isCutsceneActive already hold while they run.
		SESSIONS.put(player.getUUID(), session);
		freeze(level, player, session, now);
		session.startCue = VisionaryCuePayload.of(player.getId(),
				VisionaryCuePayload.Kind.CUTSCENE_START, CUTSCENE_KEY, now, session.anchor,
				session.yaw, -1, impactPoint(session, cast),
				clone == null ? -1F : (float) clone.getId());
		BleachNetwork.sendVisionaryCutsceneCue(player, session.startCue);
		// Advancing at the activation tick fires tick-0 events immediately instead of one tick
		// later.
		advance(level, player, session, now);
		return true;
	}

	/**
	 * Returns true whenever Limitless is active, even when nothing happens. Callers can treat the
	 * key as consumed during the cutscene or after the clone is lost. Otherwise it recalls the
	 * first living combat clone or spawns a new one.
	 */
	public static boolean onJResummon(ServerPlayer player) {
		if (player == null || !isActive(player)) {
			return false;
		}
		Session session = SESSIONS.get(player.getUUID());
		if (session == null || session.cutscene) {
			return true;
		}
		if (session.cloneLost) {
			actionBar(player, "Your clone is lost until Limitless Imagination ends.");
			return true;
		}
		for (VisionaryCloneEntity clone : VisionaryCloneEntity.owned(player.getUUID())) {
			if (clone.mode() == VisionaryCloneEntity.Mode.COMBAT && clone.isAlive()) {
				clone.recall(player);
				return true;
			}
		}
		summonCombat(player);
		return true;
	}

	/**
	 * The order is end, then Vollstandig shutdown, then flag clearing. With no session, end
	 * returns at once and the other two still run.
	 */
	public static void deactivate(ServerPlayer player) {
		if (player == null) {
			return;
		}
		end(player, SESSIONS.remove(player.getUUID()));
		VollstandigTransformationServer.deactivate(player);
		clearFlags(player);
	}

	/**
	 * Ends any running session and clears the Limitless flags immediately.
	 */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		// Unlike deactivate, Vollstandig is shut down only when a session existed. Without one,
		// only stray clones and flags are cleared.
		Session session = SESSIONS.remove(player.getUUID());
		if (session != null) {
			end(player, session);
			VollstandigTransformationServer.deactivate(player);
		} else {
			VisionaryCloneEntity.discardAll(player.getUUID());
		}
		clearFlags(player);
	}

	/**
	 * Has an effect only during a player session. NPC clone deaths leave no record.
	 */
	public static void onCloneDied(UUID owner) {
		Session session = owner == null ? null : SESSIONS.get(owner);
		if (session != null) {
			// The clone cannot be resummoned until Limitless ends.
			session.cloneLost = true;
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// NPC sessions tick first, and player sessions then run on the same server tick.
		if (!NPC_SESSIONS.isEmpty())
			tickNpcs(event.getServer());
		if (SESSIONS.isEmpty()) {
			return;
		}
		for (Session session : List.copyOf(SESSIONS.values())) {
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(session.player);
			// A missing, dead or relocated player aborts the session. abort accepts a null player
			// and still discards the clones.
			if (player == null || !player.isAlive() || player.level().dimension() != session.dimension
					|| !(player.level() instanceof ServerLevel level)) {
				abort(player, session);
				continue;
			}
			long now = level.getGameTime();
			if (session.cutscene) {
				advance(level, player, session, now);
				// Checked again because advance may have just called finish. Freezing after that
				// would re-lock a released player.
				if (session.cutscene) {
					freeze(level, player, session, now);
				}
				continue;
			}

			if (now - session.start < session.length + POST_CUTSCENE_FALL_GRACE) {
				player.resetFallDistance();
			}
			BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
			// The combat phase ends through abort when the flags were cleared elsewhere, and
			// through a full deactivate when the meter is empty.
			if (data == null || !data.VisionaryLimitlessActive || !data.Vollstandig) {
				abort(player, session);
			} else if (data.ModeMeter <= 0) {
				deactivate(player);
			}
		}
	}

	private static void advance(ServerLevel level, ServerPlayer player, Session session, long now) {
		VisionaryTimelines.Cast cast = VisionaryTimelines.get(CUTSCENE_KEY);
		// t is clamped to the length, and the loop replays every tick from lastTick + 1 to t. If
		// lastTick is 10 and 13 ticks have passed, ticks 11, 12 and 13 fire, each exactly once.
		int t = (int) Math.min(session.length, now - session.start);
		for (int k = session.lastTick + 1; k <= t; k++) {
			session.lastTick = k;
			if (cast != null) {
				for (VisionaryTimelines.Event event : cast.at(k)) {
					fire(level, player, session, cast, event);
				}
			} else {
				fallback(level, player, session, k);
			}
			// One long rumble after the impact.
			if (k == 184) {
				// This fires twelve ticks after IMPACT_TICK. The radius passed is 200, the same
				// number as METEOR_DAMAGE.
				shake(player, session, impactPoint(session, cast), METEOR_DAMAGE, 22, 1.3F);
			}
		}
		// The clone is placed every tick: on the cast's clone track when there is one, else at the
		// fixed local offset (1.4, 0, 0.1) after CLONE_APPEAR, else on the anchor.
		VisionaryCloneEntity clone = cutsceneClone(level, session);
		if (clone != null) {
			Vec3 local = cast == null ? null : cast.track("clone", t);
			if (local == null && t >= CLONE_APPEAR) {
				local = new Vec3(1.4, 0, 0.1);
			}
			clone.holdAt(local == null ? session.anchor
					: VisionaryTimelines.toWorld(session.anchor, session.yaw, local), session.yaw);
		}
		// Runs once per session, because finish clears cutscene and onServerTick then stops
		// calling advance.
		if (t >= session.length) {
			finish(level, player, session, now);
		}
	}

	private static void fire(ServerLevel level, ServerPlayer player, Session session,
			VisionaryTimelines.Cast cast, VisionaryTimelines.Event event) {
		// Ticks remaining after the event, at least 1. With a length of 226, an event at tick 200
		// gets 26.
		int left = Math.max(1, session.length - event.tick());
		switch (event.type()) {
			case "clip" -> {
				String who = event.str("who", "caster");
				String clip = event.str("clip", "");
				if (clip.isEmpty()) {
					return;
				}
				if ("caster".equals(who)) {
					BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, clip, left, false, 1F);
				} else if (who.startsWith("clone")) {
					VisionaryCloneEntity clone = cutsceneClone(level, session);
					if (clone != null) {
						// Clone clips are capped at 150 ticks whatever time is left.
						clone.clip(clip, Math.min(left, 150), false);
					}
				}
			}
			case "sound" -> {
				SoundEvent sound = sound(event.str("key", ""));
				if (sound == null) {
					return;
				}
				Vec3 at = event.has("pos")
						? VisionaryTimelines.toWorld(session.anchor, session.yaw, event.vec("pos"))
						: session.anchor;
				// The heavy impact sound always plays at the impact point, overriding any authored
				// pos.
				if ("meteor_impact_heavy".equals(event.str("key", ""))) {
					at = impactPoint(session, cast);
				}
				// The authored volume is multiplied by 16, so a volume of 1 plays at 16. Minecraft
				// widens a sound's audible distance with volumes above 1.
				level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS,
						(float) event.num("volume", 1) * SOUND_RANGE_SCALE, (float) event.num("pitch", 1));
				session.started.add(sound);
			}
			case "clone" -> {
				VisionaryCloneEntity clone = cutsceneClone(level, session);
				if (clone != null) {
					clone.reveal();
				}
			}
			case "shake" -> shake(player, session, session.anchor,
					(float) event.num("radius", 20), (int) event.num("ticks", 5),
					(float) event.num("intensity", 0.5));
			// One damage event carries the whole impact: entity hits, debris bursts and a strong
			// shake at the impact point.
			case "damage" -> {
				Vec3 impact = impactPoint(session, cast);
				meteor(level, player, impact);
				debris(level, player, session, impact);
				shake(player, session, impact, METEOR_DAMAGE, 10, 2.2F);
			}
			case "mega_crater" -> {
				Vec3 centre = impactPoint(session, cast);
				// The seed mixes the start tick with the low UUID bits, so the crater shape is
				// fixed for that session.
				MegaCraterJob.start(level, player, centre, event.num("radius", 52),
						(int) event.num("depth", 6), (int) event.num("rim", 8),
						session.start ^ player.getUUID().getLeastSignificantBits());
			}
		}
	}

	/**
	 * Used when no cast is loaded. It plays the caster clip for the whole length at tick 0,
	 * reveals the clone at CLONE_APPEAR, and does every impact effect at IMPACT_TICK with fixed
	 * crater sizes of 104, 12 and 16.
	 */
	private static void fallback(ServerLevel level, ServerPlayer player, Session session, int k) {
		if (k == 0) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "visionary_limitless_player",
					session.length, false, 1F);
		}
		if (k == CLONE_APPEAR) {
			VisionaryCloneEntity clone = cutsceneClone(level, session);
			if (clone != null) {
				clone.reveal();
				clone.clip("visionary_limitless_clone", 150, false);
			}
		}
		if (k == IMPACT_TICK) {
			Vec3 impact = impactPoint(session, null);
			meteor(level, player, impact);
			debris(level, player, session, impact);
			shake(player, session, impact, METEOR_DAMAGE, 10, 2.2F);
			MegaCraterJob.start(level, player, impact, 104, 12, 16, session.start);
		}
	}

	/**
	 * Returns the tick of the first clone event in the cast, so the spawn timing matches the
	 * authored reveal.
	 */
	private static int appearTick(VisionaryTimelines.Cast cast) {
		if (cast != null) {
			for (VisionaryTimelines.Event e : cast.events()) {
				if ("clone".equals(e.type())) {
					return e.tick();
				}
			}
		}
		return CLONE_APPEAR;
	}

	/**
	 * The loop has no break, so the last mega_crater event with a pos decides the local point.
	 */
	private static Vec3 impactPoint(Session session, VisionaryTimelines.Cast cast) {
		Vec3 local = IMPACT_LOCAL;
		if (cast != null) {
			for (VisionaryTimelines.Event e : cast.events()) {
				if ("mega_crater".equals(e.type()) && e.vec("pos") != null) {
					local = e.vec("pos");
				}
			}
		}
		Vec3 at = VisionaryTimelines.toWorld(session.anchor, session.yaw, local);
		// Keep the authored horizontal point but put it on the ground height
		// sampled at activation.
		return Double.isNaN(session.impactY) ? at : new Vec3(at.x, session.impactY, at.z);
	}

	/** Top motion-blocking surface (leaves ignored), or NaN for an empty column. */
	private static double groundY(ServerLevel level, Vec3 at) {
		int x = Mth.floor(at.x);
		int z = Mth.floor(at.z);
		// The chunk is loaded before the heightmap is read, so an unloaded column still gives its
		// real height. x >> 4 floors to chunk coordinates, so x = -1 lands in chunk -1.
		level.getChunk(x >> 4, z >> 4);
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// A top at or below the world's minimum Y means the column has no motion-blocking blocks.
		return top <= level.getMinY() ? Double.NaN : top;
	}

	private static void meteor(ServerLevel level, ServerPlayer player, Vec3 impact) {
		// The box reaches 200 blocks out horizontally but only 96 vertically. The loop then trims
		// it to a 200-block sphere measured from each target's box centre.
		AABB box = new AABB(impact, impact).inflate(METEOR_ZERO, 96, METEOR_ZERO);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> VisionaryCloneEntity.validTarget(e, player))) {
			Vec3 centre = target.getBoundingBox().getCenter();
			double d = centre.distanceTo(impact);
			if (d >= METEOR_ZERO) {
				continue;
			}
			double falloff = d <= METEOR_FULL ? 1
					: 1 - (d - METEOR_FULL) / (METEOR_ZERO - METEOR_FULL);
			float amount = (float) (METEOR_DAMAGE * falloff);
			if (amount <= 0) {
				continue;
			}
			// Clear invulnerability frames so the hit always lands.
			target.invulnerableTime = 0;
			QuincyAbilityDamage.hurt(level, target, player.damageSources().playerAttack(player), amount);
			// Cleared again after the hit, so the frames this hit just set do not absorb later
			// damage in the same tick.
			target.invulnerableTime = 0;
			// Targets killed by the hit skip fire and knockback.
			if (!target.isAlive()) {
				continue;
			}
			if (!target.fireImmune()) {
				target.igniteForTicks(METEOR_FIRE);
			}
			Vec3 out = new Vec3(centre.x - impact.x, 0, centre.z - impact.z);
			// A target almost exactly over the impact gets no horizontal push, only the vertical
			// launch.
			out = out.lengthSqr() < 1.0E-4 ? Vec3.ZERO : out.normalize();
			target.setDeltaMovement(out.x * LAUNCH_H * falloff, LAUNCH_V * falloff, out.z * LAUNCH_H * falloff);
			// This marks the velocity change so it is sent to clients.
			target.hurtMarked = true;
		}
	}

	private static void debris(ServerLevel level, ServerPlayer player, Session session, Vec3 impact) {
		// The seed mixes the start tick with the high UUID bits, so the sample repeats for the
		// same session.
		Random random = new Random(session.start ^ player.getUUID().getMostSignificantBits());
		List<Vec3> points = new ArrayList<>();
		List<Float> ids = new ArrayList<>();
		int i = 0;
		// Both rejected and accepted samples count as tries, so the loop ends after at most 1920
		// samples even if few surface blocks qualify.
		for (int tries = 0; i < DEBRIS_BLOCKS && tries < DEBRIS_BLOCKS * 3; tries++) {
			// The 0.75 exponent pulls samples toward the centre compared with an even spread over
			// the area. A draw of 0.5 gives a radius of about 27.4 of the 46 blocks.
			double r = DEBRIS_RADIUS * Math.pow(random.nextDouble(), 0.75);
			double a = random.nextDouble() * Math.PI * 2;
			BlockPos at = CombatTerrainDestructionService.surface(level,
					BlockPos.containing(impact.x + Math.cos(a) * r, impact.y, impact.z + Math.sin(a) * r), 8, 12);
			if (at == null) {
				continue;
			}
			BlockState state = level.getBlockState(at);
			// Air, fluid-bearing blocks and blocks with block entities are never sent as debris.
			if (state.isAir() || !state.getFluidState().isEmpty() || level.getBlockEntity(at) != null) {
				continue;
			}
			points.add(Vec3.atCenterOf(at).add(0, 0.5, 0));
			ids.add((float) Block.getId(state));
			i++;
			// Points go out in BURST cues of 64, so 640 points make ten cues and the remainder is
			// flushed after the loop.
			if (points.size() == 64) {
				sendBurst(player, session, impact, points, ids);
				points = new ArrayList<>();
				ids = new ArrayList<>();
			}
		}
		if (!points.isEmpty()) {
			sendBurst(player, session, impact, points, ids);
		}
	}

	private static void sendBurst(ServerPlayer player, Session session, Vec3 impact,
			List<Vec3> points, List<Float> ids) {
		BleachNetwork.sendVisionaryCue(player, new VisionaryCuePayload(player.getId(),
				VisionaryCuePayload.Kind.BURST, CUTSCENE_KEY, session.start, impact, session.yaw,
				-1, impact, points, ids));
	}

	private static void shake(ServerPlayer player, Session session, Vec3 at, float radius,
			int ticks, float intensity) {
		BleachNetwork.sendVisionaryCue(player, VisionaryCuePayload.of(player.getId(),
				VisionaryCuePayload.Kind.SHAKE, CUTSCENE_KEY, session.start, at, session.yaw, -1,
				at, radius, ticks, intensity));
	}

	/**
	 * Called on every cutscene tick. The three-tick ability lock is renewed each time, so it
	 * lapses soon after freezing stops. The drain clock is moved to now so Vollstandig never
	 * charges for cutscene time.
	 */
	private static void freeze(ServerLevel level, ServerPlayer player, Session session, long now) {
		player.setNoGravity(true);
		player.setInvulnerable(true);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0;
		CombatControlService.lockAbilities(player, 3);
		player.getPersistentData().putLong(NBT_VOLLSTANDIG_DRAIN, now);
		Vec3 a = session.anchor;
		// The player is teleported only after drifting more than 0.1 block or turning more than 1
		// degree, which avoids sending a teleport every tick.
		if (player.distanceToSqr(a) > 0.01
				|| Math.abs(Mth.wrapDegrees(player.getYRot() - session.yaw)) > 1F) {
			player.teleportTo(level, a.x, a.y, a.z, Set.of(), session.yaw,
					player.getXRot(), false);
			player.setDeltaMovement(Vec3.ZERO);
		}
		player.hurtMarked = true;
	}

	private static void unfreeze(ServerPlayer player, Session session) {
		if (player == null) {
			return;
		}
		player.setNoGravity(false);
		// Gravity is switched back on unconditionally, but invulnerability returns to the snapshot
		// taken at activation.
		player.setInvulnerable(session.wasInvulnerable);
		CombatControlService.clearAbilityLock(player);
	}

	/**
	 * The order is: stop cue, release the player, silence sounds, start the drain clock now, then
	 * hand the cutscene clone to combat or summon a replacement if it died or was never spawned.
	 */
	private static void finish(ServerLevel level, ServerPlayer player, Session session, long now) {
		session.cutscene = false;
		BleachNetwork.sendVisionaryCutsceneCue(player, VisionaryCuePayload.of(player.getId(),
				VisionaryCuePayload.Kind.CUTSCENE_STOP, CUTSCENE_KEY, session.start, session.anchor,
				session.yaw, -1, session.anchor));
		unfreeze(player, session);
		stopSounds(level, session);
		player.getPersistentData().putLong(NBT_VOLLSTANDIG_DRAIN, now);
		VisionaryCloneEntity clone = cutsceneClone(level, session);
		if (clone != null && clone.isAlive()) {
			clone.enterCombat(now);
		} else {
			summonCombat(player);
		}
	}

	private static void summonCombat(ServerPlayer player) {
		// The clone spawns at the same local offset the cutscene track falls back to, relative to
		// the player's current position and yaw.
		Vec3 at = VisionaryTimelines.toWorld(player.position(), player.getYRot(), new Vec3(1.4, 0, 0.1));
		VisionaryCloneEntity clone = VisionaryCloneEntity.spawnCombat(player, at);
		BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
		if (data != null) {
			// An empty string records a failed spawn, the same value clearFlags writes.
			data.VisionaryCloneUUID = clone == null ? "" : clone.getUUID().toString();
			data.syncPlayerVariables(player);
		}
	}

	private static void abort(ServerPlayer player, Session session) {
		// The two-argument remove drops the entry only if it still maps to this session, so a
		// newer session for the same player survives.
		SESSIONS.remove(session.player, session);
		end(player, session);
		if (player != null) {
			BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
			// Vollstandig is shut down only when one of the flags is still set, so an already
			// cleared player is not deactivated twice.
			if (data != null && (data.Vollstandig || data.VisionaryLimitlessActive)) {
				VollstandigTransformationServer.deactivate(player);
			}
			clearFlags(player);
		}
	}

	private static void end(ServerPlayer player, Session session) {
		if (session == null) {
			return;
		}
		// Cutscene-only cleanup: the stop cue, an empty animation clip of length 0, and releasing
		// the freeze. A combat-phase session skips all of these.
		if (player != null && session.cutscene) {
			session.cutscene = false;
			BleachNetwork.sendVisionaryCutsceneCue(player, VisionaryCuePayload.of(player.getId(),
					VisionaryCuePayload.Kind.CUTSCENE_STOP, CUTSCENE_KEY, session.start, session.anchor,
					session.yaw, -1, session.anchor));
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1F);
			unfreeze(player, session);
		}
		if (player != null && player.level() instanceof ServerLevel level) {
			stopSounds(level, session);
		}
		// Clones are discarded in every case, even with a null player, using the UUID kept in the
		// session.
		VisionaryCloneEntity.discardAll(session.player);
	}

	private static void clearFlags(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
		if (data == null) {
			return;
		}
		// A sync is sent only when a flag or clone UUID actually changes.
		if (data.VisionaryLimitlessActive || (data.VisionaryCloneUUID != null && !data.VisionaryCloneUUID.isEmpty())) {
			data.VisionaryLimitlessActive = false;
			data.VisionaryCloneUUID = "";
			data.syncPlayerVariables(player);
		}
	}

	private static void stopSounds(ServerLevel level, Session session) {
		stopSounds(level, session.anchor, session.started);
	}

	/**
	 * Sends a stop packet to nearby players for every sound this session started.
	 */
	private static void stopSounds(ServerLevel level, Vec3 anchor, List<SoundEvent> started) {
		if (started.isEmpty()) {
			return;
		}
		// Only players within this distance of the anchor receive the stop packets.
		final double range = 256;
		// Each recorded sound sends one stop packet per player within 256 blocks of the anchor, a
		// squared distance of 65536. Clearing the list makes later calls send nothing.
		for (SoundEvent sound : started) {
			ClientboundStopSoundPacket stop = new ClientboundStopSoundPacket(
					sound.location(), SoundSource.PLAYERS);
			for (ServerPlayer near : level.players()) {
				if (near.distanceToSqr(anchor) <= range * range) {
					near.connection.send(stop);
				}
			}
		}
		started.clear();
	}

	/**
	 * NPC casts keyed by entity UUID. In this class they leave the map only through npcClear or
	 * when tickNpcs can no longer resolve a live NPC in the session's level.
	 */
	private static final Map<UUID, NpcSession> NPC_SESSIONS = new ConcurrentHashMap<>();

	/**
	 * State of one NPC Limitless cast; anchor, yaw and impact point are fixed
	 * when the cast starts.
	 */
	private static final class NpcSession {
		final UUID npc;
		/**
		 * The level is kept directly because NPCs are resolved through GintoServer.caster against
		 * this level each tick.
		 */
		final ServerLevel level;
		final Vec3 anchor;
		final float yaw;
		final long start;
		final int length;
		/**
		 * Grounded once in startNpc. Every later impact, sound, crater and telegraph uses it
		 * unchanged.
		 */
		final Vec3 impact;
		final boolean wasInvulnerable;
		final boolean wasNoGravity;
		/**
		 * The set removes duplicates, so each listed viewer receives the direct start cue at most
		 * once, and sendNpcStop knows whom to tell.
		 */
		final Set<UUID> viewers = new HashSet<>();
		final List<SoundEvent> started = new ArrayList<>();
		int lastTick = -1;
		boolean cutscene = true;
		UUID cutsceneClone;
		VisionaryCuePayload startCue;
		/**
		 * Handle returned by GroundTelegraph.show. Zero means no telegraph has been shown, so
		 * endNpc skips the cancel.
		 */
		long tell;

		NpcSession(LivingEntity npc, ServerLevel level, Vec3 anchor, float yaw, long start,
				int length, Vec3 impact) {
			this.npc = npc.getUUID();
			this.level = level;
			this.anchor = anchor;
			this.yaw = yaw;
			this.start = start;
			this.length = length;
			this.impact = impact;
			this.wasInvulnerable = npc.isInvulnerable();
			this.wasNoGravity = npc.isNoGravity();
		}
	}

	/**
	 * Returns false for non-casters or an NPC already casting. The NPC must be in a ServerLevel,
	 * since its level is cast to one unchecked.
	 */
	public static boolean startNpc(LivingEntity npc, List<ServerPlayer> viewers) {
		if (!GintoServer.npcCaster(npc) || NPC_SESSIONS.containsKey(npc.getUUID())) {
			return false;
		}
		ServerLevel level = (ServerLevel) npc.level();
		long now = level.getGameTime();
		VisionaryTimelines.Cast cast = VisionaryTimelines.get(VisionaryLimitlessServer.CUTSCENE_KEY);
		// Aim at the current target only if it is a valid one.
		LivingEntity target = npc instanceof Mob mob ? mob.getTarget() : null;
		if (target != null && !VisionaryCloneEntity.validTarget(target, npc)) {
			target = null;
		}
		Vec3 feet = npc.position();
		// The meteor point and yaw come from the NPC's feet toward the aim, so the NPC is turned
		// to face its target for the whole cutscene.
		Vec3 aim = VisionaryNpcMath.meteorPoint(feet, target == null ? null : target.position(),
				npc.getYRot());
		float yaw = VisionaryNpcMath.yawTo(feet, aim, npc.getYRot());
		Vec3 impact = npcImpactGround(level, aim);
		// Cancel any other Visionary cast the NPC has running.
		VisionaryReworkServer.cancel(npc);
		NpcSession session = new NpcSession(npc, level, feet, yaw, now,
				cast == null ? CUTSCENE_LENGTH : cast.length(), impact);
		VisionaryCloneEntity clone = VisionaryCloneEntity.spawnCutscene(npc, feet, yaw,
				now + appearTick(cast), now + appearTick(cast) + 12);
		// Unlike players, no persisted clone UUID is written. A failed spawn leaves cutsceneClone
		// null and finishNpc spawns a combat clone.
		if (clone != null)
			session.cutsceneClone = clone.getUUID();
		NPC_SESSIONS.put(npc.getUUID(), session);
		// The NPC is pinned before any cue goes out, so clients see it at the anchor from the
		// first frame.
		pinNpc(npc, session);
		float cloneId = clone == null ? -1F : (float) clone.getId();
		session.startCue = VisionaryCuePayload.of(npc.getId(), VisionaryCuePayload.Kind.CUTSCENE_START,
				VisionaryLimitlessServer.CUTSCENE_KEY, now, feet, yaw, -1, impact, cloneId);
		// Players tracking the NPC get the start cue.
		BleachNetwork.sendVisionaryCutsceneCue(npc, session.startCue);
		// The listed viewers also get it directly, with the hand-back delay.
		VisionaryCuePayload watch = VisionaryCuePayload.of(npc.getId(),
				VisionaryCuePayload.Kind.CUTSCENE_START, VisionaryLimitlessServer.CUTSCENE_KEY,
				now, feet, yaw, -1, impact, cloneId, 1F, (float) NPC_VIEWER_HAND_BACK);
		// Viewers in another level, dead or repeated are skipped.
		if (viewers != null)
			for (ServerPlayer viewer : viewers)
				if (viewer != null && viewer.level() == level && viewer.isAlive()
						&& session.viewers.add(viewer.getUUID()))
					PacketDistributor.sendToPlayer(viewer, watch);
		advanceNpc(level, npc, session, now);
		return true;
	}

	public static boolean npcReleasing(LivingEntity npc) {
		// Players never count as NPC casters here, even if an entry exists for their UUID.
		NpcSession session = npc == null || npc instanceof ServerPlayer ? null
				: NPC_SESSIONS.get(npc.getUUID());
		return session != null && session.cutscene;
	}

	public static void npcClear(LivingEntity npc) {
		if (npc == null || npc instanceof ServerPlayer)
			return;
		// Ending runs before the clone discard, so the stop cue and unpin reach a still-existing
		// NPC.
		NpcSession session = NPC_SESSIONS.remove(npc.getUUID());
		if (session != null)
			endNpc(npc, session);
		VisionaryCloneEntity.discardAll(npc.getUUID());
		// Drop the Vollstandig letter a finished cast set.
		if ("V".equals(NpcSchriftState.letter(npc)))
			NpcSchriftState.setVollstandig(npc, "");
	}

	/**
	 * Lost NPCs are dropped and cleaned up. Live ones advance and are re-pinned during the
	 * cutscene, or have fall distance reset during the grace window. The NPC combat phase has no
	 * meter check here.
	 */
	private static void tickNpcs(MinecraftServer server) {
		for (NpcSession session : List.copyOf(NPC_SESSIONS.values())) {
			LivingEntity npc = GintoServer.caster(server, session.level, session.npc);
			if (npc == null || npc instanceof ServerPlayer || !npc.isAlive()
					|| npc.isRemoved() || npc.level() != session.level) {
				// Conditional remove, as in abort, so a replacement session stays. endNpc accepts
				// a null NPC.
				NPC_SESSIONS.remove(session.npc, session);
				endNpc(npc, session);
				VisionaryCloneEntity.discardAll(session.npc);
				// The Vollstandig letter is dropped only when the NPC still resolves, since the
				// state lives on the entity.
				if (npc != null && "V".equals(NpcSchriftState.letter(npc)))
					NpcSchriftState.setVollstandig(npc, "");
				continue;
			}
			long now = session.level.getGameTime();
			if (session.cutscene) {
				advanceNpc(session.level, npc, session, now);
				// Skipped when advanceNpc just finished the cutscene, so finishNpc's unpin is not
				// undone.
				if (session.cutscene)
					pinNpc(npc, session);
			} else if (now - session.start < session.length + POST_CUTSCENE_FALL_GRACE) {
				npc.resetFallDistance();
			}
		}
	}

	private static void advanceNpc(ServerLevel level, LivingEntity npc, NpcSession session, long now) {
		VisionaryTimelines.Cast cast = VisionaryTimelines.get(VisionaryLimitlessServer.CUTSCENE_KEY);
		int t = (int) Math.min(session.length, now - session.start);
		int impactTick = impactTick(cast);
		// Besides the timeline events, a ground telegraph appears at tick min(100, impact - 1) and
		// lasts until the impact, and a late shake fires twelve ticks after it. With an impact at
		// 172 the telegraph shows at 100 for 72 ticks; with an impact at 50 it shows at 49 for 1
		// tick.
		for (int k = session.lastTick + 1; k <= t; k++) {
			session.lastTick = k;
			if (k == Math.min(100, impactTick - 1))
				session.tell = GroundTelegraph.show(level, npc, TelegraphShape.circle(session.impact,
						12.0), Math.max(1, impactTick - k), 0);
			if (cast != null)
				for (VisionaryTimelines.Event event : cast.at(k))
					fireNpc(level, npc, session, event);
			else
				fallbackNpc(level, npc, session, k);
			// One late shake after the impact.
			if (k == impactTick + 12)
				npcShake(npc, session, session.impact, 96F, 22, 1F);
		}
		VisionaryCloneEntity clone = cutsceneClone(level, session.cutsceneClone);
		if (clone != null) {
			Vec3 local = cast == null ? null : cast.track("clone", t);
			if (local == null && t >= CLONE_APPEAR)
				local = new Vec3(1.4, 0, 0.1);
			clone.holdAt(local == null ? session.anchor
					: VisionaryTimelines.toWorld(session.anchor, session.yaw, local), session.yaw);
		}
		if (t >= session.length)
			finishNpc(level, npc, session, now);
	}

	private static void fireNpc(ServerLevel level, LivingEntity npc, NpcSession session,
			VisionaryTimelines.Event event) {
		// Same event handling as fire, except the impact effects use the fixed session.impact and
		// smaller NPC-sized values.
		int left = Math.max(1, session.length - event.tick());
		switch (event.type()) {
			case "clip" -> {
				String who = event.str("who", "caster");
				String clip = event.str("clip", "");
				if (clip.isEmpty())
					return;
				if ("caster".equals(who))
					BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
							npc, clip, left, false, 1F);
				else if (who.startsWith("clone")) {
					VisionaryCloneEntity clone = cutsceneClone(level, session.cutsceneClone);
					if (clone != null)
						clone.clip(clip,
								Math.min(left, 150), false);
				}
			}
			case "sound" -> {
				SoundEvent sound = sound(event.str("key", ""));
				if (sound == null)
					return;
				Vec3 at = event.has("pos") ? VisionaryTimelines.toWorld(
						session.anchor, session.yaw, event.vec("pos")) : session.anchor;
				// As for players, the heavy impact sound is forced onto the impact point.
				if ("meteor_impact_heavy".equals(event.str("key", "")))
					at = session.impact;
				level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS,
						(float) event.num("volume", 1) * SOUND_RANGE_SCALE, (float) event.num("pitch", 1));
				session.started.add(sound);
			}
			case "clone" -> {
				VisionaryCloneEntity clone = cutsceneClone(level, session.cutsceneClone);
				if (clone != null)
					clone.reveal();
			}
			case "shake" -> npcShake(npc, session, session.anchor,
					(float) event.num("radius", 20), (int) event.num("ticks", 5),
					(float) event.num("intensity", 0.5));
			case "damage" -> npcImpact(level, npc, session);
			case "mega_crater" -> npcCrater(level, npc, session);
		}
	}

	/**
	 * Fallback for NPCs with no cast, on the same ticks as the player fallback, using the NPC
	 * impact and crater.
	 */
	private static void fallbackNpc(ServerLevel level, LivingEntity npc, NpcSession session, int k) {
		if (k == 0)
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(npc, "visionary_limitless_player",
					session.length, false, 1F);
		if (k == CLONE_APPEAR) {
			VisionaryCloneEntity clone = cutsceneClone(level, session.cutsceneClone);
			if (clone != null) {
				clone.reveal();
				clone.clip("visionary_limitless_clone", 150, false);
			}
		}
		if (k == IMPACT_TICK) {
			npcImpact(level, npc, session);
			npcCrater(level, npc, session);
		}
	}

	/**
	 * Returns the tick of the first damage event, which sets both the telegraph timing and the
	 * late shake.
	 */
	private static int impactTick(VisionaryTimelines.Cast cast) {
		if (cast != null)
			for (VisionaryTimelines.Event e : cast.events())
				if ("damage".equals(e.type()))
					return e.tick();
		return IMPACT_TICK;
	}

	/**
	 * Uses the heightmap top unless the column is empty or the top is more than 12 blocks above
	 * the aim, as under an overhang. In that case GintoServer.groundAt searches from aim.y + 2
	 * with a range of 24. If that finds nothing, it falls back to the top, or to aim.y when there
	 * is none. For example, aim.y 64 and top 90 triggers the search, and a failed search yields
	 * 90.
	 */
	private static Vec3 npcImpactGround(ServerLevel level, Vec3 aim) {
		double top = groundY(level, aim);
		double y = top;
		if (Double.isNaN(top) || top > aim.y + 12)
			y = Double.isNaN(y = GintoServer.groundAt(level, aim.x, aim.z, aim.y + 2,
					24.0)) ? Double.isNaN(top) ? aim.y : top : y;
		return new Vec3(aim.x, y, aim.z);
	}

	private static void npcImpact(ServerLevel level, LivingEntity npc, NpcSession session) {
		Vec3 impact = session.impact;
		double reach = 30.0;
		// The box reaches 32 blocks each way. The falloff from VisionaryNpcMath, applied to the
		// distance to each target's box, decides who is actually hurt.
		AABB box = new AABB(impact, impact).inflate(reach + 2, 32, reach + 2);
		// Damage is attributed through the NPC's Quincy attack source.
		DamageSource source = NpcQuincySupport.attackSource(npc);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> VisionaryCloneEntity.validTarget(e, npc))) {
			double falloff = VisionaryNpcMath.falloff(VisionaryReworkServer.boxDistance(impact, target));
			// At most 50 damage. With a falloff of 0.5, the target takes 25 damage, burns for 50
			// ticks and is pushed out at 0.45 and up at 0.4.
			float amount = (float) (50.0 * falloff);
			if (amount <= 0)
				continue;
			target.invulnerableTime = 0;
			QuincyAbilityDamage.hurt(level, target, source, amount);
			target.invulnerableTime = 0;
			if (!target.isAlive())
				continue;
			int fire = (int) Math.round(100.0 * falloff);
			if (fire > 0 && !target.fireImmune())
				target.igniteForTicks(fire);
			Vec3 centre = target.getBoundingBox().getCenter();
			Vec3 out = new Vec3(centre.x - impact.x, 0, centre.z - impact.z);
			out = out.lengthSqr() < 1.0E-4 ? Vec3.ZERO : out.normalize();
			target.setDeltaMovement(out.x * 0.9 * falloff,
					0.8 * falloff, out.z * 0.9 * falloff);
			target.hurtMarked = true;
		}
		// Debris and the shake follow the entity hits on the same tick.
		npcDebris(level, npc, session);
		npcShake(npc, session, impact, 96F, 10, 1.6F);
	}

	private static void npcCrater(ServerLevel level, LivingEntity npc, NpcSession session) {
		// The NPC crater is much smaller than the player's fallback crater: radius 18, depth 5,
		// rim 3.
		MegaCraterJob.start(level, npc, session.impact, 18.0,
				5, 3, session.start ^ session.npc.getLeastSignificantBits());
	}

	private static void npcDebris(ServerLevel level, LivingEntity npc, NpcSession session) {
		Vec3 impact = session.impact;
		// The same sampling as the player debris, scaled down: up to 160 points from 480 tries
		// within 16 blocks. This gives at most three BURST cues of 64, 64 and 32.
		Random random = new Random(session.start ^ session.npc.getMostSignificantBits());
		List<Vec3> points = new ArrayList<>();
		List<Float> ids = new ArrayList<>();
		int i = 0;
		for (int tries = 0; i < 160
				&& tries < 480; tries++) {
			double r = 16.0 * Math.pow(random.nextDouble(), 0.75);
			double a = random.nextDouble() * Math.PI * 2;
			BlockPos at = CombatTerrainDestructionService.surface(level,
					BlockPos.containing(impact.x + Math.cos(a) * r,
					impact.y, impact.z + Math.sin(a) * r), 8, 12);
			if (at == null)
				continue;
			BlockState state = level.getBlockState(at);
			if (state.isAir() || !state.getFluidState().isEmpty()
					|| level.getBlockEntity(at) != null)
				continue;
			points.add(Vec3.atCenterOf(at).add(0, 0.5, 0));
			ids.add((float) Block.getId(state));
			i++;
			if (points.size() == 64) {
				BleachNetwork.sendVisionaryCue(npc, new VisionaryCuePayload(npc.getId(),
						VisionaryCuePayload.Kind.BURST, CUTSCENE_KEY, session.start,
						impact, session.yaw, -1, impact, points, ids));
				points = new ArrayList<>();
				ids = new ArrayList<>();
			}
		}
		if (!points.isEmpty())
			BleachNetwork.sendVisionaryCue(npc, new VisionaryCuePayload(npc.getId(),
					VisionaryCuePayload.Kind.BURST, CUTSCENE_KEY, session.start, impact,
					session.yaw, -1, impact, points, ids));
	}

	private static void npcShake(LivingEntity npc, NpcSession session, Vec3 at, float radius,
			int ticks, float intensity) {
		BleachNetwork.sendVisionaryCue(npc, VisionaryCuePayload.of(npc.getId(),
				VisionaryCuePayload.Kind.SHAKE, CUTSCENE_KEY, session.start, at, session.yaw,
				-1, at, radius, ticks, intensity));
	}

	/**
	 * Unlike freeze, this also stops mob navigation and sets yaw, head and body rotation every
	 * tick, because this teleport takes no rotation.
	 */
	private static void pinNpc(LivingEntity npc, NpcSession session) {
		npc.setNoGravity(true);
		npc.setInvulnerable(true);
		npc.setDeltaMovement(Vec3.ZERO);
		npc.resetFallDistance();
		CombatControlService.lockAbilities(npc, 3);
		if (npc instanceof Mob mob)
			mob.getNavigation().stop();
		Vec3 a = session.anchor;
		if (npc.distanceToSqr(a) > 0.01)
			npc.teleportTo(a.x, a.y, a.z);
		npc.setYRot(session.yaw);
		npc.setYHeadRot(session.yaw);
		npc.setYBodyRot(session.yaw);
		npc.hurtMarked = true;
	}

	private static void unpinNpc(LivingEntity npc, NpcSession session) {
		if (npc == null)
			return;
		// Both gravity and invulnerability return to the values captured at cast start.
		npc.setNoGravity(session.wasNoGravity);
		npc.setInvulnerable(session.wasInvulnerable);
		CombatControlService.clearAbilityLock(npc);
	}

	private static void finishNpc(ServerLevel level, LivingEntity npc, NpcSession session, long now) {
		session.cutscene = false;
		sendNpcStop(npc, session);
		unpinNpc(npc, session);
		stopSounds(level, session.anchor, session.started);
		VisionaryCloneEntity clone = cutsceneClone(level, session.cutsceneClone);
		if (clone != null && clone.isAlive())
			clone.enterCombat(now);
		else
			VisionaryCloneEntity.spawnCombat(npc, VisionaryTimelines.toWorld(npc.position(),
					npc.getYRot(), new Vec3(1.4, 0, 0.1)));
		// The NPC stays in Vollstandig once the cutscene ends.
		NpcSchriftState.setVollstandig(npc, "V");
	}

	/**
	 * The NPC may be null. Cues, animation reset and unpinning then go nowhere, but the telegraph
	 * cancel and sound stop still run. The telegraph is cancelled only while the cutscene is
	 * running.
	 */
	private static void endNpc(LivingEntity npc, NpcSession session) {
		if (session.cutscene) {
			session.cutscene = false;
			if (npc != null) {
				sendNpcStop(npc, session);
				BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(npc, "", 0, false, 1F);
				unpinNpc(npc, session);
			}
			if (session.tell != 0L)
				GroundTelegraph.cancel(session.level, npc, session.tell);
		}
		stopSounds(session.level, session.anchor, session.started);
	}

	/**
	 * The stop cue goes to trackers and, directly, to each listed viewer still in the session's
	 * level. A viewer who also tracks the NPC receives it twice.
	 */
	private static void sendNpcStop(LivingEntity npc, NpcSession session) {
		VisionaryCuePayload stop = VisionaryCuePayload.of(npc.getId(), VisionaryCuePayload.Kind.CUTSCENE_STOP,
				VisionaryLimitlessServer.CUTSCENE_KEY, session.start, session.anchor, session.yaw, -1, session.anchor);
		BleachNetwork.sendVisionaryCutsceneCue(npc, stop);
		for (UUID id : session.viewers) {
			ServerPlayer viewer = session.level.getServer().getPlayerList().getPlayer(id);
			if (viewer != null && viewer.level() == session.level)
				PacketDistributor.sendToPlayer(viewer, stop);
		}
	}

	private static VisionaryCloneEntity cutsceneClone(ServerLevel level, UUID id) {
		// Returns null when the UUID is unset, the entity is gone or of another type, or it is
		// marked removed.
		return id != null && level.getEntity(id) instanceof VisionaryCloneEntity clone && !clone.isRemoved()
				? clone
				: null;
	}

	private static VisionaryCloneEntity cutsceneClone(ServerLevel level, Session session) {
		return session.cutsceneClone != null
				&& level.getEntity(session.cutsceneClone) instanceof VisionaryCloneEntity clone
				&& !clone.isRemoved() ? clone : null;
	}

	/**
	 * Unknown keys and unbound sound holders give null, and the sound event is then skipped.
	 */
	private static SoundEvent sound(String key) {
		Holder<SoundEvent> holder = switch (key) {
			case "meteor" -> BleachSounds.VISIONARY_METEOR;
			case "meteor_ambience" -> BleachSounds.VISIONARY_METEOR_AMBIENCE;
			case "meteor_impact" -> BleachSounds.VISIONARY_METEOR_IMPACT;
			case "meteor_impact_heavy" -> BleachSounds.VISIONARY_METEOR_IMPACT_HEAVY;
			case "bomb_clone" -> BleachSounds.VISIONARY_BOMB_CLONE;
			default -> null;
		};
		return holder != null && holder.isBound() ? holder.value() : null;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Removed here first, so abort's conditional remove finds nothing. Without a session,
			// leftover clones are still discarded.
			Session session = SESSIONS.remove(player.getUUID());
			if (session != null) {
				abort(player, session);
			} else {
				VisionaryCloneEntity.discardAll(player.getUUID());
			}
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Session session = SESSIONS.remove(player.getUUID());
			if (session != null) {
				abort(player, session);
			}
		}
	}

	/**
	 * Only player deaths are handled here. A dead NPC is caught by the isAlive check in tickNpcs.
	 */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Session session = SESSIONS.remove(player.getUUID());
			if (session != null) {
				abort(player, session);
			}
		}
	}

	@SubscribeEvent
	public static void onStartTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking event) {
		// A player who starts tracking a caster mid-cutscene receives the start
		// cue so the sequence can be joined late.
		if (event.getEntity() instanceof ServerPlayer observer
				&& event.getTarget() instanceof LivingEntity npc && !(npc instanceof ServerPlayer)) {
			// Observers of a non-player caster are served from NPC_SESSIONS and return early, so
			// the player branch below never sees an NPC.
			NpcSession session = NPC_SESSIONS.get(npc.getUUID());
			// LateTrackingClock checks that the cutscene is still running for the start and length
			// given, so no stale start cue is sent.
			if (session != null && session.cutscene && session.startCue != null
					&& LateTrackingClock.running(session.start, npc.level().getGameTime(), session.length))
				PacketDistributor.sendToPlayer(observer, session.startCue);
			return;
		}
		// The player branch needs both the observer and the target to be server players.
		if (!(event.getEntity() instanceof ServerPlayer observer)
				|| !(event.getTarget() instanceof ServerPlayer caster)) {
			return;
		}
		Session session = SESSIONS.get(caster.getUUID());
		if (session != null && session.cutscene && session.startCue != null
				&& LateTrackingClock.running(session.start, caster.level().getGameTime(), session.length)) {
			PacketDistributor.sendToPlayer(observer, session.startCue);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Sessions are dropped without running end, so no stop cues, unfreeze or clone discard
		// happen at shutdown.
		SESSIONS.clear();
		NPC_SESSIONS.clear();
	}

	private static void actionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty()) {
			// The true flag shows the message in the action bar instead of chat.
			player.sendSystemMessage(Component.literal(message), true);
		}
	}
}
