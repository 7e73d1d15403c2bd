package net.mcreator.bleachcraft.client.cutscene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shapes of the Zangetsu Bankai effect, read from the {@code fx} block of the
 * {@code zangetsu_bankai} authored cutscene and exposed as plain functions of the cutscene clock.
 *
 * <p>Every number is read from JSON at load: keyed effect lines, the blade path, the carrier
 * shapes (swirl ribbons, smoke shells, column, dome, ground, wisps), the model-switch times and
 * the wind curves.
 */
public final class ZangetsuBankaiFx {
	/**
	 * Name under which the authored cutscene is looked up.
	 */
	public static final String ID = "zangetsu_bankai";

	// one swirl ribbon — fx.carriers.swirl.ribbons[i]
	public record Ribbon(double radius, double height, double turns, double start, double spin) {
	}

	// one smoke shell — fx.carriers.smoke.shells[i]
	public record Shell(double radius, double height, double spin) {
	}

	private static ZangetsuBankaiFx instance;

	private final Map<String, double[][]> keys = new LinkedHashMap<>();

	private final double[] bladeT;
	private final double[][] bladeBase, bladeTip;

	public final Ribbon[] ribbons;
	public final int ribbonSegments;
	public final Shell[] shells;
	public final double smokeFlare, smokeSink;
	public final double columnTop, columnBottom, columnHeight;
	public final double domeRadius, groundSize;
	public final int wisps, wispSegments;
	public final double wispLife, wispTrail;

	/** {from, to} of the sword model switch, in cutscene seconds. */
	public final double[] swordTransform;

	/** {from, to} of the clothes model switch, in cutscene seconds. */
	public final double[] clothesTransform;

	// wind curves: keyed up/out/swirl lines plus a gust amount
	private final double[][] windUp;

	private final double[][] windOut, windSwirl;
	public final double windGust;

	/**
	 * Every block read here is required. A missing key fails construction.
	 */
	ZangetsuBankaiFx(JsonObject root) {
		JsonObject fx = root.getAsJsonObject("fx");
		// The LinkedHashMap keeps the key lines in file order for effects().
		for (Map.Entry<String, JsonElement> e : fx.getAsJsonObject("keys").entrySet()) keys.put(e.getKey(), pairs(e.getValue().getAsJsonArray()));

		JsonArray blade = fx.getAsJsonArray("blade");
		bladeT = new double[blade.size()];
		bladeBase = new double[blade.size()][];
		bladeTip = new double[blade.size()][];
		for (int i = 0; i < blade.size(); i++) {
			JsonObject b = blade.get(i).getAsJsonObject();
			bladeT[i] = b.get("t").getAsDouble();
			// blade() reads three components from each base and tip.
			bladeBase[i] = vec(b.getAsJsonArray("base"));
			bladeTip[i] = vec(b.getAsJsonArray("tip"));
		}

		JsonObject c = fx.getAsJsonObject("carriers");
		JsonObject swirl = c.getAsJsonObject("swirl");
		ribbonSegments = swirl.get("segments").getAsInt();
		JsonArray rb = swirl.getAsJsonArray("ribbons");
		ribbons = new Ribbon[rb.size()];
		for (int i = 0; i < ribbons.length; i++) {
			double[] v = vec(rb.get(i).getAsJsonArray());
			// Ribbon arrays are ordered radius, height, turns, start, spin, and each needs five
			// values.
			ribbons[i] = new Ribbon(v[0], v[1], v[2], v[3], v[4]);
		}

		JsonObject smoke = c.getAsJsonObject("smoke");
		smokeFlare = smoke.get("flare").getAsDouble();
		smokeSink = smoke.get("sink").getAsDouble();
		JsonArray sh = smoke.getAsJsonArray("shells");
		shells = new Shell[sh.size()];
		for (int i = 0; i < shells.length; i++) {
			double[] v = vec(sh.get(i).getAsJsonArray());
			shells[i] = new Shell(v[0], v[1], v[2]);
		}

		JsonObject column = c.getAsJsonObject("column");
		columnTop = column.get("top").getAsDouble();
		columnBottom = column.get("bottom").getAsDouble();
		columnHeight = column.get("height").getAsDouble();
		domeRadius = c.getAsJsonObject("dome").get("radius").getAsDouble();
		groundSize = c.getAsJsonObject("ground").get("size").getAsDouble();
		JsonObject w = c.getAsJsonObject("wisps");
		wisps = w.get("count").getAsInt();
		wispSegments = w.get("segments").getAsInt();
		wispLife = w.get("life").getAsDouble();
		wispTrail = w.get("trail").getAsDouble();

		JsonObject tr = fx.getAsJsonObject("transform");
		swordTransform = new double[]{tr.getAsJsonObject("sword").get("from").getAsDouble(),
				tr.getAsJsonObject("sword").get("to").getAsDouble()};
		JsonObject wind = fx.getAsJsonObject("wind");
		windUp = pairs(wind.getAsJsonArray("up"));
		windOut = pairs(wind.getAsJsonArray("out"));
		windSwirl = pairs(wind.getAsJsonArray("swirl"));
		windGust = wind.get("gust").getAsDouble();
		clothesTransform = new double[]{tr.getAsJsonObject("clothes").get("from").getAsDouble(),
				tr.getAsJsonObject("clothes").get("to").getAsDouble()};
	}

	/**
	 * Built once on first use and shared after that. Synchronized so concurrent first calls build
	 * only one.
	 */
	public static synchronized ZangetsuBankaiFx get() {
		if (instance == null) instance = new ZangetsuBankaiFx(AuthoredCutscene.get(ID).json);
		return instance;
	}

	private static double[] vec(JsonArray a) {
		double[] out = new double[a.size()];
		for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
		return out;
	}

	private static double[][] pairs(JsonArray a) {
		double[][] out = new double[a.size()][];
		for (int i = 0; i < out.length; i++) out[i] = vec(a.get(i).getAsJsonArray());
		return out;
	}

	/**
	 * A named key line at cutscene-second {@code t}, 0 when the effect is absent from the
	 * authored file.
	 */
	public double at(String effect, double t) {
		double[][] k = keys.get(effect);
		return k == null ? 0 : AuthoredCutscene.keyed(k, t);
	}

	/** {up, out, swirl} wind at cutscene-second {@code t}. */
	public double[] wind(double t) {
		return new double[]{AuthoredCutscene.keyed(windUp, t), AuthoredCutscene.keyed(windOut, t),
				AuthoredCutscene.keyed(windSwirl, t)};
	}

	/** Every authored key-line name. */
	public Iterable<String> effects() {
		return keys.keySet();
	}

	/** {base, tip} at cutscene-second {@code t}, or null outside the authored blade span. */
	public double[][] blade(double t) {
		int n = bladeT.length;
		// Blade samples must be in ascending t. Outside the first-to-last span the result is null.
		if (n == 0 || t < bladeT[0] || t > bladeT[n - 1]) return null;
		int i = 0;
		while (i < n - 2 && t >= bladeT[i + 1]) i++;
		// For example, t = 1.5 between keys at 1 and 2 gives u = 0.5.
		double u = Math.clamp((t - bladeT[i]) / (bladeT[i + 1] - bladeT[i]), 0, 1);
		double[] base = new double[3], tip = new double[3];
		for (int k = 0; k < 3; k++) {
			base[k] = bladeBase[i][k] + (bladeBase[i + 1][k] - bladeBase[i][k]) * u;
			tip[k] = bladeTip[i][k] + (bladeTip[i + 1][k] - bladeTip[i][k]) * u;
		}
		return new double[][]{base, tip};
	}

	// ── wisps ───────────────────────────────────────────────────────────────────
	// Each wisp is a closed-form curve of its stable index and a phase in [0, 1).

	/** Fractional part of {@code v}. */
	static double frac(double v) {
		return v - Math.floor(v);
	}

	/** Wisp {@code i}'s phase at {@code t}: its life cycle, offset per index. */
	public double wispPhase(int i, double t) {
		// The index offset staggers the wisps so they don't restart together. For example, at t =
		// 0 wisp 1 starts at phase 0.381966.
		return frac(t / wispLife + i * 0.381966 % 1.0);
	}

	/** Per-wisp width, scattered by index. */
	public static double wispWidth(int i) {
		// Widths fall in [0.07, 0.16).
		return 0.07 + 0.09 * frac(i * 0.31);
	}

	public static double wispSeed(int i) {
		return frac(i * 0.754877);
	}

	/**
	 * Position at phase p. Odd indices circle one way and even indices the other, while the radius
	 * and height grow with p.
	 */
	public static double[] wispAt(int i, double p) {
		double s = i * 0.6180339887 % 1.0;
		double a0 = s * 47.0, dir = i % 2 != 0 ? 1 : -1;
		double a = a0 + dir * p * (2.2 + frac(s * 7.3) * 1.6) + 0.35 * Math.sin(p * 7 + s * 21);
		double r = 0.55 + frac(s * 13.7) * 0.9 + p * (1.6 + frac(s * 3.1) * 2.6) + 0.18 * Math.sin(p * 9 + s * 31);
		double y = 0.1 + frac(s * 5.9) * 1.6 + p * (1.4 + frac(s * 9.7) * 2.6) + 0.15 * Math.sin(p * 11 + s * 13);
		return new double[]{Math.cos(a) * r, y, Math.sin(a) * r};
	}
}
