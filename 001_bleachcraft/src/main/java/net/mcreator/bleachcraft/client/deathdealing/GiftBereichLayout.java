/*
 * Loads the Gift Bereich domain's tuning constants and seal web once, when the class initialises.
 * The values come from named sections served by DeathdealingLayout, and each falls back to the
 * default written beside its key. The short helpers N, C and look tie those lookups to the DELUXE
 * and DELUXE_LOOK sections. The static block then packs the DELUXE_SEALS nodes and edges into
 * fixed arrays of four floats per slot and counts the base entries. The functions ease, smoother
 * and deathClock are pure timing curves built on these constants.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline;

/**
 * Layout data for the Gift Bereich domain: tuning values read from the
 * DELUXE, DELUXE_LOOK and HASSHEIN_CUTSCENE sections, plus the seal web
 * (nodes and edges) packed four floats per entry.
 */
final class GiftBereichLayout {
	/**
	 * Holds only static values and functions, so it is never instantiated.
	 */
	private GiftBereichLayout() {
	}

	private static float N(String key, float d) {
		return DeathdealingLayout.num("DELUXE", key, d);
	}

	/**
	 * A call with a single default, such as N("seed", 0.65f) or N("motes.count", 140), resolves to
	 * the scalar overload above, since Java prefers it over varargs. This array form is reached
	 * only with two or more defaults.
	 */
	private static float[] N(String key, float... d) {
		return DeathdealingLayout.nums("DELUXE", key, d);
	}

	/**
	 * The int default is a packed 0xRRGGBB colour, which DeathdealingLayout.rgb turns into a float
	 * array.
	 */
	private static float[] C(String key, int d) {
		return DeathdealingLayout.rgb("DELUXE", key, d);
	}

	private static float look(String key, float d) {
		return DeathdealingLayout.num("DELUXE_LOOK", key, d);
	}

	static final float[] DOME_SEED = DeathdealingLayout.nums("HASSHEIN_CUTSCENE", "dome_seed", 0f, 1.15f, -0.35f);
	static final float DOME_FIRST = DeathdealingLayout.num("HASSHEIN_CUTSCENE", "dome_first", 0.15f);
	static final float DOME_FIRE = DeathdealingLayout.num("HASSHEIN_CUTSCENE", "dome_fire", 0.9f);
	static final float CUTSCENE_FLASH = DeathdealingLayout.num("HASSHEIN_CUTSCENE", "flash", 1.3f);

	/** Maximum number of seal nodes and of edges. */
	static final int SEAL_SLOTS = 160;

	/**
	 * The timeline radius is capped at 128 blocks, whatever the layout says.
	 */
	static final float RADIUS = Math.min(128f, GiftBereichTimeline.radius());
	static final float CENTRE_Y = GiftBereichTimeline.centreY();

	static final float SEED = N("seed", 0.65f);
	static final float SEED_R = N("seed_r", 0.4f);

	static final float[] GROW = N("intro.grow", 0.95f, 1.40f);
	static final float[] TRANSFORM = N("intro.transform", 2.40f, 2.90f);
	static final float[] SWELL = N("swell", 2.9f, 4.1f);
	static final float FLASH = N("flash", 2.4f);
	static final float DISSOLVE_LEN = N("dissolve_len", 1.4f);
	/** At least one output level. */
	static final int OUTPUT_LEVELS = Math.max(1, (int) N("events.output_levels", 2f));
	static final float OUTPUT_RISE = N("events.output_rise", 0.9f);
	/** Overdrive is enabled only when the DELUXE section declares it. */
	static final boolean OVERDRIVE = DeathdealingLayout.at(DeathdealingLayout.get("DELUXE"), "events.overdrive") != null;
	static final float OVERDRIVE_LEVEL = N("events.overdrive.level", 1.00f);
	static final float OVERDRIVE_DURATION = N("events.overdrive.duration", 30f);
	static final float OVERDRIVE_REVERT = N("events.overdrive.revert", 1.2f);
	static final float HAYWIRE = N("events.death.haywire", 1.2f);
	static final float[] DEATH_COLLAPSE = N("events.death.collapse", 30f, 31.6f);
	static final float RIPPLE_RATE = N("events.death.ripple.rate", 0.6f);
	static final float RIPPLE_CAP = N("events.death.ripple.cap", 10f);
	static final float RIPPLE_GAIN = N("events.death.ripple.gain", 0.9f);
	/**
	 * The cast truncates, so a configured 140.9 gives 140 motes; the same holds for the other
	 * integer counts here.
	 */
	static final int MOTE_COUNT = (int) N("motes.count", 140);
	static final float MOTE_RISE = N("motes.rise", 0.35f);
	static final float MOTE_LIFE = N("motes.life", 6f);
	static final float[] MOTE_SIZE = N("motes.size", 0.05f, 0.14f);
	/** Colours are given as 0xRRGGBB. */
	static final float[] MOTE_COLOUR = C("motes.colour", 0x6DFF9A);
	static final float MOTE_RATE = N("motes.rate", 0.85f);
	static final int MOTE_CAP = (int) N("motes.cap", 1500);
	static final float[] MIST_LAYERS = N("mist.layers", 0.08f, 0.55f, 1.10f, 1.70f);
	static final float MIST_BASE = N("mist.base", 0.3f);
	static final float MIST_RATE = N("mist.rate", 0.9f);
	static final float MIST_CAP = N("mist.cap", 1.8f);
	static final float MIST_DRIFT = N("mist.drift", 0.04f);
	static final float[] MIST_COLOUR = C("mist.colour", 0x2FD36A);
	static final float[] MIST_FOG = C("mist.fog", 0x1D5C34);
	static final int DEATH_SPARKLES = (int) N("death_particles.sparkles", 900);
	static final int DEATH_EMBERS = (int) N("death_particles.embers", 900);
	static final int DEATH_FIREFLIES = (int) N("death_particles.fireflies", 500);
	static final float DEATH_PARTICLE_RATE = N("death_particles.rate", 0.5f);
	static final float DEATH_PARTICLE_FULL = N("death_particles.full", 8f);
	static final float ABERRATION_INSIDE = N("aberration.inside", 0.0022f);
	static final float ABERRATION_DEATH_RATE = N("aberration.death_rate", 0.75f);
	static final float ABERRATION_DEATH_MAX = N("aberration.death_max", 0.014f);

	/** Palette from the DELUXE_LOOK section. */
	static final float[] DARK = DeathdealingLayout.rgb("DELUXE_LOOK", "dark", 0x160C3A);
	static final float[] BODY = DeathdealingLayout.rgb("DELUXE_LOOK", "body", 0x7A32E6);
	static final float[] HOT = DeathdealingLayout.rgb("DELUXE_LOOK", "hot", 0xFF4FD2);
	static final float[] LIGHT = DeathdealingLayout.rgb("DELUXE_LOOK", "light", 0xD8B4FF);
	static final float[] CORE = DeathdealingLayout.rgb("DELUXE_LOOK", "core", 0xFFF6FF);
	/** Shader look values. */
	static final float MARBLE_SCALE = look("marble_scale", 2.4f);
	static final float SWIRL = look("swirl", 0.18f);
	static final float FRESNEL = look("fresnel_power", 2.6f);
	static final float RIM = look("rim", 1.25f);
	static final float FLECK = look("fleck", 0.6f);
	static final float GROUND_BAND = look("ground_band", 0.55f);
	static final float GROUND_STRENGTH = look("ground_strength", 1.2f);
	static final float INSIDE_ALPHA = look("inside_alpha", 1.0f);
	static final float OUTSIDE_ALPHA = look("outside_alpha", 1.0f);
	static final float DISC_SOFT = look("disc_soft", 0.008f);
	static final float LINE_WIDTH = look("line_width", 0.022f);
	static final float GLOW_REACH = look("glow_reach", 0.035f);
	static final float SPARKLE = look("sparkle", 0.8f);
	static final float BLOOM_GAIN = look("bloom_gain", 0.4f);
	static final float HEAT_GAIN = look("heat_gain", 1.0f);
	static final float WISPS = look("wisps", 1.3f);
	static final float WISP_STEPS = look("wisp_steps", 24f);
	static final float WISP_REACH = look("wisp_reach", 0.2f);
	static final float RIPPLE_AMP = look("ripple_amp", 0.02f);
	static final float RIPPLE_COUNT = look("ripple_count", 30f);
	static final float RIPPLE_SPEED = look("ripple_speed", 2.6f);
	static final float[] INSIDE_LIGHT = DeathdealingLayout.rgb("DELUXE_LOOK", "inside_light", 0x3CFF78);
	static final float WISP_SMALL_BOOST = look("wisp_small.boost", 1.0f);
	static final float[] WISP_SMALL_R = DeathdealingLayout.nums("DELUXE_LOOK", "wisp_small.r", 3f, 14f);

	/** Seal nodes: direction x, y, z and radius per slot. */
	static final float[] NODES = new float[SEAL_SLOTS * 4];
	/** Per node: pop time and event flag (1 or 0). */
	static final float[] NODE_TIMES = new float[SEAL_SLOTS * 4];
	/** Edges: endpoints a, b, start and duration per slot. */
	static final float[] EDGES = new float[SEAL_SLOTS * 4];
	static final int NODE_COUNT;
	static final int EDGE_COUNT;
	static final int BASE_NODES;
	static final int BASE_EDGES;

	static {
		JsonObject obj = DeathdealingLayout.get("DELUXE_SEALS");
		// A missing nodes or edges array counts as empty, which leaves NODE_COUNT or EDGE_COUNT at
		// zero.
		JsonArray nodeArr = obj.has("nodes") ? obj.getAsJsonArray("nodes") : new JsonArray();
		JsonArray edgeArr = obj.has("edges") ? obj.getAsJsonArray("edges") : new JsonArray();
		// Entries past SEAL_SLOTS are ignored, so a web of 200 nodes keeps the first 160.
		int nodeCount = Math.min(SEAL_SLOTS, nodeArr.size());
		int edgeCount = Math.min(SEAL_SLOTS, edgeArr.size());
		// Unused slots get a pop time that is never reached.
		for (int i = 0; i < SEAL_SLOTS; i++)
			NODE_TIMES[i * 4] = 1.0e9f;
		// Each node must carry a dir array of at least three numbers and a numeric r. Slots 2 and
		// 3 of its NODE_TIMES entry stay zero.
		for (int i = 0; i < nodeCount; i++) {
			JsonObject n = nodeArr.get(i).getAsJsonObject();
			JsonArray dir = n.getAsJsonArray("dir");
			NODES[i * 4] = dir.get(0).getAsFloat();
			NODES[i * 4 + 1] = dir.get(1).getAsFloat();
			NODES[i * 4 + 2] = dir.get(2).getAsFloat();
			NODES[i * 4 + 3] = n.get("r").getAsFloat();

			JsonElement p = n.get("pop");
			// An absent or non-numeric pop gets the same unreachable sentinel as an unused slot,
			// so that node never pops.
			NODE_TIMES[i * 4] = p != null && p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber() ? p.getAsFloat() : 1.0e9f;
			NODE_TIMES[i * 4 + 1] = boolField(n, "event") ? 1f : 0f;
		}
		int base_edges = 0;
		for (int i = 0; i < edgeCount; i++) {
			JsonObject e = edgeArr.get(i).getAsJsonObject();
			// The four values are copied as floats in a, b, start, dur order, the layout the EDGES
			// comment describes.
			EDGES[i * 4] = e.get("a").getAsFloat();
			EDGES[i * 4 + 1] = e.get("b").getAsFloat();
			EDGES[i * 4 + 2] = e.get("start").getAsFloat();
			EDGES[i * 4 + 3] = e.get("dur").getAsFloat();
			// Every edge without a true event flag counts toward BASE_EDGES. This is a count, not
			// a prefix length, because base and event edges may be interleaved.
			if (!boolField(e, "event"))
				base_edges++;

		}
		NODE_COUNT = nodeCount;
		EDGE_COUNT = edgeCount;
		// An explicit base is capped at the loaded node count, so 40 nodes with base 50 gives 40.
		// Without base, every loaded node is a base node.
		BASE_NODES = obj.has("base") ? Math.min(nodeCount, obj.get("base").getAsInt()) : nodeCount;
		BASE_EDGES = base_edges;
	}

	private static boolean boolField(JsonObject obj, String key) {
		// Only a JSON boolean true counts. The string "true", the number 1 or a missing key all
		// give false.
		JsonElement element = obj.get(key);
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
				&& element.getAsBoolean();
	}

	/** Clamped cubic smoothstep. */
	static float ease(float u) {
		// Input is clamped to [0, 1] first. For example, u = 0.25 gives 0.0625 × 2.5 = 0.15625,
		// and u = 0.5 gives 0.5.
		u = Math.max(0f, Math.min(1f, u));
		return u * u * (3f - 2f * u);
	}

	/** Clamped quintic smootherstep. */
	static float smoother(float u) {
		// This curve is flatter at the ends than ease. For example, u = 0.25 gives 0.015625 ×
		// 6.625 ≈ 0.1035.
		u = Math.max(0f, Math.min(1f, u));
		return u * u * u * (u * (u * 6f - 15f) + 10f);
	}

	/**
	 * Ripple clock during the death event: the rate grows as exp(a*tau) - 1
	 * until it reaches the cap, then stays at the cap.
	 */
	static float deathClock(float tau) {
		float a = RIPPLE_RATE;
		float cap = RIPPLE_CAP;
		// tc is when exp(a·t) − 1 reaches the cap. With the defaults, ln(11)/0.6 ≈ 4.0 s.
		float tc = (float) Math.log(cap + 1f) / a;
		// After tc the clock keeps the integral's value at tc and grows linearly at the capped
		// rate, so it stays continuous. With the defaults it reaches about 0.9 × 12.67 ≈ 11.4 at
		// tc, then climbs 9 per second.
		return RIPPLE_GAIN * (tau < tc ? integ(tau, a) : integ(tc, a) + cap * (tau - tc));
	}

	/** Integral of exp(a*t) - 1 from 0 to x. */
	private static float integ(float x, float a) {
		// This is the closed form (e^(a·x) − 1)/a − x, which is 0 at x = 0. It divides by a, so
		// RIPPLE_RATE must be nonzero.
		return ((float) Math.exp(a * x) - 1f) / a - x;
	}

}
