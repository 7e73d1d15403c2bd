/*
 * Draws inventory icons and resolves the gear and slot textures they use. draw picks one of three
 * paths in order: an item stack scaled by whole numbers, a sprite cropped to its opaque pixels, or
 * the first letter of the label. Resource lookups and image measurements are kept in static maps
 * shared by all callers. These maps are plain HashMaps, so they are meant for the single render
 * thread.
 */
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

/** Renders inventory art while preserving vanilla items and scripted item textures. */
public final class BleachItemIcons {

	private static final String PANELS = "textures/gui/inventory/panels/";
	/**
	 * Opaque bounds per sprite, in the array layout that opaqueArea returns.
	 */
	private static final Map<Identifier, int[]> OPAQUE = new HashMap<>();
	/**
	 * Whether a resource exists, cached so the resource manager is queried once per id.
	 */
	private static final Map<Identifier, Boolean> PRESENT = new HashMap<>();
	/**
	 * Wrapped in Optional so that a texture found missing is cached too; computeIfAbsent does not
	 * store a null result.
	 */
	private static final Map<PixelIcon, java.util.Optional<Identifier>> PIXEL = new HashMap<>();

	private record PixelIcon(String gearId, boolean female, int size) {
	}

	/**
	 * Per slot name: index 0 holds the empty silhouette, index 1 the covered one.
	 */
	private static final Map<String, Identifier[]> SILHOUETTES = new HashMap<>();

	public static final int GEAR_SMALL = 16;
	public static final int GEAR_LARGE = 20;
	public static final int SLOT_SIZE = 18;

	private BleachItemIcons() {
	}

	/**
	 * One icon-size pipeline shared by gear, vanilla, and scripted items. Stack items are
	 * always uniformly integer-scaled from their native 16px renderer; sprites are trimmed to
	 * their opaque area and centered in the requested square without deformation. Without
	 * either, the first letter of the name is drawn.
	 */
	public static void draw(GuiGraphicsExtractor graphics, Font font, ItemStack stack, Identifier sprite,
							String label, float x, float y, float size) {
		// Every branch pushes the pose and pops it in finally, so a failed render still leaves the
		// matrix stack balanced.
		org.joml.Matrix3x2fStack pose = graphics.pose();
		if (stack != null && !stack.isEmpty()) {
			// Only whole-number scales are used, so item pixels stay sharp. Size 20 gives scale 1
			// and is drawn at 16 with a 2px margin. Size 40 gives scale 2, drawn at 32 with a 4px
			// margin. Sizes below 16 still draw at scale 1 and spill past the square.
			int scale = Math.max(1, (int) Math.floor(size / 16.0F));
			float drawn = 16.0F * scale;
			pose.pushMatrix();
			try {
				pose.translate(x + (size - drawn) / 2.0F, y + (size - drawn) / 2.0F);
				pose.scale(scale, scale);
				graphics.item(stack, 0, 0);
			} finally {
				pose.popMatrix();
			}
			return;
		}
		// opaqueArea returns null for a missing or unreadable sprite, which falls through to the
		// letter.
		int[] area = sprite == null ? null : opaqueArea(sprite);
		if (area != null) {
			// The longer opaque side fills the square. An opaque area of 10x20 in a 20px square
			// gives k = 1 and is centered with 5px on each side horizontally.
			float k = size / Math.max(area[2], area[3]);
			pose.pushMatrix();
			try {
				pose.translate(x + (size - area[2] * k) / 2.0F, y + (size - area[3] * k) / 2.0F);
				pose.scale(k, k);
				// Only the opaque rectangle is sampled; the last pair tells blit the full texture
				// size, so UVs map correctly.
				graphics.blit(RenderPipelines.GUI_TEXTURED, sprite, 0, 0, area[0], area[1], area[2], area[3],
						area[2], area[3], area[4], area[5], 0xFFFFFFFF);
			} finally {
				pose.popMatrix();
			}
			return;
		}
		// A null or blank label draws "?".
		String initial = label == null || label.isBlank() ? "?" : label.substring(0, 1).toUpperCase(Locale.ROOT);
		// The letter is scaled by whole texels per 24px of size: 20 gives 1, 48 gives 2. It is
		// centered vertically as 16 texels tall.
		float texel = Math.max(1, (float) Math.floor(size / 24.0F));
		float w = CharacterSelectType.width(font, initial, texel, texel);
		CharacterSelectType.draw(graphics, font, initial, x + (size - w) / 2.0F, y + (size - 16.0F * texel) / 2.0F,
				texel, texel, 0xFFB9C6F2);
	}

	/**
	 * Draws a source rectangle centered in this slot's square, scaled uniformly so its longer
	 * side fills the square.
	 */
	public static void drawTexture(GuiGraphicsExtractor graphics, Identifier texture, int sourceWidth, int sourceHeight,
							float x, float y, float size) {
		org.joml.Matrix3x2fStack pose = graphics.pose();
		// An 18x18 source in a 36px square gives k = 2; a 36x18 source gives k = 1 and leaves 9px
		// above and below.
		float k = size / Math.max(sourceWidth, sourceHeight);
		pose.pushMatrix();
		try {
			pose.translate(x + (size - sourceWidth * k) / 2.0F, y + (size - sourceHeight * k) / 2.0F);
			pose.scale(k, k);
			graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0.0F, 0.0F,
					sourceWidth, sourceHeight, sourceWidth, sourceHeight, sourceWidth, sourceHeight, 0xFFFFFFFF);
		} finally {
			pose.popMatrix();
		}
	}

	public static Identifier gearCard(String gearId, boolean female) {
		BleachWearableCatalog.Wearable wearable = BleachWearableCatalog.get(gearId);
		// A card from the wearable catalog takes precedence; otherwise the gear sprite catalog is
		// asked, which may also return null.
		return wearable != null ? wearable.cardTexture(female) : GearInventorySpriteCatalog.resolve(gearId, female);
	}

	/** Size-specific pixel icon for a gear card, or null when no such texture exists; results are cached. */
	public static Identifier pixelGear(String gearId, boolean female, int size) {
		return PIXEL.computeIfAbsent(new PixelIcon(gearId, female, size),
						key -> java.util.Optional.ofNullable(findPixelGear(key.gearId(), key.female(), key.size())))
				.orElse(null);
	}

	private static Identifier findPixelGear(String gearId, boolean female, int size) {
		Identifier card = gearCard(gearId, female);
		if (card == null) return null;
		String path = card.getPath();
		// Builds a size-suffixed name from the card's file name: a card ending in
		// floral_shirt_blue.png with size 16 looks for panels/gear/floral_shirt_blue_16.png.
		String file = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
		Identifier icon = Identifier.fromNamespaceAndPath("bleachcraft",
				PANELS + "gear/" + file + "_" + size + ".png");
		return present(icon) ? icon : null;
	}

	/** Cached empty or outfit-covered silhouette texture for an equipment slot. */
	public static Identifier slotIcon(String slot, boolean covered) {
		// A null slot is keyed as the string "null".
		Identifier[] pair = SILHOUETTES.computeIfAbsent(String.valueOf(slot),
				ignored -> new Identifier[2]);
		int index = covered ? 1 : 0;
		if (pair[index] == null) {
			// The covered path is the same for every slot, slot_outfit_covered.png, while the
			// empty path names the slot, as in slot_head_empty.png.
			pair[index] = Identifier.fromNamespaceAndPath("bleachcraft",
					PANELS + "slot_" + (covered ? "outfit" : slot)
							+ "_" + (covered ? "covered" : "empty") + ".png");
		}
		return pair[index];
	}

	private static boolean present(Identifier id) {
		return PRESENT.computeIfAbsent(id, key -> Minecraft.getInstance().getResourceManager()
				.getResource(key).isPresent()).booleanValue();
	}

	/** Returned as x, y, width, height, sourceWidth, sourceHeight. */
	static int[] opaqueArea(Identifier sprite) {
		return OPAQUE.computeIfAbsent(sprite, id -> {
			// A missing resource returns null, which computeIfAbsent does not store, so it is
			// looked up again on the next call.
			Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
			if (resource.isEmpty()) return null;
			try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
				int width = image.getWidth();
				int height = image.getHeight();
				int x0 = width;
				int y0 = height;
				int x1 = -1;
				int y1 = -1;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// The top byte of each pixel is read as alpha, and pixels with alpha below
						// 8 count as transparent.
						if ((image.getPixel(x, y) >>> 24 & 255) < 8) continue;
						x0 = Math.min(x0, x);
						y0 = Math.min(y0, y);
						x1 = Math.max(x1, x);
						y1 = Math.max(y1, y);
					}
				}
				// A fully transparent image is treated as wholly opaque. Otherwise, opaque pixels
				// from (3,2) to (12,13) in a 16x16 image give {3, 2, 10, 12, 16, 16}.
				return x1 < 0 ? new int[]{0, 0, width, height, width, height}
						: new int[]{x0, y0, x1 - x0 + 1, y1 - y0 + 1, width, height};
			} catch (Exception exception) {
				// Read or decode failures are logged and yield null, so the caller falls back to
				// drawing a letter.
				BleachcraftMod.LOGGER.warn("Could not measure the sprite {}.", id, exception);
				return null;
			}
		});
	}

}
