/*
 * Decides, from a snapshot of player conditions, whether a character change may start and which
 * message explains a refusal. The environmental checks run in a fixed order (dead, spectator,
 * sleeping, open container), so only the first matching reason is reported.
 */
package net.mcreator.bleachcraft.characterflow;

record CharacterFlowEligibility(boolean alive, boolean spectator, boolean sleeping,
		boolean anotherContainer, boolean inCombat, boolean activeMode) {
	enum Reason {
		NONE(""),
		DEAD("RESPAWN BEFORE CHANGING CHARACTERS."),
		SPECTATOR("LEAVE SPECTATOR MODE BEFORE CHANGING CHARACTERS."),
		SLEEPING("WAKE UP BEFORE CHANGING CHARACTERS."),
		CONTAINER("CLOSE THE OPEN CONTAINER BEFORE CHANGING CHARACTERS."),
		COMBAT("CHARACTERS CANNOT BE CHANGED DURING COMBAT."),
		ACTIVE_MODE("END YOUR ACTIVE TRANSFORMATION BEFORE CHANGING CHARACTERS.");

		private final String message;

		Reason(String message) {
			this.message = message;
		}

		String message() {
			return message;
		}
	}

	Reason blockingReason() {
		return blockingReason(false);
	}

	/**
	 * Combat blocks only when loginSelection is false, e.g. a living player in combat gets COMBAT
	 * normally but NONE at login.
	 */
	Reason blockingReason(boolean loginSelection) {
		Reason unavailable = environmentalReason();
		if (unavailable != Reason.NONE)
			return unavailable;
		// Combat does not block the selection made at login; an active
		// transformation always blocks.
		if (inCombat && !loginSelection)
			return Reason.COMBAT;
		return activeMode ? Reason.ACTIVE_MODE : Reason.NONE;
	}

	/**
	 * Needs the wait to be done (20 of 20 ticks passes, 19 doesn't) and no environmental reason;
	 * combat and active mode are not checked here.
	 */
	boolean canBeginLogin(int waitedTicks, int readyTicks) {
		return waitedTicks >= readyTicks && environmentalReason() == Reason.NONE;
	}

	private Reason environmentalReason() {
		if (!alive)
			return Reason.DEAD;
		if (spectator)
			return Reason.SPECTATOR;
		if (sleeping)
			return Reason.SLEEPING;
		return anotherContainer ? Reason.CONTAINER : Reason.NONE;
	}
}
