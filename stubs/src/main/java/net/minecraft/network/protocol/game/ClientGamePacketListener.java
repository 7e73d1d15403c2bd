// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** The client side of a game connection: what it does with each packet the server sends. */
public interface ClientGamePacketListener extends PacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    /**
     * In the game this method is declared on ClientCommonPacketListener, which
     * ClientGamePacketListener extends; this stub declares it here directly and extends only
     * PacketListener.
     */
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleSetActionBarText(ClientboundSetActionBarTextPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSetPassengers(ClientboundSetPassengersPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void handleMapItemData(ClientboundMapItemDataPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);
}
