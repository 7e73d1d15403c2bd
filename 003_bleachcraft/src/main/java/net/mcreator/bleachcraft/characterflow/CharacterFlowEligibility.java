/*
 * Turns a snapshot of player flags into a single Reason that blocks a character change, or NONE.
 * The checks run in a fixed order: dead, spectator, sleeping and open container come first, and
 * are named environmental reasons in the code. Combat and story events follow, then active mode.
 * During login selection combat and story events are ignored, but active mode still blocks.
 * canBeginLogin needs the wait to be over and only the environmental checks to pass.
 */
package net.mcreator.bleachcraft.characterflow;

/** Decides whether a player may change characters right now. */
record CharacterFlowEligibility(
        boolean alive,
        boolean spectator,
        boolean sleeping,
        boolean anotherContainer,
        boolean inCombat,
        boolean activeMode,
        boolean storyEvent) {
    /**
     * The six-argument form sets storyEvent to false.
     */
    CharacterFlowEligibility(boolean alive, boolean spectator, boolean sleeping,
            boolean anotherContainer, boolean inCombat, boolean activeMode) {
        this(alive, spectator, sleeping, anotherContainer, inCombat, activeMode, false);
    }

    Reason blockingReason() {
        return blockingReason(false);
    }

    Reason blockingReason(boolean loginSelection) {
        Reason environmental = environmentalReason();
        if (environmental != Reason.NONE) return environmental;
        // Combat and story events are waived while choosing a character at login.
        if (inCombat && !loginSelection) return Reason.COMBAT;
        if (storyEvent && !loginSelection) return Reason.STORY_EVENT;
        // Active mode is checked last and blocks even during login selection.
        return activeMode ? Reason.ACTIVE_MODE : Reason.NONE;
    }

    boolean canBeginLogin(int waitedTicks, int readyTicks) {
        // Active mode, combat and story events do not stop a login from starting; only the wait
        // and the environmental checks do.
        return waitedTicks >= readyTicks && environmentalReason() == Reason.NONE;
    }

    private Reason environmentalReason() {
        if (!alive) return Reason.DEAD;
        if (spectator) return Reason.SPECTATOR;
        if (sleeping) return Reason.SLEEPING;
        return anotherContainer ? Reason.CONTAINER : Reason.NONE;
    }

    enum Reason {
        /**
         * NONE has an empty message, so callers can test the Reason rather than the text.
         */
        NONE(""),
        DEAD("RESPAWN BEFORE CHANGING CHARACTERS."),
        SPECTATOR("LEAVE SPECTATOR MODE BEFORE CHANGING CHARACTERS."),
        SLEEPING("WAKE UP BEFORE CHANGING CHARACTERS."),
        CONTAINER("CLOSE THE OPEN CONTAINER BEFORE CHANGING CHARACTERS."),
        COMBAT("CHARACTERS CANNOT BE CHANGED DURING COMBAT."),
        STORY_EVENT("FINISH THE STORY EVENT BEFORE CHANGING CHARACTERS."),
        ACTIVE_MODE("END YOUR ACTIVE TRANSFORMATION BEFORE CHANGING CHARACTERS.");

        private final String message;

        Reason(String message) {
            this.message = message;
        }

        String message() {
            return message;
        }
    }
}
