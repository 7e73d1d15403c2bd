package net.mcreator.bleachcraft.client.hollowform;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * A texture's white silhouette, for the solid preview icons: every pixel turned
 * white, its alpha kept.
 */
final class HollowFormMask {
	/**
	 * Failures are cached too (mapped to the texture itself), so a texture that cannot be read is
	 * not tried again.
	 */
	private static final Map<Identifier, Identifier> MASKS = new HashMap<>();

	private HollowFormMask() {
	}

	/** The white copy of the texture — registered once, cached. Falls back to
	 * the texture itself when it cannot be read. */
	static Identifier of(Identifier texture) {
		Identifier known = MASKS.get(texture);
		if (known != null)
			return known;
		net.minecraft.resources.Identifier mask = Identifier.fromNamespaceAndPath("bleachcraft",
				"dynamic/hollow_mask/" + texture.getNamespace() + "_" + texture.getPath().replace('/', '_'));
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		try (InputStream in = mc.getResourceManager().open(texture)) {
			com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					// The alpha stays as the silhouette; the colour becomes white.
					int a = (image.getPixel(x, y) >> 24) & 0xFF;
					// Example: 0x80123456 becomes 0x80FFFFFF, keeping the alpha and whitening the
					// colour.
					image.setPixel(x, y, (a << 24) | 0xFFFFFF);
				}
			}
			// The image is not closed here; the registered texture holds it.
			mc.getTextureManager()
					.register(mask, new DynamicTexture(() -> "BleachCraft hollow mask " + texture, image));
		} catch (Exception exception) {
			net.mcreator.bleachcraft.BleachcraftMod.LOGGER.warn(
					"Could not make the white mask of {}; its rim is drawn from the texture.", texture, exception);
			// Fall back to the plain texture.
			mask = texture;
		}
		MASKS.put(texture, mask);
		return mask;
	}
}
