package net.mcreator.bleachcraft.ability.cero;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns the {@link CeroEntity} for each {@link CeroStyle}.
 *
 * <p>A <i>reiatsu</i> cero is recoloured from the caster's own reiatsu colour; a <i>palette</i> cero
 * uses the style's own colour, except Adjuchas, which takes its accent from the caster's hollow form.</p>
 */
public final class CeroVfx {

    /** Fallback colour for a caster without a usable reiatsu profile. */
    public static final int DEFAULT_REIATSU = 0xD3A4FF;

    /**
     * Static helpers only; not instantiable.
     */
    private CeroVfx() {
    }

    /** The caster's primary reiatsu colour. */
    public static int reiatsuColor(LivingEntity caster) {
        // A null caster can still be given a reiatsu colour, so callers need no null check here.
        if (caster == null) return DEFAULT_REIATSU;
        try {
            // Masking drops any alpha byte so the value is plain 24-bit RGB like the style
            // colours. Any runtime failure while reading the profile falls back to the default
            // colour.
            return AppearanceVariables.get(caster).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return DEFAULT_REIATSU;
        }
    }

    /**
     * Resolve a style's column colour for a caster.
     * {@link CeroStyle.Colour#REIATSU} uses the caster's reiatsu; {@link CeroStyle.Colour#PALETTE} uses
     * the style's {@code body} — except Adjuchas, whose accent comes from the caster's
     * <i>resolved hollow form</i> ({@link #adjuchasAccent}).
     */
    public static int color(LivingEntity caster, CeroStyle style) {
        // Checked before the Adjuchas case so a null style never reaches the switch.
        if (style == null) return DEFAULT_REIATSU;
        // Adjuchas is tested before its PALETTE flag, which would otherwise return the plain body
        // colour.
        if (style == CeroStyle.ADJUCHAS_CERO) return adjuchasAccent(caster);
        return style.colour == CeroStyle.Colour.REIATSU ? reiatsuColor(caster) : style.body;
    }

    /**
     * The Adjuchas cero's accent for this caster, from their resolved hollow form — for a player or a
     * static hollow entity; anything else gets the style's base colour.
     */
    public static int adjuchasAccent(LivingEntity caster) {
        // Players resolve their current form; static hollows report their melee form; any other
        // caster, including null, gets no form.
        HollowForm form = caster instanceof Player player
                ? HollowForms.resolve(player)
                : caster instanceof AbstractStaticHollowEntity host ? host.meleeForm() : null;
        // Needed because switching on a null enum throws.
        if (form == null) return CeroStyle.ADJUCHAS_CERO.body;
        return switch (form) {
            case ADJUCHAS_FISHBONE -> 0xE8D9B2;
            case ADJUCHAS_HORNED -> 0xB64A38;
            case ADJUCHAS_TENTACLES -> 0x9966C6;
            case ADJUCHAS_PANTHER -> 0x38B6E8;
            default -> CeroStyle.ADJUCHAS_CERO.body;
        };
    }

    // --- the shapes an ability can spawn ---

    /**
     * Fire one fully-parameterised cero that deals {@code damage}.
     *
     * @param beamRadius {@code <= 0} uses the style's own.
     * @param chargeTicks {@code < 0} uses the style's own charge.
     * @param projectile fire a projectile instead of a beam (slash styles always do).
     */
    public static CeroEntity fire(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
                                  float damage, double length, float beamRadius, int chargeTicks,
                                  boolean projectile) {
        // Every spawn helper returns null instead of throwing for missing inputs or a client-side
        // level, so callers must handle a null entity.
        if (caster == null || style == null || from == null) return null;
        if (!(caster.level() instanceof ServerLevel level)) return null;
        int color = color(caster, style);
        // the charge orb scales with the beam radius, keeping the style's own orb-to-beam ratio
        float radius = beamRadius > 0f ? beamRadius : style.beamRadius;
        // Example: Gillian's style at beam radius 3.2 gives orb 1.8 × 3.2 / 1.6 = 3.6. The 0.01
        // floor guards against a zero style radius.
        float orb = style.orbRadius * radius / Math.max(0.01f, style.beamRadius);
        int charge = chargeTicks >= 0 ? chargeTicks : style.chargeTicks;
        // A slash is always a projectile, whatever the flag says.
        if (projectile || style.kind == CeroStyle.Kind.SLASH) {
            // A non-slash style fired as a projectile is given at least speed 1, because beam
            // styles carry speed 0; a slash keeps its own, slow speed.
            float speed = style.kind == CeroStyle.Kind.SLASH ? style.speed : Math.max(1f, style.speed);
            return CeroEntity.spawnProjectileStyled(level, caster, from, dir, style, false, false,
                    damage, orb, radius, projectileLength(style, radius), speed, (float) Math.max(1.0, length), color);
        }
        // a pulse's active window comes from its speed over the block-clipped length plus its hold;
        // a beam's is the style's own.
        int active;
        if (style.kind == CeroStyle.Kind.PULSE) {
            // The pulse's reach is clipped by blocks, so a wall shortens its active window.
            float reach = CeroEntity.blockClippedLength(level, caster, from, safe(dir), (float) length);
            active = style.pulseActiveTicks(reach);
        } else {
            active = style.activeTicks;
        }
        // a pulse fades with its boom tail; a beam with the style's own fade
        int fade = style.kind == CeroStyle.Kind.PULSE ? style.boomTicks() : style.fadeTicks;
        // The false argument marks this as a damaging cero; the visual-only helpers pass true with
        // zero damage.
        return CeroEntity.spawnBeamStyled(level, caster, from, dir, style, false,
                damage, orb, radius, (float) length, charge, active, fade, color);
    }

    /**
     * A charge-only entity: zero damage and zero length, with 1 active tick and a 3-tick fade once
     * the charge time, at least 1, runs out.
     */
    public static CeroEntity charge(LivingEntity caster, CeroStyle style, Vec3 at, Vec3 dir,
                                    int ticks, float scale) {
        if (caster == null || style == null || at == null) return null;
        if (!(caster.level() instanceof ServerLevel level)) return null;
        // A scale of 0 or below means normal size.
        float s = scale > 0f ? scale : 1f;
        // A charge spawns with no live beam.
        return CeroEntity.spawnBeamStyled(level, caster, at, dir, style, true,
                0f, style.orbRadius * s, style.beamRadius * s, 0f,
                Math.max(1, ticks), 1, 3, color(caster, style));
    }

    // a charge for the style's own charge time at normal scale
    public static CeroEntity charge(LivingEntity caster, CeroStyle style, Vec3 at, Vec3 dir) {
        // A null style passes 0 ticks, and the overload then returns null anyway.
        return charge(caster, style, at, dir, style == null ? 0 : style.chargeTicks, 1f);
    }

    /** A visual beam at {@code length}; a non-positive {@code activeTicks} uses the style's own. */
    public static CeroEntity beam(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
                                  double length, int activeTicks, int chargeTicks, float scale) {
        // Unlike fire(), the beam radius here is the style's own radius times scale, with no
        // override.
        if (caster == null || style == null || from == null) return null;
        if (!(caster.level() instanceof ServerLevel level)) return null;
        float s = scale > 0f ? scale : 1f;
        // The length is floored at 0.5 so a zero or negative length still draws a short beam.
        return CeroEntity.spawnBeamStyled(level, caster, from, dir, style, true,
                0f, style.orbRadius * s, style.beamRadius * s, (float) Math.max(0.5, length),
                Math.max(0, chargeTicks), activeTicks > 0 ? activeTicks : style.activeTicks,
                style.kind == CeroStyle.Kind.PULSE ? style.boomTicks() : style.fadeTicks,
                color(caster, style));
    }

    /** A visual pulse at {@code length}; its active window is sized to the block-clipped length
     *  (travel + {@code holdTicks}). */
    public static CeroEntity pulse(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
                                   double length, float scale) {
        // The length is floored at 0.5 before clipping, so a zero-length pulse still lasts at
        // least its hold, or 1 tick.
        if (caster == null || style == null || from == null) return null;
        if (!(caster.level() instanceof ServerLevel level)) return null;
        float s = scale > 0f ? scale : 1f;
        // The window is sized to the clipped reach, while the drawn length stays the unclipped
        // request.
        float reach = CeroEntity.blockClippedLength(level, caster, from, safe(dir), (float) Math.max(0.5, length));
        return CeroEntity.spawnBeamStyled(level, caster, from, dir, style, true,
                0f, style.orbRadius * s, style.beamRadius * s, (float) Math.max(0.5, length),
                0, style.pulseActiveTicks(reach), style.boomTicks(), color(caster, style));
    }

    /** A visual bolt that scales (orb + beam) and travels {@code range} at {@code speed}. */
    public static CeroEntity bolt(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
                                  double range, float speed, float scale) {
        // Non-piercing by default.
        return bolt(caster, style, from, dir, range, speed, scale, false);
    }

    /**
     * A visual bolt that scales and travels; a non-positive {@code speed} uses the style's own.
     * {@code pierce} is passed on to the projectile.
     */
    public static CeroEntity bolt(LivingEntity caster, CeroStyle style, Vec3 from, Vec3 dir,
                                  double range, float speed, float scale, boolean pierce) {
        // Damage is 0 and the visual flag is set, so a bolt is for show only.
        if (caster == null || style == null || from == null) return null;
        if (!(caster.level() instanceof ServerLevel level)) return null;
        float s = scale > 0f ? scale : 1f;
        float radius = style.beamRadius * s;
        // A style speed below 0.5, including 0 for beam styles, is raised to 0.5.
        float v = speed > 0f ? speed : Math.max(0.5f, style.speed);
        return CeroEntity.spawnProjectileStyled(level, caster, from, dir, style, true, pierce,
                0f, style.orbRadius * s, radius, projectileLength(style, radius), v,
                (float) Math.max(1.0, range), color(caster, style));
    }

    /** Move a live cero to a new origin and direction. */
    public static void follow(CeroEntity cero, Vec3 from, Vec3 dir) {
        // Safe to call after the entity is gone; a removed cero is left alone.
        if (cero == null || cero.isRemoved()) return;
        cero.updateVisual(from, dir);
    }

    /**
     * Discards a live cero; null or already-removed ceros are ignored.
     */
    public static void stop(CeroEntity cero) {
        if (cero == null || cero.isRemoved()) return;
        cero.discard();
    }

    // --- internals ---

    private static float projectileLength(CeroStyle style, float beamRadius) {
        // a slash runs long and thin; other projectiles are capped at 10
        return style.kind == CeroStyle.Kind.SLASH
                ? Math.max(1f, beamRadius * 2.5f)
                : Math.min(10f, Math.max(1f, beamRadius * 4f));
    }

    /**
     * Returns a unit vector; a missing or near-zero direction defaults to +Z so block clipping has
     * a direction to trace.
     */
    private static Vec3 safe(Vec3 dir) {
        return (dir == null || dir.lengthSqr() < 1.0E-6) ? new Vec3(0, 0, 1) : dir.normalize();
    }
}
