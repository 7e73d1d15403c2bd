/*
 * Casts the Cero Cornea ability for a server player in one of four variants chosen by an id
 * string. tryUse spends Reiryoku, locks the caster's abilities for the whole sequence and
 * schedules each shot through KendoScheduler: a charge that shows an orb following the eyes, then
 * a fire that spawns a styled CeroEntity beam. The scheduled lambdas capture the player and path,
 * and each one re-checks that the caster is still usable when it runs. The public lookups resolve
 * an id the same way, so callers can read timings and damage without casting.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class CeroCornea {
    public static final int CHARGE_TICKS = 14;
    public static final int TRIPLE_CHARGE_TICKS = 6;
    public static final int TRIPLE_SHOT_COUNT = 3;
    public static final double REI_COST = 18.0D;
    public static final double RANGE = 50.0D;
    public static final double AOE_RADIUS = 12.0D;
    public static final float DIRECT_DAMAGE = 18.0F;
    public static final float AOE_DAMAGE = 8.0F;

    private CeroCornea() {
    }

    /**
     * Per-variant tuning: charge length, number of shots, ticks between shots, beam range, impact
     * area radius and a multiplier applied to both base damages.
     */
    enum CorneaPath {
        NORMAL("cero_cornea", 14, 1, 0, 50.0D, 12.0D, 1.0F),
        TRIPLE_BURST("cero_cornea_triple_burst", 6, 3, 6, 25.0D, 8.0D, 0.4F),
        OCULAR_PROWESS("cero_cornea_ocular_prowess", 42, 1, 0, 75.0D, 12.0D, 1.5F),
        WIDE_ANGLE_LENSE("cero_cornea_wide_angle_lense", 14, 1, 0, 50.0D, 21.0D, 0.8F);

        final String id;
        final int chargeTicks;
        final int shotCount;
        final int shotGapTicks;
        final double range;
        final double aoeRadius;
        final float damageMultiplier;

        CorneaPath(String id, int chargeTicks, int shotCount, int shotGapTicks, double range, double aoeRadius, float damageMultiplier) {
            this.id = id;
            this.chargeTicks = chargeTicks;
            this.shotCount = shotCount;
            this.shotGapTicks = shotGapTicks;
            this.range = range;
            this.aoeRadius = aoeRadius;
            this.damageMultiplier = damageMultiplier;
        }

        /**
         * Ticks from cast until the last shot fires. NORMAL gives 14. TRIPLE_BURST gives 6 + (3 -
         * 1) * 6 = 18, which matches the last fire time set by scheduleChargesAndShots.
         */
        int totalLockTicks() {
            if (this.shotCount <= 1) {
                return this.chargeTicks;
            }
            return this.chargeTicks + Math.max(0, this.shotCount - 1) * this.shotGapTicks;
        }

        /**
         * Matching ignores case and surrounding spaces, so " CERO_CORNEA_TRIPLE_BURST " finds
         * TRIPLE_BURST. A null, empty or unknown id falls back to NORMAL instead of failing.
         */
        static CorneaPath byId(String id) {
            String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (CorneaPath path : values()) {
                if (path.id.equals(normalized)) {
                    return path;
                }
            }
            return NORMAL;
        }
    }

    public static boolean tryUse(ServerPlayer player) {
        return tryUse(player, "cero_cornea");
    }

    /**
     * Returns false, with nothing spent, when there is no player or the player is not on a server
     * level. Reiryoku is spent before the id is resolved, so an unknown id still costs 18 and
     * fires the NORMAL variant. The lock covers totalLockTicks, so every shot of a burst lands
     * inside it.
     */
    public static boolean tryUse(ServerPlayer player, String selectedPathId) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for Cero Cornea.")) {
            return false;
        }

        CorneaPath path = CorneaPath.byId(selectedPathId);
        CeroAbilityUtils.lockAbilities(player, path.totalLockTicks());
        AbilityUtils.forceSwing(player);
        scheduleChargesAndShots(level, player, path);
        return true;
    }

    /**
     * Lock length plus an 8-tick margin, for example 18 + 8 = 26 for TRIPLE_BURST.
     */
    public static int guardTicks(String selectedPathId) {
        return CorneaPath.byId(selectedPathId).totalLockTicks() + 8;
    }

    /**
     * Shot n starts charging at n * gap and fires chargeTicks later. For TRIPLE_BURST, charges
     * start at 0, 6 and 12 and fires land at 6, 12 and 18. Math.max(1, gap) keeps multi-shot
     * charges from all stacking on tick 0 if a gap were 0. Shot 0 charges at once instead of being
     * scheduled, so the orb appears on the cast tick.
     */
    private static void scheduleChargesAndShots(ServerLevel level, ServerPlayer player, CorneaPath path) {
        for (int shot = 0; shot < path.shotCount; shot++) {
            final int chargeDelay = shot * Math.max(1, path.shotGapTicks);
            final int fireDelay = chargeDelay + path.chargeTicks;
            if (chargeDelay <= 0) {
                startCharge(level, player, path);
            } else {
                KendoScheduler.runLater(level, chargeDelay, () -> startCharge(level, player, path));
            }
            KendoScheduler.runLater(level, fireDelay, () -> fire(player, path));
        }
    }

    /**
     * Does nothing if the caster died or changed level before a delayed charge. The orb scale is
     * the variant's radius over the style's base radius. The orb is re-aimed every 2 ticks up to
     * chargeTicks: 7 updates for a 14-tick charge, and 3 for TRIPLE_BURST's 6.
     */
    private static void startCharge(ServerLevel level, ServerPlayer player, CorneaPath path) {
        if (!isCasterActive(level, player)) {
            return;
        }
        CeroAbilityUtils.playCeroCharge(player);
    CeroEntity charge = CeroVfx.charge(
            player,
            CeroStyle.CERO_CORNEA,
            CeroAbilityUtils.eyeOrigin(player),
            CeroAbilityUtils.look(player),
            path.chargeTicks,
            chargeOrbRadius(path) / CeroStyle.CERO_CORNEA.orbRadius
    );
        for (int tick = 2; tick <= path.chargeTicks; tick += 2) {
            KendoScheduler.runLater(level, tick, () -> {
                if (isCasterActive(level, player)) {
                    CeroVfx.follow(charge, CeroAbilityUtils.eyeOrigin(player), CeroAbilityUtils.look(player));
                }
            });
        }
    }

    /**
     * Runs after a delay, so it re-checks that the player exists, is on a server level and is
     * alive. It uses whatever level the player is in at fire time. Direct damage scales with the
     * variant, for example 18 * 0.4 = 7.2 per TRIPLE_BURST shot.
     */
    private static void fire(ServerPlayer player, CorneaPath path) {
        if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive()) {
            return;
        }
        Vec3 start = CeroAbilityUtils.eyeOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        CeroEntity entity = CeroEntity.spawnStyledExplicit(
                level,
                player,
                start,
                direction,
                6,
                directDamage(path.id),
                chargeOrbRadius(path),
                beamRadius(path),
                (float) path.range,
                0,
                activeTicks(path),
                CeroStyle.CERO_CORNEA.boomTicks() + 4,
                CeroAbilityUtils.reiatsuColor(player),
                1.15F,
                particleMultiplier(path),
                false
        );
        // Configuration is skipped when spawning returns null, but the fire sound still plays.
        // Each target takes beam damage only once, even with a 1-tick interval. The impact area
        // uses the variant radius and 8 * multiplier damage.
        if (entity != null) {
            entity.setVfxStyle(CeroStyle.CERO_CORNEA);
            entity.setImpactAoE((float) path.aoeRadius, aoeDamage(path.id))
                    .setBeamDamageOncePerTarget(true)
                    .setDamageIntervalTicks(1);
        }
        CeroAbilityUtils.playCeroFire(player);
    }

    public static int chargeTicks(String selectedPathId) {
        return CorneaPath.byId(selectedPathId).chargeTicks;
    }

    public static int shotCount(String selectedPathId) {
        return CorneaPath.byId(selectedPathId).shotCount;
    }

    public static int shotGapTicks(String selectedPathId) {
        return CorneaPath.byId(selectedPathId).shotGapTicks;
    }

    public static double range(String selectedPathId) {
        return CorneaPath.byId(selectedPathId).range;
    }

    public static double aoeRadius(String selectedPathId) {
        return CorneaPath.byId(selectedPathId).aoeRadius;
    }

    /**
     * For example, OCULAR_PROWESS gives 18 * 1.5 = 27 and WIDE_ANGLE_LENSE gives 18 * 0.8 = 14.4.
     */
    public static float directDamage(String selectedPathId) {
        return DIRECT_DAMAGE * CorneaPath.byId(selectedPathId).damageMultiplier;
    }

    public static float aoeDamage(String selectedPathId) {
        return AOE_DAMAGE * CorneaPath.byId(selectedPathId).damageMultiplier;
    }

    private static void spawnImpactVisual(ServerLevel level, Vec3 impact, CorneaPath path) {
        float scale = (float) (path.aoeRadius / AOE_RADIUS);
        double radius = Math.max(0.35D, 1.3D * scale);
        level.sendParticles(ParticleTypes.EXPLOSION, impact.x, impact.y, impact.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(
                ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                impact.x, impact.y, impact.z,
                2,
                0.0D, 0.0D, 0.0D,
                0.0D
        );
        level.sendParticles(
                BleachParticleTypes.REISHI_IMPACT,
                impact.x, impact.y, impact.z,
                Math.max(8, Math.round(24.0F * scale)),
                radius,
                radius * 0.55D,
                radius,
                0.035D
        );
        level.sendParticles(
                ParticleTypes.END_ROD,
                impact.x, impact.y + 0.08D, impact.z,
                Math.max(8, Math.round(18.0F * scale)),
                radius * 0.34D,
                radius * 0.22D,
                radius * 0.34D,
                0.02D
        );
    }

    /**
     * Orb size per variant: smallest for TRIPLE_BURST, largest for OCULAR_PROWESS, and 0.34 for
     * the other two.
     */
    private static float chargeOrbRadius(CorneaPath path) {
        if (path == CorneaPath.TRIPLE_BURST) {
            return 0.28F;
        }
        if (path == CorneaPath.OCULAR_PROWESS) {
            return 0.42F;
        }
        return 0.34F;
    }

    /**
     * Beam width per variant. WIDE_ANGLE_LENSE is widest at 0.60, TRIPLE_BURST thinnest at 0.22.
     */
    private static float beamRadius(CorneaPath path) {
        if (path == CorneaPath.TRIPLE_BURST) {
            return 0.22F;
        }
        if (path == CorneaPath.WIDE_ANGLE_LENSE) {
            return 0.60F;
        }
        if (path == CorneaPath.OCULAR_PROWESS) {
            return 0.46F;
        }
        return 0.34F;
    }

    private static int activeTicks(CorneaPath path) {
        return path == CorneaPath.TRIPLE_BURST ? 3 : 5;
    }

    private static float particleMultiplier(CorneaPath path) {
        if (path == CorneaPath.TRIPLE_BURST) {
            return 0.75F;
        }
        if (path == CorneaPath.WIDE_ANGLE_LENSE) {
            return 1.35F;
        }
        if (path == CorneaPath.OCULAR_PROWESS) {
            return 1.65F;
        }
        return 1.0F;
    }

    private static int burstParticles(CorneaPath path) {
        return Math.max(36, (int) Math.round(72.0D * (path.aoeRadius / AOE_RADIUS)));
    }

    /**
     * Shared guard for delayed work: the caster must still exist, be alive and be on the level
     * captured at scheduling time.
     */
    private static boolean isCasterActive(ServerLevel level, ServerPlayer player) {
        return player != null && player.level() == level && player.isAlive();
    }
}
