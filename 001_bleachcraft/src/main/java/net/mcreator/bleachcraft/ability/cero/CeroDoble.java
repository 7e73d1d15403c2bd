/*
 * Runs the Cero Doble ability, which swallows incoming energy damage for a short window and fires
 * it back scaled by the chosen variant. tryUse spends Reiryoku and writes the window end, a
 * sequence serial, an absorbed total and the variant id into the player's persistent data. It then
 * roots the caster and schedules fire after the root and pause. While the window is open,
 * onIncomingDamage cancels qualifying hits and adds their amounts to the total. fire only proceeds
 * if the stored serial still matches, clears the state, and sends the converted damage as
 * projectiles or a straight beam.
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
    public static final double REI_COST = 16.0D;
    public static final float DAMAGE_MULTIPLIER = 1.30F;
    public static final float TRIPLE_DAMAGE_MULTIPLIER = 0.60F;
    public static final float EXTENSION_DAMAGE_MULTIPLIER = 0.50F;
    public static final float BEAM_DAMAGE_MULTIPLIER = 2.00F;

    /**
     * Below 2.0, so each triple-burst crater is made with intensity 1 in fireProjectile.
     */
    private static final double TRIPLE_CRATER_RADIUS = 1.6D;

    /**
     * These keys are the only state shared between tryUse, onIncomingDamage and fire. They live in
     * the player's persistent data, so they survive between ticks.
     */
    private static final String NBT_ABSORB_UNTIL = "bc_cero_doble_absorb_until";
    private static final String NBT_SERIAL = "bc_cero_doble_serial";
    private static final String NBT_ABSORBED = "bc_cero_doble_absorbed";
    private static final String NBT_PATH = "bc_cero_doble_path";

    private CeroDoble() {
    }

    /**
     * Per-variant tuning. Only BEAM sets the beam flag, and only TRIPLE_BURST fires more than one
     * shot.
     */
    enum DoblePath {
        NORMAL("cero_doble", 10, 20, 6, 1, 0, DAMAGE_MULTIPLIER, false),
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

        DoblePath(String id, int absorbWindowTicks, int rootTicks, int pauseTicks, int shotCount, int shotGapTicks, float damageMultiplier, boolean beam) {
            this.id = id;
            this.absorbWindowTicks = absorbWindowTicks;
            this.rootTicks = rootTicks;
            this.pauseTicks = pauseTicks;
            this.shotCount = shotCount;
            this.shotGapTicks = shotGapTicks;
            this.damageMultiplier = damageMultiplier;
            this.beam = beam;
        }

        /**
         * Ticks from cast to the first shot. NORMAL gives 20 + 6 = 26, EXTENSION gives 36 and BEAM
         * gives 60 + 0 = 60.
         */
        int fireDelayTicks() {
            return this.rootTicks + this.pauseTicks;
        }

        /**
         * TRIPLE_BURST gives 26 + 2 * 10 = 46, which matches shots at 26, 36 and 46 from
         * fireTripleBurst.
         */
        int totalLockTicks() {
            return this.fireDelayTicks() + Math.max(0, this.shotCount - 1) * this.shotGapTicks;
        }

        /**
         * Case- and space-insensitive, with NORMAL returned for null or unknown ids.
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
     * Fails without spending when there is no player or no server level. Each cast overwrites the
     * serial and resets the absorbed total to 0, so a fire scheduled by an earlier cast finds a
     * different serial and does nothing. The serial is game time XOR the UUID's low bits. The
     * absorb window always closes before fire runs: for NORMAL, 10 ticks against 26.
     */
    public static boolean tryUse(ServerPlayer player, String selectedPathId) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for Cero Doble.")) {
            return false;
        }

        DoblePath path = DoblePath.byId(selectedPathId);
        long now = level.getGameTime();
        long serial = now ^ player.getUUID().getLeastSignificantBits();
        CompoundTag nbt = player.getPersistentData();
        nbt.putLong(NBT_ABSORB_UNTIL, now + path.absorbWindowTicks);
        nbt.putLong(NBT_SERIAL, serial);
        nbt.putFloat(NBT_ABSORBED, 0.0F);
        nbt.putString(NBT_PATH, path.id);

        // The root lasts the full lock, so with TRIPLE_BURST the caster stays rooted until the
        // third shot. The charge orb lasts until the first shot.
        CeroAbilityUtils.rootAndSilence(player, path.totalLockTicks(), "cero_doble");
        AbilityUtils.forceSwing(player);
        CeroAbilityUtils.playCeroCharge(player);
        CeroVfx.charge(
                player,
                CeroStyle.CERO_DOBLE,
                CeroAbilityUtils.mouthOrigin(player),
                CeroAbilityUtils.look(player),
                path.fireDelayTicks(),
                chargeOrbRadius(path) / CeroStyle.CERO_DOBLE.orbRadius
        );
        KendoScheduler.runLater(level, path.fireDelayTicks(), () -> fire(player, serial));
        return true;
    }

    /**
     * Acts only on a server player with an open window. A missing or zero end tick means no
     * window. The check is inclusive, so a hit landing exactly on the end tick still counts.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        long absorbUntil = nbt.getLong(NBT_ABSORB_UNTIL).orElse(0L);
        if (absorbUntil <= 0L || level.getGameTime() > absorbUntil) {
            return;
        }
        // Hits of zero or less, and hits that fail the energy test, pass through untouched.
        if (event.getAmount() <= 0.0F || !isAbsorbableEnergy(event.getSource(), player)) {
            return;
        }

        // The amount is added to the total, then the event is zeroed and cancelled so the caster
        // takes none of it.
        nbt.putFloat(NBT_ABSORBED, nbt.getFloat(NBT_ABSORBED).orElse(0.0F) + Math.max(0.0F, event.getAmount()));
        event.setAmount(0.0F);
        event.setCanceled(true);

        Vec3 mouth = CeroAbilityUtils.mouthOrigin(player);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, mouth.x, mouth.y, mouth.z, 24, 0.28D, 0.20D, 0.28D, 0.03D);
    }

    public static float absorbedOutputDamage(float absorbedDamage) {
        return absorbedOutputDamage(absorbedDamage, "cero_doble");
    }

    /**
     * Negative input clamps to 0. For 20 absorbed damage, NORMAL gives 26, BEAM 40, EXTENSION 10,
     * and TRIPLE_BURST 12 per shot.
     */
    public static float absorbedOutputDamage(float absorbedDamage, String selectedPathId) {
        return Math.max(0.0F, absorbedDamage) * DoblePath.byId(selectedPathId).damageMultiplier;
    }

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
     * Removes all four keys. After this, onIncomingDamage reads an end tick of 0 and stops
     * absorbing, and any pending fire fails its serial check.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.remove(NBT_ABSORB_UNTIL);
        nbt.remove(NBT_SERIAL);
        nbt.remove(NBT_ABSORBED);
        nbt.remove(NBT_PATH);
    }

    /**
     * The variant is read back from the stored data rather than captured in the scheduled task.
     * State is cleared before firing, so a second fire with the same serial does nothing. If
     * nothing was absorbed, nothing fires, although the Reiryoku was already spent.
     */
    private static void fire(ServerPlayer player, long serial) {
        if (player == null || !(player.level() instanceof ServerLevel level) || !isSameSequence(player, serial)) {
            return;
        }
        CompoundTag nbt = player.getPersistentData();
        DoblePath path = DoblePath.byId(nbt.getString(NBT_PATH).orElse(""));
        float damage = absorbedOutputDamage(nbt.getFloat(NBT_ABSORBED).orElse(0.0F), path.id);
        clearRuntimeState(player);
        if (damage <= 0.0F) {
            return;
        }

        if (path == DoblePath.TRIPLE_BURST) {
            fireTripleBurst(level, player, damage);
        } else if (path.beam) {
            fireBeam(level, player, damage);
        } else {
            // NORMAL uses crater radius 2.2 and EXTENSION uses 3.0, so both get crater intensity 2
            // in fireProjectile.
            fireProjectile(level, player, damage, path == DoblePath.EXTENSION, path == DoblePath.EXTENSION ? 3.0D : 2.2D);
        }
    }

    /**
     * Shots go out at 0, 10 and 20 ticks after fire, and each deals the full converted damage.
     * Later shots aim from the caster's current look and are skipped if the caster died or left
     * the level.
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
     * EXTENSION traces farther and wider (58 and 0.62) than the others (45 and 0.42). The beam
     * visual reaches the traced impact plus 0.3.
     */
    private static void fireProjectile(ServerLevel level, ServerPlayer player, float damage, boolean extension, double craterRadius) {
        if (!isCasterActive(level, player) || damage <= 0.0F) {
            return;
        }
        Vec3 origin = CeroAbilityUtils.mouthOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        double range = extension ? 58.0D : 45.0D;
        double radius = extension ? 0.62D : 0.42D;
        CeroAbilityUtils.LineTrace trace = CeroAbilityUtils.trace(level, player, origin, direction, range, radius);
        Vec3 impact = trace.impact();
        CeroVfx.beam(player, CeroStyle.CERO_DOBLE, origin, direction, origin.distanceTo(impact) + 0.3D, 8, 0, extension ? 1.25F : 1.00F);

        // Only a directly traced target that passes canDamage takes the full amount.
        if (trace.directTarget() != null && CeroAbilityUtils.canDamage(player, trace.directTarget())) {
            trace.directTarget().hurtServer(level, player.damageSources().playerAttack(player), damage);
            trace.directTarget().hurtMarked = true;
        }
        // Splash damage is 35% of the shot with a floor of 3. For example, 26 gives 9.1, while 6
        // gives 3.
        CeroAbilityUtils.damageAround(level, player, impact, extension ? 4.0D : 2.6D, trace.directTarget(), Math.max(3.0F, damage * 0.35F));
        // A crater is made only when the trace stopped short of full range, and then only if
        // nothing was hit directly or the hit point is near the ground. Crater radius 2.0 and
        // above uses intensity 2.
        if (origin.distanceTo(impact) < range - 0.01D && (trace.directTarget() == null || MoveDestruction.nearGround(level, impact, craterRadius))) {
            MoveDestruction.impact(level, player, "doble_shot", level.getGameTime(), impact, craterRadius, craterRadius >= 2.0D ? 2 : 1);
        }
        CeroAbilityUtils.playCeroFire(player);
    }

    /**
     * Unlike projectiles, the beam is not traced. It always spans a fixed 64 blocks and damages
     * everything along that line, with a 0.55 radius.
     */
    private static void fireBeam(ServerLevel level, ServerPlayer player, float damage) {
        if (!isCasterActive(level, player) || damage <= 0.0F) {
            return;
        }
        Vec3 origin = CeroAbilityUtils.mouthOrigin(player);
        Vec3 direction = CeroAbilityUtils.look(player);
        double range = 64.0D;
        Vec3 end = origin.add(direction.scale(range));
        CeroVfx.beam(player, CeroStyle.CERO_DOBLE, origin, direction, range, 12, 0, 0.70F);
        damageBeamLine(level, player, origin, end, 0.55D, damage);
        MoveDestruction.beamImpact(level, player, "doble_beam", level.getGameTime(), origin, direction, range, 1.0D, 4.0D, 2.0D);
        CeroAbilityUtils.playCeroFire(player);
    }

    /**
     * A segment shorter than 0.01 is skipped, which also avoids normalizing a zero vector. The box
     * around the segment, grown by radius + 1, is a coarse first filter before the exact distance
     * test.
     */
    private static void damageBeamLine(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double radius, float damage) {
        Vec3 segment = end.subtract(start);
        double length = segment.length();
        if (length < 0.01D) {
            return;
        }
        Vec3 direction = segment.normalize();
        AABB box = new AABB(
                Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.min(start.z, end.z),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y),
                Math.max(start.z, end.z)
        ).inflate(radius + 1.0D);

        for (LivingEntity target : CombatGeometry.livingEntities(
                level,
                player,
                box,
                entity -> CeroAbilityUtils.canDamage(player, entity)
        )) {
            // Multipart targets use the point where their parts meet the beam, and are skipped
            // when there is none. Other targets use a point at 55% of their height.
            Vec3 center = CombatGeometry.multipart(target)
                    ? CombatGeometry.clip(target, start, end, radius).orElse(null)
                    : target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
            if (center == null) {
                continue;
            }
            // The point is projected onto the beam, and targets behind the start or past the end
            // are dropped.
            double along = center.subtract(start).dot(direction);
            if (along < 0.0D || along > length) {
                continue;
            }
            Vec3 closest = start.add(direction.scale(along));
            // The hit allowance grows with target width. A 0.6-wide target gets 0.55 + 0.348 =
            // 0.898. The hurt marker is set only when the hurt call reports success.
            double allowed = radius + target.getBbWidth() * 0.58D;
            if (center.distanceToSqr(closest) <= allowed * allowed && target.hurtServer(level, player.damageSources().playerAttack(player), damage)) {
                target.hurtMarked = true;
            }
        }
    }

    /**
     * Damage caused directly by the caster never counts. A non-living direct source that differs
     * from the causer, such as a thrown entity, always counts. Otherwise the source text and both
     * class names are lowercased and searched for energy-like words.
     */
    private static boolean isAbsorbableEnergy(DamageSource source, ServerPlayer player) {
        if (source == null) {
            return false;
        }
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (causing == player || direct == player) {
            return false;
        }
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
     * A missing serial reads as 0, so it does not match a real sequence serial unless that serial
     * is itself 0.
     */
    private static boolean isSameSequence(ServerPlayer player, long serial) {
        return player != null && player.getPersistentData().getLong(NBT_SERIAL).orElse(0L) == serial;
    }

    /**
     * Guard for delayed shots: the caster must exist, be alive and be on the level the burst
     * started on.
     */
    private static boolean isCasterActive(ServerLevel level, ServerPlayer player) {
        return player != null && player.level() == level && player.isAlive();
    }

    private static String className(Entity entity) {
        return entity == null ? "" : entity.getClass().getName();
    }
}
