package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared predicates for Giralda.
 *
 * <p>A Giralda resurreccion is only valid on an Arrancar/Hollow host. This is the single check for
 * "is this host currently Giralda".</p>
 */
public final class GiraldaUtils {

	private GiraldaUtils() {
	}

	/**
	 * {@code true} when the host is a live Giralda: resurreccion active, Arrancar/Hollow race, AND
	 * {@code CurrentResurreccion} normalizing to {@code "giralda"}.
	 */
	public static boolean hasGiralda(BleachcraftModVariables.PlayerVariables v) {
		if (v == null || !v.Resurreccion) return false;
		String race = normalize(v.Race);
		// This is a substring match: any normalized race containing either word passes.
		if (!race.contains("arrancar") && !race.contains("hollow")) return false;
		return isGiralda(v.CurrentResurreccion);
	}

	/** {@link #hasGiralda(BleachcraftModVariables.PlayerVariables)} for a live server player. */
	public static boolean hasGiralda(ServerPlayer player) {
		return player != null && hasGiralda(BleachcraftModVariables.get(player));
	}

	/** {@code true} when {@code raw} names Giralda, in any storage form (case/quote tolerant). */
	public static boolean isGiralda(String raw) {
		return "giralda".equals(normalize(raw));
	}

	/** Lowercase, quote-stripped, separator-unified form used as the comparison key. */
	public static String normalize(String raw) {
		if (raw == null) return "";
		String v = raw.trim().toLowerCase(Locale.ROOT);
		// Only one pair of surrounding quotes is stripped, after trimming, so "\"Giralda\""
		// becomes "giralda". Inner quotes are kept.
		if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
		// Separators are unified here, unlike GiraldaSkills.normalize, so "Giralda" with a hyphen
		// or space still compares by underscores.
		return v.replace('-', '_').replace(' ', '_');
	}
}
