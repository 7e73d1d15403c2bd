package net.mcreator.bleachcraft.client.render.zanpakuto;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.ARGB;

/**
 * Bounded client cache of recoloured greatsword textures. Evicted entries release their GPU
 * texture, and the whole cache is cleared on resource reload.
 */
public final class ZanpakutoDynamicTextureCache {

	public static final int MAX_ENTRIES = 128;
	/**
	 * Registered as a client reload listener so cached GPU textures never outlive the resource
	 * pack they were read from.
	 */
	public static final ResourceManagerReloadListener RELOAD_LISTENER =
			ZanpakutoDynamicTextureCache::onResourceManagerReload;
	private static final int[] BLOODSTONE_RECOLOR = { 0x812737, 0xaf3233, 0xe14c43, 0x4b192b };
	private static final int[] STARSCOURGE_RECOLOR = {
			0x603d27, 0x6f623a, 0x5f502e, 0x847949, 0xa89d5c, 0x51281a };

	/**
	 * Eviction releases the GPU texture through the TextureManager, so at most MAX_ENTRIES
	 * recoloured textures stay registered.
	 */
	private static final BoundedLruCache<Key, Entry> CACHE = new BoundedLruCache<>(MAX_ENTRIES,
			(key, entry) -> entry.close());

	private ZanpakutoDynamicTextureCache() {
	}

	/**
	 * Resolves a recolored texture, or returns {@code source} unchanged when the request does
	 * not identify a dynamic target. Textures are only created when a Bloodstone/Starscourge
	 * recolor is actually requested.
	 */
	public static synchronized Identifier resolve(Identifier source, String greatswordBase,
			ZanpakutoPartKind part, int rgb) {
		if (source == null || greatswordBase == null || part == null)
			return source;
		var targets = targetsFor(greatswordBase, part);
		if (targets == null)
			return source;

		// Only the low 24 bits are kept, so colours differing only in alpha share one entry and
		// one texture path.
		var key = new Key(source, normalize(greatswordBase), part, rgb & 0xffffff);
		var cached = CACHE.get(key);
		if (cached != null)
			return cached.location();

		var entry = create(key, targets);
		if (entry == null)
			return source; // Fall back to the original texture if the recolor could not be built.
		CACHE.put(key, entry);
		return entry.location();
	}

	public static synchronized void clear() {
		CACHE.clear();
	}

	public static void onResourceManagerReload(ResourceManager resourceManager) {
		clear(); // Discard old-pack GPU copies; replacement is lazy/on demand.
	}

	static int cacheSize() {
		return CACHE.size();
	}

	/** Palette colours that get recoloured for the given base and part, or null if none. */
	static int[] targetsFor(String rawBase, ZanpakutoPartKind part) {
		var base = normalize(rawBase);
		if ("bloodstone".equals(base) && (part == ZanpakutoPartKind.GUARD
				|| part == ZanpakutoPartKind.BLADE))
			return BLOODSTONE_RECOLOR;
		if ("starscourge".equals(base) && part == ZanpakutoPartKind.BLADE)
			return STARSCOURGE_RECOLOR;
		return null;
	}

	static boolean matchesTarget(int rgb, int[] targets) {
		if (targets == null)
			return false;
		for (int target : targets) {
			if ((target & 0xffffff) == (rgb & 0xffffff))
				return true;
		}
		return false;
	}

	/**
	 * Gives a pixel the target's hue and saturation while keeping its own brightness. Near-grey
	 * targets instead map the pixel to a dark or light grey shade.
	 */
	static int recolorPreservingValue(int sourceRgb, int targetRgb) {
		float[] source = Color.RGBtoHSB((sourceRgb >> 16) & 0xff, (sourceRgb >> 8) & 0xff,
				sourceRgb & 0xff, null);
		float[] target = Color.RGBtoHSB((targetRgb >> 16) & 0xff, (targetRgb >> 8) & 0xff,
				targetRgb & 0xff, null);
		float value = source[2];
		float saturation = target[1];
		// Targets with saturation under 0.08 are treated as grey: dark targets (value < 0.25)
		// scale the pixel down to 22% brightness, and others map it into 0.65–1.0. For example,
		// source value 0.5 gives 0.11 or 0.825.
		if (target[1] < 0.08F) {
			saturation = 0.0F;
			value = target[2] < 0.25F ? source[2] * 0.22F : 0.65F + source[2] * 0.35F;
		}
		return Color.HSBtoRGB(target[0], saturation,
				Math.max(0.0F, Math.min(1.0F, value))) & 0xffffff;
	}

	private static Entry create(Key key, int[] targets) {
		var minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getResourceManager() == null)
			return null;

		NativeImage image = null;
		// The stream is closed by try-with-resources on every path, including failure.
		try (InputStream stream = minecraft.getResourceManager().open(key.source())) {
			image = NativeImage.read(stream);
			recolor(image, targets, key.rgb());
			var location = dynamicLocation(key);
			var texture = new DynamicTexture(() -> "BleachCraft custom Zanpakuto "
					+ key.base() + " " + key.part().serializedName(), image);
			// The texture owns the image from here on.
			image = null;
			var manager = minecraft.getTextureManager();
			manager.register(location, texture);
			return new Entry(location, manager);
		} catch (IOException | RuntimeException exception) {
			BleachcraftMod.LOGGER.debug("Could not build targeted Zanpakuto texture {} ({}/{})",
					key.source(), key.base(), key.part().serializedName(), exception);
			return null;
		} finally {
			if (image != null)
				image.close();
		}
	}

	private static void recolor(NativeImage image, int[] targets, int targetRgb) {
		// Only exact palette pixels with non-zero alpha are changed, and their alpha is kept, so
		// edges and transparency survive.
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getPixel(x, y);
				int alpha = ARGB.alpha(pixel);
				if (alpha == 0)
					continue;
				int rgb = pixel & 0xffffff;
				if (matchesTarget(rgb, targets)) {
					int recolored = recolorPreservingValue(rgb, targetRgb);
					image.setPixel(x, y, ARGB.color(alpha, (recolored >> 16) & 0xff,
							(recolored >> 8) & 0xff, recolored & 0xff));
				}
			}
		}
	}

	private static Identifier dynamicLocation(Key key) {
		String sourcePath = key.source().getPath();
		if (sourcePath.endsWith(".png"))
			sourcePath = sourcePath.substring(0, sourcePath.length() - 4);
		// The path encodes every key field, so distinct keys get distinct registered locations.
		// For example, rgb 0xff0000 ends in "/ff0000".
		String path = "dynamic/zanpakuto/" + key.source().getNamespace() + "/" + sourcePath
				+ "/" + key.base() + "/" + key.part().serializedName() + "/"
				+ String.format(Locale.ROOT, "%06x", key.rgb());
		return Identifier.fromNamespaceAndPath(BleachcraftMod.MODID, path);
	}

	/**
	 * Null becomes "", which matches no base and so disables recolouring.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	private record Key(Identifier source, String base, ZanpakutoPartKind part, int rgb) {
	}

	private record Entry(Identifier location, TextureManager textureManager) {
		private void close() {
			textureManager.release(location);
		}
	}
}
