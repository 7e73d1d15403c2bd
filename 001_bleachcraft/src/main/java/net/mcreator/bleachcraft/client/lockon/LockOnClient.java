/*
 * Drives the client side of lock-on: a mouse key toggles the lock by asking the server to acquire
 * or clear it, the scroll wheel asks the server to cycle targets while a server lock is held, and
 * client ticks with input allowed ease the player's yaw and pitch toward the target resolved by
 * LockOnClientState. A GUI layer above the crosshair draws a pulsing diamond reticle while that
 * target resolves. Every handler reads the shared LockOnClientState, which server sync fills; a
 * missing player or level, or logout, clears it locally. register must be given the mod bus so the
 * key mapping and layer get registered.
 */
package net.mcreator.bleachcraft.client.lockon;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.hotbar.BattleKeyContext;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.LockOnFormGeometry;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.network.LockOnTargetC2SPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side lock-on input, follow camera, and overlay. */
public final class LockOnClient {
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "lock_on_reticle");

    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;
    /**
     * The supplier null-checks Minecraft and reuses canUseLockOn, so the key's context follows the
     * same rules as the tick handler: no submarine vehicle, and the form geometry must allow
     * lock-on.
     */
    private static final IKeyConflictContext LOCK_ON_CONTEXT =
            new BattleKeyContext(() -> {
                Minecraft minecraft = Minecraft.getInstance();
                return minecraft != null && canUseLockOn(minecraft.player);
            });
    private static final KeyMapping LOCK_ON = new KeyMapping(
            "key.bleachcraft.lock_on",
            LOCK_ON_CONTEXT,
            InputConstants.Type.MOUSE,
            2,
            CATEGORY);

    /**
     * Deadzones are in degrees: yaw or pitch errors smaller than these are zeroed, so the camera
     * settles instead of nudging endlessly around the target.
     */
    private static final float YAW_DEADZONE = 0.18F;
    private static final float PITCH_DEADZONE = 0.28F;
    /**
     * Smooth rates feed the exponential easing in smoothFaceTarget, and the max speeds cap each
     * step in degrees per second before the distance and error boosts are added.
     */
    private static final float YAW_SMOOTH_RATE = 7.5F;
    private static final float PITCH_SMOOTH_RATE = 4.25F;
    private static final float MAX_YAW_SPEED_DEG_PER_SEC = 180.0F;
    private static final float MAX_PITCH_SPEED_DEG_PER_SEC = 65.0F;

    private static int lastTargetId = -1;

    private LockOnClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(LockOnClient::onRegisterKeyMappings);
        modBus.addListener(LockOnClient::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(LockOnClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(LockOnClient::onMouseScroll);
        NeoForge.EVENT_BUS.addListener(LockOnClient::onClientLogout);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(LOCK_ON);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, LAYER_ID, LockOnClient::renderLayer);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // With no player or level the lock state is wiped locally only; no clear request goes to
        // the server.
        if (minecraft == null || player == null || minecraft.level == null) {
            resetFollowState();
            LockOnClientState.clearLocal();
            return;
        }

        boolean allowInput = minecraft.gui.screen() == null
                && minecraft.mouseHandler.isMouseGrabbed()
                && canUseLockOn(player);

        // Draining every queued click each tick stops presses from piling up while input is
        // blocked, and several clicks within one tick toggle only once.
        boolean lockPressed = false;
        while (LOCK_ON.consumeClick()) {
            lockPressed = true;
        }

        if (lockPressed && allowInput) {
            toggleLockOn();
        }

        // With a screen open, the mouse not grabbed, or lock-on unusable, the camera is left alone
        // this tick.
        if (!allowInput) {
            resetFollowState();
            return;
        }

        // dt is fixed at 0.05 s, one 20 Hz tick, rather than frame time; with no resolvable target
        // smoothFaceTarget only resets follow state.
        smoothFaceTarget(player, LockOnClientState.getTarget(), 0.05F);
    }

    private static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null
                || minecraft.player == null
                || minecraft.level == null
                || minecraft.gui.screen() != null) {
            return;
        }

        // Cycling needs only the server's lock flag, not a target that resolves in the local
        // level.
        if (!canUseLockOn(minecraft.player) || !LockOnClientState.hasServerLock()) {
            return;
        }

        double delta = event.getScrollDeltaY();
        if (Math.abs(delta) < 0.01D) {
            return;
        }

        // Scrolling up (positive delta) sends -1 and scrolling down sends +1; the event is
        // canceled so the scroll is not handled further.
        int direction = delta > 0.0D ? -1 : 1;
        ClientPacketDistributor.sendToServer(
                new LockOnTargetC2SPayload(LockOnTargetC2SPayload.Action.CYCLE, direction));
        event.setCanceled(true);
    }

    private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (minecraft == null
                || minecraft.level == null
                || player == null
                || minecraft.gui.screen() != null
                || minecraft.options == null
                || player.getVehicle() instanceof SubmarineEntity) {
            return;
        }

        LivingEntity target = LockOnClientState.getTarget();
        if (target == null) {
            return;
        }

        // age is the target's tick count plus the partial tick, so pulse swings smoothly between 0
        // and 1 with a period near 45 ticks; pulse 0 gives outline alpha 180 and glow alpha 55,
        // pulse 1 gives 235 and 100.
        float age = target.tickCount + deltaTracker.getGameTimeDeltaTicks();
        float pulse = 0.5F + 0.5F * (float) Math.sin(age * 0.14F);
        int color = alphaColor(0x66CCFF, Math.round(180.0F + pulse * 55.0F));
        int glow = alphaColor(0x66CCFF, Math.round(55.0F + pulse * 45.0F));

        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        // The extents grow by up to 2 and 3 pixels with the pulse; the glow diamond sits 4 and 5
        // pixels wider at 2 pixels thick behind the 1-pixel outline, and the two fills form a
        // small plus at screen centre.
        int xExtent = 22 + Math.round(pulse * 2.0F);
        int yExtent = 32 + Math.round(pulse * 3.0F);

        drawDiamond(graphics, centerX, centerY, xExtent + 4, yExtent + 5, glow, 2);
        drawDiamond(graphics, centerX, centerY, xExtent, yExtent, color, 1);
        graphics.fill(centerX - 2, centerY - 1, centerX + 3, centerY + 1, color);
        graphics.fill(centerX - 1, centerY - 2, centerX + 1, centerY + 3, color);
    }

    private static void toggleLockOn() {
        // With a server lock, local state is cleared at once so the reticle and camera follow stop
        // without waiting for sync; otherwise only ACQUIRE is sent and a target appears once the
        // server syncs it.
        if (LockOnClientState.hasServerLock()) {
            ClientPacketDistributor.sendToServer(
                    new LockOnTargetC2SPayload(LockOnTargetC2SPayload.Action.CLEAR));
            LockOnClientState.clearLocal();
            return;
        }

        ClientPacketDistributor.sendToServer(
                new LockOnTargetC2SPayload(LockOnTargetC2SPayload.Action.ACQUIRE));
    }

    private static boolean canUseLockOn(LocalPlayer player) {
        return player != null
                && !(player.getVehicle() instanceof SubmarineEntity)
                && LockOnFormGeometry.canUseLockOn(player);
    }

    private static void smoothFaceTarget(LocalPlayer player, LivingEntity target, float dt) {
        if (player == null || target == null) {
            resetFollowState();
            return;
        }

        if (lastTargetId != target.getId()) {
            lastTargetId = target.getId();
        }

        Vec3 eye = player.getEyePosition();
        Vec3 aim = targetAim(target);
        Vec3 delta = aim.subtract(eye);

        double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Straight above or below the target the yaw is undefined, so no rotation is applied this
        // tick.
        if (horizontalDistance < 0.001D) {
            return;
        }

        // Minecraft yaw 0 faces +Z, hence atan2(z, x) in degrees minus 90: a target straight along
        // +Z gives 90 - 90 = 0; pitch is negated because looking up is negative.
        float desiredYaw = (float) (Mth.atan2(delta.z, delta.x) * (180.0D / Math.PI)) - 90.0F;
        float desiredPitch = (float) -(Mth.atan2(delta.y, horizontalDistance) * (180.0D / Math.PI));

        // wrapDegrees keeps each error within ±180 so the turn takes the short way: desired 170
        // against current -170 gives 340, wrapped to -20.
        float yawDelta = Mth.wrapDegrees(desiredYaw - player.getYRot());
        float pitchDelta = Mth.wrapDegrees(desiredPitch - player.getXRot());

        if (Math.abs(yawDelta) < YAW_DEADZONE) {
            yawDelta = 0.0F;
        }
        if (Math.abs(pitchDelta) < PITCH_DEADZONE) {
            pitchDelta = 0.0F;
        }

        // Alpha is 1 - e^(-rate·dt); at dt 0.05 yaw alpha is about 0.313 and pitch alpha about
        // 0.191, so each tick closes roughly 31% and 19% of the remaining error.
        float yawAlpha = 1.0F - (float) Math.exp(-YAW_SMOOTH_RATE * dt);
        float pitchAlpha = 1.0F - (float) Math.exp(-PITCH_SMOOTH_RATE * dt);
        float distance = (float) delta.length();
        // Boosts raise the caps for targets beyond 8 blocks (up to +28%) and for large errors (up
        // to +34% yaw, +24% pitch); the base yaw cap of 180 at dt 0.05 allows 9 degrees per tick,
        // up to about 14.6 with every boost at its maximum.
        float distanceBoost = Mth.clamp((distance - 8.0F) / 28.0F, 0.0F, 0.28F);
        float yawBoost = Mth.clamp(Math.abs(yawDelta) / 90.0F, 0.0F, 0.34F);
        float pitchBoost = Mth.clamp(Math.abs(pitchDelta) / 45.0F, 0.0F, 0.24F);

        float maxYawSpeed = MAX_YAW_SPEED_DEG_PER_SEC * (1.0F + distanceBoost + yawBoost);
        float maxPitchSpeed = MAX_PITCH_SPEED_DEG_PER_SEC * (1.0F + distanceBoost + pitchBoost);

        float yawStep = Mth.clamp(yawDelta * yawAlpha, -maxYawSpeed * dt, maxYawSpeed * dt);
        float pitchStep = Mth.clamp(pitchDelta * pitchAlpha, -maxPitchSpeed * dt, maxPitchSpeed * dt);

        player.setYRot(player.getYRot() + yawStep);
        player.setXRot(Mth.clamp(player.getXRot() + pitchStep, -89.0F, 89.0F));

        // Matching the previous-tick rotations to the new ones stops partial-tick rendering from
        // interpolating from the old angle, and head and body yaw follow so the model faces the
        // same way.
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        player.yHeadRot = player.getYRot();
        player.yBodyRot = player.getYRot();
    }

    /**
     * Multipart targets use CombatGeometry's aim point as seen from the player's eye; others aim
     * at the horizontal centre of their box at 55% of its height.
     */
    private static Vec3 targetAim(LivingEntity target) {
        if (CombatGeometry.multipart(target)
                && Minecraft.getInstance().player != null) {
            return CombatGeometry.aimPoint(
                    target, Minecraft.getInstance().player.getEyePosition());
        }
        AABB box = LockOnFormGeometry.targetBox(target);
        return new Vec3(
                (box.minX + box.maxX) * 0.5D,
                box.minY + (box.maxY - box.minY) * 0.55D,
                (box.minZ + box.maxZ) * 0.5D);
    }

    /**
     * Four edges run top to right to bottom to left, so the diamond closes on itself.
     */
    private static void drawDiamond(GuiGraphicsExtractor graphics, int centerX, int centerY, int xExtent, int yExtent, int color, int thickness) {
        drawLine(graphics, centerX, centerY - yExtent, centerX + xExtent, centerY, color, thickness);
        drawLine(graphics, centerX + xExtent, centerY, centerX, centerY + yExtent, color, thickness);
        drawLine(graphics, centerX, centerY + yExtent, centerX - xExtent, centerY, color, thickness);
        drawLine(graphics, centerX - xExtent, centerY, centerX, centerY - yExtent, color, thickness);
    }

    private static void drawLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, int thickness) {
        // Steps follow the longer axis with one square per step, and only t strictly between 0.16
        // and 0.84 is drawn, leaving each diamond corner open; a zero-length line draws a single
        // square.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            graphics.fill(x1, y1, x1 + thickness, y1 + thickness, color);
            return;
        }

        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            if (t > 0.16F && t < 0.84F) {
                int x = Math.round(Mth.lerp(t, x1, x2));
                int y = Math.round(Mth.lerp(t, y1, y2));
                graphics.fill(x, y, x + thickness, y + thickness, color);
            }
        }
    }

    /**
     * Alpha is clamped to 0..255 into the top byte over the low 24 bits of rgb: 0x66CCFF with
     * alpha 180 gives 0xB466CCFF.
     */
    private static int alphaColor(int rgb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    private static void resetFollowState() {
        lastTargetId = -1;
    }

    /**
     * Logging out wipes local state without telling the server.
     */
    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        resetFollowState();
        LockOnClientState.clearLocal();
    }
}
