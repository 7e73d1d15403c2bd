/*
 * Fixed CombatImpactPayload styles for the smoke and blast effects of Wolke, Sprengerwolke and
 * Letzt Stil, most of them paired with a sample count; everything here is a constant and holds no
 * other state.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import net.mcreator.bleachcraft.network.CombatImpactPayload;

/**
 * Impact styles for the smoke and blast effects of Ginto's spells.
 */
public final class GintoSmoke {
    private GintoSmoke() {}

    /* -------------------------------------------------------------------------------- */
    /* Wolke                                                                             */
    /* -------------------------------------------------------------------------------- */

    public static final int WOLKE_TINT = 0xEEF2F6;
    /**
     * The three Wolke styles pass WOLKE_TINT in the slot where the Sprengerwolke and Letzt Stil
     * styles pass -1, so they share one tint value.
     */
    public static final CombatImpactPayload.Style WOLKE_BLAST = new CombatImpactPayload.Style(
            2f, 3, 1.5f, 1.2f, 1.7f, 1.25f, 1.8f, 1.6f, WOLKE_TINT, .8f, .6f, .6f, 40);
    /**
     * Sample count for the Wolke blast, held beside its style as a whole number in a double.
     */
    public static final double WOLKE_BLAST_SAMPLES = 6;
    /**
     * The trail and stab styles share the tint, the .85 value and the trailing zeros, and differ
     * in their leading size values and counts.
     */
    public static final CombatImpactPayload.Style WOLKE_TRAIL = new CombatImpactPayload.Style(
            .4f, 1, .12f, .25f, .9f, 1.1f, .6f, 1.3f, WOLKE_TINT, .85f, 0, 0, 24);
    public static final CombatImpactPayload.Style WOLKE_STAB = new CombatImpactPayload.Style(
            .3f, 2, .2f, .5f, .8f, 1.1f, .8f, .4f, WOLKE_TINT, .85f, 0, 0, 24);

    /* ------------------------------------------------------------------------------- */
    /* Sprengerwolke                                                                     */
    /* ------------------------------------------------------------------------------- */

    public static final CombatImpactPayload.Style SPRENGER_BLAST = new CombatImpactPayload.Style(
            1.6f, 3, 1.25f, 1.0f, 1.4f, 1.1f, 1.3f, .8f, -1, 0, 1, 0, 40);
    /**
     * The Sprengerwolke blast takes one sample fewer than the Wolke blast.
     */
    public static final double SPRENGER_BLAST_SAMPLES = 5;

    /* -------------------------------------------------------------------------------- */
    /* Letzt Stil                                                                        */
    /* -------------------------------------------------------------------------------- */

    public static final CombatImpactPayload.Style LETZT_STIL_IMPACT = new CombatImpactPayload.Style(
            7.5f, 3, 2.5f, 1.6f, 1.5f, 1.0f, 1f, .5f, -1, 0, 1, 1, 40);
    /**
     * The Letzt Stil impact has the largest first size value and sample count of all the styles
     * here.
     */
    public static final double LETZT_STIL_IMPACT_SAMPLES = 9;
    public static final CombatImpactPayload.Style LETZT_STIL_TRENCH = new CombatImpactPayload.Style(
            .6f, 1, .25f, .55f, .9f, 1f, 1.25f, .3f, -1, 0, .0625f, 0, 36);
    /**
     * The trench uses a far smaller style and sample count than the Letzt Stil impact it belongs
     * with.
     */
    public static final double LETZT_STIL_TRENCH_SAMPLES = 2;
}
