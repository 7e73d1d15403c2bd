/*
 * Runs the server side of Giralda Resurrección from key press to teardown. onAwakenPressed checks
 * eligibility, debounce and Mode Meter, then enters the transforming state: the weapon is
 * sheathed, the player is held, planted and made invulnerable, and the release cue and release
 * move start. Each server tick, onGiraldaPlayerTick advances the transformation through
 * stepTransform, which applies the visual swap at swapTicks and finishes at transformTicks. Once
 * active, the tick handler drains the Mode Meter. State lives both in the synced PlayerVariables
 * flags and in persistent-data keys, and every exit path (setActive(false), deactivate,
 * clearRuntimeState, death, drain) goes through clearMode.
 */
package net.mcreator.bleachcraft.ability.arrancar.giralda;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionReleaseCues;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionReleaseHold;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Authoritative server state for Giralda Resurrección: activation, the
 * transformation cue, mode meter drain and teardown.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GiraldaResurreccionServer {
    /**
     * Persistent twin of GiraldaActive; isActive reports true when either one is set.
     */
    public static final String NBT_ACTIVE = "bc_giralda_active";
    /**
     * Read by isMovesBlocked and removed by clearMode; it does not count as state in clearMode's
     * early-exit check.
     */
    public static final String NBT_BLOCK_MOVES = "bc_giralda_block_moves";

    /**
     * Game tick the transformation began. stepTransform treats a missing key as an elapsed time of
     * Long.MAX_VALUE, which finishes the transformation at once.
     */
    private static final String NBT_TRANSFORM_STARTED = "bc_giralda_transform_started";
    /**
     * Defaults to 0, so the first press passes the debounce once the game time reaches 8 or more.
     */
    private static final String NBT_LAST_TOGGLE = "bc_giralda_last_toggle";
    /**
     * Key passed to the per-second Mode Meter drain; it is reset to the current tick on activation
     * so draining counts from that point.
     */
    private static final String NBT_LAST_DRAIN_TICK = "bc_giralda_last_drain";
    /**
     * Only accepted presses update the timestamp. For example, a press at 100 is accepted, one at
     * 105 is ignored, and one at 108 is accepted because 108 - 100 is not below 8.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 8;
    /**
     * Checked only when the transformation starts; this class does not spend it.
     */
    private static final int REQUIRED_MODE_METER = 500;

    /** Release length used when the authored clip is missing or empty. */
    static final int FALLBACK_TRANSFORM_TICKS = 56;
    /** Visual swap tick used when the authored clip has no swap time. */
    static final int FALLBACK_SWAP_TICKS = 23;

    /** The RELEASE clip's length in ticks, or the fallback when the clip is
     *  missing or has no length. */
    public static int transformTicks() {
        GiraldaMoves.Clip clip = GiraldaMoves.Move.RELEASE.facts();
        // A clip with zero or negative length falls back to 56 ticks.
        return clip != null && clip.length() > 0.0 ? clip.lengthTicks() : FALLBACK_TRANSFORM_TICKS;
    }

    /** The tick the release's visual swap happens at, clamped to the release length. */
    public static int swapTicks() {
        GiraldaMoves.Clip clip = GiraldaMoves.Move.RELEASE.facts();
        // A non-finite swap time falls back to 23. The clamp keeps the swap inside the release: a
        // swap later than the length is clamped to it, so the swap and the finish then happen on
        // the same tick, with the swap first.
        int swap = clip != null && Double.isFinite(clip.swap()) ? GiraldaMoves.tick(clip.swap()) : FALLBACK_SWAP_TICKS;
        return Math.max(0, Math.min(swap, transformTicks()));
    }
    public static final String CONTROL_SOURCE = "giralda_resurreccion_transform";

    private GiraldaResurreccionServer() {
    }

    public static boolean handlesPlayer(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        // Requires ArrancarStage of at least 1 as well as a Giralda.
        return variables != null && variables.ArrancarStage >= 1.0D && GiraldaUtils.hasGiralda(variables);
    }

    public static boolean isActive(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        return player != null && (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || variables != null && variables.GiraldaActive);
    }

    public static boolean isTransforming(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        return variables != null && variables.GiraldaTransforming;
    }

    public static boolean isVisualsActive(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        // Visuals are on while active and also during the late part of a transformation, after the
        // swap has set GiraldaTransformVisuals.
        return variables != null && (variables.GiraldaActive || variables.GiraldaTransformVisuals);
    }

    public static boolean isMovesBlocked(ServerPlayer player) {
        return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
    }

    /**
     * Returns true whenever the press belongs to Giralda, even if it was debounced or refused; it
     * returns false only for a null player, the client side, or a non-Giralda player. The debounce
     * timestamp is written before the active check, so repeated presses while active are debounced
     * too.
     */
    public static boolean onAwakenPressed(ServerPlayer player) {
        if (player == null || player.level().isClientSide() || !handlesPlayer(player)) return false;
        long now = player.level().getGameTime();
        if (now - player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS) return true;
        player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);
        if (isActive(player) || isTransforming(player)) return true;

        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        // A null variables object is reported as a Mode Meter shortfall.
        if (variables == null || variables.ModeMeter < REQUIRED_MODE_METER) {
            actionBar(player, "Not enough Mode Meter");
            return true;
        }

        // Put the blade away before the transformation starts.
        WeaponDrawService.sheatheForTrial(player);
        variables = getVars(player);
        if (variables == null) return true;
        // One tick count drives the hard CC, the plant and the cue, so all three span the same
        // release length.
        int ticks = transformTicks();
        variables.BattleMode = true;
        variables.WeaponSheathed = true;
        // The player is neither active nor showing visuals until stepTransform reaches the swap
        // tick.
        variables.GiraldaActive = false;
        variables.GiraldaTransforming = true;
        variables.GiraldaTransformVisuals = false;
        variables.syncPlayerVariables(player);
        CompoundTag data = player.getPersistentData();
        // Drops a stale active flag, because isActive would otherwise report true during the
        // transformation.
        data.remove(NBT_ACTIVE);
        data.putLong(NBT_TRANSFORM_STARTED, now);
        CombatControlService.applyHardCc(player, ticks, true, CONTROL_SOURCE);
        CasterControl.plant(player, ticks, CONTROL_SOURCE);
        ResurreccionReleaseHold.begin(player);
        // The player stays planted and invulnerable for the whole release cue.
        player.setInvulnerable(true);
        ResurreccionReleaseCues.start(player, "giralda", ticks);
        GiraldaMovesServer.startRelease(player);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        return true;
    }

    /**
     * With true, this skips the transformation entirely: there is no Mode Meter check, no hold or
     * CC, and no activation rewards, and visuals start on at once. With false, it tears everything
     * down through clearMode.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;
        if (!active) {
            clearMode(player);
            return;
        }
        WeaponDrawService.sheatheForTrial(player);
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        if (variables != null) {
            variables.GiraldaActive = true;
            variables.GiraldaTransforming = false;
            variables.GiraldaTransformVisuals = true;
            variables.BattleMode = true;
            variables.WeaponSheathed = true;
            variables.syncPlayerVariables(player);
        }
        player.getPersistentData().putBoolean(NBT_ACTIVE, true);
        player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        WeaponDrawStateManager.setSheathed(player.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    public static void deactivate(ServerPlayer player) {
        clearMode(player);
    }

    /** Clears all Giralda mode state for the player. */
    public static void clearRuntimeState(ServerPlayer player) {
        clearMode(player);
    }

    @SubscribeEvent
    public static void onGiraldaPlayerTick(PlayerTickEvent.Post event) {
        // Both tick handlers in this class react to PlayerTickEvent.Post; this one only acts when
        // variables exist.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        if (variables == null) return;
        // While transforming the player is held and invulnerable; clearMode restores both.
        if (variables.GiraldaTransforming) {
            // The hold is ticked every tick and invulnerability is reapplied, so anything that
            // clears invulnerability mid-release is overridden on the next tick.
            ResurreccionReleaseHold.tick(player);
            player.setInvulnerable(true);
            stepTransform(player, variables);
            return;
        }
        if (variables.GiraldaActive || player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)) {
            // When the drain call reports true, the whole mode is torn down.
            if (TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK)) {
                clearMode(player);
            }
        }
    }

    /**
     * LOWEST priority makes this run after handlers registered at higher priorities for the same
     * death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGiraldaDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        clearMode(player);
    }

    private static void stepTransform(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
        CompoundTag data = player.getPersistentData();
        // Example: with a start of 1000 and a fallback swap of 23 and length of 56, the swap fires
        // at tick 1023 and the finish at 1056.
        long elapsed = data.contains(NBT_TRANSFORM_STARTED)
                ? player.level().getGameTime() - data.getLongOr(NBT_TRANSFORM_STARTED, 0L)
                : Long.MAX_VALUE;
        // A start tick in the future (game time behind the stored value) counts as expired rather
        // than waiting.
        if (elapsed < 0L) elapsed = Long.MAX_VALUE;

        // The visuals flag makes the swap run only once per transformation.
        if (!variables.GiraldaTransformVisuals && elapsed >= swapTicks()) {
            applyVisualSwap(player, variables);
        }
        if (elapsed >= transformTicks()) {
            finishTransform(player, variables);
        }
    }

    private static void applyVisualSwap(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
        variables.GiraldaTransformVisuals = true;
        variables.BattleMode = true;
        variables.WeaponSheathed = true;
        variables.syncPlayerVariables(player);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    private static void finishTransform(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
        // A player who is dead at the finish tick is cleared instead of activated.
        if (!player.isAlive()) {
            clearMode(player);
            return;
        }
        variables.GiraldaTransforming = false;
        variables.GiraldaTransformVisuals = true;
        variables.GiraldaActive = true;
        variables.BattleMode = true;
        variables.WeaponSheathed = true;
        // Activation rewards are granted only on this path, not by setActive(true).
        TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
        variables.syncPlayerVariables(player);
        CompoundTag data = player.getPersistentData();
        data.putBoolean(NBT_ACTIVE, true);
        // The drain clock starts at the finish tick, so the release itself costs no Mode Meter.
        data.putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        data.remove(NBT_TRANSFORM_STARTED);
        clearTransformControl(player);
        player.setInvulnerable(false);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        ResurreccionReleaseCues.finish(player); // the release cue ends here
    }

    /**
     * Safe to call repeatedly: when no flag or key is present it returns early, so a death
     * followed by a tick, or several exit paths together, tear down only once.
     */
    private static void clearMode(ServerPlayer player) {
        if (player == null) return;
        BleachcraftModVariables.PlayerVariables variables = getVars(player);
        CompoundTag data = player.getPersistentData();
        boolean hadState = data.getBooleanOr(NBT_ACTIVE, false)
                || data.contains(NBT_TRANSFORM_STARTED)
                || data.contains(NBT_LAST_DRAIN_TICK)
                || variables != null && (variables.GiraldaActive
                || variables.GiraldaTransforming
                || variables.GiraldaTransformVisuals);
        if (!hadState) return;

        // A cancel mid-transformation ends the release cue too.
        if (variables != null && variables.GiraldaTransforming) ResurreccionReleaseCues.cancel(player, "giralda");

        if (variables != null) {
            variables.GiraldaActive = false;
            variables.GiraldaTransforming = false;
            variables.GiraldaTransformVisuals = false;
            // WeaponSheathed is left true on exit rather than restored.
            variables.WeaponSheathed = true;
            variables.syncPlayerVariables(player);
        }
        // Stop any running Giralda move before the NBT is dropped.
        GiraldaMovesServer.clearRuntimeState(player);
        data.remove(NBT_ACTIVE);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_TRANSFORM_STARTED);
        data.remove(NBT_LAST_DRAIN_TICK);
        clearTransformControl(player);
        // Clears any playing animation on the player and those tracking them.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, "", 0, false, 1.0F);
        // Resets gravity, invulnerability and sheath state even if something else in the mode had
        // changed them.
        TransformationModeService.clearModeStats(player);
        player.setNoGravity(false);
        player.setInvulnerable(false);
        WeaponDrawStateManager.setSheathed(player.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        // Marks the inventory changed and broadcasts the open menu so clients see the sheathed
        // slot.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Shared by finishTransform and clearMode, so the hold, hard CC, plant and ability lock end
     * together on either path.
     */
    private static void clearTransformControl(ServerPlayer player) {
        ResurreccionReleaseHold.end(player);
        CombatControlService.clearType(player, CombatControlType.HARD_CC);
        CasterControl.release(player);
        CombatControlService.clearAbilityLock(player);
    }

    private static void actionBar(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message), true);
    }

    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        // Null-safe, so every caller can test its result against null instead of checking the
        // player first.
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
