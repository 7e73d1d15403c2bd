package net.mcreator.bleachcraft.client.heilig;

/**
 * The Schatten VFX timelines, sampled on ticks.
 *
 * <p>Pure and testable: the renderer owns the clock and asks
 * "which clip, how far in" with absolute tick positions, so every
 * phase boundary is a function of the given ticks alone.
 */
public final class SchattenTimeline {

	/** The furthest a cue tick may lag behind the client's tick. */
	static final long MAX_CUE_AGE_TICKS = 10L;

	/**
	 * Which tick stamps a cue: the server's tick, clamped so it is
	 * never ahead of the client and at most {@link #MAX_CUE_AGE_TICKS}
	 * behind it. A missing server tick ({@code <= 0}) uses the
	 * client's tick.
	 */
	public static long cueTick(long serverTick, long clientNow) {
		// Server ticks of zero or below are treated as absent, so the cue is stamped on the
		// client's clock.
		if (serverTick <= 0L) return clientNow;
		// The min keeps the stamp from running ahead of the client and the max caps its lag;
		// server 100 with client 95 gives 95, server 80 with client 95 gives 85.
		return Math.max(Math.min(serverTick, clientNow), clientNow - MAX_CUE_AGE_TICKS);
	}

	/** One authored animation: the clip name, its length in seconds,
	 *  and whether it loops. */
	public record Clip(String name, double seconds, boolean loop) {}

	/**
	 * Every tick-to-seconds conversion divides by this, so one tick is 0.05 seconds.
	 */
	public static final double TICKS_PER_SECOND = 20.0;

	// ---- portal ----
	public static final Clip PORTAL_OPEN = new Clip("schatten_portal_open", 0.15, false);
	/**
	 * Looping hold clips are sampled modulo their length, so 0.80 is the period of the hold cycle
	 * rather than how long the portal stays open.
	 */
	public static final Clip PORTAL_HOLD = new Clip("schatten_portal_hold", 0.80, true);
	public static final Clip PORTAL_CLOSE = new Clip("schatten_portal_close", 0.20, false);
	/** The portal's continuous rotation. */
	public static final Clip PORTAL_SPIN = new Clip("schatten_portal_spin", 12.00, true);

	// ---- spear arrow ----
	public static final Clip ARROW_FORM = new Clip("schatten_arrow_form", 0.12, false);
	/**
	 * Like the portal hold, this loops for as long as the arrow is between its form and fade
	 * ticks.
	 */
	public static final Clip ARROW_HOLD = new Clip("schatten_arrow_hold", 0.40, true);
	public static final Clip ARROW_FADE = new Clip("schatten_arrow_fade", 0.20, false);

	// ---- one-shot bursts ----
	public static final Clip BLOOD_ENTRY = new Clip("schatten_blood_entry", 0.35, false);
	/**
	 * Bursts play once from their birth tick and stop sampling once these lengths have elapsed.
	 */
	public static final Clip BLOOD_EXIT = new Clip("schatten_blood_exit", 0.35, false);
	public static final Clip BLOOD_RIP = new Clip("schatten_blood_rip", 0.40, false);
	public static final Clip SPARKS = new Clip("schatten_sparks", 0.30, false);
	public static final Clip KICK_RING = new Clip("schatten_kick_ring", 0.30, false);

	// ---- the aim-trajectory line (show, hold while live, hide) ----
	public static final Clip AIM_SHOW = new Clip("schatten_aim_show", 0.10, false);
	/**
	 * The hold length is the loop period while the line is live, not a time limit.
	 */
	public static final Clip AIM_HOLD = new Clip("schatten_aim_hold", 0.50, true);
	public static final Clip AIM_HIDE = new Clip("schatten_aim_hide", 0.10, false);

	/** Every Schatten clip. */
	public static final Clip[] ALL = {PORTAL_OPEN, PORTAL_HOLD, PORTAL_CLOSE, PORTAL_SPIN,
			ARROW_FORM, ARROW_HOLD, ARROW_FADE, BLOOD_ENTRY, BLOOD_EXIT, BLOOD_RIP, SPARKS,
			KICK_RING, AIM_SHOW, AIM_HOLD, AIM_HIDE};

	/** A sample: which clip, and how many seconds into it. */
	public record Sample(Clip clip, double seconds) {}

	private SchattenTimeline() {}

	// ---- phase boundaries, in ticks ----

	public static final double SOURCE_CLOSE_TICK = 6.4;
	/**
	 * The destination portal opens before the source closes, so the two portals overlap on screen
	 * for a few ticks.
	 */
	public static final double DESTINATION_OPEN_TICK = 4.0;
	public static final double DESTINATION_CLOSE_TICK = 11.0;
	/** The arrow finishes forming as the destination portal closes. */
	public static final double ARROW_FORM_TICK = DESTINATION_CLOSE_TICK - ARROW_FORM.seconds * TICKS_PER_SECOND;
	/**
	 * Fading at 28 leaves the arrow formed from 8.6 to 28, holding for about 19.4 ticks, roughly
	 * 0.97 seconds.
	 */
	public static final double ARROW_FADE_TICK = 28.0;
	public static final double EXIT_DELAY_TICKS = 0.4;

	// ---- interpolation ----

	/** The portal: open, hold, then close — {@code null} before the
	 *  open and once the close has played out. */
	public static Sample portal(double openTick, double closeTick, double now) {
		// A NaN or infinite clock yields nothing, so a bad clock cannot pick a clip or feed the
		// modulo below.
		if (!Double.isFinite(now) || now < openTick) return null;
		// Closing takes priority over opening, so a close tick before the open has finished cuts
		// straight to the close clip.
		if (now >= closeTick) {
			double s = (now - closeTick) / TICKS_PER_SECOND;
			// The clip is still returned exactly at its end (0.20 s, tick 4 of the close) and is
			// dropped only after it.
			return s > PORTAL_CLOSE.seconds ? null : new Sample(PORTAL_CLOSE, s);
		}
		double s = (now - openTick) / TICKS_PER_SECOND;
		if (s < PORTAL_OPEN.seconds) return new Sample(PORTAL_OPEN, s);
		// This is time since the open clip finished, wrapped to the hold period; at 0.95 s in,
		// (0.95 - 0.15) % 0.80 = 0.0.
		return new Sample(PORTAL_HOLD, (s - PORTAL_OPEN.seconds) % PORTAL_HOLD.seconds);
	}

	/** Seconds into the looping spin clip since the portal opened. */
	public static double spinSeconds(double openTick, double now) {
		// Clamping to zero before the modulo keeps a clock that is earlier than openTick from
		// giving a negative seek; NaN still passes through.
		return Math.max(0.0, (now - openTick) / TICKS_PER_SECOND) % PORTAL_SPIN.seconds;
	}

	/** The spear arrow: form in, hover held, fade out — {@code null}
	 *  before the form and once the fade has played out. */
	public static Sample arrow(double formTick, double fadeTick, double now) {
		if (!Double.isFinite(now) || now < formTick) return null;
		// As with the portal, reaching the fade tick overrides form and hold, whatever phase the
		// arrow is in.
		if (now >= fadeTick) {
			double s = (now - fadeTick) / TICKS_PER_SECOND;
			return s > ARROW_FADE.seconds ? null : new Sample(ARROW_FADE, s);
		}
		double s = (now - formTick) / TICKS_PER_SECOND;
		if (s < ARROW_FORM.seconds) return new Sample(ARROW_FORM, s);
		// The seek wraps inside the 0.40 s hover loop; 0.60 s after the form gives (0.60 - 0.12) %
		// 0.40 = 0.08.
		return new Sample(ARROW_HOLD, (s - ARROW_FORM.seconds) % ARROW_HOLD.seconds);
	}

	/** A one-shot burst (blood / sparks / kick ring) — {@code null}
	 *  once its clip has played out (and before its tick arrives). */
	public static Sample burst(Clip clip, double birthTick, double now) {
		if (!Double.isFinite(now) || now < birthTick) return null;
		double s = (now - birthTick) / TICKS_PER_SECOND;
		// Sampling stops once the clip length has passed, so every burst sample lies between 0 and
		// clip.seconds inclusive.
		return s > clip.seconds ? null : new Sample(clip, s);
	}

	/** The aim line: show at {@code showTick}, hold until
	 *  {@code hideTick}, a quick hide after — {@code null} before the
	 *  show or once the hide has played out. A non-finite hideTick
	 *  keeps the line visible. */
	public static Sample aim(double showTick, double hideTick, double now) {
		if (!Double.isFinite(now) || now < showTick) return null;
		// If hideTick is NaN or infinite this branch never runs, so the line stays in show or hold
		// until a finite hide tick is given.
		if (Double.isFinite(hideTick) && now >= hideTick) {
			double s = (now - hideTick) / TICKS_PER_SECOND;
			return s > AIM_HIDE.seconds ? null : new Sample(AIM_HIDE, s);
		}
		double s = (now - showTick) / TICKS_PER_SECOND;
		if (s < AIM_SHOW.seconds) return new Sample(AIM_SHOW, s);
		return new Sample(AIM_HOLD, (s - AIM_SHOW.seconds) % AIM_HOLD.seconds);
	}
}
