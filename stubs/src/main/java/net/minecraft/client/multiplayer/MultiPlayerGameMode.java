// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** The local player's game mode and the actions it sends to the server; the stand-in client is not connected, so actions pass. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public GameType getPlayerMode() { return localPlayerMode; }
    public GameType getGameModeForPlayer() { return localPlayerMode; }

    public void handleInventoryButtonClick(int containerId, int buttonId) { }

    public InteractionResult useItem(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }

    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean destroyBlock(BlockPos pos) { return false; }
}
