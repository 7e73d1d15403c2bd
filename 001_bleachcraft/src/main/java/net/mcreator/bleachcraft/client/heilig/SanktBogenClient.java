/*
 * Client half of the Sankt Bogen ability: payloads arriving in accept create, update, cancel or
 * drop one Cast per caster id in ACTIVE, and event listeners registered on first use then drive
 * those casts. Each client tick advances tracking and schedules timed sounds and debris, the
 * camera event sums impact shake, extraction turns every cast's current phase into renderer states
 * stored on the level render state, and the custom-geometry event draws them. All timing is taken
 * from seconds since the cast's start tick, so visuals and sounds are recomputed from the clock
 * rather than stepped. A local caster's movement and interaction input is swallowed until the
 * release ends, and a level change or logout clears everything.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.quincy.SanktBogenMath;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.SanktBogenPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sankt Bogen, client side.
 *
 * <p>Receives {@link SanktBogenPayload}s and drives the bow, arrow, impact and
 * burst visuals, the cast sounds, the impact screen shake and the local
 * caster's input freeze.</p>
 */
public final class SanktBogenClient {
	/** Hard cap on simultaneous casts. */
	static final int MAX_CASTS = 16;
	/** Render distance (blocks). Beyond it a cast is not drawn. */
	static final double RENDER_DISTANCE = 192.0;
	/** Seconds before actual impact that we start the hit sound. */
	static final double IMPACT_HIT = 0.15;

	/**
	 * Carries one frame's extracted submissions from extract to submit; it holds null when nothing
	 * should be drawn.
	 */
	private static final ContextKey<List<Object>> FRAMES =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "sankt_bogen_frames"));

	/**
	 * Live casts keyed by caster entity id, so a caster never has two casts at once.
	 */
	private static final Map<Integer, Cast> ACTIVE = new HashMap<>();
	/**
	 * One renderer per kind, created lazily by renderer and reused for every cast.
	 */
	private static final Map<SanktBogenVfxRenderer.Kind, SanktBogenVfxRenderer> RENDERERS =
			new EnumMap<>(SanktBogenVfxRenderer.Kind.class);
	private static final RandomSource RANDOM = RandomSource.create();
	/** Arrow-mesh correction applied on top of the bow rotation for nocked arrows. */
	private static final Quaternionf ARROW_REST = new Quaternionf().rotationX((float) Math.toRadians(-90.0));
	/**
	 * The level the ACTIVE casts belong to; any other level seen by ensureLevel or the tick wipes
	 * them first.
	 */
	private static ClientLevel activeLevel;
	private static boolean registered;
	/**
	 * Game tick until which the local player is frozen; MIN_VALUE means not frozen, since every
	 * game time compares above it.
	 */
	private static long casterFreezeUntil = Long.MIN_VALUE;

	private SanktBogenClient() {}

	// =====================================================================
	// Packet ingress
	// =====================================================================

	/** Handles one Sankt Bogen payload. */
	public static void accept(SanktBogenPayload p) {
		// Listeners are hooked up lazily on the first payload, so nothing runs before Sankt Bogen
		// is ever used.
		ensureRegistered();
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || p == null) return;
		ensureLevel(level);
		int id = p.casterId();
		// The tick 3.6 seconds after the cast start, converted by SanktBogenMath.ticks; facing
		// hold and input freeze both last until then.
		long releaseEnd = p.startTick() + SanktBogenMath.ticks(3.6);
		switch (p.phase()) {
			case START -> {
				// A new START replaces the caster's previous cast, stopping its hold sound first;
				// the removal happens before the cap check so a restart never counts against the
				// cap.
				Cast old = ACTIVE.remove(id);
				if (old != null) old.stop(mc);
				if (ACTIVE.size() >= MAX_CASTS) return; // at the cap: deliver nothing
				ACTIVE.put(id, new Cast(level, p));
				// Hold the caster's facing until the release ends.
				AbilityFacingHold.track(id, releaseEnd);
				// Only the local player's own cast freezes input.
				if (mc.player != null && mc.player.getId() == id) casterFreezeUntil = releaseEnd;
			}
			case VOLLEY -> {
				Cast c = ACTIVE.get(id);
				// A volley whose start tick does not match the stored cast, or with no stored
				// cast, rebuilds the cast from this payload so a missed START still shows the
				// volley.
				if (c == null || c.startTick != p.startTick()) {
					if (c != null) c.stop(mc);
					// Must not clobber another live cast when at the cap:
					// if we're full and there's no matching cast, deliver nothing.
					if (ACTIVE.size() >= MAX_CASTS && c == null) return;
					c = new Cast(level, p);
					ACTIVE.put(id, c);
				}
				// The volley payload overwrites aim, frame and shots; the cast object itself is
				// kept so its played-sound keys survive.
				c.volley(level, p);
			}
			// CANCEL keeps the cast in ACTIVE so its unwind animation and cancel sound can play
			// out until finished drops it one second later.
			case CANCEL -> {
				Cast c = ACTIVE.get(id);
				if (c != null) c.cancel(p.gameTime(), mc);
				AbilityFacingHold.release(id);
				if (mc.player != null && mc.player.getId() == id) casterFreezeUntil = Long.MIN_VALUE;
			}
			// CLEAR drops the cast at once with no cancel visuals.
			case CLEAR -> {
				Cast c = ACTIVE.remove(id);
				if (c != null) c.stop(mc);
				AbilityFacingHold.release(id);
				if (mc.player != null && mc.player.getId() == id) casterFreezeUntil = Long.MIN_VALUE;
			}
		}
	}

	// =====================================================================
	// Helpers
	// =====================================================================

	static SanktBogenVfxRenderer renderer(SanktBogenVfxRenderer.Kind kind) {
		// The enum kind is passed to the renderer constructor, so each renderer knows which kind
		// it draws.
		return RENDERERS.computeIfAbsent(kind, SanktBogenVfxRenderer::new);
	}

	/** Rotation whose local axes are the frame's side/up/back, so local -Z is the
	 *  fire direction. */
	static Quaternionf frameRotation(SanktBogenMath.Frame frame) {
		// Matrix columns are side, up and the negated forward, which makes local -Z the fire
		// direction; getNormalizedRotation orthonormalizes slightly skewed frames.
		Vector3f x = vec(frame.s());
		Vector3f y = vec(frame.n());
		Vector3f z = vec(frame.f()).negate();
		return new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf());
	}

	/** Rotation whose local +Y points along {@code axis}. */
	static Quaternionf yAlong(Vec3 axis) {
		Vector3f y = vec(axis).normalize();
		Vector3f ref = new Vector3f(0f, 1f, 0f);
		// Horizontal side axis from up crossed with the target axis; for a vertical axis the cross
		// product is near zero, so +X is used instead to avoid normalizing a zero vector.
		Vector3f x = ref.cross(y);
		if (x.lengthSquared() < 1.0e-6f) x.set(1f, 0f, 0f);
		else x.normalize();
		// Third axis completes a right-handed basis from the side and target axes.
		Vector3f z = new Vector3f(x).cross(y).normalize();
		return new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf());
	}

	/** A yaw rotation facing the horizontal direction {@code fwdFlat} (Minecraft
	 *  forward is -Z). */
	static Quaternionf facing(Vec3 fwdFlat) {
		// Example: fwdFlat (1, 0, 0) gives atan2(-1, -0) = -90 degrees, and that Y rotation
		// carries the model's -Z forward onto +X; fwdFlat (0, 0, -1) gives zero rotation.
		return new Quaternionf().rotationY((float) Math.atan2(-fwdFlat.x, -fwdFlat.z));
	}

	private static Vector3f vec(Vec3 v) {
		return new Vector3f((float) v.x, (float) v.y, (float) v.z);
	}

	// =====================================================================
	// Lifecycle & input freeze
	// =====================================================================

	private static void ensureRegistered() {
		// Guard makes registration one-time; listeners are never removed, clear only empties
		// state.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(SanktBogenClient::tick);
		NeoForge.EVENT_BUS.addListener(SanktBogenClient::extract);
		NeoForge.EVENT_BUS.addListener(SanktBogenClient::submit);
		NeoForge.EVENT_BUS.addListener(SanktBogenClient::camera);
		NeoForge.EVENT_BUS.addListener(SanktBogenClient::logout);
		// Freeze listeners use highest priority so they cancel or blank input before
		// normal-priority listeners see it.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SanktBogenClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SanktBogenClient::freezeInteraction);
	}

	/**
	 * A dead or absent player is never frozen, so death immediately frees input even if the freeze
	 * tick lies ahead.
	 */
	private static boolean localFrozen() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || !mc.player.isAlive()) return false;
		return mc.level.getGameTime() < casterFreezeUntil;
	}

	private static void freezeMovement(MovementInputUpdateEvent event) {
		// The local caster cannot move while drawing the bow.
		if (!localFrozen()) return;
		// Both the key presses and the movement vector are cleared, so neither digital keys nor
		// analogue input moves the caster.
		event.getInput().keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	// Attack/use/pick clicks are swallowed while the caster is frozen, unless a screen is open.
	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		// Clicks in an open screen pass through so menus stay usable during the freeze.
		if (!localFrozen() || Minecraft.getInstance().gui.screen() != null) return;
		event.setSwingHand(false); // no hand swing
		event.setCanceled(true);
	}

	/**
	 * Per client tick: expire finished casts, then update aim tracking and fire timed sounds and
	 * debris for the rest.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Leaving the world empties everything and stops hold sounds.
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		// While paused no tracking or sounds advance; game time does not advance either, so
		// nothing is skipped when play resumes.
		if (mc.isPaused()) return;
		double now = mc.level.getGameTime();
		Iterator<Map.Entry<Integer, Cast>> it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			Cast c = it.next().getValue();
			// The iterator's remove lets a finished cast leave ACTIVE during iteration without a
			// concurrent-modification failure.
			if (c.finished(now)) {
				c.stop(mc);
				it.remove();
				continue;
			}
			c.track(mc.level, now);
			c.tickEvents(mc, now);
		}
	}

	// =====================================================================
	// Screen shake
	// =====================================================================

	private static void camera(ViewportEvent.ComputeCameraAngles event) {
		// Screen shake applies only to casts of the current level and is scaled by the config
		// strength; zero or negative strength disables it.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level != activeLevel || mc.isPaused() || ACTIVE.isEmpty()) return;
		double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
		if (strength <= 0.0) return;
		// Partial tick added so the shake phase moves smoothly between ticks.
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 eye = event.getCamera().position();
		double amplitude = 0.0;
		// Amplitudes from all casts add, so simultaneous impacts shake harder up to the cap below.
		for (Cast c : ACTIVE.values()) amplitude += c.shake(now, eye);
		if (amplitude <= 1.0e-4) return;
		double w = now * 4.5;
		// Example: one arrival 0.1 s old at 12 blocks contributes 0.16 * (1 - 0.1/0.35) * 0.5 ≈
		// 0.057, giving 0.057 * 12 ≈ 0.69 degrees at strength 1; the result never exceeds 3.5
		// degrees.
		double degrees = Math.min(3.5, amplitude * 12.0 * strength);
		// Pitch, yaw and roll use sines of different frequency and phase so the shake does not
		// move along one line; roll is damped to 40%.
		event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1.0) * degrees));
		event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
		event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2.0) * degrees * 0.4));
	}

	// =====================================================================
	// Render pipeline
	// =====================================================================

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Cleared first on every frame so a previous frame's submissions are never redrawn when
		// casts end or the level changes.
		event.getRenderState().setRenderData(FRAMES, null);
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partial;
		Vec3 camera = event.getCamera().position();
		List<Object> out = new ArrayList<>();
		for (Cast c : ACTIVE.values()) c.extract(out, event, now, partial, camera);
		// Only a non-empty list is stored, keeping submit's null check as the single skip path;
		// the stored list is an unmodifiable copy.
		if (!out.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		// Draws the states prepared during extraction in list order, one render pass per
		// submission.
		List<Object> frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null) return;
		CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
		PoseStack pose = event.getPoseStack();
		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		for (Object object : frames) {
			if (object instanceof VfxSubmission submission) {
				renderer(submission.kind).performRenderPass(submission.state, pose, collector, cameraState);
			}
		}
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * A different level means every stored entity id and position is stale, so all casts are
	 * stopped before the new level is adopted.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	/**
	 * Stops every cast's hold sound and facing hold before emptying the map, and lifts any input
	 * freeze.
	 */
	static void clear() {
		Minecraft mc = Minecraft.getInstance();
		for (Cast c : ACTIVE.values()) c.stop(mc);
		ACTIVE.clear();
		activeLevel = null;
		casterFreezeUntil = Long.MIN_VALUE;
	}

	// =====================================================================
	// One cast
	// =====================================================================

	private record VfxSubmission(SanktBogenVfxRenderer.Kind kind, GeoRenderState state) {}

	/** One caster's cast. The visuals are derived from the seconds since
	 *  startTick plus the smoothing fields, so cancelling is "set a clock". */
	private static final class Cast {
		/**
		 * Caster entity id; also the key in ACTIVE and the identity HoldLoop checks against.
		 */
		final int id;
		final long startTick;
		Vec3 feet;
		/** Live aim, smoothed toward the tracked target each tick. */
		Vec3 aimPrev;
		Vec3 aimNow;
		Vec3 lookFlat = new Vec3(0.0, 0.0, 1.0);
		/** Frozen at VOLLEY. */
		SanktBogenMath.Frame volleyFrame;
		List<SanktBogenMath.Shot> shots = List.of();
		/**
		 * Ground block under each impact, indexed by Shot.i(), sampled at volley time; null means
		 * no debris for that shot.
		 */
		BlockState[] ground = new BlockState[6];
		/**
		 * Set once a shot's arrival has been handled so debris is spawned at most once.
		 */
		final boolean[] dust = new boolean[6];

		// --- view-only renderer state ---
		final SanktBogenVfxObject bow = new SanktBogenVfxObject();
		final SanktBogenVfxObject summon = new SanktBogenVfxObject();
		final SanktBogenVfxObject[] arrows = new SanktBogenVfxObject[6];
		final SanktBogenVfxObject[] impacts = new SanktBogenVfxObject[6];
		final SanktBogenVfxObject[] bursts = new SanktBogenVfxObject[6];
		/**
		 * Keys of timed sounds already handled; makes each sound one-shot even though tickEvents
		 * runs every tick.
		 */
		final Set<String> played = new HashSet<>();
		/**
		 * NaN means not cancelled; otherwise the cast-relative second at which cancel happened.
		 */
		double cancelSeconds = Double.NaN;
		HoldLoop loop;
		/**
		 * Starts from an empty-appearance snapshot and default colour, replaced in the constructor
		 * when the caster is a loaded living entity.
		 */
		ReiatsuProfileSnapshot profile = ReiatsuProfileSnapshot.capture(null);
		int color = 0x00BFFF;

		Cast(ClientLevel level, SanktBogenPayload start) {
			this.id = start.casterId();
			this.startTick = start.startTick();
			this.feet = start.anchor();
			for (int i = 0; i < arrows.length; i++) {
				arrows[i] = new SanktBogenVfxObject();
				impacts[i] = new SanktBogenVfxObject();
				bursts[i] = new SanktBogenVfxObject();
			}
			Entity caster = level.getEntity(id);
			if (caster instanceof LivingEntity living) {
				AppearanceVariables appearance = AppearanceVariables.get(living);
				profile = ReiatsuProfileSnapshot.capture(appearance);
				// The mask keeps only the RGB bits, dropping any alpha from the profile colour.
				color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF;
				lookFlat = SanktBogenMath.flat(ShoulderAim.look(living, 1f));
			}
			// Initial aim from a point 1.62 above the anchor along the flat look, with -1 meaning
			// no block was hit; prev and now match so the first frames do not interpolate.
			aimNow = aimPrev = SanktBogenMath.resolveAim(feet.add(0, 1.62, 0), lookFlat, -1.0, feet);
		}

		/**
		 * Converts game ticks to seconds at 20 ticks per second; negative before the start tick.
		 */
		double seconds(double now) {return (now - startTick) / 20.0;}

		/**
		 * True only from the cancel second onward; before it the cast still shows its earlier
		 * phases.
		 */
		boolean cancelled(double s) {return !Double.isNaN(cancelSeconds) && s >= cancelSeconds;}

		// --- authoritative state from payloads ---

		void volley(ClientLevel level, SanktBogenPayload p) {
			// No volley, no shots.
			if (!p.hasVolley()) return;
			// Setting volleyFrame freezes the frame: track stops updating and frame returns this
			// value from now on.
			volleyFrame = p.frame();
			lookFlat = SanktBogenMath.flat(p.look());
			// Both aim samples are overwritten so interpolation does not blend from the last live
			// aim to the authoritative one.
			aimNow = aimPrev = p.aim();
			shots = p.shots();
			// Sample the ground block at each impact now, for the debris later.
			for (SanktBogenMath.Shot sh : shots) {
				// The sample point is moved 0.05 blocks along the shot direction from the impact;
				// if that block is air the block below is tried.
				BlockPos impact = BlockPos.containing(sh.impact().subtract(sh.dir().scale(-0.05)));
				BlockState under = level.getBlockState(impact);
				if (under.isAir()) under = level.getBlockState(impact.below());
				ground[sh.i()] = under.isAir() ? null : under;
			}
		}

		void cancel(long gameTime, Minecraft mc) {
			// Cancel time is clamped to zero so a cancel before the start does not produce a
			// negative second.
			cancelSeconds = Math.max(0.0, (gameTime - startTick) / 20.0);
			stopLoop(mc);
			play(BleachSounds.HEILIG_SANKT_BOGEN_CANCEL, frame(cancelSeconds, 1f).centre(), 1.0f, 1.0f);
		}

		boolean finished(double now) {
			double s = seconds(now);
			// A cancelled cast lives one more second so the unwind clip can finish.
			if (!Double.isNaN(cancelSeconds)) return s > cancelSeconds + 1.0;
			// Before any VOLLEY there are no shots; fall back to the upper bound so
			// the cast always ends.
			double end = shots.isEmpty() ? SanktBogenMath.castEndBound() : SanktBogenMath.castEnd(shots);
			// Also drop a cast whose start lies far in the future.
			return s > end + 0.5 || s < -40.0;
		}

		/**
		 * Releases both the hold sound and the caster's facing hold; called whenever a cast leaves
		 * ACTIVE.
		 */
		void stop(Minecraft mc) {
			stopLoop(mc);
			AbilityFacingHold.release(id);
		}

		void stopLoop(Minecraft mc) {
			if (loop != null && mc != null) mc.getSoundManager().stop(loop);
			loop = null;
		}

		// --- tracking + audio ---

		void track(ClientLevel level, double now) {
			// After the volley the aim is authoritative and frozen, so live tracking stops.
			if (volleyFrame != null) return;
			Entity e = level.getEntity(id);
			if (e == null) return;
			feet = e.position();
			Vec3 eye = e.getEyePosition();
			Vec3 look = SanktBogenMath.safeNormalize(ShoulderAim.look(e, 1f), lookFlat);
			// Ray of 32 blocks from the eye; a block hit gives its distance, a miss gives -1, and
			// resolveAim turns either into a raw target.
			BlockHitResult hit = level.clip(new ClipContext(
					eye, eye.add(look.scale(32.0)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
			double hitDistance = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().distanceTo(eye) : -1.0;
			Vec3 raw = SanktBogenMath.resolveAim(eye, look, hitDistance, feet);
			// Exponential smoothing per tick: alpha = 1 - e^(-0.4167) ≈ 0.34, so each tick closes
			// about a third of the gap between smoothed and raw aim.
			double alpha = 1.0 - Math.exp(-0.4166666666666667);
			aimPrev = aimNow;
			aimNow = aimNow.add(raw.subtract(aimNow).scale(alpha));
			lookFlat = SanktBogenMath.flat(look);
		}

		/** The frozen volley frame, or a live frame from the smoothed aim. */
		SanktBogenMath.Frame frame(double s, float partial) {
			if (volleyFrame != null) return volleyFrame;
			Vec3 aim = aimPrev.add(aimNow.subtract(aimPrev).scale(partial));
			return SanktBogenMath.frameFor(feet, lookFlat, aim);
		}

		/**
		 * Fires a keyed event once when its time passes; the key is marked even when too late.
		 */
		boolean due(String key, double at, double s) {
			if (s < at || played.contains(key)) return false;
			played.add(key);
			// Example: joining at s = 2.0 marks "cast" (due at 0.0) played but returns false
			// because 2.0 is at least 0.5 past it.
			return s - at < 0.5; // a rejoin mid-cast replays nothing ancient
		}

		/**
		 * Sound timeline: cast at 0, form at 0.35, one nock per slot, hold loop between 1.9 and
		 * 3.0, release at 3.0, then flight and impact per shot; nothing plays once cancelled.
		 */
		void tickEvents(Minecraft mc, double now) {
			double s = seconds(now);
			ClientLevel level = mc.level;
			if (level == null || cancelled(s)) return;
			SanktBogenMath.Frame f = frame(s, 1f);
			if (due("cast", 0.0, s))
				play(BleachSounds.HEILIG_SANKT_BOGEN_CAST, feet.add(0, 1.5, 0), 1.0f, 1.0f);
			if (due("form", 0.35, s))
				play(BleachSounds.HEILIG_SANKT_BOGEN_FORM, f.centre(), 1.0f, 1.0f);
			for (int i = 0; i < 6; i++) {
				if (due("nock" + i, SanktBogenMath.nockAt(i), s))
					play(BleachSounds.HEILIG_SANKT_BOGEN_NOCK, SanktBogenMath.slotNock(f, i),
							0.6f, SanktBogenMath.nockPitch(i));
			}
			// The loop is not routed through due, so a join anywhere inside the window still
			// starts it; the "loop" key makes that happen once per cast.
			if (s >= 1.9 && s < 3.0
					&& loop == null && !played.contains("loop")) {
				played.add("loop");
				loop = new HoldLoop(this);
				mc.getSoundManager().play(loop);
			}
			if (due("release", 3.0, s))
				play(BleachSounds.HEILIG_SANKT_BOGEN_RELEASE, f.centre(), 1.0f, 1.0f);
			for (SanktBogenMath.Shot sh : shots) {
				if (due("flight" + sh.i(), sh.fire(), s))
					play(BleachSounds.HEILIG_SANKT_BOGEN_FLIGHT, sh.from(), 0.5f,
							0.95f + 0.1f * jitter(sh.i()));
				// Impact sound starts IMPACT_HIT seconds before arrival; shots with target 0 play
				// at full volume, others at 0.85.
				if (due("impact" + sh.i(), sh.arrive() - IMPACT_HIT, s))
					play(BleachSounds.HEILIG_SANKT_BOGEN_IMPACT, sh.impact(), sh.target() == 0 ? 1.0f : 0.85f, 1.0f);
				// Debris once per arrival, skipped if the arrival is long past.
				if (!dust[sh.i()] && s >= sh.arrive()) {
					dust[sh.i()] = true;
					// The flag is set even when the arrival is over 0.5 s old, so stale debris is
					// skipped for good rather than retried.
					if (s - sh.arrive() < 0.5) debris(level, sh);
				}
			}
		}

		/**
		 * Spawns 28 block particles in a ring around the impact using the block sampled at volley
		 * time.
		 */
		void debris(ClientLevel level, SanktBogenMath.Shot sh) {
			BlockState ground = this.ground[sh.i()];
			if (ground == null) return;
			Vec3 p = sh.impact();
			for (int n = 0; n < 28; n++) {
				double a = RANDOM.nextDouble() * Math.PI * 2.0;
				double r = 0.4 + RANDOM.nextDouble() * 1.4;
				// Radius runs 0.4 to 1.8 and particles start at 60% of it; after the 0.18 scale,
				// upward speed runs 0.216 to 0.648 and outward speed is 0.18 times the radius.
				Vec3 v = new Vec3(Math.cos(a) * r, 1.2 + RANDOM.nextDouble() * 2.4, Math.sin(a) * r).scale(0.18);
				level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
						p.x + Math.cos(a) * r * 0.6, p.y + 0.2, p.z + Math.sin(a) * r * 0.6, v.x, v.y, v.z);
			}
		}

		// --- render ---

		double shake(double now, Vec3 eye) {
			// Shake per arrival lasts 0.35 s, falls linearly with age and with distance to zero at
			// 24 blocks; a cancelled cast gives none.
			double s = seconds(now);
			if (cancelled(s)) return 0.0;
			double a = 0.0;
			for (SanktBogenMath.Shot sh : shots) {
				double age = s - sh.arrive();
				if (age < 0.0 || age >= 0.35) continue;
				double dist = eye.distanceTo(sh.impact());
				double falloff = Math.max(0.0, 1.0 - dist / 24.0);
				a += 0.16 * (1.0 - age / 0.35) * falloff;
			}
			return a;
		}

		void extract(List<Object> out, ExtractLevelRenderStateEvent event, double now, float partial, Vec3 camera) {
			double s = seconds(now);
			// Nothing is drawn before the start tick or when the caster is beyond RENDER_DISTANCE;
			// squared distances avoid a square root.
			if (s < 0.0 || feet.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) return;
			SanktBogenMath.Frame f = frame(s, partial);
			Quaternionf bowRot = frameRotation(f);

			// Summon effect at the caster for the first 0.8 s, unless cancelled.
			if (s < 0.8 && !cancelled(s)) {
				Entity e = event.getLevel().getEntity(id);
				Vec3 showpos = e != null ? e.getPosition(partial) : feet;
				add(out, event, summon, SanktBogenVfxRenderer.Kind.SUMMON, "sankt_bogen_summon",
						s, false, showpos, facing(lookFlat), null, camera, partial, 9.0);
			}
			// The bow: one object, phase-switched (form, hold loop, release).
			String bowClip = null;
			double bowT = 0.0;
			boolean bowLoop = false;
			// Bow time is measured from 0.35 s, when the form sound plays: form runs 0.95 s, then
			// the hold clip loops every 0.8 s until bowReleaseAt, then the release clip runs 0.9
			// s.
			double bs = s - 0.35;
			double anchor = SanktBogenMath.bowReleaseAt();
			if (!Double.isNaN(cancelSeconds)) {
				// After a cancel at or past 0.35 s the release clip is shown from its 0.3 s point
				// for 0.6 s; before the cancel second the form clip is held at most at its 0.95 s
				// pose.
				if (cancelSeconds >= 0.35 && s >= cancelSeconds && s < cancelSeconds + 0.6) {
					bowClip = "sankt_bogen_bow_release";
					bowT = 0.3 + (s - cancelSeconds); // unwind, not a fresh fire
				} else if (s < cancelSeconds && bs >= 0.0) {
					bowClip = "sankt_bogen_bow_form";
					bowT = Math.min(bs, 0.95);
				}
			} else if (bs >= 0.0 && bs < 0.95) {
				bowClip = "sankt_bogen_bow_form";
				bowT = bs;
			} else if (bs >= 0.95 && s < anchor) {
				bowClip = "sankt_bogen_bow_hold";
				// Hold time wraps every 0.8 s; the loop flag tells the renderer to treat the clip
				// as looping.
				bowT = (bs - 0.95) % 0.8;
				bowLoop = true;
			} else if (s >= anchor && s < anchor + 0.9) {
				bowClip = "sankt_bogen_bow_release";
				bowT = s - anchor;
			}
			if (bowClip != null) {
				add(out, event, bow, SanktBogenVfxRenderer.Kind.BOW, bowClip, bowT, bowLoop,
						f.centre(), bowRot, null, camera, partial, 8.0);
			}
			// Cancelled casts keep only the bow unwind; no arrows, impacts or bursts are drawn.
			if (cancelled(s)) return;

			// Arrows form and rest nocked in the bow until fired, then fly until arrival.
			Quaternionf restInBow = new Quaternionf(bowRot).mul(ARROW_REST);
			// Each slot appears from formStart(i): 0.3 s form clip, then a hold clip looping every
			// 0.6 s at its nock point until fired, then flight clip looping every 0.2 s until
			// arrival.
			for (int i = 0; i < 6; i++) {
				double start = SanktBogenMath.formStart(i);
				if (s < start) continue;
				SanktBogenMath.Shot shot = shotFor(i);
				// A slot without a shot, such as before any volley, stays nocked in the bow.
				if (shot == null || s < shot.fire()) {
					double age = s - start;
					boolean forming = age < 0.3;
					add(out, event, arrows[i], SanktBogenVfxRenderer.Kind.ARROW,
							forming ? "sankt_bogen_arrow_form" : "sankt_bogen_arrow_hold",
							forming ? age : (age - 0.3) % 0.6, !forming,
							SanktBogenMath.slotNock(f, i), restInBow, null,
							camera, partial, 7.0);
				} else if (s < shot.arrive()) {
					// Flight pose is computed from the shot, the frame's forward axis and the
					// current second, and the arrow model's +Y is turned along the flight
					// direction.
					SanktBogenMath.ArrowPose pose = SanktBogenMath.arrowFlight(shot, f.f(), s);
					add(out, event, arrows[i], SanktBogenVfxRenderer.Kind.ARROW, "sankt_bogen_arrow_flight", (s - shot.fire()) % 0.2, true,
							pose.position(), yAlong(pose.direction()), null, camera, partial, 7.0);
				}

			}

			// Arrivals: impact and burst effects at each impact point.
			for (SanktBogenMath.Shot sh : shots) {
				// Impact effect lasts 1.6 s and burst 1.4 s after arrival, both lifted 0.02 above
				// the impact to sit over the ground.
				double age = s - sh.arrive();
				if (age < 0.0) continue;
				Vec3 p = sh.impact().add(0, 0.02, 0);
				if (age < 1.6)
					add(out, event, impacts[sh.i()], SanktBogenVfxRenderer.Kind.IMPACT, "sankt_bogen_impact", age, false, p, null, null, camera, partial, 8.0);
				if (age < 1.4)
					add(out, event, bursts[sh.i()], SanktBogenVfxRenderer.Kind.BURST, "sankt_bogen_burst", age, false,
							p, new Quaternionf().rotationY((float) Math.toRadians(SanktBogenMath.burstYaw(sh.i()))),
							null, camera, partial, 8.0);
			}
		}

		/**
		 * Linear search by slot index; returns null when that slot got no shot.
		 */
		SanktBogenMath.Shot shotFor(int index) {
			for (SanktBogenMath.Shot sh : shots) if (sh.i() == index) return sh;
			return null;
		}

		void add(List<Object> out, ExtractLevelRenderStateEvent event, SanktBogenVfxObject object, SanktBogenVfxRenderer.Kind kind, String clip,
				double seconds, boolean loop, Vec3 position, Quaternionf rotation, Vector3f scale, Vec3 camera, float partial, double bound) {
			// Positions that are null, NaN or infinite are dropped so they never reach the
			// renderer.
			if (position == null || !position.isFinite()) return;
			double d2 = position.distanceToSqr(camera);
			if (d2 > RENDER_DISTANCE * RENDER_DISTANCE) return;
			// Frustum test on a box around the point, inflated by the caller's bound but never
			// less than 1.5 blocks, so large effects are not culled while partly visible.
			if (!event.getFrustum().isVisible(new AABB(position, position).inflate(Math.max(1.5, bound))))
				return;
			// Animation time is clamped to zero so negative clip times never reach the renderer;
			// squared camera distance is passed along.
			SanktBogenVfxRenderer.Frame frame = new SanktBogenVfxRenderer.Frame(
					kind.name(), clip, Math.max(0.0, seconds), loop, position, rotation, scale, color, profile, 1.0f, d2);
			SanktBogenVfxRenderer renderer = renderer(kind);
			out.add(new VfxSubmission(kind, renderer.fillRenderState(object, frame, renderer.createRenderState(object, frame), partial)));
		}
	}

	// =====================================================================
	// Sound
	// =====================================================================

	/** Deterministic per-arrow pitch offset in [0, 1). */
	static float jitter(int index) {
		// Fractional part of a scaled sine of the index: the same index always yields the same
		// value, giving each arrow a stable flight pitch between 0.95 and 1.05.
		double x = Math.sin((index + 1) * 12.9898) * 43758.5453;
		return (float) (x - Math.floor(x));
	}

	private static SoundInstance play(DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at, float volume, float pitch) {
		// Returns null without playing when the sound is unbound or the position is missing.
		if (sound == null || !sound.isBound() || at == null) return null;
		SimpleSoundInstance instance = new SimpleSoundInstance(
				sound.value().location(), SoundSource.PLAYERS, volume, pitch, RandomSource.create(),
				false, 0, SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false);
		Minecraft.getInstance().getSoundManager().play(instance);
		return instance;
	}

	/** One caster's looping hold sound: follows the frame and stops itself once
	 *  the cast is gone (cancel, finish, or level change). */
	private static final class HoldLoop extends AbstractTickableSoundInstance {
		/**
		 * The cast this loop follows; compared by identity against ACTIVE so a replaced cast
		 * silences the old loop.
		 */
		private final Cast cast;

		HoldLoop(Cast cast) {
			super(BleachSounds.HEILIG_SANKT_BOGEN_HOLD_LOOP.get(), SoundSource.PLAYERS, RandomSource.create());
			this.cast = cast;
			// Starts nearly silent and faded in by tick, positioned at the frame centre expected
			// at 1.9 s.
			this.looping = true;
			this.delay = 0;
			this.volume = 0.01f;
			this.pitch = 1.0f;
			this.attenuation = Attenuation.LINEAR;
			Vec3 at = cast.frame(1.9, 1f).centre();
			this.x = at.x;
			this.y = at.y;
			this.z = at.z;
		}

		@Override
		public void tick() {
			Minecraft mc = Minecraft.getInstance();
			ClientLevel level = mc.level;
			// Stops if the level changed or ACTIVE no longer holds this exact cast, covering
			// cancel, finish, clear and restart.
			if (level == null || level != activeLevel || ACTIVE.get(cast.id) != cast) {
				stop();
				return;
			}
			double s = cast.seconds(level.getGameTime());
			SanktBogenMath.Frame f = cast.frame(s, 1f);
			Vec3 at = f.centre();
			this.x = at.x;
			this.y = at.y;
			this.z = at.z;
			double offset = 3.0;
			double fadeIn = Math.clamp((s - 1.9) / 0.25, 0.0, 1.0);
			// Fades in over 0.25 s from 1.9 s and out over the 0.2 s before 3.0 s; example: at s =
			// 2.0 volume is 0.6 * 0.4 = 0.24, at s = 2.9 it is 0.6 * 0.5 = 0.3.
			double fadeOut = Math.clamp((offset - s) / 0.2, 0.0, 1.0);
			// Never fully silent while playing.
			this.volume = (float) Math.max(0.001, 0.6 * fadeIn * fadeOut);
			// Stops at the release second or on cancel, whichever comes first.
			if (s >= offset || cast.cancelled(s)) stop();
		}

		/**
		 * Allows the sound manager to start the loop although its first volume is very low.
		 */
		@Override
		public boolean canStartSilent() {return true;}
	}
}
