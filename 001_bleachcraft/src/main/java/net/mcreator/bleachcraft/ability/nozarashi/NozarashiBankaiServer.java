/*
 * Runs the server side of a timed transformation: a 100-tick cutscene that pins the player in
 * place, then an active mode that counts down, hurts the player at fixed intervals and ends on
 * timeout, on a true drain result, or on death, logout, respawn or dimension change. All state
 * lives as keys in the player's persistent NBT, so each step checks those flags rather than
 * fields. startBankaiCutscene saves the current armor and weapon, sets the cutscene flags and
 * queues delayed tasks on KendoScheduler. Those tasks look the player up again by UUID and do
 * nothing once the cutscene flags are gone. completeCutscene turns the cutscene into the active
 * mode, onPlayerTick drives the freeze and the countdown, and clearRuntimeState wipes every key
 * and puts the saved gear back.
 */
package net.mcreator.bleachcraft.ability.nozarashi;

import com.mojang.serialization.DynamicOps;

import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class NozarashiBankaiServer {

    /**
     * Public keys in the player's persistent data; the cutscene and freeze flags make
     * isCutsceneActive true, and together with the block flag they make isMovesBlocked true.
     */
    public static final String NBT_BANKAI_ACTIVE = "bc_noza_bankai_active";
    public static final String NBT_BLOCK_MOVES = "bc_block_all_moves";
    public static final String NBT_FREEZE_FLAG = "bc_noza_bankai_freeze";
    public static final String NBT_CUTSCENE = "bc_noza_bankai_cutscene";

    /**
     * Timer and self-damage threshold for the active mode, plus the saved gear that
     * restoreSavedGear writes back; NBT_GEAR_SAVED stops saveGear from overwriting an earlier
     * save.
     */
    private static final String NBT_BANKAI_TICKS = "bc_noza_bankai_ticks_left";
    private static final String NBT_BANKAI_NEXT_HP = "bc_noza_bankai_next_hp_loss";
    private static final String NBT_SAVE_ARMOR = "bc_noza_bankai_saved_armor";
    private static final String NBT_SAVE_MAIN = "bc_noza_bankai_saved_main";
    private static final String NBT_GEAR_SAVED = "bc_noza_bankai_saved_flag";
    private static final String NBT_WAS_DRAWN = "bc_noza_bankai_was_drawn";
    private static final String NBT_DRAW_SLOT = "bc_noza_bankai_draw_slot";

    /**
     * Game-time marks for the debounce, meter drain and countdown, the speed bonus count, and the
     * anchor position that holds the player during the cutscene.
     */
    private static final String NBT_LAST_TOGGLE_TICK = "bc_noza_last_toggle_tick";
    private static final String NBT_LAST_DRAIN_TICK = "bc_noza_bankai_last_drain_tick";
    private static final String NBT_LAST_MODE_TICK = "bc_noza_bankai_last_mode_tick";
    private static final String NBT_CASTING_C = "bc_noza_casting_c";
    private static final String NBT_SPEED_BONUS = "bc_noza_speed_bonus";
    private static final String NBT_ANCHOR_X = "bc_noza_bankai_anchor_x";
    private static final String NBT_ANCHOR_Y = "bc_noza_bankai_anchor_y";
    private static final String NBT_ANCHOR_Z = "bc_noza_bankai_anchor_z";

    /**
     * The rounded ModeMeter must reach this, so 499.5 rounds to 500 and passes while 499.4 rounds
     * to 499 and fails.
     */
    private static final int REQUIRED_MODE_METER = 500;

    /**
     * Cutscene schedule in ticks from activation: titles at 20 and 60, gear swap at 60, vortex
     * particles for ticks 0 to 69, nearby freeze tasks through tick 78, completion at 100.
     */
    private static final int CUTSCENE_TOTAL_TICKS = 100;
    private static final int TITLE1_AT_TICK = 20;
    private static final int TITLE2_AT_TICK = 60;
    private static final int WEAPON_AND_ARMOR_TICK = 60;
    private static final int FREEZE_NEARBY_TICKS = 80;
    private static final int FREEZE_RADIUS = 16;
    private static final int VORTEX_LIFE_TICKS = 70;

    /**
     * The player takes a MODE_SELF_DAMAGE hit each time the remaining ticks cross a multiple of
     * MODE_SELF_DAMAGE_EVERY, at 9000, 8000 and on down to 1000. That is nine hits over a full run
     * and none at zero.
     */
    private static final int MODE_TOTAL_TICKS = 10_000; // 8 minutes 20 seconds
    private static final int MODE_SELF_DAMAGE_EVERY = 1_000;
    private static final float MODE_SELF_DAMAGE = 10.0F;

    // Base speed level, raised by hits up to the cap
    private static final int EFF_SPEED_BASE = 8;
    /**
     * The stored bonus therefore ranges from 0 to 4.
     */
    private static final int EFF_SPEED_CAP = 12;

    // Prevent double activation for a few ticks
    private static final int TOGGLE_DEBOUNCE_TICKS = 5;

    /**
     * Holds static methods only; the private constructor blocks instances.
     */
    private NozarashiBankaiServer() {
    }

    public static boolean startBankaiCutscene(ServerPlayer player,
                                              BleachcraftModVariables.PlayerVariables vars,
                                              ItemStack shikaiW,
                                              ItemStack bankaiW,
                                              boolean wasDrawn,
                                              int drawSlot) {

        // Runs only on the server; a false return means nothing was started.
        if (player == null || vars == null || player.level().isClientSide()) return false;
        if (!(player.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        long lastToggle = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE_TICK, 0L);

        if (now - lastToggle < TOGGLE_DEBOUNCE_TICKS) {
            return false;
        }
        // The toggle time is stored before the later checks. A refused attempt (already running,
        // low meter, empty weapon) therefore also restarts the 5-tick window.
        player.getPersistentData().putLong(NBT_LAST_TOGGLE_TICK, now);

        // Prevent doubles
        if (hasAnyState(player)) {
            // hasAnyState also counts leftover saved-gear keys, so a run whose gear was never
            // restored blocks a new one until clearRuntimeState runs.
            actionBar(player, "Nozarashi Bankai is already in motion.");
            return false;
        }

        int meter = (int) Math.round(vars.ModeMeter);
        if (meter < REQUIRED_MODE_METER) {
            actionBar(player, "Bankai meter too low: " + meter + "/" + REQUIRED_MODE_METER + ".");
            return false;
        }

        // Checked before any gear or flag is written, so an empty Bankai weapon leaves the player
        // untouched apart from the debounce stamp.
        if (bankaiW == null || bankaiW.isEmpty()) return false;

        // An out-of-range slot falls back to the selected hotbar slot. saveGear runs before any
        // flag is set so the original armor and weapon are copied before anything is swapped.
        int safeSlot = safeDrawSlot(player, drawSlot);
        saveGear(player, shikaiW, wasDrawn, safeSlot);

        CompoundTag data = player.getPersistentData();
        data.putBoolean(NBT_CUTSCENE, true);
        data.putBoolean(NBT_FREEZE_FLAG, true);
        data.putBoolean(NBT_BLOCK_MOVES, true);
        // Removing the active flag matters because pendingCutscenePlayer rejects a player whose
        // active flag is set, which would cancel every queued step.
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_BANKAI_TICKS);
        data.remove(NBT_BANKAI_NEXT_HP);
        data.remove(NBT_SPEED_BONUS);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_LAST_MODE_TICK);
        // tickCutsceneFreeze reads this anchor each tick and teleports the player back to it.
        data.putDouble(NBT_ANCHOR_X, player.getX());
        data.putDouble(NBT_ANCHOR_Y, player.getY());
        data.putDouble(NBT_ANCHOR_Z, player.getZ());

        // Both are reapplied each tick during the cutscene; completeCutscene or clearRuntimeState
        // turns them off.
        player.setNoGravity(true);
        player.setInvulnerable(true);

        vars.BattleMode = true;
        if (wasDrawn) vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);

        playActivationSound(level, player);

        // Scheduled tasks keep the UUID rather than the player object and look the player up again
        // when they run.
        final UUID playerId = player.getUUID();

        // Targets are gathered once, now; anything that enters the radius later is not frozen.
        freezeNearby(level, player, FREEZE_RADIUS, FREEZE_NEARBY_TICKS);

        scheduleTitle(level, playerId, TITLE1_AT_TICK, "THIS POWER IS...");
        scheduleTitle(level, playerId, TITLE2_AT_TICK, "BANKAI");

        // A copy is queued so later changes to the caller's stack do not alter the weapon equipped
        // at tick 60.
        scheduleGearSwap(level, playerId, bankaiW.copy(), wasDrawn, safeSlot);
        spawnVortexLoop(level, playerId, VORTEX_LIFE_TICKS);

        // If the flags were cleared before tick 100, completeCutscene finds no pending player and
        // does nothing.
        KendoScheduler.runLater(level, CUTSCENE_TOTAL_TICKS, () -> completeCutscene(level, playerId));

        actionBar(player, "Bankai... Nozarashi.");
        return true;
    }

    /**
     * True from the stored flag or when NozarashiUtils reports the Bankai weapon held, so holding
     * it counts even outside the timed mode.
     */
    public static boolean isActive(ServerPlayer player) {
        return player != null
                && (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || NozarashiUtils.isHoldingNozarashiBankai(player));
    }

    /**
     * Wider than isActive: any cutscene flag or saved-gear key counts. startBankaiCutscene uses
     * this to refuse doubles, and clearRuntimeState uses it to decide whether to sync.
     */
    public static boolean hasAnyState(ServerPlayer player) {
        if (player == null) return false;

        CompoundTag data = player.getPersistentData();

        return data.getBooleanOr(NBT_BANKAI_ACTIVE, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false)
                || data.contains(NBT_SAVE_MAIN)
                || data.contains(NBT_SAVE_ARMOR)
                || data.getBooleanOr(NBT_GEAR_SAVED, false);
    }

    /**
     * Turning on only sets the flag, with no timer keys; tickModeTimer then stamps the clock on
     * its first tick and the countdown reads its default of 10000. Turning off clears everything
     * and restores gear.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;

        if (active) {
            player.getPersistentData().putBoolean(NBT_BANKAI_ACTIVE, true);
        } else {
            clearRuntimeState(player, true);
        }
    }

    /**
     * True through the whole cutscene, because completeCutscene removes all three keys together.
     */
    public static boolean isMovesBlocked(ServerPlayer player) {
        if (player == null) return false;

        CompoundTag data = player.getPersistentData();
        return data.getBooleanOr(NBT_BLOCK_MOVES, false)
                || data.getBooleanOr(NBT_CUTSCENE, false)
                || data.getBooleanOr(NBT_FREEZE_FLAG, false);
    }

    public static void deactivate(ServerPlayer player) {
        clearRuntimeState(player, true);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clearRuntimeState(player, true);
    }

    /**
     * Only stored here; clearRuntimeState removes it.
     */
    public static void setCastingC(ServerPlayer player, boolean active) {
        if (player != null) {
            player.getPersistentData().putBoolean(NBT_CASTING_C, active);
        }
    }

    /**
     * Adds one per call while the mode is active and stops once base plus bonus reaches the cap. A
     * bonus of 3 gives 8 + 3 = 11, which is under 12, so it becomes 4; the next call sees 12 and
     * returns early.
     */
    public static void stackBankaiSpeed(ServerPlayer player) {
        if (player == null || !player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) return;

        int bonus = player.getPersistentData().getIntOr(NBT_SPEED_BONUS, 0);
        if (EFF_SPEED_BASE + bonus >= EFF_SPEED_CAP) return;

        player.getPersistentData().putInt(NBT_SPEED_BONUS, Math.min(bonus + 1, EFF_SPEED_CAP - EFF_SPEED_BASE));
    }

    /**
     * The cutscene freeze takes priority and returns early, so the drain and countdown do not run
     * until completeCutscene clears the flags.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;

        if (isCutsceneActive(player)) {
            tickCutsceneFreeze(player);
            return;
        }

        if (!player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) return;

        if (!(player.level() instanceof ServerLevel level)) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        // Missing variables or a dead player end the mode at once, with gear restored.
        if (vars == null || !player.isAlive()) {
            clearRuntimeState(player, true);
            return;
        }

        // Both calls run every tick before the check, so the timer still advances on a tick where
        // the drain reports true; either result ends the mode.
        boolean drained = TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK);
        boolean expired = tickModeTimer(level, player);

        if (drained || expired) {
            endMode(player);
        }
    }

    /**
     * Heals the attacking player a tenth of the event amount while the mode flag is set; for
     * example, 15 damage heals 1.5. getEntity is the responsible entity, so hits through a
     * projectile the player fired count too.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null) return;
        if (event.getAmount() <= 0.0F) return;

        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        if (attacker.level().isClientSide()) return;

        if (!attacker.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) return;

        float healAmount = Math.max(0.0F, event.getAmount() * 0.10F);
        attacker.heal(healAmount);
    }

    /**
     * Logout, respawn and dimension change all clear the mode and put saved gear back, so no run
     * carries across them.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player, true);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player, true);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRuntimeState(player, true);
        }
    }

    /**
     * Runs at tick 100. pendingCutscenePlayer returns null if the player left, died, changed level
     * or lost the cutscene flags, so a cancelled run is not revived.
     */
    private static void completeCutscene(ServerLevel level, UUID playerId) {
        ServerPlayer player = pendingCutscenePlayer(level, playerId);
        if (player == null) return;

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            clearRuntimeState(player, true);
            return;
        }

        CompoundTag data = player.getPersistentData();

        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);

        // The active mode starts with 10000 ticks and the first self-damage threshold at 9000.
        // Both time marks are set to now so the first drain and countdown measure from here rather
        // than from 0.
        data.putBoolean(NBT_BANKAI_ACTIVE, true);
        data.putInt(NBT_BANKAI_TICKS, MODE_TOTAL_TICKS);
        data.putInt(NBT_BANKAI_NEXT_HP, MODE_TOTAL_TICKS - MODE_SELF_DAMAGE_EVERY);
        data.putInt(NBT_SPEED_BONUS, 0);
        data.putLong(NBT_LAST_DRAIN_TICK, level.getGameTime());
        data.putLong(NBT_LAST_MODE_TICK, level.getGameTime());

        player.setNoGravity(false);
        player.setInvulnerable(false);

        vars.BattleMode = true;
        // Uses the drawn flag stored by saveGear, since the original wasDrawn argument does not
        // reach this method.
        if (data.getBooleanOr(NBT_WAS_DRAWN, false)) {
            vars.WeaponSheathed = false;
        }

        vars.syncPlayerVariables(player);

        TransformationModeService.applyActivationRewards(player, TransformationMode.BANKAI);
        playPressureSound(level, player);

        actionBar(player, "Nozarashi Bankai activated.");
    }

    /**
     * Counts down in whole seconds. For example, 45 ticks after the last mark gives seconds = 2,
     * so ticksLeft drops by 40 and the mark moves forward 40, carrying the spare 5 ticks into the
     * next count. A missing or zero mark is set to now and nothing is counted that tick.
     */
    private static boolean tickModeTimer(ServerLevel level, ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long now = level.getGameTime();

        long lastTick = data.getLongOr(NBT_LAST_MODE_TICK, 0L);

        if (lastTick <= 0L) {
            data.putLong(NBT_LAST_MODE_TICK, now);
            return false;
        }

        long elapsed = now - lastTick;
        if (elapsed < 20L) return false;

        int seconds = (int) Math.max(1L, elapsed / 20L);
        // A missing tick count defaults to 10000, which the setActive(true) path relies on; the
        // result never goes below 0.
        int ticksLeft = Math.max(0, data.getIntOr(NBT_BANKAI_TICKS, MODE_TOTAL_TICKS) - (seconds * 20));

        data.putInt(NBT_BANKAI_TICKS, ticksLeft);
        data.putLong(NBT_LAST_MODE_TICK, lastTick + (seconds * 20L));

        int nextHp = data.getIntOr(NBT_BANKAI_NEXT_HP, MODE_TOTAL_TICKS - MODE_SELF_DAMAGE_EVERY);
        // Each threshold crossed deals one hit, so a long gap that skips several thresholds deals
        // several hits in one call. The loop stops once nextHp reaches 0, so no hit lands when the
        // timer itself reaches 0.
        while (ticksLeft <= nextHp && nextHp > 0) {
            player.hurtServer(level, level.damageSources().magic(), MODE_SELF_DAMAGE);
            nextHp -= MODE_SELF_DAMAGE_EVERY;
        }

        data.putInt(NBT_BANKAI_NEXT_HP, Math.max(0, nextHp));
        // True once the countdown reaches 0, which makes onPlayerTick end the mode.
        return ticksLeft <= 0;
    }

    private static void endMode(ServerPlayer player) {
        clearRuntimeState(player, true);
        actionBar(player, "Nozarashi Bankai faded.");
    }

    /**
     * May run with no state present. It still resets gravity and invulnerability and clears mode
     * stats, but syncs variables only if hasAnyState was true on entry.
     */
    private static void clearRuntimeState(ServerPlayer player, boolean restoreGear) {
        if (player == null) return;

        CompoundTag data = player.getPersistentData();

        // Read before any key is removed, so the sync decision reflects the state the call began
        // with.
        boolean hadAny = hasAnyState(player);
        data.remove(NBT_BANKAI_ACTIVE);
        data.remove(NBT_BANKAI_TICKS);
        data.remove(NBT_BANKAI_NEXT_HP);
        data.remove(NBT_CUTSCENE);
        data.remove(NBT_FREEZE_FLAG);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_LAST_MODE_TICK);
        data.remove(NBT_CASTING_C);
        data.remove(NBT_SPEED_BONUS);
        data.remove(NBT_ANCHOR_X);
        data.remove(NBT_ANCHOR_Y);
        data.remove(NBT_ANCHOR_Z);
        // Also removes this key along with the ones defined above.
        data.remove("bc_noza_g_active");

        player.setNoGravity(false);
        player.setInvulnerable(false);

        TransformationModeService.clearModeStats(player);

        // true writes armor and weapon back from the saved copies; false discards the copies and
        // leaves the current gear on.
        if (restoreGear) {
            restoreSavedGear(player);
        } else {
            clearSavedGear(player);
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars != null && hadAny) {
            vars.syncPlayerVariables(player);
        }
    }

    private static boolean isCutsceneActive(ServerPlayer player) {
        return player != null
                && (player.getPersistentData().getBooleanOr(NBT_CUTSCENE, false)
                || player.getPersistentData().getBooleanOr(NBT_FREEZE_FLAG, false));
    }

    /**
     * The anchor defaults to the current position, so with no anchor nothing is teleported. Motion
     * is zeroed and hurtMarked set so the client receives the stopped velocity. A drift beyond 0.1
     * blocks (squared distance 0.01) snaps the player back with rotation kept.
     */
    private static void tickCutsceneFreeze(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        CompoundTag data = player.getPersistentData();
        double x = data.getDoubleOr(NBT_ANCHOR_X, player.getX());
        double y = data.getDoubleOr(NBT_ANCHOR_Y, player.getY());
        double z = data.getDoubleOr(NBT_ANCHOR_Z, player.getZ());

        player.setNoGravity(true);
        player.setInvulnerable(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        player.hurtMarked = true;

        if (player.distanceToSqr(x, y, z) > 0.01D) {
            player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
        }
    }

    /**
     * Queues 40 tasks per target, at ticks 0, 2, ... 78, each zeroing that target's motion and
     * fall distance. Targets that died or changed level are skipped. Only velocity is stopped;
     * position is not pinned.
     */
    private static void freezeNearby(ServerLevel level, ServerPlayer source, int radius, int totalTicks) {
        AABB box = source.getBoundingBox().inflate(radius);

        for (LivingEntity target : CombatGeometry.livingEntities(level, source, box,
                e -> e != source && e.isAlive() && !e.isSpectator())) {
            for (int t = 0; t < totalTicks; t += 2) {
                KendoScheduler.runLater(level, t, () -> {
                    if (!target.isAlive() || target.level() != level) return;
                    target.setDeltaMovement(Vec3.ZERO);
                    target.fallDistance = 0.0;
                    target.hurtMarked = true;
                });
            }
        }
    }

    /**
     * Shows the text in the action bar, and only while the cutscene is still pending.
     */
    private static void scheduleTitle(ServerLevel level, UUID playerId, int delay, String text) {
        KendoScheduler.runLater(level, delay, () -> {
            ServerPlayer player = pendingCutscenePlayer(level, playerId);
            if (player != null) {
                actionBar(player, text);
            }
        });
    }

    /**
     * At tick 60 the armor slots are overwritten with the Bankai set and then the weapon is
     * replaced; the earlier armor survives only through saveGear's copy.
     */
    private static void scheduleGearSwap(ServerLevel level, UUID playerId, ItemStack bankaiW, boolean wasDrawn, int slot) {
        KendoScheduler.runLater(level, WEAPON_AND_ARMOR_TICK, () -> {
            ServerPlayer player = pendingCutscenePlayer(level, playerId);
            if (player == null || bankaiW.isEmpty()) return;

            equipBankaiArmor(player);
            replaceWeapon(player, getVars(player), bankaiW, wasDrawn, slot);
        });
    }

    /**
     * Queues one task per tick; each draws a ring of 36 particles around the player's current,
     * anchored position.
     */
    private static void spawnVortexLoop(ServerLevel level, UUID playerId, int totalTicks) {
        for (int t = 0; t < totalTicks; t++) {
            final int tick = t;

            KendoScheduler.runLater(level, tick, () -> {
                ServerPlayer player = pendingCutscenePlayer(level, playerId);
                if (player == null) return;

                Vec3 center = player.position();
                // Height rises 0.05 per tick from 0.4. At tick 69 it is 0.4 + 3.45 = 3.85, so with
                // 70 ticks the modulo 5.8 never wraps.
                double y = 0.4 + ((tick * 0.05) % 5.8);

                // The ring turns 0.36 radians per tick.
                double phase = tick * 0.36D;

                for (int k = 0; k < 36; k++) {
                    double angle = phase + (k * (Math.PI * 2.0D / 36.0D));
                    // k % 3 spreads the points over three radii, 0.8, 2.5 and 4.2, while even and
                    // odd k alternate between the two particle types.
                    double radius = 0.8D + ((k % 3) * 1.7D);

                    double x = center.x + Math.cos(angle) * radius;
                    double z = center.z + Math.sin(angle) * radius;

                    level.sendParticles(
                            (k % 2 == 0) ? BleachParticleTypes.YELLOWAURA_2 : BleachParticleTypes.YELLOWAURA_3,
                            x,
                            center.y + y,
                            z,
                            1,
                            0.02,
                            0.02,
                            0.02,
                            0.0
                    );
                }

                // Every fifth tick adds a ground cloud burst of 10 particles spread 2.2 blocks
                // horizontally.
                if (tick % 5 == 0) {
                    level.sendParticles(
                            ParticleTypes.CLOUD,
                            center.x,
                            center.y + 0.2,
                            center.z,
                            10,
                            2.2,
                            0.05,
                            2.2,
                            0.06
                    );
                }
            });
        }
    }

    /**
     * Returns null when the player is offline, in another level, dead, out of the cutscene, or
     * already active. Every scheduled cutscene task depends on this to stop after cancellation.
     */
    private static ServerPlayer pendingCutscenePlayer(ServerLevel level, UUID playerId) {
        if (level == null || playerId == null) return null;

        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

        if (player == null || player.level() != level || !player.isAlive()) {
            return null;
        }

        if (!isCutsceneActive(player)) return null;
        if (player.getPersistentData().getBooleanOr(NBT_BANKAI_ACTIVE, false)) return null;

        return player;
    }

    /**
     * Returns at once if gear is already saved, so an earlier copy that was never restored is not
     * replaced. Empty armor slots save as empty tags, which restore as empty slots.
     */
    private static void saveGear(ServerPlayer player, ItemStack shikaiW, boolean wasDrawn, int slot) {
        CompoundTag data = player.getPersistentData();
        if (data.getBooleanOr(NBT_GEAR_SAVED, false)) return;

        CompoundTag armor = new CompoundTag();
        armor.put("head", stackToTag(player.registryAccess(), player.getItemBySlot(EquipmentSlot.HEAD)));
        armor.put("chest", stackToTag(player.registryAccess(), player.getItemBySlot(EquipmentSlot.CHEST)));
        armor.put("legs", stackToTag(player.registryAccess(), player.getItemBySlot(EquipmentSlot.LEGS)));
        armor.put("feet", stackToTag(player.registryAccess(), player.getItemBySlot(EquipmentSlot.FEET)));

        data.put(NBT_SAVE_ARMOR, armor);

        // The weapon to restore is taken from the argument, else the drawn weapon, else the stored
        // weapon slot; if all are empty, no main key is written.
        ItemStack mainWeapon = shikaiW == null ? ItemStack.EMPTY : shikaiW.copy();
        if (mainWeapon.isEmpty() && WeaponDrawStateManager.isDrawn(player.getUUID())) {
            mainWeapon = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
        }
        if (mainWeapon.isEmpty()) {
            mainWeapon = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
        }

        if (!mainWeapon.isEmpty()) {
            data.put(NBT_SAVE_MAIN, stackToTag(player.registryAccess(), mainWeapon));
        }

        data.putBoolean(NBT_WAS_DRAWN, wasDrawn);
        data.putInt(NBT_DRAW_SLOT, safeDrawSlot(player, slot));
        data.putBoolean(NBT_GEAR_SAVED, true);
    }

    /**
     * Creates fresh stacks each call, then marks the inventory changed and broadcasts the menu so
     * the client sees the new armor.
     */
    private static void equipBankaiArmor(ServerPlayer player) {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) BleachItems.BANKAINOZARASHIARMOR_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack((ItemLike) BleachItems.BANKAINOZARASHIARMOR_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack((ItemLike) BleachItems.BANKAINOZARASHIARMOR_LEGGINGS.get()));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack((ItemLike) BleachItems.BANKAINOZARASHIARMOR_BOOTS.get()));

        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Armor is written back only if a saved armor tag exists. With no saved weapon, a saved
     * sheathed state is still reapplied. The saved keys are then removed, so a second call leaves
     * gear alone.
     */
    private static void restoreSavedGear(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();

        if (data.contains(NBT_SAVE_ARMOR)) {
            CompoundTag armor = data.getCompoundOrEmpty(NBT_SAVE_ARMOR);
            player.setItemSlot(EquipmentSlot.HEAD, stackFromTag(player.registryAccess(), armor.getCompoundOrEmpty("head")));
            player.setItemSlot(EquipmentSlot.CHEST, stackFromTag(player.registryAccess(), armor.getCompoundOrEmpty("chest")));
            player.setItemSlot(EquipmentSlot.LEGS, stackFromTag(player.registryAccess(), armor.getCompoundOrEmpty("legs")));
            player.setItemSlot(EquipmentSlot.FEET, stackFromTag(player.registryAccess(), armor.getCompoundOrEmpty("feet")));
        }

        ItemStack mainWeapon = getSavedMain(player);
        boolean wasDrawn = data.getBooleanOr(NBT_WAS_DRAWN, false);
        // A missing slot falls back to the selected slot, and safeDrawSlot keeps the result within
        // 0 to 8.
        int slot = safeDrawSlot(player, data.getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot()));

        if (!mainWeapon.isEmpty()) {
            replaceWeapon(player, getVars(player), mainWeapon, wasDrawn, slot);
        } else if (!wasDrawn && data.contains(NBT_WAS_DRAWN)) {
            WeaponDrawStateManager.setSheathed(player.getUUID());
        }

        clearSavedGear(player);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    private static void clearSavedGear(ServerPlayer player) {
        if (player == null) return;

        CompoundTag data = player.getPersistentData();
        data.remove(NBT_SAVE_ARMOR);
        data.remove(NBT_SAVE_MAIN);
        data.remove(NBT_GEAR_SAVED);
        data.remove(NBT_WAS_DRAWN);
        data.remove(NBT_DRAW_SLOT);
    }

    private static ItemStack getSavedMain(ServerPlayer player) {
        if (player == null || !player.getPersistentData().contains(NBT_SAVE_MAIN)) return ItemStack.EMPTY;
        return stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty(NBT_SAVE_MAIN));
    }

    /**
     * Writes a copy into the Bleach inventory weapon slot and saves it, then sets the drawn or
     * sheathed state to match wasDrawn. It syncs variables if present and sends the slot to the
     * player and tracking clients. A null or empty weapon changes nothing.
     */
    private static void replaceWeapon(ServerPlayer player,
                                      BleachcraftModVariables.PlayerVariables vars,
                                      ItemStack newWeapon,
                                      boolean wasDrawn,
                                      int slot) {

        if (player == null || newWeapon == null || newWeapon.isEmpty()) return;

        BleachInventoryData bleachData = BleachInventoryStorage.loadOrCreate(player);
        bleachData.setWeaponSlot(newWeapon.copy());
        BleachInventoryStorage.save(player, bleachData);

        if (wasDrawn) {
            WeaponDrawStateManager.setDrawn(player.getUUID(), newWeapon.copy(), safeDrawSlot(player, slot));
            if (vars != null) vars.WeaponSheathed = false;
        } else {
            WeaponDrawStateManager.setSheathed(player.getUUID());
            if (vars != null) vars.WeaponSheathed = true;
        }

        if (vars != null) {
            vars.syncPlayerVariables(player);
        }

        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * Falls back to the wither spawn sound when the custom sound is unbound. The null player
     * argument makes the sound audible to everyone nearby, the activator included.
     */
    private static void playActivationSound(ServerLevel level, ServerPlayer player) {
        if (BleachSounds.BANKAI_NOZARASHI.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.BANKAI_NOZARASHI.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Plays nothing if the sound is unbound.
     */
    private static void playPressureSound(ServerLevel level, ServerPlayer player) {
        if (BleachSounds.SPIRITUAL_PRESSURE.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.SPIRITUAL_PRESSURE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Hotbar indices 0 to 8 pass unchanged. Any other value, such as -1 or 9, becomes the selected
     * slot, or 0 with no player.
     */
    private static int safeDrawSlot(ServerPlayer player, int slot) {
        if (slot >= 0 && slot <= 8) return slot;
        return player == null ? 0 : player.getInventory().getSelectedSlot();
    }

    /**
     * Encodes with registry-aware ops. An empty stack, missing registries, a failed encode or a
     * non-compound result all give an empty tag, which stackFromTag turns back into an empty
     * stack.
     */
    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null) return new CompoundTag();

        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag tag = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);

        return tag instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    /**
     * Parse failures yield an empty stack instead of an exception.
     */
    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || registries == null) return ItemStack.EMPTY;

        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

        return ItemStack.OPTIONAL_CODEC.parse(ops, tag)
                .result()
                .orElse(ItemStack.EMPTY);
    }

    /**
     * The true flag sends the message to the action bar instead of chat; null or empty text sends
     * nothing.
     */
    private static void actionBar(ServerPlayer player, String text) {
        if (player == null || text == null || text.isEmpty()) return;
        player.sendSystemMessage(Component.literal(text), true);
    }

    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
