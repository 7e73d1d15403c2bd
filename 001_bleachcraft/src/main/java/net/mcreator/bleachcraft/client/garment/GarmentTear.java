package net.mcreator.bleachcraft.client.garment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.gear.GearDamageState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * <b>Bakes torn and burnt copies of garment textures.</b> Every texel is placed on
 * the body through its model's texel table, and the damage is decided from that
 * body position, so parts that share UV space can still be damaged differently.
 */
public final class GarmentTear {

	private GarmentTear() {
	}

	/** Damage amount for each tear or burn level. */
	static final float[] DIAL = {0.0f, 0.62f, 0.82f, 0.95f};

	/** Share of texels just past a cut that stay as loose threads. */
	static final float THREADS = 0.35f;

	/** How strongly grime darkens cloth. */
	static final float GRIME = 0.5f;

	/** Strength of the blood stains on cloth. */
	static final float BLOOD = 0.15f;

	/** Size of an armour plate, in model units. */
	static final float PLATE = 2.6f;

	/** The ember tint. */
	static final int TINT = 0xFF5A1A;

	/** Centre and half-size of each player body part, in model units. */
	static final float[][][] BODY_BOX = {
		{{0, 18, 0}, {4, 6, 2}},      // 0 torso
		{{6, 18, 0}, {2, 6, 2}},      // 1 right arm
		{{-6, 18, 0}, {2, 6, 2}},     // 2 left arm
		{{2, 6, 0}, {2, 6, 2}},       // 3 right leg
		{{-2, 6, 0}, {2, 6, 2}},      // 4 left leg
		{{0, 28, 0}, {4, 4, 4}}       // 5 head
	};

	/** How far up each part's span the hem tear reaches; zero means no hem. */
	static final float[] HEM_SCALE = {0.17f, 0, 0, 0.25f, 0.25f, 0};

	/** The chest area that stays covered on female models. */
	static final float CHEST_X = 3.8f;
	static final float CHEST_MID = 0.3f;
	static final float CHEST_Y0 = 18f;
	static final float CHEST_Y1 = 23.6f;
	static final float CHEST_Z = 0.8f;

	// ==================================================================================
	//  Classifying the garments
	// ==================================================================================

	/** Cloth garments. */
	public static final int CLOTH = 0;

	/** Armour pieces. */
	public static final int ARMOR = 1;

	/** Hair, which only burns. */
	public static final int HAIR = 2;

	public static int kindOf(String piece) {
		if ("hair".equals(piece)) return HAIR;
		// Only these two pieces are armour; any other name, null included, is cloth.
		return "res_grimmjow".equals(piece) || "res_harribel".equals(piece) ? ARMOR : CLOTH;
	}

	/**
	 * The damaged texture when it needs only a single copy, otherwise the base
	 * texture.
	 */
	public static Identifier texture(Identifier base, String modelPath, boolean female, int code, String piece) {
		Damaged d = damaged(base, modelPath, female, code, piece);
		// Multi-slot results need the remapping consumer, so callers get the base texture here and
		// must use damaged() for those.
		return d.slots() <= 1 ? d.texture() : base;
	}

	/**
	 * A baked texture, its optional glow texture, the number of copies stacked
	 * vertically and the copy each bone uses.
	 */
	public record Damaged(Identifier texture, Identifier glow, int slots, Map<String, Integer> slotOf) {
		static Damaged plain(Identifier base) {
			return new Damaged(base, null, 1, Map.of());
		}

		/**
		 * A per-slot UV converter for {@link #texture()}'s atlas. With one slot the
		 * consumer is returned unchanged.
		 */
		public VertexConsumer wrap(VertexConsumer out) {
			return slots > 1 && out != null ? new Remap(out, this) : out;
		}
	}

	/** The bone being rendered; the remapped UVs pick its copy of the atlas. */
	private static String currentBone = "";

	/** Record the GeckoLib bone for the cubes that follow. */
	public static void bone(String name) {
		// Null is stored as the empty name, which falls back to copy 0.
		currentBone = name == null ? "" : name;
	}

	/** The consumer under a remapping wrapper, or the consumer itself. */
	public static VertexConsumer unwrap(VertexConsumer consumer) {
		return consumer instanceof Remap remap ? remap.out : consumer;
	}

	/** Wrap the target the same way the first consumer is wrapped. */
	public static VertexConsumer rewrap(VertexConsumer like, VertexConsumer target) {
		return like instanceof Remap remap ? new Remap(target, remap.damaged) : target;
	}

	private static final class Remap implements VertexConsumer {
		final VertexConsumer out;
		final Damaged damaged;
		Remap(VertexConsumer out, Damaged damaged) { this.out = out; this.damaged = damaged; }

		public VertexConsumer addVertex(float x, float y, float z) {
			out.addVertex(x, y, z);
			return this;
		}

		public VertexConsumer setColor(int r, int g, int b, int a) {
			out.setColor(r, g, b, a);
			return this;
		}

		public VertexConsumer setColor(int argb) {
			out.setColor(argb);
			return this;
		}

		public VertexConsumer setUv(float u, float v) {
			// Reads the static bone set by bone(), so vertices must be emitted on the same thread
			// right after the bone call; a stale name picks the wrong copy.
			int slot = damaged.slotOf.getOrDefault(currentBone, 0);
			// The slot copies are stacked vertically, so v in [0,1] maps into [slot/slots,
			// (slot+1)/slots]; e.g. v = 0.5 in slot 2 of 4 becomes 0.625. Bones not in the map use
			// copy 0.
			out.setUv(u, (v + slot) / damaged.slots);
			return this;
		}

		public VertexConsumer setUv1(int u, int v) {
			out.setUv1(u, v);
			return this;
		}

		public VertexConsumer setUv2(int u, int v) {
			out.setUv2(u, v);
			return this;
		}

		public VertexConsumer setNormal(float x, float y, float z) {
			out.setNormal(x, y, z);
			return this;
		}

		public VertexConsumer setLineWidth(float width) {
			out.setLineWidth(width);
			return this;
		}
	}

	public static synchronized Damaged damaged(Identifier base, String modelPath, boolean female, int code, String piece) {
		// No damage or no model bakes nothing and is not cached.
		if (code <= 0 || base == null || modelPath == null) return Damaged.plain(base);
		String key = base + "|" + modelPath + "|" + female + "|" + code + "|" + piece;
		Damaged made = MADE.get(key);
		if (made != null) return made;
		// Textures may only be registered on the render thread. Off it, return the
		// clean texture without caching, so a later call can still bake it.
		if (!RenderSystem.isOnRenderThread()) return Damaged.plain(base);
		Damaged d;
		try {
			d = make(base, modelPath, female, code, piece, key);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.warn("Garment tear: could not damage {} on {}: {}", base, modelPath, failure.toString());
			d = Damaged.plain(base);
		}
		// Failures are cached as the plain texture too, so a broken model is not retried every
		// frame; clear() resets this.
		MADE.put(key, d);
		return d;
	}

	/**
	 * Bake one damaged texture, with one vertical copy of the atlas per slot, and a
	 * paired glow texture when anything glows.
	 */
	private static Damaged make(Identifier base, String modelPath, boolean female, int code, String piece, String key) {
		NativeImage source;
		try (InputStream stream = Minecraft.getInstance().getResourceManager().open(base)) {
			source = NativeImage.read(stream);
		} catch (IOException failure) {
			BleachcraftMod.LOGGER.warn("Garment tear: could not read {}: {}", base, failure.toString());
			return Damaged.plain(base);
		}
		try {
		GarmentTexels.Table table = table(modelPath, source);
		if (table == null || table.count() == 0) return Damaged.plain(base);
		int w = source.getWidth(), h = source.getHeight();
		// Bones whose texels overlap get separate copies, at most 16 of them.
		int[] slotOfBone = slotsOfBones(table);
		int maxSlot = 1;
		// Slot indices are capped so at most 16 copies are stacked; bones coloured past that share
		// the last copy and may overwrite each other's damage.
		for (int k : slotOfBone) maxSlot = Math.max(maxSlot, Math.min(k + 1, MAX_COPIES));
		int slots = maxSlot;
		Map<String, Integer> slotOf = new HashMap<>();
		for (int b = 0; b < table.bones().length; b++) {
			// Clamped to the same cap as the copies, so the UV remap never points past the last
			// copy.
			slotOf.put(table.bones()[b], Math.min(slotOfBone[b], slots - 1));
		}
		// The baked image is the source repeated once per slot; a 64x64 skin with 3 slots becomes
		// 64x192.
		NativeImage image = new NativeImage(w, h * slots, true);
		NativeImage glow = new NativeImage(w, h * slots, true);
		for (int k = 0; k < slots; k++) {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					image.setPixel(x, y + k * h, source.getPixel(x, y));
					glow.setPixel(x, y + k * h, 0);
				}
		}
			Field field = new Field(table, kindOf(piece), female, piece);
			boolean glows = false;
			for (int k = 0; k < slots; k++) {
				final int copy = k;
				// Each copy paints only texels of bones assigned to it, so overlapping bones can
				// show different damage in their own copy.
				glows |= field.paint(image, glow, k * h,
						t -> Math.min(slotOfBone[table.bone()[t]], slots - 1) == copy,
						GearDamageState.torn(code), GearDamageState.burnt(code));
			}
			// The texture name is the hash of the full cache key; two different keys with equal
			// hashes register under the same identifier.
			String name = Integer.toHexString(key.hashCode());
			TextureManager textures = Minecraft.getInstance().getTextureManager();
			Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/garment_tear/" + name);
			textures.register(id, new DynamicTexture(() -> "BleachCraft garment damage " + key, image));
			Identifier glowId = null;
			if (glows) {
			glowId = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/garment_tear_glow/" + name);
			textures.register(glowId, new DynamicTexture(() -> "BleachCraft garment embers " + key, glow));
			} else glow.close();
			return new Damaged(id, glowId, slots, Map.copyOf(slotOf));
		} finally {
		// The source is closed on every path after it was read, including the early plain return.
		source.close();
	}
}

	/** First-fit colouring of the bones, so bones sharing a texel get different slots. */
	static int[] slotsOfBones(GarmentTexels.Table table) {
		int w = table.w(), h = table.h();
		int[] slotOfBone = new int[table.bones().length];
		List<BitSet> used = new ArrayList<>();
		List<BitSet> texelsOf = new ArrayList<>();
		for (int i = 0; i < table.bones().length; i++) texelsOf.add(new BitSet(w * h));
		for (int t = 0; t < table.count(); t++)
			texelsOf.get(table.bone()[t]).set(table.uv()[t * 2 + 1] * w + table.uv()[t * 2]);
		for (int i = 0; i < table.bones().length; i++) {
			BitSet mine = texelsOf.get(i);
			if (mine.isEmpty()) continue;
			int slot = 0;
			while (slot < used.size() && used.get(slot).intersects(mine)) slot++;
			if (slot == used.size()) used.add(new BitSet(w * h));
			used.get(slot).or(mine);
			slotOfBone[i] = slot;
		}
		return slotOfBone;
	}

	/**
	 * The texel table of a model at this image size, read from a mesh or a geo model
	 * and cached; a failed read is cached as null.
	 */
	static synchronized GarmentTexels.Table table(String modelPath, NativeImage image) {
		String key = modelPath + "@" + image.getWidth() + "x" + image.getHeight();
		// containsKey rather than a null check, so a cached failed read (null) is not retried.
		if (TABLES.containsKey(key)) return TABLES.get(key);
		GarmentTexels.Table table = null;
		try (InputStream stream = Minecraft.getInstance().getResourceManager().open(Identifier.fromNamespaceAndPath("bleachcraft", modelPath));
				Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			IntBinaryOperator alpha = (x, y) -> image.getPixel(x, y) >>> 24 & 0xFF;
			table = modelPath.endsWith(".mesh.json")
					? GarmentTexels.fromMesh(json, image.getWidth(), image.getHeight(), alpha)
					: GarmentTexels.fromGeo(json, image.getWidth(), image.getHeight(), alpha,
							modelPath.contains("/hair_") ? 5 : 0);
			} catch (Exception failure) {
				BleachcraftMod.LOGGER.warn("Garment tear: could not read the model {}: {}", modelPath, failure.toString());
			}
			TABLES.put(key, table);
			return table;
	}

	/** Release the baked textures and forget every cached result. */
	public static synchronized void clear() {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		for (Damaged d : MADE.values()) {
			// Only textures under "dynamic/" were registered here; a plain result holds the base
			// texture, which must not be released.
			if (d.texture() != null && d.texture().getPath().startsWith("dynamic/")) textures.release(d.texture());
			if (d.glow() != null) textures.release(d.glow());
		}
		MADE.clear();
		TABLES.clear();
	}

	private static final Map<String, GarmentTexels.Table> TABLES = new HashMap<>();
	private static final Map<String, Damaged> MADE = new HashMap<>();

	// ==================================================================================
	//  The cutting itself
	// ==================================================================================

	/**
	 * How far each kind of damage has gone for one damage value. Hair uses only its
	 * rim; the cloth fields stay zero.
	 */
	record Settings(float sleeveR, float sleeveL, float hem, float holes, float torso, float rim, boolean burnt) {
		/** Derive the settings from one damage value; null when there is no damage. */
		static Settings at(int kind, float d, float[] tough, float tornSide, boolean burnt) {
			if (d <= 0) return null;
			if (kind == HAIR) return new Settings(0, 0, 0, 0, 0,
					smooth(0.25f, 1f, d), burnt);
			float all = tough[0], holes = tough[1];
			// Armour only gets holes and a frayed rim.
			if (kind == ARMOR) return new Settings(0, 0, 0,
					0.80f * smooth(0.30f, 1.00f, d) * holes,
					0,
					0.60f * smooth(0.45f, 1.00f, d) * all, burnt);
			// The sleeve on the torn side also follows the torso tear.
			float sleeveR = smooth(0.50f, 0.95f, d) * all;
			float sleeveL = 0.55f * smooth(0.75f, 1.00f, d) * all;
			float torso = 0.80f * smooth(0.85f, 1.00f, d) * all;
			// Once the torso cut reaches 0.35 the sleeve on the torn side is fully torn too; e.g.
			// torso 0.2 gives boost of about 0.5.
			float boost = smooth(0.10f, 0.35f, torso);
			if (tornSide > 0) sleeveR = Math.max(sleeveR, boost);
			else sleeveL = Math.max(sleeveL, boost);
			return new Settings(sleeveR, sleeveL,
					0.90f * smooth(0.35f, 0.95f, d) * all,
					0.55f * smooth(0.55f, 1.00f, d) * holes,
					torso,
					0.60f * smooth(0.45f, 1.00f, d) * all, burnt);
		}
	}

	/**
	 * Everything that decides where the cloth goes. Built once per model from the
	 * texel table, so the field is sampled in model units.
	 */
	static final class Field {
		final GarmentTexels.Table t;
		final int kind;
		final boolean female;
		// Per-piece noise offset and the side that tears first.
		final float seed, tornSide;
		final float[] tough;
		/** Largest distance from each component box anywhere in the garment. */
		final float[] extMax = new float[6];

		Field(GarmentTexels.Table t, int kind, boolean female, String piece) {
			this.t = t;
			this.kind = kind;
			this.female = female;
			int h = (piece == null ? "" : piece).hashCode();
			// Ten bits of the piece hash give a seed in [0,1]; the lowest bit picks the side, so a
			// given piece always tears the same way.
			seed = (h >>> 8 & 1023) / 1023f;
			tornSide = (h & 1) == 0 ? 1f : -1f;
			this.tough = toughness(piece);
			for (int texel = 0; texel < t.count(); texel++) {
				int p = t.part()[texel];
				// Must run after tough and seed are set is not needed, but ext() reads kind, so
				// kind is assigned first.
				extMax[p] = Math.max(extMax[p], ext(texel, p));
			}
		}

		/** Distance of a model-space point from the player subcuboid it belongs to. */
		float ext(int texel, int part) {
			float[][] box = BODY_BOX[part];
			float dx = Math.max(Math.abs(t.xyz()[texel * 3] - box[0][0]) - box[1][0], 0);
			float dy = Math.max(Math.abs(t.xyz()[texel * 3 + 1] - box[0][1]) - box[1][1], 0);
			float dz = Math.max(Math.abs(t.xyz()[texel * 3 + 2] - box[0][2]) - box[1][2], 0);
			// Except for hair, the head ignores vertical distance.
			if (part == 5 && kind != HAIR) dy = 0;
			return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		}

		/**
		 * Signed margin: a texel is cut away where this is below zero. {@code s} is
		 * null when that kind of damage is absent.
		 */
		float margin(int texel, Settings s) {
			// 10000 is far above any cut, meaning intact when this damage kind is absent.
			if (s == null) return 10000;
			float px = t.xyz()[texel * 3], py = t.xyz()[texel * 3 + 1], pz = t.xyz()[texel * 3 + 2];
			int col = t.uv()[texel * 2], row = t.uv()[texel * 2 + 1];
			int part = t.part()[texel];
			// Roughness at model scale, only to break up the regular edges.
			float rough = fbm3(px * 0.8f + seed * 5, py * 0.8f + seed * 5, pz * 0.8f + seed * 5) - 0.5f;
			float ext = ext(texel, part);
			float xm = extMax[part];
			float m = 10000f;

			// Hair burns back from the strand tips.
			if (kind == HAIR) {
				if (s.rim() < 0.001f) return m;
				float tip = t.strand()[texel * 2], len = t.strand()[texel * 2 + 1];
				// Long strands burn back from the tip: at full rim the last 35% of each strand is
				// cut, give or take the noise.
				if (len > 2f) return (1f - s.rim() * 0.35f) * len - tip + rough
					+ (tooth(col, part, 3f) - 0.5f) * 0.8f;
				// Without long strands, fall back to distance from the body box.
				if (xm > 1.5f) return 1f + (1f - s.rim() * 0.6f) * (xm - 1f) - ext + rough
					+ (tooth(col, part, 3f) - 0.5f) * 0.8f;
				return m;
			}

			boolean armor = kind == ARMOR;
			float lo = t.extent()[part][0], hi = t.extent()[part][1];
			float span = Math.max(hi - lo, 1f);
			// Sleeves tear up from their lower end.
			if (!armor && (part == 1 || part == 2)) {
				float a = part == 1 ? s.sleeveR() : s.sleeveL();
				if (a > 0.001f) {
					float lower = lo - 0.4f + a * (span + 3.5f)
						+ (tooth(col, part, 1f) - 0.5f) * 2.6f + rough * 1.4f;
					m = Math.min(m, py - lower);
				}
			}
			if (!armor && HEM_SCALE[part] > 0 && s.hem() > 0.001f) {
				// The jagged edge grows in with the hem damage.
				float hemClear = Math.min(1f, s.hem() * 4f);
				float hemStart = lo - 0.01f + s.hem() * HEM_SCALE[part] * span
					+ tooth(col, part, 2f) * 2.4f * hemClear + rough * hemClear;
				m = Math.min(m, py - hemStart);
			}
			// Fray the outer rim of parts that reach far from the body.
			if (s.rim() > 0.001f && xm > 2f) m = Math.min(m, 1.5f
				+ (1f - s.rim() * 0.7f) * (xm - 1.5f) - ext + rough * 1.6f + (tooth(col, part, 3f) - 0.5f) * 1.4f);

			if (s.holes() > 0.001f) {
				if (armor && s.burnt()) {
					// Burnt armour holes run in oblique streaks.
					float dl = (float) Math.hypot(0.8, 1);
					float dx = 0.8f / dl, dy = 1f / dl;
					float qx = px * dx + py * dy, qy = -px * dy + py * dx;
					m = Math.min(m, (0.86f - s.holes() * 0.30f
						- fbm3(qx * 0.12f + seed * 7f, qy * 0.9f + 3.1f, pz * 0.3f + 1.7f)) * 14f);
				} else if (armor) {
					// Torn armour loses whole plates, and some texels along the cracks.
					float[] pl = plates(px, py, pz);
					m = Math.min(m, (pl[2] - s.holes() * 0.62f) * 12f);
					// Texels where the two nearest plate distances are within 0.5 lie on a crack;
					// a hashed few of them are cut regardless of margin.
					if (pl[1] - pl[0] < 0.5f && h13(col, row, 9.7f + seed) < s.holes() * 0.10f) m = Math.min(m, -1f);
				} else {
					m = Math.min(m, (1f - s.holes() * 0.62f
						- fbm3(px * 0.3f + seed * 7f, py * 0.3f + 3.1f, pz * 0.3f + 1.7f)) * 9f);
				}
			}
			if (!armor && s.torso() > 0.001f && part == 0) {
				// One slanted cut across the torso, from the torn side.
				float dx = -tornSide * 0.8f, dy = -1f, dl = (float) Math.hypot(dx, dy);
				// Signed distance along the slant from a point at x = 5 on the torn side, height
				// 25; the cut grows down from that corner as the threshold rises.
				float d = ((px - tornSide * 5f) * dx + (py - 25f) * dy) / dl;
				float threshold = s.torso() * (female ? 12f : 17f)
					+ (h13((float) Math.floor(d * 2f + px), row, seed) - 0.5f) * 1.8f + rough * 1.6f;
				m = Math.min(m, d - threshold);
			}
			// Female models keep the front of the chest covered.
			if (female && part == 0 && pz < CHEST_Z) {
				float xs = px * tornSide;
				float inside = Math.min(Math.min(CHEST_MID - xs, xs + CHEST_X),
					Math.min(py - CHEST_Y0, CHEST_Y1 - py));
				// max overrides any cut inside the chest rectangle, so those texels stay positive
				// except for noise near its border.
				m = Math.max(m, inside + rough * 1.2f);
			}
			return m;
		}

		/** A hashed jag per texture column and part. */
		float tooth(int col, int part, float salt) { return h13(col, part * 7 + salt, seed * 13f); }

		/** Worley noise at model scale: {nearest, second nearest, plate value}. */
		float[] plates(float px, float py, float pz) {
			float gx = (float) Math.floor(px / PLATE), gy = (float) Math.floor(py / PLATE), gz = (float) Math.floor(pz / PLATE);
			float f1 = 1e9f, f2 = 1e9f, bx = gx, by = gy, bz = gz;
			float s = seed * 31f;
			for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) for (int k = -1; k <= 1; k++) {
				float cx = gx + i, cy = gy + j, cz = gz + k;
				float fx = (cx + h13(cx + s, cy + s, cz + s)) * PLATE;
				float fy = (cy + h13(cx + s + 17.3f, cy + s + 17.3f, cz + s + 17.3f)) * PLATE;
				float fz = (cz + h13(cx + s + 41.9f, cy + s + 41.9f, cz + s + 41.9f)) * PLATE;
				float d = (float) Math.sqrt((px - fx) * (px - fx) + (py - fy) * (py - fy) + (pz - fz) * (pz - fz));
				if (d < f1) { f2 = f1; f1 = d; bx = cx; by = cy; bz = cz; } else if (d < f2) f2 = d;
			}
			float v = 0.55f * h13(bx + seed * 7f, by + seed * 7f, bz + seed * 7f)
				+ 0.45f * fbm3(bx * PLATE * 0.22f + seed * 3f, by * PLATE * 0.22f + seed * 3f, bz * PLATE * 0.22f + seed * 3f);
			return new float[] {f1, f2, v};
		}

		boolean gone(int texel, int torn, int burnt) {
			// Hair is never torn, only burnt.
			Settings ts = Settings.at(kind, kind == HAIR ? 0 : DIAL[torn], tough, tornSide, false);
			Settings bs = Settings.at(kind, DIAL[burnt], tough, tornSide, true);
			float mt = margin(texel, ts), mb = margin(texel, bs);
			// Armour ignores the burn for removal; burning only chars it in paint().
			if (kind == ARMOR) return mt < 0;
			// Otherwise either the tear or the burn may cut the texel away.
			return Math.min(mt, mb) < -1.1f;
		}

		/**
		 * Paint one copy of the atlas at {@code yOffset}, for the texels {@code mine}
		 * accepts. Embers go into the separate glow image; true if anything glows.
		 */
		boolean paint(NativeImage image, NativeImage glow, int yOffset, IntPredicate mine, int torn, int burnt) {
			boolean glows = false;
			Settings ts = Settings.at(kind, kind == HAIR ? 0 : DIAL[torn], tough, tornSide, false);
			Settings bs = Settings.at(kind, DIAL[burnt], tough, tornSide, true);
			float damage = Math.max(DIAL[torn], DIAL[burnt]);
			// Ember tint.
			float tr = 0xFF / 255f, tg = 0x5A / 255f, tb = 0x1A / 255f;
			// A texel may be shared by several cuboids. The owner with the worst
			// margin decides the state of the whole texel.
			int tw = t.w(), n = tw * t.h();
			float[] minT = new float[n], minB = new float[n];
			int[] row = new int[n];
			Arrays.fill(minT, Float.MAX_VALUE);
			Arrays.fill(minB, Float.MAX_VALUE);
			Arrays.fill(row, -1);
			for (int texel = 0; texel < t.count(); texel++) {
				if (!mine.test(texel)) continue;
				int i = t.uv()[texel * 2 + 1] * tw + t.uv()[texel * 2];
				float a = margin(texel, ts), b = margin(texel, bs);
				// The texel row with the lowest of its two margins is kept, so colour is taken
				// from the worst-damaged owner of a shared texel.
				if (Math.min(a, b) < Math.min(minT[i], minB[i])) row[i] = texel;
				minT[i] = Math.min(minT[i], a);
				minB[i] = Math.min(minB[i], b);
			}
			for (int i = 0; i < n; i++) {
				int texel = row[i];
				if (texel < 0) continue;
				int u = t.uv()[texel * 2], v = t.uv()[texel * 2 + 1], part = t.part()[texel];
				int argb = image.getPixel(u, v + yOffset);
				// A texel the skin leaves transparent has nothing to damage.
				if (argb >>> 24 < 128) continue;
				float r = (argb >> 16 & 0xFF) / 255f, g = (argb >> 8 & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
				float lum = 0.299f * r + 0.587f * g + 0.114f * b;
				float px = t.xyz()[texel * 3], py = t.xyz()[texel * 3 + 1], pz = t.xyz()[texel * 3 + 2];
				float mt = minT[i], mb = minB[i];
				float er = 0, eg = 0, eb = 0;
				// Positive margin is intact material, zero is the edge, negative is
				// cut away except for the odd loose thread.
				if (kind == HAIR) {
					float m = mb;
					boolean frizz = m < 0f && m > -1.2f
						&& h13(u + seed * 3f, v + seed * 3f, part + seed * 3f) < 0.22f;
					// Cut hair is cleared to fully transparent; about 22% of texels in the first
					// 1.2 units past the cut stay as dark frizz.
					if (m < 0f && !frizz) { image.setPixel(u, v + yOffset, 0); continue; }
					float ember = 1f - smooth(0f, 0.3f, Math.max(m, 0f));
					float charK = 1f - smooth(0.2f, 1.4f, Math.max(m, 0f));
					r = mix(r, r * 0.18f + 0.02f, charK);
					g = mix(g, g * 0.18f + 0.016f, charK);
					b = mix(b, b * 0.18f + 0.012f, charK);
					if (frizz) { r = 0.035f; g = 0.028f; b = 0.024f; }
					float k = ember * (frizz ? 0.3f : 0.75f), w = smooth(0.7f, 1f, ember);
					er = mix(tr * 1.3f, 1f, w) * k;
					eg = mix(tg * 1.3f, 1f, w) * k;
					eb = mix(tb * 1.3f, 1f, w) * k;
				} else if (kind == ARMOR) {
					if (mt < 0) { image.setPixel(u, v + yOffset, 0); continue; }
					float grain = fbm3(px * 1.7f + seed * 9f, py * 1.7f + seed * 9f, pz * 1.7f + seed * 9f);
					if (ts != null) {
						// Darken along plate cracks and near broken edges.
						float[] pl = plates(px, py, pz);
						float thr = ts.holes() * 0.62f;
						float crack = (1f - smooth(0.12f, 0.35f, pl[1] - pl[0]))
							* (1f - smooth(thr, thr + 0.12f, pl[2])) * (ts.holes() > 0.001f ? 1 : 0);
						float broken = 1f - smooth(0f, 0.7f, mt);
						// Never blacken all edge paint: base colour/grain must remain.
						float k = 1f - 0.50f * Math.max(crack, broken * 0.7f);
						r *= k; g *= k; b *= k;
						// Some texels near broken edges get a red tint.
						if (broken > 0f && h13(u, v, 4.1f + seed) >= 0.80f) {
							float q = broken * 0.15f;
							r = mix(r, 0.32f, q);
							g = mix(g, 0.02f, q);
							b = mix(b, 0.03f, q);
						}
					}
					if (bs != null) {
						float crust = 1f - smooth(-0.2f, 0.6f, mb);
						float ember = 1f - smooth(0f, 0.4f, Math.abs(mb));
						// Glowing cracks through the char.
						float crack = (1f - smooth(0f, 0.06f,
							Math.abs(fbm3(px * 0.55f + seed * 4f, py * 0.55f + seed * 4f, pz * 0.55f + seed * 4f) - 0.5f))) * crust;
						float c = 0.7f + 0.6f * grain;
						r = mix(r, 0.045f * c, crust);
						g = mix(g, 0.030f * c, crust);
						b = mix(b, 0.025f * c, crust);
						float w = smooth(0.5f, 1f, Math.max(ember, crack * 0.8f));
						float k = Math.max(ember, crack * 0.4f);
						er = mix(tr * 1.4f, 1f, w) * k; eg = mix(tg * 1.4f, 1f, w) * k; eb = mix(tb * 1.4f, 1f, w) * k;
					}
				} else {
					// Which cut is nearer decides the edge style: char and embers for a burn,
					// faded fraying for a tear.
					boolean burntEdge = mb < mt;
					float m = Math.min(mt, mb);
					boolean thread = m < 0f && m > -1.1f
						&& h13(u + seed * 3f, v + seed * 3f, part + seed * 3f) < THREADS;
					// Cut cloth becomes transparent; texels just past the edge survive as threads
					// at the THREADS rate.
					if (m < 0f && !thread) { image.setPixel(u, v + yOffset, 0); continue; }
					float dirt = smooth(0.42f, 0.75f,
						fbm3(px * 0.5f + 3f + seed, py * 0.5f + 3f + seed, pz * 0.5f + 3f + seed)) * GRIME * (0.35f + 0.65f * damage);
					float k = 1f - 0.45f * dirt;
					r *= k; g *= k; b *= k;
				// patches of old blood
					float stain = smooth(0.6f, 0.68f,
						fbm3(px * 0.55f + 11f + seed, py * 0.55f + 11f + seed, pz * 0.55f + 11f + seed))
						* BLOOD * smooth(0.1f, 0.5f, damage) * 0.85f;
					r = mix(r, r * 0.5f + 0.22f, stain);
					g = mix(g, g * 0.08f + 0.02f, stain);
					b = mix(b, b * 0.07f + 0.02f, stain);
					if (burntEdge) {
						float ember = 1f - smooth(0f, 0.35f, Math.max(m, 0f));
						float charK = 1f - smooth(0.25f, 1.3f, Math.max(m, 0f));
						r = mix(r, 0.03f, charK); g = mix(g, 0.025f, charK); b = mix(b, 0.02f, charK);
						float w = smooth(0.5f, 1f, ember);
						float q = ember * (thread ? 0.5f : 1f);
						er = mix(tr * 1.4f, 1f, w) * q;
						eg = mix(tg * 1.4f, 1f, w) * q;
						eb = mix(tb * 1.4f, 1f, w) * q;
						if (thread) { r = 0.04f; g = 0.03f; b = 0.03f; }
					} else {
						float fray = 1f - smooth(0f, 0.6f, Math.max(m, 0f));
						// Dark cloth (luminance under 0.25) frays lighter, bright cloth frays
						// darker, so the edge shows on both.
						float fr = lum < 0.25f ? r * 0.7f + 0.10f : r * 0.6f;
						float fg = lum < 0.25f ? g * 0.7f + 0.10f : g * 0.6f;
						float fb = lum < 0.25f ? b * 0.7f + 0.10f : b * 0.6f;
						r = mix(r, fr, fray); g = mix(g, fg, fray); b = mix(b, fb, fray);
						// Loose threads stand out from the cloth.
						if (thread) {
							if (lum < 0.25f) { r = r * 0.8f + 0.07f; g = g * 0.8f + 0.07f; b = b * 0.8f + 0.07f; }
							else { r *= 0.55f; g *= 0.55f; b *= 0.55f; }
						}
					}
				}
				// Embers also brighten the base colour.
				r += er * 0.6f; g += eg * 0.6f; b += eb * 0.6f;
				// The original alpha is kept; only colour changes for surviving texels.
				image.setPixel(u, v + yOffset, argb & 0xFF000000 | rgb8(r) << 16 | rgb8(g) << 8 | rgb8(b));
				// Glow below about 8 of 255 is dropped so faint embers do not mark the texture as
				// glowing.
				if (Math.max(er, Math.max(eg, eb)) > 0.03f) {
					glow.setPixel(u, v + yOffset, 0xFF000000 | rgb8(er) << 16 | rgb8(eg) << 8 | rgb8(eb));
					glows = true;
				}
			}
			return glows;
	}
	}

	// ==================================================================================
	//  Texture baking
	// ==================================================================================

	static final int MAX_COPIES = 16;

	// ==================================================================================
	//  Noise in world units
	// ==================================================================================

	static float fract(float x) { return x - (float) Math.floor(x); }

	static float h13(float x, float y, float z) {
		float a = fract(x * 0.1031f), b = fract(y * 0.1031f), c = fract(z * 0.1031f);
		float d = a * (c + 31.32f) + b * (b + 31.32f) + c * (a + 31.32f);
		a += d; b += d; c += d;
		// A hash of three coordinates into [0,1); the same inputs always give the same value, so
		// bakes are repeatable.
		return fract((a + b) * c);
	}

	static float vnoise(float x, float y, float z) {
		float ix = (float) Math.floor(x), iy = (float) Math.floor(y), iz = (float) Math.floor(z);
		float fx = x - ix, fy = y - iy, fz = z - iz;
		fx = fx * fx * (3f - 2f * fx);
		fy = fy * fy * (3f - 2f * fy);
		fz = fz * fz * (3f - 2f * fz);
		float x00 = mix(h13(ix, iy, iz), h13(ix + 1, iy, iz), fx);
		float x10 = mix(h13(ix, iy + 1, iz), h13(ix + 1, iy + 1, iz), fx);
		float x01 = mix(h13(ix, iy, iz + 1), h13(ix + 1, iy, iz + 1), fx);
		float x11 = mix(h13(ix, iy + 1, iz + 1), h13(ix + 1, iy + 1, iz + 1), fx);
		return mix(mix(x00, x10, fy), mix(x01, x11, fy), fz);
	}

	static float fbm3(float x, float y, float z) {
		float a = 0.5f, s = 0;
		for (int k = 0; k < 4; k++) {
			s += a * vnoise(x, y, z);
			// Each octave nearly doubles frequency and halves amplitude; the offset keeps octaves
			// from lining up at the origin. Four octaves sum to below 0.9375.
			x = x * 2.03f + 17.1f; y = y * 2.03f + 17.1f; z = z * 2.03f + 17.1f;
			a *= 0.5f;
		}
		return s;
	}

	static float smooth(float a, float b, float x) {
		// Callers must pass a different from b, otherwise this divides by zero.
		float k = Math.clamp((x - a) / (b - a), 0f, 1f);
		return k * k * (3f - 2f * k);
	}

	static float mix(float a, float b, float k) {
		return a + (b - a) * k;
	}

	private static int rgb8(float v) {
		// Values are clamped, so ember brightening above 1 saturates at 255.
		return Math.round(Math.clamp(v, 0f, 1f) * 255f);
	}

	// ==================================================================================
	//  The models, as data
	// ==================================================================================

	/** Toughness {overall, holes} of a piece; anything unlisted is ordinary cloth. */
	static float[] toughness(String piece) {
		return switch (piece == null ? "" : piece) {
			case "res_harribel", "res_grimmjow" -> new float[] {0.60f, 0.85f};
			case "res_starrk" -> new float[] {0.70f, 0.90f};
			default -> new float[] {1f, 1f};
		};
	}

	/** The GeckoLib model path for a model identifier. */
	public static String geoPath(Identifier model) {
		String path = model.getPath();
		int slash = path.lastIndexOf('/');
		String file = slash < 0 ? path : path.substring(slash + 1);
		// Only the file name is kept; the folder of the identifier is dropped.
		if (!file.endsWith(".geo.json")) file = file + ".geo.json";
		return "geckolib/models/" + file;
	}

}
