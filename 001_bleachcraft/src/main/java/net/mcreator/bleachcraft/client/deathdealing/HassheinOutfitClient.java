package net.mcreator.bleachcraft.client.deathdealing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;
import net.mcreator.bleachcraft.ability.deathdealing.HassheinForm;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side state of the Hasshein outfit, keyed by player UUID: which clip plays, how far into it,
 * its form value and lighting, plus the disc buffers captured per owner.
 * <p>
 * Three clips: {@code form} while the outfit forms, {@code idle} as a looping cycle once worn, and
 * {@code dissolve} when it comes off.
 */
public final class HassheinOutfitClient {
	private HassheinOutfitClient() {
	}

	public static final String FORM = "deathdealing_hasshein_outfit_form";
	public static final String IDLE = "deathdealing_hasshein_outfit_idle";
	public static final String DISSOLVE = "deathdealing_hasshein_outfit_dissolve";
	/** Length of the form clip in seconds. */
	public static final double FORM_LEN = 1.6;
	/** Length of one idle loop in seconds. */
	public static final double IDLE_LEN = 3.0;
	/** Length of the dissolve in seconds. */
	public static final double DISSOLVE_LEN = 0.9;

	/**
	 * One frame's outfit. {@code clipSeconds} is the position in {@code clip}; {@code time} is the cutscene
	 * time while one runs, otherwise a wall clock. {@code cutscene} is >= 0 while a cutscene runs.
	 */
	public record Outfit(String clip, double clipSeconds, float form, float time, float[] reiatsu, float[] ambient,
			float ambientWeight, double cutscene) {
	}

	/** Per-owner disc buffers for the left and right hand, with the tick each was last captured. */
	private static final class Discs {
		final double[][] world = new double[7][3];
		final double[][] right = new double[7][3];
		long tick;
		long rightTick = Long.MIN_VALUE;
	}

	private static final Map<UUID, Discs> DISCS = new HashMap<>();

	/** One owner's worn state. */
	private static final class Wear {
		boolean shown;
		/** Tick at which the dissolve began, or < 0 while worn. */
		double dissolveFrom = -1;
		/** Zone in which the outfit was already worn before its form beat; that zone skips the form clip. */
		int keepFormedZone = Integer.MIN_VALUE;
	}

	private static final Map<UUID, Wear> WEAR = new HashMap<>();

	/** No outfit at all. */
	public static final float GEAR_NONE = -1f;
	/** The outfit is fully formed. */
	public static final float GEAR_HIDDEN = -2f;

	/**
	 * The form value for the gear path: {@link #GEAR_NONE} without an outfit, the clamped form while forming
	 * or dissolving, otherwise the idle form until it is fully formed, then {@link #GEAR_HIDDEN}.
	 */
	public static float gearForm(UUID owner, float partial) {
		Outfit outfit = state(owner, partial, 0, 0, 0);
		if (outfit == null) {
			return GEAR_NONE;
		}
		if (FORM.equals(outfit.clip()) || DISSOLVE.equals(outfit.clip())) {
			// Capped below 0.999 so a forming or dissolving outfit is never reported as
			// GEAR_HIDDEN.
			return Math.clamp(outfit.form(), 0f, 0.999f);
		}
		return outfit.form() < 0.999f ? Math.max(0f, outfit.form()) : GEAR_HIDDEN;
	}

	/**
	 * The owner's outfit this frame, or null when none shows. While a cutscene runs past {@code outfit0}
	 * the outfit follows it; once the form is neither active nor driven, a shown outfit dissolves over
	 * {@link #DISSOLVE_LEN} seconds and its state is then dropped.
	 */
	public static Outfit state(UUID owner, float partial, double eyeX, double eyeY, double eyeZ) {
		var mc = Minecraft.getInstance();
		if (owner == null || mc.level == null) {
			return null;
		}
		HassheinCutsceneClient.Run run = HassheinCutsceneClient.byOwner(owner);
		Player player = DeathdealingLook.player(mc.level, owner);
		boolean wants = player != null && HassheinForm.isActive(player);
		var lay = HassheinCutscene.get();
		double cs = mc.level.getGameTime() + partial;
		double c = run == null ? -1 : run.cutscene(cs);
		boolean ended = run != null && run.endTick >= 0 && cs >= run.endTick;
		// The cutscene drives the outfit from outfit0 until its zone ends.
		boolean driven = run != null && c >= lay.outfit0 && !ended;
		Wear wear = WEAR.get(owner);
		if (!wants && !driven) {
			if (wear == null || !wear.shown) {
				return null;
			}
			if (wear.dissolveFrom < 0) { // start at the zone's end if it ended recently, otherwise now
				// A zone that ended within 18 ticks dissolves from its end tick, so the clip
				// doesn't restart after a short delay; otherwise it starts now.
				wear.dissolveFrom = ended && !wants && cs - run.endTick < 18 ? run.endTick : cs;
			}
			// Ticks turn into seconds at 20 per second; 9 ticks after the start gives 0.45 s,
			// halfway through the 0.9 s dissolve.
			double dc = (cs - wear.dissolveFrom) / 20.0;
			if (dc >= DISSOLVE_LEN) {
				WEAR.remove(owner);
				return null;
			}
			return outfit(DISSOLVE, dc, (float) (1.0 - HassheinCutscene.ease(dc / DISSOLVE_LEN)), run, player,
					c, cs, eyeX, eyeY, eyeZ);
		}
		if (wear == null) {
			WEAR.put(owner, wear = new Wear());
		}
		// Seeing the outfit shown before the form beat marks this zone so its form clip is skipped
		// and the outfit stays formed.
		if (run != null && c < lay.outfit0 && wear.shown) {
			wear.keepFormedZone = run.zoneId; // already worn before this zone's form beat
		}
		wear.shown = true;
		wear.dissolveFrom = -1;
		double ft = c - lay.outfit0;
		// The form clip plays only in the first FORM_LEN seconds after outfit0, and never in a
		// zone marked as already formed.
		if (driven && ft < FORM_LEN && wear.keepFormedZone != run.zoneId) {
			// The form eases over the outfit0 to outfit1 span; the 0.001 floor prevents division
			// by zero when they coincide.
			return outfit(FORM, ft, (float) HassheinCutscene.ease(ft / Math.max(0.001, lay.outfit1 - lay.outfit0)),
					run, player, c, cs, eyeX, eyeY, eyeZ);
		}
		// The idle clock continues from the form clip when driven, otherwise it runs on the wall clock.
		double idle = driven && wear.keepFormedZone != run.zoneId ? ft - FORM_LEN : cs / 20.0;
		float form = 1f;
		if (driven && wear.keepFormedZone != run.zoneId && ft < lay.outfit1 - lay.outfit0) {
			form = (float) HassheinCutscene.ease(ft / Math.max(0.001, lay.outfit1 - lay.outfit0));
		}
		// Double modulo keeps the idle position in [0, IDLE_LEN) even when it is negative; -0.5
		// maps to 2.5.
		return outfit(IDLE, ((idle % IDLE_LEN) + IDLE_LEN) % IDLE_LEN, form, run, player, c, cs, eyeX, eyeY, eyeZ);
	}

	private static Outfit outfit(String clip, double clipSeconds, float form, HassheinCutsceneClient.Run run,
			Player player, double c, double cs, double eyeX, double eyeY, double eyeZ) {
		float[] reiatsu = run != null && run.reiatsu != null ? run.reiatsu : DeathdealingLook.reiatsu(player);
		// Inside the dome of a zone that hasn't ended, the inside light tints the outfit.
		float[] ambient = WHITE;
		float weight = 0;
		// No dome tint once the zone's end tick has passed.
		if (run != null && run.dome != null && !(cs >= 0 && run.endTick >= 0 && cs >= run.endTick)) {
			double dx = eyeX - run.dome.x, dy = eyeY - run.dome.y, dz = eyeZ - run.dome.z;
			if (dx * dx + dy * dy + dz * dz < run.radius * run.radius) {
				ambient = insideLight();
				weight = DeathdealingLayout.num("HASSHEIN_LOOK", "ambient_weight", 0.18f);
			}
		}
		// Cutscene time while one runs, otherwise a wrapped wall clock.
		float time = (float) (c >= 0 ? c : (cs / 20.0) % 3600.0);
		return new Outfit(clip, clipSeconds, form, time, reiatsu, ambient, weight, c);
	}

	private static final float[] WHITE = { 1, 1, 1 };
	private static float[] inside;

	/** The light inside the dome ({@code #3CFF78} by default), read once and cached. */
	private static float[] insideLight() {
		if (inside == null) {
			inside = DeathdealingLayout.rgb("DELUXE_LOOK", "inside_light", 0x3CFF78);
		}
		return inside;
	}

	/** Left hand — see the two-hand overload. */
	public static boolean discHidden(UUID owner, int k, double cutscene) {
		return discHidden(owner, 0, k, cutscene);
	}

	/** Whether disc {@code k} on the given side is hidden; always hidden outside a running cutscene. */
	public static boolean discHidden(UUID owner, int side, int k, double cutscene) {
		HassheinCutsceneClient.Run run = HassheinCutsceneClient.byOwner(owner);
		// Also hidden past the cutscene's length, not just before it starts.
		if (run == null || run.orbs == null || cutscene < 0 || cutscene >= HassheinCutscene.get().length) {
			return true;
		}
		return run.orbs.discHidden(side, k, cutscene);
	}

	/** The owner's left-hand disc buffer, marked as captured at {@code tick}. */
	public static double[][] discBuffer(UUID owner, long tick) {
		// Creates the owner's buffers on first use; the same arrays are reused, so callers
		// overwrite them in place.
		Discs d = DISCS.computeIfAbsent(owner, k -> new Discs());
		d.tick = tick;
		return d.world;
	}

	/** The owner's right-hand disc buffer, marked as captured at {@code tick}. */
	public static double[][] rightDiscBuffer(UUID owner, long tick) {
		Discs d = DISCS.computeIfAbsent(owner, k -> new Discs());
		d.rightTick = tick;
		return d.right;
	}

	/** The right hand's discs, or null if they weren't captured within the last two ticks. */
	public static double[][] rightDiscs(UUID owner, long tick) {
		Discs d = owner == null ? null : DISCS.get(owner);
		// Tolerating a gap of up to two ticks keeps the discs from flickering out when a capture
		// misses a frame; rightTick starts at Long.MIN_VALUE so an uncaptured right hand gives
		// null.
		return d != null && tick - d.rightTick <= 2 ? d.right : null;
	}

	/** The left hand's discs, or null if they weren't captured within the last two ticks. */
	public static double[][] leftDiscs(UUID owner, long tick) {
		Discs d = owner == null ? null : DISCS.get(owner);
		return d != null && tick - d.tick <= 2 ? d.world : null;
	}

	static String debugOutfit(UUID owner, float partial) {
		var mc = Minecraft.getInstance();
		Outfit o = mc.player == null ? null : state(owner, partial, mc.player.getX(), mc.player.getY(), mc.player.getZ());
		return o == null ? "none" : o.clip().replace("deathdealing_hasshein_outfit_", "") + "@"
				+ String.format(Locale.ROOT, "%.2f", o.clipSeconds()) + " form=" + String.format(Locale.ROOT, "%.2f", o.form());
	}

	/** Drops all per-owner state. */
	static void clear() {
		DISCS.clear();
		WEAR.clear();
	}

	public static float cutsceneStart() {
		return GiftBereichTimeline.cutsceneStart();
	}
}
