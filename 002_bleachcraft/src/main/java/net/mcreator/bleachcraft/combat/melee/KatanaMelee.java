package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Melee sets read from JSON resources during class initialisation. A missing or malformed record
 * throws IllegalStateException and fails loading of this class.
 */
public final class KatanaMelee {
	private static final double STAFF_SPEED = 2.0;

	private KatanaMelee() {
	}

	/**
	 * @param hitTick  the swing's first damage tick
	 * @param hitTicks every damage tick; single hits carry {@code List.of(hitTick)}
	 * @param tellTimes every parry tell time; defaults to a single {@code parryFrom}
	 * @param separateHits each hit tick strikes separately
	 * @param ground     the swing's ground shockwave, or null
	 */
	public record Slash(String clip, int durationTicks, int hitTick, int chainTicks,
			double parryFrom, double parryTo, String sound, int soundTick,
			String trailModel, double trailLength, double rollDeg,
			List<Integer> hitTicks, String set, List<String> trailModels,
			List<Double> tellTimes, boolean separateHits, Ground ground) {
		/** True when the slash has a trail model. */
		public boolean hasTrail() { return !trailModel.isEmpty(); }
	}

	/**
	 * One swing's ground shockwave; {@code seconds} is already divided by the set's speed.
	 * @param seconds delay of the shockwave
	 * @param x       offset on the x axis
	 * @param z       offset on the z axis
	 */
	public record Ground(double seconds, double x, double z) {
	}

	/** A visual effect: model, length, colour (-1 when unset) and glow. */
	public record Vfx(String model, double length, int rgb, float glow) {
	}

	/**
	 * One weapon's melee set, loaded from its JSON record; every time field is already divided
	 * by {@code speed}.
	 */
	public record Set(String id, List<Slash> slashes, String parried, int parriedTicks,
			int parriedStunTicks, boolean tellAtGrip, boolean blood, float hitVolume,
			double speed) {
	}

	/** Katana swings — the parried/slashes/vfx fields below come from this set. */
	public static final Set KATANA = load("katana", 5, 1.0);

	/**
	 * Each load pins its slash count; a record with a different count fails loading.
	 */
	public static final Set GREATSWORD = load("greatsword", 5, 1.0);

	/** The staff set plays at double speed. */
	public static final Set STAFF = load("staff", 4, STAFF_SPEED);

	public static final Set HOZUKI_SPEAR = load("hozukimaru_spear", 4, 1.0);
	public static final Set HOZUKI_SPLIT = load("hozukimaru_split", 4, 1.0);
	public static final Set HOZUKI_BANKAI = load("hozukimaru_bankai", 4, 1.0);

	public static final Set SHINSO_SHIKAI = load("shinso_shikai", 5, 1.0);
	public static final Set SHINSO_BANKAI = load("shinso_bankai", 5, 1.0);

	/** Every set, in lookup order. */
	public static final List<Set> SETS = List.of(KATANA, GREATSWORD, STAFF, HOZUKI_SPEAR,
			HOZUKI_SPLIT, HOZUKI_BANKAI, SHINSO_SHIKAI, SHINSO_BANKAI);

	/** The katana set's slashes. */
	public static final List<Slash> SLASHES = KATANA.slashes();

	/** Every slash of every set. */
	public static final List<Slash> ALL;

	/** The katana set's parried clip. */
	public static final String PARRIED = KATANA.parried();

	/**
	 * Parried duration and stun ticks are stored as read and are not divided by speed.
	 */
	public static final int PARRIED_TICKS = KATANA.parriedTicks();

	/** Stun ticks of the katana set's parried reaction. */
	public static final int PARRIED_STUN_TICKS = KATANA.parriedStunTicks();

	/**
	 * TELL, IMPACT and PARRY_SPARKS come from the katana record's vfx object and must all be
	 * present.
	 */
	public static final Vfx TELL;

	public static final Vfx IMPACT;

	public static final Vfx PARRY_SPARKS;

	/** The staff's ground shockwave effect, or null when its record has none. */
	public static final Vfx GROUND_SHOCK;

	/** Trail glow from the katana record's {@code trail_glow}. */
	public static final float TRAIL_GLOW;

	/** Trail slash and lead ticks for shikai_combo_1..5, by index. */
	private static final String[] SHIKAI_TRAILS = { "katana_slash_diag_r2l",
			"katana_slash_dash", "katana_slash_horizontal",
			"greatsword_slash_uppercut", "katana_slash_horizontal" };
	/**
	 * Parallel to SHIKAI_TRAILS; it must have at least as many entries, since only the trails
	 * length is checked.
	 */
	private static final int[] SHIKAI_LEADS = { 3, 4, 4, 4, 2 };

	static {
		// Statics initialise in textual order, so the sets and SETS already exist here. ALL keeps
		// SETS order, so a clip present in two sets resolves to the earlier set.
		List<Slash> all = new ArrayList<>();
		for (Set set : SETS) {
			all.addAll(set.slashes());
		}
		ALL = List.copyOf(all);
		JsonObject vfx = read("katana").getAsJsonObject("vfx");
		TELL = vfx(vfx.getAsJsonObject("tell"));
		IMPACT = vfx(vfx.getAsJsonObject("impact"));
		PARRY_SPARKS = vfx(vfx.getAsJsonObject("parry_sparks"));
		// trail_glow is required; only the staff's ground_shock is optional.
		TRAIL_GLOW = vfx.get("trail_glow").getAsFloat();
		JsonObject staff = read("staff").getAsJsonObject("vfx");
		GROUND_SHOCK = staff != null && staff.has("ground_shock")
				? vfx(staff.getAsJsonObject("ground_shock")) : null;
	}

	private static JsonObject read(String id) {
		String path = "/assets/bleachcraft/" + id + "_melee.json";
		try (InputStream in = KatanaMelee.class.getResourceAsStream(path)) {
			// This exception is caught below and rethrown as "Cannot load", with the original as
			// its cause.
			if (in == null) throw new IllegalStateException("Missing " + path);
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception error) {
			throw new IllegalStateException("Cannot load " + path, error);
		}
	}

	/**
	 * Parses one set record and divides its times by {@code speed}; {@code expected} pins the
	 * slash count.
	 */
	private static Set load(String id, int expected, double speed) {
		JsonObject root = read(id);
		List<Slash> slashes = new ArrayList<>();
		for (JsonElement element : root.getAsJsonArray("slashes")) {
			JsonObject slash = element.getAsJsonObject();
			// At speed 2.0, a hit_tick of 5 becomes round(2.5) = 3.
			int hitTick = scaled(slash.get("hit_tick").getAsInt(), speed, 0);
			List<Integer> hitTicks = new ArrayList<>();
			if (slash.has("hit_ticks")) {
				for (JsonElement t : slash.getAsJsonArray("hit_ticks")) {
					hitTicks.add(scaled(t.getAsInt(), speed, 0));
				}
			} else hitTicks.add(hitTick);
			String trailModel = slash.get("trail_model").getAsString();
			List<String> trailModels = new ArrayList<>();
			if (slash.has("trail_models")) {
				for (JsonElement t : slash.getAsJsonArray("trail_models")) {
					trailModels.add(t.getAsString());
				}
			} else if (!trailModel.isEmpty()) {
				trailModels.add(trailModel);
			}
			List<Double> tellTimes = new ArrayList<>();
			if (slash.has("tell_times")) {
				for (JsonElement t : slash.getAsJsonArray("tell_times")) {
					tellTimes.add(t.getAsDouble() / speed);
				}
			} else {
				// Without tell_times, the parry start is the only tell.
				tellTimes.add(slash.get("parry_from").getAsDouble() / speed);
			}
			// Optional ground shockwave; absent means no ground hit.
			com.google.gson.JsonObject g = slash.has("ground") ? slash.getAsJsonObject("ground") : null;
			// Only the delay is divided by speed; the x and z offsets stay as stored.
			Ground ground = g == null ? null : new Ground(g.get("seconds").getAsDouble() / speed,
					g.get("x").getAsDouble(), g.get("z").getAsDouble());
			// Duration has a floor of 1 tick, while the other ticks have a floor of 0. roll_deg is
			// not scaled.
			slashes.add(new Slash(slash.get("clip").getAsString(), scaled(slash.get("duration_ticks").getAsInt(), speed, 1),
					hitTick,
					scaled(slash.get("chain_ticks").getAsInt(), speed, 0),
					slash.get("parry_from").getAsDouble() / speed, slash.get("parry_to").getAsDouble() / speed,
					slash.get("sound").getAsString(), scaled(slash.get("sound_tick").getAsInt(), speed, 0),
					trailModel, slash.get("trail_length").getAsDouble() / speed,
					slash.get("roll_deg").getAsDouble(),
					List.copyOf(hitTicks), id, List.copyOf(trailModels), List.copyOf(tellTimes),
					slash.has("separate_hits") && slash.get("separate_hits").getAsBoolean(), ground));
		}
		if (slashes.size() != expected) {
			throw new IllegalStateException("Expected " + expected + " " + id + " attacks");
		}
		JsonObject parried = root.getAsJsonObject("parried");
		return new Set(id, List.copyOf(slashes), parried.get("clip").getAsString(),
				parried.get("duration_ticks").getAsInt(), parried.get("stun_ticks").getAsInt(),
				root.has("tell_at") && "grip".equals(root.get("tell_at").getAsString()),
				// blood is on unless the record turns it off
				!root.has("blood") || root.get("blood").getAsBoolean(),
				// per-set hit volume, 1.0 by default
				root.has("hit_volume") ? root.get("hit_volume").getAsFloat() : 1f,
				speed);
	}

	/** Ticks divided by the speed, rounded, and clamped to at least {@code floor}. */
	private static int scaled(int ticks, double speed, int floor) {
		return Math.max(floor, (int) Math.round(ticks / speed));
	}

	private static Vfx vfx(JsonObject vfx) {
		// Hex with an optional '#': "#FF0000" gives 16711680.
		int rgb = vfx.has("rgb") ? Integer.parseInt(vfx.get("rgb").getAsString().replace("#", ""), 16) : -1;
		return new Vfx(vfx.get("model").getAsString(), vfx.get("length").getAsDouble(),
				rgb, vfx.get("glow").getAsFloat());
	}

	/** The katana slash behind a clip name, or null. */
	public static KatanaMelee.Slash slash(String clip) {
		if (clip == null) return null;
		// Searches the katana set only; anySlash searches every set.
		for (KatanaMelee.Slash slash : SLASHES) {
			if (slash.clip().equals(clip)) return slash;
		}
		return null;
	}

	/** True for a clip of the katana set. */
	public static boolean isSlash(String clip) {
		return slash(clip) != null;
	}

	/** The index of a clip in the katana set, or -1. */
	public static int index(String clip) {
		// A null clip returns -1, since equals(null) is false.
		for (int i = 0; i < SLASHES.size(); i++) {
			if (SLASHES.get(i).clip().equals(clip)) return i;
		}
		return -1;
	}

	/** The slash behind a clip name across every set, or null. */
	public static KatanaMelee.Slash anySlash(String clip) {
		if (clip == null) return null;
		for (KatanaMelee.Slash slash : ALL) {
			if (slash.clip().equals(clip)) return slash;
		}
		return null;
	}

	public static boolean isAnySlash(String clip) {
		return anySlash(clip) != null;
	}

	/** NPC trail lookup: any slash clip directly, or shikai_combo_1..5 mapped onto a slash with a
	 *  lead in ticks. */
	public record NpcTrail(Slash slash, int leadTicks) {
	}

	public static NpcTrail npcTrail(String clip) {
		if (clip == null) return null;
		Slash direct = anySlash(clip);
		// A direct match wins over the shikai_combo mapping.
		if (direct != null) return new NpcTrail(direct, 0);
		// Exactly "shikai_combo_" plus one character: '1'..'5' maps to 0..4, so "shikai_combo_3"
		// gives the horizontal slash with a 4-tick lead.
		if (clip.length() == "shikai_combo_1".length() && clip.startsWith("shikai_combo_")) {
			int n = clip.charAt(clip.length() - 1) - '1';
			if (n >= 0 && n < SHIKAI_TRAILS.length) {
				Slash s = anySlash(SHIKAI_TRAILS[n]);
				// Null when the mapped clip is in no set.
				return s == null ? null : new NpcTrail(s, SHIKAI_LEADS[n]);
			}
		}
		return null;
	}

	/** {@link #index} across every set. */
	public static int anyIndex(String clip) {
		for (int i = 0; i < ALL.size(); i++) {
			if (ALL.get(i).clip().equals(clip)) return i;
		}
		return -1;
	}

	/** A slash's own set, or the katana set when none matches. */
	public static Set setOf(Slash slash) {
		for (Set set : SETS) {
			// An unknown set id falls back to the katana set instead of null.
			if (set.id().equals(slash.set())) return set;
		}
		return KATANA;
	}

	/** The set whose parried clip this is, or null. */
	public static Set parriedSet(String clip) {
		if (clip == null) return null;
		for (Set set : SETS) {
			// The first set whose parried clip matches wins.
			if (set.parried().equals(clip)) return set;
		}
		return null;
	}
}
