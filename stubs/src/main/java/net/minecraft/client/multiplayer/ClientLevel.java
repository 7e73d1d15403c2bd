// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

/** The level as the client sees it: the entities the server told it about. */
public class ClientLevel extends Level implements net.minecraft.client.renderer.block.BlockAndTintGetter {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private final ClientPacketListener connection;
    private final ClientLevelData levelData;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType,
            RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess, true);
        this.connection = connection;
        this.levelData = new ClientLevelData(new LevelData.RespawnData(dimension, BlockPos.ZERO, 0.0F, 0.0F));
    }

    public ClientPacketListener getConnection() { return connection; }

    /** The server's time, which the client's clock then follows. */
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /** One client tick of the level: its clock moves on. */
    public void tick() { gameTime++; }

    /** One client tick of the entities the client knows (the local player among them). */
    @Override
    public void tickEntities() { super.tickEntities(); }

    @Override
    public ClientLevelData getLevelData() { return levelData; }

    /** Adds an entity the server sent, replacing one with the same id. */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        addFreshEntity(entity);
    }

    /** Removes an entity the server no longer shows: its riders get off it, and it off what it rides. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        entity.ejectPassengers();
        entity.stopRiding();
        removeEntity(entity);
    }

    /** The client has no server of its own. */
    @Override
    public net.minecraft.server.MinecraftServer getServer() { return null; }

    /** Block ticks run on the server; the client schedules none. */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { }

    private final java.util.Map<net.minecraft.world.level.saveddata.maps.MapId, net.minecraft.world.level.saveddata.maps.MapItemSavedData> mapData = new java.util.HashMap<>();

    /** The data of a map the server sent, or null until it arrives. */
    public net.minecraft.world.level.saveddata.maps.MapItemSavedData getMapData(net.minecraft.world.level.saveddata.maps.MapId id) { return mapData.get(id); }

    public void overrideMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) { mapData.put(id, data); }

    /** The shading of block faces by direction in this level. */
    public net.minecraft.client.renderer.CardinalLighting cardinalLighting() { return net.minecraft.client.renderer.CardinalLighting.DEFAULT; }

    /** Marks chunk sections for rebuilding; the stand-in builds no section meshes. */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) { }

    public List<Entity> entitiesForRendering() { return toList(getAllEntities()); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    /**
     * In this stub it only removes every entity from the level and ignores the reason, while the
     * game's closes the connection with that reason.
     */
    public void disconnect(Component reason) {
        for (Entity entity : toList(getAllEntities())) removeEntity(entity);
    }

    /** What the client knows of the level's saved facts. */
    public static class ClientLevelData implements LevelData {
        private final RespawnData respawnData;

        public ClientLevelData(RespawnData respawnData) { this.respawnData = respawnData; }

        @Override
        public RespawnData getRespawnData() { return respawnData; }

        /**
         * Always false here, while the game's keeps the hardcore flag the server sent, so the
         * death screen here never shows as hardcore.
         */
        @Override
        public boolean isHardcore() { return false; }

        /**
         * Always false here, while the game's keeps whether the server locked the difficulty.
         */
        @Override
        public boolean isDifficultyLocked() { return false; }
    }

    private static List<Entity> toList(Iterable<Entity> entities) {
        List<Entity> list = new ArrayList<>();
        entities.forEach(list::add);
        return list;
    }
}
