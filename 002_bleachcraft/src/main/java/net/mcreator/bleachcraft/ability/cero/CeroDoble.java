/*
 * Cero Doble charges Reiryoku, opens a short window in which qualifying incoming energy damage is
 * cancelled and banked, then after a fixed delay fires that banked damage back as a shot, a triple
 * burst or a beam. tryUse writes the window end, a cast serial, the running total and the chosen
 * path into the player's persistent NBT and schedules fire; onIncomingDamage adds to the total
 * while the window is open; fire checks the serial, reads the total, clears the state and
 * dispatches by path. The caster is rooted and silenced for the whole sequence, and nothing fires
 * if nothing was absorbed.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CeroDoble {
    /**
     * Tick values are game ticks; the absorb window counts from the cast, while the lock covers
     * root, pause and any gaps between shots.
     */
    public static final int ABSORB_WINDOW_TICKS = 10;
    public static final int ROOT_TICKS = 20;
    public static final int PAUSE_TICKS = 6;
    public static final int TRIPLE_ABSORB_WINDOW_TICKS = 20;
    public static final int TRIPLE_SHOT_COUNT = 3;
    public static final int TRIPLE_SHOT_GAP_TICKS = 10;
    public static final int EXTENSION_ABSORB_WINDOW_TICKS = 30;
    public static final int EXTENSION_ROOT_TICKS = 30;
    public static final int BEAM_ABSORB_WINDOW_TICKS = 5;
    public static final int BEAM_ROOT_TICKS = 60;
    public static final double REI_COST = 16.0;
    public static final float DAMAGE_MULTIPLIER = 1.3F;
    public static final float TRIPLE_DAMAGE_MULTIPLIER = 0.6F;
    public static final float EXTENSION_DAMAGE_MULTIPLIER = 0.5F;
    public static final float BEAM_DAMAGE_MULTIPLIER = 2.0F;
    /**
     * Below the 2.0 threshold in fireProjectile, so each triple-burst crater passes 1 rather than
     * 2 as the final MoveDestruction argument.
     */
    private static final double TRIPLE_CRATER_RADIUS = 1.6;

    /**
     * These four keys hold one cast's state, and clearRuntimeState removes all of them together.
     */
    private static final String NBT_ABSORB_UNTIL = "bc_cero_doble_absorb_until";
    private static final String NBT_SERIAL = "bc_cero_doble_serial";
    private static final String NBT_ABSORBED = "bc_cero_doble_absorbed";
    private static final String NBT_PATH = "bc_cero_doble_path";

    private CeroDoble() {
    }

    /**
     * Per-path tuning. Worked values: NORMAL fires at 20 + 6 = 26 ticks and locks 26; TRIPLE_BURST
     * fires at 26 and locks 26 + 2 * 10 = 46; EXTENSION fires and locks at 36; BEAM has no pause
     * and fires and locks at 60.
     */
    enum DoblePath {
        NORMAL("cero_doble", ABSORB_WINDOW_TICKS, ROOT_TICKS, PAUSE_TICKS, 1, 0, DAMAGE_MULTIPLIER, false),
        TRIPLE_BURST("cero_doble_triple_burst", TRIPLE_ABSORB_WINDOW_TICKS, ROOT_TICKS, PAUSE_TICKS, TRIPLE_SHOT_COUNT, TRIPLE_SHOT_GAP_TICKS, TRIPLE_DAMAGE_MULTIPLIER, false),
        EXTENSION("cero_doble_extension", EXTENSION_ABSORB_WINDOW_TICKS, EXTENSION_ROOT_TICKS, PAUSE_TICKS, 1, 0, EXTENSION_DAMAGE_MULTIPLIER, false),
        BEAM("cero_doble_beam", BEAM_ABSORB_WINDOW_TICKS, BEAM_ROOT_TICKS, 0, 1, 0, BEAM_DAMAGE_MULTIPLIER, true);

        final String id;
        final int absorbWindowTicks;
        final int rootTicks;
        final int pauseTicks;
        final int shotCount;
        final int shotGapTicks;
        final float damageMultiplier;
        final boolean beam;

        DoblePath(String id, int absorbWindowTicks, int rootTicks, int pauseTicks, int shotCount,
                  int shotGapTicks, float damageMultiplier, boolean beam) {
            this.id = id;
            this.absorbWindowTicks = absorbWindowTicks;
            this.rootTicks = rootTicks;
            this.pauseTicks = pauseTicks;
            this.shotCount = shotCount;
            this.shotGapTicks = shotGapTicks;
            this.damageMultiplier = damageMultiplier;
            this.beam = beam;
        }

        int fireDelayTicks() {
            return rootTicks + pauseTicks;
        }

        int totalLockTicks() {
            return fireDelayTicks() + Math.max(0, shotCount - 1) * shotGapTicks;
        }

        /**
         * Trims and lower-cases before matching; a null, blank or unknown id falls back to NORMAL,
         * so callers never receive null.
         */
        static DoblePath byId(String id) {
            String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (DoblePath path : values()) {
                if (path.id.equals(normalized)) {
                    return path;
                }
            }
            return NORMAL;
        }
    }

    public static boolean tryUse(ServerPlayer player) {
        return tryUse(player, "cero_doble");
    }

    /**
     * Rei is spent first, and on failure nothing is written or scheduled. The stored path id is
     * what fire later reads, not this argument. The lock lasts totalLockTicks so it spans every
     * triple-burst shot, while the charge effect runs only fireDelayTicks with its orb scaled
     * against the style's base radius.
     */
    public static boolean tryUse(ServerPlayer player, String selectedPathId) {
        if (!(player != null && player.level() instanceof ServerLevel level)) return false;
        if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for Cero Doble.")) return false;

        DoblePath path = DoblePath.byId(selectedPathId);
        long now = level.getGameTime();
        // Identifies this cast so a scheduled fire from an older cast is ignored.
        long serial = now ^ player.getUUID().getLeastSignificantBits();
        CompoundTag nbt = player.getPersistentData();
        nbt.putLong(NBT_ABSORB_UNTIL, now + path.absorbWindowTicks);
        nbt.putLong(NBT_SERIAL, serial);
        nbt.putFloat(NBT_ABSORBED, 0.0F);
        nbt.putString(NBT_PATH, path.id);

        CeroAbilityUtils.rootAndSilence(player, path.totalLockTicks(), "cero_doble");
        AbilityUtils.forceSwing(player);
        CeroAbilityUtils.playCeroCharge(player);
        CeroVfx.charge(player, CeroStyle.CERO_DOBLE, CeroAbilityUtils.mouthOrigin(player), CeroAbilityUtils.look(player),
                path.fireDelayTicks(), chargeOrbRadius(path) / CeroStyle.CERO_DOBLE.orbRadius);
        KendoScheduler.runLater(level, path.fireDelayTicks(), () -> fire(player, serial));
        return true;
    }

    /**
     * While the window is open, through the absorbUntil tick itself, positive damage from sources
     * isAbsorbableEnergy accepts is banked and the event is zeroed and cancelled, so the player
     * takes none; other damage passes through. A missing key reads as 0 and disables absorption.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        if (player.level().isClientSide()) return;
        CompoundTag nbt = player.getPersistentData();
        long absorbUntil = nbt.getLong(NBT_ABSORB_UNTIL).orElse(0L);
        if (absorbUntil <= 0L || level.getGameTime() > absorbUntil) return;
        if (event.getAmount() <= 0.0F || !isAbsorbableEnergy(event.getSource(), player)) return;

        // Hits accumulate: two 5-damage hits bank 10, which NORMAL later returns as 13.
        nbt.putFloat(NBT_ABSORBED, nbt.getFloat(NBT_ABSORBED).orElse(0.0F) + Math.max(0.0F, event.getAmount()));
        event.setAmount(0.0F);
        event.setCanceled(true);

        Vec3 mouth = CeroAbilityUtils.mouthOrigin(player);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, mouth.x, mouth.y, mouth.z, 24, 0.28, 0.20, 0.28, 0.03);
    }

    public static float absorbedOutputDamage(float absorbedDamage) {
        return absorbedOutputDamage(absorbedDamage, "cero_doble");
    }

    /**
     * Negative input clamps to 0; 10 absorbed gives 13 for NORMAL, 6 per shot for TRIPLE_BURST, 5
     * for EXTENSION and 20 for BEAM.
     */
    public static float absorbedOutputDamage(float absorbedDamage, String selectedPathId) {
        return Math.max(0.0F, absorbedDamage) * DoblePath.byId(selectedPathId).damageMultiplier;
    }

    /**
     * These accessors resolve the id through byId, so an unknown id reports NORMAL's values.
     */
    public static int absorbWindowTicks(String selectedPathId) {
        return DoblePath.byId(selectedPathId).absorbWindowTicks;
    }

    public static int fireDelayTicks(String selectedPathId) {
        return DoblePath.byId(selectedPathId).fireDelayTicks();
    }

    public static int totalLockTicks(String selectedPathId) {
        return DoblePath.byId(selectedPathId).totalLockTicks();
    }

    public static int shotCount(String selectedPathId) {
        return DoblePath.byId(selectedPathId).shotCount;
    }

    /**
     * fire calls this before dealing damage, so damage arriving afterwards finds no window and is
     * not absorbed.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) return;
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(NBT_ABSORB_UNTIL);
        nbt.remove(NBT_SERIAL);
        nbt.remove(NBT_ABSORBED);
        nbt.remove(NBT_PATH);
    }

    /**
     * Stops when the caster is gone or the serial no longer matches. State is cleared before any
     * shot, so the triple burst's later shots use the damage captured here and cannot be fed by
     * new absorption. Zero banked damage means the cast fizzles after its cost was already paid.
     * EXTENSION uses a 3.0 crater, NORMAL 2.2.
     */
    private static void fire(ServerPlayer player, long serial) {
        if (!(player != null && player.level() instanceof ServerLevel level) || !isSameSequence(player, serial)) return;
        CompoundTag nbt = player.getPersistentData();
        DoblePath path = DoblePath.byId(nbt.getString(NBT_PATH).orElse(""));
        float damage = absorbedOutputDamage(nbt.getFloat(NBT_ABSORBED).orElse(0.0F), path.id);
        clearRuntimeState(player);
        if (damage <= 0.0F) return;
        if (path == DoblePath.TRIPLE_BURST) {
            fireTripleBurst(level, player, damage);
        } else if (path.beam) {
            fireBeam(level, player, damage);
        } else {
            fireProjectile(level, player, damage, path == DoblePath.EXTENSION,
                    path == DoblePath.EXTENSION ? 3.0 : 2.2);
        }
    }

    /**
     * The first shot fires at once and the others 10 and 20 ticks later; each shot reads the
     * caster's position and look when it runs and deals the full per-shot damage.
     */
    private static void fireTripleBurst(ServerLevel level, ServerPlayer player, float damage) {
        for (int i = 0; i < TRIPLE_SHOT_COUNT; i++) {
            int delay = i * TRIPLE_SHOT_GAP_TICKS;
            if (delay <= 0) {
                fireProjectile(level, player, damage, false, TRIPLE_CRATER_RADIUS);
            } else {
                KendoScheduler.runLater(level, delay, () -> fireProjectile(level, player, damage, false, TRIPLE_CRATER_RADIUS));
            }
        }
    }

    /**
     * Traces 45 blocks at radius 0.42 (58 and 0.62 for extension), hurts the direct target with
     * full damage, then splashes the impact over 2.6 blocks (4.0 for extension) with at least 3 or
     * 35% of damage, excluding the direct target so it is not hit twice; 13 damage gives a splash
     * peak of 4.55.
     */
    private static void fireProjectile(ServerLevel level, ServerPlayer player, float damage, boolean extension, double craterRadius) {
        if (!isCasterActive(level, player) || damage <= 0.0F) return;
        Vec3 origin = CeroAbilityUtils.mouthOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        double range = extension ? 58.0 : 45.0;
        double radius = extension ? 0.62 : 0.42;
        CeroAbilityUtils.LineTrace trace = CeroAbilityUtils.trace(level, player, origin, direction, range, radius);
        Vec3 impact = trace.impact();
        CeroVfx.beam(player, CeroStyle.CERO_DOBLE, origin, direction, origin.distanceTo(impact) + 0.3, 8, 0,
                extension ? 1.25F : 1.0F);
        if (trace.directTarget() != null && CeroAbilityUtils.canDamage(player, trace.directTarget())) {
            CeroAbilityUtils.hurt(level, player, trace.directTarget(), damage);
        }
        CeroAbilityUtils.damageAround(level, player, impact, extension ? 4.0 : 2.6, trace.directTarget(), Math.max(3.0F, damage * 0.35F));
        // Terrain is cratered only when the shot stopped short of full range; a block stop
        // qualifies, an entity stop only if MoveDestruction reports ground nearby. The 0.01
        // tolerance separates a full-range miss from a real stop.
        if (origin.distanceTo(impact) < range - 0.01
                && (trace.directTarget() == null || MoveDestruction.nearGround(level, impact, craterRadius))) {
            MoveDestruction.impact(level, player, "doble_shot", level.getGameTime(), impact, craterRadius, craterRadius >= 2.0 ? 2 : 1);
        }
        CeroAbilityUtils.playCeroFire(player);
    }

    /**
     * Fixed 64-block length that blocks and entities do not stop: every damageable entity along it
     * takes full damage, and beamImpact handles terrain along the same line.
     */
    private static void fireBeam(ServerLevel level, ServerPlayer player, float damage) {
        if (!isCasterActive(level, player) || damage <= 0.0F) return;
        Vec3 origin = CeroAbilityUtils.mouthOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        Vec3 end = origin.add(direction.scale(64.0));
        CeroVfx.beam(player, CeroStyle.CERO_DOBLE, origin, direction, 64.0, 12, 0, 0.7F);
        damageBeamLine(level, player, origin, end, 0.55, damage);
        MoveDestruction.beamImpact(level, player, "doble_beam", level.getGameTime(), origin, direction, 64.0, 1.0, 4.0, 2.0);
        CeroAbilityUtils.playCeroFire(player);
    }

    /**
     * Each damageable entity whose body comes within radius of the segment takes the same damage,
     * with no falloff or ordering; segments shorter than 0.01 do nothing.
     */
    private static void damageBeamLine(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double radius, float damage) {
        Vec3 segment = end.subtract(start);
        double length = segment.length();
        if (length < 0.01) return;
        AABB box = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(radius + 1.0);
        for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, entity -> CeroAbilityUtils.canDamage(player, entity))) {
            if (CombatGeometry.beamContact(target, start, end, radius).isEmpty()) continue;
            CeroAbilityUtils.hurt(level, player, target, damage);
        }
    }

    /**
     * The caster's own damage never counts. A non-living direct entity that differs from the
     * causing entity, such as a projectile fired by someone, is accepted outright. Otherwise the
     * source's text form and both entities' class names are lower-cased and searched for
     * energy-related keywords, so acceptance rests on those strings.
     */
    private static boolean isAbsorbableEnergy(DamageSource source, ServerPlayer player) {
        if (source == null) return false;
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (causing == player || direct == player) return false;
        if (direct != null && direct != causing && !(direct instanceof LivingEntity)) {
            return true;
        }
        String descriptor = (source + " " + className(direct) + " " + className(causing)).toLowerCase(Locale.ROOT);
        return descriptor.contains("cero")
                || descriptor.contains("kido")
                || descriptor.contains("reishi")
                || descriptor.contains("beam")
                || descriptor.contains("magic")
                || descriptor.contains("missile")
                || descriptor.contains("projectile");
    }

    /**
     * The result is divided by the style's base orb radius in tryUse to scale the charge orb; BEAM
     * charges smallest and EXTENSION largest.
     */
    private static float chargeOrbRadius(DoblePath path) {
        if (path == DoblePath.BEAM) {
            return 0.48F;
        }
        if (path == DoblePath.EXTENSION) {
            return 0.64F;
        }
        return 0.58F;
    }

    /**
     * Compares against the serial saved by the latest tryUse; a cleared key reads as 0.
     */
    private static boolean isSameSequence(ServerPlayer player, long serial) {
        return player != null && player.getPersistentData().getLong(NBT_SERIAL).orElse(0L) == serial;
    }

    /**
     * Scheduled shots are skipped if the caster died or changed level since scheduling, which
     * matters most for the delayed triple-burst shots.
     */
    private static boolean isCasterActive(ServerLevel level, ServerPlayer player) {
        return player != null && player.level() == level && player.isAlive();
    }

    /**
     * Returns the fully qualified class name, or an empty string for null, used only for the
     * keyword match.
     */
    private static String className(Entity entity) {
        return entity == null ? "" : entity.getClass().getName();
    }
}
