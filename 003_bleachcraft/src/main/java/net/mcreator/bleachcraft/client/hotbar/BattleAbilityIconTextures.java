package net.mcreator.bleachcraft.client.hotbar;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * The client side of the ability icons: reads the icon library from the
 * resources (each row pairs a glyph texture with an optional tint mask), and
 * keeps one small texture per (glyph, animation frame, size, tint, lift step)
 * — the composing itself lives in {@link BattleAbilityIcons}.
 *
 * <p>Every combination is composed once, the first time it is drawn, and then
 * re-blitted. The cache is LRU: when it is full, the least-recently-drawn
 * textures are retired.
 */
final class BattleAbilityIconTextures {
	/** LRU bound on cached textures. */
	private static final int MAX_TEXTURES = 192;

	/**
	 * Vertex colour passed to blit in place of opaque white when the icon is dimmed; it scales
	 * down each channel of the texture.
	 */
	private static final int DIM = 0xFF686A76;

	/**
	 * Pixels are row-major, so pixel (x, y) is at index y * w + x.
	 */
	private record Pixels(int[] argb, int w, int h) {
	}

	private static BattleAbilityIcons.Library library;
	/**
	 * Set before the read, so a missing or unreadable library is tried only once and library()
	 * keeps returning null afterwards.
	 */
	private static boolean libraryTried;
	/**
	 * Also caches null for a missing or unreadable file, so that file is never read again.
	 */
	private static final Map<String, Pixels> PIXELS = new HashMap<>();
	/**
	 * Access-ordered, so get() moves an entry to the end and iteration starts at the least
	 * recently drawn texture.
	 */
	private static final Map<String, Identifier> TEXTURES = new LinkedHashMap<>(256, 0.75F, true);
	private static final List<Identifier> RETIRED = new ArrayList<>();
	/**
	 * Each upload gets a new path that is never reused, even after its texture is released.
	 */
	private static int serial;

	private BattleAbilityIconTextures() {
	}

	static BattleAbilityIcons.Library library() {
		if (library == null && !libraryTried) {
			libraryTried = true;
			try {
				Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(
						Identifier.fromNamespaceAndPath("bleachcraft", "battle_hud/ability_icons.json"));
				if (resource.isPresent()) {
					try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
						library = BattleAbilityIcons.Library.parse(reader);
					}
				}
			} catch (Exception exception) {
				BleachcraftMod.LOGGER.warn("Could not read the battle HUD ability icons.", exception);
			}
		}
		return library;
	}

	/** null when the library is missing or no id matches. */
	static BattleAbilityIcons.Icon resolve(Set<String> conditions, String... ids) {
		BattleAbilityIcons.Library lib = library();
		return lib == null ? null : lib.resolveFirst(conditions, ids);
	}

	/**
	 * Draws the icon centred on the button. Returns false if the texture could
	 * not be produced.
	 *
	 * @param reiatsu  the colour to paint over the tint mask, or null to keep
	 *                 the icon's own colour; ignored for untinted icons
	 * @param lift     0 = none, up to 1 = full lift
	 */
	static boolean draw(GuiGraphicsExtractor graphics, BattleAbilityIcons.Icon icon, BattleControlsLayout.Rect bounds,
			int[] reiatsu, double lift, boolean dim, long now) {
		if (icon == null) {
			return false;
		}
		Pixels plain = pixels(icon.png());
		if (plain == null) {
			return false;
		}
		Pixels tint = icon.tinted() ? pixels(icon.tint()) : null;
		int frames = Math.max(1, icon.frames());
		// Frames lie side by side in one strip and advance with wall-clock time. For example, ms
		// 100, 4 frames and now 1250 give 12 % 4 = frame 0.
		int frame = frames > 1 ? (int) ((now / icon.ms()) % frames) : 0;
		// For example, a 128-pixel strip with 4 frames gives 32-pixel frames.
		int fw = plain.w() / frames;
		int fh = plain.h();
		int ri = CircleArt.Geometry.forWidth(bounds.width()).ri();
		// Lift and colour only change tinted icons, so an untinted icon shares one texture
		// whatever reiatsu and lift are.
		int liftStep = tint != null ? BattleAbilityIcons.liftStep(lift) : 0;
		int[] colour = tint != null ? reiatsu : null;
		// The key holds every input to compose(); only the first three reiatsu channels take part.
		String key = icon.id() + "|" + frame + "|" + ri + "|"
				+ (colour == null ? "-" : colour[0] + "," + colour[1] + "," + colour[2]) + "|" + liftStep;
		Identifier id = TEXTURES.get(key);
		if (id == null) {
			int[] framePlain = frame(plain, frame, fw);
			int[] frameTint = tint == null ? null : frame(tint, frame, fw);
			int[] art = BattleAbilityIcons.compose(framePlain, frameTint, fw, fh, colour, liftStep, ri);
			id = upload(art, fw, fh);
			// A failed upload is not cached, so it is tried again on the next draw.
			if (id == null) {
				return false;
			}
			TEXTURES.put(key, id);
		}
		int cx = bounds.x() + bounds.width() / 2;
		int cy = bounds.y() + bounds.height() / 2;
		graphics.blit(RenderPipelines.GUI_TEXTURED, id, cx - fw / 2, cy - fh / 2, 0.0F, 0.0F, fw, fh, fw, fh, fw, fh,
				dim ? DIM : 0xFFFFFFFF);
		return true;
	}

	/** One frame of a frame-strip, selected with no copy when there is just one. */
	private static int[] frame(Pixels p, int frame, int fw) {
		// A single-frame strip returns the cached array itself rather than a copy.
		if (p.w() == fw) {
			return p.argb();
		}
		int[] out = new int[fw * p.h()];
		for (int y = 0; y < p.h(); y++) {
			// Row y of frame f starts at y * stripWidth + f * fw in the strip.
			System.arraycopy(p.argb(), y * p.w() + frame * fw, out, y * fw, fw);
		}
		return out;
	}

	private static Pixels pixels(String path) {
		// containsKey rather than a null check, so cached failures return without another read.
		if (PIXELS.containsKey(path)) {
			return PIXELS.get(path);
		}
		Pixels result = null;
		try {
			Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(
					Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/battle_hud/abilities/" + path));
			if (resource.isPresent()) {
				try (InputStream stream = resource.get().open();
						NativeImage image = NativeImage.read(stream)) {
					int w = image.getWidth();
					int h = image.getHeight();
					int[] argb = new int[w * h];
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							argb[y * w + x] = image.getPixel(x, y);
						}
					}
					result = new Pixels(argb, w, h);
				}
			}
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Could not read the battle HUD icon {}.", path, exception);
		}
		PIXELS.put(path, result);
		return result;
	}

	private static Identifier upload(int[] argb, int w, int h) {
		// Retire the least recently drawn textures to make room; they are
		// released later by releaseRetired().
		Iterator<Map.Entry<String, Identifier>> oldest = TEXTURES.entrySet().iterator();
		// Evicts until there is room for the put() that follows, keeping the cache at MAX_TEXTURES
		// or fewer. Entries are retired even if the upload then fails.
		while (TEXTURES.size() >= MAX_TEXTURES && oldest.hasNext()) {
			RETIRED.add(oldest.next().getValue());
			oldest.remove();
		}
		try {
			NativeImage image = new NativeImage(w, h, true);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					image.setPixel(x, y, argb[y * w + x]);
				}
			}
			Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/battle_icons/" + serial++);
			DynamicTexture texture = new DynamicTexture(() -> "BleachCraft battle icon", image);
			Minecraft.getInstance().getTextureManager().register(id, texture);
			texture.upload();
			return id;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not upload a battle HUD icon.", exception);
			return null;
		}
	}

	/**
	 * Releases every live and retired texture. The library and pixel caches are kept.
	 */
	static void close() {
		Minecraft minecraft = Minecraft.getInstance();
		for (Identifier id : TEXTURES.values()) {
			minecraft.getTextureManager().release(id);
		}
		TEXTURES.clear();
		releaseRetired();
	}

	/** Releases the textures evicted by upload(). */
	static void releaseRetired() {
		if (RETIRED.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		for (Identifier id : RETIRED) {
			minecraft.getTextureManager().release(id);
		}
		RETIRED.clear();
	}
}
