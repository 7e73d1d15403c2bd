/*
 * Builds, when the class loads, a fixed table of Visionary VFX models and named animation clips,
 * then serves lookups for them. model() turns each declared bone prefix into one or more
 * GintoModel variants, each tagged with a Tint. An emit part also gets a second variant that reads
 * the model's geo JSON so its fire_extra bones can be switched off. Clip timing, the
 * caster-derived palette and profile, and the Tint-to-Look mapping are computed per call.
 * Renderers are cached lazily per model and layer.
 */
package net.mcreator.bleachcraft.client.visionary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.explode.ExplodeModels;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Model and clip table for Visionary VFX. Each model is split into parts by the bone-prefix
 * material grammar it declares (px_, solid_, hot_, lit_, glass_, emit_).
 */
public final class VisionaryModels {
	/**
	 * These glow levels are shared by Part.batchGlow and look(), so changing one affects both
	 * paths.
	 */
	public static final float PIXEL_GLOW = 0.35F;
	public static final float LIT_TINT = 0.25F;
	public static final float LIT_GLOW = 1.0F;
	public static final float GLASS_GLOW = 0.3F;
	public static final int DEFAULT_PALETTE = 0xD8F0FF;

	/** How a part is tinted and glows. */
	enum Tint { PALETTE, LIT, HOT, EMIT, GLASS, EXPLODE }

	/** One renderable part of a model with its tint. */
	record Part(GintoModel model, Tint tint) {
		/**
		 * Every tint except GLASS glows.
		 */
		boolean glows() {
			return tint != Tint.GLASS;
		}

		/**
		 * LIT, EMIT and HOT each get their own mode number, while PALETTE, GLASS and EXPLODE all
		 * share mode 0.
		 */
		int batchMode() {
			return switch (tint) {
				case LIT -> 1;
				case HOT -> 3;
				case EMIT -> 2;
				default -> 0;
			};
		}

		/**
		 * EMIT parts ignore the caster palette: with palette 0x3366FF an EMIT part batches
		 * 0xFFFFFF, and every other tint batches 0x3366FF.
		 */
		int batchRgb(int palette) {
			return tint == Tint.EMIT ? 0xFFFFFF : palette;
		}

		/**
		 * LIT parts batch at 1.2, which is brighter than the 1.0 LIT_GLOW used by HOT and EMIT;
		 * all other tints use 0.35.
		 */
		float batchGlow() {
			return switch (tint) {
				case LIT -> 1.2F;
				case HOT, EMIT -> LIT_GLOW;
				default -> PIXEL_GLOW;
			};
		}
	}

	/** A model's parts, with and without its fire_extra bones. */
	record Vfx(String name, List<Part> parts, List<Part> partsNoExtra) {
		List<Part> parts(boolean extra) {
			return extra ? parts : partsNoExtra;
		}
	}

	/** An animation clip: length in seconds and whether it loops. */
	record Clip(double length, boolean loop) {
	}

	/** The bone-prefix grammar; every rule list carries a rule for each of these. */
	private static final String[] PREFIXES = new String[] { "px_", "lit_", "solid_", "glass_", "hot_", "emit_" };

	/**
	 * Insertion order is kept, so all() iterates models in the order they are registered below.
	 */
	private static final Map<String, Vfx> MODELS = new LinkedHashMap<>();
	private static final Map<String, Clip> CLIPS = new HashMap<>();
	/**
	 * This map is filled lazily by renderer(), keyed by "modelName#LAYER".
	 */
	private static final Map<String, GintoVfxRenderer> RENDERERS = new HashMap<>();

	static {
		// Static initializers run in textual order, so PREFIXES, which rules() reads, is already
		// set when these calls run.
		model("visionary_arch", "solid_");
		model("visionary_aura", "px_");
		model("visionary_blast", "px_", "solid_", "emit_");
		model("visionary_clone_bomb", "solid_", "hot_", "lit_", "px_");
		model("visionary_cookie", "solid_");
		model("visionary_cracks", "solid_", "px_");
		model("visionary_debris", "solid_");
		model("visionary_grip", "solid_");
		model("visionary_gunfire", "emit_");
		model("visionary_hand", "solid_");
		model("visionary_impact", "emit_", "solid_");
		model("visionary_meteor", "emit_", "solid_");
		model("visionary_missile", "solid_", "emit_");
		model("visionary_pillar", "solid_", "px_");
		model("visionary_reishi_orb", "hot_", "lit_", "px_");
		model("visionary_shockwave", "emit_", "glass_");
		model("visionary_streak", "px_");
		model("visionary_vortex", "emit_");
		model("visionary_water_cube", "glass_");
		model("visionary_water_torrent", "glass_", "solid_");

		// The explode models skip model() and use one EXPLODE part, with the same list serving
		// both the with-extras and without-extras cases.
		List<Part> blast = List.of(new Part(ExplodeModels.BLAST, Tint.EXPLODE));
		List<Part> cross = List.of(new Part(ExplodeModels.CROSS, Tint.EXPLODE));
		MODELS.put("explode_blast", new Vfx("explode_blast", blast, blast));
		MODELS.put("explode_cross", new Vfx("explode_cross", cross, cross));

		// Lengths are in seconds; clip(String) returns a default for any name not registered here.
		clip("visionary_aura_loop", 1.0, true);
		clip("visionary_hand_form", 0.25, false);
		clip("visionary_hand_slam", 0.45, false);
		clip("visionary_hand_crumble", 0.60, false);
		clip("visionary_grip_rise", 0.35, false);
		clip("visionary_grip_clench", 0.30, false);
		clip("visionary_grip_crumble", 0.60, false);
		clip("visionary_cracks_open", 0.25, false);
		clip("visionary_cracks_fade", 0.80, false);
		clip("visionary_pillar_rumble", 0.50, false);
		clip("visionary_pillar_rise", 0.30, false);
		clip("visionary_pillar_sink", 0.40, false);
		clip("visionary_arch_sweep", 0.35, false);
		clip("visionary_arch_crumble", 1.00, false);
		clip("visionary_streak_loop", 0.30, true);
		clip("visionary_blast_small", 0.50, false);
		clip("visionary_blast_big", 0.80, false);
		clip("visionary_blast_splash", 0.70, false);
		clip("visionary_debris_burst", 1.00, false);
		clip("visionary_debris_float", 4.00, false);
		clip("visionary_cookie_pop", 0.35, false);
		clip("visionary_cookie_idle", 1.00, true);
		clip("visionary_cookie_shatter", 0.70, false);
		clip("visionary_water_cube_form", 0.30, false);
		clip("visionary_water_cube_idle", 1.00, true);
		clip("visionary_water_cube_burst", 0.60, false);
		clip("visionary_water_torrent_gush", 1.20, false);
		clip("visionary_reishi_orb_form", 0.50, false);
		clip("visionary_reishi_orb_spin", 0.60, true);
		clip("visionary_reishi_orb_launch", 0.30, false);
		clip("visionary_missile_fly", 0.30, true);
		clip("visionary_gunfire_loop", 0.60, true);
		clip("visionary_clone_bomb_arm", 0.40, false);
		clip("visionary_clone_bomb_idle", 0.60, true);
		clip("visionary_clone_bomb_primed", 0.40, true);
		clip("visionary_vortex_form", 1.00, false);
		clip("visionary_vortex_loop", 2.00, true);
		clip("visionary_vortex_burst", 0.60, false);
		clip("visionary_shockwave_ring", 0.80, false);
		clip("visionary_shockwave_giant", 3.00, false);
		clip("visionary_meteor_fall", 1.00, true);
		clip("visionary_impact_impact", 3.00, false);
		clip("explode_blast", 0.6, false);
		clip("explode_blast_pillar", 0.8, false);
		clip("explode_cross", 0.35, false);
		clip("explode_cross_final", 0.9, false);
	}

	private VisionaryModels() {
	}

	private static void clip(String name, double length, boolean loop) {
		CLIPS.put(name, new Clip(length, loop));
	}

	/**
	 * Parts are added in a fixed order: one palette part combining px_ and solid_, then hot, lit,
	 * glass and finally emit. noExtra is snapshotted before emit so that only the emit part
	 * differs between the two lists.
	 */
	private static void model(String name, String... present) {
		Set<String> has = Set.of(present);
		List<Part> parts = new ArrayList<>();
		// For the palette part, px_ bones render LIT, solid_ bones render SOLID and all other
		// prefixes render CEL. palLayers keeps only the layers the model declares; for example,
		// visionary_cracks gets both LIT and SOLID, and visionary_aura gets LIT only.
		Map<String, GeckoMaterialLayers.Mode> pal = rules(Map.of("px_", GeckoMaterialLayers.Mode.LIT, "solid_",
				GeckoMaterialLayers.Mode.SOLID));
		Set<GeckoMaterialLayers.Mode> palLayers = EnumSet.noneOf(GeckoMaterialLayers.Mode.class);
		if (has.contains("px_"))
			palLayers.add(GeckoMaterialLayers.Mode.LIT);
		if (has.contains("solid_"))
			palLayers.add(GeckoMaterialLayers.Mode.SOLID);
		// A model with neither px_ nor solid_, such as visionary_gunfire, gets no palette part.
		if (!palLayers.isEmpty())
			parts.add(new Part(GintoModel.of(name, null, GeckoMaterialLayers.Mode.CEL, pal, palLayers), Tint.PALETTE));
		if (has.contains("hot_"))
			parts.add(new Part(variant(name, "hot", Map.of("hot_", GeckoMaterialLayers.Mode.LIT),
					GeckoMaterialLayers.Mode.LIT), Tint.HOT));
		if (has.contains("lit_"))
			parts.add(new Part(variant(name, "lit", Map.of("lit_", GeckoMaterialLayers.Mode.LIT),
					GeckoMaterialLayers.Mode.LIT), Tint.LIT));
		if (has.contains("glass_"))
			parts.add(new Part(variant(name, "glass", Map.of("glass_", GeckoMaterialLayers.Mode.GLASS),
					GeckoMaterialLayers.Mode.GLASS), Tint.GLASS));
		List<Part> noExtra = new ArrayList<>(parts);
		if (has.contains("emit_")) {
			parts.add(new Part(variant(name, "emit", Map.of("emit_", GeckoMaterialLayers.Mode.LIT),
					GeckoMaterialLayers.Mode.LIT), Tint.EMIT));
			List<String> extra = extraBones(name);
			// When the model has no fire_extra bones, the same emit part is shared by both lists.
			if (extra.isEmpty()) {
				noExtra.add(parts.getLast());
			} else {
				// Without extras, the fire_extra bones fall back to CEL so only the base emit geometry glows.
				Map<String, GeckoMaterialLayers.Mode> rules = new LinkedHashMap<>();
				for (String bone : extra) {
					rules.put(bone, GeckoMaterialLayers.Mode.CEL);
				}
				// The specific bone names are inserted before the prefix rules, and both go into
				// one ordered map.
				rules.putAll(rules(Map.of("emit_", GeckoMaterialLayers.Mode.LIT)));
				noExtra.add(new Part(GintoModel.variant(name + "#emit_base", name, name, null,
						GeckoMaterialLayers.Mode.CEL, rules, Set.of(GeckoMaterialLayers.Mode.LIT)), Tint.EMIT));
			}
		}
		// Both lists are stored as unmodifiable copies.
		MODELS.put(name, new Vfx(name, List.copyOf(parts), List.copyOf(noExtra)));
	}

	/** Bones below "fire_extra", transitively, read from the model's geo file. */
	private static List<String> extraBones(String name) {
		// A bone counts as extra when any ancestor in its parent chain is named fire_extra;
		// fire_extra itself is not included. If the file is missing or fails to parse, the result
		// is empty and the model is treated as having no extras.
		List<String> out = new ArrayList<>();
		try (InputStream in = VisionaryModels.class.getResourceAsStream(
				"/assets/bleachcraft/geckolib/models/" + name + ".geo.json")) {
			if (in == null)
				return out;
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
			JsonArray bones = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
			Map<String, String> parent = new HashMap<>();
			for (JsonElement b : bones) {
				JsonObject obj = b.getAsJsonObject();
				parent.put(obj.get("name").getAsString(), obj.has("parent") ? obj.get("parent").getAsString() : null);
			}
			for (String bone : parent.keySet()) {
				String p = parent.get(bone);
				// The walk climbs parent links until it reaches a root bone, whose parent was
				// recorded as null.
				while (p != null) {
					if (p.equals("fire_extra")) {
						out.add(bone);
						break;
					}
					p = parent.get(p);
				}
			}
		} catch (Exception e) {
		}
		// This second read gathers every bone name; after the extras are removed, what remains are
		// the base bones.
		Set<String> all = new HashSet<>();
		try (InputStream in = VisionaryModels.class.getResourceAsStream(
				"/assets/bleachcraft/geckolib/models/" + name + ".geo.json")) {
			if (in != null) {
				JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
						.getAsJsonObject();
				for (JsonElement b : root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
					all.add(b.getAsJsonObject().get("name").getAsString());
				}
			}
		} catch (Exception e) {
		}
		all.removeAll(out);
		// An extra bone whose name prefixes a base bone's name would also match that base bone.
		out.removeIf(extra -> all.stream().anyMatch(base -> base.startsWith(extra)));
		return out;
	}

	/**
	 * This produces a variant named "name#suffix", such as "visionary_blast#hot", that draws only
	 * the given layer, with the own prefixes set and all others CEL.
	 */
	private static GintoModel variant(String name, String suffix, Map<String, GeckoMaterialLayers.Mode> own,
			GeckoMaterialLayers.Mode layer) {
		return GintoModel.variant(name + "#" + suffix, name, name, null, GeckoMaterialLayers.Mode.CEL, rules(own),
				Set.of(layer));
	}

	/**
	 * A looping clip wraps: with length 0.6 and seconds 1.5, the result is 1.5 − floor(2.5)·0.6 =
	 * 0.3. A zero-length loop returns seconds unchanged. A non-looping clip is clamped, so length
	 * 0.45 at seconds 2 gives 0.4475.
	 */
	static double clipTime(Clip clip, double seconds) {
		if (seconds <= 0.0)
			return 0.0;
		if (clip.loop())
			return clip.length() > 0.0 ? seconds - Math.floor(seconds / clip.length()) * clip.length() : seconds;
		return Math.min(seconds, holdLength(clip));
	}

	/** Non-looping clips hold just short of their end so the last frame stays shown. */
	static double holdLength(Clip clip) {
		// Looping clips keep their full length, and the subtraction never drops the result below
		// 0.
		return clip.loop() ? clip.length() : Math.max(0.0, clip.length() - 0.0025);
	}

	/** A rule for every prefix: the given mode where set, CEL otherwise. */
	private static Map<String, GeckoMaterialLayers.Mode> rules(Map<String, GeckoMaterialLayers.Mode> own) {
		// The map follows PREFIXES order; for example, {hot_: LIT} gives px_, lit_, solid_, glass_
		// and emit_ CEL, with hot_ LIT.
		Map<String, GeckoMaterialLayers.Mode> map = new LinkedHashMap<>();
		for (String prefix : PREFIXES) {
			map.put(prefix, own.getOrDefault(prefix, GeckoMaterialLayers.Mode.CEL));
		}
		return map;
	}

	static Vfx get(String name) {
		return name == null ? null : MODELS.get(name);
	}

	/**
	 * This returns the live map itself, not a copy.
	 */
	static Map<String, Vfx> all() {
		return MODELS;
	}

	static Clip clip(String name) {
		Clip clip = name == null ? null : CLIPS.get(name);
		// A null or unknown name gets a new 0.5-second non-looping clip.
		return clip != null ? clip : new Clip(0.5, false);
	}

	/** The shared renderer for one layer of a model. */
	static GintoVfxRenderer renderer(GintoModel model, GeckoMaterialLayers.Mode layer) {
		// Renderers are keyed by model name and layer, so models that share a name share one
		// renderer per layer.
		return RENDERERS.computeIfAbsent(model.name() + "#" + layer.name(), k -> new GintoVfxRenderer(model, layer));
	}

	/** The caster owner's reiatsu primary color, falling back to the default. */
	static int palette(ClientLevel level, int casterId) {
		// If the level is null or has no entity with that id, the caster is null; any owner that
		// is not a LivingEntity falls back to DEFAULT_PALETTE.
		Entity caster = level == null ? null : level.getEntity(casterId);
		Entity owner = VisionaryClient.ownerOf(caster);
		if (owner instanceof LivingEntity living) {
			// The mask drops the alpha byte, leaving 0xRRGGBB.
			return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
		}
		return DEFAULT_PALETTE;
	}

	static ReiatsuProfileSnapshot profile(ClientLevel level, int casterId) {
		Entity caster = level == null ? null : level.getEntity(casterId);
		Entity owner = VisionaryClient.ownerOf(caster);
		// A snapshot is captured from null when the owner is not a LivingEntity.
		return ReiatsuProfileSnapshot.capture(owner instanceof LivingEntity living ? AppearanceVariables.get(living) : null);
	}

	/** The look for one tint and caster palette. */
	static GeckoMaterialLayers.Look look(Tint tint, int palette, ReiatsuProfileSnapshot profile) {
		// EMIT and GLASS ignore the palette and use white. HOT mixes the palette toward white with
		// weight 0.35. EXPLODE uses LIT_GLOW with its own glass value of 0.35 instead of
		// GLASS_GLOW.
		return switch (tint) {
			case PALETTE -> new GeckoMaterialLayers.Look(palette, palette, PIXEL_GLOW, GLASS_GLOW, profile);
			// Lit palette: gently brightened toward white.
			case LIT -> new GeckoMaterialLayers.Look(palette, GeckoMaterialLayers.mix(0xFFFFFF, palette, LIT_TINT), LIT_GLOW, GLASS_GLOW, profile);
			case HOT -> new GeckoMaterialLayers.Look(palette, GeckoMaterialLayers.mix(palette, 0xFFFFFF, 0.35F), LIT_GLOW, GLASS_GLOW, profile);
			case EMIT -> new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, PIXEL_GLOW, GLASS_GLOW, profile);
			case GLASS -> new GeckoMaterialLayers.Look(0xFFFFFF, 0xFFFFFF, PIXEL_GLOW, GLASS_GLOW, profile);
			case EXPLODE -> new GeckoMaterialLayers.Look(palette, palette, LIT_GLOW, 0.35F, profile);
		};
	}
}
