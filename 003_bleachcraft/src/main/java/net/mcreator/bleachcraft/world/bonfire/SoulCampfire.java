package net.mcreator.bleachcraft.world.bonfire;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Soul Campfire, a per-player item.
 *
 * <p>Eligible players are given one automatically when they hold none. It cannot be tossed and
 * players never drop it on death.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SoulCampfire {

    /** One-shot story flag: the player is told about the Soul Campfire only the first time it is given. */
    static final String TOLD_FLAG = "soul_campfire.told";

    /** How often the inventory is checked, in ticks. */
    private static final int CHECK_TICKS = 20;

    private SoulCampfire() {
    }

    /** True for an ItemStack that is the Soul Campfire. */
    public static boolean is(ItemStack stack) {
        // Before items are registered no stack matches.
        return ReishiBonfires.CAMPFIRE_ITEM != null && stack.is(ReishiBonfires.CAMPFIRE_ITEM.get());
    }

    /**
     * Whether the player may be given the Soul Campfire: alive, not spectating, connected, not on
     * the tutorial island, and neither in the open character flow nor in the tutorial.
     */
    public static boolean eligible(ServerPlayer player) {
        // A null connection means the player is not yet or no longer connected, so no item is
        // given.
        return player.isAlive() && !player.isSpectator() && player.connection != null
                && !BleachDimensions.TUTORIAL_ISLAND.equals(player.level().dimension())
                && !CharacterFlowService.isOpen(player) && !CharacterFlowService.inTutorial(player);
    }

    /**
     * Gives an eligible player a Soul Campfire when they have none in their inventory or on the
     * cursor, and tells them about it once.
     */
    public static void ensure(ServerPlayer player) {
        try {
            if (!eligible(player)) return;
            // Any Soul Campfire anywhere in the inventory counts, so at most one is given per
            // check.
            if (player.getInventory().contains(SoulCampfire::is)) return;
            // An item held on the cursor is outside the inventory; without this check a second one
            // would be given while moving it.
            if (is(player.containerMenu.getCarried())) return; // held on the cursor
            // When the inventory is full nothing is given and nothing told; the next check tries
            // again.
            if (!give(player, new ItemStack(ReishiBonfires.CAMPFIRE_ITEM.get()))) return;

            // One-shot introduction; later replacements stay silent.
            StoryState state = StoryState.of(player);
            // The flag lives in story state, so it survives replacement of the item and the player
            // is told only once.
            if (state.flag(TOLD_FLAG)) return;
            state.setFlag(TOLD_FLAG, true);
            player.sendSystemMessage(Component.translatable("bleachcraft.soul_campfire.given")
                    .withStyle(ChatFormatting.AQUA));
        } catch (RuntimeException ex) {
            BleachcraftMod.LOGGER.warn("[SoulCampfire] Could not give {} their Soul Campfire",
                    player.getGameProfile().name(), ex);
        }
    }

    /**
     * Inserts the stack into the first free storage slot behind the hotbar (slots 9-35).
     * {@code Inventory.add} only fills from the front, starting with the hotbar.
     */
    static boolean give(ServerPlayer player, ItemStack stack) {
        var inventory = player.getInventory();
        // Slots 9 to 35 are the main storage rows; 0 to 8 are the hotbar and are skipped here.
        for (int slot = 9; slot < 36; slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, stack);
                return true;
            }
        }
        // No free storage slot: let the inventory place it wherever it fits.
        return inventory.add(stack);
    }

    /** Checks each player once every {@link #CHECK_TICKS} ticks. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Staggered by entity id so players are not all checked on the same tick.
        if (Math.floorMod(player.level().getServer().getTickCount() + player.getId(), CHECK_TICKS) != 0) return;
        ensure(player);
    }

    /**
     * A tossed Soul Campfire is cancelled and put back into the inventory if none is left there.
     */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        if (!is(stack)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Cancelling keeps the stack out of the world; whether it returns to the inventory depends
        // on the check below.
        event.setCanceled(true);
        if (!player.getInventory().contains(SoulCampfire::is)) {
            // A copy is given so the stack held by the cancelled item entity is not shared with
            // the inventory.
            give(player, stack.copy());
        }
    }

    /** Players never drop the Soul Campfire on death. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        // Only the Soul Campfire is removed; every other drop of the player is kept.
        event.getDrops().removeIf(drop -> is(drop.getItem()));
    }

}
