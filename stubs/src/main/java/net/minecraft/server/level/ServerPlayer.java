// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The player on the server: its connection, game mode, respawn place, stats and advancements.
 * What it is sent (sendSystemMessage, sendOverlayMessage) goes over its connection, and is printed on
 * the stand-in console unless its client runs in this process and shows it.
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private RespawnConfig respawnConfig;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;
    private PlayerAdvancements advancements;
    private boolean disconnected;
    /** Whether his client was told of his death and shows it until it asks to respawn. */
    private boolean awaitingRespawn;
    /** The inventory as the client was last sent it, by slot. */
    private final List<ItemStack> sentInventory = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    @Override public PermissionSet permissions() { return server.getProfilePermissions(getGameProfile()); }

    // ---- game mode ----
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    /** Changes the game mode (the loader's event sees it first); false if it was that mode already. */
    public boolean setGameMode(GameType gameType) {
        if (gameType == gameMode.getGameModeForPlayer()) return false;
        if (NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, gameType)).isCanceled()) return false;
        gameMode.changeGameModeForPlayer(gameType);
        onUpdateAbilities();
        if (connection != null)
            connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, gameType.getId()));
        return true;
    }

    // ---- what the player is sent ----
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
        if (connection == null || !connection.getConnection().isMemoryConnection())
            System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString());
    }
    @Override public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions(),
                getName().getString(), getDisplayName(), server, this);
    }

    // ---- connection ----
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() {
        this.disconnected = true;
        stopRiding();
    }
    /** One tick of the player, as the connection runs it. */
    public void doTick() { tick(); }
    /** The keys the client last held; the stand-in has no client, so none. */
    public Input getLastClientInput() { return Input.EMPTY; }
    public ChunkTrackingView getChunkTrackingView() { return chunkTrackingView; }
    public void setChunkTrackingView(ChunkTrackingView view) { this.chunkTrackingView = view; }
    /**
     * Only the menu is swapped here; in the game the inventory menu is also given the listener and
     * synchronizer that send its slots to the client.
     */
    public void initInventoryMenu() { containerMenu = inventoryMenu; }
    /**
     * Empty here; in the game, taking an item or an arrow broadcasts a packet that shows the
     * pickup to players tracking it.
     */
    public void take(Entity entity, int amount) {}

    @Override
    public void tick() {
        super.tick();
        getCooldowns().tick();
        containerMenu.broadcastChanges();
        sendInventoryChanges();
    }

    /** The slots of the inventory that changed since they were last sent go to the client. */
    private void sendInventoryChanges() {
        if (connection == null) return;
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack stack = getInventory().getItem(slot);
            if (slot < sentInventory.size() && ItemStack.matches(sentInventory.get(slot), stack)) continue;
            while (sentInventory.size() <= slot) sentInventory.add(null);
            sentInventory.set(slot, stack.copy());
            connection.send(new ClientboundSetPlayerInventoryPacket(slot, stack.copy()));
        }
    }

    /** Opens the menu, and the client its screen; its slots and data slots are sent to the client as they change. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && connection != null) {
            connection.send(new ClientboundOpenScreenPacket(id.getAsInt(), containerMenu.getType(), provider.getDisplayName()));
            containerMenu.addSlotListener(new ContainerListener() {
                @Override
                public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
                    connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slot, stack.copy()));
                }

                @Override
                public void dataChanged(AbstractContainerMenu menu, int index, int value) {
                    connection.send(new ClientboundContainerSetDataPacket(menu.containerId, index, value));
                }
            });
        }
        return id;
    }

    /** Spectators are sent only to spectators. */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) { return player.isSpectator() || !isSpectator(); }

    // ---- moving ----
    /** Teleports, into another level if it differs; the loader hears of the change of level. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot,
            boolean resetCamera) {
        ResourceKey<Level> from = level().dimension();
        if (level != level() && connection != null)
            connection.send(new ClientboundRespawnPacket(level.dimension(), level.dimensionType(), level.getGameTime(), gameMode.getGameModeForPlayer()));
        super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        if (!from.equals(level.dimension())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        }
        return true;
    }
    /**
     * Sets the rotation on the server only; in the game the client is sent the new rotation too.
     */
    public void forceSetRotation(float yRot, boolean relativeY, float xRot, boolean relativeX) {
        setYRot(relativeY ? getYRot() + yRot : yRot);
        setXRot(relativeX ? getXRot() + xRot : xRot);
    }

    // ---- death and respawn ----
    /**
     * Dies; his client is told, with whether the game rules let him respawn at once, and otherwise shows the death
     * screen until he asks to respawn. With no client in this process, the server brings him back at once.
     */
    @Override
    public void die(DamageSource source) {
        if (dead) return;
        super.die(source);
        if (!dead || connection == null) return;
        awaitingRespawn = connection.getConnection().isMemoryConnection();
        connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.IMMEDIATE_RESPAWN,
                level().getGameRules().get(GameRules.IMMEDIATE_RESPAWN) ? 1 : 0));
        Entity killer = source.getEntity();
        connection.send(new ClientboundPlayerCombatKillPacket(getId(), killer == null
                ? Component.translatable("death.attack." + source.getMsgId(), getDisplayName())
                : Component.translatable("death.attack." + source.getMsgId(), getDisplayName(), killer.getDisplayName())));
    }

    public boolean isAwaitingRespawn() { return awaitingRespawn; }
    public RespawnConfig getRespawnConfig() { return respawnConfig; }
    /**
     * sendMessage is ignored here; in the game, when it is true and the place changes, the player
     * is told his spawn point was set.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) { this.respawnConfig = config; }

    /** Takes over what the old player object kept: inventory and experience after a return or when kept, the
     *  persistent data and the attachments the loader copies, the respawn place. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        // Inventory and experience carry over only with keepEverything here; in the game they also
        // carry over after a death when the keepInventory game rule is on or the old player was a
        // spectator.
        if (keepEverything) {
            getInventory().replaceWith(old.getInventory());
            setHealth(old.getHealth());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
        }
        getPersistentData().merge(old.getPersistentData());
        AttachmentHolder.copyAttachments(old, this, !keepEverything, registryAccess());
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        onUpdateAbilities();
        this.respawnConfig = old.respawnConfig;
    }

    // ---- stats and advancements ----
    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }
    @Override public void awardStat(Stat<?> stat, int amount) { getStats().increment(this, stat, amount); }
    @Override public void resetStat(Stat<?> stat) { getStats().setValue(this, stat, 0); }
    public PlayerAdvancements getAdvancements() {
        if (advancements == null) advancements = new PlayerAdvancements(this);
        return advancements;
    }

    /** Where the player comes back to life: the place and whether it holds without a bed. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
        public static final Codec<RespawnConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(c -> c.respawnData().dimension()),
                BlockPos.CODEC.fieldOf("pos").forGetter(c -> c.respawnData().pos()),
                Codec.FLOAT.optionalFieldOf("yaw", 0.0F).forGetter(c -> c.respawnData().yaw()),
                Codec.FLOAT.optionalFieldOf("pitch", 0.0F).forGetter(c -> c.respawnData().pitch()),
                Codec.BOOL.optionalFieldOf("forced", false).forGetter(RespawnConfig::forced))
                .apply(instance, (dimension, pos, yaw, pitch, forced) ->
                        new RespawnConfig(LevelData.RespawnData.of(dimension, pos, yaw, pitch), forced)));
    }
}
