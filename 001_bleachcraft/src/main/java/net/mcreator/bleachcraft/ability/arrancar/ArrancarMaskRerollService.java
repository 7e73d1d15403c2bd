package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;

import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Rerolls the mask of an Arrancar and reports the outcome.
 *
 * <p>The result carries ids and message separately so the caller can decide
 * where the feedback goes.</p>
 */
public final class ArrancarMaskRerollService {
	/**
	 * Static helpers only.
	 */
	private ArrancarMaskRerollService() {}

	/**
	 * Rerolls a player's Arrancar mask.
	 *
	 * <p>Refusals are returned as failed results rather than thrown.</p>
	 */
	public static Result reroll(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return Result.fail("Invalid player.");
		}

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return Result.fail("Unable to read player variables.");
		}

		if (!isHollowish(vars.Race)) {
			return Result.fail("Only Hollows/Arrancar can use this.");
		}

		// Fractional stages are floored, so a stage of 0.9 still counts as not yet an Arrancar.
		int stage = (int) Math.floor(vars.ArrancarStage);
		if (stage <= 0) {
			return Result.fail("Become an Arrancar first.");
		}

		// The stored id is normalized first so the reroll starts from a valid catalog id.
		int oldId = ArrancarMaskCatalog.normalizeMaskId(vars.ArrancarMask);
		int newId = ArrancarMaskCatalog.rerollMaskId(oldId);

		vars.ArrancarMask = newId;
		// Sync after writing so the client sees the new mask.
		vars.syncPlayerVariables(player);

		return Result.ok(oldId, newId, "Arrancar mask rerolled (ID " + newId + ").");
	}

	private static boolean isHollowish(String raceValue) {
		String race = raceValue == null ? "" : raceValue.trim().toLowerCase(Locale.ROOT);
		// Substring match, so any race containing "hollow" or "arrancar" passes.
		return race.contains("hollow") || race.contains("arrancar");
	}

	public record Result(boolean ok, int oldId, int newId, String message) {
		public static Result ok(int oldId, int newId, String message) {
			return new Result(true, oldId, newId, message);
		}

		public static Result fail(String message) {
			// Failed results carry zero ids, which callers must not read as real masks.
			return new Result(false, 0, 0, message);
		}
	}
}
