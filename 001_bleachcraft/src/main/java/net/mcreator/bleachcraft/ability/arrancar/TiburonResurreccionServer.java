/*
 * Runs the server side of a timed release transformation: a key press checks eligibility, a
 * debounce and the Mode Meter, saves the sealed weapon, locks the player and schedules three
 * delayed steps (weapon swap at 7 ticks, visual swap at 10, completion at 90). State is kept in
 * two places that must stay in step: synced PlayerVariables flags and keys in the player's
 * persistent NBT. While transforming, the per-tick hook keeps the hold and invulnerability
 * applied; once active, it drains the Mode Meter each second and tears the mode down when the
 * drain reports exhaustion. clearMode is the shared teardown used by deactivation, the drain and
 * setActive(false), releasing control effects and restoring the saved weapon.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.mode.TransformationMode;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class TiburonResurreccionServer {

    /**
     * One of two places the active state lives; isActive accepts either this key or the
     * TiburonActive variable, so both are cleared together in clearMode.
     */
    public static final String NBT_ACTIVE = "bc_tiburon_active";
    /**
     * Read by isMovesBlocked; within this class it is only ever removed, in clearMode.
     */
    public static final String NBT_BLOCK_MOVES = "bc_tiburon_block_moves";

    /**
     * Both transform timestamps are written when the transform starts and removed on finish or
     * cancel; their presence alone makes clearMode treat the player as having state to clear.
     */
    private static final String NBT_TRANSFORM_UNTIL = "bc_tiburon_transform_until";
    private static final String NBT_TRANSFORM_STARTED = "bc_tiburon_transform_started";
    private static final String NBT_LAST_TOGGLE = "bc_tiburon_last_toggle";
    /**
     * Holds the sealed weapon encoded with ItemStack.OPTIONAL_CODEC until restoreStoredWeapon
     * writes it back into the custom inventory.
     */
    private static final String NBT_STORED_WEAPON = "bc_tiburon_stored_weapon";
    /**
     * Hotbar index (0 to 8) the displayed weapon is drawn into; updateDisplayedWeapon reuses it so
     * every swap targets the same slot.
     */
    private static final String NBT_DRAW_SLOT = "bc_tiburon_draw_slot";
    /**
     * Game time of the last Mode Meter drain, handed to TransformationModeService so it can
     * measure whole seconds.
     */
    private static final String NBT_LAST_DRAIN_TICK = "bc_tiburon_last_drain";

    /**
     * Presses closer than 8 ticks apart are ignored; e.g. a press at tick 100 is stored, one at
     * 105 (gap 5) is swallowed, one at 108 is accepted.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 8;
    private static final int REQUIRED_MODE_METER = 500;
    private static final int TRANSFORM_TICKS = 90;
    /**
     * Timeline inside the 90-tick transform: the weapon item swaps at tick 7, the visual flags at
     * tick 10, and the mode becomes active at tick 90.
     */
    private static final int TRANSFORM_VISUAL_SWAP_TICKS = 10;
    private static final int TRANSFORM_WEAPON_SWAP_TICKS = 7;
    private static final String ANIM_TRANSFORM = "tiburon_transform";

    private TiburonResurreccionServer() {
    }

    public static boolean handlesPlayer(ServerPlayer player) {
        PlayerVariables vars = getVars(player);
        return vars != null && vars.ArrancarStage >= 1 && TiburonUtils.hasTiburon(vars);
    }

    public static boolean isActive(ServerPlayer player) {
        PlayerVariables vars = getVars(player);
        return player != null && (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || vars != null && vars.TiburonActive);
    }

    public static boolean isTransforming(ServerPlayer player) {
        PlayerVariables vars = getVars(player);
        return vars != null && vars.TiburonTransforming;
    }

    public static boolean isVisualsActive(ServerPlayer player) {
        PlayerVariables vars = getVars(player);
        return vars != null && (vars.TiburonActive || vars.TiburonTransformVisuals);
    }

    /**
     * Returns true for every press from an eligible player, including debounced, already-active
     * and low-meter presses; false only for a null player, the client side or an ineligible
     * player.
     */
    public static boolean onAwakenPressed(ServerPlayer player) {
        if (player == null || player.level().isClientSide() || !handlesPlayer(player)) {
            return false;
        }

        long now = player.level().getGameTime();
        if (now - player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS) {
            return true;
        }
        // Stamped before the active and meter checks, so a rejected press still restarts the
        // debounce window.
        player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

        if (isActive(player) || isTransforming(player)) {
            return true;
        }
        PlayerVariables vars = getVars(player);
        if (vars == null || vars.ModeMeter < REQUIRED_MODE_METER) {
            actionBar(player, "Not enough Mode Meter");
            return true;
        }

        // Must run before the draw below, which reads the weapon back through getStoredWeapon; the
        // sealed weapon is shown until the tick-7 swap replaces it.
        storeSealedWeapon(player);
        vars.TiburonActive = false;
        vars.TiburonTransforming = true;
        vars.TiburonTransformVisuals = false;
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);

        int drawSlot = player.getInventory().getSelectedSlot();
        player.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
        WeaponDrawStateManager.setDrawn(player.getUUID(), getStoredWeapon(player), drawSlot);
        // Clears any leftover active key so isActive stays false for the whole transform and the
        // per-tick hook takes the transforming branch instead of draining.
        player.getPersistentData().remove(NBT_ACTIVE);

        player.getPersistentData().putLong(NBT_TRANSFORM_STARTED, now);
        player.getPersistentData().putLong(NBT_TRANSFORM_UNTIL, now + TRANSFORM_TICKS);
        CombatControlService.applyHardCc(player, TRANSFORM_TICKS, true, "tiburon_resurreccion_transform");
        CasterControl.plant(player, TRANSFORM_TICKS, "tiburon_resurreccion_transform");
        ResurreccionReleaseHold.begin(player);
        // The per-tick hook reapplies this every tick during the transform, and finishTransform or
        // clearMode removes it.
        player.setInvulnerable(true);
        playTransformSound(player);
        sendTransformAnimation(player);
        ResurreccionReleaseCues.start(player, "tiburon", TRANSFORM_TICKS);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);

        // Callbacks capture only the UUID and look the player up again when they fire, so a player
        // who logged out or died in between is skipped.
        if (player.level() instanceof ServerLevel serverLevel) {
            UUID playerId = player.getUUID();
            KendoScheduler.runLater(serverLevel, TRANSFORM_WEAPON_SWAP_TICKS, () -> applyWeaponSwap(serverLevel, playerId));
            KendoScheduler.runLater(serverLevel, TRANSFORM_VISUAL_SWAP_TICKS, () -> applyVisualSwap(serverLevel, playerId));
            KendoScheduler.runLater(serverLevel, TRANSFORM_TICKS, () -> finishTransform(serverLevel, playerId));
        }
        return true;
    }

    /**
     * Forces the mode on or off without the meter check or animation; if it interrupts a
     * transform, the pending scheduled steps still fire but each returns early because
     * TiburonTransforming is now false.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) return;
        PlayerVariables vars = getVars(player);
        boolean wasTransforming = vars != null && vars.TiburonTransforming;

        if (vars != null) {
            vars.TiburonActive = active;
            vars.TiburonTransforming = false;
            vars.TiburonTransformVisuals = active;
            // Only ever raises BattleMode; turning the mode off leaves it as it was.
            vars.BattleMode = active || vars.BattleMode;
            vars.WeaponSheathed = !active;
            vars.syncPlayerVariables(player);
        }

        if (wasTransforming) {
            ResurreccionReleaseCues.cancel(player, "tiburon");
            clearTransformControl(player);
            player.setInvulnerable(false);
            player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
            player.getPersistentData().remove(NBT_TRANSFORM_STARTED);
        }

        if (active) {
            player.getPersistentData().putBoolean(NBT_ACTIVE, true);
            player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
            updateDisplayedWeapon(player);
        } else {
            // Deactivating goes through the full teardown, which also puts the saved sealed weapon
            // back.
            clearMode(player, true);
        }

        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    public static boolean isMovesBlocked(ServerPlayer player) {
        return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
    }

    /**
     * deactivate and clearRuntimeState behave identically: both run the full teardown with weapon
     * restore.
     */
    public static void deactivate(ServerPlayer player) {
        clearMode(player, true);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clearMode(player, true);
    }

    public static ItemStack createDisplayedWeapon() {
        return new ItemStack(BleachItems.TIBURON_RES_WEAPON.get());
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        // Returns early while transforming, so no Mode Meter is drained until finishTransform sets
        // the active key and a fresh drain timestamp.
        if (isTransforming(player)) {
            ResurreccionReleaseHold.tick(player);
            player.setInvulnerable(true);
            return;
        }

        if (!isActive(player)) {
            return;
        }

        // When the drain reports true, the mode is torn down on this same tick.
        if (TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK)) {
            clearMode(player, true);
        }
    }

    private static void applyWeaponSwap(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        // Scheduled for tick 7; does nothing if the transform was cancelled or finished early.
        if (player == null || !player.isAlive() || !isTransforming(player)) return;
        updateDisplayedWeapon(player);
    }

    private static void applyVisualSwap(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive() || !isTransforming(player)) return;

        PlayerVariables vars = getVars(player);
        if (vars == null) return;

        vars.TiburonTransformVisuals = true;
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);
        updateDisplayedWeapon(player);
    }

    /**
     * Scheduled for tick 90; checks the variable flag directly, so a transform already cancelled
     * by setActive or clearMode is left alone.
     */
    private static void finishTransform(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive()) return;

        PlayerVariables vars = getVars(player);
        if (vars == null || !vars.TiburonTransforming) return;

        vars.TiburonTransforming = false;
        vars.TiburonTransformVisuals = true;
        vars.TiburonActive = true;
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
        vars.syncPlayerVariables(player);

        player.getPersistentData().putBoolean(NBT_ACTIVE, true);
        // The drain clock starts at activation, so the first Mode Meter drain lands one second
        // after the transform completes.
        player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
        player.getPersistentData().remove(NBT_TRANSFORM_STARTED);
        clearTransformControl(player);
        player.setInvulnerable(false);
        updateDisplayedWeapon(player);
        ResurreccionReleaseCues.finish(player);
    }

    /**
     * Every caller here passes restoreWeapon as true; false would discard the saved weapon instead
     * of putting it back.
     */
    private static void clearMode(ServerPlayer player, boolean restoreWeapon) {
        if (player == null) return;
        PlayerVariables vars = getVars(player);

        // Early-out guard: a player with no trace of the mode in NBT or variables is left
        // untouched, so repeated teardown calls cost nothing.
        boolean hadState = player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || player.getPersistentData().contains(NBT_TRANSFORM_UNTIL)
                || player.getPersistentData().contains(NBT_TRANSFORM_STARTED)
                || player.getPersistentData().contains(NBT_STORED_WEAPON)
                || vars != null && (vars.TiburonActive || vars.TiburonTransforming || vars.TiburonTransformVisuals);
        if (!hadState) return;

        // Checked before the flags are reset below; afterwards there is no way to tell that a
        // transform was in progress.
        if (vars != null && vars.TiburonTransforming) {
            ResurreccionReleaseCues.cancel(player, "tiburon");
        }

        if (vars != null) {
            vars.TiburonActive = false;
            vars.TiburonTransforming = false;
            vars.TiburonTransformVisuals = false;
            vars.WeaponSheathed = true;
            vars.syncPlayerVariables(player);
        }

        TiburonMovesServer.clearRuntimeState(player);
        player.getPersistentData().remove(NBT_ACTIVE);
        player.getPersistentData().remove(NBT_BLOCK_MOVES);
        player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
        player.getPersistentData().remove(NBT_TRANSFORM_STARTED);
        player.getPersistentData().remove(NBT_LAST_DRAIN_TICK);
        clearTransformControl(player);
        TransformationModeService.clearModeStats(player);
        player.setNoGravity(false);
        player.setInvulnerable(false);
        WeaponDrawStateManager.setSheathed(player.getUUID());

        // Either way the stored-weapon and draw-slot keys are removed, so a later transform starts
        // from a clean state.
        if (restoreWeapon) {
            restoreStoredWeapon(player);
        } else {
            player.getPersistentData().remove(NBT_STORED_WEAPON);
            player.getPersistentData().remove(NBT_DRAW_SLOT);
        }

        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    private static void updateDisplayedWeapon(ServerPlayer player) {
        // Falls back to the currently selected slot when the key is missing or out of hotbar
        // range; e.g. a saved 12 is replaced by the selection and written back.
        int drawSlot = player.getPersistentData().getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot());
        if (drawSlot < 0 || drawSlot > 8) {
            drawSlot = player.getInventory().getSelectedSlot();
            player.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
        }

        WeaponDrawStateManager.setDrawn(player.getUUID(), createDisplayedWeapon(), drawSlot);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Prefers the drawn weapon and falls back to the custom inventory weapon slot; if both are
     * empty nothing is saved, and a later restore leaves that slot untouched.
     */
    private static void storeSealedWeapon(ServerPlayer player) {
        ItemStack source = ItemStack.EMPTY;

        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            source = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
        }
        if (source.isEmpty()) {
            source = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot().copy();
        }

        if (!source.isEmpty()) {
            player.getPersistentData().put(NBT_STORED_WEAPON, stackToTag(player.registryAccess(), source));
        }
    }

    private static ItemStack getStoredWeapon(ServerPlayer player) {
        if (player == null || !player.getPersistentData().contains(NBT_STORED_WEAPON)) {
            return ItemStack.EMPTY;
        }
        return stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty(NBT_STORED_WEAPON));
    }

    /**
     * Writes the saved weapon into the weapon slot and empties the offhand weapon slot, then drops
     * the keys whether or not anything was saved.
     */
    private static void restoreStoredWeapon(ServerPlayer player) {
        ItemStack stored = getStoredWeapon(player);
        if (!stored.isEmpty()) {
            BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
            data.setWeaponSlot(stored.copy());
            data.setOffhandWeaponSlot(ItemStack.EMPTY);
            BleachInventoryStorage.save(player, data);
        }
        player.getPersistentData().remove(NBT_STORED_WEAPON);
        player.getPersistentData().remove(NBT_DRAW_SLOT);
    }

    /**
     * Releases every control effect applied at transform start: the hold, hard crowd control, the
     * caster plant and the ability lock.
     */
    private static void clearTransformControl(ServerPlayer player) {
        ResurreccionReleaseHold.end(player);
        CombatControlService.clearType(player, CombatControlType.HARD_CC);
        CasterControl.release(player);
        CombatControlService.clearAbilityLock(player);
    }

    private static void playTransformSound(ServerPlayer player) {
        // Silently skipped when the sound is not registered or the level is not a server level.
        if (!(player.level() instanceof ServerLevel level) || !BleachSounds.TIBURON_TRANSFORM.isBound()) return;
        level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.TIBURON_TRANSFORM.get(),
                SoundSource.PLAYERS, 1.2F, 1.0F);
    }

    private static void sendTransformAnimation(ServerPlayer player) {
        if (player != null) {
            BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIM_TRANSFORM, TRANSFORM_TICKS, false, 1.0F);
        }
    }

    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null) return new CompoundTag();
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // A failed encoding or a non-compound result becomes an empty tag, which stackFromTag
        // turns back into ItemStack.EMPTY.
        Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
        return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty() || registries == null) return ItemStack.EMPTY;
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    private static void actionBar(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message), true);
    }

    private static PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
