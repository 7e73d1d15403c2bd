package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/** Decodes the skill tree's seal sheets and band images into engine images. */
final class SkillTreeSheets {

	/** How far a seal's light texels lift the tree's colour toward white. */
	static final float LIGHT_MIX = 0.45f;

	/** One seal's frames. Each texel holds half its alpha in the low seven bits and a light flag in the top bit, so
	 *  recolouring a frame needs no second look at the sheet. */
	record Seal(int size, int frames, byte[][] texels) {
	}

	private static final Map<String, Seal> SEALS = new HashMap<>();
	private static final Map<String, Boolean> MISSING = new HashMap<>();

	private SkillTreeSheets() {
	}

	/** The seal's frames decoded (once) from {@code textures/gui/skill_tree/seals/<kind>.png}. null if the sheet or its
	 *  description is missing; a failed kind is not tried again. */
	static @Nullable Seal seal(SkillTreeCatalog catalog, String kind) {
		Seal cached = SEALS.get(kind);
		// A cached null is recorded in MISSING, so a kind that failed once returns null without
		// reading again.
		if (cached != null || MISSING.containsKey(kind))
			return cached;
		SkillTreeCatalog.Sheet sheet = catalog.seals.get(kind);
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/skill_tree/seals/" + kind + ".png");
		// The image is closed on the way out; only the extracted bytes outlive it.
		try (NativeImage image = read(id)) {
			// Thrown inside the try so the missing kind is recorded and logged like any other
			// failure.
			if (sheet == null || image == null)
				throw new IllegalStateException("no sheet for " + kind);
			int size = sheet.size();
			byte[][] frames = new byte[sheet.frames()][];
			for (int frame = 0; frame < sheet.frames(); frame++) {
				// Frames run left to right, then down. With columns 4 and size 32, frame 5 starts
				// at left 32, top 32.
				int left = (frame % sheet.columns()) * size;
				int top = (frame / sheet.columns()) * size;
				byte[] texels = new byte[size * size];
				for (int y = 0; y < size; y++)
					for (int x = 0; x < size; x++) {
						// A sheet smaller than frames times size throws here and the whole kind
						// counts as missing.
						int argb = image.getPixel(left + x, top + y);
						int alpha = argb >>> 24 & 0xFF;
						if (alpha == 0)
							continue; // a transparent texel stays 0: draw nothing at all
						// A bright red channel marks a light texel, flagged in the top bit; the low bits keep half
						// the alpha, so the seal keeps its shading.
						boolean light = (argb >> 16 & 0xFF) > 127;
						// Alpha 255 stores as 127, alpha 1 as 0, so the faintest texels vanish and
						// alpha comes back even at most 254.
						texels[y * size + x] = (byte) (Math.min(127, alpha >> 1) | (light ? 0x80 : 0));
					}
				frames[frame] = texels;
			}
			Seal seal = new Seal(size, sheet.frames(), frames);
			SEALS.put(kind, seal);
			return seal;
		} catch (Exception exception) {
			MISSING.put(kind, Boolean.TRUE);
			BleachcraftMod.LOGGER.warn("Could not read the skill tree seal {}.", kind, exception);
			return null;
		}
	}

	/**
	 * Shades one frame in the tree's colour and returns it as a new image.
	 * <p>
	 * Light texels use the colour lifted toward white by {@link #LIGHT_MIX}; the others use the colour as it is.
	 */
	static NativeImage paintSeal(Seal seal, int step, int[] colour) {
		// With LIGHT_MIX 0.45 a channel of 100 becomes round(100 + 155 * 0.45) = 170.
		int[] light = {Math.round(colour[0] + (255 - colour[0]) * LIGHT_MIX), Math.round(colour[1] + (255 - colour[1]) * LIGHT_MIX), Math.round(colour[2] + (255 - colour[2]) * LIGHT_MIX)};
		// floorMod lets any step, even negative, cycle through the frames; step -1 picks the last
		// frame.
		byte[] texels = seal.texels[Math.floorMod(step, seal.frames)];
		// The caller owns the returned image and must close it.
		NativeImage image = new NativeImage(seal.size, seal.size, true);
		for (int y = 0; y < seal.size; y++)
			for (int x = 0; x < seal.size; x++) {
				int value = texels[y * seal.size + x] & 0xFF;
				int alpha = (value & 0x7F) << 1; // bit 7 flags a light texel
				if (alpha == 0)
					continue;
				int[] c = (value & 0x80) != 0 ? light : colour;
				image.setPixel(x, y, MenuPaint.argb(alpha, c[0], c[1], c[2]));
			}
		return image;
	}

	/** The band image {@code textures/gui/skill_tree/bands/<set>_<seed>.png}, or null when it cannot be read. */
	static @Nullable NativeImage band(String set, int seed) {
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/skill_tree/bands/" + set + "_" + seed + ".png");
		try {
			return read(id);
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the skill tree band {}.", id, exception);
			return null;
		}
	}

	/**
	 * Returns null only when the resource is absent; a resource that fails to decode throws
	 * instead.
	 */
	private static @Nullable NativeImage read(Identifier id) throws Exception {
		Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
		if (resource == null)
			return null;
		try (InputStream stream = resource.open()) {
			return NativeImage.read(stream);
		}
	}
}
