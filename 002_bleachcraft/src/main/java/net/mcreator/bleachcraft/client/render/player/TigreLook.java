/*
 * Computes the client-side look of the Tigre moves for each entity: a Frame of fang scale, form
 * blend and sabre growth, plus skin and outfit tints, bone scales and a held-item pose offset.
 * frame() copies each live cast of the two tracked moves into a concurrent map keyed by entity id.
 * The look keeps playing from that copy after the live cast is gone, until the clip length has
 * elapsed. Every colour and scale helper calls frame() again, so any call may also prune the
 * caller's expired entry. forget and clear drop entries outright.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public final class TigreLook {

    public static final String OUTFIT = "res_ggio";
    public static final Identifier SABLE_MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "tigre_sable");
    public static final Identifier SABLE_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "gear/tigre_sable.png");

    /**
     * Floor for bone scales, so a hidden part shrinks to almost nothing rather than to an exact
     * zero scale.
     */
    static final float GONE = 0.0001F;

    /**
     * Degrees of the X-axis turn applied in applySealedGrip.
     */
    static final float SEALED_TURN = -90.0F;

    /**
     * Z shift applied in applySealedGrip before the turn, while the item basis is undone.
     */
    static final float SEALED_BACK = 0.35F;

    private static final Quaternionfc VANILLA_ITEM_BASIS = new Quaternionf()
            .rotationX(-(float) (Math.PI / 2.0)).rotateY((float) Math.PI);

    /**
     * The conjugate of a unit quaternion is its inverse, so multiplying by this undoes
     * VANILLA_ITEM_BASIS.
     */
    private static final Quaternionfc INVERSE_VANILLA_ITEM_BASIS = new Quaternionf(VANILLA_ITEM_BASIS).conjugate();

    /**
     * Last seen cast per entity id for each move; entries outlive the live cast until current()
     * finds its clip over.
     */
    private static final Map<Integer, TigreClientCasts.Cast> FANGS = new ConcurrentHashMap<>();
    private static final Map<Integer, TigreClientCasts.Cast> SABLE = new ConcurrentHashMap<>();

    /**
     * Once the two maps together hold more than this many entries, frame() sweeps out every
     * expired entry, not just the caller's.
     */
    private static final int SWEEP_AT = 16;

    private TigreLook() {
    }

    public record Frame(float fang, float form, float sabre) {

        /**
         * Neutral look: fang scale 1 and no form or sabre.
         */
        public static final Frame REST = new Frame(1.0F, 0.0F, 0.0F);

        /**
         * True once either blend passes 0.001, the same threshold that skin and outfitColour use
         * to skip work.
         */
        public boolean sable() {
            return form > 0.001F || sabre > 0.001F;
        }
    }

    public static boolean isOutfit(Identifier model) {
        // Every "_female" is stripped, so "res_ggio_female" matches as well; null gives false.
        return model != null && model.getPath().replace("_female", "").equals(OUTFIT);
    }

    public static Frame frame(int entityId, double time) {
        TigreClientCasts.Cast live = TigreClientCasts.get(entityId);
        if (live != null) {
            // Moves are compared by enum ordinal; a live cast of any other move leaves both maps
            // untouched.
            if (live.move() == TigreMoves.Move.MISIL_DIENTE.ordinal()) {
                FANGS.put(entityId, live);
            } else if (live.move() == TigreMoves.Move.EL_SABLE.ordinal()) {
                SABLE.put(entityId, live);
            }
        }
        // Fast path when no entity has a cached cast.
        if (FANGS.isEmpty() && SABLE.isEmpty()) {
            return Frame.REST;
        }
        if (FANGS.size() + SABLE.size() > SWEEP_AT) {
            FANGS.keySet().removeIf(id -> current(FANGS, id, time) == null);
            SABLE.keySet().removeIf(id -> current(SABLE, id, time) == null);
        }
        float fang = 1.0F;
        float form = 0.0F;
        float sabre = 0.0F;
        // Each map is checked separately, so the fang value and the form and sabre values can come
        // from two overlapping casts.
        TigreClientCasts.Cast fangs = current(FANGS, entityId, time);
        if (fangs != null) {
            fang = (float) TigreMoves.fangScale(fangs.facts(), seconds(fangs, time));
        }
        TigreClientCasts.Cast sable = current(SABLE, entityId, time);
        if (sable != null) {
            double t = seconds(sable, time);
            form = (float) TigreMoves.formAt(sable.facts(), t);
            sabre = (float) TigreMoves.sabreGrowth(sable.facts(), t);
        }
        return new Frame(fang, form, sabre);
    }

    private static TigreClientCasts.Cast current(
            Map<Integer, TigreClientCasts.Cast> casts, int entityId, double time) {
        TigreClientCasts.Cast cast = casts.get(entityId);
        if (cast == null) {
            return null;
        }
        TigreMoves.Clip facts = cast.facts();
        // Example: startTick 100 and time 160 give 3.0 s; with a clip length of 2.5 the cast
        // counts as expired and is removed.
        double t = seconds(cast, time);
        if (facts != null && !(t > facts.length()) && !(t < -2.0)) {
            return cast;
        }
        // The two-argument remove drops the entry only if it still maps to this cast, so a newer
        // cast stored meanwhile stays.
        casts.remove(entityId, cast);
        return null;
    }

    private static double seconds(TigreClientCasts.Cast cast, double time) {
        // Ticks to seconds at 20 per second, clamped at 0: time 130 with startTick 100 gives 1.5.
        return Math.max(0.0, (time - cast.startTick()) / 20.0);
    }

    public static float growth(int entityId, double time) {
        // Form 1.0 gives 1.14; form 0 gives exactly 1.
        return 1.0F + (float) (0.14 * frame(entityId, time).form());
    }

    public static int skin(int argb, int entityId, double time) {
        float form = frame(entityId, time).form();
        if (form <= 0.001F) {
            return argb;
        }
        // Each channel's factor slides from 1 toward its SABLE_SKIN entry as form rises. For
        // example, a channel of 200 with k 0.5 and form 0.5 gets factor 0.75 and becomes 150.
        // Alpha is kept and results are clamped to 0..255.
        float[] k = TigreMoves.SABLE_SKIN;
        int r = Math.round((argb >> 16 & 0xFF) * (1.0F + (k[0] - 1.0F) * form));
        int g = Math.round((argb >> 8 & 0xFF) * (1.0F + (k[1] - 1.0F) * form));
        int b = Math.round((argb & 0xFF) * (1.0F + (k[2] - 1.0F) * form));
        return (argb & 0xFF000000)
                | (Math.clamp(r, 0, 255) << 16)
                | (Math.clamp(g, 0, 255) << 8)
                | Math.clamp(b, 0, 255);
    }

    public static int outfitColour(float form) {
        if (form <= 0.001F) {
            return 0xFFFFFFFF;
        }
        // Colour blends from opaque white toward this tint by form and reaches the tint exactly at
        // form 1.0.
        int tint = 0xA47452;
        int r = Math.round(255.0F + ((tint >> 16 & 0xFF) - 255) * form);
        int g = Math.round(255.0F + ((tint >> 8 & 0xFF) - 255) * form);
        int b = Math.round(255.0F + ((tint & 0xFF) - 255) * form);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static Map<String, WearableIdleAnimation.Transform> sableMotion(Frame frame) {
        float sabre = Math.max(GONE, frame.sabre());
        // The mane follows the form blend; GONE keeps the scale above zero.
        float mane = Math.max(GONE, frame.form());
        // Both sabre bones share one Transform instance.
        WearableIdleAnimation.Transform sabres = scaled(sabre);
        return Map.of("sableRight", sabres, "sableLeft", sabres, "mane", scaled(mane));
    }

    static WearableIdleAnimation.Transform scaled(float k) {
        // Only the last three values are set, all to k; the first six stay zero.
        return new WearableIdleAnimation.Transform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, k, k, k);
    }

    /**
     * Returns seconds into the RELEASE move, or NaN when the entity is not in it or is past the
     * clip's swap time (1.1 s when no finite swap is known). A live RELEASE cast is used first.
     * Otherwise an active animation with the same clip name is used, scaled by its speed.
     */
    public static double sealedRelease(int entityId, double time) {
        TigreMoves.Move release = TigreMoves.Move.RELEASE;
        TigreMoves.Clip facts = TigreMoves.clip(release.clip);
        double swap = facts != null && Double.isFinite(facts.swap()) ? facts.swap() : 1.1;
        double t = Double.NaN;
        TigreClientCasts.Cast cast = TigreClientCasts.get(entityId);
        if (cast != null && cast.move() == release.ordinal()) {
            t = (time - cast.startTick()) / 20.0;
        } else {
            VisionaryAnimationClient.Entry clip = VisionaryAnimationClient.getActiveState(entityId, (long) Math.floor(time));
            if (clip != null && release.clip.equals(clip.animationName)) {
                // Non-finite or non-positive speeds fall back to 1; for example, speed 2 over 10
                // ticks gives 1.0 s, still before a 1.1 s swap.
                double speed = Double.isFinite(clip.animationSpeed) && clip.animationSpeed > 0.0F ? clip.animationSpeed : 1.0;
                t = (time - clip.startGameTime) * speed / 20.0;
            }
        }
        // Comparisons with NaN are false, so an unset t also yields NaN.
        return t >= 0.0 && t < swap ? t : Double.NaN;
    }

    public static void applySealedGrip(PoseStack stack) {
        // Undoing the item basis first makes the back shift and turn act in the frame before that
        // basis. The basis is then put back so later item transforms still see it.
        stack.mulPose(INVERSE_VANILLA_ITEM_BASIS);
        stack.translate(0.0F, 0.0F, SEALED_BACK);
        stack.mulPose(Axis.XP.rotationDegrees(SEALED_TURN));
        stack.mulPose(VANILLA_ITEM_BASIS);
    }

    /**
     * Drops any cached cast so the look resets at once instead of waiting for the clip to run out.
     */
    public static void forget(int entityId) {
        FANGS.remove(entityId);
        SABLE.remove(entityId);
    }

    public static void clear() {
        FANGS.clear();
        SABLE.clear();
    }
}
