/*
 * Runs the server side of five Sakanade techniques, chosen by normalized technique id. tryUse
 * sends each id to a cast method that checks Shikai or Bankai eligibility, picks a target from the
 * player's aim, spends Reiryoku and then schedules the move's timed steps through KendoScheduler.
 * Scheduled steps hold only the level and the player and target UUIDs, look the entities up again
 * when they run, and skip or cut short their work when an entity is gone. Multi-step moves keep
 * their progress in the player's persistent NBT (serials, deadlines, saved gravity, Sweet Scent
 * origin and targets), which clearRuntimeState wipes. Casts return a CastResult with the cooldown
 * to apply.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server-side logic for the Sakanade moves: targeting, damage, crowd control and teleportation.
 */
public final class SakanadeMovesServer {
    /**
     * Cooldowns in ticks at 20 ticks per second, so CD_C is 560 ticks (28 s); cooldownTicks and
     * CastResult.success hand them to callers.
     */
    public static final int CD_C = 28 * 20;
    public static final int CD_X = 36 * 20;
    public static final int CD_Z = 52 * 20;
    public static final int CD_G = 46 * 20;
    public static final int CD_R = 30 * 20;

    /**
     * Reiryoku costs passed to spendRei; when AbilityUtils.spendRei refuses, the cast fails with
     * an action-bar message instead of proceeding.
     */
    private static final double COST_C = 14.0;
    private static final double COST_X = 14.0;
    private static final double COST_Z = 16.0;
    private static final double COST_G = 18.0;
    private static final double COST_R = 8.0;

    /**
     * TARGET_RANGE bounds rayTarget and the range check in damageIfStillValid; BANKAI_TARGET_RANGE
     * bounds strictCrosshairTarget and the G strike range check; TARGET_PICK_RADIUS is the box
     * inflation and smallest allowed miss distance in rayTarget.
     */
    private static final double TARGET_RANGE = 12.0;
    private static final double BANKAI_TARGET_RANGE = 16.0;
    private static final double TARGET_PICK_RADIUS = 2.25;
    /**
     * The first-slash delay is clamped to 5..10 ticks and serves both as the number of dash steps
     * and as the tick on which performCollapseSlash runs.
     */
    private static final int C_FIRST_SLASH_MIN_DELAY_TICKS = 5;
    private static final int C_FIRST_SLASH_MAX_DELAY_TICKS = 10;
    private static final int C_SECOND_SLASH_DELAY_TICKS = 10;
    private static final int C_SLASH_DAMAGE_DELAY_TICKS = 2;
    private static final int C_SLASH_1_ANIM_TICKS = 4;
    private static final int C_SLASH_2_ANIM_TICKS = 5;
    private static final int C_END_ANIM_TICKS = 6;
    /**
     * Dash speed is the largest horizontal velocity per tick; the stop distance is the smallest
     * gap kept from the target, widened for wide targets.
     */
    private static final double C_DASH_SPEED = 1.18;
    private static final double C_DASH_STOP_DISTANCE = 1.15;
    /**
     * Flashsteps land 1.35 blocks from the target; the 5.75-block staging point is used only as a
     * possible start of the particle trail.
     */
    private static final double C_FLASHSTEP_NEAR_DISTANCE = 1.35;
    private static final double C_FLASHSTEP_STAGING_DISTANCE = 5.75;
    private static final float C_DAMAGE = 17.0f;
    /**
     * Inversion length applied by the second C slash only; the first slash passes 0 and applies
     * none.
     */
    private static final int C_INVERSION_TICKS = 100;

    /**
     * Persistent-data keys for a running C dash; the serial ties scheduled steps to one cast so
     * steps left over from an older cast fail isActiveC.
     */
    private static final String NBT_C_UNTIL = "bc_sak_c_interrupt_until";
    private static final String NBT_C_SERIAL = "bc_sak_c_serial";
    private static final String NBT_C_CANCEL = "bc_sak_c_cancel";
    private static final String NBT_C_PREV_NO_GRAVITY = "bc_sak_c_prev_no_gravity";

    /**
     * The X effect fires 15 ticks into a 24-tick animation, during which the caster is under hard
     * crowd control.
     */
    private static final int X_INVERSION_EFFECT_DELAY_TICKS = 15;
    private static final int X_INVERSION_ANIM_TICKS = 24;
    private static final float X_DAMAGE = 23.5f;
    private static final int X_INVERSION_TICKS = 200;
    /**
     * Pink strength passed to SakanadeInvertedWorld.apply by X, the Sweet Scent finish and the
     * second C slash.
     */
    private static final float SOURCE_INVERSION_PINK_STRENGTH = 0.35f;

    /**
     * R swaps positions 10 ticks after the cast and applies a 40-tick inversion to the target.
     */
    private static final int R_SWAP_DELAY_TICKS = 10;
    private static final float R_DAMAGE = 10.5f;
    private static final int R_INVERSION_TICKS = 40;

    /**
     * Sweet Scent area: radiusBox makes a 32-block-wide box around the stored origin, reaching 4
     * blocks above and below it.
     */
    private static final double SWEET_SCENT_RADIUS = 16.0;
    /**
     * The spin lasts 40 ticks, then a 15-tick end animation; the recast window stays open 40 ticks
     * after the spin finishes.
     */
    private static final int Z_SPIN_TICKS = 40;
    private static final int Z_END_ANIM_TICKS = 15;
    private static final int Z_RECAST_TICKS = 40;
    private static final float Z_RECAST_DAMAGE = 34.0f;
    private static final int Z_RECAST_STUN_TICKS = 20;

    private static final String ANIM_C_DASH_LOOP = "sakanade_collapse_dash_loop";
    private static final String ANIM_C_SLASH_1 = "sakanade_collapse_slash_1";
    private static final String ANIM_C_SLASH_2 = "sakanade_collapse_slash_2";
    private static final String ANIM_C_END = "sakanade_collapse_end";
    private static final String ANIM_X_INVERSION = "sakanade_inversion";
    private static final String ANIM_Z_LOOP = "sakanade_sweetscent_loop";
    private static final String ANIM_Z_END = "sakanade_sweetscent_end";

    /**
     * Sweet Scent keys: spin deadline, recast deadline, cast serial, comma-separated target UUIDs
     * and the caster's pose at cast time.
     */
    private static final String NBT_Z_CAST_UNTIL = "bc_sak_z_cast_until";
    private static final String NBT_Z_RECAST_UNTIL = "bc_sak_z_recast_until";
    private static final String NBT_Z_SERIAL = "bc_sak_z_serial";
    private static final String NBT_Z_TARGETS = "bc_sak_z_targets";
    private static final String NBT_Z_ORIGIN_X = "bc_sak_z_origin_x";
    private static final String NBT_Z_ORIGIN_Y = "bc_sak_z_origin_y";
    private static final String NBT_Z_ORIGIN_Z = "bc_sak_z_origin_z";
    private static final String NBT_Z_ORIGIN_YAW = "bc_sak_z_origin_yaw";
    private static final String NBT_Z_ORIGIN_PITCH = "bc_sak_z_origin_pitch";

    /**
     * Seven strikes 5 ticks apart start at ticks 0 to 30; each damage call comes 2 ticks later, so
     * the last hit lands at tick 32, inside castG's 41-tick window.
     */
    private static final int G_STRIKE_COUNT = 7;
    private static final int G_STRIKE_INTERVAL_TICKS = 5;
    private static final float G_STRIKE_DAMAGE = 6.5f;

    private SakanadeMovesServer() {
    }

    /**
     * An id counts as implemented exactly when SakanadeSkills recognizes it as a Sakanade ability.
     */
    public static boolean isImplemented(String kendoTechniqueId) {
        return SakanadeSkills.isSakanadeAbility(kendoTechniqueId);
    }

    /**
     * Ids that normalize to none of the five techniques get a cooldown of 0.
     */
    public static int cooldownTicks(String kendoTechniqueId) {
        return switch (SakanadeSkills.normalize(kendoTechniqueId)) {
            case "sakanade_c" -> CD_C;
            case "sakanade_x" -> CD_X;
            case "sakanade_z" -> CD_Z;
            case "sakanade_g" -> CD_G;
            case "sakanade_r" -> CD_R;
            default -> 0;
        };
    }

    /**
     * True only while the recast window opened by finishSweetScentSpin is still running; a null
     * player, any other id or a non-server level gives false.
     */
    public static boolean isActiveRecast(ServerPlayer player, String kendoTechniqueId) {
        if (player == null || !"sakanade_z".equals(SakanadeSkills.normalize(kendoTechniqueId)) || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // A missing key reads as 0, which is not greater than the game time, so no stored window
        // means no recast.
        long until = player.getPersistentData().getLongOr(NBT_Z_RECAST_UNTIL, 0L);

        return until > level.getGameTime();
    }

    /**
     * Dispatches on the normalized id; an unknown id returns CastResult.FAIL without side effects.
     */
    public static CastResult tryUse(ServerPlayer player, int slot1to9, String kendoTechniqueId) {
        String id = SakanadeSkills.normalize(kendoTechniqueId);

        return switch (id) {
            case "sakanade_c" -> castC(player);
            case "sakanade_x" -> castX(player);
            case "sakanade_z" -> castZ(player);
            case "sakanade_g" -> castG(player);
            case "sakanade_r" -> castR(player);
            default -> CastResult.FAIL;
        };
    }

    /**
     * Wipes every C and Z runtime key and the shared block-moves flag, then forces gravity back on
     * and invulnerability off whatever their earlier values, and sends an empty animation state.
     */
    public static void clearRuntimeState(ServerPlayer player) {
        if (player == null) return;

        var tag = player.getPersistentData();

        tag.remove(NBT_C_UNTIL);
        tag.remove(NBT_C_SERIAL);
        tag.remove(NBT_C_CANCEL);
        tag.remove(NBT_C_PREV_NO_GRAVITY);
        // This also removes the Z serial, so pending spin ticks and the finish step read 0 and
        // return early, unless that serial was itself 0.
        clearSweetScentRecast(tag);
        tag.remove(NBT_Z_CAST_UNTIL);
        tag.remove("bc_sak_block_moves");
        player.setNoGravity(false);
        player.setInvulnerable(false);
        clearSakanadeAnim(player);
    }

    /**
     * Eligibility and target are checked before spendRei, so a cast with no target costs no
     * Reiryoku.
     */
    private static CastResult castC(ServerPlayer player) {
        if (!canUseShikaiMove(player)) return CastResult.FAIL;

        LivingEntity target = rayTarget(player, TARGET_RANGE);

        if (target == null) {
            sendActionBar(player, "No target in range.");

            return CastResult.FAIL;
        }

        if (!spendRei(player, COST_C, "Sakanade C")) return CastResult.FAIL;

        ServerLevel level = player.level();
        // Game time XOR the low UUID bits; a recast on a later tick stores a different serial, so
        // the dash steps and slash of the earlier cast stop at isActiveC.
        long serial = level.getGameTime() ^ player.getUUID().getLeastSignificantBits();
        // Example: a target 8 blocks away with width 0.6 gives a delay of 8 ticks (see
        // firstSlashDelayTicks).
        int firstSlashDelay = firstSlashDelayTicks(player, target);
        var data = player.getPersistentData();

        data.putLong(NBT_C_UNTIL, level.getGameTime() + firstSlashDelay);
        data.putLong(NBT_C_SERIAL, serial);
        data.putBoolean(NBT_C_CANCEL, false);
        // The gravity flag is saved before any dash step turns gravity off, so restoreCDashPhysics
        // can put the player's own setting back.
        data.putBoolean(NBT_C_PREV_NO_GRAVITY, player.isNoGravity());
        AbilityUtils.forceSwing(player);
        playSakanadeSound(level, player, BleachSounds.SAKANADE_DASH, 0.95f, 1.0f);
        // The lock covers dash, the gap to the second slash, its animation and the end animation:
        // with an 8-tick dash that is 8 + 10 + 5 + 6 = 29 ticks.
        CombatControlService.lockAbilities(player, firstSlashDelay + C_SECOND_SLASH_DELAY_TICKS + C_SLASH_2_ANIM_TICKS + C_END_ANIM_TICKS);
        sendSakanadeAnim(player, ANIM_C_DASH_LOOP, firstSlashDelay, true);

        UUID playerId = player.getUUID();
        UUID targetId = target.getUUID();

        // One step per tick from 0 to delay minus 1; each looks both entities up again and
        // recomputes the velocity toward the target's current position.
        for (int step = 0; step < firstSlashDelay; step++) {
            KendoScheduler.runLater(level, step, () -> {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
                LivingEntity live = resolveLiving(level, targetId);

                if (owner == null || live == null || !isActiveC(owner, serial)) return;

                dashToward(owner, live, C_DASH_SPEED);
            });
        }

        // The slash is queued on the tick after the last dash step.
        KendoScheduler.runLater(level, firstSlashDelay, () -> performCollapseSlash(level, playerId, targetId, serial));
        sendActionBar(player, "Sakanade C collapsed the distance.");

        return CastResult.success(CD_C);
    }

    /**
     * If the cast is stale or an entity is gone, only gravity and the animation are restored.
     * Otherwise the player flashsteps in front of the target for the first slash, vanishes for 10
     * ticks while invulnerable, then reappears behind the target for the second slash; damage
     * trails each slash by 2 ticks.
     */
    private static void performCollapseSlash(ServerLevel level, UUID playerId, UUID targetId, long serial) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        LivingEntity target = resolveLiving(level, targetId);

        if (player == null || target == null || !isActiveC(player, serial)) {
            if (player != null) {
                restoreCDashPhysics(player);
                clearSakanadeAnim(player);
            }

            return;
        }

        var data = player.getPersistentData();

        // Dropping the serial makes any later isActiveC check for this cast fail; the saved
        // gravity key is removed by restoreCDashPhysics below.
        data.remove(NBT_C_UNTIL);
        data.remove(NBT_C_SERIAL);
        data.remove(NBT_C_CANCEL);
        restoreCDashPhysics(player);
        // false lands in front of the target along its horizontal facing.
        flashstepTeleportNear(level, player, target, false);
        face(player, target);
        sendSakanadeAnim(player, ANIM_C_SLASH_1, C_SLASH_1_ANIM_TICKS, false);
        AbilityUtils.forceSwing(player);
        playSlashSfx(level, target, false, 0.96f);
        burstSlashVfx(level, player, target, false);

        KendoScheduler.runLater(level, C_SLASH_DAMAGE_DELAY_TICKS, () -> damageIfStillValid(level, playerId, targetId, C_DAMAGE, 0));

        // Both flags are read before being set so the scheduled closures can restore the player's
        // own values rather than false.
        boolean previousInvulnerable = player.isInvulnerable();
        boolean previousInvisible = player.isInvisible();

        player.setInvulnerable(true);
        player.setInvisible(true);

        KendoScheduler.runLater(level, C_SECOND_SLASH_DELAY_TICKS, () -> {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
            LivingEntity t = resolveLiving(level, targetId);

            // If either entity is gone or dead, the saved flags are restored and the second slash
            // and end animation are skipped.
            if (p == null || t == null || !p.isAlive() || !t.isAlive()) {
                if (p != null) {
                    p.setInvulnerable(previousInvulnerable);
                    p.setInvisible(previousInvisible);
                }

                return;
            }

            // true lands behind the target, opposite its facing.
            flashstepTeleportNear(level, p, t, true);
            face(p, t);
            // Visibility returns with the second slash; invulnerability stays until the
            // end-animation step.
            p.setInvisible(previousInvisible);
            sendSakanadeAnim(p, ANIM_C_SLASH_2, C_SLASH_2_ANIM_TICKS, false);
            AbilityUtils.forceSwing(p);
            playSlashSfx(level, t, true, 1.08f);
            burstSlashVfx(level, p, t, true);
            // Only this hit applies inversion, for 100 ticks.
            KendoScheduler.runLater(level, C_SLASH_DAMAGE_DELAY_TICKS, () -> damageIfStillValid(level, playerId, targetId, C_DAMAGE, C_INVERSION_TICKS));
            // Runs whenever the player is still online, even if the target died after the second
            // slash, so the saved flags are always put back on this path.
            KendoScheduler.runLater(level, C_SLASH_2_ANIM_TICKS, () -> {
                ServerPlayer finisher = level.getServer().getPlayerList().getPlayer(playerId);

                if (finisher != null) {
                    sendSakanadeAnim(finisher, ANIM_C_END, C_END_ANIM_TICKS, false);
                    finisher.setInvulnerable(previousInvulnerable);
                    finisher.setInvisible(previousInvisible);
                }
            });
        });
    }

    /**
     * Same eligibility, target and cost order as C; the caster is held for the 24-tick animation
     * and the hit, inversion and impact effects arrive at tick 15.
     */
    private static CastResult castX(ServerPlayer player) {
        if (!canUseShikaiMove(player)) return CastResult.FAIL;

        LivingEntity target = rayTarget(player, TARGET_RANGE);

        if (target == null) {
            sendActionBar(player, "No target in range.");

            return CastResult.FAIL;
        }

        if (!spendRei(player, COST_X, "Sakanade X")) return CastResult.FAIL;

        ServerLevel level = player.level();
        UUID playerId = player.getUUID();
        UUID targetId = target.getUUID();

        playSakanadeSound(level, player, BleachSounds.SAKANADE_INVERSION, 0.95f, 1.0f);
        sendSakanadeAnim(player, ANIM_X_INVERSION, X_INVERSION_ANIM_TICKS, false);
        CombatControlService.applyHardCc(player, X_INVERSION_ANIM_TICKS, true, "sakanade_x_cast");
        spawnInversionWindup(level, centerOf(target));

        KendoScheduler.runLater(level, X_INVERSION_EFFECT_DELAY_TICKS, () -> {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
            LivingEntity live = resolveLiving(level, targetId);

            // Only the owner's presence and the target being alive are checked here; there is no
            // serial, so every X cast's delayed step runs.
            if (owner == null || live == null || !live.isAlive()) return;

            live.hurtServer(level, owner.damageSources().playerAttack(owner), X_DAMAGE);
            SakanadeInvertedWorld.apply(owner, live, X_INVERSION_TICKS, true, false, false, SOURCE_INVERSION_PINK_STRENGTH);
            SakanadeInvertedWorld.consumePrimedInversion(owner, live);
            spawnInversionImpact(level, live);
        });

        sendActionBar(player, "Sakanade X inverted the target.");

        return CastResult.success(CD_X);
    }

    /**
     * One key, two modes: inside an open recast window it runs recastSweetScent for free and with
     * no cooldown; otherwise it starts a new spin that costs Reiryoku.
     */
    private static CastResult castZ(ServerPlayer player) {
        if (!canUseShikaiMove(player)) return CastResult.FAIL;

        ServerLevel level = player.level();
        var data = player.getPersistentData();
        long now = level.getGameTime();
        long recastUntil = data.getLongOr(NBT_Z_RECAST_UNTIL, 0L);

        // The recast check comes before spendRei, so the follow-up strike spends nothing.
        if (recastUntil > now) {
            recastSweetScent(level, player);
            return CastResult.success(0);
        }

        if (!spendRei(player, COST_Z, "Sakanade Z")) return CastResult.FAIL;

        // Uses the high UUID bits, unlike C's low bits; the serial lets spin and finish steps
        // ignore state written by a later cast.
        long serial = now ^ player.getUUID().getMostSignificantBits();

        data.putLong(NBT_Z_SERIAL, serial);
        data.putLong(NBT_Z_CAST_UNTIL, now + Z_SPIN_TICKS);
        // The pose saved here is both the fixed center of the spin area and the point
        // recastSweetScent returns the caster to.
        data.putDouble(NBT_Z_ORIGIN_X, player.getX());
        data.putDouble(NBT_Z_ORIGIN_Y, player.getY());
        data.putDouble(NBT_Z_ORIGIN_Z, player.getZ());
        data.putFloat(NBT_Z_ORIGIN_YAW, player.getYRot());
        data.putFloat(NBT_Z_ORIGIN_PITCH, player.getXRot());

        Vec3 center = new Vec3(player.getX(), player.getY(), player.getZ());

        playSakanadeSound(level, player, BleachSounds.SAKANADE_ACTIVATE, 0.90f, 1.0f);
        playSakanadeSound(level, player, BleachSounds.SAKANADE_INVERSION, 0.78f, 0.92f);
        // The client zone indicator and mist are sent for 80 ticks, spanning the 40-tick spin and
        // the 40-tick recast window.
        BleachNetwork.sendSakanadeZoneIndicatorToTrackingAndSelf(player, (float) SWEET_SCENT_RADIUS, 80);
        BleachNetwork.sendSakanadeMistZoneToTrackingAndSelf(player, center, (float) SWEET_SCENT_RADIUS, 80, 0.30f, 0.35f);
        sendSakanadeAnim(player, ANIM_Z_LOOP, Z_SPIN_TICKS, true);
        CombatControlService.lockAbilities(player, Z_SPIN_TICKS);

        UUID playerId = player.getUUID();

        // Spin ticks at 0, 5, ..., 35 give eight pulses; the finish step follows at tick 40.
        for (int tick = 0; tick < Z_SPIN_TICKS; tick += 5) {
            KendoScheduler.runLater(level, tick, () -> sweetScentSpinTick(level, playerId, serial));
        }

        KendoScheduler.runLater(level, Z_SPIN_TICKS, () -> finishSweetScentSpin(level, playerId, serial));
        sendActionBar(player, "Sakanade Z released Sweet Scent.");

        return CastResult.success(CD_Z);
    }

    /**
     * Needs active Bankai and the strict crosshair target; the player is invulnerable and flagged
     * with bc_sak_block_moves for 41 ticks while seven strikes circle the target.
     */
    private static CastResult castG(ServerPlayer player) {
        if (!canUseBankaiMove(player)) return CastResult.FAIL;

        LivingEntity target = strictCrosshairTarget(player, BANKAI_TARGET_RANGE);

        if (target == null) {
            sendActionBar(player, "No target in range.");

            return CastResult.FAIL;
        }

        if (!spendRei(player, COST_G, "Sakanade G")) return CastResult.FAIL;

        // 41 ticks covers the strike starts at 0 to 30, the last damage at 32 and the last slash
        // animation.
        final int allocatedTicks = 41;
        ServerLevel level = player.level();
        UUID playerId = player.getUUID();
        UUID targetId = target.getUUID();
        boolean previousInvulnerable = player.isInvulnerable();

        player.getPersistentData().putBoolean("bc_sak_block_moves", true);
        player.setInvulnerable(true);
        CombatControlService.lockAbilities(player, allocatedTicks);
        playSakanadeSound(level, player, BleachSounds.BANKAI_SAKANADE, 0.80f, 1.08f);

        for (int i = 0; i < G_STRIKE_COUNT; i++) {
            int strikeIndex = i;
            // Odd-numbered strikes use the second slash animation, sound and mirrored particle
            // line.
            boolean second = (strikeIndex & 1) == 1;

            KendoScheduler.runLater(level, strikeIndex * G_STRIKE_INTERVAL_TICKS, () -> {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
                LivingEntity live = resolveLiving(level, targetId);

                // A strike is skipped when Bankai has ended, the Bankai blade is no longer held or
                // the target is gone; the cleanup at tick 41 still runs.
                if (!isBankaiMoveReady(owner) || live == null || !live.isAlive()) return;

                // Strike i lands on a 2-block circle at angle 2πi/7, so the seven strikes step
                // around the target.
                teleportAround(level, owner, live, strikeIndex, G_STRIKE_COUNT);
                face(owner, live);
                sendSakanadeAnim(owner, second ? ANIM_C_SLASH_2 : ANIM_C_SLASH_1, second ? C_SLASH_2_ANIM_TICKS : C_SLASH_1_ANIM_TICKS, false);
                AbilityUtils.forceSwing(owner);
                // Pitch rises 0.045 per strike, from 0.90 on the first to 1.17 on the seventh.
                playSlashSfx(level, live, second, 0.90f + strikeIndex * 0.045f);
                burstSlashVfx(level, owner, live, second);
                KendoScheduler.runLater(level, C_SLASH_DAMAGE_DELAY_TICKS, () -> damageBankaiGIfStillValid(level, playerId, targetId));
            });
        }

        // Puts back the invulnerability read before the cast, drops the block-moves flag and
        // clears the animation; nothing is restored if the player is offline.
        KendoScheduler.runLater(level, allocatedTicks, () -> {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);

            if (owner == null) return;

            owner.setInvulnerable(previousInvulnerable);
            owner.getPersistentData().remove("bc_sak_block_moves");
            clearSakanadeAnim(owner);
        });

        sendActionBar(player, "Sakanade G folded the target's senses.");

        return CastResult.success(CD_G);
    }

    /**
     * Needs active Bankai and the strict crosshair target; after 10 ticks the caster and target
     * swap places, and the block-moves flag is removed at tick 25.
     */
    private static CastResult castR(ServerPlayer player) {
        if (!canUseBankaiMove(player)) return CastResult.FAIL;

        LivingEntity target = strictCrosshairTarget(player, BANKAI_TARGET_RANGE);

        if (target == null) {
            sendActionBar(player, "No target in range.");

            return CastResult.FAIL;
        }

        if (!spendRei(player, COST_R, "Sakanade R")) return CastResult.FAIL;

        ServerLevel level = player.level();
        UUID playerId = player.getUUID();
        UUID targetId = target.getUUID();

        player.getPersistentData().putBoolean("bc_sak_block_moves", true);
        playSakanadeSound(level, player, BleachSounds.SAKANADE_INVERTED_POSITION, 0.95f, 1.0f);
        sendSakanadeAnim(player, ANIM_X_INVERSION, X_INVERSION_ANIM_TICKS, false);
        CombatControlService.applyHardCc(player, X_INVERSION_ANIM_TICKS, true, "sakanade_bankai_r_cast");

        spawnInversionWindup(level, centerOf(target));

        KendoScheduler.runLater(level, R_SWAP_DELAY_TICKS, () -> performBankaiRSwap(level, playerId, targetId));
        // 15 + 10 = 25 ticks, past the 10-tick swap; a failed swap removes the flag earlier in
        // performBankaiRSwap.
        KendoScheduler.runLater(level, 15 + 10, () -> {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);

            if (owner != null) owner.getPersistentData().remove("bc_sak_block_moves");
        });

        sendActionBar(player, "Sakanade R inverted positions.");

        return CastResult.success(CD_R);
    }

    /**
     * Scheduled 2 ticks after each G strike; the hit is dropped if Bankai ended, the target is
     * gone or it is more than 16 blocks (256 squared) away.
     */
    private static void damageBankaiGIfStillValid(ServerLevel level, UUID playerId, UUID targetId) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
        LivingEntity target = resolveLiving(level, targetId);

        if (!isBankaiMoveReady(owner) || target == null || !target.isAlive()) return;
        if (CombatGeometry.distanceToSqr(target, owner) > BANKAI_TARGET_RANGE * BANKAI_TARGET_RANGE) return;

        // Clear hurt cooldown so each rapid strike lands.
        target.invulnerableTime = 0;
        target.hurtServer(level, owner.damageSources().playerAttack(owner), G_STRIKE_DAMAGE);
        SakanadeInvertedWorld.consumePrimedInversion(owner, target);
        spawnInversionImpact(level, target);
    }

    /**
     * Both poses are captured before either entity moves, so the target receives the owner's
     * original position rather than the swapped one.
     */
    private static void performBankaiRSwap(ServerLevel level, UUID playerId, UUID targetId) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
        LivingEntity target = resolveLiving(level, targetId);

        // On failure the block-moves flag is removed at once instead of waiting for the tick-25
        // cleanup.
        if (!isBankaiMoveReady(owner) || target == null || !target.isAlive()) {
            if (owner != null) owner.getPersistentData().remove("bc_sak_block_moves");
            return;
        }

        double ownerX = owner.getX();
        double ownerY = owner.getY();
        double ownerZ = owner.getZ();
        float ownerYaw = owner.getYRot();
        float ownerPitch = owner.getXRot();
        double targetX = target.getX();
        double targetY = target.getY();
        double targetZ = target.getZ();
        float targetYaw = target.getYRot();
        float targetPitch = target.getXRot();

        moveLivingEntity(level, owner, targetX, targetY, targetZ, targetYaw, targetPitch);
        moveLivingEntity(level, target, ownerX, ownerY, ownerZ, ownerYaw, ownerPitch);

        // Clearing the hurt cooldown keeps a recent hit from absorbing the swap damage.
        target.invulnerableTime = 0;
        target.hurtServer(level, owner.damageSources().playerAttack(owner), R_DAMAGE);
        SakanadeInvertedWorld.consumePrimedInversion(owner, target);
        SakanadeInvertedWorld.apply(owner, target, R_INVERSION_TICKS, false);
        spawnInversionImpact(level, target, 0.42f);
        spawnInversionImpact(level, owner, 0.42f);
    }

    /**
     * Runs every 5 ticks of the spin; a changed serial or a removed spin deadline ends it quietly.
     * Each pulse slows every valid entity in the area, then draws a ring whose radius grows with
     * cast progress.
     */
    private static void sweetScentSpinTick(ServerLevel level, UUID playerId, long serial) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
        if (owner == null || !owner.isAlive()) return;
        var data = owner.getPersistentData();
        long until = data.getLongOr(NBT_Z_CAST_UNTIL, 0L);
        if (data.getLongOr(NBT_Z_SERIAL, 0L) != serial || until <= 0L) return;
        Vec3 center = zOrigin(data);
        // The box is centered on the stored origin, not the caster's current position.
        AABB box = radiusBox(center, SWEET_SCENT_RADIUS, 4.0);
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box, entity -> isValidTarget(owner, entity))) {
            CombatDebuffService.slow(owner, target, 12, 1, "sakanade_sweet_scent");
        }
        // Example: with 20 ticks remaining, progress is 0.5, the ring radius is 1 + 0.5 × 16 = 9
        // and elapsedInCast is 20.
        long remaining = Math.max(0L, until - level.getGameTime());
        double progress = Math.max(0.0, Math.min(1.0, (double) (Z_SPIN_TICKS - remaining) / (double) Z_SPIN_TICKS));
        int elapsedInCast = (int) Math.round(progress * Z_SPIN_TICKS);
        // With the scheduler on time, pulses fall at elapsed 0, 5, 10, ..., so the Effekseer wave
        // is sent on every other pulse while particles are sent on each.
        if (elapsedInCast % 10 == 0) {
            SakanadeEffekseerVfx.emitSweetScentWave(owner, center.add(0.0, 1.0, 0.0), 1.0 + progress * SWEET_SCENT_RADIUS, progress);
        }
        spawnSweetScentWave(level, center.add(0.0, 1.0, 0.0), 1.0 + progress * SWEET_SCENT_RADIUS, progress);
    }

    /**
     * Ends the spin for the matching serial, starts the 15-tick end animation, applies an 80-tick
     * inversion to everything in the area, stores their UUIDs and opens the 40-tick recast window.
     */
    private static void finishSweetScentSpin(ServerLevel level, UUID playerId, long serial) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
        if (owner == null || !owner.isAlive()) return;
        var data = owner.getPersistentData();
        if (data.getLongOr(NBT_Z_SERIAL, 0L) != serial) return;
        data.remove(NBT_Z_CAST_UNTIL);
        sendSakanadeAnim(owner, ANIM_Z_END, Z_END_ANIM_TICKS, false);
        CombatControlService.lockAbilities(owner, Z_END_ANIM_TICKS);
        Vec3 center = zOrigin(data);
        AABB box = radiusBox(center, SWEET_SCENT_RADIUS, 4.0);
        List<String> ids = new ArrayList<>();
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner, box, entity -> isValidTarget(owner, entity))) {
            ids.add(target.getUUID().toString());
            SakanadeInvertedWorld.apply(owner, target, 80, false, true, true, SOURCE_INVERSION_PINK_STRENGTH);
        }
        // The window opens even with no targets; a recast then only clears the stored state.
        data.putString(NBT_Z_TARGETS, String.join(",", ids));
        long recastUntil = level.getGameTime() + Z_RECAST_TICKS;
        data.putLong(NBT_Z_RECAST_UNTIL, recastUntil);
        sendActionBar(owner, ids.isEmpty() ? "Sweet Scent found no targets." : "Press Sakanade Z again to strike.");
    }

    /**
     * Origin and targets are read before clearSweetScentRecast removes them; missing origin keys
     * fall back to the caster's current pose.
     */
    private static void recastSweetScent(ServerLevel level, ServerPlayer player) {
        var data = player.getPersistentData();
        List<UUID> targets = parseUuidCsv(data.getStringOr(NBT_Z_TARGETS, ""));
        double originX = data.getDoubleOr(NBT_Z_ORIGIN_X, player.getX());
        double originY = data.getDoubleOr(NBT_Z_ORIGIN_Y, player.getY());
        double originZ = data.getDoubleOr(NBT_Z_ORIGIN_Z, player.getZ());
        float originYaw = data.getFloatOr(NBT_Z_ORIGIN_YAW, player.getYRot());
        float originPitch = data.getFloatOr(NBT_Z_ORIGIN_PITCH, player.getXRot());
        // Clearing first closes the window, so once the ability lock ends the next press starts a
        // fresh, paid cast.
        clearSweetScentRecast(data);
        if (targets.isEmpty()) return;

        ServerLevel sl = level;
        UUID playerId = player.getUUID();
        // Example: 3 targets give strikes at ticks 0, 5 and 10, a return teleport at 19 and a
        // 25-tick lock.
        CombatControlService.lockAbilities(player, targets.size() * 5 + 10);
        for (int i = 0; i < targets.size(); i++) {
            int index = i;
            UUID targetId = targets.get(i);
            KendoScheduler.runLater(level, index * 5, () -> {
                ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(playerId);
                LivingEntity target = resolveLiving(sl, targetId);
                if (owner == null || target == null || !target.isAlive()) return;
                // Target i lands the caster at angle 2πi/n on a 2-block circle around it before
                // the 34-damage hit and 20-tick stun.
                teleportAround(sl, owner, target, index, Math.max(1, targets.size()));
                face(owner, target);
                target.hurtServer(sl, owner.damageSources().playerAttack(owner), Z_RECAST_DAMAGE);
                SakanadeInvertedWorld.consumePrimedInversion(owner, target);
                CombatControlService.applyHardCc(owner, target, Z_RECAST_STUN_TICKS, true, "sakanade_z_recast_hit");
                spawnInversionImpact(sl, target);
            });
        }
        // Return the caster to where Sweet Scent was cast once all strikes are done.
        KendoScheduler.runLater(level, targets.size() * 5 + 4, () -> {
            ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(playerId);
            if (owner != null) owner.teleportTo(sl, originX, originY, originZ, Set.of(), originYaw, originPitch, false);
        });
    }

    /**
     * Shared C damage step; the hit is dropped when the target is more than 12 blocks (144
     * squared) away, and inversion is applied only when inversionTicks is positive.
     */
    private static void damageIfStillValid(ServerLevel level, UUID playerId, UUID targetId, float amount, int inversionTicks) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        LivingEntity target = resolveLiving(level, targetId);

        if (player == null || target == null || !target.isAlive()) return;
        if (CombatGeometry.distanceToSqr(target, player) > TARGET_RANGE * TARGET_RANGE) return;

        // Reset so the second C slash, 10 ticks after the first, is not absorbed by the hurt
        // cooldown.
        target.invulnerableTime = 0;
        target.hurtServer(level, player.damageSources().playerAttack(player), amount);
        SakanadeInvertedWorld.consumePrimedInversion(player, target, true, false);
        if (inversionTicks > 0) SakanadeInvertedWorld.apply(player, target, inversionTicks, false, true, false, SOURCE_INVERSION_PINK_STRENGTH);
    }

    /**
     * The first checks fail silently; only a missing Shikai unlock or an undrawn blade shows a
     * message.
     */
    private static boolean canUseShikaiMove(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel) || player.level().isClientSide()) return false;
        if (SakanadeBankaiServer.isMovesBlocked(player)) return false;
        if (!CombatControlService.canAct(player, CombatAction.ELEMENT_MOVE)) return false;

        if (!SakanadeUtils.hasShikaiUnlocked(player) || !SakanadeUtils.isHoldingSakanade(player)) {
            sendActionBar(player, "Sakanade Shikai must be drawn.");
            return false;
        }

        return true;
    }

    /**
     * Builds on the Shikai checks, then also requires the Bankai unlock, an active Bankai and the
     * Bankai blade in hand.
     */
    private static boolean canUseBankaiMove(ServerPlayer player) {
        if (!canUseShikaiMove(player)) return false;
        if (!SakanadeUtils.hasBankaiUnlocked(player) || !SakanadeBankaiServer.isActive(player) || !SakanadeUtils.isHoldingSakanadeBankai(player)) {
            sendActionBar(player, "Sakanade Bankai is not active.");
            return false;
        }

        return true;
    }

    /**
     * Used inside scheduled steps, where failing just skips the step without a message.
     */
    private static boolean isBankaiMoveReady(ServerPlayer player) {
        return player != null && player.isAlive() && SakanadeBankaiServer.isActive(player) && SakanadeUtils.isHoldingSakanadeBankai(player);
    }

    /**
     * The message shows the cost truncated to an integer, e.g. "Sakanade Z needs 16 Reiryoku."
     */
    private static boolean spendRei(ServerPlayer player, double amount, String abilityName) {
        if (AbilityUtils.spendRei(player, amount)) return true;
        sendActionBar(player, abilityName + " needs " + (int) amount + " Reiryoku.");
        return false;
    }

    /**
     * Lenient aim assist: candidates near a segment that starts 0.45 blocks ahead of the eye, with
     * clear line of sight, score by distance along the look plus 0.08 per squared block of miss.
     * Example: one candidate 6 along and 1 off scores 6.08; another 5 along and 2 off (width 0.6,
     * allowed 2.25) scores 5.32 and wins.
     */
    private static LivingEntity rayTarget(ServerPlayer player, double range) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        Vec3 start = eye.add(look.scale(0.45));
        Vec3 end = start.add(look.scale(range));
        AABB box = new AABB(start, end).inflate(TARGET_PICK_RADIUS);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, box, entity -> isValidTarget(player, entity))) {
            // For multipart entities the point where the ray clips them stands in for the center;
            // no clip point drops the candidate.
            Vec3 center = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.clip(candidate, start, end, TARGET_PICK_RADIUS).orElse(null)
                    : centerOf(candidate);
            if (center == null) {
                continue;
            }

            Vec3 toCenter = center.subtract(start);
            double along = toCenter.dot(look);
            // Allows candidates up to half a block behind the start and past the range by the
            // candidate's width.
            if (along < -0.5 || along > range + candidate.getBbWidth()) {
                continue;
            }

            // Clamping keeps the comparison point on the aim segment, so distant candidates are
            // measured from its end.
            Vec3 closest = start.add(look.scale(Mth.clamp(along, 0.0, range)));
            double missSq = center.distanceToSqr(closest);
            double allowed = Math.max(TARGET_PICK_RADIUS, candidate.getBbWidth() * 0.5 + 1.35);

            if (missSq > allowed * allowed) {
                continue;
            }

            // Any collider block between start and center excludes the candidate.
            BlockHitResult block = level.clip(new ClipContext(start, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

            if (block.getType() != HitResult.Type.MISS) {
                continue;
            }

            double score = Math.max(0.0, along) + missSq * 0.08;

            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Tighter pick used by Bankai moves: candidates must be ahead of the eye within range, off the
     * look line by at most max(1, half width + 0.35), and unblocked; the nearest along the look
     * wins.
     */
    private static LivingEntity strictCrosshairTarget(ServerPlayer player, double range) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = safeNormalize(player.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        Vec3 end = eye.add(look.scale(range));
        AABB box = new AABB(eye, end).inflate(1.0, 1.0, 1.0);
        LivingEntity best = null;
        double bestForward = Double.MAX_VALUE;

        for (LivingEntity candidate : CombatGeometry.livingEntities(level, player, box, entity -> isValidTarget(player, entity))) {
            Vec3 center = CombatGeometry.multipart(candidate)
                    ? CombatGeometry.clip(candidate, eye, end, 1.0).orElse(null)
                    : centerOf(candidate);
            if (center == null) {
                continue;
            }

            Vec3 toCenter = center.subtract(eye);
            double forward = toCenter.dot(look);
            if (forward < 0.0 || forward > range) {
                continue;
            }

            Vec3 closest = eye.add(look.scale(forward));
            double radius = Math.max(1.0, candidate.getBbWidth() * 0.5 + 0.35);

            if (center.distanceTo(closest) > radius) {
                continue;
            }

            BlockHitResult block = level.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

            if (block.getType() == HitResult.Type.MISS && forward < bestForward) {
                bestForward = forward;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Ticks the dash needs plus 2, clamped to 5..10. Example: 8 blocks horizontal, width 0.6: stop
     * = max(1.15, 1.15) = 1.15, travel 6.85, ceil(6.85 / 1.18) = 6, plus 2 gives 8.
     */
    private static int firstSlashDelayTicks(ServerPlayer player, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(player.position());
        Vec3 flat = new Vec3(toTarget.x, 0.0, toTarget.z);
        double distance = flat.length();
        double contactStop = Math.max(C_DASH_STOP_DISTANCE, target.getBbWidth() * 0.5 + 0.85);
        double travel = Math.max(0.0, distance - contactStop);
        int ticks = (int) Math.ceil(travel / Math.max(0.1, C_DASH_SPEED));
        return Mth.clamp(ticks + 2, C_FIRST_SLASH_MIN_DELAY_TICKS, C_FIRST_SLASH_MAX_DELAY_TICKS);
    }

    /**
     * Sets one tick of horizontal velocity: zero inside the stop distance, otherwise the remaining
     * gap capped at the dash speed but at least 0.20. A near-zero offset just stops the player.
     */
    private static void dashToward(ServerPlayer player, LivingEntity target, double speed) {
        Vec3 to = target.position().subtract(player.position());
        Vec3 flat = new Vec3(to.x, 0.0, to.z);

        if (flat.lengthSqr() < 0.001) {
            player.setDeltaMovement(Vec3.ZERO);
            // hurtMarked makes the server send the new velocity to the client; fall distance is
            // cleared so the dash doesn't build fall damage.
            player.hurtMarked = true;
            player.fallDistance = 0.0f;

            return;
        }

        double distance = flat.length();
        double contactStop = Math.max(C_DASH_STOP_DISTANCE, target.getBbWidth() * 0.5 + 0.85);
        Vec3 motion = distance <= contactStop ? Vec3.ZERO : flat.normalize().scale(Math.min(speed, Math.max(0.20, distance - contactStop)));

        // Gravity is disabled during the dash so only horizontal motion applies;
        // restoreCDashPhysics puts the previous setting back.
        player.setNoGravity(true);
        player.setDeltaMovement(motion.x, 0.0, motion.z);
        player.hurtMarked = true;
        player.fallDistance = 0.0f;
        face(player, target);
    }

    /**
     * Acts only while the saved key exists and removes it, so a second call leaves gravity alone.
     */
    private static void restoreCDashPhysics(ServerPlayer player) {
        if (player == null) return;

        var data = player.getPersistentData();
        if (data.contains(NBT_C_PREV_NO_GRAVITY)) {
            player.setNoGravity(data.getBooleanOr(NBT_C_PREV_NO_GRAVITY, false));
            data.remove(NBT_C_PREV_NO_GRAVITY);
        }
    }

    /**
     * A C step is valid only while the cancel flag is unset and the stored serial still equals the
     * step's own.
     */
    private static boolean isActiveC(ServerPlayer player, long serial) {
        var data = player.getPersistentData();
        return !data.getBooleanOr(NBT_C_CANCEL, false) && data.getLongOr(NBT_C_SERIAL, 0L) == serial;
    }

    /**
     * Lands at the target's height, 1.35 blocks along (or behind) its horizontal facing, keeping
     * the player's rotation for face to set afterwards.
     */
    private static void flashstepTeleportNear(ServerLevel level, ServerPlayer player, LivingEntity target, boolean behindTarget) {
        Vec3 look = target.getLookAngle();
        Vec3 flatLook = safeNormalize(new Vec3(look.x, 0.0, look.z), new Vec3(0.0, 0.0, 1.0));

        Vec3 wanted = behindTarget ? target.position().subtract(flatLook.scale(C_FLASHSTEP_NEAR_DISTANCE)) : target.position().add(flatLook.scale(C_FLASHSTEP_NEAR_DISTANCE));

        Vec3 stagingPos = behindTarget ? target.position().subtract(flatLook.scale(C_FLASHSTEP_STAGING_DISTANCE)) : target.position().add(flatLook.scale(C_FLASHSTEP_STAGING_DISTANCE));

        // The trail starts at whichever of the player and the staging point lies farther from the
        // landing spot, so it is never shorter than the staging distance.
        Vec3 from = player.position().distanceToSqr(wanted) > stagingPos.distanceToSqr(wanted) ? player.position() : stagingPos;

        spawnTeleportTrail(level, from, wanted);
        player.teleportTo(level, wanted.x, target.getY(), wanted.z, Set.of(), player.getYRot(), player.getXRot(), false);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0.0f;

        level.playSound(null, wanted.x, target.getY(), wanted.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.35f, 1.80f);
    }

    /**
     * Places the player 2 blocks from the target at angle 2π·index/count, at the target's height;
     * rotation is left for face.
     */
    private static void teleportAround(ServerLevel level, ServerPlayer player, LivingEntity target, int index, int count) {
        double angle = Math.PI * 2.0 * index / Math.max(1, count);
        double x = target.getX() + Math.cos(angle) * 2.0;
        double z = target.getZ() + Math.sin(angle) * 2.0;

        player.teleportTo(level, x, target.getY(), z, Set.of(), player.getYRot(), player.getXRot(), false);
        player.fallDistance = 0.0f;
    }

    /**
     * Players go through the ServerPlayer teleport that takes rotation; other entities are moved
     * first and then turned.
     */
    private static void moveLivingEntity(ServerLevel level, LivingEntity entity, double x, double y, double z, float yaw, float pitch) {
        if (entity instanceof ServerPlayer serverPlayer) {
            serverPlayer.teleportTo(level, x, y, z, Set.of(), yaw, pitch, false);
        } else {
            entity.teleportTo(x, y, z);
            entity.setYRot(yaw);
            entity.setYHeadRot(yaw);
            entity.setXRot(pitch);
        }

        entity.setDeltaMovement(Vec3.ZERO);
        entity.hurtMarked = true;
        entity.fallDistance = 0.0f;
    }

    /**
     * Yaw uses atan2(-dx, dz): a target due +Z gives yaw 0 and due +X gives -90; pitch is clamped
     * to ±75 degrees.
     */
    private static void face(ServerPlayer player, LivingEntity target) {
        Vec3 look = centerOf(target).subtract(player.getEyePosition(1.0f));
        Vec3 dir = safeNormalize(look, player.getLookAngle());
        float yaw = (float) (Math.atan2(-dir.x, dir.z) * (180.0 / Math.PI));
        float pitch = (float) -(Math.asin(dir.y) * (180.0 / Math.PI));

        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(Mth.clamp(pitch, -75.0f, 75.0f));
    }

    /**
     * Prefers the second slash sound for alternate hits, then the first slash sound, then the
     * vanilla sweep when the mod sounds are unbound.
     */
    private static void playSlashSfx(ServerLevel level, LivingEntity target, boolean alternate, float pitch) {
        if (alternate && BleachSounds.SAKANADE_SLASH_2.isBound()) {
            level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), BleachSounds.SAKANADE_SLASH_2.get(), SoundSource.PLAYERS, 0.88f, pitch);
        } else if (BleachSounds.SAKANADE_SLASH.isBound()) {
            level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), BleachSounds.SAKANADE_SLASH.get(), SoundSource.PLAYERS, 0.88f, pitch);
        } else {
            level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.80f, pitch);
        }
    }

    private static void playSakanadeSound(ServerLevel level, LivingEntity source, DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        if (sound.isBound()) {
            level.playSound(null, source.getX(), source.getY(), source.getZ(), sound.get(), SoundSource.PLAYERS, volume, pitch);
        }
    }

    /**
     * Durations below 1 are raised to 1 before sending.
     */
    private static void sendSakanadeAnim(LivingEntity entity, String state, int durationTicks, boolean loop) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(entity, state, Math.max(1, durationTicks), loop, 1.0f);
    }

    /**
     * Sends an empty state with zero duration; the cleanup paths above call it when a move ends or
     * is cut short.
     */
    private static void clearSakanadeAnim(LivingEntity entity) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(entity, "", 0, false, 1.0f);
    }

    private static void burstSlashVfx(ServerLevel level, ServerPlayer player, LivingEntity target, boolean alternate) {
        // A line of slash particles across the target, perpendicular to the attack direction.
        Vec3 center = centerOf(target);
        Vec3 lookToTarget = target.position().subtract(player.position());
        Vec3 forward = safeNormalize(lookToTarget, player.getLookAngle());
        forward = safeNormalize(new Vec3(forward.x, 0.0, forward.z), new Vec3(0.0, 0.0, 1.0));
        Vec3 side = safeNormalize(new Vec3(-forward.z, 0.0, forward.x), new Vec3(1.0, 0.0, 0.0));
        if (alternate) side = side.scale(-1.0);

        // Twelve particles spaced 0.12 apart span -0.66 to +0.66 along the side axis, each
        // jittered forward by up to half the target's width; even indexes add pink mist.
        int pulses = 12;
        for (int i = 0; i < pulses; i++) {
            double along = (i - (pulses - 1) * 0.5) * 0.12;
            double jitter = (level.getRandom().nextDouble() - 0.5) * target.getBbWidth();
            Vec3 pos = center.add(side.scale(along)).add(forward.scale(jitter));
            level.sendParticles(BleachParticleTypes.WHITE_VASTO_SLASH, pos.x, pos.y, pos.z, 1, side.x, side.y, side.z, 0.06);
            if ((i & 1) == 0) {
                level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, pos.x, pos.y, pos.z, 1, 0.08, 0.08, 0.08, 0.01);
            }
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void spawnInversionWindup(ServerLevel level, Vec3 pos) {
        level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, pos.x, pos.y, pos.z, 16, 0.45, 0.45, 0.45, 0.02);
    }

    /**
     * Default impact scale 0.36; the R swap passes 0.42 instead.
     */
    private static void spawnInversionImpact(ServerLevel level, LivingEntity target) {
        spawnInversionImpact(level, target, 0.36f);
    }

    private static void spawnInversionImpact(ServerLevel level, LivingEntity target, float scale) {
        Vec3 pos = centerOf(target);

        SakanadeEffekseerVfx.emitMistBurst(target, pos, scale);
        level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, pos.x, pos.y, pos.z, 24, 0.50, 0.50, 0.50, 0.04);
        level.sendParticles(ParticleTypes.PORTAL, pos.x, pos.y, pos.z, 12, 0.30, 0.50, 0.30, 0.08);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * 28 points around the ring, rotated by progress radians each pulse; every fourth point adds
     * faint mist 0.4 lower.
     */
    private static void spawnSweetScentWave(ServerLevel level, Vec3 center, double radius, double progress) {
        int points = 28;

        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points + progress;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;

            level.sendParticles(BleachParticleTypes.SAKANADE_PINK_MIST, x, center.y, z, 1, 0.12, 0.08, 0.12, 0.015);

            if ((i & 3) == 0) {
                level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, x, center.y - 0.4, z, 1, 0.25, 0.02, 0.25, 0.01);
            }
        }
    }

    /**
     * Seven points including both ends, each 1/6 of the way, raised 0.6 blocks.
     */
    private static void spawnTeleportTrail(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        int steps = 6;

        for (int i = 0; i <= steps; i++) {
            Vec3 pos = from.add(delta.scale(i / (double) steps));
            level.sendParticles(BleachParticleTypes.SAKANADE_FAINT_MIST, pos.x, pos.y + 0.6, pos.z, 2, 0.08, 0.08, 0.08, 0.01);
        }
    }

    /**
     * Malformed entries are skipped silently; null or empty input gives an empty list.
     */
    private static List<UUID> parseUuidCsv(String csv) {
        List<UUID> out = new ArrayList<>();

        if (csv == null || csv.isEmpty()) return out;

        for (String part : csv.split(",")) {
            try {
                out.add(UUID.fromString(part.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return out;
    }

    /**
     * The spin deadline key is not part of this set; clearRuntimeState removes it separately.
     */
    private static void clearSweetScentRecast(CompoundTag data) {
        data.remove(NBT_Z_RECAST_UNTIL);
        data.remove(NBT_Z_TARGETS);
        data.remove(NBT_Z_SERIAL);
        data.remove(NBT_Z_ORIGIN_X);
        data.remove(NBT_Z_ORIGIN_Y);
        data.remove(NBT_Z_ORIGIN_Z);
        data.remove(NBT_Z_ORIGIN_YAW);
        data.remove(NBT_Z_ORIGIN_PITCH);
    }

    /**
     * Missing keys read as 0.0, so an unset origin yields the world origin.
     */
    private static Vec3 zOrigin(CompoundTag data) {
        return new Vec3(data.getDoubleOr(NBT_Z_ORIGIN_X, 0.0), data.getDoubleOr(NBT_Z_ORIGIN_Y, 0.0), data.getDoubleOr(NBT_Z_ORIGIN_Z, 0.0));
    }

    private static AABB radiusBox(Vec3 center, double radius, double vertical) {
        return new AABB(center.x - radius, center.y - vertical, center.z - radius, center.x + radius, center.y + vertical, center.z + radius);
    }

    /**
     * A null UUID, an unloaded entity or a non-living entity all give null.
     */
    private static LivingEntity resolveLiving(ServerLevel level, UUID uuid) {
        Entity entity = uuid == null ? null : level.getEntity(uuid);

        return entity instanceof LivingEntity living ? living : null;
    }

    private static Vec3 centerOf(LivingEntity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /**
     * Vectors shorter than 0.001 (squared length under 1e-6) use the fallback, or zero if that is
     * null.
     */
    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        if (value == null || value.lengthSqr() < 1.0e-6) {
            return fallback == null ? Vec3.ZERO : fallback;
        }

        return value.normalize();
    }

    /**
     * Excludes the caster, dead entities, spectators and creative players; other living entities,
     * other survival players included, pass.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity entity) {
        if (entity == null || entity == player || !entity.isAlive() || entity.isSpectator()) return false;

        return !(entity instanceof ServerPlayer other) || !other.isCreative();
    }

    /**
     * The true flag shows the text on the action bar; null or empty messages are not sent.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.sendSystemMessage(Component.literal(message), true);
        }
    }

    /**
     * Result of a cast attempt; cooldowns are clamped to at least 0 and a null message becomes
     * empty.
     */
    public static final class CastResult {
        public static final CastResult FAIL = new CastResult(false, 0, "");

        public final boolean cast;
        public final int cooldownTicks;
        public final String message;

        private CastResult(boolean cast, int cooldownTicks, String message) {
            this.cast = cast;
            this.cooldownTicks = Math.max(0, cooldownTicks);
            this.message = message == null ? "" : message;
        }

        public static CastResult success(int cooldownTicks) {
            return new CastResult(true, cooldownTicks, "");
        }
    }
}
