/*
 * Keeps a short-lived list of flat expanding rings spawned from network payloads, and on each
 * render frame turns them, plus the breakout pulses of any roaring Fishbone, into effect frames.
 * accept queues rings, tick drops expired ones, extract builds the frames for the visible ones and
 * stores them in the level render state under a context key, and submit reads that list back and
 * hands each frame to FlashstepPixelRenderer. The ring list belongs to one client level, and
 * switching level or logging out clears it. register hooks the four listeners and the entity
 * tracking used during extraction.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.hollowvfx.HollowVfxClient;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneRoar;
import net.mcreator.bleachcraft.network.AirMovementRingPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AirMovementRingClient {
	/**
	 * Key that links extract and submit: extract writes the frame list here and submit reads it
	 * back from the same render state.
	 */
	private static final ContextKey<List<FlashstepPixelRenderer.EffectFrame>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "air_movement_ring_frames"));
	private static final List<Ring> ACTIVE = new ArrayList<>();
	/**
	 * Cap on queued rings; once it is reached, accept drops the oldest ring before adding a new
	 * one.
	 */
	private static final int MAX_ACTIVE = 128;
	/**
	 * Level whose rings are held in ACTIVE; compared by identity in ensureLevel and extract.
	 */
	private static ClientLevel activeLevel;
	private static boolean registered;

	private AirMovementRingClient() {
	}

	public static void register(IEventBus bus) {
		// Guarded so repeat calls cannot add the listeners twice, which would draw every frame
		// twice; the listeners go on NeoForge.EVENT_BUS.
		if (registered) return;
		registered = true;
		ClientEntityIndex.track(FishboneDEntity.class);
		NeoForge.EVENT_BUS.addListener(AirMovementRingClient::tick);
		NeoForge.EVENT_BUS.addListener(AirMovementRingClient::extract);
		NeoForge.EVENT_BUS.addListener(AirMovementRingClient::submit);
		NeoForge.EVENT_BUS.addListener(AirMovementRingClient::logout);
	}

	public static void accept(AirMovementRingPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		// Drops the payload when there is no level, the game is paused, or the origin or yaw is
		// not finite, so no NaN position reaches the renderer.
		if (payload == null || minecraft.level == null || minecraft.isPaused()
				|| !payload.origin().isFinite() || !Float.isFinite(payload.yawDegrees()))
			return;
		// Runs before the ring is added, so a payload arriving after a level change first clears
		// the rings of the old level.
		ensureLevel(minecraft.level);
		// Only rings within 96 blocks of the player are kept, checked as a squared distance of
		// 9216.
		if (minecraft.player == null || minecraft.player.position().distanceToSqr(payload.origin()) > 96 * 96)
			return;
		if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.removeFirst();
		// The start time includes the partial tick, so its age lines up with the fractional time
		// that extract uses.
		ACTIVE.add(new Ring(payload.origin(), payload.yawDegrees(), payload.doubleJump(),
				minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ensureLevel(minecraft.level);
		if (minecraft.level == null || minecraft.isPaused()) return;
		double now = minecraft.level.getGameTime();
		// Uses whole game ticks. A single ring started at 100.4 is removed at tick 113 because
		// 12.6 > 12. alpha is already zero from age 12, so extract skips the ring until then.
		ACTIVE.removeIf(ring -> now - ring.startTick() > duration(ring.doubleJump()));
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Cleared on every extraction, so frames from an earlier frame are never submitted again.
		event.getRenderState().setRenderData(FRAMES, null);
		if (event.getLevel() != activeLevel) return;

		boolean noFish = ClientEntityIndex.isEmpty(FishboneDEntity.class, activeLevel);
		if (ACTIVE.isEmpty() && noFish) return;

		double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<FlashstepPixelRenderer.EffectFrame> frames = new ArrayList<>(ACTIVE.size());
		for (Ring ring : ACTIVE) {
			float age = (float) (now - ring.startTick());
			// Skips rings that have faded out or whose 1.5-block box around the origin is off
			// screen. The largest ring, a double jump at 1.35, fits inside that box.
			if (alpha(age, ring.doubleJump()) <= 0.0f
					|| !event.getFrustum().isVisible(new AABB(ring.origin(), ring.origin()).inflate(1.5)))
				continue;
			frames.add(frame(ring.origin(), ring.yawDegrees(), ring.doubleJump(), age));
		}

		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Breakout rings: each roaring Fishbone looses pulse rings that travel
		// forward. When the glowing-ring batcher draws them, no body frames
		// are added.
		if (!noFish) ClientEntityIndex.forEach(FishboneDEntity.class, activeLevel, fish -> {
			if (!fish.breakoutRoaring()) return;
			Vec3 origin = fish.roarOrigin(partialTick);
			// Farthest travel of a pulse plus its largest extent bounds the cull test.
			double extent = roarTravel(ROAR_PULSE_LIFE) + (java.lang.Math.sqrt(2.0) + 0.55) * 8.0;
			if (!event.getFrustum().isVisible(new AABB(origin, origin).inflate(extent)))
				return;
			// Ticks since the fish's animation started. It is measured against each pulse's fire
			// tick in FishboneRoar.PULSES.
			double phase = now - fish.animationStartTick();
			if (roarGlowing(origin, fish.roarDirection(), phase)) return;
			frames.addAll(roarFrames(origin, fish.roarDirection(), phase));
		});
		// An immutable copy is stored. When no frames were built, the key stays null and submit
		// returns early.
		if (!frames.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		List<FlashstepPixelRenderer.EffectFrame> frames =
				event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null) return;
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		for (FlashstepPixelRenderer.EffectFrame frame : frames)
			FlashstepPixelRenderer.submit(event.getSubmitNodeCollector(), event.getPoseStack(), camera, frame);
	}

	/**
	 * Builds a flat square in the XZ plane centred on the origin, with half-width equal to the
	 * current radius. The corner order walks around the square, and the colour is fixed.
	 */
	static FlashstepPixelRenderer.EffectFrame frame(Vec3 origin, float yawDegrees, boolean doubleJump, float ageTicks) {
		float radius = radius(ageTicks, doubleJump);
		FlashstepPixelRenderer.Point[] corners = new FlashstepPixelRenderer.Point[4];
		int[] xSigns = {-1, 1, 1, -1};
		int[] zSigns = {1, 1, -1, -1};
		for (int i = 0; i < 4; i++) {
			float x = xSigns[i] * radius;
			float z = zSigns[i] * radius;
			corners[i] = new FlashstepPixelRenderer.Point(x, 0f, z);
		}

		FlashstepPixelRenderer.CardFrame card = new FlashstepPixelRenderer.CardFrame(
				corners, 168f / 256f, 236f / 256f, 188f / 256f, 1, true,
				alpha(ageTicks, doubleJump));
		return new FlashstepPixelRenderer.EffectFrame(origin, List.of(card));
	}

	static int duration(boolean doubleJump) {
		// Lifetimes in ticks; radius and alpha are both scaled by these.
		return doubleJump ? 10 : 12;
	}

	/**
	 * Ticks of ring life a breakout pulse is given.
	 */
	static final int ROAR_PULSE_LIFE = 18;

	/**
	 * How far the ring centre has travelled down the trail ahead of the
	 * launch point. Accelerating.
	 */
	static double roarTravel(float ageTicks) {
		double t = java.lang.Math.max(0.0f, ageTicks);
		// Negative ages count as zero. Example: age 10 gives 7.5 + 3.0 = 10.5 blocks ahead.
		return 0.75 * t + 0.03 * t * t;
	}

	/**
	 * One pulse ring of the breakout scream: grows out ahead of the
	 * launch point and fades.
	 */
	static FlashstepPixelRenderer.EffectFrame roarFrame(Vec3 launchOrigin,
			Vec3 travelDirection, float ageTicks) {
		double travel = roarTravel(ageTicks);
		float life = ROAR_PULSE_LIFE;
		float progress = java.lang.Math.clamp(ageTicks / life, 0.0f, 1.0f);
		// Grows from 0.12 at age 0 to 8.0 at age 18.
		float radius = 0.12f + (float) (7.88 * java.lang.Math.pow(progress, 1.10));
		// Builds an orthonormal basis perpendicular to the travel direction. World up is used
		// unless the direction is nearly vertical, where the X axis avoids a near-zero cross
		// product.
		Vec3 right = travelDirection.cross(
				java.lang.Math.abs(travelDirection.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
		Vec3 up = right.cross(travelDirection).normalize();
		// Fades in over 0.65 ticks and fades out over the last 16, peaking at 0.9. Example: age 9
		// gives in = 1 and out = smooth(0.5625) ≈ 0.593, so the alpha is about 0.534.
		float rawFade = ageTicks < 0.0f || ageTicks >= life ? 0.0f
				: 0.90f * smooth(java.lang.Math.clamp(ageTicks / 0.65f, 0.0f, 1.0f))
				* smooth(java.lang.Math.clamp((life - ageTicks) / 16.0f, 0.0f, 1.0f));
		FlashstepPixelRenderer.CardFrame rim = roarRim(right, up, Vec3.ZERO, radius, rawFade);
		// A fainter copy trails behind the front edge.
		FlashstepPixelRenderer.CardFrame trail = roarRim(right, up,
				travelDirection.scale(-radius * 0.55), radius * 0.82f, rawFade * 0.22f);
		return new FlashstepPixelRenderer.EffectFrame(
				launchOrigin.add(travelDirection.scale(travel)), List.of(rim, trail));
	}

	/**
	 * Places the four corners in the plane spanned by right and up, shifted by the offset from the
	 * frame's centre.
	 */
	private static FlashstepPixelRenderer.CardFrame roarRim(Vec3 right, Vec3 up, Vec3 offset, float radius, float alpha) {
		FlashstepPixelRenderer.Point[] corners = new FlashstepPixelRenderer.Point[4];
		int[] xSigns = {-1, 1, 1, -1};
		int[] ySigns = {1, 1, -1, -1};
		for (int i = 0; i < 4; i++) {
			Vec3 corner = offset.add(right.scale(xSigns[i] * radius)).add(up.scale(ySigns[i] * radius));
			corners[i] = new FlashstepPixelRenderer.Point((float) corner.x, (float) corner.y, (float) corner.z);
		}
		return new FlashstepPixelRenderer.CardFrame(
				corners, 168f / 256f, 236f / 256f, 188f / 256f, 1, true, alpha);
	}

	/**
	 * Breakout pulses drawn through the shared {@link HollowVfxClient#ring}
	 * primitive. With the batcher disabled this returns false and the
	 * body cards are drawn instead.
	 *
	 * @return true when submitted (body path skipped)
	 */
	static boolean roarGlowing(Vec3 launchOrigin, Vec3 travelDirection, double animPhase) {
		if (!ExplodeParticleBridge.batchEnabled()) return false;
		for (int fire : FishboneRoar.PULSES) {
			float age = (float) (animPhase - fire);
			// Only pulses fired within the last 18 ticks are drawn.
			if (age < 0 || age >= ROAR_PULSE_LIFE) continue;
			float progress = java.lang.Math.clamp(age / ROAR_PULSE_LIFE, 0.0f, 1.0f);
			// Same radius, alpha and trailing-copy numbers as roarFrame, so the two paths look
			// alike; a change to one must be made to the other.
			double radius = 0.12 + 7.88 * java.lang.Math.pow(progress, 1.10);
			double alpha = 0.90 * smooth(java.lang.Math.clamp(age / 0.65f, 0.0f, 1.0f))
					* smooth(java.lang.Math.clamp((ROAR_PULSE_LIFE - age) / 16.0f, 0.0f, 1.0f));
			Vec3 centre = launchOrigin.add(travelDirection.scale(roarTravel(age)));
			HollowVfxClient.ring(centre, travelDirection, radius, alpha, 0xFFFFFF);
			HollowVfxClient.ring(centre.subtract(travelDirection.scale(radius * 0.55)),
					travelDirection, radius * 0.82, alpha * 0.22, 0xFFFFFF);
		}
		// Returns true even when no pulse is alive, so the body path is skipped whenever the
		// batcher is enabled.
		return true;
	}

	/** Body-path twin of {@link #roarGlowing} for when the batcher is disabled. */
	static java.util.List<FlashstepPixelRenderer.EffectFrame> roarFrames(Vec3 launchOrigin,
			Vec3 travelDirection, double animPhase) {
		java.util.ArrayList<FlashstepPixelRenderer.EffectFrame> frames = new java.util.ArrayList<>();
		for (int fire : FishboneRoar.PULSES) {
			float age = (float) (animPhase - fire);
			if (age >= 0 && age < ROAR_PULSE_LIFE)
				frames.add(roarFrame(launchOrigin, travelDirection, age));
		}
		return frames;
	}

	static float radius(float ageTicks, boolean doubleJump) {
		// Normalised age is clamped to 0..1 and smoothed. A single ring grows from 0.12 to 0.45, a
		// double jump ring from 0.60 to 1.35.
		float t = smooth(java.lang.Math.max(0.0f, java.lang.Math.min(1.0f, ageTicks / duration(doubleJump))));
		return doubleJump ? 0.60f + 0.75f * t : 0.12f + 0.33f * t;
	}

	static float alpha(float ageTicks, boolean doubleJump) {
		// Zero at or before the start and at or after the lifetime, which is what lets extract
		// skip the ring.
		if (ageTicks <= 0.0f || ageTicks >= duration(doubleJump))
			return 0.0f;
		// Fades in over 2 ticks and out across the remaining duration − 2. Example: a single ring
		// at age 6 gives fadeOut = smooth(0.6) = 0.648, so the alpha is 0.58 × 0.648 ≈ 0.376.
		float fadeIn = smooth(java.lang.Math.min(1.0f, ageTicks / 2.0f));
		float fadeOut = smooth(java.lang.Math.min(1.0f, (duration(doubleJump) - ageTicks)
				/ (duration(doubleJump) - 2)));
		return (doubleJump ? 0.90f : 0.58f) * fadeIn * fadeOut;
	}

	private static float smooth(float value) {
		// Smoothstep on an input already clamped to 0..1. It maps 0, 0.5 and 1 to themselves with
		// a flat slope at both ends.
		return value * value * (3.0f - 2.0f * value);
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// With the level set to null, the rings are cleared and extract ignores every level until
		// accept or tick sees a new one.
		ensureLevel(null);
	}

	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			ACTIVE.clear();
			activeLevel = level;
		}
	}

	/**
	 * startTick is fractional game time, as set in accept.
	 */
	private record Ring(Vec3 origin, float yawDegrees, boolean doubleJump, double startTick) {
	}
}
