package net.mcreator.bleachcraft.shadercompat;

/** Decides whether an opaque BleachCraft texture layer renders as cutout instead of translucent. */
public final class SolasOpaqueLayerPolicy {
	private SolasOpaqueLayerPolicy() {}

	/**
	 * Cutout is used only for verified packs without bypass, in the bleachcraft namespace, with
	 * fully opaque alpha (top byte 255), and never for the headscarf texture.
	 */
	public static boolean useCutout(boolean verifiedPack, boolean bypass, String namespace, String path, boolean hairOnly, int color) {
		if (!verifiedPack || bypass || !"bleachcraft".equals(namespace) || color >>> 24 != 255
				|| "gear/hat_rukia_headscarf.png".equals(path))
			return false;
		// When hairOnly is set, only textures under player/hair/ qualify.
		return !hairOnly || path.startsWith("player/hair/");
	}
}
