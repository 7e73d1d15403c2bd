/*
 * Casts a cero beam for players who qualify by race, hollow rank or vizard state, spending rei
 * before anything else happens. After an eight-tick charge it schedules six damage windows five
 * ticks apart and a per-tick terrain pass, each re-reading the caster's current eye position and
 * look so the beam tracks the player while held. Each window trims the ray at the first block,
 * collects living targets near that segment with clear line of sight, and damages each one.
 * Players at rank index 4 get scaled cooldown, length, width and damage; Menos-rank uses and
 * rank-4 hits are reported to the evolution services.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.cero.CeroStyle;
import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ArrancarCero {
    private static final double REI_COST = 12.0D;
    private static final int HOTBAR_COOLDOWN_TICKS = 240;
    private static final int SPECIAL_COOLDOWN_TICKS = 400;

    private static final int CHARGE_FLASH_TICKS = 8;
    /**
     * Windows run at offsets 0, 5, 10, 15, 20 and 25 after firing, so an unscaled target caught in
     * every window takes 6 × 6 = 36 damage.
     */
    private static final int DAMAGE_WINDOW_INTERVAL_TICKS = 5;

    private static final int DAMAGE_WINDOW_COUNT = 6;
    private static final float DAMAGE_PER_WINDOW = 6.0F;
    private static final double BASE_BEAM_RADIUS = 0.65D;
    /**
     * Four times the base radius; fireBeamWindows treats any radius above 1.5 × base (0.975) as
     * the special beam for terrain damage.
     */
    private static final double SPECIAL_BEAM_RADIUS = 2.60D;
    private static final double BEAM_LENGTH = 20.0D;

    private static final String ANIM_ATTACK_CERO = "attack_cero";
    private static final int ATTACK_CERO_ANIM_TICKS = 68;
    private static final String BASIC_CERO_ID = "cero";

    private ArrancarCero() {
    }

    public static boolean tryUseHotbar(ServerPlayer player) {
        // The hotbar path never allows the vizard route, so only Menos/Vasto ranks or arrancar
        // data qualify here.
        return tryUse(player, false, BASE_BEAM_RADIUS, HOTBAR_COOLDOWN_TICKS);
    }

    public static boolean tryUseSpecialSlot(ServerPlayer player) {
        // The special slot always draws the vizard style, whatever hollow form the player has.
        return tryUse(player, true, SPECIAL_BEAM_RADIUS, SPECIAL_COOLDOWN_TICKS);
    }

    public static int getHotbarCooldownTicks() {
        return HOTBAR_COOLDOWN_TICKS;
    }

    /**
     * Vasto Lorde hollows get their evolution-tier cooldown; everyone else keeps the base value.
     */
    public static int getHotbarCooldownTicks(ServerPlayer player) {
        if (!isVasto(player)) {
            return HOTBAR_COOLDOWN_TICKS;
        }
        return VastoEvolutionService.reduceVastoCeroCooldown(player, HOTBAR_COOLDOWN_TICKS);
    }

    private static boolean isVasto(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Rank index 4 is read as Vasto here; isMenosOrVastoHollow also accepts index 2.
        return HollowForms.rankIndex(player) == 4;
    }

    private static double beamLength(ServerPlayer player) {
        if (!isVasto(player)) {
            return BEAM_LENGTH;
        }
        return VastoEvolutionService.scaleVastoCeroLength(player, BEAM_LENGTH);
    }

    public static int getSpecialCooldownTicks() {
        return SPECIAL_COOLDOWN_TICKS;
    }

    public static int getGuardTicks() {
        return 46;
    }

    private static boolean tryUse(ServerPlayer player, boolean allowVizard, double beamRadius, int cooldownTicks) {
        if (player == null || !(player.level() instanceof ServerLevel level) || player.level().isClientSide()) {
            return false;
        }
        if (!qualifiesForCero(player, allowVizard)) {
            return false;
        }
        // Rei is spent only after qualification passes, so an unqualified player loses nothing and
        // gets no message.
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            sendActionBar(player, "Not enough Reiryoku for Cero.");
            return false;
        }

        AbilityUtils.forceSwing(player);
        sendCeroCastAnimation(player);

        // Origin and direction captured here feed only the charge flash; the firing code reads
        // them again from the player.
        final Vec3 origin = mouthOrigin(player);
        final Vec3 direction = safeLook(player);
        final CeroStyle style = styleFor(player, allowVizard);
        CeroVfx.charge(player, style, origin, direction, CHARGE_FLASH_TICKS, 1.0F);
        playCharge(level, player);

        // Recorded at cast time, before the charge ends, so the use counts even if the caster dies
        // before firing.
        recordUse(player);
        // Damage windows start after the charge flash.
        KendoScheduler.runLater(level, CHARGE_FLASH_TICKS, () -> {
            // A caster who died or left a server level during the charge gets no beam, though rei
            // is already spent.
            if (!isCasterActive(player)) {
                return;
            }
            playFire(level, player);
            fireBeamWindows(player,
                    isVasto(player) ? VastoEvolutionService.scaleVastoCeroWidth(player, beamRadius) : beamRadius,
                    style);
        });
        // Both entry points pass positive cooldowns, so any cast that got this far returns true.
        return cooldownTicks > 0;
    }

    /**
     * Falls back to the arrancar style for any form other than Menos and the two Vasto forms.
     */
    static CeroStyle styleFor(ServerPlayer player, boolean specialSlot) {
        if (specialSlot) {
            return CeroStyle.VIZARD_CERO;
        }

        HollowForm form = HollowForms.resolve(player);
        if (form == HollowForm.MENOS) {
            return CeroStyle.GILLIAN_PIXEL;
        }
        if (form == HollowForm.VASTO_WATER) {
            return CeroStyle.VASTO_WATER;
        }
        if (form == HollowForm.VASTO_WHITE) {
            return CeroStyle.VASTO_WHITE;
        }
        return CeroStyle.ARRANCAR_CERO;
    }

    private static boolean isMenosOrVastoHollow(ServerPlayer player) {
        int rank = HollowForms.rankIndex(player);
        return rank == 2
                || rank == 4;
    }

    private static void recordUse(ServerPlayer player) {
        // Failures in evolution tracking are swallowed so they cannot abort a cast.
        try {
            if (HollowForms.rankIndex(player) == 2) {
                MenosEvolutionService.recordAbilityUse(player, BASIC_CERO_ID);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static void recordHit(ServerPlayer player, LivingEntity target) {
        // Same guard for hits, so a tracking error never interrupts the damage loop.
        try {
            if (HollowForms.rankIndex(player) == 4) {
                VastoEvolutionService.recordAbilityHit(player, target, BASIC_CERO_ID);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean qualifiesForCero(ServerPlayer player, boolean allowVizard) {
        BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
        // Missing data or a null race rejects the cast outright.
        if (data == null || data.Race == null) {
            return false;
        }

        String race = data.Race.trim().toLowerCase(Locale.ROOT);
        // Because && binds tighter than ||, a race containing "vizard" qualifies on its own while
        // "shinigami" also needs VizardUnlocked; either way the result is just whether vizard is
        // active, with no fallthrough.
        if (allowVizard && (race.contains("vizard") || race.contains("shinigami") && data.VizardUnlocked)) {
            return data.VizardActive;
        }
        // A special-slot caster who is not vizard-eligible skips this and can still qualify
        // through the arrancar check below.
        if (!allowVizard && isMenosOrVastoHollow(player)) {
            return true;
        }
        return CeroSkills.isArrancar(data);
    }

    private static void sendCeroCastAnimation(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables data = BleachcraftModVariables.get(player);
        // The cast animation is sent only to arrancar players or those in Menos form; other
        // qualifying casters fire without it.
        if (player != null && (CeroSkills.isArrancar(data)
                || HollowForms.resolve(player) == HollowForm.MENOS)) {
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                    player,
                    ANIM_ATTACK_CERO,
                    ATTACK_CERO_ANIM_TICKS,
                    false,
                    1.0F
            );
        }
    }

    private static void fireBeamWindows(ServerPlayer player, double beamRadius, CeroStyle style) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        // One beam entity for the whole cast, aimed along the same ray the damage uses.
        final CeroEntity held = style.kind == CeroStyle.Kind.BEAM
                ? CeroVfx.beam(player, style, mouthOrigin(player), safeLook(player),
                        beamLength(player), 30, 0, 1.0F)
                : null;
        // Game time at firing; castTick * 64 is passed unchanged on every terrain tick of this
        // cast.
        long castTick = level.getGameTime();
        for (int window = 0; window < DAMAGE_WINDOW_COUNT; window++) {
            final int windowIndex = window;
            // Each window captures the same radius, style and beam entity, but reads aim and
            // position when it runs.
            KendoScheduler.runLater(level, windowIndex * DAMAGE_WINDOW_INTERVAL_TICKS, () ->
                    fireBeamWindow(player, beamRadius, style, held)
            );
        }

        // Terrain destruction runs every tick of the hold along the same ray.
        final int holdTicks = 25;
        // A Vasto hotbar radius scaled past 0.975 would also take the special terrain values.
        final boolean special = beamRadius > BASE_BEAM_RADIUS * 1.5D;
        // Schedules 26 passes, tick 0 through 25 inclusive, with progress stepping from 0.0 to 1.0
        // in twenty-fifths.
        for (int tick = 0; tick <= holdTicks; tick++) {
            final double progress = (double) tick / holdTicks;
            KendoScheduler.runLater(level, tick, () -> {
                if (!isCasterActive(player)) {
                    return;
                }
                MoveDestruction.beamHold(
                        player.level(), player,
                        special ? "cero_special" : "cero",
                        castTick * 64L + 0L,
                        progress,
                        mouthOrigin(player), safeLook(player), beamLength(player),
                        special ? 2.0D : 1.0D,
                        special ? 4.0D : 2.5D,
                        special ? 5.0D : 3.0D);
            });
        }
    }

    private static void fireBeamWindow(ServerPlayer player, double beamRadius, CeroStyle style,
                                       CeroEntity held) {
        if (!isCasterActive(player)) {
            // Stops the held beam once the caster is gone; the remaining windows land here too and
            // do nothing else.
            CeroVfx.stop(held);
            return;
        }

        ServerLevel level = player.level();
        Vec3 start = mouthOrigin(player);
        Vec3 direction = safeLook(player);
        // The segment ends at the first solid block, so targets behind a wall are outside the
        // projection range below.
        Vec3 end = blockAwareEnd(level, player, start, direction, beamLength(player));
        // The held beam follows the damage ray; without one, a pulse is drawn instead.
        if (held != null) {
            CeroVfx.follow(held, start, direction);
        } else {
            CeroVfx.pulse(player, style, start, direction, beamLength(player), 1.0F);
        }

        List<LivingEntity> targets = findTargets(level, player, start, end, beamRadius);
        for (LivingEntity target : targets) {
            // Damage is recomputed per target, so Vasto scaling follows the player's current state
            // in each window.
            float dealtDamage = isVasto(player)
                    ? VastoEvolutionService.scaleVastoCeroDamage(player, DAMAGE_PER_WINDOW)
                    : DAMAGE_PER_WINDOW;
            // Each window is a separate hit: invulnerability is cleared for the hit and
            // restored if the hit did not land.
            int prevInvuln = target.invulnerableTime;
            // Zeroing invulnerability lets windows five ticks apart each land; the old value is
            // put back when hurtServer reports no hit, leaving other damage timing untouched.
            target.invulnerableTime = 0;
            boolean done = AbilityHurtSound.muted(() ->
                    target.hurtServer(level, player.damageSources().playerAttack(player), dealtDamage));
            if (!done) target.invulnerableTime = prevInvuln;
            if (done) {
                // Setting hurtMarked makes the server send the target's velocity to clients after
                // the hit.
                target.hurtMarked = true;
                recordHit(player, target);
            }
        }
    }

    private static List<LivingEntity> findTargets(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double beamRadius) {
        List<LivingEntity> result = new ArrayList<>();
        Vec3 beam = end.subtract(start);
        double length = beam.length();
        // A ray blocked almost at the mouth, under 0.01 long, hits nobody.
        if (length < 0.01D) {
            return result;
        }

        Vec3 direction = beam.normalize();
        // Radii below 0.35 are raised to 0.35 for hit testing.
        double actualRadius = Math.max(0.35D, beamRadius);
        // The broad-phase box spans the segment and is padded by radius plus one block so wide
        // targets near the ends are still gathered.
        AABB box = new AABB(
                Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.min(start.z, end.z),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y),
                Math.max(start.z, end.z)
        ).inflate(actualRadius + 1.0D);

        // Multipart targets are tested by segment intersection against their real boxes.
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, box,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
            Vec3 validationPoint;
            if (CombatGeometry.multipart(candidate)) {
                // Multipart entities are tested at the point where the segment meets their real
                // boxes; if there is none they are skipped.
                validationPoint = CombatGeometry.clip(candidate, start, end, actualRadius).orElse(null);
            } else {
                validationPoint = targetCenter(candidate);
            }
            if (validationPoint == null) {
                continue;
            }
            Vec3 toTarget = validationPoint.subtract(start);
            double along = toTarget.dot(direction);

            // Points projecting behind the mouth or past the trimmed end are rejected, so the hit
            // region has flat ends.
            if (along < 0.0D || along > length) {
                continue;
            }

            Vec3 nearestPoint = start.add(direction.scale(along));
            // Tolerance grows with target width; for the base radius and a 0.6-wide target, 0.65 +
            // 0.6 × 0.58 = 0.998 blocks from the ray.
            double targetRadius = actualRadius + candidate.getBbWidth() * 0.58D;

            if (validationPoint.distanceToSqr(nearestPoint) > targetRadius * targetRadius) {
                continue;
            }

            // Line of sight to the target must be clear of blocks.
            BlockHitResult blocked = level.clip(new ClipContext(start, validationPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (blocked.getType() != HitResult.Type.MISS) {
                continue;
            }

            result.add(candidate);
        }

        return result;
    }

    private static Vec3 blockAwareEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 direction, double range) {
        Vec3 end = start.add(direction.scale(range));
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
    }

    private static Vec3 mouthOrigin(ServerPlayer player) {
        Vec3 look = safeLook(player);
        Vec3 eye = player.getEyePosition(1.0F);
        // The beam starts 0.56 blocks ahead of the eyes along the look and 0.18 below them.
        return eye.add(look.scale(0.56D)).add(0.0D, -0.18D, 0.0D);
    }

    private static Vec3 targetCenter(LivingEntity target) {
        return target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
    }

    private static Vec3 safeLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        // A near-zero look vector falls back to +Z so normalize never divides by zero.
        if (look.lengthSqr() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return look.normalize();
    }

    private static boolean isCasterActive(ServerPlayer player) {
        return player != null && player.isAlive() && player.level() instanceof ServerLevel;
    }

    private static void playCharge(ServerLevel level, ServerPlayer player) {
        // Uses the registered cero sound when bound, otherwise a vanilla sound with adjusted
        // volume and pitch.
        if (BleachSounds.CERO_BASIC.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), (SoundEvent) BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.8F, 0.55F);
        }
    }

    private static void playFire(ServerLevel level, ServerPlayer player) {
        if (BleachSounds.CERO_SHORT.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), (SoundEvent) BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.9F, 0.75F);
        }
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }
}
