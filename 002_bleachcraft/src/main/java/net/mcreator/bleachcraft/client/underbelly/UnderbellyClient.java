package net.mcreator.bleachcraft.client.underbelly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyKitMath;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.hotbar.BattleStagedMoveClient;
import net.mcreator.bleachcraft.client.render.player.EromielBowDissolve;
import net.mcreator.bleachcraft.client.vfx.HirenkyakuClient;
import net.mcreator.bleachcraft.client.vfx.HumanoidAfterimageClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HumanoidAfterimagePayload;
import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.mcreator.bleachcraft.network.UnderbellyInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Client-side presentation of the Underbelly kit: Epithets in the hand, in flight and on impact,
 * markers, trails, camera shake, the bow dissolve feed and the local player's aim/root state.
 * Everything here is driven by {@link UnderbellyCuePayload} cues from the server.
 */
public final class UnderbellyClient {

	/** Render distance cull. */
	static final double RENDER_DISTANCE = 160.0;

	static final int MAX_US = 96;
	static final int MAX_MARKERS = 192;

	// ------------------------------------------------------------------
	// Phase timings (seconds)
	// ------------------------------------------------------------------

	static final double FORM = 0.2;
	static final double DISSIPATE = 0.4;

	static final double HIT_LEN  = 0.5;
	static final double EMERGE_LEN = 0.6;
	static final double HEAL_LEN = 1.4;
	static final double FIRE_LEN = 1.5;
	static final double BURST_LEN = 1.0;
	static final double ROOT_IN = 0.25;
	static final double ROOT_OUT = 0.3;

	static final double SHAKE_HIT = 0.35;
	static final double SHAKE_EMERGE = 0.15;

	/** Playback scale of the opium burst. */
	static final float BURST_SCALE = 1.6f;

	/** Dash afterimage timings, in seconds. */
	static final float DASH_GHOST_LIFE = 0.45f;
	static final float DASH_GHOST_HOLD = 0.05f;

	/** Scale of the Epithet held in the hand. */
	static final float HAND_SCALE = 0.4f;

	/** Ring radius around a rooted player. */
	static final float ROOT_RADIUS = 0.85f;
	/** Aim ring radius on the ground. */
	static final float AIM_RADIUS = 0.7f;

	/** Giant Epithet placement (in blocks, scaled by body height) and its form-in window (seconds). */
	static final double GIANT_UP = 2.1;
	static final double GIANT_FORWARD = 2.6;
	static final double GIANT_FORM_FROM = 0.15;
	static final double GIANT_FORM_TO = 1.35;

	/** Bow dissolve timings, in ticks. */
	static final double BOW_OUT_TICKS = 3.0;
	static final double BOW_IN_TICKS = 4.0;

	private static boolean registered;
	private static ClientLevel activeLevel;

	// ==================================================================
	// Our Epithets, in every phase
	// ==================================================================

	enum Phase { HAND, CHARGE, FLY, HOVER, DISSIPATE, DONE }

	/** One Epithet. Giants live here too, their scale applied at render. */
	static final class U {
		final long seed;
		final int casterId;
		int colour;
		float scale = 1f;
		boolean giant;
		Phase phase = Phase.HAND;
		double phaseStart;
		/**
		 * Infinity means no release time is known, so the long 600-tick hold limit applies.
		 */
		double releaseAt = Double.POSITIVE_INFINITY;
		double handForm = FORM;
		UnderbellyFlightPath path;
		int homingId = -1;
		Vec3 end;
		Vec3 dir = new Vec3(0, 0, 1);
		double hoverUntil = Double.POSITIVE_INFINITY;
		boolean small;

		U(long seed, int casterId) { this.seed = seed; this.casterId = casterId; }
	}

	enum MarkerKind { HIT, EMERGE, HEAL, ROOT, BURST, FIRE }

	/** An effect at a world point — hits, emerges, heals, root rings, bursts, hand flames. */
	record Marker(MarkerKind kind, int casterId, int entityId, Vec3 at, Vec3 dir,
	              int colour, float scale, double start, double ticks, long seed) {}

	/** Flown Epithet reiatsu trail. */
	record Trail(UnderbellyFlightPath path, int casterId, int colour, double scale, boolean giant, long seed) {}

	/** A camera shake source. */
	private record Shake(Vec3 at, double start, double radius, double ticks, double intensity) {}

	/**
	 * Insertion order is what lets conjure and fly evict the oldest entry.
	 */
	private static final Map<Long, U> US = new LinkedHashMap<>();
	private static final List<Marker> MARKERS = new ArrayList<>();
	private static final List<Trail> TRAILS = new ArrayList<>();
	private static final List<Shake> SHAKES = new ArrayList<>();

	// ------------------------------------------------------------------
	// Eromiel bow state — keyed by caster id
	// ------------------------------------------------------------------

	/** caster id → [bow hidden from, bow returns at (Double.POSITIVE_INFINITY until the Epithet
	 *  leaves the hand)] */
	private static final Map<Integer, double[]> BOW = new HashMap<>();

	/** caster id → game time of the last CLEAR cue; the bow shows SOLID after it. */
	private static final Map<Integer, Double> CLEARED = new HashMap<>();

	// ------------------------------------------------------------------
	// Dashes (afterimage copies)
	// ------------------------------------------------------------------

	private record Dash(int casterId, Vec3 from, Vec3 to, double start) {}

	private static final List<Dash> DASHES = new ArrayList<>();

	// ------------------------------------------------------------------
	// Local player state
	// ------------------------------------------------------------------

	/** 0 none, 1 locked, 2 rooted. */
	private static int stateKind;
	/**
	 * Infinity means the lock or root has no timed end.
	 */
	private static double stateUntil = Double.POSITIVE_INFINITY;

	private static boolean aiming;
	/**
	 * Set once RELEASE or CANCEL has been sent, so each aim sends at most one packet.
	 */
	private static boolean aimSent;
	private static double aimRange = 24.0;
	private static double aimStart;

	private UnderbellyClient() {}

	// ==================================================================
	// Wiring
	// ==================================================================

	public static void register() {
		// Guards against adding the listeners twice.
		if (registered) return;
		registered = true;

		NeoForge.EVENT_BUS.addListener(UnderbellyClient::tick);
		NeoForge.EVENT_BUS.addListener(UnderbellyClient::submit);
		NeoForge.EVENT_BUS.addListener(UnderbellyVfxBatch::afterLevel);
		NeoForge.EVENT_BUS.addListener(UnderbellyClient::camera);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, UnderbellyClient::movement);
		// Drop everything at logout.
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut e) -> clearAll());
		// The dissolve's source is a function of BOW/CLEARED state, re-asked every frame.
		EromielBowDissolve.setSource(UnderbellyClient::bowFrame);
		// If the grid fails to register, the other listeners and the prefetch still go ahead.
		try {
			MorphineGridPass.register();
		} catch (RuntimeException | LinkageError t) {
			BleachcraftMod.LOGGER.warn("Underbelly: the Morphine grid could not register: {}", t.toString());
		}
		// Load the kit clips up front, not on the first cast.
		UnderbellyBakedClips.prefetch();
	}

	/** Applies one cue from the server. */
	public static void accept(UnderbellyCuePayload p) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || p == null) return;
		register();
		// Registering here means the first cue wires the listeners even if register was never
		// called.
		if (level != activeLevel) {
			// A new level: whatever survived is from the previous one
			clearAll();
			activeLevel = level;
		}

		// Each subsystem is guarded on its own, so a failure in one still lets the rest of the cue
		// apply.
		try {
			// The lock rails see every cue first
			UnderbellyLockClient.onCue(p);
		} catch (RuntimeException | LinkageError t) {
			BleachcraftMod.LOGGER.debug("Underbelly: rail windows: {}", t.toString());
		}

		boolean local = mc.player != null && mc.player.getId() == p.casterId();
		double now = level.getGameTime();
		try {
			forwardToGrid(level, p, local);
		} catch (RuntimeException | LinkageError t) {
			BleachcraftMod.LOGGER.debug("Underbelly: grid cue: {}", t.toString());
		}

		switch (p.kind()) {
			case CONJURE -> conjure(level, p, now);
			case FLY -> fly(level, p, now);
			case HOVER -> {
				U u = US.get(p.seed());
				if (u != null) {
					if (u.path != null) u.path.stopAt(now, p.to());
					u.end = p.to();
					u.phase = Phase.HOVER;
					u.phaseStart = now;
					// The hover length is in ticks and is at least 1.
					u.hoverUntil = now + Math.max(1f, p.value(0, 120f));
				}
			}
			case HIT -> {
				U u = US.get(p.seed());
				Vec3 dir = u != null ? u.dir : new Vec3(0, 0, 1);
				if (u != null) {
					if (u.path != null) u.path.stopAt(now, p.to());
					u.phase = Phase.DONE;
				}
				marker(MarkerKind.HIT, p.casterId(), -1, p.to(), dir.scale(-1), p.colour(),
						p.value(1, 1f), now, 10, p.seed());
				// Only the caster and the target feel the hit
				if (local || (mc.player != null && mc.player.getId() == p.targetId())) {
					shake(p.to(), now, 16, 8, SHAKE_HIT * p.value(1, 1f));
				}
			}
			case INSCRIBE -> UnderbellyInscriptions.add(p);
			case ABSORB -> {
				// A small dissipate where it lands, a reversed hit and a heal on the target
				U u = US.get(p.seed());
				if (u != null) {
					if (u.path != null) u.path.stopAt(now, p.to());
					u.end = p.to();
					u.small = true;
					u.phase = Phase.DISSIPATE;
					u.phaseStart = now;
				}
				// The hit plays reversed, pointing back along the flight.
				Vec3 dir = u != null ? u.dir.scale(-1) : new Vec3(0, 0, -1);
				marker(MarkerKind.HIT, p.casterId(), -1, p.to(), dir, p.colour(), 0.6f, now, 10, p.seed());
				Entity e = level.getEntity(p.targetId());
				// The heal always uses colour 2 and follows the target while it exists.
				marker(MarkerKind.HEAL, p.casterId(), p.targetId(),
						e != null ? e.position() : p.to(), null, 2,
						(float) UnderbellyScale.ring(e), now, 28, p.seed());
			}
			case BURST -> {
				U u = US.get(p.seed());
				Vec3 dir = u != null ? u.dir : new Vec3(0, 0, 1);
				if (u != null) {
					if (u.path != null) u.path.stopAt(now, p.to());
					u.phase = Phase.DONE;
				}
				// On the ground below the impact, facing along the flat flight direction
				Vec3 flat = new Vec3(dir.x, 0, dir.z);
				marker(MarkerKind.BURST, p.casterId(), -1,
						ground(level, p.to()),
						flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize(),
						p.colour(), BURST_SCALE, now, 20, p.seed());
				// Every player in range feels the burst, not just the target
				shake(p.to(), now, p.value(1, 14f), p.value(2, 8f), p.value(3, 0.35f));
			}
			case ROOT -> {
				Entity e = level.getEntity(p.targetId());
				marker(MarkerKind.ROOT, p.casterId(), p.targetId(),
						e != null ? e.position() : p.to(), null, p.colour(),
						ROOT_RADIUS * (float) UnderbellyScale.ring(e), now,
						Math.max(1f, p.value(0, 40f)), p.seed());
			}
			case EMERGE -> {
				// On the side of the target facing the caster, only where the grid covers it
				Entity e = level.getEntity(p.targetId());
				// Without a target, or outside the caster's grid, no emerge marker or shake is
				// made.
				if (e != null && MorphineGridPass.covers(p.casterId(), e)) {
					Entity caster = level.getEntity(p.casterId());
					Vec3 centre = e.position().add(0, e.getBbHeight() * 0.6, 0);
					Vec3 out = caster != null ? caster.position().subtract(e.position()) : new Vec3(0, 0, 1);
					out = new Vec3(out.x, 0, out.z);
					out = out.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : out.normalize();
					// Height offset seeded by the cue seed and its sequence value
					double h = (Math.floorMod(p.seed() + (long) p.value(0, 1f) * 7919L, 1000L) / 1000.0 - 0.5)
							* e.getBbHeight() * 0.5;
					// The marker is pushed out half the body width from the centre, toward the
					// caster.
					Vec3 at = centre.add(out.scale(e.getBbWidth() * 0.5)).add(0, h, 0); // flush with the face
					marker(MarkerKind.EMERGE, p.casterId(), -1, at, out, 0,
							0.75f * (float) UnderbellyScale.size(e), now, 12, p.seed());
					if (local || (mc.player != null && mc.player.getId() == p.targetId())) {
						shake(at, now, 16, 6, SHAKE_EMERGE);
					}
				}
			}
			case HAND_FIRE -> {
				// The flame has no point of its own and is drawn at the caster's hand. Its length
				// is clamped to 6..30 ticks (0.3..1.5 s).
				marker(MarkerKind.FIRE, p.casterId(), p.casterId(), null, null, p.colour(),
						1f, now, Math.min(30, Math.max(6, p.value(0, 24f))), p.seed());
				// The bow returns as the flame starts
				double[] bow = BOW.get(p.casterId());
				// Only the first return cue counts. Once FLY or HAND_FIRE has set a finite return
				// time, later ones leave it alone.
				if (bow != null && bow[1] == Double.POSITIVE_INFINITY) bow[1] = now;
			}
			case AIM -> {
				if (local) {
					boolean on = p.value(0, 0f) > 0.5f;
					// The one-shot input send is re-armed only on a fresh aim. A repeated "on" cue
					// does not re-arm it.
					if (on && !aiming) { aimSent = false; aimStart = now; }
					aiming = on;
					aimRange = Math.max(1f, p.value(1, 24f));
				}
			}
			case STATE -> {
				if (local) {
					// Values 0, 1 and 2 mean none, locked and rooted. A non-positive tick count
					// keeps the state until another STATE or CLEAR arrives.
					stateKind = Math.round(p.value(0, 0f));
					float ticks = p.value(1, 0f);
					stateUntil = ticks > 0 ? now + ticks : Double.POSITIVE_INFINITY;
					if (stateKind != 0 && mc.player != null) mc.player.setSprinting(false);
				}
			}
			case DISSIPATE -> {
				// From wherever it is: in the hand it dissipates at the hand and the bow returns;
				// in flight it ends where it is.
				U u = US.get(p.seed());
				// Cues for a finished Epithet are ignored.
				if (u != null && u.phase != Phase.DONE) {
					if (u.phase == Phase.HAND) {
						Entity caster = level.getEntity(u.casterId);
						u.end = caster != null ? handPoint(caster, 1f) : p.to();
						u.dir = caster != null ? UnderbellyInscriptions.facing(caster, 1f) : u.dir;
						// A fresh entry is created as [now, now]. An existing one only has its
						// return time moved earlier, never later.
						BOW.computeIfAbsent(u.casterId, k -> new double[]{now, now})[1] =
								Math.min(BOW.get(u.casterId)[1], now);
					} else {
						if (u.path != null) u.path.stopAt(now, p.to());
						u.end = p.to();
					}
					u.phase = Phase.DISSIPATE;
					u.phaseStart = now;
				}
			}
			case DASH -> {
				// Hirenkyaku streaks at launch; the afterimages follow in dashAfterimages()
				Vec3 d = p.to().subtract(p.from());
				if (d.lengthSqr() > 1.0e-4) {
					try {
						HirenkyakuClient.emit(level, p.casterId(), p.from(), d.normalize(),
								palette(level, p.casterId()), true, 0);
					} catch (RuntimeException | LinkageError t) {
						BleachcraftMod.LOGGER.debug("Underbelly: dash VFX: {}", t.toString());
					}
					// Each caster keeps only their newest dash.
					DASHES.removeIf(x -> x.casterId() == p.casterId());
					DASHES.add(new Dash(p.casterId(), p.from(), p.to(), now));
				}
			}
			case CLEAR -> {
				clearCaster(p.casterId(), local);
				CLEARED.put(p.casterId(), now);
			}
			default -> { }
		}
	}

	/** Forwards the grid-related cues to {@link MorphineGridPass}. */
	private static void forwardToGrid(ClientLevel level, UnderbellyCuePayload p, boolean local) {
		switch (p.kind()) {
			case EMERGE -> MorphineGridPass.emerge(
					p.casterId(), p.targetId(), Math.round(p.value(0, 1f)));
			case CLEAR -> MorphineGridPass.clearCaster(p.casterId());
			case HOLES -> {
				MorphineGridPass.setHoles(p.casterId(), p.targetId(), Math.round(p.value(0, 0f)),
						p.seed(), Math.round(p.value(1, 0f)));
			}
			case SCAN -> {
				// Only the caster sees their own sweep; colour 2 is the green variant
				if (!local) return;
				boolean green = p.colour() == 2;
				MorphineGridPass.scan(p.casterId(), green ? 2 : 0,
						green ? -1 : UnderbellyModels.reiatsu(level, p.casterId()),
						p.from(), p.value(0, 32f), p.value(1, 0.6f), p.startTick());
			}
			case GRID_OFF -> {
				if (local) MorphineGridPass.gridOff(p.colour() == 2 ? 2 : 0);
			}
			default -> { }
		}
	}

	// ==================================================================
	// Spawns
	// ==================================================================

	private static void conjure(ClientLevel level, UnderbellyCuePayload p, double now) {
		// US keeps insertion order, so the first key is the oldest Epithet. It is evicted to hold
		// the map at MAX_US.
		if (US.size() >= MAX_US) US.remove(US.keySet().iterator().next());
		U u = new U(p.seed(), p.casterId());
		u.colour = p.colour();
		float scale = p.value(0, 1f);
		// A scale of 2 or more marks a giant. Giants keep scale 1 here and start in CHARGE rather
		// than in the hand.
		u.giant = scale >= 2f;
		u.scale = u.giant ? 1f : scale;
		u.phase = u.giant ? Phase.CHARGE : Phase.HAND;
		u.phaseStart = now;

		// The form paces to the hold: a short hold forms faster, floor 0.06 s, ceiling FORM.
		float release = p.value(1, -1f);
		if (release >= 0f) {
			u.releaseAt = now + release;
		}
		// The release value is in ticks, converted to seconds and scaled by 0.6. For example, 4
		// ticks becomes 0.12 s, 1 tick becomes 0.03 and is raised to 0.06, and 10 ticks becomes
		// 0.3 and is capped at 0.2. With no release the full FORM is used.
		u.handForm = release >= 0f
				? Math.min(FORM, Math.max(0.06, release / 20.0 * 0.6))
				: FORM;
		US.put(u.seed, u);

		// The bow hides from the clip's arm-up tick (or now, whichever is earlier) until the
		// Epithet leaves the hand.
		UnderbellyKitMath.Clip clip = conjureClip(p.move());
		double armUp = clip != null && clip.armUp() >= 0
				? p.startTick() + clip.armUp() : now;
		// The hide point is never later than the cue's arrival. A future arm-up tick is pulled
		// back to now.
		BOW.put(p.casterId(), new double[]{Math.min(armUp, now), Double.POSITIVE_INFINITY});
		// A new conjure ends the forced-solid window left by an earlier CLEAR.
		CLEARED.remove(p.casterId());
	}

	private static UnderbellyKitMath.Clip conjureClip(UnderbellyCuePayload.Move move) {
		return switch (move) {
			case BLIND_SPOT -> UnderbellyKitMath.BLIND_SPOT_AIM;
			case WEAKNESS -> UnderbellyKitMath.WEAKNESS_POLICY;
			case OPIUM -> UnderbellyKitMath.OPIUM_CHARGE;
			default -> UnderbellyKitMath.PATTERN_SEND;
		};
	}

	private static void fly(ClientLevel level, UnderbellyCuePayload p, double now) {
		U u = US.get(p.seed());
		if (u == null) {
			// A FLY without a prior CONJURE still gets a body
			if (US.size() >= MAX_US) US.remove(US.keySet().iterator().next());
			u = new U(p.seed(), p.casterId());
			u.colour = p.colour();
			float scale = p.value(2, 1f);
			u.giant = scale >= 2f;
			u.scale = u.giant ? 1f : scale;
			US.put(u.seed, u);
		}
		boolean homing = p.value(1, 0f) > 0.5f && p.targetId() >= 0;
		// The speed value defaults to 56 and is floored at 1 before perTick converts it.
		double speed = UnderbellyKitMath.perTick(Math.max(1f, p.value(0, 56f)));
		Vec3 from = p.from();
		// The path is timed from the cue's own game time, not from the arrival time.
		u.path = new UnderbellyFlightPath(p.gameTime(), from, p.to(), speed, homing);
		u.homingId = homing ? p.targetId() : -1;
		u.phase = Phase.FLY;
		u.phaseStart = now;
		u.dir = u.path.dir(p.gameTime());

		// Every FLY cue adds a trail, including a re-fly of the same seed. A giant's trail uses
		// scale 1.
		TRAILS.add(new Trail(u.path, u.casterId, u.colour, u.giant ? 1.0 : u.scale, u.giant, u.seed));
		double[] bow = BOW.get(p.casterId());
		if (bow != null && bow[1] == Double.POSITIVE_INFINITY) bow[1] = now;
	}

	private static void marker(MarkerKind kind, int casterId, int entityId, Vec3 at, Vec3 dir,
	                           int colour, float scale, double start, double ticks, long seed) {
		// Markers are dropped oldest-first once MAX_MARKERS is reached.
		if (MARKERS.size() >= MAX_MARKERS) MARKERS.remove(0);
		MARKERS.add(new Marker(kind, casterId, entityId, at, dir, colour, scale, start, ticks, seed));
	}

	private static void shake(Vec3 at, double start, double radius, double ticks, double intensity) {
		if (intensity <= 0 || at == null) return;
		SHAKES.add(new Shake(at, start, Math.max(1.0, radius), Math.max(1.0, ticks), intensity));
	}

	/** Drops a caster's live Epithets, hand flames and bow state; for the local player also the
	 *  aim and lock/root state. */
	private static void clearCaster(int casterId, boolean local) {
		// Dissipating and finished Epithets are kept so their fade still plays out after a clear.
		US.values().removeIf(u -> u.casterId == casterId
				&& u.phase != Phase.DONE && u.phase != Phase.DISSIPATE);
		// Only hand flames are dropped. Hits, heals, roots and bursts already shown play to their
		// end.
		MARKERS.removeIf(m -> m.casterId() == casterId && m.kind() == MarkerKind.FIRE);
		BOW.remove(casterId);
		if (local) {
			aiming = false;
			stateKind = 0;
			stateUntil = Double.POSITIVE_INFINITY;
		}
	}

	static void clearAll() {
		US.clear();
		MARKERS.clear();
		TRAILS.clear();
		SHAKES.clear();
		BOW.clear();
		CLEARED.clear();
		DASHES.clear();
		UnderbellyInscriptions.clear();
		UnderbellyBakedClips.clear();
		aiming = false;
		stateKind = 0;
		stateUntil = Double.POSITIVE_INFINITY;
		activeLevel = null;
		try {
			MorphineGridPass.clearAll();
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	// ==================================================================
	// Eromiel's bow
	// ==================================================================

	/** True while the local player is rooted. */
	public static boolean localRooted() {
		return stateKind == 2;
	}

	/** How far this player's bow is dissolved, 0 (visible) to 1 (gone). */
	public static float bowDissolve(Entity player, float partial) {
		if (player == null) return 0f;
		double[] bow = BOW.get(player.getId());
		if (bow == null || player.level() == null) return 0f;
		double now = player.level().getGameTime() + partial;
		// The bow fades out over 3 ticks from the hide point and back in over 4 ticks from the
		// return point. The result is the product of the two ramps. For example, hidden at 100 and
		// returning at 110, at 112 this gives 1 × (1 - 0.5) = 0.5.
		double out = Math.clamp((now - bow[0]) / BOW_OUT_TICKS, 0.0, 1.0);
		double back = bow[1] == Double.POSITIVE_INFINITY ? 0.0
				: Math.clamp((now - bow[1]) / BOW_IN_TICKS, 0.0, 1.0);
		return (float) (out * (1.0 - back));
	}

	/**
	 * The bow dissolve frame for an entity, fed to {@link EromielBowDissolve#setSource};
	 * {@code null} means no override. While a clip with beats plays, the burn and the re-form
	 * are left to the clip.
	 */
	static EromielBowDissolve.Frame bowFrame(int entityId, double gameTime) {
		VisionaryAnimationClient.Entry clip = VisionaryAnimationClient.getActiveState(
				entityId, (long) Math.floor(gameTime));
		Double cleared = CLEARED.get(entityId);
		// After a clear the bow is solid, unless a clip started since
		if (cleared != null && (clip == null || clip.startGameTime <= cleared)) {
			return EromielBowDissolve.Frame.SOLID;
		}
		double[] bow = BOW.get(entityId);
		if (bow == null) return null;
		boolean beats = clip != null
				&& EromielBowDissolve.hasBeats(clip.animationName);
		double burnTicks = 3.0;
		double formTicks = 6.0;
		if (bow[1] == Double.POSITIVE_INFINITY) {
			// Burn out over the ticks before the hide point, then stay hidden
			if (gameTime < bow[0] - burnTicks) return null;
			if (gameTime < bow[0]) {
				return beats ? null
						: EromielBowDissolve.Frame.burn((gameTime - (bow[0] - burnTicks)) / burnTicks);
			}
			return EromielBowDissolve.Frame.HIDDEN;
		}
		if (beats) return null;
		// Re-forming runs over 6 ticks from the return point. Before the return point the value is
		// negative and is held at 0.
		double formed = (gameTime - bow[1]) / formTicks;
		return formed >= 1.0 ? EromielBowDissolve.Frame.SOLID
				: EromielBowDissolve.Frame.form(Math.max(0.0, formed));
	}

	// ==================================================================
	// Tick — timelines, trails, holds, polls
	// ==================================================================

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) {
			if (activeLevel != null) clearAll();
			return;
		}
		if (activeLevel != null && level != activeLevel) clearAll();
		double now = level.getGameTime();

		if (stateUntil < now) {
			stateKind = 0;
			stateUntil = Double.POSITIVE_INFINITY;
		}
		// A lock only keeps sprint off. A root also freezes input in movement().
		if (stateKind == 1 && mc.player != null) mc.player.setSprinting(false);

		pollAim(mc, now);

		// Advance every flight, homing ones toward their target's body
		for (U u : US.values()) {
			if (u.phase == Phase.FLY && u.path != null) {
				Entity homed = u.homingId >= 0 ? level.getEntity(u.homingId) : null;
				u.path.advance(now, homed == null ? null
						: () -> homed.position().add(0, homed.getBbHeight() * 0.6, 0));
				u.dir = u.path.dir(now);
			}
		}

		// Expire Epithets past their window, and held ones whose caster is gone
		Iterator<U> it = US.values().iterator();
		while (it.hasNext()) {
			U u = it.next();
			double age = now - u.phaseStart;
			// Windows are in ticks. Held Epithets last 60 ticks past their release, or 600 ticks
			// (30 s) with no release time. Flights last 420 ticks and hovers 40 ticks past
			// hoverUntil. A dissipate lasts 10 ticks, covering its 8-tick (0.4 s) render window.
			// DONE is dropped on the next tick.
			boolean gone = switch (u.phase) {
				case HAND, CHARGE -> u.releaseAt < Double.POSITIVE_INFINITY
						? now > u.releaseAt + 60 : age > 600;
				case FLY -> age > 420;
				case HOVER -> now > u.hoverUntil + 40;
				case DISSIPATE -> age > 10;
				case DONE -> true;
			};
			Entity caster = level.getEntity(u.casterId);
			// Only held or charging Epithets depend on their caster. Flights, hovers and
			// dissipates play on after the caster is gone.
			if (gone || ((u.phase == Phase.HAND || u.phase == Phase.CHARGE)
					&& (caster == null || !caster.isAlive()))) {
				it.remove();
			}
		}

		// Marker lengths match their render windows: HIT 10 ticks = 0.5 s, EMERGE 12 = 0.6 s, HEAL
		// 28 = 1.4 s, BURST 20 = 1.0 s. A root ring also plays its 0.3 s (6-tick) out after its
		// length, so it gets 11 extra ticks. Every marker gets 2 ticks of margin.
		MARKERS.removeIf(m -> now - m.start() > m.ticks()
				+ (m.kind() == MarkerKind.ROOT ? 11 : 0) + 2);
		// A trail lingers 16.4 ticks after its path ends. The 460-tick cap outlasts the 420-tick
		// flight expiry, so trails of flights that never end are still dropped.
		TRAILS.removeIf(t -> (t.path().ended() && now - t.path().endTick() > 16.400000000000002)
				|| now - t.path().startTick() > 460);
		SHAKES.removeIf(s -> now - s.start() > s.ticks());
		// An entry goes 8 ticks after the bow returns, which covers both the 4-tick fade-in and
		// the 6-tick re-form. Any entry 600 ticks past its hide point also goes.
		BOW.values().removeIf(b -> (b[1] != Double.POSITIVE_INFINITY
				&& now - b[1] > Math.max(4.0, 6.0) + 2)
				|| now - b[0] > 600); // ended, or a backstop for a stale entry
		// A clear stays in force for at most 200 ticks (10 s).
		CLEARED.values().removeIf(t -> now - t > 200);
		UnderbellyInscriptions.tick(now);
		dashAfterimages(level, now);
	}

	/** Afterimages along the arrival leg of each dash, after its travel ticks. */
	private static void dashAfterimages(ClientLevel level, double now) {
		if (DASHES.isEmpty()) return;
		double travel = UnderbellyKitMath.DASH_TRAVEL;
		double arrive = UnderbellyKitMath.DASH_ARRIVE;
		UnderbellyKitMath.Clip clip = UnderbellyKitMath.HIRENKYAKU_DASH;
		Iterator<Dash> it = DASHES.iterator();
		while (it.hasNext()) {
			Dash d = it.next();
			double age = now - d.start();
			// Afterimages show only between the travel and arrive ticks. The floor of 1 on the
			// span avoids dividing by zero when the two are equal.
			if (age > arrive) { it.remove(); continue; }
			if (age < travel) continue;

			if (!(level.getEntity(d.casterId()) instanceof LivingEntity living)) { it.remove(); continue; }

			// Interpolated along the dash line, facing its direction
			double t = (age - travel) / Math.max(1.0, arrive - travel);
			Vec3 feet = d.from().add(d.to().subtract(d.from()).scale(t));
			Vec3 dir = d.to().subtract(d.from());
			// This is Minecraft yaw, where 0 faces +Z and 90 faces -X. For example, a dash toward
			// -X gives atan2(1, 0) = 90°.
			float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
			try {
				// One afterimage is sent per tick for each dash in its window.
				HumanoidAfterimageClient.accept(new HumanoidAfterimagePayload(
						living.getId(), feet, yaw, female(living), clip.name(),
						(float) (age / 20.0), clip.length() / 20.0f,
						DASH_GHOST_HOLD, DASH_GHOST_LIFE, palette(level, d.casterId())));
			} catch (RuntimeException | LinkageError failure) {
				BleachcraftMod.LOGGER.debug("Underbelly: dash afterimage: {}", failure.toString());
				// A failing dash is dropped so the error does not repeat every tick.
				it.remove();
			}
		}
	}

	private static boolean female(LivingEntity living) {
		try {
			return "Female".equalsIgnoreCase(
					AppearanceVariables.get(living).Gender);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/** While aiming: sends CANCEL once input is lost, or RELEASE once the skill key is up. */
	private static void pollAim(Minecraft mc, double now) {
		if (!aiming || aimSent) return;
		LocalPlayer player = mc.player;
		if (player == null) return;
		boolean battle;
		try {
			BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
			battle = v != null && v.BattleMode;
		} catch (RuntimeException failure) {
			// If the variables can't be read, the aim is not cancelled because of it.
			battle = true;
		}
		// Death, an open screen or leaving battle mode cancels the aim. aimSent makes sure only
		// one packet is sent per aim.
		if (!player.isAlive() || mc.gui.screen() != null || !battle) {
			ClientPacketDistributor.sendToServer(new UnderbellyInputPayload(
					UnderbellyInputPayload.Action.CANCEL,
					player.getYRot(), player.getXRot()));
			aimSent = true;
			return;
		}
		// Letting go of staged-move key 3 releases the shot.
		if (!BattleStagedMoveClient.isDown(3)) {
			ClientPacketDistributor.sendToServer(new UnderbellyInputPayload(
					UnderbellyInputPayload.Action.RELEASE,
					player.getYRot(), player.getXRot()));
			aimSent = true;
		}
	}

	/**
	 * LOWEST priority runs this after other listeners, so the zeroed input is what takes effect.
	 */
	private static void movement(MovementInputUpdateEvent event) {
		if (!(event.getEntity() instanceof LocalPlayer player) || !player.isAlive()) return;
		// Only a root freezes the input: keys (jump included), move vector and sprint.
		if (stateKind != 2) return;
		ClientInput input = event.getInput();
		if (input == null) return;
		input.keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(input);
		player.setSprinting(false);
	}

	// ==================================================================
	// Render submit — baked clips
	// ==================================================================

	private static void submit(SubmitCustomGeometryEvent event) {
		if (!UnderbellyBakedClips.hasPending()) return;
		UnderbellyBakedClips.bakePending(event.getSubmitNodeCollector(),
				event.getLevelRenderState().cameraRenderState);
	}

	// ==================================================================
	// Camera shake
	// ==================================================================

	/**
	 * Adds the shake to the camera angles: each source falls off linearly with distance over its
	 * radius and decays over its ticks, scaled by the configured strength.
	 */
	private static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		// Shakes freeze while the game is paused. A strength of 0 or less turns them off.
		if (mc.level == null || mc.isPaused() || SHAKES.isEmpty()) return;
		double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
		if (strength <= 0) return;

		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 eye = event.getCamera().position();
		double amplitude = 0;
		for (Shake s : SHAKES) {
			double age = now - s.start();
			if (age < 0 || age > s.ticks()) continue;
			// For example, intensity 0.35 with radius 16, seen from 4 blocks at tick 2 of 8, gives
			// 0.35 × 0.75 × 0.75 = 0.197. At strength 1 that is 0.59°.
			double fall = Math.clamp(1.0 - eye.distanceTo(s.at()) / s.radius(), 0.0, 1.0);
			amplitude += s.intensity() * (1.0 - age / s.ticks()) * fall;
		}
		if (amplitude <= 1.0e-4) return;

		// Each axis uses its own frequency so they do not swing together. Roll is scaled to 0.4 of
		// pitch and yaw.
		double w = now * 4.5;
		// The total is capped at 3 degrees however many sources overlap.
		double degrees = Math.min(3.0, amplitude * 3.0 * strength);
		event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1.0) * degrees));
		event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
		event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2.0) * degrees * 0.4));
	}

	// ==================================================================
	// Buffer build — everything the afterLevel pass draws
	// ==================================================================

	/** False while no Epithet, marker, trail, inscription or aim ring is alive. */
	static boolean hasVisuals() {
		return !US.isEmpty() || !MARKERS.isEmpty() || !TRAILS.isEmpty() || !UnderbellyInscriptions.isEmpty()
				|| (aiming && !aimSent);
	}

	static void buildBatch(ClientLevel level, double now, float partial) {
		Vec3 cam = new Vec3(UnderbellyVfxBatch.camX, UnderbellyVfxBatch.camY, UnderbellyVfxBatch.camZ);
		double maxSq = RENDER_DISTANCE * RENDER_DISTANCE;

		// -- Epithets -------------------------------------------------------
		for (U u : US.values()) {
			Entity caster = level.getEntity(u.casterId);
			double age = (now - u.phaseStart) / 20.0;
			switch (u.phase) {
				case HAND -> {
					if (caster == null || caster.isInvisible()) break;
					Vec3 at = handPoint(caster, partial);
					Quaternionf rot = orient(handFacing(caster, partial));
					boolean building = age < u.handForm;
					if (building) {
						double now01 = 1.0 - ease(age / u.handForm); // 1 formless → 0 whole
						// The clip time is stretched so that a shortened build still plays the
						// whole FORM-long clip. With handForm 0.12, age 0.06 plays clip time 0.1,
						// which is halfway.
						UnderbellyVfxBatch.model("underbelly_epithet", "epithet_form", age * FORM / u.handForm, false,
								at, rot, HAND_SCALE,
								look(level, u.casterId, u.colour, "underbelly_epithet", 1f, 0f, u.seed, (float) now01));
					} else {
						UnderbellyVfxBatch.model("underbelly_epithet", "epithet_held", age - u.handForm, true,
								at, rot, HAND_SCALE,
								look(level, u.casterId, u.colour, "underbelly_epithet", 1f, 0f, u.seed, 0f));
					}
				}
				case CHARGE -> {
					if (caster == null) break;
					Vec3 face = UnderbellyInscriptions.facing(caster, partial);
					// Only the upward offset scales with body height. The forward offset is a
					// fixed number of blocks.
					Vec3 at = caster.getPosition(partial)
							.add(0, UnderbellyClient.GIANT_UP * caster.getBbHeight() / 1.8, 0)
							.add(face.scale(UnderbellyClient.GIANT_FORWARD));
					double charge = UnderbellyModels.length("underbelly_epithet_giant", "giant_charge");
					if (age < charge) {
						// The ease clamps, so the giant stays fully unformed before 0.15 s and is
						// whole by 1.35 s. For example, age 0.75 gives x = 0.5, so unformed = 0.5.
						double unformed = 1.0 - ease((age - GIANT_FORM_FROM)
								/ (GIANT_FORM_TO - GIANT_FORM_FROM));
						UnderbellyVfxBatch.model("underbelly_epithet_giant", "giant_charge", age, false,
								at, orient(face), 1f, look(level, u.casterId, u.colour,
										"underbelly_epithet_giant", 1f, 0f, u.seed, (float) unformed));
					} else {
						UnderbellyVfxBatch.model("underbelly_epithet_giant", "giant_hold", age - charge, true,
								at, orient(face), 1f, look(level, u.casterId, u.colour,
										"underbelly_epithet_giant", 1f, 0f, u.seed, 0f));
					}
				}
				case FLY -> {
					if (u.path == null) break;
					double t = now;
					Vec3 at = u.path.at(t);
					if (at.distanceToSqr(cam) > maxSq) break;
					Quaternionf rot = orient(u.path.dir(t));
					String model = u.giant ? "underbelly_epithet_giant" : "underbelly_epithet";
					String clip = u.giant ? "giant_fly" : "epithet_fly";
					UnderbellyVfxBatch.model(model, clip, age, true, at, rot, u.scale,
							look(level, u.casterId, u.colour, model, 1f, 0f, u.seed, 0f));
				}
				case HOVER -> {
					if (u.end == null || u.end.distanceToSqr(cam) > maxSq) break;
					UnderbellyVfxBatch.model("underbelly_epithet", "epithet_hover", age, true,
							u.end, orient(u.dir), u.scale,
							look(level, u.casterId, u.colour, "underbelly_epithet", 1f, 0f, u.seed, 0f));
				}
				case DISSIPATE -> {
					// The dissolve ramps up to 0.9 over the 0.4 s window.
					if (u.end == null || age > DISSIPATE) break;
					String model = u.giant ? "underbelly_epithet_giant" : "underbelly_epithet";
					if (u.giant) {
						// The giant has no dissipate clip: its hold clip dissolves instead
						UnderbellyVfxBatch.model(model, "giant_hold", age, true,
								u.end, orient(u.dir), 1f, look(level, u.casterId, u.colour,
										model, 1f, (float) (ease(age / DISSIPATE) * 0.9), u.seed, 0f));
					} else {
						float scale = u.scale * (u.small ? 0.6f : 1f)
								* (u.end == null ? 1f : 1f);
						UnderbellyVfxBatch.model(model, "epithet_dissipate", age, false,
								u.end, orient(u.dir), scale, look(level, u.casterId, u.colour,
										model, 1f, (float) (ease(age / DISSIPATE) * 0.9), u.seed, 0f));
					}
				}
				default -> { }
			}
		}

		// -- Flight trails --------------------------------------------------
		double seconds = now / 20.0;
		for (Trail t : TRAILS) {
			UnderbellyFlightPath path = t.path();
			// Trail times are in seconds. The head function converts them back to ticks for the
			// path.
			double t0 = path.startTick() / 20.0;
			double t1 = path.ended() ? path.endTick() / 20.0 : Double.POSITIVE_INFINITY;
			// Culling uses where the head is now, not the whole trail.
			if (path.at(now).distanceToSqr(cam) > maxSq) continue;
			UnderbellyTrail.Path head = (s, out) -> {
				Vec3 p = path.at(s * 20.0);
				out[0] = p.x;
				out[1] = p.y;
				out[2] = p.z;
			};
			UnderbellyVfxBatch.trail(UnderbellyTrail.Spec.of(head, t0, t1, t.scale(),
							t.giant(), Math.floorMod(t.seed(), 9973L) / 7.0), seconds,
					look(level, t.casterId(), t.colour(), "underbelly_epithet", 1f, 0f, t.seed(), 0f));
		}

		// -- Markers --------------------------------------------------------
		for (Marker m : MARKERS) {
			double age = (now - m.start()) / 20.0;
			if (age < 0) continue;
			switch (m.kind()) {
				case HIT -> {
					if (age < HIT_LEN) {
						UnderbellyVfxBatch.model("underbelly_hit", "hit", age, false, m.at(),
								orient(m.dir()), m.scale(),
								look(level, m.casterId(), m.colour(), "underbelly_hit", 1f, 0f, m.seed(), 0f));
					}
				}
				case EMERGE -> {
					if (age < EMERGE_LEN) {
						UnderbellyVfxBatch.model("underbelly_emerge", "emerge", age, false, m.at(),
								orient(m.dir()), m.scale(),
								look(level, m.casterId(), m.colour(), "underbelly_emerge", 1f, 0f, m.seed(), 0f));
					}
				}
				case HEAL -> {
					Entity e = level.getEntity(m.entityId());
					Vec3 at = e != null ? e.getPosition(partial) : m.at();
					if (age < HEAL_LEN) {
						UnderbellyVfxBatch.model("underbelly_heal", "heal", age, false, at, null,
								m.scale(), look(level, m.casterId(), 2, "underbelly_heal", 1f, 0f, m.seed(), 0f));
					}
				}
				case ROOT -> {
					Entity e = level.getEntity(m.entityId());
					Vec3 at = e != null ? e.getPosition(partial) : m.at();
					ring(level, m.casterId(), m.colour(), at, age, m.ticks() / 20.0, m.scale(), m.seed());
				}
				case BURST -> {
					if (age < BURST_LEN) {
						UnderbellyVfxBatch.model("underbelly_opium_burst", "burst", age, false, m.at(),
								orient(m.dir()), m.scale(),
								look(level, m.casterId(), m.colour(), "underbelly_opium_burst", 1f, 0f, m.seed(), 0f));
					}
				}
				case FIRE -> {
					Entity caster = level.getEntity(m.casterId());
					if (caster == null || caster.isInvisible()) break;
					// Fades out over the last 0.6 s of its length
					double len = m.ticks() / 20.0;
					if (age >= len) break;
					// For example, with a 1.2 s flame, age 0.9 gives (0.9 - 0.6) / 0.6 = 0.5, so
					// fade = 0.5.
					float fade = (float) (1.0 - Math.clamp((age - (len - 0.6)) / 0.6, 0.0, 1.0));
					UnderbellyVfxBatch.model("underbelly_hand_fire", "hand_fire", age, false,
							handPoint(caster, partial),
							orient(handFacing(caster, partial)), 1f,
							look(level, m.casterId(), m.colour(), "underbelly_hand_fire", fade, 0f, m.seed(), 0f));
				}
			}
		}

		// -- Aim ring on the ground ----------------------------------------
		Minecraft mc = Minecraft.getInstance();
		if (aiming && !aimSent && mc.player != null) {
			Vec3 at = aimPoint(mc.player, partial, aimRange);
			// An infinite duration keeps the aim ring in its hold loop for as long as aiming
			// lasts.
			ring(level, mc.player.getId(), 0, at, (now - aimStart) / 20.0, Double.POSITIVE_INFINITY, AIM_RADIUS, 4L);
		}
	}

	/** In, hold, out. */
	private static void ring(ClientLevel level, int casterId, int colour, Vec3 at,
	                         double age, double dur, float radius, long seed) {
		if (age < 0) return;
		String model = "underbelly_root";
		// The 0.25 s intro counts inside the duration. The 0.3 s outro plays after it.
		if (age < ROOT_IN) {
			UnderbellyVfxBatch.model(model, "root_in", age, false, at, null, radius,
					look(level, casterId, colour, model, 1f, 0f, seed, 0f));
		} else if (age < dur) {
			UnderbellyVfxBatch.model(model, "root_hold", age - ROOT_IN, true, at, null, radius,
					look(level, casterId, colour, model, 1f, 0f, seed, 0f));
		} else if (age < dur + ROOT_OUT) {
			UnderbellyVfxBatch.model(model, "root_out", age - dur, false, at, null, radius,
					look(level, casterId, colour, model, 1f, (float) ease((age - dur) / ROOT_OUT), seed, 0f));
		}
	}

	// ==================================================================
	// Math the renderer and the impact share
	// ==================================================================

	static Vec3 handPoint(Entity caster, float partial) {
		Minecraft mc = Minecraft.getInstance();
		// First person: a point ahead of the eye, to the right and slightly below.
		if (caster == mc.player && mc.options.getCameraType().isFirstPerson()) {
			Vec3 look = caster.getViewVector(partial);
			Vec3 flat = new Vec3(look.x, 0, look.z);
			flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
			Vec3 right = new Vec3(-flat.z, 0, flat.x);
			return caster.getEyePosition(partial).add(look.scale(0.75))
					.add(right.scale(0.32)).add(0, -0.12, 0);
		}
		// Otherwise a fixed point off the body, scaled with its height.
		double k = caster.getBbHeight() / 1.8;
		Vec3 f = UnderbellyInscriptions.facing(caster, partial);
		Vec3 right = new Vec3(-f.z, 0, f.x);
		return caster.getPosition(partial).add(0, 1.95 * k, 0)
				.add(f.scale(0.30 * k)).add(right.scale(0.36 * k));
	}

	/** The horizontal look direction, or the body facing when looking straight up or down. */
	private static Vec3 handFacing(Entity caster, float partial) {
		Vec3 look = caster.getViewVector(partial);
		Vec3 flat = new Vec3(look.x, 0, look.z);
		return flat.lengthSqr() < 1.0e-6 ? UnderbellyInscriptions.facing(caster, partial)
				: flat.normalize();
	}

	/** The look ray against the blocks, out to range. */
	private static Vec3 aimPoint(LocalPlayer player, float partial, double range) {
		Vec3 eye = player.getEyePosition(partial);
		Vec3 dir = player.getViewVector(partial);
		// Only block colliders stop the ray and fluids are ignored. A miss places the ring at full
		// range.
		BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(dir.scale(range)),
						ClipContext.Block.COLLIDER,
						ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.BLOCK
				? hit.getLocation() : eye.add(dir.scale(range));
	}

	/** The ground below the point (up to 6 blocks down), or the point itself. */
	private static Vec3 ground(ClientLevel level, Vec3 at) {
		// The probe starts half a block above the point, so an impact resting on a surface still
		// finds it.
		BlockHitResult hit = level.clip(new ClipContext(
				at.add(0, 0.5, 0), at.add(0, -6, 0),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				CollisionContext.empty()));
		return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : at;
	}

	private static int palette(ClientLevel level, int casterId) {
		int rgb = UnderbellyModels.reiatsu(level, casterId);
		// A negative reiatsu value means there is none, and this fixed colour is used instead.
		return rgb < 0 ? 0xFFBF33 : rgb;
	}

	/** Smoothstep over 0..1. */
	private static double ease(double x) {
		// For example, 0.25 gives 0.0625 × 2.5 = 0.15625.
		x = Math.clamp(x, 0.0, 1.0);
		return x * x * (3 - 2 * x);
	}

	private static UnderbellyVfxBatch.Look look(ClientLevel level, int casterId, int colour,
	                                String model, float fade, float dissolve, long seed, float unformed) {
		// The seed is folded to 0..96.
		return new UnderbellyVfxBatch.Look(colour, UnderbellyModels.palette(colour,
				UnderbellyModels.reiatsu(level, casterId)), fade, UnderbellyModels.power(model),
				dissolve, Math.floorMod(seed, 97L), unformed, 1f);
	}

	/** Rotation that maps the model's +Z onto -dir, Y kept as upright as possible. */
	static Quaternionf orient(Vec3 dir) {
		// Model +Z is mapped onto the reverse of the travel direction. A null or near-zero
		// direction falls back to +Z, so the basis below never normalizes a zero vector.
		Vec3 z = dir == null || dir.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1)
				: dir.normalize().scale(-1);            // scene +Z = -dir
		// Near straight up or down, world up is almost parallel to z and the cross product would
		// collapse. Past |z.y| = 0.985, world X is used as the up hint instead.
		Vec3 up = Math.abs(z.y) > 0.985 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 x = up.cross(z).normalize();               // scene +X
		Vec3 y = z.cross(x);                            // scene +Y = z x x
		// JOML's constructor fills the matrix column by column, so x, y and z become its columns
		// and model X, Y, Z land on them. setFromNormalized needs this basis to be orthonormal,
		// which the normalized z and x and their cross product give.
		Matrix3f m = new Matrix3f(
				(float) x.x,  (float) x.y,  (float) x.z,
				(float) y.x,  (float) y.y,  (float) y.z,
				(float) z.x,  (float) z.y,  (float) z.z
		);
		return new Quaternionf().setFromNormalized(m);
	}
}
