/*
 * Fixed catalogue of Arrancar adaptations. Each one is tied either to a single hollow body variant
 * (BEAST, ADJUCHAS and VASTO kinds) or to a LEANING with no variant. Each carries three per-tier
 * values, optional per-tier seconds, an immutable map from string keys to integers, and two score
 * thresholds. tierFor turns a score into tier 1 to 3, which value and second then use as an index.
 * byId and forBody look an entry up by its id or by its body variant.
 */
package net.mcreator.bleachcraft.progression.adaptation;

import java.util.Map;

import net.mcreator.bleachcraft.data.HollowFormTypes;

import org.jspecify.annotations.Nullable;

public enum ArrancarAdaptation {

    VENOM_BARB("venom_barb", Kind.BEAST, "beast_scorpion", values(10.0, 15.0, 20.0), null,
            Map.of("p2_reach", 1, "p2_control", 1, "p2_area", 1,
                    "p4_special_a", 1, "p4_special_b", 2)),
    BLOOD_DRAW("blood_draw", Kind.BEAST, "beast_mosquito", values(5.0, 7.5, 10.0), null,
            Map.of("p2_reach", 1, "p2_control", 1, "p2_area", 1,
                    "p3_reflex", 1, "p4_special_b", 1, "p4_special_a", 2)),
    PRISM_GAZE("prism_gaze", Kind.BEAST, "beast_cyclops", values(12.0, 18.0, 24.0), null,
            Map.of("p1_reflex", 1, "p2_reach", 1, "p2_control", 1, "p2_area", 1,
                    "p3_reflex", 1, "p4_special_b", 2)),
    CRUSHING_WEIGHT("crushing_weight", Kind.BEAST, "beast_mindless", values(40.0, 60.0, 80.0), null,
            Map.of("p1_predator", 1, "p2_motion", 1, "p2_control", 1, "p2_area", 1,
                    "p3_predator", 1, "p4_special_a", 1, "p4_special_b", 2)),

    MARKED_IMPACT("marked_impact", Kind.ADJUCHAS, "adjuchas_default", values(30.0, 45.0, 60.0), null, Map.of("p4_pressure_break", 2)),
    NEEDLE_MAW("needle_maw", Kind.ADJUCHAS, "adjuchas_fishbone", values(12.0, 18.0, 24.0), null, Map.of("p3_devouring_dash", 2, "p4_apex_maw", 2)),
    DOMINION_CHORUS("dominion_chorus", Kind.ADJUCHAS, "adjuchas_horned", values(3.0, 4.5, 6.0), null, Map.of("p4_dominion_call", 2)),
    BINDING_TENDRILS("binding_tendrils", Kind.ADJUCHAS, "adjuchas_tentacles", values(15.0, 30.0, 45.0), null, Map.of("p4_apex_territory", 2)),
    PREDATORS_POUNCE("predators_pounce", Kind.ADJUCHAS, "adjuchas_panther", values(25.0, 35.0, 45.0), null, Map.of("p4_marked_prey", 2)),

    TIDE_SHELL("tide_shell", Kind.VASTO, "vasto_water", values(15.0, 20.0, 25.0), null, Map.of("p4_sovereign_guard", 2)),
    PALE_PRECISION("pale_precision", Kind.VASTO, "vasto_white", values(8.0, 12.0, 16.0), null, Map.of("p4_eclipse_burst", 2)),

    /**
     * LEANING entries have an empty variant and their own thresholds. The other kinds use the
     * six-argument constructor, which falls back to BODY_TIER_TWO and BODY_TIER_THREE.
     */
    DENSE_HIERRO("dense_hierro", Kind.LEANING, "", values(4.0, 6.0, 8.0), null, Map.of(), 25.0, 45.0),
    DEEP_RESERVOIR("deep_reservoir", Kind.LEANING, "", values(20.0, 30.0, 40.0), values(10.0, 15.0, 20.0), Map.of(), 45.0, 75.0),
    PREDATOR_INSTINCT("predator_instinct", Kind.LEANING, "", values(6.0, 9.0, 12.0), null, Map.of(), 30.0, 55.0),
    CERO_COMPRESSION("cero_compression", Kind.LEANING, "", values(8.0, 12.0, 16.0), null, Map.of(), 25.0, 45.0),
    SONIDO_INSTINCT("sonido_instinct", Kind.LEANING, "", values(15.0, 22.0, 30.0), values(4.0, 6.0, 8.0), Map.of(), 15.0, 25.0),
    HUNT_RHYTHM("hunt_rhythm", Kind.LEANING, "", values(6.0, 9.0, 12.0), null, Map.of(), 18.0, 30.0);

    public static final double BODY_TIER_TWO = 2.0;
    public static final double BODY_TIER_THREE = 4.0;

    /**
     * Cached because values() returns a fresh copy of the array on every call, and both lookups
     * scan it.
     */
    private static final ArrancarAdaptation[] ALL = values();

    public enum Kind {
        BEAST("beast"), ADJUCHAS("adjuchas"), VASTO("vasto"), LEANING("leaning");
        public final String id;
        Kind(String id) { this.id = id; }
    }

    public final String id;
    public final Kind kind;
    public final String variant;
    private final double[] values;
    /**
     * Null for adaptations without a second per-tier figure; second then returns 0.0 and hasSecond
     * returns false.
     */
    private final double @Nullable [] seconds;
    public final Map<String, Integer> keys;
    public final double tierTwo;
    public final double tierThree;

    ArrancarAdaptation(String id, Kind kind, String variant, double[] values,
                       double @Nullable [] seconds, Map<String, Integer> keys) {
        this(id, kind, variant, values, seconds, keys, BODY_TIER_TWO, BODY_TIER_THREE);
    }

    ArrancarAdaptation(String id, Kind kind, String variant, double[] values,
                       double @Nullable [] seconds, Map<String, Integer> keys,
                       double tierTwo, double tierThree) {
        this.id = id;
        this.kind = kind;
        this.variant = variant;
        this.values = values;
        this.seconds = seconds;
        this.keys = keys;
        this.tierTwo = tierTwo;
        this.tierThree = tierThree;
    }

    private static double[] values(double one, double two, double three) {
        return new double[] {one, two, three};
    }

    /**
     * The tier is clamped to 1..3 before it is used as an index, so tier 0 reads the first value
     * and tier 7 the third. For example, DENSE_HIERRO.value(2) is 6.0.
     */
    public double value(int tier) {
        return values[Math.max(1, Math.min(3, tier)) - 1];
    }

    public double second(int tier) {
        return seconds == null ? 0.0D : seconds[Math.max(1, Math.min(3, tier)) - 1];
    }

    public boolean hasSecond() {
        return seconds != null;
    }

    /**
     * The 1e-6 tolerance lets a score that falls just short of a threshold through floating-point
     * error still reach that tier. For DENSE_HIERRO (25, 45), a score of 45 gives 3, 30 gives 2
     * and 24.9 gives 1. For body kinds (2, 4), a score of 4.0 gives 3 and 1.5 gives 1.
     */
    public int tierFor(double score) {
        return score >= tierThree - 1.0E-6D ? 3 : score >= tierTwo - 1.0E-6D ? 2 : 1;
    }

    /**
     * Linear scan with an exact, case-sensitive match; a null or unknown id gives null.
     */
    public static @Nullable ArrancarAdaptation byId(@Nullable String id) {
        if (id == null) return null;
        for (ArrancarAdaptation adaptation : ALL) {
            if (adaptation.id.equals(id)) return adaptation;
        }
        return null;
    }

    /**
     * The variant is normalized first. LEANING entries are skipped, so their empty variants never
     * match. Among the other entries each variant appears once, so at most one can match.
     */
    public static @Nullable ArrancarAdaptation forBody(@Nullable String variant) {
        String normalized = HollowFormTypes.normalize(variant);
        if (normalized.isEmpty()) return null;
        for (ArrancarAdaptation adaptation : ALL) {
            if (adaptation.kind != Kind.LEANING && adaptation.variant.equals(normalized)) {
                return adaptation;
            }
        }
        return null;
    }
}
