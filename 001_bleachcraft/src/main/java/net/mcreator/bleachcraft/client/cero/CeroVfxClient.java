package net.mcreator.bleachcraft.client.cero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side Cero visuals: gecko-model effects driven by {@link CeroStyle} data,
 * plus particle bursts and motes.
 */
public final class CeroVfxClient {

	/** All Cero draws are capped to this distance from the camera. */
	private static final double RENDER_DISTANCE = 192.0;

	// Glow scales (bloom intensity multiplier), hand-tuned for the additive path.
	private static final float GLOW_ORB = 1.3f;
	private static final float GLOW_BEAM = 1.1f;
	private static final float GLOW_BOLT = 1.2f;
	private static final float GLOW_RING = 0.9f;
	private static final float GLOW_FLASH = 1.4f;
	private static final float GLOW_IMPACT = 1.0f;
	private static final float GLOW_OVERLAY = 0.9f;
	private static final float GLOW_SLASH = 1.1f;

	/** Shockwave ring model radius; the style's ring size is divided by it. */
	private static final float RING_REACH = 1.66f;
	/** Halo model radius. */
	private static final float HALO_REACH = 1.7f;

	/**
	 * A quarter turn about X, applied last in facing, points the model's authored axis along the
	 * cero direction.
	 */
	private static final Quaternionf FORWARD_FIX = new Quaternionf().rotationX(-1.5707964f);

	/** Impact palette used by fire styles. */
	private static final int FIRE_COLOUR = 13647882;

	/** Per-cero event state: event latches and the muzzle point. */
	private static final class State {
		boolean released;
		boolean boomed;
		long lastEventTick = Long.MIN_VALUE;
		/** Position where the cero was first seen; used as a projectile's muzzle. */
		Vec3 firstPos;
		long seenFrame;
	}

	/** Impact BOOM of a removed projectile cero, drawn until the clip ends. */
	private record Linger(Vec3 at, CeroStyle style, int rgb, float scale, double start) {
	}

	/**
	 * Keyed by entity id; entries are dropped on the frame a cero is not seen, so a reused id
	 * starts with fresh latches.
	 */
	private static final Map<Integer, State> STATES = new HashMap<>();
	private static final List<Linger> LINGER = new ArrayList<>();
	private static long frame;
	private static ClientLevel activeLevel;

	private static boolean registered;
	private static boolean prebaked;

	private CeroVfxClient() {
	}

	public static void ensureRegistered() {
		if (registered)
			return;
		registered = true;
		// Guarded by registered so repeated calls never add the listener or the removal hook
		// twice.
		NeoForge.EVENT_BUS.addListener(CeroVfxClient::extract);
		// Logging out drops all state.
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut e) -> clear());
		CeroEntity.clientRemovalHook = CeroVfxClient::removed;
	}

	/** Whether the batched particle path is available; nothing draws without it. */
	public static boolean active() {
		return ExplodeParticleBridge.batchEnabled();
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Only the level currently shown by the client is drawn; any other extract event is
		// ignored.
		if (!(event.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) return;
		if (level != activeLevel) { clear(); activeLevel = level; } // new level: fresh state
		// With the batch path off nothing can draw, so state is dropped rather than left to age
		// while invisible.
		if (!active()) { STATES.clear(); LINGER.clear(); return; }
		if (!prebaked) {
			prebaked = true;
			for (CeroModels.Clip clip : CeroModels.ALL) clip.prebake();
		}
		frame++;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Fractional game time in ticks, e.g. tick 1000 at partial 0.25 gives 1000.25; lingers
		// compare against it.
		double now = level.getGameTime() + partial;
		Vec3 camera = event.getCamera().position();
		for (Entity entity : level.entitiesForRendering()) {
			if (!(entity instanceof CeroEntity cero) || cero.isHidden() || cero.isRemoved()) continue;
			CeroStyle style = cero.getVfxStyle();
			if (style == null) continue; // not synced yet
			State state = STATES.computeIfAbsent(cero.getId(), id -> new State());
			state.seenFrame = frame;
			if (state.firstPos == null) state.firstPos = cero.position();
			try {
				// One failing cero must not stop the others from drawing this frame, so its
				// exception is swallowed.
				draw(level, cero, style, state, partial, now, camera);
			} catch (RuntimeException ignored) {
			}
		}
		// State of any cero not seen this frame is discarded, which also resets its release and
		// boom latches.
		STATES.values().removeIf(s -> s.seenFrame != frame);
		// Lingering impact booms of projectile ceros already removed.
		Iterator<Linger> it = LINGER.iterator();
		while (it.hasNext()) {
			Linger l = it.next();
			// Ticks to seconds: 12 ticks after removal gives 0.6 s, the whole BOOM clip, after
			// which the linger is dropped.
			double seconds = (now - l.start) / 20.0;
			if (seconds > CeroModels.BOOM.length()) { it.remove(); continue; }
			if (seconds < 0 || l.at.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) continue;
			draw(CeroModels.BOOM, seconds, l.at, null, uniform(l.scale),
					l.style.fireImpact() ? FIRE_COLOUR : l.rgb, 1.0f, l.style.dark() ? 4 : 0);
		}
	}

	private static void draw(ClientLevel level, CeroEntity cero, CeroStyle style, State state,
			float partial, double now, Vec3 camera) {
		Vec3 origin = cero.getPosition(partial); // muzzle
		Vec3 dir = cero.getCeroDirection();
		float age = cero.visualAge(partial);
		int charge = cero.getChargeTicksSynced();
		int active = cero.getActiveTicksSynced();
		int fade = cero.getFadeTicksSynced();
		// Scale relative to the style's authored beam radius; everything visual scales by s.
		float s = cero.getBeamRadius() / Math.max(0.01f, style.beamRadius);
		int rgb = cero.getBloomColor() & 0xFFFFFF;
		boolean dark = style.dark();
		boolean projectile = cero.isProjectileMode();
		float reachLen = projectile ? cero.getActualBeamLength() : Math.max(cero.getActualBeamLength(), 0.0f);
		Vec3 far = origin.add(dir.scale(reachLen));
		// Cull when both ends are beyond the render distance.
		if (origin.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE
				&& far.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE) return;
		Quaternionf face = facing(dir);
		double seconds = age / 20.0;
		// Particle events fire at most once per game tick, not once per frame.
		long tick = level.getGameTime();
		// Several frames can render within one tick; only the first sees newTick, so tick-keyed
		// particles are not multiplied by frame rate.
		boolean newTick = state.lastEventTick != tick;
		state.lastEventTick = tick;

		boolean charging = !projectile && charge > 0 && age < charge;
		if (charging) {
			float p = age / charge;
			// Over the last 15% of the charge the orb shrinks linearly to 70%, e.g. p = 1 gives
			// squeeze 0.7.
			float squeeze = p > 0.85f ? 1.0f - 0.3f * (p - 0.85f) / 0.15f : 1.0f; // pre-burst squeeze
			// The radius grows from 20% to full over the first 60% of the charge, then holds
			// before the squeeze.
			float r = cero.getOrbRadius() * (0.2f + 0.8f * smooth(0.0f, 0.6f, p)) * squeeze;
			drawCharge(style, origin, face, r, seconds, rgb, dark);
			// Motes flying into the ball every 4 ticks.
			if (newTick && tick % 4 == 0) {
				Vec3 off = new Vec3(level.getRandom().nextDouble() - 0.5, level.getRandom().nextDouble() - 0.5,
						level.getRandom().nextDouble() - 0.5).normalize().scale(Math.max(0.6, r * 4.0));
				ExplodeParticleBridge.motes(level, origin.add(off), origin, rgb, dark ? 5 : 0, 0.0);
			}
			return;
		}

		// Ticks since release; zero or more even if age has not reached charge.
		float t = Math.max(0.0f, age - charge);
		// Charge-only cero (effectively no beam): a held orb shrinking over active + fade ticks.
		boolean chargeOnly = !projectile && cero.getMaxBeamLength() < 0.5f;
		if (chargeOnly) {
			// Divides by at least 1 so active + fade of zero cannot divide by zero; k falls from 1
			// to 0 across that span.
			float k = 1.0f - Math.min(1.0f, t / Math.max(1, active + fade));
			if (k > 0.02f) drawOrb(origin, face, cero.getOrbRadius() * 0.8f * k, seconds, rgb, dark);
			return;
		}
		// Projectiles burst from where the cero was first seen; beams keep the live muzzle.
		Vec3 muzzle = projectile ? state.firstPos : origin;
		// Shockwave ring: one outward burst at release.
		if (t < CeroModels.RING.length() * 20.0) {
			draw(CeroModels.RING, t / 20.0, muzzle, face, uniform(style.ring * s / RING_REACH), rgb, GLOW_RING, dark ? 4 : 0);
		}
		// Core flash blooming over the muzzle.
		if (style.flash > 0.0f && t < CeroModels.FLASH.length() * 20.0) {
			float d = (style.ring * 0.6f + 1.0f) * style.flash * s;
			draw(CeroModels.FLASH, t / 20.0, muzzle, face, uniform(d / 3.0f), rgb, GLOW_FLASH, 0);
		}
		// Latched so the release burst fires once per cero for as long as its state lives.
		if (!state.released) { // release burst, 6 particles at the muzzle
			state.released = true;
			ExplodeParticleBridge.burst(level, muzzle, Math.max(0.8, style.ring * s * 0.5),
					style.pixelImpact ? 2 : 0, 6, rgb, dark ? 5 : 0);
		}

		float domeScale = impactScale(cero, style, s);
		if (projectile) {
			float len = Math.max(0.5f, cero.getActualBeamLength());
			float rb = cero.getBeamRadius();
			Vec3 head = origin.add(dir.scale(len));
			if (style.kind == CeroStyle.Kind.SLASH) {
				draw(CeroModels.SLASH, seconds, head, face, uniform(rb * 2.4f), rgb, GLOW_SLASH, 0);
			} else {
				draw(CeroModels.BOLT, seconds, head, face, new Vector3f(rb * 2f, len, rb * 2f), rgb, GLOW_BOLT, dark ? 4 : 0);
				drawOrb(head, face, rb * 1.3f, seconds, rgb, dark); // leading ball
			}
			if (newTick && tick % 2 == 0) motesAlong(level, origin, head, rgb, dark);
			return;
		}
		float length = cero.getActualBeamLength();
		Vec3 end = origin.add(dir.scale(length));
		float beamR = cero.getBeamRadius() * (1.0f + 0.05f * (float) Math.sin(age * 1.7f));
		if (style.kind == CeroStyle.Kind.BEAM) {
			float reach = style.travelTicks <= 0 ? 1.0f : Math.min(1.0f, t / style.travelTicks);
			// With no fade ticks the beam switches from fully on to fully faded at the end of
			// active; otherwise f ramps 0 to 1 over fade ticks.
			float f = fade <= 0 ? (t >= active ? 1.0f : 0.0f) : clamp((t - active) / fade);
			// Birth swell over ~3 ticks from 55% to full radius.
			float rb = beamR * (t < 3.0f ? 0.55f + 0.15f * t : 1.0f);
			float back = 0.0f;
			if (style.fade == CeroStyle.Fade.THIN) {
				rb *= (float) Math.pow(1.0f - f, 0.8f); // thins out in place
			} else {
				back = length * smooth(0.0f, 1.0f, f); // base pulls back toward the end
				rb *= 1.0f - 0.35f * f;
			}
			float front = length * reach;
			if (front - back > 0.05f && rb > 0.01f) {
				drawBeam(origin.add(dir.scale(back)), face, front - back, rb, seconds, rgb, dark);
			}
			// Origin orb while the base is still at the emitter.
			if (f < 0.999f && back < 0.5f) {
				float r = Math.max(cero.getOrbRadius() * 0.85f, rb * 1.25f) * (1.0f - f);
				drawOrb(origin, face, r, seconds, rgb, dark);
			}
			if (reach >= 1.0f && f < 0.999f) { // live impact dome, fading out with the beam
				draw(CeroModels.IMPACT, seconds, end, null, uniform(domeScale * (1.0f - 0.9f * f)),
						style.fireImpact() ? FIRE_COLOUR : rgb, GLOW_IMPACT, dark ? 4 : 0);
				// Beam events only while the beam is active.
				if (newTick && t < active) beamEvents(level, style, origin.add(dir.scale(back)), end, rgb, domeScale, tick);
			}
			return;
		}

		// Traveling beams: front and back advance at style.speed.
		float v = Math.max(0.1f, style.speed); // blocks per in-game tick
		float front = Math.min(length, t * v);
		// The back starts moving only after holdTicks, trailing the front by the hold distance.
		float back = clamp((t - style.holdTicks) * v, 0.0f, length);
		float rb = beamR * (1.0f + 0.06f * (float) Math.sin(age * 2.1f));
		if (front - back > 0.05f) {
			drawBeam(origin.add(dir.scale(back)), face, front - back, rb, seconds, rgb, dark);
		}
		// Origin orb shrinking over the hold.
		float hold = style.holdTicks + 2.0f;
		if (t < hold) {
			drawOrb(origin, face, Math.max(cero.getOrbRadius(), rb * 1.3f) * (1.0f - t / hold), seconds, rgb, dark);
		}
		// Boom at the end once the front arrives.
		float ip = t - length / v;
		if (ip >= 0.0f && ip < CeroModels.BOOM.length() * 20.0) {
			draw(CeroModels.BOOM, ip / 20.0, end, null, uniform(domeScale),
					style.fireImpact() ? FIRE_COLOUR : rgb, GLOW_IMPACT, dark ? 4 : 0);
			// Latched so the impact burst fires once even though the BOOM draws over many frames.
			if (!state.boomed) {
				state.boomed = true;
				impactBurst(level, style, end, rgb, domeScale);
			}
		}
		// Trail motes every 2 ticks.
		if (newTick && tick % 2 == 0 && front - back > 0.5f) motesAlong(level, origin.add(dir.scale(back)), origin.add(dir.scale(front)), rgb, dark);
	}

	/** Charging: an expanding luminous ball plus the mode's overlay. */
	private static void drawCharge(CeroStyle style, Vec3 at, Quaternionf face, float r, double seconds, int rgb, boolean dark) {
		drawOrb(at, face, r, seconds, rgb, dark);
		switch (style.charge) {
			case NEEDLES -> draw(CeroModels.NEEDLES, seconds, at, face, uniform(r * 2f), rgb, GLOW_OVERLAY, 0);
			case LIGHTNING -> draw(CeroModels.LIGHTNING, seconds, at, face, uniform(r * 2f), rgb, GLOW_OVERLAY, 0);
			case CONVERGE -> draw(CeroModels.CONVERGE, seconds, at, face, uniform(r * 2f), rgb, GLOW_OVERLAY, dark ? 4 : 0);
			case HALO -> draw(CeroModels.HALO, seconds, at, face, uniform(r * 1.6f / HALO_REACH), rgb, GLOW_OVERLAY, 0);
			// Petals always use material 4.
			case PETALS -> draw(CeroModels.PETALS, seconds, at, face, uniform(r * 2f), rgb, GLOW_OVERLAY, 4);
			default -> { }
		}
	}

	/** The luminous ball; skipped while effectively invisible. */
	private static void drawOrb(Vec3 at, Quaternionf face, float r, double seconds, int rgb, boolean dark) {
		if (r <= 0.01f) return;
		draw(dark ? CeroModels.ORB_DARK_LOOP : CeroModels.ORB_LOOP, seconds, at, face,
				uniform(r * 2f), rgb, GLOW_ORB, dark ? 4 : 0);
	}

	private static void drawBeam(Vec3 from, Quaternionf face, float length, float radius, double seconds, int rgb, boolean dark) {
		draw(dark ? CeroModels.BEAM_DARK_LOOP : CeroModels.BEAM_LOOP, seconds, from, face,
				new Vector3f(radius * 2f, length, radius * 2f), rgb, GLOW_BEAM, dark ? 4 : 0);
	}

	/** Queue one gecko model draw; {@code rotation} may be null. */
	private static void draw(CeroModels.Clip clip, double seconds, Vec3 at, Quaternionf rotation,
			Vector3f scale, int rgb, float glow, int material) {
		// A null muzzle, possible for projectiles, or a non-finite point skips the draw.
		if (at == null || !at.isFinite()) return;
		if (scale.x <= 0.001f && scale.y <= 0.001f && scale.z <= 0.001f) return;
		ExplodeParticleBridge.drawGlowing(clip.model(), clip.clip(), clip.length(), clip.loop(),
				Math.max(0.0, seconds), at,
				rotation == null ? null : new Quaternionf(rotation), scale, rgb, glow, material);
	}

	// Particle streams below are keyed to the game tick so they fire once per tick
	// regardless of how many frames render inside it.

	/** Events while a beam runs: trail motes every 3 ticks, a pixel impact burst every
	 *  5 ticks or a tip burst every 6 ticks. */
	private static void beamEvents(ClientLevel level, CeroStyle style, Vec3 from, Vec3 end,
			int rgb, float domeScale, long tick) {
		boolean dark = style.dark();
		if (tick % 3 == 0) motesAlong(level, from, end, rgb, dark);
		if (style.pixelImpact && tick % 5 == 0) {
			ExplodeParticleBridge.burst(level, end, Math.max(1.0, domeScale * 1.2), 4, 3,
					style.fireImpact() ? FIRE_COLOUR : rgb, dark ? 5 : 0);
			// Fire styles add a wider burst above the dome every 10 ticks.
			if (style.fireImpact() && tick % 10 == 0) {
				ExplodeParticleBridge.burst(level, end.add(0, domeScale * 0.6, 0), Math.max(1.5, domeScale * 1.6),
						3, 0, rgb, 5);
			}
		} else if (tick % 6 == 0) {
			ExplodeParticleBridge.burst(level, end, Math.max(0.8, domeScale), 0, 4, rgb, dark ? 5 : 0);
		}
	}

	/** Impact burst sized to the dome (fire-hued for fire styles), plus a second burst
	 *  above it for fire styles. */
	private static void impactBurst(ClientLevel level, CeroStyle style, Vec3 at, int rgb, float domeScale) {
		boolean dark = style.dark();
		int palette = style.fireImpact() ? FIRE_COLOUR : rgb;
		ExplodeParticleBridge.burst(level, at, Math.max(1.0, domeScale * 1.4), style.pixelImpact ? 6 : 0, 8, palette, dark ? 5 : 0);
		if (style.fireImpact()) ExplodeParticleBridge.burst(level, at.add(0, domeScale * 0.6, 0), Math.max(1.5, domeScale * 2.0), 4, 0, rgb, 5);
	}

	private static void motesAlong(ClientLevel level, Vec3 from, Vec3 to, int rgb, boolean dark) {
		double length = from.distanceTo(to);
		// One mote segment per 5 blocks, between 1 and 6; a 23-block span gives ceil(4.6) = 5.
		int n = (int) Math.min(6.0, Math.max(1.0, Math.ceil(length / 5.0)));
		for (int i = 0; i < n; i++) {
			Vec3 a = from.lerp(to, i / (double) n);
			Vec3 b = from.lerp(to, (i + 1) / (double) n);
			ExplodeParticleBridge.motes(level, a, b, rgb, dark ? 5 : 0, 0.0);
		}
	}

	/** Drops a cero's state when it leaves the world; a projectile cero that ends short
	 *  of its maximum distance gets a lingering BOOM and an impact burst at its head. */
	private static void removed(CeroEntity cero) {
		// Runs as the entity removal hook, so any failure is swallowed here rather than passed to
		// the caller.
		try { // removal must never throw
			ClientLevel level = Minecraft.getInstance().level;
			STATES.remove(cero.getId());
			if (level == null || cero.level() != level || !cero.isProjectileMode() || !active()) return;
			CeroStyle style = cero.getVfxStyle();
			if (style == null || cero.isHidden()) return;
			// Running out of range is not an impact.
			if (cero.getProjectileTravel() + cero.getProjectileSpeed() * 1.5f >= cero.getProjectileMaxDistance()) return;
			// The impact point is the head, one beam length ahead, plus half a step of travel
			// beyond it.
			Vec3 at = cero.position().add(cero.getCeroDirection().scale(cero.getActualBeamLength() + cero.getProjectileSpeed() * 0.5f));
			float s = cero.getBeamRadius() / Math.max(0.01f, style.beamRadius);
			float domeScale = impactScale(cero, style, s);
			int rgb = cero.getBloomColor() & 0xFFFFFF;
			// The list is capped at 128 entries; removals beyond that get the burst but no
			// lingering BOOM.
			if (LINGER.size() < 128) LINGER.add(new Linger(at, style, rgb, domeScale, level.getGameTime()));
			impactBurst(level, style, at, rgb, domeScale);
		} catch (RuntimeException ignored) { }
	}

	/** Impact dome scale: the style's impact size or the AoE radius, whichever is larger. */
	private static float impactScale(CeroEntity cero, CeroStyle style, float s) {
		float radius = Math.max(style.impact * s, cero.getImpactAoeRadius() * 0.6f);
		// For example impact 2 at s = 1 against an AoE radius of 5 gives max(2, 3) * 0.8 = 2.4.
		return radius * 0.8f;
	}

	/** Rotation aiming the models along {@code dir}, then the FORWARD_FIX spin. */
	static Quaternionf facing(Vec3 dir) {
		// A null or near-zero direction falls back to +Z so normalize never divides by zero.
		Vec3 d = dir == null || dir.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : dir.normalize();
		float yaw = (float) Math.atan2(-d.x, d.z);                       // rotateY target
		// The Y component is clamped to [-1, 1] so rounding cannot push asin out of its domain
		// into NaN.
		float pitch = (float) Math.asin(Math.max(-1.0, Math.min(1.0, d.y))); // rotateX target
		return new Quaternionf().rotateY(3.1415927f - yaw).rotateX(pitch).mul(FORWARD_FIX);
	}

	private static Vector3f uniform(float v) {
		return new Vector3f(v, v, v);
	}

	private static float clamp(float v) {
		return Math.max(0.0f, Math.min(1.0f, v));
	}

	private static float clamp(float v, float lo, float hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private static float smooth(float a, float b, float x) {
		float t = clamp((x - a) / (b - a));
		// Smoothstep: 0 at a, 1 at b, with zero slope at both ends; the midpoint gives 0.5.
		return t * t * (3.0f - 2.0f * t);
	}

	/** Drops all cero state and lingering impacts. */
	private static void clear() {
		STATES.clear();
		LINGER.clear();
		activeLevel = null;
	}
}
