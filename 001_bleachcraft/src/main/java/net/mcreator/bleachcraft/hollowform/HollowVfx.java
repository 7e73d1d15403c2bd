package net.mcreator.bleachcraft.hollowform;

import net.mcreator.bleachcraft.network.HollowVfxPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side dispatch helpers for hollow attack/ability VFX.
 *
 * Every entry point broadcasts an effect id together with the caster id and
 * server-side position and facing (see {@link HollowVfxPayload}).
 */
public final class HollowVfx {

    private HollowVfx() {
    }

    // ── Form-aware id mapping ─────────────────────────────────────────────
    /**
     * Map a {@link HollowForm} to the effect id of its dedicated attack VFX,
     * or {@code null} when that form has none (callers gate on null).
     */
    public static String labForm(HollowForm form) {
        if (form == null)
            return null;
        return switch (form) {
            // These ids are the lab part of "melee:<lab>:<clip>". Renaming one changes every melee
            // effect id sent for that form.
            case FISHBONE -> "demi_fishbone";
            case SPIDER -> "demi_spider";
            case BEAST_MINDLESS -> "beast_mindless";
            case BEAST_SCORPION -> "beast_scorpion";
            case BEAST_MOSQUITO -> "beast_mosquito";
            case BEAST_CYCLOPS -> "beast_cyclops";
            case MENOS -> "menos";
            case ADJUCHAS_DEFAULT -> "adj_masked";
            case ADJUCHAS_HORNED -> "adj_horned";
            case ADJUCHAS_TENTACLES -> "adj_tentacle";
            case ADJUCHAS_PANTHER -> "adj_panther";
            default -> null;
        };
    }

    /**
     * Full effect id for one melee clip of the form, or null when the form has
     * no VFX or the clip is missing.
     */
    public static String meleeEffect(HollowForm form, String clip) {
        String lab = labForm(form);
        // Example: SPIDER with clip "swipe" gives "melee:demi_spider:swipe". A null or empty clip
        // gives null, so callers skip the send.
        return (lab == null || clip == null || clip.isEmpty())
                ? null : "melee:" + lab + ":" + clip;
    }

    // ── Ability / beam VFX ────────────────────────────────────────────────
    /**
     * Replay a generic effect, with the yaw turned toward the target or point
     * when one is given. No-op for null/empty ids.
     */
    public static void ability(Entity caster, String effect, Entity target, Vec3 point) {
        ability(caster, effect, target, point, 1.0f, 0L);
    }

    /** {@link #ability(Entity, String, Entity, Vec3)} with its rings scaled by {@code rings}. */
    public static void ability(Entity caster, String effect, Entity target, Vec3 point, float rings) {
        ability(caster, effect, target, point, rings, 0L);
    }

    /**
     * {@link #ability(Entity, String, Entity, Vec3, float)} started {@code shift} ticks into its
     * timeline, so an effect with a fixed impact tick lands on time.
     */
    public static void ability(Entity caster, String effect, Entity target, Vec3 point, float rings, long shift) {
        if (caster == null || effect == null || effect.isEmpty())
            return;
        Vec3 eye = caster.position();
        // A target takes precedence over a point. With neither, the yaw is the caster's body
        // rotation and dest falls back to the caster position.
        Vec3 dest = target != null ? target.position() : point;
        float yaw = caster.getYRot();
        if (dest != null) {
            double dx = dest.x - eye.x, dz = dest.z - eye.z;
            // Horizontal distance under 0.01 blocks (squared 1.0E-4) keeps the body yaw, because
            // the direction is undefined. Yaw 0 faces +z. For dx = 1, dz = 0, atan2(-1, 0) gives
            // -90 degrees.
            if (dx * dx + dz * dz > 1.0E-4)
                yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }
        // A target id of -1 means there is no target. The first argument differs for each entry
        // point: ability 0, meleeStep 1, meleeHit 2.
        send(caster, new HollowVfxPayload(0,
                caster.getId(), effect, target == null ? -1 : target.getId(),
                eye, Mth.wrapDegrees(yaw),
                dest == null ? eye : dest,
                caster.level().getGameTime() - shift, 1, 1.0f, rings));
    }

    /**
     * Replay a beam-style effect that aims along the caster's current look
     * direction. No-op for null/empty ids.
     */
    public static void aimed(Entity caster, String effect) {
        if (caster == null || effect == null || effect.isEmpty())
            return;
        // Aim along the server-side look vector rather than the body rotation.
        Vec3 look = caster.getLookAngle();
        Vec3 eye = caster.position();
        // The end point is 16 blocks along the look vector from the eyes, while the payload origin
        // is the feet position.
        Vec3 dest = caster.getEyePosition().add(look.scale(16.0));
        // Looking straight up or down leaves almost no horizontal look component, so the body yaw
        // is used instead.
        float yaw = Math.abs(look.x) + Math.abs(look.z) > 1.0E-4
                ? (float) Math.toDegrees(Math.atan2(-look.x, look.z))
                : caster.getYRot();
        // A target id of -2 marks an aimed effect. Ability effects use -1 when they have no
        // target.
        send(caster, new HollowVfxPayload(0,
                caster.getId(), effect, -2,
                eye, Mth.wrapDegrees(yaw), dest, caster.level().getGameTime(), 1, 1.0f));
    }

    /** Replay a generic effect at the caster's own position and facing. No-op for null/empty. */
    public static void ability(Entity caster, String effect) {
        ability(caster, effect, null, null);
    }

    // ── Melee-combo traveling slashes ─────────────────────────────────────
    /**
     * Launch one slash for the given melee clip from the caster's position and
     * facing. No-op when the form has no slash for the clip.
     */
    public static void meleeStep(Entity caster, HollowForm form, String clip,
                                 long start, int ticks, float size) {
        String effect = meleeEffect(form, clip);
        if (effect == null)
            return;
        // Start time and duration come from the caller, not from the current game time.
        send(caster, new HollowVfxPayload(1,
                caster.getId(), effect, -1,
                caster.position(), caster.getYRot(), caster.position(),
                start, ticks, size));
    }

    /**
     * Replay a melee-clip effect at impact time, carrying the caster's
     * position and yaw and the struck target's position. No-op when the form
     * has no slash for the clip or there is no target.
     */
    public static void meleeHit(Entity caster, HollowForm form, String clip,
                                Entity target, int ticks, float size) {
        String effect = meleeEffect(form, clip);
        if (effect == null || target == null)
            return;
        send(caster, new HollowVfxPayload(2,
                caster.getId(), effect, target.getId(),
                caster.position(), caster.getYRot(), target.position(),
                caster.level().getGameTime(), ticks, size));
    }

    private static void send(Entity caster, HollowVfxPayload payload) {
        // Caster included so its own client shows the effect too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }
}
