// Stand-in for the host (net.minecraft.server.network): the members the mods call; not the real library.
package net.minecraft.server.network;

import io.netty.channel.ChannelFutureListener;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The server's side of a player's game connection: it sends the player's packets and handles what
 * the client reports (moves, teleport confirmations, ticks). Making one joins it to its player.
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener, ServerPlayerConnection, PacketListener {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    protected final MinecraftServer server;
    private final Connection connection;
    private final int latency;
    private boolean clientLoaded;
    private int tickCount;
    /** Where the last teleport put the player, until the client confirms it; moves are ignored meanwhile. */
    private Vec3 awaitingPositionFromClient;
    private int awaitingTeleport;
    /** Whether the client reported a move since its last tick end. */
    private boolean receivedMovementThisTick;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.latency = cookie.latency();
        player.connection = this;
        connection.setListener(this, server);
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        connection.send(packet, listener);
    }

    /** Whether the client takes a payload type: as the loader's network registry knows for this connection. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    public boolean hasChannel(Identifier id) {
        return NetworkRegistry.hasChannel(connection, ConnectionProtocol.PLAY, id);
    }

    public int latency() {
        return latency;
    }

    /**
     * Only counts ticks here; the game's tick also sends keep-alives and disconnects clients that
     * stop answering.
     */
    public void tick() {
        tickCount++;
    }

    public void markClientLoaded() {
        clientLoaded = true;
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public void resetPosition() {
    }

    public void resetFlyingTicks() {
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    /** The client left: its player leaves the server. */
    @Override
    public void onDisconnect(Component reason) {
        if (server.getPlayerList().getPlayers().contains(player)) {
            server.getPlayerList().remove(player);
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        teleport(new PositionMoveRotation(new Vec3(x, y, z), Vec3.ZERO, yRot, xRot), Set.of());
    }

    /**
     * Moves the player (each coordinate named in relatives is an offset from where it is) and tells the
     * client, which confirms by the teleport's id.
     */
    public void teleport(PositionMoveRotation target, Set<Relative> relatives) {
        double x = relatives.contains(Relative.X) ? player.getX() + target.position().x : target.position().x;
        double y = relatives.contains(Relative.Y) ? player.getY() + target.position().y : target.position().y;
        double z = relatives.contains(Relative.Z) ? player.getZ() + target.position().z : target.position().z;
        float yRot = relatives.contains(Relative.Y_ROT) ? player.getYRot() + target.yRot() : target.yRot();
        float xRot = relatives.contains(Relative.X_ROT) ? player.getXRot() + target.xRot() : target.xRot();
        player.snapTo(x, y, z, yRot, xRot);
        awaitingPositionFromClient = new Vec3(x, y, z);
        awaitingTeleport = awaitingTeleport == Integer.MAX_VALUE ? 0 : awaitingTeleport + 1;
        send(new ClientboundPlayerPositionPacket(awaitingTeleport, awaitingPositionFromClient));
    }

    /**
     * The client moved: the player goes where it says, unless a teleport is not confirmed yet, and the
     * change of position is his known movement.
     */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (awaitingPositionFromClient != null) {
            return;
        }
        // No checks are made here; the game rejects a move that is too fast or into blocks and
        // puts the player back.
        Vec3 from = player.position();
        player.snapTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()),
                packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
        player.setOnGround(packet.isOnGround());
        player.setKnownMovement(player.position().subtract(from));
        receivedMovementThisTick = true;
    }

    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        if (player.getVehicle() != null) {
            player.getVehicle().snapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(),
                    packet.xRot());
        }
    }

    @Override
    public void handleAcceptTeleportPacket(ServerboundAcceptTeleportationPacket packet) {
        if (awaitingPositionFromClient != null && packet.getId() == awaitingTeleport) {
            awaitingPositionFromClient = null;
        }
    }

    /**
     * Empty here; in the game the reply's id is checked against the one sent, and a wrong one
     * disconnects the client.
     */
    @Override
    public void handleKeepAlive(ServerboundKeepAlivePacket packet) {
    }

    /** A mod's payload from the client goes to the loader's payload registrar, with this player. */
    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.receiveFromClient(player, packet.payload());
    }

    /** A chat line: the loader's chat event may change or cancel it, then every player sees it. */
    @Override
    public void handleChat(ServerboundChatPacket packet) {
        // Broadcast as a system message here; the game relays signed player chat in order.
        ServerChatEvent chat = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, packet.message(), Component.literal(packet.message())));
        if (!chat.isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("chat.type.text", player.getDisplayName(), chat.getMessage()), false);
        }
    }

    /** A command, run as the player. */
    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    /** The client picked another hotbar slot. */
    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() >= 0 && packet.getSlot() < 9) {
            player.getInventory().setSelectedSlot(packet.getSlot());
        }
    }

    /** A right click on nothing: the player's game mode uses the hand's item. */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }

    /** A right click on a block: the player's game mode uses the block, then the hand's item on it. */
    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.hand()), packet.hand(), packet.hitResult());
    }

    /** A click on an entity of the player's level (or on a part of one): an attack, or a use of the hand on it. */
    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        // No reach check is made here; the game ignores clicks on entities beyond the player's
        // reach.
        Entity target = player.level().getEntityOrPart(packet.entityId());
        if (target == null) {
            return;
        }
        if (packet.attack()) {
            player.attack(target);
        } else {
            player.interactOn(target, packet.hand(), packet.location());
        }
    }

    /**
     * A left click on a block: the loader's click event (cancelled, nothing more happens); a player who builds at once
     * breaks the block, as does anyone a block that breaks at once. (No block is broken bit by bit.)
     */
    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        // Every packet is taken as the start of breaking here; the game also handles stopping,
        // aborting, dropping items and swapping hands by the packet's action.
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, packet.pos(), packet.direction(),
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) {
            return;
        }
        if (player.getAbilities().instabuild || player.level().getBlockState(packet.pos()).getDestroySpeed(player.level(), packet.pos()) == 0.0F) {
            player.gameMode.destroyBlock(packet.pos());
        }
    }

    /** A button of the open menu's screen: the menu acts on it. */
    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == packet.containerId() && menu.stillValid(player) && menu.clickMenuButton(player, packet.buttonId())) {
            menu.broadcastChanges();
        }
    }

    /** The client closed the open menu's screen. */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }

    /**
     * Empty here; in the game the client's wanted chunk rate goes to the chunk sender.
     */
    public void handleChunkBatchReceived(ServerboundChunkBatchReceivedPacket packet) {
    }

    /** The client ended a tick: with no move reported in it, the player's known movement is none. */
    @Override
    public void handleClientTickEnd(ServerboundClientTickEndPacket packet) {
        if (!receivedMovementThisTick) {
            player.setKnownMovement(Vec3.ZERO);
        }
        receivedMovementThisTick = false;
    }

    /** The client asks to respawn (after death) or for its statistics. */
    @Override
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        // A request for statistics gets no answer here; in the game the player is sent his stats.
        if (packet.action() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }
}
