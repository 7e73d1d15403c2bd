package net.mcreator.bleachcraft.client.weaponeditor;

final class WeaponEditorControlPolicy {
    private WeaponEditorControlPolicy() {
    }

    /**
     * Returns the message that should be authoritative for buttons governed by a lock/availability pair.
     * A non-blank lock reason takes precedence over the unavailability reason.
     */
    static String lockOrUnavailable(String lockReason, boolean available, String unavailableReason) {
        if (lockReason != null && !lockReason.isBlank()) return lockReason;
        // A null unavailable reason becomes "", so callers always get a non-null string.
        return available ? "" : unavailableReason == null ? "" : unavailableReason;
    }
}
