package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A texture the client writes pixel by pixel and re-uploads whole, registered
 * with the texture manager and released on {@link #close()}.
 */
final class MenuLiveTexture implements AutoCloseable {
	private final String name;
	private @Nullable Identifier id;
	private @Nullable DynamicTexture texture;
	private @Nullable NativeImage image;

	MenuLiveTexture(String name) {
		this.name = name;
	}

	/** The pixel surface, (re)allocated to {@code width} x {@code height}; {@code null} if it could not be made. */
	@Nullable NativeImage ensure(int width, int height) {
		// Reused only at the same size; any other size frees the old texture and makes a new one.
		if (image != null && image.getWidth() == width && image.getHeight() == height) {
			return image;
		}
		close();
		try {
			image = new NativeImage(width, height, true);
			// Every size change registers again under the same id, since the old one was released.
			id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/menu/" + name);
			texture = new DynamicTexture(() -> "BleachCraft " + name, image);
			Minecraft.getInstance().getTextureManager().register(id, texture);
			return image;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not create the {} texture.", name, exception);
			// Clears a partial setup so tex() returns null rather than a half-built texture.
			close();
			return null;
		}
	}

	void upload() {
		if (texture != null) {
			texture.upload();
		}
	}

	MenuTextures.@Nullable Tex tex() {
		// A fresh Tex each call, with the image's current size.
		return id == null || image == null ? null : new MenuTextures.Tex(id, image.getWidth(), image.getHeight());
	}

	@Override
	public void close() {
		// Safe to call repeatedly; only a registered id is released.
		if (id != null) {
			Minecraft.getInstance().getTextureManager().release(id);
		}
		id = null;
		texture = null;
		image = null;
	}
}
