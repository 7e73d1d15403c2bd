/*
 * Names the mist effect id and gives a null-tolerant way to normalise effect ids.
 */
package net.mcreator.bleachcraft.ability.sakanade;

public final class SakanadeEffekseerEffects {
	public static final String NONE = "";

	public static final String SWEET_SCENT_MIST = "aaa_particles_world:agent/sakanade_lab/sweet_scent_mist/effect";

	private SakanadeEffekseerEffects() {
	}

	public static String sanitize(String effectId) {
		// null becomes NONE, and anything else has surrounding whitespace trimmed.
		return effectId == null ? NONE : effectId.trim();
	}
}
