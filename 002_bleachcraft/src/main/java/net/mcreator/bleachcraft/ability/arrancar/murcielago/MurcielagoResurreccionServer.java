/*
 * Runs Murciélago's Resurrección on the server as a per-player cycle of idle, transforming and
 * active. onAwakenPressed checks the press (8-tick debounce, Arrancar stage, a meter of at least
 * 500), sets the transforming flags, puts a display blade in hand, locks the caster and stores the
 * start tick. Each server tick, onMurcielagoPlayerTick calls stepTransform: it sheathes the blade
 * at 53 ticks, swaps the visuals at 58 and calls finishTransform at 120. While active, the same
 * tick handler drains the meter. State lives both in synced PlayerVariables flags and in
 * persistent NBT keys, and clearMode resets both on death, on deactivation or when the drain
 * returns true.
 */
package net.mcreator.bleachcraft.ability.arrancar.murcielago;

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
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Murciélago Resurrección on the Arrancar Resurrección mode meter.
 *
 * <p>Awaken starts the transformation when the mode meter holds at least 500
 * points. The release is hard-controlled, caster-planted and invulnerable; the
 * blade is sheathed and the model swapped partway through. Once active, the
 * form drains the mode meter and ends when the drain reports it empty.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MurcielagoResurreccionServer {

    /**
     * Persistent mirror of MurcielagoActive; isActive and the tick handler treat either one alone
     * as active.
     */
    public static final String NBT_ACTIVE = "bc_murcielago_active";
    /**
     * Public key that clearMode removes along with the other Murciélago state.
     */
    public static final String NBT_BLOCK_MOVES = "bc_murcielago_block_moves";
    private static final String NBT_TRANSFORM_STARTED = "bc_murcielago_transform_started";
    /**
     * Game tick of the last press that passed the debounce check, read by onAwakenPressed.
     */
    private static final String NBT_LAST_TOGGLE = "bc_murcielago_last_toggle";
    /**
     * Reference tick passed to drainModeMeterPerSecond; reset to the current tick whenever the
     * form becomes active.
     */
    private static final String NBT_LAST_DRAIN_TICK = "bc_murcielago_last_drain";
    /**
     * A press at tick 105 after one at tick 100 gives 5 < 8, so it is swallowed and still counts
     * as handled.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 8;
    /**
     * Compared with <, so a meter of exactly 500 is enough to start.
     */
    private static final int REQUIRED_MODE_METER = 500;

    /**
     * Total transformation duration. The model swap happens at SWAP_TICKS and
     * the blade goes at BLADE_GONE_TICKS; the form becomes active once the
     * full duration has elapsed.
     */
    public static final int TRANSFORM_TICKS = 120;
    /**
     * Both offsets are checked only while transforming, which stops at TRANSFORM_TICKS, so each
     * must stay at or below 120 to take effect there.
     */
    public static final int SWAP_TICKS = 58;
    /**
     * Lower than SWAP_TICKS, so the held blade is sheathed five ticks before the visuals flag
     * flips.
     */
    public static final int BLADE_GONE_TICKS = 53;
    /** Animation clip played during the release. */
    public static final String RELEASE_CLIP = "murcielago_release";
    /**
     * Set once the mid-release sheathe has run, so stepTransform does it only once per release.
     */
    private static final String NBT_BLADE_SHEATHED = "bc_murcielago_blade_sheathed";
    /**
     * Tag under which the hard CC and the caster plant are applied.
     */
    public static final String CONTROL_SOURCE = "murcielago_resurreccion_transform";

    private MurcielagoResurreccionServer() {
    }

    /**
     * Needs Arrancar stage 1 or more and the Murciélago release; when false, onAwakenPressed
     * returns false and leaves the press to other handlers.
     */
    public static boolean handlesPlayer(ServerPlayer p) {
        BleachcraftModVariables.PlayerVariables v = getVars(p);
        return v != null && v.ArrancarStage >= 1.0D && MurcielagoUtils.hasMurcielago(v);
    }

    /**
     * A transforming player is not active; only the NBT flag or MurcielagoActive counts.
     */
    public static boolean isActive(ServerPlayer p) {
        BleachcraftModVariables.PlayerVariables v = getVars(p);
        return p != null && (p.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || v != null && v.MurcielagoActive);
    }

    /** True while the transformation animation is playing (the phase before
     * activation). */
    public static boolean isTransforming(ServerPlayer p) {
        BleachcraftModVariables.PlayerVariables v = getVars(p);
        return v != null && v.MurcielagoTransforming;
    }

    /**
     * Starts the transformation if the form is neither active nor already
     * transforming. Returns true whenever this handler owns the press.
     */
    public static boolean onAwakenPressed(ServerPlayer p) {
        // Client-side calls and players without this release return false, so the press is not
        // claimed.
        if (p == null || p.level().isClientSide() || !handlesPlayer(p)) return false;
        long now = p.level().getGameTime();
        if (now - p.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS) {
            return true;
        }
        // Written before the state checks, so even a press rejected below (already active,
        // transforming, or low meter) restarts the debounce window.
        p.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

        // Pressing again while active does not end the form; only the drain, death,
        // setActive(false) or clearRuntimeState do.
        if (isActive(p) || isTransforming(p)) return true;

        BleachcraftModVariables.PlayerVariables v = getVars(p);
        // A missing variables object also ends here and shows the message.
        if (v == null || v.ModeMeter < REQUIRED_MODE_METER) {
            actionBar(p, "Not enough Mode Meter");
            return true;
        }

        // Sheathes whatever was drawn before the display blade below is registered as drawn.
        WeaponDrawService.sheatheForTrial(p);
        BleachcraftModVariables.PlayerVariables readyVars = getVars(p);
        if (readyVars == null) return true;
        readyVars.BattleMode = true;
        // Held unsheathed for the display blade until stepTransform flips it at SWAP_TICKS.
        readyVars.WeaponSheathed = false;
        readyVars.MurcielagoActive = false;
        readyVars.MurcielagoTransforming = true;
        readyVars.MurcielagoTransformVisuals = false;
        readyVars.syncPlayerVariables(p);
        // Sealed blade held in hand until it is sheathed mid-release.
        ItemStack displayerModel = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
        CustomZanpakutoData.initializeFixedKatana(displayerModel, "loslobos_guard", "loslobos_handle",
                0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
        // Registered in the selected slot; stepTransform sheathes it again at BLADE_GONE_TICKS.
        WeaponDrawStateManager.setDrawn(p.getUUID(), displayerModel, p.getInventory().getSelectedSlot());

        CompoundTag data = p.getPersistentData();
        // Drops keys left from an earlier run so the one-time sheathe can fire again and the
        // active flag stays off until the finish.
        data.remove(NBT_ACTIVE);
        data.remove(NBT_BLADE_SHEATHED);
        // Every elapsed check in stepTransform is measured from this tick.
        data.putLong(NBT_TRANSFORM_STARTED, now);

        // Lock the caster down for the whole release.
        CombatControlService.applyHardCc(p, TRANSFORM_TICKS, true, CONTROL_SOURCE);
        // Both last TRANSFORM_TICKS; finishTransform also lifts them through clearTransformControl
        // at the same point.
        CasterControl.plant(p, TRANSFORM_TICKS, CONTROL_SOURCE);
        ResurreccionReleaseHold.begin(p);
        // Re-applied on every transforming tick and lifted only by finishTransform or clearMode.
        p.setInvulnerable(true);
        playTransformSound(p);
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                p, RELEASE_CLIP, TRANSFORM_TICKS, false, 1.0F);
        ResurreccionReleaseCues.start(p, "murcielago", TRANSFORM_TICKS);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
        return true;
    }

    /**
     * true jumps straight to the active state with fresh drain timing, but grants no activation
     * rewards and applies no control lock; false delegates to clearMode.
     */
    public static void setActive(ServerPlayer p, boolean active) {
        if (p == null) return;
        if (active) {
            WeaponDrawService.sheatheForTrial(p);

            BleachcraftModVariables.PlayerVariables v = getVars(p);
            if (v != null) {
                v.MurcielagoActive = true;
                v.MurcielagoTransforming = false;
                v.MurcielagoTransformVisuals = true;
                v.BattleMode = true;
                v.WeaponSheathed = true;
                v.syncPlayerVariables(p);
            }
            // Drain timing starts at activation.
            p.getPersistentData().putBoolean(NBT_ACTIVE, true);
            p.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, p.level().getGameTime());
            WeaponDrawStateManager.setSheathed(p.getUUID());
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
        } else {
            clearMode(p);
        }
    }

    /**
     * Public entry to the full reset in clearMode.
     */
    public static void clearRuntimeState(ServerPlayer p) {
        clearMode(p);
    }

    @SubscribeEvent
    public static void onMurcielagoPlayerTick(PlayerTickEvent.Post event) {
        // Runs after each player tick, and only on the server side.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.level().isClientSide()) return;
        BleachcraftModVariables.PlayerVariables v = getVars(p);
        if (v == null) return;

        // While transforming, the meter is not drained; the handler returns after advancing the
        // release.
        if (v.MurcielagoTransforming) {
            ResurreccionReleaseHold.tick(p);
            p.setInvulnerable(true);
            stepTransform(p, v);
            return;
        }
        // Short-circuits so the drain is only called for an active player; the form clears only
        // when that call returns true.
        if ((!v.MurcielagoActive && !p.getPersistentData().getBooleanOr(NBT_ACTIVE, false))
                || !TransformationModeService.drainModeMeterPerSecond(p, NBT_LAST_DRAIN_TICK)) {
            return;
        }
        clearMode(p);
    }

    /** Ends the form, or an in-progress transformation, on death. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMurcielagoDeath(LivingDeathEvent event) {
        // Lowest priority, so it runs after other listeners of the event; for a player with no
        // Murciélago state, clearMode returns at once.
        if (event.getEntity() instanceof ServerPlayer p && !p.level().isClientSide()) {
            clearMode(p);
        }
    }

    private static void stepTransform(ServerPlayer p, BleachcraftModVariables.PlayerVariables v) {
        CompoundTag data = p.getPersistentData();
        // With no stored start tick, elapsed becomes Long.MAX_VALUE, so the sheathe, swap and
        // finish all happen on this tick.
        long elapsed = data.contains(NBT_TRANSFORM_STARTED)
                ? p.level().getGameTime() - data.getLongOr(NBT_TRANSFORM_STARTED, 0L)
                : Long.MAX_VALUE;
        // A start tick later than the current game time is treated the same way, ending the
        // release at once.
        if (elapsed < 0L) {
            elapsed = Long.MAX_VALUE;
        }
        // With a start at tick 1000, the blade is sheathed at 1053, the visuals swap at 1058 and
        // finishTransform runs at 1120.
        if (elapsed >= BLADE_GONE_TICKS && !data.getBooleanOr(NBT_BLADE_SHEATHED, false)) {
            data.putBoolean(NBT_BLADE_SHEATHED, true);
            WeaponDrawStateManager.setSheathed(p.getUUID());
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
        }

        // The visuals flag doubles as the guard, so this sync happens once per release.
        if (!v.MurcielagoTransformVisuals && elapsed >= SWAP_TICKS) {
            v.MurcielagoTransformVisuals = true;
            v.BattleMode = true;
            v.WeaponSheathed = true;
            v.syncPlayerVariables(p);
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
        }

        if (elapsed >= TRANSFORM_TICKS) finishTransform(p, v);
    }

    private static void finishTransform(ServerPlayer p, BleachcraftModVariables.PlayerVariables v) {
        // A player who is dead when the release finishes is reset instead of activated.
        if (!p.isAlive()) {
            clearMode(p);
            return;
        }

        v.MurcielagoTransforming = false;
        v.MurcielagoTransformVisuals = true;
        v.MurcielagoActive = true;
        v.BattleMode = true;
        v.WeaponSheathed = true;
        // Activation rewards are only granted here, never through setActive(true).
        TransformationModeService.applyActivationRewards(p, TransformationMode.RESURRECCION);
        v.syncPlayerVariables(p);

        CompoundTag data = p.getPersistentData();
        data.putBoolean(NBT_ACTIVE, true);
        // Drain timing starts at activation.
        data.putLong(NBT_LAST_DRAIN_TICK, p.level().getGameTime());
        // Removing these keys ends the transform bookkeeping, while NBT_ACTIVE and the drain tick
        // keep clearMode's state check true.
        data.remove(NBT_TRANSFORM_STARTED);
        data.remove(NBT_BLADE_SHEATHED);
        WeaponDrawStateManager.setSheathed(p.getUUID());
        // Lifts the hard CC, plant, hold and ability lock at the finish instead of waiting for
        // their durations to run out.
        clearTransformControl(p);
        p.setInvulnerable(false);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
        ResurreccionReleaseCues.finish(p);
    }

    private static void clearMode(ServerPlayer p) {
        if (p == null) return;
        BleachcraftModVariables.PlayerVariables v = getVars(p);
        CompoundTag data = p.getPersistentData();
        // If no flag or key shows Murciélago state, nothing happens, so repeated calls skip the
        // control release, stats clear and network sends below.
        boolean hadState = data.getBooleanOr(NBT_ACTIVE, false)
                || data.contains(NBT_TRANSFORM_STARTED)
                || data.contains(NBT_LAST_DRAIN_TICK)
                || v != null && (v.MurcielagoActive
                        || v.MurcielagoTransforming
                        || v.MurcielagoTransformVisuals);
        if (!hadState) return;

        // The cue cancel and the animation stop apply only to a release still in progress.
        if (v != null && v.MurcielagoTransforming) {
            // Cancel the release cues and stop the release animation.
            ResurreccionReleaseCues.cancel(p, "murcielago");
            // An empty clip with zero duration is what is sent to stop the release animation for
            // the player and for those tracking them.
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(p, "", 0, false, 1.0F);
        }

        if (v != null) {
            v.MurcielagoActive = false;
            v.MurcielagoTransforming = false;
            v.MurcielagoTransformVisuals = false;
            // Left sheathed, not restored, after any reset.
            v.WeaponSheathed = true;
            v.syncPlayerVariables(p);
        }
        // Move state is reset along with the form.
        MurcielagoMovesServer.clearRuntimeState(p);
        data.remove(NBT_ACTIVE);
        data.remove(NBT_BLOCK_MOVES);
        data.remove(NBT_TRANSFORM_STARTED);
        data.remove(NBT_LAST_DRAIN_TICK);
        data.remove(NBT_BLADE_SHEATHED);
        clearTransformControl(p);
        TransformationModeService.clearModeStats(p);
        p.setInvulnerable(false);
        WeaponDrawStateManager.setSheathed(p.getUUID());
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
        // Marks the inventory changed and broadcasts the open menu so clients see the restored
        // weapon slot.
        p.getInventory().setChanged();
        p.containerMenu.broadcastChanges();
    }

    private static void clearTransformControl(ServerPlayer p) {
        ResurreccionReleaseHold.end(p);
        CombatControlService.clearType(p, CombatControlType.HARD_CC);
        CasterControl.release(p);
        CombatControlService.clearAbilityLock(p);
    }

    // Transformation stinger, played when the release starts.
    private static void playTransformSound(ServerPlayer p) {
        if (p.level() instanceof ServerLevel sl
                && BleachSounds.MURCIELAGO_TRANSFORM.isBound()) {
            sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                    BleachSounds.MURCIELAGO_TRANSFORM.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private static void actionBar(ServerPlayer p, String msg) {
        p.sendSystemMessage(Component.literal(msg), true);
    }

    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer p) {
        return p == null ? null : BleachcraftModVariables.get(p);
    }

}
