/*
 * Reads and updates the Visionary ability state kept in the player's mod variables. It covers the
 * race and Schrift gate, the Limitless flag and an Imagination meter capped at IMAGINATION_MAX.
 * addImagination fills the meter and consumeEnhancedIfReady spends all of it at once. Each method
 * that changes a value pushes it to the client with syncPlayerVariables.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.minecraft.server.level.ServerPlayer;

public final class VisionaryUtils {
	public static final double IMAGINATION_MAX = 25.0d;

	private VisionaryUtils() {
	}

	public static PlayerVariables vars(ServerPlayer player) {
		// A null player gives null vars, and every caller below treats null vars as having no
		// ability.
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	/**
	 * Visionary is only available to a Quincy whose current Schrift is V.
	 */
	public static boolean hasVisionary(ServerPlayer player) {
		return hasVisionary(vars(player));
	}

	public static boolean hasVisionary(PlayerVariables vars) {
		if (vars == null) {
			return false;
		}
		// The race match ignores surrounding spaces and case, so " Quincy " passes.
		if (vars.Race == null || !vars.Race.trim().equalsIgnoreCase("quincy")) {
			return false;
		}
		if (!vars.Schrift) {
			return false;
		}
		// A null CurrentSchrift becomes empty and fails, while " v " is normalized to "V" and
		// passes.
		String schrift = vars.CurrentSchrift == null ? "" : vars.CurrentSchrift.trim().toUpperCase(Locale.ROOT);
		return "V".equals(schrift);
	}

	public static boolean isLimitlessActive(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		if (vars == null) {
			return false;
		}
		// Limitless cannot stay on outside of Vollstandig.
		if (vars.VisionaryLimitlessActive && !vars.Vollstandig) {
			// Clearing the flag here, as a side effect of a read, makes the stored state match the
			// false that is returned, and the sync tells the client.
			vars.VisionaryLimitlessActive = false;
			vars.syncPlayerVariables(player);
			return false;
		}
		return vars.VisionaryLimitlessActive;
	}

	public static double getImagination(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		// Clamping on read means a stored 30 reports as 25 and a stored negative value reports as
		// 0.
		return vars == null ? 0.0d : clamp(vars.VisionaryImagination, 0.0d, IMAGINATION_MAX);
	}

	public static void addImagination(ServerPlayer player, double amount) {
		if (player == null || amount <= 0.0d) {
			return;
		}
		PlayerVariables vars = vars(player);
		if (vars == null || !hasVisionary(vars)) {
			return;
		}
		// Example: at 20 with an amount of 8, the sum 28 is clamped to 25, which makes
		// isEnhancedReady true.
		vars.VisionaryImagination = clamp(vars.VisionaryImagination + amount, 0.0d, IMAGINATION_MAX);
		vars.syncPlayerVariables(player);
	}

	public static boolean isEnhancedReady(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		// This compares the raw stored value, with no clamp and no hasVisionary check.
		return vars != null && vars.VisionaryImagination >= IMAGINATION_MAX;
	}

	public static boolean consumeEnhancedIfReady(ServerPlayer player) {
		PlayerVariables vars = vars(player);
		if (vars == null || vars.VisionaryImagination < IMAGINATION_MAX) {
			return false;
		}
		// Spending resets the meter to 0 rather than subtracting the cap.
		vars.VisionaryImagination = 0.0d;
		vars.syncPlayerVariables(player);
		return true;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
