/*
 * Moves the local player through a directional shield rush that server payloads cue. accept()
 * switches a static phase: FORM and RUSH lock a yaw from the cue's direction, SLAM and WALL switch
 * to IMPACT, and DISSOLVE and CLEAR return to idle. onClientTick counts ticks in each phase and
 * forces a reset as a failsafe. During RUSH, onMovementInput blanks the player's input and sets
 * the velocity along the steered yaw. The use-key handler and notifyLocked block Quincy ranged
 * weapons in every non-idle phase, and logout clears all state.
 */
package net.mcreator.bleachcraft.client.heilig;

import java.lang.reflect.Field;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.LichtSchildRushMath;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.network.LichtSchildPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Client side of the directional Licht Schild rush. Forces the local player's
 * movement along the heading received with the rush cue, hops onto ledges,
 * swallows use-item input on Quincy ranged weapons, and shows a throttled
 * notice while abilities are locked via {@link #notifyLocked()}.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class LichtSchildRushClient {
    /**
     * IDLE means no rush is tracked; the other phases are entered only through accept().
     */
    private enum Phase {IDLE, FORM, RUSH, IMPACT}

    /** Failsafe length of the form phase. */
    private static final int FORM_TIMEOUT_TICKS = 29;
    private static final int RUSH_GRACE_TICKS = 10;
    private static final int IMPACT_TIMEOUT_TICKS = 26;
    /**
     * HOP_PROBE is the look-ahead distance passed to the ledge classifier, and HOP_VELOCITY is the
     * upward speed set on a ledge unless the player already rises faster.
     */
    private static final double HOP_PROBE = 1.0418;
    private static final double HOP_VELOCITY = 0.42;
    private static final int DENY_MESSAGE_INTERVAL_TICKS = 20;
    /**
     * Resolved once at class load; null when the reflective lookup fails, which turns
     * setMoveVector into a no-op.
     */
    private static final Field MOVE_VECTOR = findMoveVectorField();

    private static Phase phase = Phase.IDLE;
    /**
     * Together with phase this decides whose rush is active; it is -1 whenever the phase is idle.
     */
    private static int entityId = -1;
    private static int phaseTicks;
    /**
     * lockedYaw stays fixed from the cue, while currentYaw is re-steered relative to it on every
     * movement update.
     */
    private static float lockedYaw;
    private static float currentYaw;
    /**
     * Long.MIN_VALUE means no notice has been shown yet, so the first one is never throttled.
     */
    private static long lastDenyMessageTick = Long.MIN_VALUE;

    private LichtSchildRushClient() {
    }

    public static void accept(LichtSchildPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Cues for other entities are ignored, so only the local player's own rush is simulated
        // here.
        if (payload == null || player == null || payload.entityId() != player.getId()) {
            return;
        }
        switch (payload.phase()) {
            case FORM -> enter(Phase.FORM, player, payload.direction());
            case RUSH -> enter(Phase.RUSH, player, payload.direction());
            case SLAM, WALL -> {
                // A slam or wall cue with no rush in progress does nothing, so a late cue cannot
                // start an impact lockout.
                if (phase != Phase.IDLE) {
                    stopMotion(player);
                    phase = Phase.IMPACT;
                    phaseTicks = 0;
                }
            }
            case DISSOLVE, CLEAR -> {
                // Only RUSH forces velocity, so only RUSH needs its leftover speed damped.
                if (phase == Phase.RUSH) {
                    stopMotion(player);
                }
                reset();
            }
        }
    }

    /** True from the shield form through the impact lockout. */
    public static boolean isRushing() {
        return phase != Phase.IDLE;
    }

    /**
     * Yaw the rush currently steers along, or {@code NaN} when no rush owns the
     * given entity.
     */
    static float heldYaw(int id) {
        return phase != Phase.IDLE && id == entityId ? currentYaw : Float.NaN;
    }

    /**
     * Shows the abilities-locked overlay, at most once per
     * {@link #DENY_MESSAGE_INTERVAL_TICKS}.
     */
    public static void notifyLocked() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gui == null) {
            return;
        }
        long now = minecraft.level.getGameTime();
        // The now < last case covers a game clock that went backwards, as in a new world, so the
        // notice is not muted. With the last notice at 100, tick 115 is skipped and tick 120 shows
        // it.
        if (lastDenyMessageTick == Long.MIN_VALUE || now - lastDenyMessageTick >= DENY_MESSAGE_INTERVAL_TICKS || now < lastDenyMessageTick) {
            lastDenyMessageTick = now;
            minecraft.gui.hud.setOverlayMessage(Component
                    .literal("Abilities are locked during Licht Schild."), false);
        }
    }

    /**
     * Re-entering a phase restarts phaseTicks and relocks the yaw, so RUSH after FORM gets its own
     * full timeout. A Quincy ranged item that is being drawn is released.
     */
    private static void enter(Phase next, LocalPlayer player, Vec3 direction) {
        phase = next;
        entityId = player.getId();
        phaseTicks = 0;
        lockedYaw = LichtSchildRushMath.yawFromHeading(direction);
        currentYaw = lockedYaw;
        if (player.isUsingItem() && QuincyBasicCombatService.isQuincyRangedStack(player.getUseItem())) {
            player.stopUsingItem();
        }
    }

    private static void reset() {
        phase = Phase.IDLE;
        entityId = -1;
        phaseTicks = 0;
    }

    private static void stopMotion(LocalPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        // Keeps 10% of horizontal speed and keeps a fall but drops any rise: (0.84, 0.42, 0)
        // becomes (0.084, 0.0, 0).
        player.setDeltaMovement(motion.x * 0.1, Math.min(motion.y, 0.0), motion.z * 0.1);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (phase == Phase.IDLE) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // A respawn gives a new id, so death, respawn, spectator mode or riding all end the rush.
        if (player == null || player.getId() != entityId
                || !player.isAlive() || player.isSpectator() || player.isPassenger()) {
            reset();
            return;
        }
        // The counter is raised before the check and the check uses >, so FORM ends on tick 30,
        // RUSH on 91 and IMPACT on 27.
        phaseTicks++;
        boolean expired = switch (phase) {
            case IDLE -> false;
            case FORM -> phaseTicks > FORM_TIMEOUT_TICKS;
            case RUSH -> phaseTicks > 90;
            case IMPACT -> phaseTicks > IMPACT_TIMEOUT_TICKS;
        };
        if (expired) {
            if (phase == Phase.RUSH) {
                stopMotion(player);
            }
            reset();
        }
    }

    /**
     * During the rush, clears the player's movement input and drives the
     * velocity along the steered heading, hopping when a ledge is ahead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (phase != Phase.RUSH || !(event.getEntity() instanceof LocalPlayer player)
                || player.getId() != entityId) {
            return;
        }
        ClientInput input = event.getInput();
        if (input != null) {
            // Clearing the key presses drops jump and sneak; the analog move vector is zeroed
            // separately through reflection.
            input.keyPresses = Input.EMPTY;
            zeroMoveVector(input);
        }
        currentYaw = LichtSchildRushMath.steerYaw(lockedYaw, currentYaw, player.getYRot());
        Vec3 heading = LichtSchildRushMath.headingFromYaw(currentYaw);
        Vec3 motion = player.getDeltaMovement();
        double vertical = motion.y;
        // The noCollision lambda lets the classifier test candidate boxes against the world, and a
        // hop is only tried from the ground.
        if (player.onGround() && LichtSchildRushMath.classify(player.getBoundingBox(), heading,
                HOP_PROBE, box -> player.level().noCollision(player, box)) == LichtSchildRushMath.Obstacle.LEDGE) {
            vertical = Math.max(vertical, HOP_VELOCITY);
        }
        double speed = 0.8418000000000001;
        player.setDeltaMovement(heading.x * speed, vertical, heading.z * speed);
    }

    /**
     * While the rush is active, swallows use-item input when a Quincy ranged
     * weapon is held in either hand.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        // This guard covers FORM and IMPACT as well as RUSH, and other use-item presses pass
        // through.
        if (phase == Phase.IDLE || !event.isUseItem()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        if (QuincyBasicCombatService.isQuincyRangedStack(player.getMainHandItem())
                || QuincyBasicCombatService.isQuincyRangedStack(player.getOffhandItem())) {
            event.setSwingHand(false);
            event.setCanceled(true);
            notifyLocked();
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        // Clearing the stamp stops the old world's game time from throttling the first notice of
        // the next session.
        lastDenyMessageTick = Long.MIN_VALUE;
    }

    /**
     * The Pfeil Sturm movement lock also calls this.
     */
    public static void zeroMoveVector(ClientInput input) {
        setMoveVector(input, Vec2.ZERO);
    }

    /** Overwrites the input's move vector (strafe, forward); a failed write leaves it as it was. */
    public static void setMoveVector(ClientInput input, Vec2 value) {
        if (MOVE_VECTOR == null) {
            return;
        }
        try {
            // A failed write is swallowed, and the game's own move vector stays in place for that
            // update.
            MOVE_VECTOR.set(input, value);
        } catch (IllegalAccessException | RuntimeException ignored) {
        }
    }

    private static Field findMoveVectorField() {
        try {
            // The field is looked up by this exact name. If it is absent, a warning is logged and
            // null is returned.
            Field field = ClientInput.class.getDeclaredField("moveVector");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            BleachcraftMod.LOGGER.warn(
                    "Licht Schild rush could not access ClientInput.moveVector", exception);
            return null;
        }
    }
}
