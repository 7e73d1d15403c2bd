package net.mcreator.bleachcraft.client.portal;

/**
 * Hold/release state for dangai portal traversal.
 */
final class DangaiPortalHold {
    /**
     * 40 ticks of continuous holding completes a use.
     */
    static final int REQUIRED_TICKS = 40;

    private int portalId = -1;
    private int ticks;
    private boolean completed;

    /**
     * Returns true exactly once when the player completes the hold on this client tick.
     */
    boolean tick(int nearbyPortalId, boolean eDown) {
        // Releasing E or a negative id wipes progress; holds never resume part way.
        if (nearbyPortalId < 0 || !eDown) {
            reset();
            return false;
        }
        // Moving to a different portal restarts the count from zero for that portal.
        if (nearbyPortalId != portalId) {
            reset();
            portalId = nearbyPortalId;
        }
        // Capped at REQUIRED_TICKS so progress() never exceeds 1.0 while E stays held after
        // completion.
        ticks = Math.min(REQUIRED_TICKS, ticks + 1);
        if (ticks == REQUIRED_TICKS && !completed) {
            completed = true;
            return true;
        }
        return false;
    }

    float progress() {
        return ticks / (float) REQUIRED_TICKS;
    }

    void reset() {
        portalId = -1;
        ticks = 0;
        completed = false;
    }
}
