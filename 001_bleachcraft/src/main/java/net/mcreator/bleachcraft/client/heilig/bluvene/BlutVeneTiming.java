package net.mcreator.bleachcraft.client.heilig.bluvene;

/** The vein grow -> hold -> fade timing curve. */
public final class BlutVeneTiming {
    private BlutVeneTiming() {
    }

    public static float grow(float strength) {
        // Example: strength 0.5 gives grow 0.27 and hold 0.41, so life is 0.27+0.41+1.5=2.18.
        return 0.16f + 0.22f * clamp01(strength);
    }

    public static float hold(float strength) {
        return 0.22f + 0.38f * clamp01(strength);
    }

    /** Fade duration. Fixed, not strength-scaled. */
    public static float fade() {
        return 1.5f;
    }

    /** Total lifetime (grow + hold + fade). */
    public static float life(float strength) {
        return grow(strength) + hold(strength) + fade();
    }

    public static float reach(float strength, float spread) {
        // Example: strength 1 with spread 2 gives (3.5+13)*2=33.
        return (3.5f + 13f * clamp01(strength)) * spread;
    }

    public static boolean alive(float age, float strength) {
        // Both ends are inclusive and match the range that phase() treats as not DONE.
        return age >= 0f && age <= life(strength);
    }

    /** Lifecycle phase of a vein; DONE means before start or after the end of its life. */
    public enum Phase {GROW, HOLD, FADE, DONE}

    /** Classifies {@code age} for a vein of {@code strength} into one of the four phases. */
    public static Phase phase(float age, float strength) {
        if (age < 0f || age > life(strength)) {
            return Phase.DONE;
        }
        if (age < grow(strength)) {
            return Phase.GROW;
        }
        if (age < grow(strength) + hold(strength)) {
            return Phase.HOLD;
        }
        return Phase.FADE;
    }

    /** Reveal radius at {@code age}: a cubic ease-out to full reach while growing, full reach while
     * holding, then shrinking with a 0.9 power toward zero over the fade. */
    public static float revealRadius(float age, float strength, float spread) {
        float r = reach(strength, spread);
        // The grow time is at least 0.16 for any strength, so this division never divides by zero.
        float g = Math.clamp(age / grow(strength), 0f, 1f);
        float fp = Math.clamp((age - grow(strength) - hold(strength)) / fade(), 0f, 1f);
        // At the end of hold fp is 0 and g is 1, so both branches give full reach and the radius
        // stays continuous.
        if (fp > 0f) {
            return r * (float) Math.pow(1f - fp, 0.9f);
        }
        return r * (1f - (float) Math.pow(1f - g, 3));
    }

    private static float clamp01(float strength) {
        // NaN or infinite strength counts as 0, so all durations stay finite and positive.
        return Float.isFinite(strength) ? Math.clamp(strength, 0f, 1f) : 0f;
    }
}
