package net.mcreator.bleachcraft.world.bonfire;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * How the Reishi Bonfire looks: which bones are solid, which are lit, which are the halo,
 * and the light it casts.
 */
public final class ReishiBonfireLook {
	/** Animation clip name. */
	public static final String CLIP = "reishi_bonfire_burn";
	/** Length of the clip, in seconds. */
	public static final double CLIP_SECONDS = 4.8;

	/** Which layer a bone belongs to. */
	public enum Layer {
		SOLID,
		LIT,
		HALO
	}

	/**
	 * Walk up through {@code bone}'s ancestors and return the first layer any of them names,
	 * or {@code null} if none does.
	 */
	public static Layer layerOf(String bone, UnaryOperator<String> parentOf) {
		// Stops when parentOf returns null, which marks the root bone.
		for (String n = bone; n != null; n = parentOf.apply(n)) {
			// A bone matching several lists takes the first match in the order halo, lit, solid,
			// and the nearest ancestor wins over farther ones.
			for (String p : HALO_PREFIXES) if (n.startsWith(p)) return Layer.HALO;
			for (String p : LIT_PREFIXES) if (n.startsWith(p)) return Layer.LIT;
			for (String p : SOLID_PREFIXES) if (n.startsWith(p)) return Layer.SOLID;
		}
		return null;
	}

	/** Whether a lit bone is a flame tongue (flame, lick_), the part that blooms; embers and coals do not. */
	public static boolean bloomTongue(String bone) {
		return bone != null && (bone.startsWith("flame") || bone.startsWith("lick_"));
	}

	/** Flickering light intensity, driven by time rather than randomness. */
	public static float lightIntensity(double seconds) {
		// Two sines at unrelated rates give an irregular flicker; the product stays within plus or
		// minus 1, so intensity is 2.0 times 0.92 to 1.08.
		return (float) (LIGHT_INTENSITY
				* (1.0 + LIGHT_FLICKER * Math.sin(seconds * 4.1) * Math.sin(seconds * 1.7 + 1.0)));
	}

	public static final float LIT_GLOW = 1.0F;

	public static final int LIGHT_RGB = 0x4FE0FF;

	public static final float LIGHT_INTENSITY = 2.0F;
	/** The radius it lights, in blocks. */
	public static final float LIGHT_RADIUS = 6.3F;

	/** Relative flicker amplitude. */
	public static final float LIGHT_FLICKER = 0.08F;

	public static final double LIGHT_HEIGHT = 0.75;

	/** Block light level emitted by the bonfire block. */
	public static final int BLOCK_LIGHT = 11;

	/** Sword entry pose. */
	public static final float SWORD_ENTRY_X = -0.4F;
	public static final float SWORD_ENTRY_Y = 5.2F;
	public static final float SWORD_ENTRY_Z = 0.3F;
	public static final float SWORD_TURN = 30.0F;

	/** Static lean. */
	public static final float SWORD_LEAN_Z = 11.0F;
	public static final float SWORD_LEAN_X = -7.0F;
	public static final float SWORD_SCALE = 1.0F;
	/** Raise above entry, in pixels. */
	public static final float SWORD_RAISE_PX = 27.5F;

	public static final List<String> HALO_PREFIXES = List.of("halo_");

	public static final List<String> SOLID_PREFIXES = List.of("ash", "mound", "log_", "bone_", "skull");

	public static final List<String> LIT_PREFIXES = List.of("flame", "lick_", "ember_", "coal_");

	private ReishiBonfireLook() {}
}
