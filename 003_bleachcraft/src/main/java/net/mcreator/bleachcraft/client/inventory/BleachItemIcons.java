package net.mcreator.bleachcraft.client.inventory;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Centralizes item, gear, miniature, and initial-letter fallbacks for the inventory surface.
 */
public final class BleachItemIcons {
	private static final String PANELS = "textures/gui/inventory/panels/";
	public static final int GEAR_LARGE = 20;
	public static final int GEAR_SMALL = 16;
	public static final int SLOT_SIZE = 18;


	private record PixelIcon(String gearId, boolean female, int size) {}


	private BleachItemIcons() {}

	public static void draw(GuiGraphicsExtractor graphics, Font font, ItemStack stack, Identifier sprite, String fallback, float x, float y, float dimension) {
		Matrix3x2fStack pose = graphics.pose();
		if (stack != null && !stack.isEmpty()) {
			// Scale the 16x16 item by whole steps and center it in the slot.
			int scale = Math.max(1, (int) Math.floor(dimension / 16f));
			float drawn = 16f * scale;
			pose.pushMatrix();
			try {
				pose.translate(x + (dimension - drawn) / 2f, y + (dimension - drawn) / 2f);
				pose.scale(scale, scale);
				graphics.item(stack, 0, 0);
			} finally {
				pose.popMatrix();
			}
			return;
		}

		int[] opaque = sprite == null ? null : opaqueArea(sprite);
		// Index 4 and 5 hold the source width and height; only 16x16 vanilla item textures take
		// this pixel-exact path.
		if (opaque != null && opaque[4] == 16 && opaque[5] == 16 && sprite.getPath().startsWith("textures/item/")) {
			// Fit the vanilla 16-pixel source to the available slot in whole-pixel
			// steps and center it.
			float drawn = dimension < 16f ? dimension : 16f * (float) Math.floor(dimension / 16f);
			drawTexture(graphics, sprite, 16, 16, x + (dimension - drawn) / 2f,
					y + (dimension - drawn) / 2f, drawn);
			return;
		}
		if (opaque != null) {
			// Preserve the aspect ratio of the opaque area; tall or wide miniatures
			// are fitted and centered in the square.
			float drawScale = dimension / Math.max(opaque[2], opaque[3]);
			pose.pushMatrix();
			try {
				pose.translate(x + (dimension - opaque[2] * drawScale) / 2f,
						y + (dimension - opaque[3] * drawScale) / 2f);
				pose.scale(drawScale, drawScale);
				graphics.blit(RenderPipelines.GUI_TEXTURED, sprite, 0, 0,
						opaque[0], opaque[1], opaque[2], opaque[3], opaque[2], opaque[3], opaque[4], opaque[5], -1);
			} finally {
				pose.popMatrix();
			}
			return;
		}

		// The last fallback is the first letter of the label, or "?" when the label is null or
		// blank.
		String letter = fallback == null || fallback.isBlank() ? "?" : fallback.substring(0, 1).toUpperCase(Locale.ROOT);
		// The letter grows one step per 24 pixels of slot, never below 1x.
		float scale = Math.max(1f, (float) Math.floor(dimension / 24f));
		float width = CharacterSelectType.width(font, letter, scale, scale);
		CharacterSelectType.draw(graphics, font, letter, x + (dimension - width) / 2f, y + (dimension - 16f * scale) / 2f,
				scale, scale, 0xFFB9C6F2);
	}

	/**
	 * Draws a texture scaled to fit and centered in a square of the given size.
	 */
	public static void drawTexture(GuiGraphicsExtractor graphics, Identifier texture, int width, int height,
			float x, float y, float dimension) {
		Matrix3x2fStack pose = graphics.pose();
		float scale = dimension / Math.max(width, height);
		pose.pushMatrix();
		try {
			pose.translate(x + (dimension - width * scale) / 2f, y + (dimension - height * scale) / 2f);
			pose.scale(scale, scale);
			graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0, 0, width, height, width, height, width, height, -1);
		} finally { pose.popMatrix(); }
	}

	/** Card texture for a gear id, from the wearable catalog or else the sprite catalog. */
	public static Identifier gearCard(String gearId, boolean female) {
		BleachWearableCatalog.Wearable entry = BleachWearableCatalog.get(gearId);
		return entry != null ? entry.cardTexture(female) : GearInventorySpriteCatalog.resolve(gearId, female);
	}

	/**
	 * Pixel gear icons are memoized after the first lookup; the result is null
	 * when no such resource exists.
	 */
	private static final Map<PixelIcon, Optional<Identifier>> PIXEL =
			new HashMap<>();
	public static Identifier pixelGear(String gearId, boolean female, int size) {
		return PIXEL.computeIfAbsent(new PixelIcon(gearId, female, size),
				key -> Optional.ofNullable(findPixelGear(key.gearId(), key.female(), key.size())))
				.orElse(null);
	}

	private static Identifier findPixelGear(String gearId, boolean female, int size) {
		Identifier card = gearCard(gearId, female);
		if (card == null) return null;
		String path = card.getPath();
		// The card file name without ".png" becomes the base key, e.g. ".../zanpakuto.png" at size
		// 16 looks for "gear/zanpakuto_16.png".
		String key = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
		Identifier pixel = Identifier.fromNamespaceAndPath("bleachcraft", PANELS + "gear/" + key + "_" + size + ".png");
		return present(pixel) ? pixel : null;
	}

	/**
	 * Empty-slot silhouettes are resolved once per slot and coverage state.
	 */
	private static final Map<String, Identifier[]> SILHOUETTES = new HashMap<>();
	/** Selects the missing or covered silhouette baked for one equipment slot. */
	public static Identifier slotIcon(String slot, boolean covered) {
		// String.valueOf maps a null slot to the key "null" instead of failing in the map.
		Identifier[] cached = SILHOUETTES.computeIfAbsent(String.valueOf(slot), key -> new Identifier[2]);
		int index = covered ? 1 : 0;
		if (cached[index] == null) {
			cached[index] = Identifier.fromNamespaceAndPath("bleachcraft",
					PANELS + "slot_" + (covered ? "outfit" : slot) + "_" + (covered ? "covered" : "empty") + ".png");
		}
		return cached[index];
	}

	// Resource presence is cached per identifier.
	private static final Map<Identifier, Boolean> PRESENT = new HashMap<>();
	private static boolean present(Identifier id) {
		return PRESENT.computeIfAbsent(id, key -> Minecraft.getInstance().getResourceManager().getResource(key).isPresent());
	}

	// Each sprite's opaque bounds and source size are measured once and then
	// reused by every grid.
	private static final Map<Identifier, int[]> OPAQUE = new HashMap<>();


	/** Measures and memoizes an opaque bounding box. Layout can query the same sprite many times. */
	static int[] opaqueArea(Identifier sprite) {
		return OPAQUE.computeIfAbsent(sprite, id -> {
			Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
			if (resource.isEmpty()) return null;
			try (InputStream input = resource.get().open(); NativeImage image = NativeImage.read(input)) {
				int width = image.getWidth();
				int height = image.getHeight();
				int minX = width;
				int minY = height;
				int maxX = -1;
				int maxY = -1;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// Pixels with alpha below 8 count as transparent, so faint edge noise does
						// not widen the box.
						if (((image.getPixel(x, y) >>> 24) & 0xFF) >= 8) {
							minX = Math.min(minX, x);
							minY = Math.min(minY, y);
							maxX = Math.max(maxX, x);
							maxY = Math.max(maxY, y);
						}
					}
				}
				// A fully transparent image falls back to the whole image as its area.
				return maxX < 0 ? new int[] {0, 0, width, height, width, height} :
						new int[] {minX, minY, maxX - minX + 1, maxY - minY + 1, width, height};
			} catch (Exception exception) {
				BleachcraftMod.LOGGER.warn("Could not measure the sprite {}.", id, exception);
				return null;
			}
		});
	}}
