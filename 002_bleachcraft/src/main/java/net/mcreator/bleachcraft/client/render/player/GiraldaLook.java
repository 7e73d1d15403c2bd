package net.mcreator.bleachcraft.client.render.player;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Reads the sealed release clock of the Dordoni outfit and turns it into
 * draw and sling amounts for the renderer. Nothing here is cached; every
 * call reads the current cast or animation state.
 */
public final class GiraldaLook {
    /** Resource path of the outfit model. */
    public static final String OUTFIT = "res_dordoni";

    /** Draw amount reached once the draw window has passed. */
    public static final double DRAWN_SHARE = 1.0 / 3.0;

    /** Release-clock time (seconds) where the draw starts easing in. */
    public static final double DRAW_FROM = 0.30;

    /** Release-clock time (seconds) where the draw is complete. */
    public static final double DRAW_TO = 0.5;

    /** Release-clock time (seconds) by which the sling is complete. */
    public static final double SLING_TO = 0.30;

    /** Clock value meaning the release phase is unknown; reads as fully drawn and slung. */
    public static final double UNKNOWN_CLOCK = Double.POSITIVE_INFINITY;

    /** Release swap time used when the clip reports no finite swap. */
    static final double FALLBACK_SWAP = 1.15;

    private GiraldaLook() {}

    /**
     * Whether the model resource is the outfit, male or female variant.
     * A null model is never the outfit.
     */
    public static boolean isOutfit(Identifier model) {
        if (model == null)
            return false;
        String path = model.getPath();
        return path.equals(OUTFIT) || path.equals(OUTFIT + "_female");
    }

    /**
     * Seconds into the release clip, taken from a recorded cast or else from
     * the active Visionary animation (scaled by its speed when that is a
     * finite positive rate), or {@link Double#NaN} when neither is playing
     * the release or the time lies outside {@code [0, swap)}.
     */
    public static double sealedRelease(int entityId, double tick) {
        GiraldaMoves.Move release = GiraldaMoves.Move.RELEASE;
        GiraldaMoves.Clip facts = GiraldaMoves.clip(release.clip);
        // The fallback is used when the clip is unknown or its swap time is not finite.
        double swap = facts != null && Double.isFinite(facts.swap()) ? facts.swap() : FALLBACK_SWAP;
        double t = Double.NaN;
        GiraldaClientCasts.Cast cast = GiraldaClientCasts.get(entityId);
        // A recorded cast takes precedence over the animation state. Ticks become seconds at 20
        // per second, so tick 130.5 from start 120 gives 0.525.
        if (cast != null && cast.move() == release.ordinal()) {
            t = (tick - cast.startTick()) / 20.0;
        } else {
            // The lookup takes whole ticks, but the fractional tick is still used for t.
            VisionaryAnimationClient.Entry clip = VisionaryAnimationClient.getActiveState(entityId, (long) Math.floor(tick));
            if (clip != null && release.clip.equals(clip.animationName)) {
                // A NaN, infinite, zero or negative speed falls back to 1.0. At speed 1.5, 10
                // elapsed ticks give 0.75 seconds.
                double speed = Double.isFinite(clip.animationSpeed) && clip.animationSpeed > 0.0F ? (double) clip.animationSpeed : 1.0;
                t = (tick - clip.startGameTime) * speed / 20.0;
            }
        }
        // A NaN t fails both comparisons and stays NaN. A time at or past swap also yields NaN.
        return t >= 0.0 && t < swap ? t : Double.NaN;
    }

    /** Draw amount for a release clock: full share when unknown, zero when NaN. */
    public static double drawnAt(double stem) {
        // This must be tested before the finite check. Infinity is not finite, so unknown would
        // otherwise fall through to 0.
        if (stem == Double.POSITIVE_INFINITY)
            return DRAWN_SHARE;
        if (!Double.isFinite(stem))
            return 0.0;
        return DRAWN_SHARE * GiraldaMoves.smooth(DRAW_FROM, DRAW_TO, stem);
    }

    /** Sling amount for a release clock: 1 when unknown, zero when NaN. */
    public static double slungAt(double stem) {
        if (stem == Double.POSITIVE_INFINITY)
            return 1.0;
        if (!Double.isFinite(stem))
            return 0.0;
        return GiraldaMoves.smooth(0.0, SLING_TO, stem);
    }

    /**
     * Release clock for a player who is transforming but not yet showing the
     * transformation visuals or active. {@link Double#NaN} outside that
     * state; positive infinity when the release phase can't be read.
     */
    public static double sealedClock(Player player) {
        if (player == null || player.level() == null)
            return Double.NaN;
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !vars.GiraldaTransforming || vars.GiraldaTransformVisuals || vars.GiraldaActive)
            return Double.NaN;
        // The partial tick lets the clock advance between game ticks rather than in whole steps.
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double stem = sealedRelease(player.getId(), HumanoidPlayerGeoRenderer.animationTime(player, partial));
        // A finite clock passes through. A NaN from sealedRelease becomes positive infinity, so a
        // transforming player whose release phase can't be read is drawn fully drawn and slung.
        return Double.isFinite(stem) ? stem : Double.POSITIVE_INFINITY;
    }

    public static double sealedDraw(Player player) {
        return drawnAt(sealedClock(player));
    }

    public static double sealedSling(Player player) {
        return slungAt(sealedClock(player));
    }
}
