/*
 * Holds the particle effect ids and the glow colour used for Senbonzakura visuals, plus a helper
 * that tidies an id before it is sent.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

public final class SenbonzakuraEffekseerEffects {
	/**
	 * Colour multipliers attached to every cue: red and blue above 1 brighten those channels,
	 * green below 1 dims it, and alpha stays fully opaque.
	 */
	public static final float LEAF_GLOW_RED = 1.16F;
	public static final float LEAF_GLOW_GREEN = 0.88F;
	public static final float LEAF_GLOW_BLUE = 1.05F;
	public static final float LEAF_GLOW_ALPHA = 1.0F;

	/**
	 * Empty id; sanitize leaves it empty, and the emitter treats that as nothing to send.
	 */
	public static final String NONE = "";
	/**
	 * Each id takes the namespace:path form, and all of them sit under the same effect folder and
	 * end in /effect.
	 */
	public static final String CUSTOM_BLADE_RUSH =
			"aaa_particles_world:agent/senbonzakura_lab/custom_blade_rush/effect";
	public static final String CUSTOM_SCATTER_BLOOM =
			"aaa_particles_world:agent/senbonzakura_lab/custom_scatter_bloom/effect";
	public static final String BLOOM_LANCE_BEAM =
			"aaa_particles_world:agent/senbonzakura_lab/bloom_lance_beam/effect";
	public static final String BLOOM_LANCE_BEAM_SECONDARY =
			"aaa_particles_world:agent/senbonzakura_lab/bloom_lance_beam_secondary/effect";
	public static final String BLOOM_LANCE_IMPACT =
			"aaa_particles_world:agent/senbonzakura_lab/bloom_lance_impact/effect";
	public static final String PETAL_BURST =
			"aaa_particles_world:agent/senbonzakura_lab/petal_burst/effect";
	public static final String PETAL_STREAM =
			"aaa_particles_world:agent/senbonzakura_lab/petal_stream/effect";
	public static final String PETAL_BOMB =
			"aaa_particles_world:agent/senbonzakura_lab/petal_bomb/effect";
	public static final String WAVE_PETAL_PROJECTILE =
			"aaa_particles_world:agent/senbonzakura_lab/wave_petal_projectile/effect";
	public static final String WAVE_PETAL_IMPACT =
			"aaa_particles_world:agent/senbonzakura_lab/wave_petal_impact/effect";
	public static final String WAVE_PETAL_TORNADO =
			"aaa_particles_world:agent/senbonzakura_lab/wave_petal_tornado/effect";
	public static final String WAVE_PETAL_SLASH =
			"aaa_particles_world:agent/senbonzakura_lab/wave_petal_slash/effect";
	public static final String HOLY_PETAL_SANDSTORM =
			"aaa_particles_world:agent/senbonzakura_lab/holy_petal_sandstorm/effect";
	public static final String HOLY_PETAL_SANDSTORM_SINGLE =
			"aaa_particles_world:agent/senbonzakura_lab/holy_petal_sandstorm_single/effect";
	public static final String SONIC_PETAL_BOOM =
			"aaa_particles_world:agent/senbonzakura_lab/sonic_petal_boom/effect";

	private SenbonzakuraEffekseerEffects() {}

	/**
	 * Null becomes an empty string and surrounding whitespace is trimmed. Case and inner
	 * characters are kept, so ids must otherwise match exactly.
	 */
	public static String sanitize(String effectId) {
		return effectId == null ? "" : effectId.trim();
	}
}
