/*
 * Keeps one shared dynamic texture for the display atlas in static state. The first upload creates
 * the image, wraps it in a DynamicTexture and registers it under ID. Every upload copies the whole
 * atlas into the image and pushes it to the texture. release drops the registration and clears
 * both references, so the next upload builds everything afresh.
 */
package net.mcreator.bleachcraft.client.mount.display;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The glass display's painted atlas as a texture: registered on the first upload under
 * {@link #ID}, re-uploaded whole after every repaint, and released on logout and resource reload.
 */
final class SubmarineGlassDisplayTexture {
	/**
	 * Fixed identifier under which the texture is registered and later released.
	 */
	static final Identifier ID = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/submarine_glass_display");
	/** The painter's atlas size. */
	static final int WIDTH = 512;
	/**
	 * The atlas passed to upload must hold at least WIDTH * HEIGHT ints.
	 */
	static final int HEIGHT = 256;

	/**
	 * The texture and its image are created and cleared together, so either both are null or both
	 * are set.
	 */
	private static DynamicTexture texture;
	private static NativeImage image;

	private SubmarineGlassDisplayTexture() {
	}

	/** Copies the ARGB atlas (row-major, WIDTH x HEIGHT) into the texture and uploads it. */
	static void upload(int[] atlas) {
		// Creation is lazy, so nothing is registered until the first repaint is uploaded.
		if (image == null) {
			try {
				image = new NativeImage(WIDTH, HEIGHT, true);
				texture = new DynamicTexture(() -> "BleachCraft submarine glass display", image);
				Minecraft.getInstance().getTextureManager().register(ID, texture);
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.warn("Could not create the submarine glass display texture.", exception);
				release();
				return;
			}
		}
		// Every pixel is copied on each upload, reading the atlas row-major at y * WIDTH + x.
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				image.setPixel(x, y, atlas[y * WIDTH + x]);
		texture.upload();
	}

	/** Frees the texture; the next upload registers it again. Safe to call repeatedly. */
	static void release() {
		// The texture manager is told to release the texture only if this class registered one.
		if (texture != null)
			Minecraft.getInstance().getTextureManager().release(ID);
		texture = null;
		image = null;
	}
}
