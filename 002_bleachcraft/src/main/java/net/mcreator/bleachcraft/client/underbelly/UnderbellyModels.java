package net.mcreator.bleachcraft.client.underbelly;

import com.geckolib.cache.model.GeoBone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Underbelly VFX model ids and their clip lengths, bone routing, palette tinting and the U mesh.
 */
public final class UnderbellyModels {

	/* Render kinds, stored in the low four bits of a route. */
	static final int KIND_MESH = 0; // ub_mesh_*
	static final int KIND_GLYPH = 1; // ub_glyph_*
	static final int KIND_PXA = 2; // ub_pxa_*
	static final int KIND_PIX = 3; // ub_pix_*
	static final int KIND_BAR = 4; // ub_bar_*
	static final int KIND_MOTE = 5; // ub_mote_*
	static final int KIND_FLASH = 6; // ub_flash_*
	static final int KIND_TRAIL = 7;

	/** Route flag bits above the kind (route = kind | flag << 4). */
	static final int FLAG_DIAMOND = 1; // flash bones containing "shock"
	/**
	 * Glyph bones always carry a flag: 5 here, or 8 for ub_glyph_fire* in flagOf.
	 */
	static final int FLAG_CUBE_HEAD = 5; // glyph bones other than ub_glyph_fire*
	static final int FLAG_LICK = 7; // ub_pix_fire_lick*

	static final int ROUTE_NONE = -1;

	private static final String[] PREFIX = {
			"ub_mesh", "ub_glyph", "ub_pxa", "ub_pix", "ub_bar", "ub_mote", "ub_flash"
	};

	public static final String EPITHET = "underbelly_epithet";
	public static final String GIANT = "underbelly_epithet_giant";
	public static final String BURST = "underbelly_opium_burst";
	public static final String ROOT = "underbelly_root";
	public static final String HEAL = "underbelly_heal";
	public static final String HIT = "underbelly_hit";
	public static final String EMERGE = "underbelly_emerge";
	public static final String HAND_FIRE = "underbelly_hand_fire";

	static final Map<String, Map<String, Double>> CLIPS = new LinkedHashMap<>();

	private static void clips(String model, Object... pairs) {
		Map<String, Double> m = new LinkedHashMap<>();
		// Entries are read as name/length pairs, and a trailing unpaired entry is ignored. A
		// non-String name or non-Number length throws during class initialisation.
		for (int i = 0; i + 1 < pairs.length; i += 2) m.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
		CLIPS.put(model, m);
	}

	static {
		clips(EPITHET, "epithet_form", 0.2, "epithet_fly", 0.4, "epithet_held", 0.8, "epithet_hover", 1.6,
				"epithet_inscribe", 0.3, "epithet_inscribed", 1.2, "epithet_dissolve", 0.8, "epithet_dissipate", 0.4);
		clips(GIANT, "giant_charge", 1.5, "giant_hold", 0.8, "giant_fly", 0.4);
		clips(BURST, "burst", 1.0);
		clips(ROOT, "root_in", 0.25, "root_hold", 1.0, "root_out", 0.3);
		clips(HEAL, "heal", 1.4);
		clips(HIT, "hit", 0.5);
		clips(EMERGE, "emerge", 0.6);
		clips(HAND_FIRE, "hand_fire", 1.5);
	}

	/** Spawn brightness multiplier per model. */
	static float power(String model) {
		return switch (model) {
			case BURST -> 0.55F;
			case HEAL -> 0.5F;
			case HAND_FIRE -> 0.9F;
			case GIANT -> 0.6F;
			default -> 1F;
		};
	}

	/** Clip length in seconds; 0.5 for unknown models or clips. */
	static double length(String model, String clip) {
		Map<String, Double> m = CLIPS.get(model);
		Double len = m == null ? null : m.get(clip);
		// Unknown models and unknown clips both fall back to 0.5 seconds.
		return len == null ? 0.5 : len;
	}

	private UnderbellyModels() {}

	/** Flags per kind: shock flashes, glyph fire or cube heads, pixel fire licks. */
	static int flagOf(int kind, String bone) {
		if (kind == KIND_FLASH && bone.contains("shock")) return FLAG_DIAMOND;
		if (kind == KIND_GLYPH) return bone.startsWith("ub_glyph_fire") ? 8 : FLAG_CUBE_HEAD;
		if (kind == KIND_PIX && bone.startsWith("ub_pix_fire_lick")) return FLAG_LICK;
		return 0;
	}

	/** A bone's own route, or null when its name carries no prefix — routeOf() walks up the parents. */
	static Integer ownRoute(String name) {
		for (int k = 0; k < PREFIX.length; k++) {
			// The first matching prefix wins. For example, a non-fire glyph bone gives 1 | 5 << 4
			// = 81, and a flash bone containing "shock" gives 6 | 1 << 4 = 22.
			if (name.startsWith(PREFIX[k])) return k | flagOf(k, name) << 4;
		}
		return null;
	}

	/** Routes cached per bone name; a bone without its own prefix takes its nearest ancestor's route. */
	private static final Map<String, Integer> ROUTES = new HashMap<>();

	static int routeOf(GeoBone bone) {
		// The cache is keyed by name alone, so every bone sharing a name gets the route computed
		// for the first one seen. ROUTE_NONE results are cached as well.
		return ROUTES.computeIfAbsent(bone.name(), key -> {
			for (GeoBone b = bone; b != null; b = b.parent()) {
				Integer route = ownRoute(b.name());
				if (route != null) {
					return route;
				}
			}
			return ROUTE_NONE;
		});
	}

	static int kindOf(int route) {
		// ROUTE_NONE yields kind -1 and flag 0. Route 81 yields kind 1 and flag 5.
		return route < 0 ? -1 : (route & 0xF);
	}

	static int flagOfRoute(int route) {
		return route < 0 ? 0 : route >> 4;
	}

	static String geo(String name) {
		return "underbelly/" + name;
	}

	static Identifier texture(String name) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/underbelly/" + name + ".png");
	}

	/** One lit GeckoLib variant per model, created on first use. */
	static GintoModel bakeModel(String name) {
		// Each model name is baked only once, under the key "underbelly_bake~" plus the name.
		return BAKE.computeIfAbsent(name, n -> GintoModel.variant(
				"underbelly_bake~" + n, geo(n), geo(n), null,
				GeckoMaterialLayers.Mode.LIT, Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT)));
	}

	private static final Map<String, GintoModel> BAKE = new LinkedHashMap<>();

	/* Five palette stops, darkest to lightest. */
	static final int[] PALETTE = {0x74450A, 0xBD7A14, 0xEBA62A, 0xFFD45A, 0xFFF3BC};

	/** Base colour the palette is authored around. */
	static final int BASE = 0xFFBF33;

	/** Colour mode in which the palette is tinted by the caster's reiatsu. */
	static final int COLOUR_CARRIER = 0;

	static final Identifier SDF = texture("underbelly_epithet_sdf");

	/** The caster's reiatsu colour as 0xRRGGBB, or -1 when it is unavailable. */
	static int reiatsu(ClientLevel level, int casterId) {
		Entity caster = level == null ? null : level.getEntity(casterId);
		if (caster instanceof LivingEntity living) {
			try {
				// Masking off alpha keeps a real colour non-negative, so it can never collide with
				// the -1 "unavailable" value.
				return AppearanceVariables.get(living)
						.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
			} catch (RuntimeException ignored) {
				// no appearance data: fall back to the untinted palette
			}
		}
		return -1;
	}

	/** The five palette colours as linear RGB triples (gamma 2.2). */
	static float[] palette(int colourMode, int reiatsuRgb) {
		float[] out = new float[15];
		for (int i = 0; i < 5; i++) {
			// Tinting applies only in COLOUR_CARRIER mode with a known reiatsu colour. Otherwise
			// the authored stops are used unchanged.
			double[] c = colourMode == COLOUR_CARRIER && reiatsuRgb >= 0
					? tinted(PALETTE[i], reiatsuRgb) : rgb(PALETTE[i]);
			// Stop i fills out[3i..3i+2]. Clamping at 0 keeps pow from producing NaN, and, for
			// example, 0.5 becomes about 0.218.
			for (int k = 0; k < 3; k++) out[i * 3 + k] = (float) Math.pow(Math.max(0, c[k]), 2.2);
		}
		return out;
	}

	static double[] rgb(int hex) {
		return new double[]{ (hex >> 16 & 0xFF) / 255.0, (hex >> 8 & 0xFF) / 255.0, (hex & 0xFF) / 255.0 };
	}

	private static double[] hsl(int hex) {
		double[] c = rgb(hex);
		double mx = Math.max(c[0], Math.max(c[1], c[2])), mn = Math.min(c[0], Math.min(c[1], c[2]));
		double l = (mx + mn) / 2, d = mx - mn;
		// Greys have no hue, so both hue and saturation are returned as 0.
		if (d < 1e-6) return new double[]{0, 0, l};
		// Hue is computed in sixths; adding 6 before % 6 keeps the red sector non-negative.
		double h = mx == c[0] ? ((c[1] - c[2]) / d + 6) % 6 : mx == c[1] ? (c[2] - c[0]) / d + 2 : (c[0] - c[1]) / d + 4;
		// Returns hue and saturation as 0..1 fractions. Since d > 0, l lies strictly between 0 and
		// 1 and the divisor is never zero.
		return new double[]{h / 6, d / (1 - Math.abs(2 * l - 1)), l};
	}

	/** Keep the colour's hue offset from the base colour, placed on the reiatsu hue (saturation capped). */
	static double[] tinted(int hex, int reiatsu) {
		double[] b0 = hsl(BASE), r = hsl(reiatsu), c = hsl(hex);
		// Java's % can return a negative value, so the hue is wrapped twice into 0..1. For
		// example, 0.1 + 0.0 - 0.12 = -0.02 becomes 0.98.
		double h = (((c[0] + r[0] - b0[0]) % 1) + 1) % 1;
		// Saturation scales by the reiatsu/base ratio, capped at 1.4x, and the result is capped at
		// 1. The 0.001 floor avoids dividing by zero for a grey base.
		double s = Math.min(1, c[1] * Math.min(1.4, r[1] / Math.max(0.001, b0[1])));
		double l = c[2];
		double ch = (1 - Math.abs(2 * l - 1)) * s, x = ch * (1 - Math.abs((h * 6) % 2 - 1)), m = l - ch / 2;
		double[][] seg = {{ch, x, 0}, {x, ch, 0}, {0, ch, x}, {0, x, ch}, {x, 0, ch}, {ch, 0, x}};
		// h is in 0..1, and % 6 keeps the sector index within 0..5.
		double[] out = seg[(int) Math.floor(h * 6) % 6];
		return new double[]{ clamp01(out[0] + m), clamp01(out[1] + m), clamp01(out[2] + m) };
	}

	private static double clamp01(double v) {
		return Math.max(0, Math.min(1, v));
	}

	// --- The U mesh, loaded once from its OBJ resource. ---
	record Mesh(float[] pos, float[] nrm, float[] uv, int triangles, float[] min, float[] max) {}

	static final Identifier MESH_FILE =
			Identifier.fromNamespaceAndPath("bleachcraft", "underbelly_vfx/underbelly_epithet_mesh.obj");

	private static Mesh mesh;
	private static boolean meshFailed;

	static Mesh mesh() {
		if (mesh == null && !meshFailed) {
			try {
				Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(MESH_FILE);
				// A missing file is handled like a parse error: it is caught below and marks the
				// mesh as failed.
				if (resource.isEmpty()) throw new IllegalStateException("missing " + MESH_FILE);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						resource.get().open(), StandardCharsets.UTF_8))) {
					mesh = parseObj(reader.lines().toList());
				}
			} catch (Exception e) {
				// A failure is permanent: loading is never retried and mesh() returns null from
				// then on.
				meshFailed = true;
				BleachcraftMod.LOGGER.warn(
						"Underbelly VFX: the U mesh could not be loaded: {}", e.toString());
			}
		}
		return mesh;
	}

	/** Parses a triangulated OBJ into flat per-vertex arrays; missing normals default to +Z, missing
	 * UVs to 0, and v is flipped to a top-down convention. */
	static Mesh parseObj(List<String> lines) {
		List<float[]> positions = new ArrayList<>();
		List<float[]> texCoords = new ArrayList<>();
		List<float[]> normals = new ArrayList<>();
		List<int[]> faces = new ArrayList<>();
		for (String line : lines) {
			// A blank line splits into a single empty token, which matches no case and is skipped.
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 0) continue;
			switch (parts[0]) {
				case "v" -> positions.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
				case "vt" -> texCoords.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2])});
				case "vn" -> normals.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
				case "f" -> {
					// Only the first three vertices of a face are read, so any vertex beyond the
					// third is dropped. faces ends up as a flat list with three entries per
					// triangle.
					for (int k = 1; k <= 3 && k < parts.length; k++) {
						String[] idx = parts[k].split("/");
						// OBJ indices are 1-based. A missing texture index ("v//n") or normal
						// index becomes -1.
						faces.add(new int[]{Integer.parseInt(idx[0]) - 1,
								idx.length > 1 && !idx[1].isEmpty() ? Integer.parseInt(idx[1]) - 1 : -1,
								idx.length > 2 ? Integer.parseInt(idx[2]) - 1 : -1});
					}
				}
			}
		}
		int n = faces.size();
		float[] pos = new float[n * 3], nrm = new float[n * 3], uv = new float[n * 2];
		// With no faces, min and max keep these sentinel extremes.
		float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i < n; i++) {
			int[] f = faces.get(i);
			// An out-of-range position index throws, which mesh() reports as a load failure.
			float[] p = positions.get(f[0]);
			for (int k = 0; k < 3; k++) {
				pos[i * 3 + k] = p[k];
				min[k] = Math.min(min[k], p[k]);
				max[k] = Math.max(max[k], p[k]);
			}
			float[] nr = f[2] >= 0 && f[2] < normals.size() ? normals.get(f[2]) : new float[]{0, 0, 1};
			System.arraycopy(nr, 0, nrm, i * 3, 3);
			float[] t = f[1] >= 0 && f[1] < texCoords.size() ? texCoords.get(f[1]) : new float[]{0, 0};
			uv[i * 2] = t[0];
			uv[i * 2 + 1] = 1 - t[1];
		}
		// n counts vertices, so the triangle count is n / 3.
		return new Mesh(pos, nrm, uv, n / 3, min, max);
	}
}
