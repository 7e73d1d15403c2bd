/*
 * Runs the client-side effects of Zangetsu move clips, timed against each clip's start tick.
 * play() loads the tick timing from a JSON resource once, builds a per-clip event plan, and keeps
 * one running move per player. Each render-state extraction, extract() fires the events whose time
 * has passed, drops moves whose caster is gone or whose animation was replaced, and draws the
 * queued blasts. camera() locks the first-person view onto the target during the blitz and applies
 * shake, and bodyPitch() leans the caster during the barrage aim window. All state is static and
 * is wiped when the level changes or the player logs out; register() must run first so the
 * listeners are hooked.
 */
package net.mcreator.bleachcraft.client.vfx.zangetsu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.explode.ExplodeModels;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.vfx.ParrySparksClient;
import net.mcreator.bleachcraft.client.vfx.zangetsu.redux.ZangetsuReduxClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client-side effects of the Zangetsu moves: screen shake hits, parry sparks, impact
 * blast bursts and afterimage trails, timed against the replayed animation clips.
 */
public final class ZangetsuMoveFx {
	/**
	 * Read once by load(); if the resource is absent, TIMING stays empty and plan() falls back to
	 * its built-in tick lists.
	 */
	private static final String MOVES = "/assets/bleachcraft/zangetsu_moves.json";

	public static final String GETSUGA = "zangetsu_getsuga";
	public static final String KUROI = "zangetsu_kuroi_getsuga";
	public static final String DASH = "zangetsu_dash";
	public static final String GUARD = "zangetsu_guard";
	public static final String GUARD_RELEASE = "zangetsu_guard_release";
	public static final String COUNTER = "zangetsu_counter";
	public static final String BARRAGE = "zangetsu_barrage";
	public static final String BLITZ = "zangetsu_blitz";
	public static final String BLAST = "zangetsu_getsuga_blast";
	public static final String POINTBLANK = "zangetsu_pointblank";

	/**
	 * Only these clips are accepted by handles(), and load() reads timing only for these keys.
	 */
	private static final List<String> CLIPS = List.of(GETSUGA, KUROI, DASH, GUARD, GUARD_RELEASE, COUNTER,
			BARRAGE, BLITZ, BLAST, POINTBLANK);
	private enum Kind {
		SHAKE, PARRY, IMPACT, AFTERIMAGE
	}

	/**
	 * at is in seconds from the clip start; for SHAKE a is amplitude and b is length in seconds,
	 * for AFTERIMAGE a is the afterimage life, and PARRY and IMPACT ignore both.
	 */
	private record Event(double at, Kind kind, float a, float b) {
	}

	/**
	 * All values are in ticks; aimFrom and aimTo are 0 when the clip has no aim object, which
	 * bodyPitch treats as no window.
	 */
	private record Timing(int duration, int[] hits, int[] blinks, int aimFrom, int aimTo) {
	}

	/**
	 * next is the index of the first not-yet-fired event, so each event fires at most once no
	 * matter how many frames pass while it is due.
	 */
	private static final class Move {
		final UUID player;
		final int entityId;
		final String clip;
		final long start;
		final int duration;
		final List<Event> events;
		int next;

		Move(UUID player, int entityId, String clip, long start, int duration, List<Event> events) {
			this.player = player;
			this.entityId = entityId;
			this.clip = clip;
			this.start = start;
			this.duration = duration;
			this.events = events;
		}
	}

	/**
	 * startTick is the event's due time, not the moment it fired, so a blast fired late is still
	 * drawn at the phase it should have reached.
	 */
	private record Blast(Vec3 at, double startTick, int palette) {
	}

	private static final float BLAST_SPHERE = 1.1F;
	public static final float AIM_MIDDLE = 0.9F;
	/**
	 * Measured in ticks, since bodyPitch divides tick offsets by it; LOCK_EASE below is in seconds
	 * instead.
	 */
	private static final double AIM_EASE = 2.4;
	private static final double LOCK_EASE = 0.12;
	/**
	 * Compared squared in drawBlasts, so blasts beyond 128 blocks from the camera are skipped but
	 * kept alive.
	 */
	private static final double RENDER_DISTANCE = 128.0;
	private static final Map<String, Timing> TIMING = new HashMap<>();
	private static final Map<String, List<Event>> PLAN = new HashMap<>();
	/**
	 * Keyed by player UUID, so a new move for the same player replaces the old one rather than
	 * running beside it.
	 */
	private static final Map<UUID, Move> MOVES_BY_PLAYER = new HashMap<>();
	/**
	 * Capped at 16 by fire(), which drops the oldest first.
	 */
	private static final List<Blast> BLASTS = new ArrayList<>();
	/**
	 * loaded and prebaked are never reset by clear(), so the JSON read and the blast prebake
	 * happen once per game session.
	 */
	private static boolean registered, loaded, prebaked;
	private static ClientLevel activeLevel;

	private ZangetsuMoveFx() {
	}

	public static void register() {
		// Guards against adding the listeners twice, which would fire every effect twice.
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(ZangetsuMoveFx::extract);
		NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> ZangetsuAfterimages.submit(event));
		NeoForge.EVENT_BUS.addListener(ZangetsuMoveFx::camera);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
	}

	public static boolean handles(String clip) {
		return clip != null && CLIPS.contains(clip);
	}

	/** Starts the effects of a Zangetsu move clip for a player at the given start tick. */
	public static void play(UUID playerId, String clip, long startGameTime) {
		if (playerId == null || !handles(clip))
			return;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		ensureLevel(level);
		load();
		Move was = MOVES_BY_PLAYER.get(playerId);
		// A repeated request for the same clip and start tick must not restart the events already
		// fired.
		if (was != null && was.clip.equals(clip) && was.start == startGameTime)
			return; // this exact move is already playing
		Player caster = drawnPlayer(level, playerId);
		long now = level.getGameTime();
		// The old move is removed even when the caster cannot be found, so a stale move never
		// lingers.
		if (was != null) {
			MOVES_BY_PLAYER.remove(playerId);
			// Superseded mid-move: stop the old move's visuals.
			if (now - was.start < was.duration - 1 && caster != null)
				ZangetsuReduxClient.stop(caster);
		}
		if (caster == null)
			return;
		Timing timing = TIMING.get(clip);
		// Clips without JSON timing default to 40 ticks, i.e. two seconds.
		int duration = timing != null ? timing.duration() : 40;
		// For example, start 100, now 145, duration 40: age 45 is at least 40, so nothing starts.
		if (((now - startGameTime) >= duration))
			return; // already over
		ZangetsuReduxClient.start(caster, clip, startGameTime);
		MOVES_BY_PLAYER.put(playerId, new Move(playerId, caster.getId(), clip, startGameTime, duration,
				PLAN.getOrDefault(clip, List.of())));
		// At most one prebake per play, and only when the plan holds an afterimage; duration is
		// passed in seconds (ticks / 20).
		for (Event e : PLAN.getOrDefault(clip, List.of()))
			if (e.kind() == Kind.AFTERIMAGE) {
				ZangetsuAfterimages.prebake(female(caster), clip, duration / 20.0);
				break;
			}
		if (!prebaked) {
			prebaked = true;
			ExplodeParticleBridge.prebake(ExplodeModels.BLAST, "explode_blast", 0.6);
		}
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		if (!(event.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level)
			return;
		ensureLevel(level);
		// Nothing to advance or draw; this skips the partial-tick work on idle frames.
		if (MOVES_BY_PLAYER.isEmpty() && BLASTS.isEmpty())
			return;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = level.getGameTime() + partial;
		Iterator<Move> it = MOVES_BY_PLAYER.values().iterator();
		while (it.hasNext()) {
			Move move = it.next();
			Player caster = drawnPlayer(level, move.player);
			// Age in ticks including the partial tick, e.g. start 1000 at game time 1009 with
			// partial 0.4 gives 9.4.
			double age = now - move.start;
			if (caster == null) {
				it.remove();
				continue;
			}
			if (!current(level, move, caster)) {
				// Replaced by another animation mid-move: stop its visuals.
				if (age < move.duration - 1)
					ZangetsuReduxClient.stop(caster);
				it.remove();
				continue;
			}
			// PLAN lists are sorted by time, so the first event not yet due ends the scan; due is
			// start + at * 20, e.g. at 0.47 on start 1000 gives 1009.4.
			while (move.next < move.events.size()) {
				Event e = move.events.get(move.next);
				double due = move.start + e.at() * 20.0;
				if (now < due)
					break;
				move.next++;
				fire(level, move, caster, e, due, now, partial);
			}
			// The extra tick after the duration keeps the move around long enough for current()
			// and camera() near the end.
			if (age > move.duration + 1 && move.next >= move.events.size())
				it.remove();
		}
		// Blasts are drawn even after every move has ended, since a blast can outlive its move.
		drawBlasts(now, event.getCamera().position());
	}

	/**
	 * The move stays current while either the melee action or the authored animation still shows
	 * this clip with the same start; otherwise it counts as current only in its last tick, so a
	 * move finishing on time is not treated as cut short.
	 */
	private static boolean current(ClientLevel level, Move move, Player caster) {
		MeleeCombatClient.Action action = MeleeCombatClient.action(move.player);
		if (action != null && action.name().equals(move.clip) && action.startGameTime() == move.start)
			return true;
		var authored = VisionaryAnimationClient.getActiveState(caster.getId(), level.getGameTime());
		if (authored != null && authored.animationName.equals(move.clip) && authored.startGameTime == move.start)
			return true;
		return level.getGameTime() - move.start >= move.duration - 1;
	}

	private static void fire(ClientLevel level, Move move, Player caster, Event e, double due, double now,
			float partial) {
		// Lateness in seconds between the scheduled time and now; each kind has its own tolerance,
		// and events later than that are skipped instead of shown out of step.
		double late = (now - due) / 20.0;
		Vec3 feet = caster.getPosition(partial);
		int palette = palette(caster);
		switch (e.kind()) {
			case SHAKE -> {
				// Only added while some of the shake's length remains; passing due keeps its phase
				// on schedule.
				if (late < e.b())
					ZangetsuShake.add(feet, due, e.a(), e.b());
			}
			case PARRY -> {
				if (late > 0.3)
					return;
				float yaw = bodyYaw(caster, partial, now);
				double rad = Math.toRadians(yaw);
				// Forward from body yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0); sparks
				// sit 0.55 ahead at chest height.
				Vec3 forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
				ParrySparksClient.emit(level, feet.add(forward.scale(0.55)).add(0, 1.25, 0), yaw, 1.0F);
			}
			case IMPACT -> {
				if (late > 0.6)
					return;
				// The burst lands on the move's target, not on the caster.
				Vec3 target = target(move, partial);
				if (target == null)
					return;
				// The target point is 0.55 of the target's height above its feet; this lowers the
				// burst a further 0.4.
				Vec3 at = target.add(0, -0.4, 0);
				while (BLASTS.size() >= 16)
					BLASTS.removeFirst();
				BLASTS.add(new Blast(at, due, palette));
				ExplodeParticleBridge.burst(level, at, BLAST_SPHERE, 0, 12, palette, 0);
			}
			case AFTERIMAGE -> {
				if (late > 0.1)
					return;
				ZangetsuAfterimages.add(feet, bodyYaw(caster, partial, now), female(caster),
						move.clip, e.at(), move.duration / 20.0, now, e.a(), palette);
			}
		}
	}

	/**
	 * Each blast lives 0.6 seconds from its due tick; a blast not yet due (negative seconds) is
	 * kept but not drawn.
	 */
	private static void drawBlasts(double now, Vec3 camera) {
		if (BLASTS.isEmpty())
			return;
		if (!ExplodeParticleBridge.batchEnabled()) {
			BLASTS.clear(); // batching off: drop blasts that would never be drawn
			return;
		}
		Iterator<Blast> it = BLASTS.iterator();
		Vector3f scale = new Vector3f(BLAST_SPHERE, BLAST_SPHERE, BLAST_SPHERE);
		while (it.hasNext()) {
			Blast b = it.next();
			double seconds = (now - b.startTick()) / 20.0;
			if (seconds > 0.6) {
				it.remove();
				continue;
			}
			if (seconds < 0.0 || b.at().distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE)
				continue;
			ExplodeParticleBridge.drawGlowing(ExplodeModels.BLAST, "explode_blast", 0.6, false, seconds, b.at(),
					null,
					scale, b.palette(), 0.35F, 0);
		}
	}

	// ---- camera: aim lock + combat shake ---------------------------------------------

	private static float lockYaw, lockPitch;
	private static boolean locked;

	/**
	 * POV aim lock during the blitz: the camera turns toward the move's target, easing in
	 * over the first {@link #LOCK_EASE} seconds. When the lock ends, the player keeps the
	 * last locked rotation.
	 */
	private static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		float partial = (float) event.getPartialTick();
		double now = mc.level.getGameTime() + partial;
		Move move = MOVES_BY_PLAYER.get(mc.player.getUUID());
		boolean lock = false;
		if (move != null && move.clip.equals(BLITZ) && mc.getCameraEntity() == mc.player) {
			double seconds = (now - move.start) / 20.0;
			Vec3 target = seconds >= 0.0 && seconds <= move.duration / 20.0 ? target(move, partial) : null;
			if (target != null) {
				Vec3 eye = event.getCamera().position();
				double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
				double flat = Math.sqrt(dx * dx + dz * dz);
				// A target at the eye gives no direction, so the lock is skipped for that frame.
				if (flat > 1e-3 || Math.abs(dy) > 1e-3) {
					float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
					float pitch = (float) -(Mth.atan2(dy, flat) * Mth.RAD_TO_DEG);
					double u = Math.clamp(seconds / LOCK_EASE, 0.0, 1.0);
					float w = (float) (u * u * (3.0 - 2.0 * u));
					lockYaw = Mth.rotLerp(w, event.getYaw(), yaw);
					lockPitch = Mth.clamp(Mth.lerp(w, event.getPitch(), pitch), -90.0F, 90.0F);
					event.setYaw(lockYaw);
					event.setPitch(lockPitch);
					lock = true;
				}
			}
		}
		if (!lock && locked) {
			// The hand-back: keep the real rotation as the camera's too (otherwise a
			// frozen camera yaw would override the mouse until you moved it again).
			mc.player.setYRot(lockYaw);
			mc.player.setXRot(lockPitch);
			mc.player.yRotO = lockYaw;
			mc.player.xRotO = lockPitch;
			event.setYaw(lockYaw);
			event.setPitch(lockPitch);
		}
		// Remembers this frame's lock so the hand-back runs only on the first frame after the lock
		// ends.
		locked = lock;
		// Shake is applied after the lock so it adds on top of the locked angles.
		ZangetsuShake.apply(event, now);
	}

	/**
	 * The body-lean aim pose: inside the barrage's aim window, tilt the caster's body
	 * toward the move's target. Eases in and out over {@link #AIM_EASE} ticks at each
	 * edge of the window.
	 */
	public static float bodyPitch(int entityId, double time) {
		// Cheap exit on every render call while no move is running.
		if (MOVES_BY_PLAYER.isEmpty())
			return 0.0F;
		Minecraft mc = Minecraft.getInstance();
		Entity body = mc.level == null ? null : mc.level.getEntity(entityId);
		if (body == null)
			return 0.0F;
		Move move = null;
		// Moves are keyed by UUID, so the entity id is matched by a linear scan.
		for (Move m : MOVES_BY_PLAYER.values())
			if (m.entityId == entityId) {
				move = m;
				break;
			}
		if (move == null || !move.clip.equals(BARRAGE))
			return 0.0F;
		Timing timing = TIMING.get(BARRAGE);
		if (timing == null || timing.aimTo() <= timing.aimFrom())
			return 0.0F; // no aim window configured: the pose never engages
		double t = time - move.start;
		if (t <= timing.aimFrom() || t >= timing.aimTo())
			return 0.0F;
		// Eases by distance to the nearer window edge: with aimFrom 10, aimTo 30 and t 11.2, u =
		// 1.2 / 2.4 = 0.5, so k = 0.5.
		double u = Math.clamp(Math.min((t - timing.aimFrom()) / AIM_EASE,
				(timing.aimTo() - t) / AIM_EASE), 0.0, 1.0);
		double k = u * u * (3.0 - 2.0 * u);
		float partial = (float) (time - Math.floor(time));
		Vec3 target = target(move, partial);
		if (target == null)
			return 0.0F;
		Vec3 at = body.getPosition(partial);
		// Horizontal distance floored at 0.5 so a target almost underfoot cannot give a
		// near-vertical lean.
		double dist = Math.max(0.5,
				Math.sqrt((target.x - at.x) * (target.x - at.x) + (target.z - at.z) * (target.z - at.z)));
		// Positive when the target is below the point 0.9 blocks above the feet; the result is
		// clamped to 75 degrees either way.
		double pitch = Math.toDegrees(Math.atan2(at.y + AIM_MIDDLE - target.y, dist));
		return (float) (k * Math.clamp(pitch, -75.0, 75.0));
	}

	// ---- shared helpers (the afterimage layer renders off these) ----------------------

	public static Player drawnPlayer(ClientLevel level, UUID id) {
		if (level == null || id == null)
			return null;
		// Real players are checked first; puppets are searched only when no level player has that
		// UUID.
		Player player = level.getPlayerByUUID(id);
		if (player != null)
			return player;
		// Humanoid NPCs drawn through a player puppet count as players too.
		for (AbstractClientPlayer puppet : HumanoidNpcPuppets.players())
			if (puppet.getUUID().equals(id))
				return puppet;
		return null;
	}

	/** The move's target, if the recorded target belongs to this move's clip. */
	private static Vec3 target(Move move, float partial) {
		// The stored target may belong to an earlier move of the same caster; an absent entry
		// yields an empty clip, which never matches.
		if (!move.clip.equals(ZangetsuMoveTargets.clip(move.entityId)))
			return null;
		return ZangetsuMoveTargets.target(move.entityId, partial);
	}

	/** The held ability facing while it dominates, otherwise the interpolated body yaw. */
	private static float bodyYaw(LivingEntity living, float partial, double now) {
		AbilityFacingHold.Facing held = AbilityFacingHold.active(living.getId(), now);
		// A held facing wins only while its weight exceeds 0.5; otherwise the body yaw is
		// interpolated.
		if (held != null && held.weight() > 0.5F)
			return held.yaw();
		return Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
	}

	private static boolean female(Entity entity) {
		// Any RuntimeException from the appearance lookup counts as not female.
		try {
			return entity instanceof LivingEntity living
					&& "Female".equalsIgnoreCase(AppearanceVariables.get(living).Gender);
		} catch (RuntimeException missing) {
			return false;
		}
	}

	private static int palette(LivingEntity living) {
		try {
			// Masks off the top byte so only the 24-bit RGB colour is passed on.
			return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
		} catch (RuntimeException missing) {
			return 0x00BFFF; // fallback sky blue
		}
	}

	private static void ensureLevel(ClientLevel level) {
		// Switching worlds drops every move, blast, shake and afterimage tied to the old level.
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		MOVES_BY_PLAYER.clear();
		BLASTS.clear();
		ZangetsuShake.clear();
		ZangetsuAfterimages.clear();
		locked = false;
		activeLevel = null;
	}

	/**
	 * loaded is set before reading, so a failed read is logged once and not retried; plan() runs
	 * either way, using the fallbacks for any clip left without timing.
	 */
	private static synchronized void load() {
		if (loaded)
			return;
		loaded = true;
		try (InputStream in = ZangetsuMoveFx.class.getResourceAsStream(MOVES)) {
			if (in != null) {
				JsonObject clips = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonObject("clips");
				for (String clip : CLIPS) {
					if (clips == null || !clips.has(clip))
						continue;
					JsonObject c = clips.getAsJsonObject(clip);
					// hits are plain integers, while blinks are objects whose at field holds the
					// tick.
					int[] hits = ints(c.has("hits") ? c.getAsJsonArray("hits") : null, null);
					int[] blinks = ints(c.has("blinks") ? c.getAsJsonArray("blinks") : null, "at");
					var aim = c.has("aim") ? c.getAsJsonObject("aim") : null;
					TIMING.put(clip, new Timing(c.get("duration").getAsInt(), hits, blinks,
							aim == null ? 0 : aim.get("from").getAsInt(), aim == null ? 0 : aim.get("to").getAsInt()));
				}
			}
		} catch (Exception broken) {
			BleachcraftMod.LOGGER.warn("Zangetsu move extras: cannot read {}", MOVES, broken);
		}
		plan();
	}

	/**
	 * With field null each element is read as a number; otherwise each element must be an object
	 * holding that field.
	 */
	private static int[] ints(JsonArray array, String field) {
		if (array == null)
			return new int[0];
		int[] out = new int[array.size()];
		for (int i = 0; i < out.length; i++) {
			JsonElement e = array.get(i);
			out[i] = field == null ? e.getAsInt() : e.getAsJsonObject().get(field).getAsInt();
		}
		return out;
	}

	/** Effect events per clip, in seconds from the clip start. */
	private static void plan() {
		// Getsuga: one shake on the throw.
		add(GETSUGA, shake(0.47, 0.05F, 0.45F));
		add(KUROI, shake(0.50, 0.075F, 0.55F), shake(0.58, 0.04F, 0.5F));
		// Four dash afterimages, 0.06 seconds apart from 0.20 to 0.38.
		add(DASH, shake(0.20, 0.02F, 0.2F), shake(0.44, 0.065F, 0.4F),
				after(0.20, 0.32F), after(0.26, 0.32F), after(0.32, 0.32F), after(0.38, 0.32F));
		// Counter: parry sparks at once, a late afterimage, then three impacts with shakes.
		List<Event> counter = new ArrayList<>(List.of(
				new Event(0, Kind.PARRY, 0, 0),
				shake(0, 0.02F, 0.15F),
				after(1.67, 0.42F)));
		// Ticks 26, 30 and 34 become 1.3, 1.5 and 1.7 seconds.
		for (int tick : new int[]{26, 30, 34}) {
			counter.add(new Event(tick / 20.0, Kind.IMPACT, 0, 0));
			counter.add(shake(tick / 20.0, 0.035F, 0.28F));
		}
		add(COUNTER, counter.toArray(new Event[0]));
		// Barrage: a shake per hit.
		List<Event> barrage = new ArrayList<>();
		for (int tick : hitsOr(BARRAGE, new int[]{15, 18, 22, 25, 29}))
			barrage.add(shake(tick / 20.0, 0.03F, 0.22F));
		add(BARRAGE, barrage.toArray(new Event[0]));
		// Blitz: a shake per hit, heavier on the last, and an afterimage just before each blink.
		List<Event> blitz = new ArrayList<>();
		int[] hits = hitsOr(BLITZ, new int[]{5, 7, 10, 12, 15, 18, 20, 23, 25, 28, 32});
		for (int i = 0; i < hits.length; i++) {
			boolean last = i == hits.length - 1;
			// The last hit gets a much stronger and longer shake: 0.07 for 0.45 seconds against
			// 0.014 for 0.1.
			blitz.add(shake(hits[i] / 20.0, last ? 0.07F : 0.014F, last ? 0.45F : 0.1F));
		}
		Timing bt = TIMING.get(BLITZ);
		int[] blinks = bt != null && bt.blinks().length > 0 ? bt.blinks()
				: new int[]{4, 6, 9, 11, 14, 17, 19, 22, 24, 27, 30};
		for (int at : blinks)
			blitz.add(after(Math.max(0.0, at / 20.0 - 0.03), 0.6F));
		add(BLITZ, blitz.toArray(new Event[0]));
		// Blast: a light rumble while charging, then the main hit.
		add(BLAST, shake(0.12, 0.012F, 0.45F), shake(0.57, 0.10F, 0.70F));
		// Point Blank Range: shakes through the charge and release, plus an impact burst at 0.95s.
		add(POINTBLANK, shake(0.20, 0.02F, 0.15F), shake(0.35, 0.012F, 0.6F),
				shake(0.95, 0.05F, 0.25F), shake(1.15, 0.11F, 0.9F),
				new Event(0.95, Kind.IMPACT, 0, 0));
	}

	/** Timed hits from the json when present, else the fallback. */
	private static int[] hitsOr(String clip, int[] fallback) {
		Timing t = TIMING.get(clip);
		return t != null && t.hits().length > 0 ? t.hits() : fallback;
	}

	private static Event shake(double at, float amp, float len) {
		return new Event(at, Kind.SHAKE, amp, len);
	}

	private static Event after(double at, float life) {
		return new Event(at, Kind.AFTERIMAGE, life, 0);
	}

	private static void add(String clip, Event... events) {
		// Sorting by time is what lets extract() stop at the first event not yet due; the copy
		// stored in PLAN is immutable, and a second add for a clip replaces the first.
		List<Event> list = new ArrayList<>(List.of(events));
		list.sort(Comparator.comparingDouble(Event::at));
		PLAN.put(clip, List.copyOf(list));
	}
}
