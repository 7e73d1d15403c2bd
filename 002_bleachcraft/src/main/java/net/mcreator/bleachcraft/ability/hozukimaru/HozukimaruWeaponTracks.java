/*
 * Loads Hozukimaru's weapon tracks from a bundled JSON resource on the first call to clips() and
 * caches the result in a volatile map. parse turns each clip entry into an immutable Clip holding
 * an Fx (named point tracks and staff poses) and a list of Bankai rows. Every sampler works the
 * same way: seconds divided by the step gives a fractional row index, which is clamped to the
 * table and blended between the two rows around it. A failed load caches an empty map, so it is
 * not retried.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Hozukimaru's baked weapon tracks, read from {@link #RESOURCE} once: per clip, the named effect
 * points ({@code fx}: tip, butt, root, center, ...), the staff's three sections and chains, and the
 * Bankai weapons' rows. Rows are {@code step} seconds apart and sampled with a linear blend.
 *
 * <p>Absence is silence: a missing or unreadable resource only logs a warning and serves no clips.</p>
 */
public final class HozukimaruWeaponTracks {
	public static final String RESOURCE = "/assets/bleachcraft/hozukimaru_weapon_tracks.json";
	/**
	 * Used when neither the file nor the clip gives a numeric step.
	 */
	public static final double DEFAULT_STEP = 1 / 60.0;

	/**
	 * Null means not loaded yet. volatile makes a map stored by one thread visible to the others
	 * as soon as it is assigned.
	 */
	private static volatile Map<String, Clip> CLIPS;

	private HozukimaruWeaponTracks() {
	}

	/** The staff at one time: section {@code i} runs from {@code a[i]} to {@code b[i]}; chains as point lists. */
	public record FxStaff(double[][] a, double[][] b, double[][][] chains) {
	}

	/** The Bankai weapons at one time: held (or thrown), how far into the hands, their frames, chains and tassels. */
	public record BankaiRow(boolean held, double inHands, HozukimaruFrame center, HozukimaruFrame spade,
			HozukimaruFrame guandao, double[][] chainR, double[][] chainL, double[][] tasselSpade,
			double[][] tasselGuandao) {
	}

	/** A clip's named effect points and staff over time. */
	public record Fx(double step, Map<String, double[][]> points, List<HozukimaruStaffPose> staff) {
		/** The point {@code name} at {@code seconds}, or null when the clip has none by that name. */
		public double[] at(String name, double seconds) {
			double[][] rows = points.get(name);
			if (rows == null || rows.length == 0) return null;
			// Worked example: with step 1/60 and seconds 0.025, u is 1.5, so rows 1 and 2 are
			// blended with weight 0.5. Negative seconds clamp to row 0. Past the end, i and j are
			// both the last row and the weight is 0, so the final row is held.
			double u = Math.max(0, seconds / step);
			int i = Math.min(rows.length - 1, (int) Math.floor(u));
			int j = Math.min(rows.length - 1, i + 1);
			// rows[i] and rows[j] are assumed to have matching lengths for lerp.
			return HozukimaruMath.lerp(rows[i], rows[j], i == j ? 0 : Math.min(1, u - i));
		}

		/** The staff at {@code seconds}, or null without staff rows. */
		public FxStaff staffAt(double seconds) {
			HozukimaruStaffPose pose = poseAt(seconds);
			return pose == null ? null : new FxStaff(pose.a(), pose.b(), pose.chains());
		}

		/** The whole staff pose at {@code seconds}, blended between the two nearest rows. */
		public HozukimaruStaffPose poseAt(double seconds) {
			if (staff.isEmpty()) return null;
			// The same fractional index as in at, but counted over staff rows, which may number
			// differently from the point rows.
			double u = Math.max(0, seconds / step);
			int i = Math.min(staff.size() - 1, (int) Math.floor(u));
			int j = Math.min(staff.size() - 1, i + 1);
			return HozukimaruStaffPose.blend(staff.get(i), staff.get(j), i == j ? 0 : Math.min(1, u - i));
		}
	}

	/** One clip's tracks. */
	public record Clip(String name, double step, int rows, Fx fx, List<BankaiRow> bankai) {
		public boolean hasFx() {
			return fx != null;
		}

		public boolean hasStaff() {
			return fx != null && !fx.staff().isEmpty();
		}

		public HozukimaruStaffPose staffAt(double seconds) {
			return fx == null ? null : fx.poseAt(seconds);
		}

		public boolean hasBankai() {
			return !bankai.isEmpty();
		}

		/** The Bankai row at {@code seconds}: the nearer row's flags, frames and points blended. */
		public BankaiRow bankaiAt(double seconds) {
			if (bankai.isEmpty()) return null;
			double u = Math.max(0, seconds / step);
			int i = Math.min(bankai.size() - 1, (int) Math.floor(u));
			int j = Math.min(bankai.size() - 1, i + 1);
			double w = i == j ? 0 : Math.min(1, u - i);
			BankaiRow a = bankai.get(i), b = bankai.get(j);
			// A boolean can't be blended, so held comes from whichever row is nearer: row i below
			// the halfway weight, row j from 0.5 on.
			return new BankaiRow(w < 0.5 ? a.held() : b.held(), a.inHands() + (b.inHands() - a.inHands()) * w,
					frame(a.center(), b.center(), w), frame(a.spade(), b.spade(), w), frame(a.guandao(), b.guandao(), w),
					blendPoints(a.chainR(), b.chainR(), w), blendPoints(a.chainL(), b.chainL(), w),
					blendPoints(a.tasselSpade(), b.tasselSpade(), w), blendPoints(a.tasselGuandao(), b.tasselGuandao(), w));
		}

		/** The clip's length in seconds. */
		public double length() {
			// Row count minus one, times the step: 61 rows at 1/60 give 1.0 seconds, and zero or
			// one row gives 0.
			return Math.max(0, rows - 1) * step;
		}
	}

	public static Clip clip(String name) {
		return name == null ? null : clips().get(name);
	}

	public static Map<String, Clip> clips() {
		Map<String, Clip> loaded = CLIPS;
		if (loaded != null) return loaded;
		// Starts as an empty map, so a missing or unreadable resource still ends with a cached
		// empty result.
		Map<String, Clip> out = Map.of();
		try (InputStream in = HozukimaruWeaponTracks.class.getResourceAsStream(RESOURCE)) {
			if (in != null) out = parse(new InputStreamReader(in, StandardCharsets.UTF_8));
			else BleachcraftMod.LOGGER.warn("Hozukimaru weapon tracks missing ({})", RESOURCE);
		} catch (Exception failure) {
			BleachcraftMod.LOGGER.warn("Hozukimaru weapon tracks unreadable ({})", failure.toString());
		}
		// Assigned after parsing finishes, so readers never see a partly filled map.
		CLIPS = out;
		return out;
	}

	/** Reads {@code {"step": s, "clips": {name: {"fx": {...}, "staff": [...], "bankai": [...]}}}}. */
	public static Map<String, Clip> parse(Reader reader) {
		Map<String, Clip> out = new HashMap<>();
		JsonElement root = JsonParser.parseReader(reader);
		if (root == null || !root.isJsonObject()) return out;
		JsonObject obj = root.getAsJsonObject();
		double fileStep = num(obj, "step", DEFAULT_STEP);
		// Without a "clips" object, the root itself is read as the clip map. Its numeric "step"
		// entry is then skipped by the object check below.
		JsonObject clips = obj.has("clips") && obj.get("clips").isJsonObject() ? obj.getAsJsonObject("clips") : obj;
		for (var e : clips.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject c = e.getValue().getAsJsonObject();
			// A clip's own step overrides the file's, which in turn overrides DEFAULT_STEP.
			double step = num(c, "step", fileStep);
			Map<String, double[][]> points = new HashMap<>();
			int rows = 0;
			if (c.has("fx") && c.get("fx").isJsonObject()) {
				for (var p : c.getAsJsonObject("fx").entrySet()) {
					double[][] track = rows(p.getValue());
					points.put(p.getKey(), track);
					// rows ends up as the longest of any fx track, the staff list and the bankai
					// list, and Clip.length is based on it.
					rows = Math.max(rows, track.length);
				}
			}
			List<HozukimaruStaffPose> staff = new ArrayList<>();
			for (JsonElement row : array(c.get("staff"))) {
				if (row.isJsonObject()) staff.add(pose(row.getAsJsonObject()));
			}
			rows = Math.max(rows, staff.size());
			List<BankaiRow> bankai = new ArrayList<>();
			for (JsonElement row : array(c.get("bankai"))) {
				if (!row.isJsonObject()) continue;
				JsonObject r = row.getAsJsonObject();
				// A missing "held" reads as false, and a missing "inHands" reads as 0.
				bankai.add(new BankaiRow(r.has("held") && r.get("held").getAsBoolean(), num(r, "inHands", 0),
						frame(r.get("center")), frame(r.get("spade")), frame(r.get("guandao")), rows(r.get("chainR")),
						rows(r.get("chainL")), rows(r.get("tasselSpade")), rows(r.get("tasselGuandao"))));
			}
			rows = Math.max(rows, bankai.size());
			// Fx is null only when the clip has neither points nor staff rows, which is what
			// Clip.hasFx reports.
			Fx fx = points.isEmpty() && staff.isEmpty() ? null : new Fx(step, Map.copyOf(points), List.copyOf(staff));
			out.put(e.getKey(), new Clip(e.getKey(), step, rows, fx, Collections.unmodifiableList(bankai)));
		}
		return out;
	}

	// ── helpers ──────────────────────────────────────────────────────────

	private static double num(JsonObject o, String key, double otherwise) {
		JsonElement e = o.get(key);
		// A missing, non-primitive or non-numeric value falls back to otherwise.
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : otherwise;
	}

	private static JsonArray array(JsonElement e) {
		// A missing or non-array element becomes an empty array, so loops over it run zero times.
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static double[][] rows(JsonElement e) {
		JsonArray a = array(e);
		double[][] out = new double[a.size()][];
		for (int i = 0; i < a.size(); i++) {
			JsonArray r = array(a.get(i));
			out[i] = new double[r.size()];
			// A non-numeric entry throws here. In clips() that aborts the whole load and leaves no
			// clips.
			for (int k = 0; k < r.size(); k++) out[i][k] = r.get(k).getAsDouble();
		}
		return out;
	}

	/**
	 * A staff row: sections {@code a}, {@code b}, two {@code chains}, and optionally {@code roll} and
	 * {@code tassel}. A missing roll is the model's +z made square to each section; a missing tassel
	 * hangs straight down from the butt as at rest.
	 */
	private static HozukimaruStaffPose pose(JsonObject r) {
		double[][] a = rows(r.get("a")), b = rows(r.get("b"));
		JsonArray chainRows = array(r.get("chains"));
		double[][][] chains = {new double[0][], new double[0][]};
		// Only the first two chains are read. Any that are missing stay as empty arrays.
		for (int k = 0; k < Math.min(2, chainRows.size()); k++) chains[k] = rows(chainRows.get(k));
		double[][] roll = rows(r.get("roll"));
		if (roll.length < 3) {
			roll = new double[3][];
			// The default roll is built from sections 0 to 2 of a and b, so each of them needs at
			// least three rows here.
			for (int i = 0; i < 3; i++) roll[i] = HozukimaruStaffSim.square(new double[] {0, 0, 1}, HozukimaruMath.sub(b[i], a[i]));
		}
		double[][] tassel = rows(r.get("tassel"));
		if (tassel.length < 3) {
			// Moves the rest pose's tassel by the offset of section 0's start from its rest
			// position, so the tassel follows the staff.
			double[] shift = HozukimaruMath.sub(a[0], HozukimaruStaffPose.rest().a()[0]);
			tassel = new double[3][];
			for (int i = 0; i < 3; i++) tassel[i] = HozukimaruMath.add(HozukimaruStaffPose.rest().tassel()[i], shift);
		}
		// The first argument is true when either chain has any points.
		return new HozukimaruStaffPose(chains[0].length > 0 || chains[1].length > 0, a, b, roll, chains, tassel);
	}

	/** A frame written as twelve numbers: origin, then the x, y and z axes. */
	private static HozukimaruFrame frame(JsonElement e) {
		JsonArray a = array(e);
		// Fewer than twelve numbers gives a null frame. Blending then passes the other row's frame
		// through unchanged.
		if (a.size() < 12) return null;
		double[] v = new double[12];
		for (int i = 0; i < 12; i++) v[i] = a.get(i).getAsDouble();
		return new HozukimaruFrame(new double[] {v[0], v[1], v[2]},
				new double[][] {{v[3], v[4], v[5]}, {v[6], v[7], v[8]}, {v[9], v[10], v[11]}});
	}

	private static HozukimaruFrame frame(HozukimaruFrame a, HozukimaruFrame b, double w) {
		// If either frame is null, a is returned as is, and that may itself be null.
		return a == null || b == null ? a : HozukimaruFrame.lerp(a, b, w);
	}

	private static double[][] blendPoints(double[][] a, double[][] b, double w) {
		// Mismatched lengths, a null side or a zero weight return a itself, not a copy.
		if (a == null || b == null || a.length != b.length || w <= 0) return a;
		double[][] out = new double[a.length][];
		for (int i = 0; i < a.length; i++) out[i] = HozukimaruMath.lerp(a[i], b[i], w);
		return out;
	}
}
