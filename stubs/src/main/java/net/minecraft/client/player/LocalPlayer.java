// Stand-in for the host (net.minecraft.client.player): the members the mods call; not the real library.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player this client controls. The client walks it by the movement keys (no gravity, friction or collision) and
 * turns it, and tells the server where it walked, its turn, and whether he stands on the ground (a block right under
 * his feet, as the stand-in has no collision to find it by); its server moves it too, and what it is told shows in the
 * client's chat.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private final StatsCounter stats = new StatsCounter();
    private float yRotLast;
    private float xRotLast;
    private boolean onGroundLast;
    private boolean walked;
    private boolean showDeathScreen = true;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public StatsCounter getStats() { return stats; }

    /** What this player may do in chat. */
    public net.minecraft.client.multiplayer.chat.ChatAbilities chatAbilities() { return net.minecraft.client.multiplayer.chat.ChatAbilities.NO_RESTRICTIONS; }

    /** How clearly the player sees under water (0 to 1); it clears over the first seconds in water. */
    public float getWaterVision() { return isInWater() ? 1.0F : 0.0F; }

    /** Whether a death opens the death screen (else the player asks to respawn at once), as the server's game rules say. */
    public boolean shouldShowDeathScreen() { return showDeathScreen; }
    public void setShowDeathScreen(boolean show) { this.showDeathScreen = show; }

    /** Asks the server to respawn this player. */
    public void respawn() { connection.send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN)); }

    @Override
    public void tick() {
        super.tick();
        AABB box = getBoundingBox();
        setOnGround(!isPassenger() && level().getBlockCollisions(this, new AABB(box.minX, box.minY - 0.08, box.minZ, box.maxX, box.minY, box.maxZ))
                .iterator().hasNext());
        sendPosition();
    }

    /**
     * The movement keys, while no screen is open, become this tick's input, which the loader's event lets the mods
     * change; then the player walks by it at his movement speed, unless he rides.
     */
    @Override
    public void aiStep() {
        Options keys = Minecraft.getInstance().options;
        input.keyPresses = Minecraft.getInstance().gui.screen() != null ? Input.EMPTY : new Input(keys.keyUp.isDown(),
                keys.keyDown.isDown(), keys.keyLeft.isDown(), keys.keyRight.isDown(), keys.keyJump.isDown(),
                keys.keyShift.isDown(), keys.keySprint.isDown());
        input.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.getMoveVector().x;
        zza = input.getMoveVector().y;
        super.aiStep();
        walked = !isPassenger() && (xxa != 0.0F || zza != 0.0F);
        if (walked) {
            setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
            travel(new Vec3(xxa, 0.0, zza));
        }
    }

    /** Tells the server where the player walked this tick, or his turn and whether he stands on the ground when they changed. */
    private void sendPosition() {
        float yRot = getYRot();
        float xRot = getXRot();
        // Sends on every tick he walks, with no distance check or periodic resend; when only
        // onGround changed it sends Rot where Minecraft sends StatusOnly.
        if (walked) {
            connection.send(new ServerboundMovePlayerPacket.PosRot(position(), yRot, xRot, onGround(), horizontalCollision));
        } else if (yRot != yRotLast || xRot != xRotLast || onGround() != onGroundLast) {
            connection.send(new ServerboundMovePlayerPacket.Rot(yRot, xRot, onGround(), horizontalCollision));
        }
        yRotLast = yRot;
        xRotLast = xRot;
        onGroundLast = onGround();
    }

    /** The open menu's screen closed: the server closes the menu. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }

    @Override
    public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.hud.getChat().addMessage(message); }

    @Override
    public void sendOverlayMessage(Component message) { Minecraft.getInstance().gui.hud.setOverlayMessage(message, false); }

    /**
     * What the camera looks at within the block and entity ranges: the nearest block on its line of sight, or an entity
     * before it; what lies beyond its own range is a miss there.
     */
    public static HitResult pick(Entity camera, double blockRange, double entityRange, float partialTick) {
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 look = camera.getViewVector(partialTick);
        double reach = Math.max(blockRange, entityRange);
        BlockHitResult block = camera.level().clip(new ClipContext(eye, eye.add(look.scale(reach)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, camera));
        double blockDistance = block.getLocation().distanceTo(eye);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, eye.add(look.scale(blockDistance)),
                camera.getBoundingBox().expandTowards(look.scale(blockDistance)).inflate(1.0), EntitySelector.CAN_BE_PICKED,
                blockDistance * blockDistance);
        HitResult hit = entity != null ? entity : block;
        if (hit.getLocation().closerThan(eye, entity != null ? entityRange : blockRange)) return hit;
        return BlockHitResult.miss(hit.getLocation(), Direction.getApproximateNearest(look.x, look.y, look.z), BlockPos.containing(hit.getLocation()));
    }
}
