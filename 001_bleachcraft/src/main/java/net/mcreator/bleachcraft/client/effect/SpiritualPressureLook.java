package net.mcreator.bleachcraft.client.effect;

/**
 * Registry of values for the reiatsu look. Each look is a vector of numbers indexed by the
 * constants below, plus a whole-effect strength multiplier.
 */
public enum SpiritualPressureLook {
    /**
     * LIGHT's 0.55 strength scales the whole effect down on top of its own smaller per-key
     * amounts.
     */
    LIGHT("light", 0.55F, new float[]{
            //        [ 0] SOURCE         [ 1] DIRECTIONAL        [ 2] SRC_FALLOFF      [ 3] FAR_FLOOR
            1, 0.7F, 14F, 0.55F,
            //        [ 4] TINT_AMT       [ 5] PULSE_AMT          [ 6] PULSE_SPEED      [ 7] PULSE_WIDTH
            0.084F, 0.5F, 26F, 1.6F,
            //        [ 8] PULSE_PERIOD   [ 9] SWELL_AMT          [10] VIB              [11] VIB_RATE
            2.2F, 0.76F, 0.3F, 40F,
            //        [12] KICK_DECAY     [13] SHUDDER            [14] REGION           [15] GHOST
            8F, 1F, 1F, 1F,
            //        [16] GHOST_MIX      [17] RGB_SNAP           [18] HIT_STOP         [19] TEAR
            0.263F, 0.92F, 0F, 0F,
            //        [20] TEAR_BANDS     [21] SQUASH             [22] SMEAR            [23] VIGNETTE
            0.68F, 0.015F, 3F, 0.4F,
            //        [24] BOW            [25] JOLT               [26] FOV_PRESS        [27] MICRO_SHAKE
            0.5F, 0.3F, 0.01F, 0.05F,
            //        [28] TREMOR         [29] KICK               [30] STUTTER          [31] STUTTER_HOLD
            0.1F, 0.6F, 0.4F, 0.35F,
            //        [32] FOV_KICK       [33] V2_DESAT           [34] V2_CRUSH         [35] V2_DARKEN
            0.02F, 0.25F, 0.06F, 0.03F,
            //        [36] PULSE_DIP      [37] GRAIN              [38] EMIT             [39] AURA_RADIUS
            0.08F, 0.16F, 0.469F, 2.6F,
            //        [40] WISP_ELSEWHERE [41] EMIT_SIL           [42] EMIT_SURF        [43] RISE
            0.55F, 1.4F, 0F, 0.24F,
            //        [44] SWIRL          [45] PUSH               [46] LIFE             [47] STRANDS
            0.4F, 0.2F, 0.6F, 0.9F,
            //        [48] WISP_GLOW      [49] WISP_CORE          [50] INK              [51] HAZE
            0.2F, 0.9F, 1F, 0.7F,
            //        [52] RING_REFRACT   [53] CHROMA             [54] PINCH            [55] DUST
            5F, 2F, 0.02F, 0.15F,
            //        [56] DUST_RADIUS
            8F
    }),
    /**
     * DEFAULT is also the fallback for unknown indices and ids.
     */
    DEFAULT("default", 1.0F, new float[]{
            //        [ 0] SOURCE         [ 1] DIRECTIONAL        [ 2] SRC_FALLOFF      [ 3] FAR_FLOOR
            1, 0.7F, 14F, 0.55F,
            //        [ 4] TINT_AMT       [ 5] PULSE_AMT          [ 6] PULSE_SPEED      [ 7] PULSE_WIDTH
            0.14F, 1F, 26F, 1.6F,
            //        [ 8] PULSE_PERIOD   [ 9] SWELL_AMT          [10] VIB              [11] VIB_RATE
            2.2F, 0.76F, 1F, 40F,
            //        [12] KICK_DECAY     [13] SHUDDER            [14] REGION           [15] GHOST
            8F, 4.5F, 3.5F, 3F,
            //        [16] GHOST_MIX      [17] RGB_SNAP           [18] HIT_STOP         [19] TEAR
            0.21F, 2.3F, 2F, 0F,
            //        [20] TEAR_BANDS     [21] SQUASH             [22] SMEAR            [23] VIGNETTE
            0.68F, 0.05F, 9F, 0.75F,
            //        [24] BOW            [25] JOLT               [26] FOV_PRESS        [27] MICRO_SHAKE
            2F, 1.3F, 0.03F, 0.25F,
            //        [28] TREMOR         [29] KICK               [30] STUTTER          [31] STUTTER_HOLD
            0.2F, 1.6F, 0.6F, 0.35F,
            //        [32] FOV_KICK       [33] V2_DESAT           [34] V2_CRUSH         [35] V2_DARKEN
            0.04F, 0.38F, 0.12F, 0.06F,
            //        [36] PULSE_DIP      [37] GRAIN              [38] EMIT             [39] AURA_RADIUS
            0.18F, 0.16F, 1.14F, 2.6F,
            //        [40] WISP_ELSEWHERE [41] EMIT_SIL           [42] EMIT_SURF        [43] RISE
            0.55F, 1.4F, 0F, 0.24F,
            //        [44] SWIRL          [45] PUSH               [46] LIFE             [47] STRANDS
            0.4F, 0.2F, 0.6F, 0.9F,
            //        [48] WISP_GLOW      [49] WISP_CORE          [50] INK              [51] HAZE
            0.2F, 0.9F, 1F, 0.7F,
            //        [52] RING_REFRACT   [53] CHROMA             [54] PINCH            [55] DUST
            10F, 2F, 0.02F, 0.3F,
            //        [56] DUST_RADIUS
            8F
    }),
    OVERWHELMING("overwhelming", 1.0F, new float[]{
            //        [ 0] SOURCE         [ 1] DIRECTIONAL        [ 2] SRC_FALLOFF      [ 3] FAR_FLOOR
            1, 0.7F, 14F, 0.55F,
            //        [ 4] TINT_AMT       [ 5] PULSE_AMT          [ 6] PULSE_SPEED      [ 7] PULSE_WIDTH
            0.21F, 1.4F, 26F, 1.6F,
            //        [ 8] PULSE_PERIOD   [ 9] SWELL_AMT          [10] VIB              [11] VIB_RATE
            2.2F, 0.76F, 1.5F, 44F,
            //        [12] KICK_DECAY     [13] SHUDDER            [14] REGION           [15] GHOST
            8F, 4.5F, 4F, 3.5F,
            //        [16] GHOST_MIX      [17] RGB_SNAP           [18] HIT_STOP         [19] TEAR
            0.184F, 3.45F, 3F, 0F,
            //        [20] TEAR_BANDS     [21] SQUASH             [22] SMEAR            [23] VIGNETTE
            0.68F, 0.075F, 12F, 0.88F,
            //        [24] BOW            [25] JOLT               [26] FOV_PRESS        [27] MICRO_SHAKE
            2.6F, 1.8F, 0.05F, 0.3F,
            //        [28] TREMOR         [29] KICK               [30] STUTTER          [31] STUTTER_HOLD
            0.3F, 2.4F, 0.75F, 0.35F,
            //        [32] FOV_KICK       [33] V2_DESAT           [34] V2_CRUSH         [35] V2_DARKEN
            0.06F, 0.55F, 0.2F, 0.1F,
            //        [36] PULSE_DIP      [37] GRAIN              [38] EMIT             [39] AURA_RADIUS
            0.25F, 0.16F, 1.006F, 2.6F,
            //        [40] WISP_ELSEWHERE [41] EMIT_SIL           [42] EMIT_SURF        [43] RISE
            0.55F, 1.4F, 0F, 0.24F,
            //        [44] SWIRL          [45] PUSH               [46] LIFE             [47] STRANDS
            0.4F, 0.2F, 0.6F, 0.9F,
            //        [48] WISP_GLOW      [49] WISP_CORE          [50] INK              [51] HAZE
            0.2F, 0.9F, 1F, 1.167F,
            //        [52] RING_REFRACT   [53] CHROMA             [54] PINCH            [55] DUST
            16F, 3F, 0.035F, 0.45F,
            //        [56] DUST_RADIUS
            8F
    }),
    /**
     * CAPTAIN is the only look with a different KICK_DECAY, FAR_FLOOR and DUST_RADIUS, and it has
     * the longest STUTTER_HOLD, 0.5 s.
     */
    CAPTAIN("captain", 1.0F, new float[]{
            //        [ 0] SOURCE         [ 1] DIRECTIONAL        [ 2] SRC_FALLOFF      [ 3] FAR_FLOOR
            1, 0.7F, 14F, 0.65F,
            //        [ 4] TINT_AMT       [ 5] PULSE_AMT          [ 6] PULSE_SPEED      [ 7] PULSE_WIDTH
            0.21F, 2F, 34F, 2.2F,
            //        [ 8] PULSE_PERIOD   [ 9] SWELL_AMT          [10] VIB              [11] VIB_RATE
            2.2F, 0.76F, 2.2F, 50F,
            //        [12] KICK_DECAY     [13] SHUDDER            [14] REGION           [15] GHOST
            6F, 6.5F, 5F, 2.5F,
            //        [16] GHOST_MIX      [17] RGB_SNAP           [18] HIT_STOP         [19] TEAR
            0.131F, 3.45F, 4F, 0F,
            //        [20] TEAR_BANDS     [21] SQUASH             [22] SMEAR            [23] VIGNETTE
            0.68F, 0.1F, 12F, 0.95F,
            //        [24] BOW            [25] JOLT               [26] FOV_PRESS        [27] MICRO_SHAKE
            3.6F, 2.4F, 0.09F, 0.5F,
            //        [28] TREMOR         [29] KICK               [30] STUTTER          [31] STUTTER_HOLD
            0.4F, 3.8F, 0.85F, 0.5F,
            //        [32] FOV_KICK       [33] V2_DESAT           [34] V2_CRUSH         [35] V2_DARKEN
            0.09F, 0.42F, 0.04F, 0.08F,
            //        [36] PULSE_DIP      [37] GRAIN              [38] EMIT             [39] AURA_RADIUS
            0.15F, 0.12F, 1.207F, 3F,
            //        [40] WISP_ELSEWHERE [41] EMIT_SIL           [42] EMIT_SURF        [43] RISE
            0.55F, 1.4F, 0F, 0.24F,
            //        [44] SWIRL          [45] PUSH               [46] LIFE             [47] STRANDS
            0.4F, 0.2F, 0.6F, 0.9F,
            //        [48] WISP_GLOW      [49] WISP_CORE          [50] INK              [51] HAZE
            0.2F, 0.9F, 1F, 0.292F,
            //        [52] RING_REFRACT   [53] CHROMA             [54] PINCH            [55] DUST
            14F, 3F, 0.05F, 0.15F,
            //        [56] DUST_RADIUS
            10F
    });

    // -- value table (see the index comments in each values array) ---------------------------------
    public static final int SOURCE = 0;
    public static final int DIRECTIONAL = 1;
    public static final int SRC_FALLOFF = 2;
    public static final int FAR_FLOOR = 3;
    public static final int TINT_AMT = 4;
    public static final int PULSE_AMT = 5;
    public static final int PULSE_SPEED = 6;
    public static final int PULSE_WIDTH = 7;
    public static final int PULSE_PERIOD = 8;
    public static final int SWELL_AMT = 9;
    public static final int VIB = 10;
    public static final int VIB_RATE = 11;
    public static final int KICK_DECAY = 12;
    public static final int SHUDDER = 13;
    public static final int REGION = 14;
    public static final int GHOST = 15;
    public static final int GHOST_MIX = 16;
    public static final int RGB_SNAP = 17;
    public static final int HIT_STOP = 18;
    public static final int TEAR = 19;
    public static final int TEAR_BANDS = 20;
    public static final int SQUASH = 21;
    public static final int SMEAR = 22;
    public static final int VIGNETTE = 23;
    public static final int BOW = 24;
    public static final int JOLT = 25;
    public static final int FOV_PRESS = 26;
    public static final int MICRO_SHAKE = 27;
    public static final int TREMOR = 28;
    public static final int KICK = 29;
    public static final int STUTTER = 30;
    public static final int STUTTER_HOLD = 31;
    public static final int FOV_KICK = 32;
    public static final int V2_DESAT = 33;
    public static final int V2_CRUSH = 34;
    public static final int V2_DARKEN = 35;
    public static final int PULSE_DIP = 36;
    public static final int GRAIN = 37;
    public static final int EMIT = 38;
    public static final int AURA_RADIUS = 39;
    public static final int WISP_ELSEWHERE = 40;
    public static final int EMIT_SIL = 41;
    public static final int EMIT_SURF = 42;
    public static final int RISE = 43;
    public static final int SWIRL = 44;
    public static final int PUSH = 45;
    public static final int LIFE = 46;
    public static final int STRANDS = 47;
    public static final int WISP_GLOW = 48;
    public static final int WISP_CORE = 49;
    public static final int INK = 50;
    public static final int HAZE = 51;
    public static final int RING_REFRACT = 52;
    public static final int CHROMA = 53;
    public static final int PINCH = 54;
    public static final int DUST = 55;
    public static final int DUST_RADIUS = 56;

    public final String id;
    /** Whole-effect amount multiplier. */
    public final float strength;
    /**
     * Every look must hold at least 57 values, or get() throws for the higher keys.
     */
    private final float[] values;

    SpiritualPressureLook(String id, float strength, float[] values) {
        this.id = id;
        this.strength = strength;
        this.values = values;
    }

    public float get(int key) {
        // An out-of-range key throws ArrayIndexOutOfBoundsException; there is no default.
        return values[key];
    }

    /**
     * Index follows declaration order, so reordering the constants changes which look a given
     * index selects; out-of-range input falls back to DEFAULT.
     */
    public static SpiritualPressureLook byIndex(int index) {
        SpiritualPressureLook[] all = values();
        return index >= 0 && index < all.length ? all[index] : DEFAULT;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null-free unmatched id falls back to
     * DEFAULT, and a null id throws.
     */
    public static SpiritualPressureLook byId(String id) {
        for (SpiritualPressureLook look : values()) if (look.id.equals(id)) return look;
        return DEFAULT;
    }
}
