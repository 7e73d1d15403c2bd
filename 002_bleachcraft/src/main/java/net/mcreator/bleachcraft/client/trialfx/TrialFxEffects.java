package net.mcreator.bleachcraft.client.trialfx;

import com.mojang.logging.LogUtils;

import net.mcreator.bleachcraft.network.TrialFxPayload;

import org.slf4j.Logger;

/**
 * Selects the ported implementation for a trial effect; aliased effects use
 * their "_pfx" variant.
 */
final class TrialFxEffects {
	static final Logger LOGGER = LogUtils.getLogger();

	private TrialFxEffects() {
	}

	private static String ported(String effect) {
		// Aliased names gain the suffix, so "x" becomes "x_pfx"; length and frame both route
		// through here and so agree.
		return TrialFxPayload.ALIASES.contains(effect)
				? effect + "_pfx" : effect;
	}

	/** Seconds the effect runs. */
	static float length(String effect) {
		return net.mcreator.bleachcraft.client.trialfx.TrialFxPorted.length(ported(effect));
	}

	/** Renders one frame of the effect at {@code t} seconds. */
	static void frame(String effect, TrialFxKit k, float t) {
		net.mcreator.bleachcraft.client.trialfx.TrialFxPorted.frame(ported(effect), k, t);
	}

}
