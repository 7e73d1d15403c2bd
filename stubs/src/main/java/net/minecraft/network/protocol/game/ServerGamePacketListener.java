// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

/** The server side of a game connection: what it does with each packet the client sends. */
public interface ServerGamePacketListener extends ServerCommonPacketListener {
    void handleChat(ServerboundChatPacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleClientTickEnd(ServerboundClientTickEndPacket packet);

    void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handleClientCommand(ServerboundClientCommandPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleInteract(ServerboundInteractPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);
}
