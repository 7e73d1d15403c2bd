// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The local player's game mode and the actions it sends to the server. A use is also played out on the client, as
 * the game does (the loader's client-side events, the block's and the item's client part); the server does the rest.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The local player's game mode, and what it allows him. */
    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
        mode.updatePlayerAbilities(minecraft.player.getAbilities());
    }

    public GameType getPlayerMode() { return localPlayerMode; }
    public GameType getGameModeForPlayer() { return localPlayerMode; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /** A right click with the hand's item on nothing. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        connection.send(new ServerboundUseItemPacket(hand));
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        return player.getItemInHand(hand).use(player.level(), player, hand);
    }

    /** A right click on a block: the block's use (unless the player sneaks with something in hand), else the item's use on it. */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        // Unlike the game, which refuses a block outside the world border before sending anything,
        // this stub sends the packet and plays the click out here wherever the block lies.
        connection.send(new ServerboundUseItemOnPacket(hand, hit));
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit.getDirection()));
        if (event.isCanceled()) return event.getCancellationResult();
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.CONSUME;
        ItemStack stack = player.getItemInHand(hand);
        boolean sneaksWithItem = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !sneaksWithItem) {
            BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
            InteractionResult used = state.useItemOn(stack, minecraft.level, player, hand, hit);
            if (used == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND)
                used = state.useWithoutItem(minecraft.level, player, hit);
            if (used.consumesAction()) return used;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** A right click on an entity. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        connection.send(new ServerboundInteractPacket(target.getId(), false, hand, hit.getLocation()));
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : player.interactOn(target, hand, hit.getLocation());
    }

    /** A left click on an entity: the server's player attacks it. */
    public void attack(Player player, Entity target) {
        // The game also makes the client's player attack the target and resets the attack strength
        // only outside spectator mode; this stub only sends the packet and resets it in every
        // mode.
        connection.send(new ServerboundInteractPacket(target.getId(), true, InteractionHand.MAIN_HAND, target.position()));
        player.resetAttackStrengthTicker();
    }

    /** A left click on a block: the loader's client-side click event, then the server begins to break it. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return false;
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face));
        return true;
    }

    /**
     * This always gives false and leaves the block standing, unlike the game, which breaks the
     * block on the client and returns whether it was removed.
     */
    public boolean destroyBlock(BlockPos pos) { return false; }
}
