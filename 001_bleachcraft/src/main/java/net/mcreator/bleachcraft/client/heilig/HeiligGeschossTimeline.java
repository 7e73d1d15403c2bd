/*
 * Works out, for one orb slot, which phase and clip play at a given tick and how far into them. It
 * works from a summon tick plus optional launch, impact and fade events. Each event is stored as
 * NaN until set. Launch and fade are refused once another terminal event exists, and impact is
 * accepted only once. When no event is set, impact starts 10 ticks after arrival for a launched
 * orb, and fade starts 430 ticks after summon for an orb that was never launched. sample returns
 * null outside the window from emit to end. cueTick clamps server tick cues to the client's clock.
 */
package net.mcreator.bleachcraft.client.heilig;

/** Deterministic per-orb phase timeline. */
public final class HeiligGeschossTimeline {
	public static final double TICKS_PER_SECOND = 20.0;
	public static final double LIFETIME_SECONDS = 20.0;
	public static final double EXPIRY_MARGIN_SECONDS = 1.5;
	public static final double IMPACT_GRACE_SECONDS = 0.5;

	/** Emit offset of each slot after the summon tick, in seconds. */
	static final double[] EMIT_SECONDS = {0.12, 0.20, 0.28, 0.36};

	public static final double ORBITING_SECONDS = 1.0;

	/** Oldest a server cue may be, in ticks, before it is clamped to the client's clock. */
	static final long MAX_CUE_AGE_TICKS = 40L;

	static final double MIN_FLIGHT_SECONDS = 0.05;

	public enum Phase { SUMMON, ORBIT, FLIGHT, IMPACT, FADE }

	/**
	 * Looping clips are wrapped with modulo in sample, while IMPACT and FADE are clamped to their
	 * length and then held.
	 */
	public enum Clip {
		/** Plays once and holds its last pose. */
		SUMMON("geschoss_orb_summon", 0.5, false),
		IDLE("geschoss_orb_idle", 1.2, true),
		/** Plays for 0.12 seconds before the flight loop takes over. */
		LAUNCH("geschoss_orb_launch", 0.12, false),
		FLIGHT("geschoss_orb_flight", 0.3, true),
		IMPACT("geschoss_orb_impact", 0.3, false),
		FADE("geschoss_orb_fade", 0.4, false);

		public final String animation;
		public final double seconds;
		public final boolean loop;

		Clip(String animation, double seconds, boolean loop) {
			this.animation = animation;
			this.seconds = seconds;
			this.loop = loop;
		}
	}

	/**
	 * clipSeconds is the time inside the clip and phaseSeconds the time since the phase began.
	 * progress is the flight fraction: 1.0 during impact and 0.0 outside flight.
	 */
	public record Sample(Phase phase, Clip clip, double clipSeconds, double phaseSeconds, double progress) {
	}

	private final double summonTick;
	private final int slot;
	/**
	 * NaN means the event has not happened; launched(), impacted() and fading() test for it.
	 */
	private double launchTick = Double.NaN;
	private double flightSeconds = Double.NaN;
	private double impactTick = Double.NaN;
	private double fadeTick = Double.NaN;

	public HeiligGeschossTimeline(double summonTick, int slot) {
		this.summonTick = summonTick;
		// Wraps any slot into 0..3, e.g. -1 becomes 3 and 5 becomes 1.
		this.slot = Math.floorMod(slot, EMIT_SECONDS.length);
	}

	public double summonTick() { return summonTick; }
	public int slot() { return slot; }
	/**
	 * For example, summon tick 100 and slot 2 give an emit tick of 100 + 0.28 * 20 = 105.6.
	 */
	public double emitTick() { return summonTick + EMIT_SECONDS[slot] * TICKS_PER_SECOND; }
	public double orbitTick() { return emitTick() + Clip.SUMMON.seconds * TICKS_PER_SECOND; }
	public boolean launched() { return !Double.isNaN(launchTick); }
	public double launchTick() { return launchTick; }
	public double flightSeconds() { return flightSeconds; }
	public boolean impacted() { return !Double.isNaN(impactTick); }
	public boolean fading() { return !Double.isNaN(fadeTick); }

	/** Seconds elapsed since the summon tick. */
	public double orbitSeconds(double tick) { return (tick - summonTick) / TICKS_PER_SECOND; }

	/**
	 * Returns false if already launched, impacted or fading. The launch is never earlier than
	 * emit, and a non-finite or tiny flight time becomes 0.05 s.
	 */
	public boolean launch(double tick, double flight) {
		if (launched() || impacted() || fading()) return false;
		launchTick = Math.max(tick, emitTick());
		flightSeconds = Double.isFinite(flight) ? Math.max(MIN_FLIGHT_SECONDS, flight) : MIN_FLIGHT_SECONDS;
		return true;
	}

	/**
	 * Only the first impact counts. It cannot precede the launch or, for an unlaunched orb, the
	 * emit tick.
	 */
	public void impact(double tick) {
		if (impacted()) return;
		impactTick = launched() ? Math.max(tick, launchTick) : Math.max(tick, emitTick());
	}

	/**
	 * Ignored once launched, impacted or already fading.
	 */
	public void fade(double tick) {
		if (launched() || impacted() || fading()) return;
		fadeTick = Math.max(tick, emitTick());
	}
	/**
	 * For example, launch tick 200 with a 0.5 s flight arrives at tick 210.
	 */
	public double arrivalTick() { return launched() ? launchTick + flightSeconds * TICKS_PER_SECOND : Double.NaN; }
	double impactStart() {
		if (impacted()) return impactTick;
		return launched() ? arrivalTick() + 10.0 : Double.NaN;
	}
	double fadeStart() {
		if (fading()) return fadeTick;
		// Fading is implicit only for an orb that was never launched nor impacted.
		return launched() || impacted() ? Double.NaN : summonTick + 430.0;
	}
	/**
	 * Ends 6 ticks after impact starts. Otherwise it ends 8 ticks after fade starts, which is
	 * always defined when impactStart is not.
	 */
	public double endTick() {
		double impact = impactStart();
		if (!Double.isNaN(impact)) return impact + Clip.IMPACT.seconds * TICKS_PER_SECOND;
		return fadeStart() + Clip.FADE.seconds * TICKS_PER_SECOND;
	}
	public boolean finished(double tick) { return !Double.isFinite(tick) || tick >= endTick(); }

	public Sample sample(double tick) {
		// A non-finite tick, a tick before emit or a tick at or after the end gives null.
		if (!Double.isFinite(tick) || tick < emitTick() || finished(tick)) return null;

		// The checks run in priority order: impact, flight, fade, then summon or orbit.
		double impact = impactStart();
		if (!Double.isNaN(impact) && tick >= impact) {
			double seconds = seconds(tick - impact);
			return new Sample(Phase.IMPACT, Clip.IMPACT, Math.min(seconds, Clip.IMPACT.seconds), seconds, 1.0);
		}
		if (launched() && tick >= launchTick) {
			double seconds = seconds(tick - launchTick);
			double progress = Math.min(1.0, seconds / flightSeconds);
			// LAUNCH covers the first 0.12 s, then FLIGHT loops. For example, 0.5 s in gives clip
			// time (0.5 - 0.12) % 0.3 = 0.08.
			if (seconds < Clip.LAUNCH.seconds)
				return new Sample(Phase.FLIGHT, Clip.LAUNCH, seconds, seconds, progress);
			return new Sample(Phase.FLIGHT, Clip.FLIGHT,
					(seconds - Clip.LAUNCH.seconds) % Clip.FLIGHT.seconds, seconds, progress);
		}

		double fade = fadeStart();
		if (!Double.isNaN(fade) && tick >= fade) {
			double seconds = seconds(tick - fade);
			return new Sample(Phase.FADE, Clip.FADE, Math.min(seconds, Clip.FADE.seconds), seconds, 0.0);
		}

		// Summon lasts 0.5 s after emit, then IDLE loops. For example, 2.0 s since emit gives
		// orbiting 1.5 and clip time 0.3.
		double sinceEmit = seconds(tick - emitTick());
		if (sinceEmit < Clip.SUMMON.seconds)
			return new Sample(Phase.SUMMON, Clip.SUMMON, sinceEmit, sinceEmit, 0.0);
		double orbiting = sinceEmit - Clip.SUMMON.seconds;
		return new Sample(Phase.ORBIT, Clip.IDLE, orbiting % Clip.IDLE.seconds, orbiting, 0.0);
	}

	/**
	 * Negative tick differences clamp to zero seconds.
	 */
	private static double seconds(double ticks) { return Math.max(0.0, ticks / TICKS_PER_SECOND); }

	/**
	 * With client tick 1000, an action tick of 1200 gives 1000, 900 gives 960, and 980 stays 980.
	 * A non-positive action tick gives the client tick.
	 */
	public static long cueTick(long actionTick, long clientTick) {
		if (actionTick <= 0L) return clientTick;
		return Math.max(Math.min(actionTick, clientTick), clientTick - MAX_CUE_AGE_TICKS);
	}
}
