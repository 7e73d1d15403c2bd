// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPayloadContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client's side of the game connection: its level, its player list, the packets it sends to the server, and what
 * it does with those the server sends (on the client thread).
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();
    private ClientLevel level;
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final java.util.Map<java.util.UUID, PlayerInfo> seenPlayers = new java.util.HashMap<>();
    private final LevelLoadTracker levelLoadTracker = new LevelLoadTracker();

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }
    public ClientLevel getLevel() { return level; }
    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public ClientAdvancements getAdvancements() { return advancements; }

    /** The players seen on this server, by id. */
    public java.util.Map<java.util.UUID, PlayerInfo> getSeenPlayers() { return seenPlayers; }

    /** Shows a server dialog; the stand-in has no dialog screens, so the previous screen stays. */
    public void showDialog(net.minecraft.core.Holder<net.minecraft.server.dialog.Dialog> dialog, net.minecraft.client.gui.screens.Screen previousScreen) { }

    public void send(Packet<?> packet) { connection.send(packet); }

    /**
     * The player joined: a level of his dimension with him in it, his game mode, the loader's login event, and the
     * loading screen until the chunks around him have come.
     */
    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        // The registries here are the built-in ones, while the game uses those the server sent
        // while the connection was configured.
        level = new ClientLevel(this, packet.dimension(), packet.dimensionType(), RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        level.setGameTime(packet.gameTime());
        LocalPlayer player = new LocalPlayer(level, minecraft.getGameProfile(), this);
        player.setId(packet.playerId());
        PlayerInfo info = new PlayerInfo(player.getGameProfile());
        listedPlayers.add(info);
        seenPlayers.put(player.getUUID(), info);
        level.addEntity(player);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, this);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode.setLocalMode(packet.gameType());
        minecraft.setConnection(this);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.gameMode, player, connection));
        System.out.println("[client] Dev joined " + packet.dimension().identifier());
        levelLoadTracker.startClientLoad(player);
        minecraft.gui.setScreen(new net.minecraft.client.gui.screens.LevelLoadingScreen(levelLoadTracker,
                net.minecraft.client.gui.screens.LevelLoadingScreen.Reason.OTHER));
    }

    /**
     * The player comes back (after death, or in another level): a new player of the same id, in a new level when the
     * dimension changed, and the loader's clone event. In a new level the level loading screen shows until the chunks
     * around him there have come; else the death screen closes.
     */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        LocalPlayer old = minecraft.player;
        boolean changed = !packet.dimension().equals(level.dimension());
        if (changed) {
            level.disconnect(Component.empty());
            level = new ClientLevel(this, packet.dimension(), packet.dimensionType(), level.registryAccess());
            minecraft.level = level;
        } else {
            level.removeEntity(old.getId(), Entity.RemovalReason.DISCARDED);
        }
        level.setGameTime(packet.gameTime());
        LocalPlayer player = new LocalPlayer(level, old.getGameProfile(), this);
        player.setId(old.getId());
        player.snapTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        level.addEntity(player);
        minecraft.player = player;
        minecraft.gameMode.setLocalMode(packet.gameType());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(minecraft.gameMode, old, player, connection));
        if (changed) {
            levelLoadTracker.startClientLoad(player);
            minecraft.gui.setScreen(new LevelLoadingScreen(levelLoadTracker, LevelLoadingScreen.Reason.OTHER));
        } else if (minecraft.gui.screen() instanceof DeathScreen) minecraft.gui.setScreen(null);
    }

    /** The server moved the player: he goes there, and the client confirms the teleport. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        // Only the absolute position is applied here, while the game also applies relative
        // movement, turn and motion, and sends the player's position after the confirmation.
        minecraft.player.setPos(packet.position());
        send(new ServerboundAcceptTeleportationPacket(packet.id()));
    }

    /** A chunk came into sight: its sections take the server's blocks, and its block entities are made with their data. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        LevelChunkSection[] sections = level.getChunk(packet.x(), packet.z()).getSections();
        for (int index = 0; index < sections.length && index < packet.sections().length; index++) {
            LevelChunkSection section = new LevelChunkSection();
            BlockState[] states = packet.sections()[index];
            for (int i = 0; states != null && i < states.length; i++)
                section.setBlockState(i & 15, i >> 8, i >> 4 & 15, states[i]);
            sections[index] = section;
        }
        packet.blockEntities().forEach((pos, tag) -> {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock block && block.newBlockEntity(pos, state) instanceof BlockEntity blockEntity) {
                level.setBlockEntity(blockEntity);
                load(blockEntity, tag);
            }
        });
        levelLoadTracker.chunkReceived(packet.x(), packet.z());
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level.setBlock(packet.pos(), packet.blockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity != null) load(blockEntity, packet.getTag());
    }

    private void load(BlockEntity blockEntity, CompoundTag tag) {
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
    }

    /** An entity came into sight: one of its type is made with its id, place and turn (a player as a remote player). */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity;
        try {
            entity = packet.getType() == EntityTypes.PLAYER ? new RemotePlayer(level, packet.getProfile())
                    : packet.getType().create(level, EntitySpawnReason.LOAD);
        } catch (RuntimeException e) {
            System.err.println("[client] an entity of " + EntityType.getKey(packet.getType()) + " could not be made: " + e);
            return;
        }
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        packet.getEntityIds().forEach(id -> level.removeEntity(id, Entity.RemovalReason.DISCARDED));
    }

    /** An entity moved; the local player takes only its place, as the client turns him itself. */
    @Override
    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity == null) return;
        // Entities jump straight to the new place here, with none of the game's smoothing between
        // updates.
        entity.setPos(packet.values().position());
        entity.setDeltaMovement(packet.values().deltaMovement());
        entity.setOnGround(packet.onGround());
        if (entity != minecraft.player) {
            entity.setYRot(packet.values().yRot());
            entity.setXRot(packet.values().xRot());
        }
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level.getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    /**
     * Who rides an entity: the client's copy of it lets off the riders no longer listed and takes on those listed that it
     * knows; the player who gets on is shown how to get off.
     */
    @Override
    public void handleSetPassengers(ClientboundSetPassengersPacket packet) {
        Entity vehicle = level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        List<Entity> riders = new ArrayList<>();
        for (int id : packet.getPassengers()) {
            Entity rider = level.getEntity(id);
            if (rider != null) riders.add(rider);
        }
        for (Entity passenger : vehicle.getPassengers()) if (!riders.contains(passenger)) passenger.stopRiding();
        for (Entity rider : riders) {
            boolean onboard = rider == minecraft.player && !vehicle.hasPassenger(rider);
            rider.startRiding(vehicle, true, true);
            if (onboard) minecraft.gui.hud.setOverlayMessage(Component.translatable("mount.onboard", minecraft.options.keyShift.getTranslatedKeyMessage()), false);
        }
    }

    /** The server opened a menu for the player: the screen registered for its type opens on the client's copy of it. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.menuType(), minecraft, packet.containerId(), packet.title());
    }

    @Override
    public void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet) {
        minecraft.player.getInventory().setItem(packet.slot(), packet.contents());
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        // Only game mode changes and the immediate-respawn setting are handled here, while the
        // game's listener also acts on weather, the end credits and other events.
        if (packet.event().equals(ClientboundGameEventPacket.CHANGE_GAME_MODE)) minecraft.gameMode.setLocalMode(GameType.byId((int) packet.param()));
        if (packet.event().equals(ClientboundGameEventPacket.IMMEDIATE_RESPAWN)) minecraft.player.setShowDeathScreen(packet.param() == 0.0F);
    }

    /** The server's clock: the level's follows it. */
    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        level.setGameTime(packet.gameTime());
    }

    /** The player died: the death screen opens with the message, or he asks to respawn at once when the game rules say so. */
    @Override
    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
        LocalPlayer player = minecraft.player;
        if (player.getId() != packet.playerId()) return;
        if (player.shouldShowDeathScreen())
            minecraft.gui.setScreen(new DeathScreen(packet.message(), level.getLevelData().isHardcore(), player));
        else
            player.respawn();
    }

    /** A slot of the open menu changed on the server. */
    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        // The state id is passed as 0 here, while the game passes the one the server sent.
        if (minecraft.player.containerMenu.containerId == packet.containerId())
            minecraft.player.containerMenu.setItem(packet.slot(), 0, packet.item());
    }

    /** A data slot of the open menu changed on the server. */
    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        if (minecraft.player.containerMenu.containerId == packet.containerId())
            minecraft.player.containerMenu.setData(packet.id(), packet.value());
    }

    /** A map's picture: the client's copy of the map (made at its first packet) takes it. */
    @Override
    public void handleMapItemData(ClientboundMapItemDataPacket packet) {
        MapItemSavedData data = level.getMapData(packet.mapId());
        if (data == null) {
            data = MapItemSavedData.createForClient(packet.scale(), packet.locked(), level.dimension());
            level.overrideMapData(packet.mapId(), data);
        }
        packet.applyToMap(data);
    }

    /** A mod's payload, read through its codec already: its registered handler runs with the client's context. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.receiveFromServer(packet.payload(), new ClientPayloadContext(minecraft));
    }

    /** A system message: the loader's chat event may change or drop it, then it is shown in chat or above the hotbar. */
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(packet.content(), packet.overlay()));
        if (event.isCanceled()) return;
        if (packet.overlay()) minecraft.gui.hud.setOverlayMessage(event.getMessage(), false);
        else minecraft.gui.hud.getChat().addMessage(event.getMessage());
    }

    @Override
    public void handleSetActionBarText(ClientboundSetActionBarTextPacket packet) {
        minecraft.gui.hud.setOverlayMessage(packet.text(), false);
    }

    /** The connection closed: the client leaves the world. */
    @Override
    public void onDisconnect(Component reason) {
        if (minecraft.getConnection() == this) minecraft.disconnectFromWorld(reason);
    }
}
