package net.mcreator.bleachcraft.combat;

/** Effekseer effect ids used by combat. Empty means no effect. */
public final class CombatEffekseerEffects {
    public static final String NONE = "";

    public static final String PARRY_SPARKS = "bleachcraft:orange_parry_sparks";

    private CombatEffekseerEffects() {
    }

    public static String sanitize(String effectId) {
        // A blank id trims to empty, which callers treat as no effect.
        return effectId == null ? NONE : effectId.trim();
    }
}
