package net.mcreator.bleachcraft.client.weaponeditor;

/**
 * Client-side Weapon Editor request slot.
 *
 * <p>Only token-consuming requests occupy the pending slot; other requests just receive a serial.</p>
 */
public final class WeaponEditorRequestGate {
    /**
     * Returned by begin() when a token request is already pending; never a real serial since
     * serials start at 1.
     */
    public static final long REJECTED = -1L;

    private long sequence;
    private long pendingId;
    private long pendingSince;

    /**
     * Reserves the client-side serial and, only for a token request, the pending slot.
     */
    public long begin(boolean tokenConsuming, long now) {
        // Only one token-consuming request may be in flight; non-token requests are never
        // rejected.
        if (tokenConsuming && pendingId != 0L) return REJECTED;
        long id = ++sequence;
        if (tokenConsuming) {
            pendingId = id;
            pendingSince = now;
        }
        return id;
    }

    /**
     * Accepts the one response whose serial exactly matches the current pending request.
     */
    public boolean accept(long id) {
        // Zero marks an empty slot, so no response is accepted while nothing is pending; stale
        // serials are ignored.
        if (pendingId == 0L || id != pendingId) return false;
        clear();
        return true;
    }

    public boolean isPending() {
        return pendingId != 0L;
    }

    public long pendingId() {
        return pendingId;
    }

    public boolean hasTimedOut(long now, long timeoutMillis) {
        // Timeouts below 1 ms are raised to 1, so a zero or negative timeout still requires time
        // to pass.
        return pendingId != 0L && now - pendingSince >= Math.max(1L, timeoutMillis);
    }

    public void clear() {
        pendingId = 0L;
        pendingSince = 0L;
    }
}
