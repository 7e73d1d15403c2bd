/*
 * Supplies the bone names, positions and chain link names for the spear form and the bankai form
 * of the weapon. Each form is read once from a bundled JSON resource and then held in a static
 * field. spear() and bankai() load lazily on their first call. loadSpear and loadBankai get the
 * parsed root from read, and use strings and vec to turn JSON arrays into Java arrays. A missing
 * resource, parse failure, absent key or short array makes a loader return hard-coded defaults
 * instead, so callers always get a non-null record.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Hōzukimaru's part graph (bone names, anchors and link chains), parsed from the
 * layout JSON assets. Each getter falls back to built-in values when the JSON is
 * absent or malformed. Each layout is loaded once and cached.
 */
public final class HozukimaruLayout {
	/**
	 * Null until first requested; volatile so a record stored by one thread is seen fully built by
	 * others.
	 */
	private static volatile Spear spear;
	private static volatile Bankai bankai;

	private HozukimaruLayout() {
	}

	/** Spearhead graph. */
	public record Spear(double y0, double[] from, double[] to, String[] sectionBones, double[] jointAt, String[][] links,
			double pitch, double tasselRoot, double tasselSplit, double tasselLength, String tasselBone,
			String tasselTipBone) {
		/**
		 * Chain length is taken from the first joint's list only; when loaded from JSON, the
		 * second joint's list is sized by its own array and may differ.
		 */
		public int maxLinks() {
			return links[0].length;
		}
	}

	/** Bankai graph. */
	public record Bankai(String spadeBone, String guandaoBone, double spadePommel, double guandaoPommel,
			String[] spadeTassel, String[] guandaoTassel, double tasselTop, double tasselSplit, double tasselLength,
			String centerBone, double[] centerHandle, double[] ringR, double[] ringL, String[] linksR, String[] linksL,
			double pitch, int strips) {
	}

	/**
	 * Reads the field once into a local so the null check and the return see the same value; once
	 * cached, the resource is not read again.
	 */
	public static Spear spear() {
		Spear s = spear;
		if (s == null)
			spear = s = loadSpear();
		return s;
	}

	public static Bankai bankai() {
		Bankai b = bankai;
		if (b == null)
			bankai = b = loadBankai();
		return b;
	}

	private static Spear loadSpear() {
		JsonObject j = read("/assets/bleachcraft/hozukimaru_spear.json");
		// Any RuntimeException below (null from a missing key, a wrong JSON type, an index past a
		// short array) discards every value read so far and falls through to the defaults; nothing
		// from a partial file is kept.
		try {
			if (j != null) {
				JsonArray sec = j.getAsJsonArray("sections");
				double[] from = new double[3], to = new double[3];
				String[] bones = new String[3];
				// Exactly three sections are read; extra entries are ignored and fewer throw,
				// which selects the fallback.
				for (int i = 0; i < 3; i++) {
					JsonObject s = sec.get(i).getAsJsonObject();
					from[i] = s.get("from").getAsDouble();
					to[i] = s.get("to").getAsDouble();
					bones[i] = s.get("bone").getAsString();
				}
				JsonArray joints = j.getAsJsonArray("joints");
				double[] at = new double[2];
				String[][] links = new String[2][];
				for (int k = 0; k < 2; k++) {
					JsonObject jt = joints.get(k).getAsJsonObject();
					at[k] = jt.get("at").getAsDouble();
					links[k] = strings(jt.getAsJsonArray("links"));
				}
				JsonObject ts = j.getAsJsonObject("tassel");
				// tb[0] and tb[1] become the tassel and tassel-tip bones, so the JSON list needs
				// at least two names.
				String[] tb = strings(ts.getAsJsonArray("bones"));
				return new Spear(j.get("y0").getAsDouble(), from, to, bones, at, links,
						j.getAsJsonObject("link").get("pitch").getAsDouble(), ts.get("root").getAsDouble(),
						ts.get("split").getAsDouble(), ts.get("length").getAsDouble(), tb[0], tb[1]);
			}
		} catch (RuntimeException ignored) {
		}
		// Built-in fallback values.
		String[][] links = new String[2][18];
		// Fallback chains have 18 names per joint, e.g. hozuki_link_lo_0 through
		// hozuki_link_lo_17.
		for (int k = 0; k < 18; k++) {
			links[0][k] = "hozuki_link_lo_" + k;
			links[1][k] = "hozuki_link_hi_" + k;
		}
		return new Spear(-17.0, new double[]{0, 13.0, 26.5}, new double[]{13.0, 26.5, 43.0},
				new String[]{"hozuki_butt", "hozuki_mid", "hozuki_tip"}, new double[]{13.0, 26.5}, links, 1.1, -0.35,
				3.5, 7.25, "hozuki_tassel", "hozuki_tassel_tip");
	}

	private static Bankai loadBankai() {
		JsonObject j = read("/assets/bleachcraft/hozukimaru_bankai.json");
		// Same all-or-nothing rule as the spear: one bad or missing field anywhere replaces the
		// whole record with the defaults.
		try {
			if (j != null) {
				JsonObject w = j.getAsJsonObject("weapons");
				JsonObject spade = w.getAsJsonObject("spade");
				JsonObject guandao = w.getAsJsonObject("guandao");
				JsonObject ts = j.getAsJsonObject("tassel");
				JsonObject center = j.getAsJsonObject("center");
				JsonObject rings = center.getAsJsonObject("rings");
				JsonObject chains = j.getAsJsonObject("chains");
				return new Bankai(spade.get("bone").getAsString(), guandao.get("bone").getAsString(),
						spade.get("pommel").getAsDouble(), guandao.get("pommel").getAsDouble(),
						strings(spade.getAsJsonArray("tassel")), strings(guandao.getAsJsonArray("tassel")),
						ts.get("top").getAsDouble(), ts.get("split").getAsDouble(), ts.get("length").getAsDouble(),
						center.get("bone").getAsString(), vec(center.get("handle")), vec(rings.get("r")),
						vec(rings.get("l")), strings(chains.getAsJsonObject("r").getAsJsonArray("links")),
						strings(chains.getAsJsonObject("l").getAsJsonArray("links")),
						j.getAsJsonObject("link").get("pitch").getAsDouble(),
						j.getAsJsonObject("crest").get("strips").getAsInt());
			}
		} catch (RuntimeException ignored) {
		}
		// Fallback chains have 24 names per side, e.g. ryumon_link_r_0 through ryumon_link_r_23.
		String[] r = new String[24], l = new String[24];
		for (int k = 0; k < 24; k++) {
			r[k] = "ryumon_link_r_" + k;
			l[k] = "ryumon_link_l_" + k;
		}
		return new Bankai("ryumon_spade", "ryumon_guandao", -6.8, -6.8,
				new String[]{"ryumon_spade_tassel", "ryumon_spade_tassel_tip"},
				new String[]{"ryumon_guandao_tassel", "ryumon_guandao_tassel_tip"}, 9.0, 5.4, 12.0, "ryumon_center",
				new double[]{0, 2.34, 0}, new double[]{-17.68, -0.9, 0}, new double[]{17.68, -0.9, 0}, r, l, 2.05, 16);
	}

	static JsonObject read(String path) {
		// Try-with-resources closes the stream on every path, including the early null return.
		try (InputStream in = HozukimaruLayout.class.getResourceAsStream(path)) {
			if (in == null)
				return null;
			JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			// A root that is not an object, such as an array or a primitive, is treated like a
			// missing file.
			return root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
		} catch (Exception e) {
			return null; // unreadable asset: caller uses the fallback
		}
	}

	static String[] strings(JsonArray a) {
		List<String> out = new ArrayList<>();
		// Each element must be a primitive; an object or nested array throws, which the loaders
		// catch.
		for (JsonElement e : a)
			out.add(e.getAsString());
		return out.toArray(new String[0]);
	}

	static double[] vec(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		// Only the first three entries are used; a shorter array throws.
		return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
	}
}
