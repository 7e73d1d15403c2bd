/*
 * Static tables and helpers that describe the zombie vfx models: clip lengths, per-model colour
 * looks, stain placements, bone routing, resource paths and baked model variants. The two static
 * blocks fill CLIPS and LOOKS when the class loads, and every lookup falls back to a default (0.5
 * s, or the plain blood look) for keys those blocks never registered. ROUTES and BAKE are filled
 * lazily on first request and kept for the life of the class. Colours are picked by palette(),
 * which may swap a model's fixed ramp for one rebuilt in the caster's reiatsu hue via hsl() and
 * fromHsl(). KIT hands geo paths, textures, routing and clip lengths to ZombieVfxBatch.
 */
package net.mcreator.bleachcraft.client.zombie;

import com.geckolib.cache.model.GeoBone;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Zombie vfx models: geo keys, clip lengths, palettes, stain placements, bone
 * routing and baked model variants.
 */
public final class ZombieModels {
	/**
	 * Route codes: ROUTE_PX for bones prefixed "zb_px_", ROUTE_BL for "zb_bl_", and ROUTE_NONE
	 * when neither the bone nor any ancestor carries a prefix.
	 */
	static final int ROUTE_NONE = -1, ROUTE_PX = 0, ROUTE_BL = 1;

	// ---------------------------------------------------------------- geo keys
	public static final String CRACK = "zb_bone_wave_crack";
	public static final String WAVE_HIT = "zb_bone_wave_hit";
	public static final String CUT = "zb_blood_cut";
	public static final String DROP = "zb_blood_drop";
	public static final String SPLAT = "zb_blood_splat";
	public static final String STAIN = "zb_stain";
	public static final String ROOT = "zb_root_ring";
	public static final String HEAL = "zb_heal_motes";
	public static final String CONVERT = "zb_convert_burst";
	public static final String SUMMON = "zb_summon_ring";
	public static final String BONE_POP = "zb_bone_pop";
	public static final String MUNCHY = "munchy";

	// ------------------------------------------------------------------ clips
	/** geo key → clip → length seconds. */
	static final Map<String, Map<String, Double>> CLIPS = new LinkedHashMap<>();
	/**
	 * Pairs alternate clip name and length; the loop needs i + 1 < length, so a trailing unpaired
	 * item is ignored. Lengths are read as Number, so int literals such as 2 are accepted.
	 * Registering a model again replaces its whole clip map.
	 */
	private static void clips(String model, Object... pairs) {
		Map<String, Double> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			m.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
		}
		CLIPS.put(model, m);
	}
	static {
		clips(CRACK, "crack", 0.4);
		clips(WAVE_HIT, "hit", 0.6);
		clips(CUT, "cut", 0.4);
		clips(DROP, "drop_fly", 0.2, "drop_round", 0.2, "drop_streak", 0.2);
		clips(SPLAT, "splat", 0.3, "splat_ground", 2.5);
		// Five stain variants, indexed 0 to 4, each with a 0.25 s intro and a 2 s hold; that is
		// the same 0 to 4 range the StainSlot variants use.
		clips(STAIN, "stain_in_0", 0.25, "stain_0", 2, "stain_in_1", 0.25, "stain_1", 2, "stain_in_2", 0.25,
				"stain_2", 2, "stain_in_3", 0.25, "stain_3", 2, "stain_in_4", 0.25, "stain_4", 2);
		clips(ROOT, "root_in", 0.15, "root_hold", 0.6, "root_out", 0.2);
		clips(HEAL, "stream", 0.4, "absorb", 0.35);
		clips(CONVERT, "convert", 1.2);
		clips(SUMMON, "summon_in", 0.3, "summon_hold", 0.8, "summon_out", 0.3);
		clips(BONE_POP, "pop", 0.45);
		// MUNCHY gets clips here but no look below, so look(MUNCHY) falls back to the default
		// blood look with no glow.
		clips(MUNCHY, "munchy_form", 0.3, "munchy_chomp", 0.17, "munchy_bite", 0.35);
	}

	// ---------------------------------------------------------------- palettes
	/** Fixed 6-slot ramps, indexed by the rig's lightness band (0..5). */
	static final int[] BLOOD = {0x1A0306, 0x3D050B, 0x5E0A12, 0x8A111B, 0xB51E26, 0xD9473F};
	static final int[] GORE = {0x0E0103, 0x24040A, 0x3A0610, 0x5A0A12, 0x9B111E, 0xC8202A};
	static final int[] ZOMBIE = {0x070B22, 0x1C2A63, 0x2C4796, 0x3F86C8, 0x8FE0FF, 0xE8FBFF};
	static final int[] SKULL = {0x3B1D8F, 0xA778F4, 0x7F86F7, 0x5A95F9, 0x5CECF8, 0xB8F6FC};
	static final int[] BLOODDROP = {0x1A0306, 0x3D050B, 0x5E0A12, 0x8A111B, 0x9E1720, 0xB51E26};
	static final int[] DDBC = {0x120A2E, 0x2A1870, 0x4B2AA8, 0x3E8FE0, 0x8FE6FF, 0xF2FDFF};

	record Look(int[] palette, boolean reiatsuRamp, float glow) {
	}
	private static final Map<String, Look> LOOKS = new HashMap<>();
	/**
	 * Unknown palette names fall through to BLOOD. The reiatsu-ramp flag is set only for "zombie",
	 * so only CRACK and WAVE_HIT are recoloured in the caster's hue without a caller override.
	 */
	private static void look(String model, String palette, float glow) {
		int[] source = switch (palette) {
			case "gore" -> GORE;
			case "zombie" -> ZOMBIE;
			case "skull" -> SKULL;
			case "blooddrop" -> BLOODDROP;
			case "ddbc" -> DDBC;
			default -> BLOOD;
		};
		LOOKS.put(model, new Look(source, "zombie".equals(palette), glow));
	}
	static {
		look(CRACK, "zombie", 0.3f);
		look(WAVE_HIT, "zombie", 0.8f);
		look(CUT, "blood", 0f);
		look(DROP, "blooddrop", 0f);
		look(SPLAT, "blood", 0f);
		look(STAIN, "blood", 0f);
		look(ROOT, "blood", 0.6f);
		look(HEAL, "blood", 0f);
		look(CONVERT, "gore", 0f);
		look(SUMMON, "blood", 0f);
		look(BONE_POP, "ddbc", 1f);
	}
	static Look look(String model) {
		Look found = LOOKS.get(model);
		// A miss builds a fresh default Look rather than storing one.
		return found == null ? new Look(BLOOD, false, 0f) : found;
	}

	/** Stain placements on the body: bone, offset, facing normal and variant. */
	record StainSlot(String bone, float x, float y, float z, float ox, float oy, float oz, int variant) {
	}
	/**
	 * x, y, z place the stain on the bone; ox, oy, oz give the facing normal, e.g. (0, 0, -1) for
	 * the front of the body.
	 */
	private static StainSlot slot(String bone, float x, float y, float z, float ox, float oy, float oz, int variant) {
		return new StainSlot(bone, x, y, z, ox, oy, oz, variant);
	}
	static final List<StainSlot> STAIN_SLOTS = List.of(
			slot("bipedBody", -1.5f, 19f, -2.6f, 0f, 0f, -1f, 0),
			slot("bipedRightArm", 8.6f, 17f, 0f, 1f, 0f, 0f, 2),
			slot("bipedBody", 2f, 16f, 2.6f, 0f, 0f, 1f, 3),
			slot("bipedLeftLeg", -2f, 7f, -2.6f, 0f, 0f, -1f, 4),
			slot("bipedLeftArm", -8.6f, 18f, 0f, -1f, 0f, 0f, 1));

	// --------------------------------------------------------------- helpers
	static double length(String model, String clip) {
		Map<String, Double> m = CLIPS.get(model);
		Double len = m == null ? null : m.get(clip);
		// A missing model or clip yields 0.5 s; for example, length(CUT, "splat") returns 0.5
		// because CUT only has "cut".
		return len == null ? 0.5 : len;
	}

	/** Bones route by their own name prefix or that of the nearest routed
	 *  ancestor; results are cached by bone name. */
	private static final Map<String, Integer> ROUTES = new HashMap<>();
	static Integer ownRoute(String name) {
		if (name.startsWith("zb_px_")) {
			return ROUTE_PX;
		}
		if (name.startsWith("zb_bl_")) {
			return ROUTE_BL;
		}
		// Null means "no prefix here", which lets routeOf keep walking up to the parent.
		return null;
	}

	static int routeOf(GeoBone bone) {
		// The cache is keyed by bone name alone, so every bone with the same name reuses whichever
		// route was computed first.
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

	static String geo(String name) {
		return "zombie/" + name;
	}
	static Identifier texture(String name) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/zombie/" + name + ".png");
	}

	private static final Map<String, GintoModel> BAKE = new LinkedHashMap<>();
	static GintoModel bakeModel(String name) {
		// Each name is baked once under the key "zombie_bake~" plus the name. The texture rule
		// ("ddbc/body" for MUNCHY, otherwise "zombie/" plus the name) matches KIT.bakeTexture.
		return BAKE.computeIfAbsent(name, n -> GintoModel.variant(
				"zombie_bake~" + n, geo(n), MUNCHY.equals(n) ? "ddbc/body" : "zombie/" + n, null,
				GeckoMaterialLayers.Mode.LIT,
				Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT)));
	}

	// --------------------------------------------------------------- palette
	/** Reiatsu colour of the caster with this id, or -1 when unavailable. */
	static int reiatsu(ClientLevel level, int casterId) {
		Entity caster = level == null ? null : level.getEntity(casterId);
		return reiatsu(caster);
	}

	/** Primary reiatsu colour (RGB) of a living caster, or -1 when unavailable. */
	static int reiatsu(Entity caster) {
		if (caster instanceof LivingEntity living) {
			try {
				// The mask drops the alpha byte. Any RuntimeException from the appearance lookup
				// turns into the -1 "unavailable" result.
				return AppearanceVariables.get(living)
						.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
			} catch (RuntimeException missing) {
				return -1;
			}
		}
		return -1;
	}

	/** Six tones in the hue of a reiatsu colour, from fixed
	 *  saturation/lightness pairs, darkest first. */
	static int[] ramp(int rgb) {
		double[] hsl = hsl(rgb);
		// Only the input's hue is kept; each pair is saturation and lightness. Example: 0xFF0000
		// has hue 0, and the first pair (0.65, 0.06) gives chroma 0.078 and offset 0.021, which
		// yields 0x190505.
		double[][] sl = {{0.65, 0.06}, {0.55, 0.17}, {0.55, 0.28}, {0.60, 0.47}, {0.90, 0.76}, {0.90, 0.95}};
		int[] out = new int[6];
		for (int i = 0; i < 6; i++) {
			out[i] = fromHsl(hsl[0], sl[i][0], sl[i][1]);
		}
		return out;
	}

	/** Blood when forced; the model's own palette unless it (or the caller)
	 *  wants a reiatsu ramp; otherwise the caster's ramp, or ZOMBIE without one. */
	static int[] palette(String model, int reiatsu, boolean forceZombie, boolean forceBlood) {
		// The checks run in order, so forceBlood wins over forceZombie.
		if (forceBlood) {
			return BLOOD;
		}
		Look found = look(model);
		if (!forceZombie && !found.reiatsuRamp()) {
			return found.palette();
		}
		// A reiatsu of -1 (no colour found) selects the fixed ZOMBIE ramp.
		return reiatsu >= 0 ? ramp(reiatsu) : ZOMBIE;
	}

	static double[] hsl(int hex) {
		double r = ((hex >> 16) & 255) / 255.0, g = ((hex >> 8) & 255) / 255.0, b = (hex & 255) / 255.0;
		double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
		double l = (mx + mn) / 2, d = mx - mn;
		// Grey inputs have no hue, so hue and saturation are both 0.
		if (d < 1e-6) {
			return new double[]{0, 0, l};
		}
		// Hue is first measured in sextants from 0 to 6. The +6 and %6 keep the red-max case
		// non-negative when blue exceeds green.
		double h = mx == r ? ((g - b) / d + 6) % 6 : mx == g ? (b - r) / d + 2 : (r - g) / d + 4;
		return new double[]{h / 6, d / (1 - Math.abs(2 * l - 1)), l};
	}

	static int fromHsl(double h, double s, double l) {
		// c is the chroma, x the second-largest channel before offset, and m the lightness offset
		// added to all three channels.
		double c = (1 - Math.abs(2 * l - 1)) * s, x = c * (1 - Math.abs((h * 6) % 2 - 1)), m = l - c / 2;
		double[][] seg = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
		// floorMod picks the sextant and wraps h = 1.0 back to the red sextant 0.
		double[] o = seg[Math.floorMod((int) Math.floor(h * 6), 6)];
		// Each channel is clamped to 0..1 before scaling, so rounding drift cannot exceed 255.
		int r = (int) Math.round(Math.clamp(o[0] + m, 0.0, 1.0) * 255);
		int g = (int) Math.round(Math.clamp(o[1] + m, 0.0, 1.0) * 255);
		int b = (int) Math.round(Math.clamp(o[2] + m, 0.0, 1.0) * 255);
		return (r << 16) | (g << 8) | b;
	}

	private ZombieModels() {
	}

	/** Pixel kit handed to the vfx batch: geo, bake texture, texture, routing
	 *  and clip lengths for the zombie models. */
	static final ZombieVfxBatch.PixelKit KIT = new ZombieVfxBatch.PixelKit() {
		@Override
		public String id() {
			// This is the kit id the batch receives for every zombie model.
			return "zombie";
		}

		@Override
		public String geo(String model) {
			return ZombieModels.geo(model);
		}

		@Override
		public String bakeTexture(String model) {
			// Kept in step with bakeModel's texture choice, so that baked and batched models read
			// the same texture.
			return MUNCHY.equals(model) ? "ddbc/body" : "zombie/" + model;
		}

		@Override
		public Identifier texture(String model) {
			return ZombieModels.texture(model);
		}

		@Override
		public int ownRoute(String bone) {
			Integer route = ZombieModels.ownRoute(bone);
			// The interface returns an int, so a null (unprefixed) result becomes ROUTE_NONE.
			return route == null ? ROUTE_NONE : route;
		}

		@Override
		public double length(String model, String clip) {
			return ZombieModels.length(model, clip);
		}
	};
}
