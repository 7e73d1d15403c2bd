package net.mcreator.bleachcraft.ability.hollow;

/**
 * Effekseer effect ids for Hollow/Demi-Hollow combat visuals.
 */
public final class HollowEffekseerEffects {
	/**
	 * Returned by sanitize for a null id; the caller skips empty ids.
	 */
	public static final String NONE = "";

	/**
	 * Vasto Lorde mouth blast.
	 */
	public static final String VASTOLORDE_ROAR =
			"aaa_particles_world:agent/hollow_lab/vastolorde_roar/effect";

	private HollowEffekseerEffects() {}

	/**
	 * Trims whitespace so that ids compare exactly.
	 */
	public static String sanitize(String effectId) {
		return effectId == null ? NONE : effectId.trim();
	}
}
