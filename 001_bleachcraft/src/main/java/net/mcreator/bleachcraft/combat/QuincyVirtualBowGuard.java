package net.mcreator.bleachcraft.combat;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps spirit bows and the virtual drawn weapon from leaving the player's control: it blocks
 * interactions that would hand them over and removes stray spirit bow copies that turn up in
 * inventories or open menus.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuincyVirtualBowGuard {
    /** Players to sweep for stray spirit bows on their next server tick. */
    private static final Set<ServerPlayer> PENDING_SWEEP =
            Collections.newSetFromMap(new WeakHashMap<>());

    private QuincyVirtualBowGuard() {
    }

    /**
     * True when the held stack must be protected: it is a spirit bow, or it sits in the main hand
     * while a virtual drawn weapon occupies the selected slot.
     */
    public static boolean isProtectedHandStack(Player player, InteractionHand hand, ItemStack stack) {
        // A spirit bow is protected in either hand; the drawn-weapon case below covers only the
        // main hand.
        if (SpiritBowItem.isSpiritBow(stack)) {
            return true;
        }
        return player != null
                && hand == InteractionHand.MAIN_HAND
                && holdsVirtualDrawnWeapon(player);
    }

    /** True while the player's drawn weapon sits in the currently selected slot. */
    public static boolean holdsVirtualDrawnWeapon(Player player) {
        if (player == null) {
            return false;
        }

        UUID playerId = player.getUUID();
        // The drawn weapon counts only while one exists and its recorded slot is the selected
        // hotbar slot, so switching slots releases the main hand.
        return QuincyVirtualBowPolicy.isVirtualMainHand(
                !WeaponDrawStateManager.getDrawnWeapon(playerId).isEmpty(),
                WeaponDrawStateManager.getDrawnSlot(playerId),
                player.getInventory().getSelectedSlot()
        );
    }

    /** Cancels hand swaps involving a spirit bow or the virtual drawn weapon. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // Cancels even when neither stack is a spirit bow, as long as the drawn weapon is in the
        // selected slot.
        if (SpiritBowItem.isSpiritBow(event.getItemSwappedToOffHand())
                || SpiritBowItem.isSpiritBow(event.getItemSwappedToMainHand())
                || holdsVirtualDrawnWeapon(player)) {
            event.setCanceled(true);
        }
    }

    /** A dropped spirit bow entity never enters the world. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only the server decides; cancelling here means the dropped bow is never spawned, so it
        // cannot be picked up by anyone.
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (event.getEntity() instanceof ItemEntity item
                && SpiritBowItem.isSpiritBow(item.getItem())) {
            event.setCanceled(true);
        }
    }

    /** Blocks handing a protected stack to item frames, armor stands and allays. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (takesHeldItem(event.getTarget())
                && isProtectedHandStack(event.getEntity(), event.getHand(), event.getItemStack())) {
            // FAIL is set alongside cancelling so the interaction reports a failed result for that
            // hand.
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /** Denies using decorated pots and shelves with a protected stack. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        if ((block instanceof DecoratedPotBlock || block instanceof ShelfBlock)
                && isProtectedHandStack(event.getEntity(), event.getHand(), event.getItemStack())) {
            // Only the block's use is denied; the held item's own use is left to its normal
            // handling.
            event.setUseBlock(TriState.FALSE);
        }
    }

    /** Spirit bows never take part in anvil recipes. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        if (SpiritBowItem.isSpiritBow(event.getLeft()) || SpiritBowItem.isSpiritBow(event.getRight())) {
            event.setCanceled(true);
        }
    }

    /** Sweeps players that were flagged for a sweep. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // remove both tests and clears the flag, so each flagged player is swept at most once per
        // flag, after the tick's other changes settle.
        if (event.getEntity() instanceof ServerPlayer player && PENDING_SWEEP.remove(player)) {
            sweepStrays(player);
        }
    }

    /** Watches the inventory menu and schedules an initial sweep. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A fresh listener is attached at login and respawn because the player's inventory
            // menu is a new object in each case.
            watch(player, player.inventoryMenu);
            // Sweeps on the first tick even if no slot change fires, to catch bows saved in the
            // inventory.
            PENDING_SWEEP.add(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            watch(player, player.inventoryMenu);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            watch(player, event.getContainer());
        }
    }

    /**
     * Listeners are not removed here; they are dropped with the menu they were added to.
     */
    private static void watch(ServerPlayer player, AbstractContainerMenu menu) {
        menu.addSlotListener(new StrayListener(player));
    }

    /**
     * Only records the player for a sweep; removing items from inside a slot callback would change
     * the menu while it is being synced.
     */
    private record StrayListener(ServerPlayer player) implements ContainerListener {
        @Override
        public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
            // Spectators are not flagged for a sweep.
            if (SpiritBowItem.isSpiritBow(stack) && !player.isSpectator()) {
                PENDING_SWEEP.add(player);
            }
        }

        @Override
        public void dataChanged(AbstractContainerMenu menu, int id, int value) {
        }
    }

    /**
     * Finds and removes every spirit bow from the player's inventory and open menu. An empty weapon
     * slot is restored from the first stray the policy allows. The player's data is written back
     * only if a bow was restored.
     */
    static void sweepStrays(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        AbstractContainerMenu menu = player.containerMenu;

        // Cheap scan first, so storage is not loaded and no sync is sent when nothing needs
        // removing.
        if (!containsStray(inventory, menu)) {
            return;
        }

        SweepContext context = new SweepContext(player);

        // Every inventory slot is scanned, not only the hotbar, and each bow is handled before its
        // slot is cleared.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (SpiritBowItem.isSpiritBow(stack)) {
                context.handle(stack);
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }

        // Carried stack and slots of other containers in the open menu.
        if (menu != null) {
            // The stack held on the cursor is checked too, since it sits in no slot.
            ItemStack carried = menu.getCarried();
            if (SpiritBowItem.isSpiritBow(carried)) {
                context.handle(carried);
                menu.setCarried(ItemStack.EMPTY);
            }

            for (Slot slot : menu.slots) {
                // Slots backed by the player's Inventory were already cleared above; handling them
                // again would count one stack twice.
                if (slot.container instanceof Inventory) {
                    continue; // scanned above
                }
                if (SpiritBowItem.isSpiritBow(slot.getItem())) {
                    context.handle(slot.getItem());
                    slot.set(ItemStack.EMPTY);
                    // setChanged marks the backing container dirty so the cleared slot is saved.
                    slot.setChanged();
                }
            }
        }

        // finish runs after all strays are handled so the data is saved and synced once, not per
        // stray.
        context.finish();
        inventory.setChanged();
        if (menu != null) {
            // Pushes the cleared slots and cursor to the client right away.
            menu.broadcastChanges();
        }
    }

    private static boolean containsStray(Inventory inventory, AbstractContainerMenu menu) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (SpiritBowItem.isSpiritBow(inventory.getItem(slot))) {
                return true;
            }
        }

        if (menu == null) {
            return false;
        }

        if (SpiritBowItem.isSpiritBow(menu.getCarried())) {
            return true;
        }

        for (Slot slot : menu.slots) {
            Container container = slot.container;
            // Mirrors the skip in sweepStrays: menu slots backed by the player's Inventory were
            // checked in the loop above.
            if (!(container instanceof Inventory) && SpiritBowItem.isSpiritBow(slot.getItem())) {
                return true;
            }
        }

        return false;
    }

    /** Entities that take or display the held item on interaction. */
    private static boolean takesHeldItem(Entity target) {
        return target instanceof ItemFrame
                || target instanceof ArmorStand
                || target instanceof Allay;
    }

    private static final class SweepContext {
        private final ServerPlayer player;
        /**
         * Loaded lazily so a sweep that finds nothing never touches storage; stays null until
         * handle runs.
         */
        private BleachInventoryData data; // loaded on the first stray
        private boolean restored;
        private int discarded;

        private SweepContext(ServerPlayer player) {
            this.player = player;
        }

        private void handle(ItemStack stray) {
            if (data == null) {
                data = BleachInventoryStorage.loadOrCreate(player);
            }

            // restored is passed in so only the first qualifying stray can fill the weapon slot
            // during one sweep.
            QuincyVirtualBowPolicy.StrayAction action = QuincyVirtualBowPolicy.strayAction(
                    data.getWeaponSlot().isEmpty(),
                    WeaponDrawStateManager.isDrawn(player.getUUID()),
                    restored,
                    SpiritBowItem.ownerId(stray),
                    player.getUUID()
            );

            if (action == QuincyVirtualBowPolicy.StrayAction.RESTORE_TO_WEAPON_SLOT) {
                // Only one item is kept; the rest of the stack is dropped without being counted in
                // discarded.
                data.setWeaponSlot(stray.copyWithCount(1));
                restored = true;
            } else {
                // Counts items, not stacks, for the debug log.
                discarded += stray.getCount();
            }
        }

        private void finish() {
            if (restored) {
                // Data is saved only after a restore; discarded strays alone change nothing
                // stored.
                BleachInventoryStorage.save(player, data);
                BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
            }
            if (discarded > 0) {
                BleachcraftMod.LOGGER.debug("Removed {} stray spirit bow copies from {}", discarded, player.getName().getString());
            }
        }
    }
}
