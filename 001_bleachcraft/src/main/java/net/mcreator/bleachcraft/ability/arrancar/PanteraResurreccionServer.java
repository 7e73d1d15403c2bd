/*
 * Runs a player's Pantera Resurrección on the server: a key press starts a timed transformation,
 * scheduled callbacks move it forward, and a per-tick drain ends it. State is split between synced
 * PlayerVariables flags (PanteraTransforming, PanteraTransformVisuals, PanteraActive) and
 * persistent-data keys for the active flag, the transform deadline, the toggle debounce and the
 * drain timestamp. onAwakenPressed sets the transforming flag and schedules a blade sheathe at
 * tick 22, a visual swap at 56 and finishTransform at 116. onPlayerTick keeps the player
 * invulnerable while transforming and drains the Mode Meter while active. clearMode is the single
 * teardown behind both deactivate and clearRuntimeState.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server state owner for Pantera Resurrección. */
public final class PanteraResurreccionServer {
    /**
     * isActive counts the player as active if either this key or vars.PanteraActive is set.
     */
    public static final String NBT_ACTIVE = "bc_pantera_active";
    public static final String NBT_BLOCK_MOVES = "bc_pantera_block_moves";

    private static final String NBT_TRANSFORM_UNTIL = "bc_pantera_transform_until";
    private static final String NBT_LAST_TOGGLE = "bc_pantera_last_toggle";
    private static final String NBT_LAST_DRAIN_TICK = "bc_pantera_last_drain";

    /**
     * A press within 8 game ticks of the last accepted press is swallowed.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 8;
    /**
     * The Mode Meter is checked against this minimum only when the key is pressed.
     */
    private static final int REQUIRED_MODE_METER = 500;
    private static final int TRANSFORM_TICKS = 116;
    private static final int TRANSFORM_VISUAL_SWAP_TICKS = 56;
    private static final int TRANSFORM_BLADE_GONE_TICKS = 22;

    private PanteraResurreccionServer() {
    }

    /**
     * A player qualifies when ArrancarStage is at least 1 and PanteraUtils.hasPantera accepts
     * their release flag, race and chosen release.
     */
    public static boolean handlesPlayer(ServerPlayer player) {
        var vars = getVars(player);
        return vars != null && vars.ArrancarStage >= 1.0 && PanteraUtils.hasPantera(vars);
    }

    public static boolean isActive(ServerPlayer player) {
        var vars = getVars(player);
        return player != null
                && (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || vars != null && vars.PanteraActive);
    }

    public static boolean isTransforming(ServerPlayer player) {
        var vars = getVars(player);
        return vars != null && vars.PanteraTransforming;
    }

    public static boolean isVisualsActive(ServerPlayer player) {
        var vars = getVars(player);
        return vars != null && (vars.PanteraActive || vars.PanteraTransformVisuals);
    }

    /**
     * Returns false only for a null player, the client side or a player without Pantera. Every
     * other press returns true, including presses that are debounced, made while already active,
     * or refused for lack of meter.
     */
    public static boolean onAwakenPressed(ServerPlayer player) {
        if (player == null || player.level().isClientSide() || !handlesPlayer(player)) {
            return false;
        }

        long now = player.level().getGameTime();
        long last = player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L);
        // Example: with the last accepted press at tick 100, a press at 105 gives 5 < 8 and is
        // ignored, while a press at 108 goes through. The timestamp below is written before the
        // active and meter checks, so a refused press also restarts the debounce window.
        if (now - last < TOGGLE_DEBOUNCE_TICKS) {
            return true;
        }
        player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

        if (isActive(player) || isTransforming(player)) {
            return true;
        }

        var vars = getVars(player);
        if (vars == null || vars.ModeMeter < REQUIRED_MODE_METER) {
            actionBar(player, "Not enough Mode Meter");
            return true;
        }

        // Enters the transforming phase with visuals still off. applyVisualSwap turns the visual
        // flag on later.
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        vars.PanteraActive = false;
        vars.PanteraTransforming = true;
        vars.PanteraTransformVisuals = false;
        vars.syncPlayerVariables(player);

        // Draws a fixed Pantera-styled sealed katana into the selected slot, so a blade is shown
        // for the first 22 ticks until sheatheBurntBlade puts it away.
        ItemStack sealed = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
        CustomZanpakutoData.initializeFixedKatana(sealed, "pantera_guard", "pantera_handle", 0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        WeaponDrawStateManager.setDrawn(player.getUUID(), sealed, player.getInventory().getSelectedSlot());
        player.getPersistentData().remove(NBT_ACTIVE);
        // clearMode's hadState check also counts this deadline key as Pantera state.
        player.getPersistentData().putLong(NBT_TRANSFORM_UNTIL, now + TRANSFORM_TICKS);
        // Hard CC, planting, the release hold and invulnerability all last the whole transform.
        // clearTransformControl and setInvulnerable(false) undo them in finishTransform or
        // clearMode.
        CombatControlService.applyHardCc(player, TRANSFORM_TICKS, true, "pantera_resurreccion_transform");
        CasterControl.plant(player, TRANSFORM_TICKS, "pantera_resurreccion_transform");
        ResurreccionReleaseHold.begin(player);
        player.setInvulnerable(true);
        playTransformSound(player);
        PanteraMovesServer.startRelease(player);
        ResurreccionReleaseCues.start(player, NpcResurreccion.PANTERA, TRANSFORM_TICKS);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);

        // The callbacks capture the UUID, not the player object, and look the player up again when
        // they fire. A player who is gone or dead by then is skipped.
        if (player.level() instanceof ServerLevel serverLevel) {
            UUID playerId = player.getUUID();
            KendoScheduler.runLater(serverLevel, TRANSFORM_BLADE_GONE_TICKS,
                    () -> sheatheBurntBlade(serverLevel, playerId));
            KendoScheduler.runLater(serverLevel, TRANSFORM_VISUAL_SWAP_TICKS,
                    () -> applyVisualSwap(serverLevel, playerId));
            KendoScheduler.runLater(serverLevel, TRANSFORM_TICKS,
                    () -> finishTransform(serverLevel, playerId));
        }
        return true;
    }

    /**
     * Turning the mode on resets the drain timestamp to now, so the first drain is measured from
     * activation. Turning it off leaves BattleMode as it was. Unlike clearMode, it does not
     * release control, clear animations or clear mode stats.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;
        var vars = getVars(player);
        if (vars != null) {
            vars.PanteraActive = active;
            vars.PanteraTransforming = false;
            vars.PanteraTransformVisuals = active;
            vars.BattleMode = active || vars.BattleMode;
            vars.WeaponSheathed = true;
            vars.syncPlayerVariables(player);
        }

        if (active) {
            player.getPersistentData().putBoolean(NBT_ACTIVE, true);
            player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        } else {
            player.getPersistentData().remove(NBT_ACTIVE);
            player.getPersistentData().remove(NBT_BLOCK_MOVES);
            player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
        }
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    public static boolean isMovesBlocked(ServerPlayer player) {
        return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
    }

    public static void deactivate(ServerPlayer player) {
        clearMode(player);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clearMode(player);
    }

    /**
     * While transforming, the release hold is ticked and invulnerability is reapplied every tick,
     * and no drain happens.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;

        if (isTransforming(player)) {
            ResurreccionReleaseHold.tick(player);
            player.setInvulnerable(true);
            return;
        }

        // A true result from the drain ends the mode through clearMode.
        if (isActive(player) && TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK)) {
            clearMode(player);
        }
    }

    private static void sheatheBurntBlade(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        // Each scheduled step checks isTransforming, so it does nothing if clearMode has already
        // ended the transform.
        if (player == null || !player.isAlive() || !isTransforming(player)) return;
        WeaponDrawStateManager.setSheathed(player.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    private static void applyVisualSwap(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive() || !isTransforming(player)) return;
        var vars = getVars(player);
        if (vars == null) return;
        vars.PanteraTransformVisuals = true;
        vars.BattleMode = true;
        vars.WeaponSheathed = true;
        vars.syncPlayerVariables(player);
        WeaponDrawStateManager.setSheathed(player.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * Checks vars.PanteraTransforming directly. When it is set, the player becomes active,
     * receives the Resurrección activation rewards, starts the drain clock and is released from
     * the transform controls.
     */
    private static void finishTransform(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive()) return;
        var vars = getVars(player);
        if (vars == null || !vars.PanteraTransforming) return;

        vars.PanteraTransforming = false;
        vars.PanteraTransformVisuals = true;
        vars.PanteraActive = true;
        vars.BattleMode = true;
        vars.WeaponSheathed = true;
        TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
        vars.syncPlayerVariables(player);
        player.getPersistentData().putBoolean(NBT_ACTIVE, true);
        player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);

        clearTransformControl(player);
        player.setInvulnerable(false);
        WeaponDrawStateManager.setSheathed(player.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        ResurreccionReleaseCues.finish(player);
    }

    private static void clearMode(ServerPlayer player) {
        if (player == null) return;
        var vars = getVars(player);
        // Any one flag or key counts as state, so a player left with only a drain timestamp is
        // still torn down. A player with none is left untouched, and no sync or packets are sent.
        boolean hadState = player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || player.getPersistentData().contains(NBT_TRANSFORM_UNTIL)
                || player.getPersistentData().contains(NBT_LAST_DRAIN_TICK)
                || vars != null && (vars.PanteraActive || vars.PanteraTransforming || vars.PanteraTransformVisuals);
        if (!hadState) return;

        // Release cues are cancelled only in the middle of a transform. A finished transform has
        // already called ResurreccionReleaseCues.finish.
        if (vars != null && vars.PanteraTransforming) {
            ResurreccionReleaseCues.cancel(player, NpcResurreccion.PANTERA);
        }

        if (vars != null) {
            vars.PanteraActive = false;
            vars.PanteraTransforming = false;
            vars.PanteraTransformVisuals = false;
            vars.WeaponSheathed = true;
            vars.syncPlayerVariables(player);
        }

        PanteraMovesServer.clearRuntimeState(player);
        player.getPersistentData().remove(NBT_ACTIVE);
        player.getPersistentData().remove(NBT_BLOCK_MOVES);
        player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
        player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);

        clearTransformControl(player);
        // Sends an empty animation name with length 0 to the player and to clients tracking them.
        clearPanteraAnimation(player);
        TransformationModeService.clearModeStats(player);
        player.setNoGravity(false);
        player.setInvulnerable(false);
        WeaponDrawStateManager.setSheathed(player.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        // Marks the inventory changed and pushes the open menu's contents after the weapon slot
        // has changed.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    private static void playTransformSound(ServerPlayer player) {
        // Skipped if the sound is not registered. Passing null as the player plays the sound to
        // every nearby player, the caster included.
        if (player.level() instanceof ServerLevel level && BleachSounds.PANTERA_TRANSFORM.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.PANTERA_TRANSFORM.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        }
    }

    /**
     * Undoes the release hold, hard CC and planting applied in onAwakenPressed, and also clears
     * any ability lock.
     */
    private static void clearTransformControl(ServerPlayer player) {
        ResurreccionReleaseHold.end(player);
        CombatControlService.clearType(player, CombatControlType.HARD_CC);
        CasterControl.release(player);
        CombatControlService.clearAbilityLock(player);
    }

    private static void clearPanteraAnimation(ServerPlayer player) {
        if (player != null) {
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
        }
    }

    private static void actionBar(ServerPlayer player, String message) {
        // The true flag shows the message on the action bar instead of in chat.
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * Returns null for a null player, and every caller checks the result for null.
     */
    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
