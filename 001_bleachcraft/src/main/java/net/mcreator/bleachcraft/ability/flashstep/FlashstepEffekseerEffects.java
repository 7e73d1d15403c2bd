/*
 * String ids for the Effekseer effects of the Flashstep family. defaultFor maps a
 * FlashstepEffekseerVfx style to one of these ids, and sanitize normalizes an id supplied by a
 * caller before use. All ids share one namespace and the flashstep_lab folder.
 */
package net.mcreator.bleachcraft.ability.flashstep;

/**
 * Effekseer effect ids for the Flashstep/Hirenkyaku/Sonido family.
 * Ids are resource locations, not filesystem paths.
 */
public final class FlashstepEffekseerEffects {
    /**
     * sanitize returns this for a null id.
     */
    public static final String NONE = "";

    public static final String MOTION_BANDS =
            "aaa_particles_world:agent/flashstep_lab/motion_bands/effect";

    /**
     * The numbered candidates differ only in their folder name. defaultFor selects candidate 06
     * for Hirenkyaku and candidate 09 for Sonido, and MOTION_BANDS serves every other style.
     */
    public static final String MOTION_BANDS_CANDIDATE_01_RAZOR_FERROFLUID =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_01_razor_ferrofluid/effect";
    public static final String MOTION_BANDS_CANDIDATE_02_GLITCH_CUT =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_02_glitch_cut/effect";
    public static final String MOTION_BANDS_CANDIDATE_03_SERRATED_INK_BLADE =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_03_serrated_ink_blade/effect";
    public static final String MOTION_BANDS_CANDIDATE_04_STATIC_NOISE_BARS =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_04_static_noise_bars/effect";
    public static final String MOTION_BANDS_CANDIDATE_05_ALIEN_CALLIGRAPHY =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_05_alien_calligraphy/effect";
    public static final String MOTION_BANDS_CANDIDATE_06_LONG_SHORT_RHYTHM =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_06_long_short_rhythm/effect";
    public static final String MOTION_BANDS_CANDIDATE_07_TALL_COLUMN_CUTS =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_07_tall_column_cuts/effect";
    public static final String MOTION_BANDS_CANDIDATE_08_BROKEN_RAZOR_STACK =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_08_broken_razor_stack/effect";
    public static final String MOTION_BANDS_CANDIDATE_09_ELEGANT_FERRO_STREAKS =
            "aaa_particles_world:agent/flashstep_lab/motion_bands_candidate_09_elegant_ferro_streaks/effect";

    private FlashstepEffekseerEffects() {}

    /**
     * Identity comparisons against the two named styles; any other style, null included, gets
     * MOTION_BANDS.
     */
    public static String defaultFor(FlashstepEffekseerVfx.Style style) {
        if (style == FlashstepEffekseerVfx.Style.HIRENKYAKU) {
            return MOTION_BANDS_CANDIDATE_06_LONG_SHORT_RHYTHM;
        }
        if (style == FlashstepEffekseerVfx.Style.SONIDO) {
            return MOTION_BANDS_CANDIDATE_09_ELEGANT_FERRO_STREAKS;
        }
        return MOTION_BANDS;
    }

    /**
     * Null becomes NONE; otherwise only outer whitespace is trimmed, so an id made only of spaces
     * comes back empty. No lookup confirms that the id names a real effect.
     */
    public static String sanitize(String effectId) {
        return effectId == null ? NONE : effectId.trim();
    }
}
