/*
 * Lists the quest objective kinds and resolves the name a quest file gives into one of them, or
 * null.
 */
package net.mcreator.bleachcraft.story.quest;

/** The kinds of quest objective; a quest file names one by its lower-case name ("talk_to"). */
public enum ObjectiveType {
	KILL,
	CAST,
	STRIKE,
	SURVIVE,
	RETRIEVE,
	TALK_TO,
	EXPLORE,
	TURN_IN,
	KONSO,
	INTERACT,
	REST,
	CAPTURE_POINT,
	EVOLUTION;

	/** The type a quest file names, or null when it names none. */
	public static ObjectiveType byName(String name) {
		if (name == null)
			return null;
		for (ObjectiveType type : values()) {
			// The name is trimmed and compared without regard to case, so " Talk_To " resolves to
			// TALK_TO.
			if (type.name().equalsIgnoreCase(name.trim()))
				return type;
		}
		// An unknown name returns null instead of throwing as valueOf would.
		return null;
	}
}
