package net.mcreator.bleachcraft.progression;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.story.core.StoryStatePayload;

/**
 * Client-side rule for revealing a Zanpakutō's name: the name is shown once
 * the Shikai battle has been won (story flag) or Shikai is already held.
 * Only the displayed name is gated here.
 *
 * {@link #visible} / {@link #label} are the pure rule; {@link #visibleClient}
 * reads the replicated story-state flag from the client's own view.
 */
public final class ShikaiVisibility {

	/** Same flag as {@link ShinigamiProgressionService#SHIKAI_NAMED_FLAG}, read
	 *  client-side from the replicated story state. */
	public static final String BATTLE_WON_FLAG = ShinigamiProgressionService.SHIKAI_NAMED_FLAG;

	public static final String UNKNOWN = "Unknown";

	private ShikaiVisibility() {}

	/** Either the Shikai battle was won or Shikai is already held. */
	public static boolean visible(boolean battleWon, boolean shikaiHeld) {
		return battleWon || shikaiHeld;
	}

	/**
	 * A hidden name always reads UNKNOWN; realName is returned as given, so a null name stays null
	 * when visible.
	 */
	public static String label(boolean visible, String realName) {
		return visible ? realName : UNKNOWN;
	}

	/**
	 * Null vars hide the name even when the battle flag is set in the client's story view.
	 */
	public static boolean visibleClient(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) return false;
		// This reads the replicated story state, so it is only as current as the last sync to this
		// client.
		boolean battleWon = StoryStatePayload.clientView().flag(BATTLE_WON_FLAG);
		return visible(battleWon, vars.Shikai);
	}

	/** Visibility from the synced player variables alone (no story-state view). */
	public static boolean visibleFromVariables(BleachcraftModVariables.PlayerVariables vars) {
		// This ignores the battle flag, so a won battle without Shikai held still reads as hidden.
		if (vars == null) return false;
		return visible(false, vars.Shikai);
	}
}
