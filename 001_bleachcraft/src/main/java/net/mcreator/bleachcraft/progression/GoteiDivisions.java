package net.mcreator.bleachcraft.progression;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.LieutenantBadge;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gotei 13 division table: division identity, captain-cloak mapping and
 * division naming.
 */
public final class GoteiDivisions {
	public static final int COUNT = 13;
	/** Level at which a divisionless Shinigami may choose a division. */
	public static final int CHOOSE_LEVEL = 5;
	/** Captain cloak item per division (1..13; index 0 unused). */
	private static final String[] CAPTAIN_CLOAKS = { "", "fifth_div_captain", "fifth_div_captain",
			"fifth_div_captain", "fifth_div_captain", "fifth_div_captain", "sixth_div_captain",
			"fifth_div_captain", "fifth_div_captain", "fifth_div_captain", "fifth_div_captain",
			"eleventh_div_captain", "fifth_div_captain", "fifth_div_captain" };
	/** Every distinct captain cloak item id. */
	public static final String[] ALL_CAPTAIN_CLOAKS = { "fifth_div_captain", "sixth_div_captain",
			"eleventh_div_captain" };

	private GoteiDivisions() {
	}

	public static boolean valid(int division) {
		return LieutenantBadge.validSquad(division);
	}

	/** Captain cloak item id for the division, or "" if the division is invalid. */
	public static String captainCloak(int division) {
		// An invalid division never reaches the array lookup.
		return valid(division) ? CAPTAIN_CLOAKS[division] : "";
	}

	public static boolean hasOwnCloak(int division) {
		// Lists the divisions whose CAPTAIN_CLOAKS entry is not the shared fifth_div_captain item.
		return division == 5 || division == 6 || division == 11;
	}

	/** "3rd","12th","13th" — the number with its English ordinal suffix. */
	public static String ordinal(int division) {
		String suffix;
		// The 11-13 teens take "th" despite ending in 1-3: 12 gives "12th", 13 gives "13th", but 3
		// gives "3rd" and 21 gives "21st".
		int mod100 = division % 100;
		if (mod100 >= 11 && mod100 <= 13) {
			suffix = "th";
		} else {
			suffix = switch (division % 10) {
				case 1 -> "st";
				case 2 -> "nd";
				case 3 -> "rd";
				default -> "th";
			};
		}
		return division + suffix;
	}

	public static String name(int division) {
		return ordinal(division) + " Division";
	}

	/** Pure unlock rule: a divisionless Shinigami at CHOOSE_LEVEL or above. */
	public static boolean mayChoose(boolean shinigami, int level, int current) {
		return shinigami && level >= CHOOSE_LEVEL && !valid(current);
	}

	public static boolean mayChoose(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = player == null ? null : BleachcraftModVariables.get(player);
		// The level is floored, so 4.9 counts as 4 and stays below CHOOSE_LEVEL.
		return v != null && mayChoose(ShinigamiProgressionService.isShinigami(v), (int) Math.floor(v.Level), v.Squad);
	}

	/** A Shinigami's one-time division choice. */
	public static boolean join(ServerPlayer player, int division) {
		BleachcraftModVariables.PlayerVariables v = player == null ? null : BleachcraftModVariables.get(player);
		if (v == null || !valid(division) || !mayChoose(ShinigamiProgressionService.isShinigami(v),
				(int) Math.floor(v.Level), v.Squad)) {
			return false;
		}
		// Only a player holding no valid division reaches this point, so the choice cannot be
		// changed later through join.
		v.Squad = division;
		v.syncPlayerVariables(player);
		// Runs after the sync so reconcile sees the new squad.
		RaceProgression.reconcile(player);
		return true;
	}

	/** Division identity check: accepts a division number such as "5", and the
	 *  "none/any" sentinels. */
	public static boolean matches(String is, int division) {
		String s = (is == null ? "" : is.trim().toLowerCase(Locale.ROOT));
		return switch (s) {
			// "none" matches only an invalid division, "any" only a valid one; anything else must
			// parse as a valid number equal to division, so "0" or "abc" never matches.
			case "none" -> !valid(division);
			case "any" -> valid(division);
			default -> {
				try {
					int requested = Integer.parseInt(s);
					yield valid(requested) && requested == division;
				} catch (NumberFormatException notANumber) {
					yield false;
				}
			}
		};
	}
}
