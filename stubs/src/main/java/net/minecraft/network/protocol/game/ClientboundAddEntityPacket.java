// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Tells the client an entity appeared: its id, uuid, type, place, turn and motion (and a player's profile). */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Exact floats here; the game sends rotations as bytes, so clients see them rounded to 1/256
     * of a turn.
     */
    private final float xRot;
    private final float yRot;
    private final float yHeadRot;
    private final Vec3 movement;
    private final GameProfile profile;
    private final int data;
    private final BlockPos pos;

    public ClientboundAddEntityPacket(Entity entity, int data, BlockPos pos) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        // For a non-living entity the game sends head yaw 0, not body yaw.
        this.yHeadRot = entity instanceof LivingEntity living ? living.getYHeadRot() : entity.getYRot();
        this.movement = entity.getDeltaMovement();
        // The game's packet carries no profile.
        this.profile = entity instanceof Player player ? player.getGameProfile() : null;
        this.data = data;
        this.pos = pos;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public Vec3 getMovement() {
        return movement;
    }

    /** The player's profile, when the entity is a player; null otherwise. */
    public GameProfile getProfile() {
        return profile;
    }

    public int getData() {
        return data;
    }

    public BlockPos getPos() {
        return pos;
    }
}
