/*
 * Runs the server side of a timed transformation for qualifying players. An awaken press passes a
 * debounce and a meter check, saves the current weapon into persistent NBT, locks the player in
 * place and makes them invulnerable, then schedules three delayed steps: weapon swap, visual swap
 * and finish. State is kept twice, as persistent NBT keys and as synced player variables, and the
 * checks read one or the other. While active, each tick drains the meter and ends the mode when
 * the drain reports it. Ending the mode resets both stores, releases the controls and puts the
 * saved weapon back into the mod inventory.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import com.mojang.serialization.DynamicOps;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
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
     * Persistent mirror of vars.TiburonActive; isActive treats either one being set as active.
     */
    public static final String NBT_ACTIVE = "bc_tiburon_active";
    /**
     * This class only reads and removes this key; it never sets it.
     */
    public static final String NBT_BLOCK_MOVES = "bc_tiburon_block_moves";

    private static final String NBT_TRANSFORM_UNTIL = "bc_tiburon_transform_until";
    private static final String NBT_TRANSFORM_STARTED = "bc_tiburon_transform_started";
    private static final String NBT_LAST_TOGGLE = "bc_tiburon_last_toggle";
    private static final String NBT_STORED_WEAPON = "bc_tiburon_stored_weapon";
    private static final String NBT_DRAW_SLOT = "bc_tiburon_draw_slot";
    private static final String NBT_LAST_DRAIN_TICK = "bc_tiburon_last_drain";

    /**
     * An awaken press within 8 game ticks of the last accepted press is swallowed.
     */
    private static final int TOGGLE_DEBOUNCE_TICKS = 8;
    private static final int REQUIRED_MODE_METER = 500;
    /**
     * Length in ticks of the hard CC, caster plant, animation, release cues and the delay before
     * finishTransform, so they all end together.
     */
    private static final int TRANSFORM_TICKS = 90;
    private static final int TRANSFORM_VISUAL_SWAP_TICKS = 10;
    /**
     * The weapon swap runs at tick 7 and the visual swap at tick 10, so the new weapon is drawn
     * before the transformed look appears.
     */
    private static final int TRANSFORM_WEAPON_SWAP_TICKS = 7;

    private static final String ANIM_TRANSFORM = "tiburon_transform";

    private TiburonResurreccionServer() {
    }

    /**
     * Requires an arrancar stage of at least 1 and a Tiburon set in the variables; every public
     * entry point that starts the mode goes through this.
     */
    public static boolean handlesPlayer(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        return vars != null && vars.ArrancarStage >= 1.0D && TiburonUtils.hasTiburon(vars);
    }

    public static boolean isActive(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        return player != null && (player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || (vars != null && vars.TiburonActive));
    }

    public static boolean isTransforming(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        return vars != null && vars.TiburonTransforming;
    }

    public static boolean isVisualsActive(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        return vars != null && (vars.TiburonActive || vars.TiburonTransformVisuals);
    }

    /**
     * Returns true whenever the press is consumed by this ability, even when nothing starts; it
     * returns false only for a null player, the client side or a player this ability does not
     * handle.
     */
    public static boolean onAwakenPressed(ServerPlayer player) {
        if (player == null || player.level().isClientSide() || !handlesPlayer(player)) {
            return false;
        }

        long now = player.level().getGameTime();
        // Example: last accepted press at tick 100, press at 105 gives 5 < 8 and is ignored
        // without restamping; a press at 108 proceeds.
        if (now - player.getPersistentData().getLongOr(NBT_LAST_TOGGLE, 0L) < TOGGLE_DEBOUNCE_TICKS) {
            return true;
        }
        // The stamp is written before the active check, so presses made while already active or
        // transforming still restart the debounce window.
        player.getPersistentData().putLong(NBT_LAST_TOGGLE, now);

        if (isActive(player) || isTransforming(player)) {
            return true;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || vars.ModeMeter < REQUIRED_MODE_METER) {
            actionBar(player, "Not enough Mode Meter");
            return true;
        }

        storeSealedWeapon(player);
        vars.TiburonActive = false;
        vars.TiburonTransforming = true;
        vars.TiburonTransformVisuals = false;
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);

        int drawSlot = player.getInventory().getSelectedSlot();
        player.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
        // Until the swap at tick 7 the sealed weapon stays shown as drawn in the saved slot.
        WeaponDrawStateManager.setDrawn(player.getUUID(), getStoredWeapon(player), drawSlot);
        player.getPersistentData().remove(NBT_ACTIVE);
        player.getPersistentData().putLong(NBT_TRANSFORM_STARTED, now);
        player.getPersistentData().putLong(NBT_TRANSFORM_UNTIL, now + TRANSFORM_TICKS);
        CombatControlService.applyHardCc(player, TRANSFORM_TICKS, true, "tiburon_resurreccion_transform");
        CasterControl.plant(player, TRANSFORM_TICKS, "tiburon_resurreccion_transform");
        ResurreccionReleaseHold.begin(player);
        // onPlayerTick reasserts this every tick while transforming, and every exit path clears
        // it.
        player.setInvulnerable(true);
        playTransformSound(player);
        sendTransformAnimation(player);
        ResurreccionReleaseCues.start(player, "tiburon", TRANSFORM_TICKS);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);

        if (player.level() instanceof ServerLevel serverLevel) {
            UUID playerId = player.getUUID();
            // The callbacks capture the UUID rather than the player and look the player up again
            // when they fire, so they see a current entity or nothing.
            KendoScheduler.runLater(serverLevel, TRANSFORM_WEAPON_SWAP_TICKS, () -> applyWeaponSwap(serverLevel, playerId));
            KendoScheduler.runLater(serverLevel, TRANSFORM_VISUAL_SWAP_TICKS, () -> applyVisualSwap(serverLevel, playerId));
            KendoScheduler.runLater(serverLevel, TRANSFORM_TICKS, () -> finishTransform(serverLevel, playerId));
        }

        return true;
    }

    /**
     * Forces the mode on or off directly, skipping the meter check, the transformation and the
     * activation rewards. wasTransforming is read before the flags are overwritten so that a
     * transformation in progress can be wound down.
     */
    public static void setActive(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        boolean wasTransforming = vars != null && vars.TiburonTransforming;
        if (vars != null) {
            vars.TiburonActive = active;
            vars.TiburonTransforming = false;
            vars.TiburonTransformVisuals = active;
            // BattleMode is only ever switched on here; deactivating leaves it as it was.
            vars.BattleMode = active || vars.BattleMode;
            vars.WeaponSheathed = !active;
            vars.syncPlayerVariables(player);
        }

        // With TiburonTransforming now false, the pending scheduled steps will bail out when they
        // fire, so this block undoes what onAwakenPressed started.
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
            clearMode(player, true);
        }
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    public static boolean isMovesBlocked(ServerPlayer player) {
        return player != null && player.getPersistentData().getBooleanOr(NBT_BLOCK_MOVES, false);
    }

    public static void deactivate(ServerPlayer player) {
        clearMode(player, true);
    }

    public static void clearRuntimeState(ServerPlayer player) {
        clearMode(player, true);
    }

    public static ItemStack createDisplayedWeapon() {
        return new ItemStack(BleachItems.TIBURON_RES_WEAPON.get());
    }

    /**
     * The transforming branch returns early, so no meter is drained during the transformation and
     * drain timing starts only from the stamp written at activation.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        if (isTransforming(player)) {
            ResurreccionReleaseHold.tick(player);
            player.setInvulnerable(true);
            return;
        }

        if (!isActive(player)) {
            return;
        }

        // The drain uses NBT_LAST_DRAIN_TICK as its clock; a true result ends the mode and
        // restores the sealed weapon.
        if (TransformationModeService.drainModeMeterPerSecond(player, NBT_LAST_DRAIN_TICK)) {
            clearMode(player, true);
        }
    }

    /**
     * Skipped if the player went offline, died or had the transformation cancelled in the 7 ticks
     * since the press.
     */
    private static void applyWeaponSwap(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive() || !isTransforming(player)) {
            return;
        }
        updateDisplayedWeapon(player);
    }

    private static void applyVisualSwap(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive() || !isTransforming(player)) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null) {
            return;
        }

        // Sets the visual flag early, so isVisualsActive becomes true partway through the
        // transformation.
        vars.TiburonTransformVisuals = true;
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        vars.syncPlayerVariables(player);
        updateDisplayedWeapon(player);
    }

    /**
     * Checks the variable flag instead of calling isTransforming; the effect is the same, and a
     * transformation cancelled or finished by setActive is left alone.
     */
    private static void finishTransform(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive()) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        if (vars == null || !vars.TiburonTransforming) {
            return;
        }

        vars.TiburonTransforming = false;
        vars.TiburonTransformVisuals = true;
        vars.TiburonActive = true;
        vars.BattleMode = true;
        vars.WeaponSheathed = false;
        // The rewards are applied before the sync call that follows.
        TransformationModeService.applyActivationRewards(player, TransformationMode.RESURRECCION);
        vars.syncPlayerVariables(player);
        player.getPersistentData().putBoolean(NBT_ACTIVE, true);
        player.getPersistentData().putLong(NBT_LAST_DRAIN_TICK, player.level().getGameTime());
        player.getPersistentData().remove(NBT_TRANSFORM_UNTIL);
        player.getPersistentData().remove(NBT_TRANSFORM_STARTED);
        clearTransformControl(player);
        player.setInvulnerable(false);
        updateDisplayedWeapon(player);
        ResurreccionReleaseCues.finish(player);
    }

    /**
     * Both callers in this class pass true. When restoreWeapon is false, the saved weapon and draw
     * slot are discarded instead of put back.
     */
    private static void clearMode(ServerPlayer player, boolean restoreWeapon) {
        if (player == null) {
            return;
        }

        BleachcraftModVariables.PlayerVariables vars = getVars(player);
        // Any leftover marker in either store counts as state, so partial leftovers are still
        // cleaned up while a second call with nothing left returns early.
        boolean hadState = player.getPersistentData().getBooleanOr(NBT_ACTIVE, false)
                || player.getPersistentData().contains(NBT_TRANSFORM_UNTIL)
                || player.getPersistentData().contains(NBT_TRANSFORM_STARTED)
                || player.getPersistentData().contains(NBT_STORED_WEAPON)
                || (vars != null && (vars.TiburonActive || vars.TiburonTransforming || vars.TiburonTransformVisuals));

        if (!hadState) {
            return;
        }

        // Checked before the flags are reset below, otherwise a transformation in progress could
        // never be detected here.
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
        // Only the draw state is reset here; the real weapon returns through restoreStoredWeapon
        // below.
        WeaponDrawStateManager.setSheathed(player.getUUID());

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
        // Falls back to the currently selected slot when no draw slot was saved.
        int drawSlot = player.getPersistentData().getIntOr(NBT_DRAW_SLOT, player.getInventory().getSelectedSlot());
        // Hotbar slots run 0 to 8. Example: a saved 12 is replaced by the selected slot, say 3,
        // and 3 is written back so later calls agree.
        if (drawSlot < 0 || drawSlot > 8) {
            drawSlot = player.getInventory().getSelectedSlot();
            player.getPersistentData().putInt(NBT_DRAW_SLOT, drawSlot);
        }
        // Always shows a fresh transformed weapon, never the stored sealed one.
        WeaponDrawStateManager.setDrawn(player.getUUID(), createDisplayedWeapon(), drawSlot);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Prefers the weapon currently drawn and falls back to the weapon slot of the mod inventory.
     * The copies keep later changes to those stacks out of the saved tag. When both are empty,
     * nothing is written.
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

    /**
     * Returns EMPTY when the key is missing or the tag fails to decode.
     */
    private static ItemStack getStoredWeapon(ServerPlayer player) {
        if (player == null || !player.getPersistentData().contains(NBT_STORED_WEAPON)) {
            return ItemStack.EMPTY;
        }
        return stackFromTag(player.registryAccess(), player.getPersistentData().getCompoundOrEmpty(NBT_STORED_WEAPON));
    }

    /**
     * Puts the saved weapon into the main weapon slot and empties the offhand weapon slot. Both
     * NBT keys are removed even when nothing was stored.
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
     * Releases each of the four holds placed at the start of onAwakenPressed: the release hold,
     * hard CC, caster plant and ability lock.
     */
    private static void clearTransformControl(ServerPlayer player) {
        ResurreccionReleaseHold.end(player);
        CombatControlService.clearType(player, CombatControlType.HARD_CC);
        CasterControl.release(player);
        CombatControlService.clearAbilityLock(player);
    }

    private static void playTransformSound(ServerPlayer player) {
        // Silently skipped when the sound is not registered.
        if (player.level() instanceof ServerLevel level && BleachSounds.TIBURON_TRANSFORM.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.TIBURON_TRANSFORM.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private static void sendTransformAnimation(ServerPlayer player) {
        if (player == null) {
            return;
        }
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIM_TRANSFORM, TRANSFORM_TICKS, false, 1.0F);
    }

    /**
     * Uses a registry-aware context so item components that refer to registries can encode. Any
     * failure yields an empty compound.
     */
    private static CompoundTag stackToTag(HolderLookup.Provider registries, ItemStack stack) {
        if (stack == null || stack.isEmpty() || registries == null) {
            return new CompoundTag();
        }
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElse(null);
        return encoded instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
    }

    private static ItemStack stackFromTag(HolderLookup.Provider registries, CompoundTag tag) {
        // An empty compound, which is what stackToTag gives on failure, decodes to EMPTY, so a
        // failed save restores nothing.
        if (tag == null || tag.isEmpty() || registries == null) {
            return ItemStack.EMPTY;
        }
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }

    private static void actionBar(ServerPlayer player, String message) {
        // The true flag shows the message on the action bar overlay instead of in chat.
        player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * Null-safe; every caller must still handle a null result.
     */
    private static BleachcraftModVariables.PlayerVariables getVars(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }
}
