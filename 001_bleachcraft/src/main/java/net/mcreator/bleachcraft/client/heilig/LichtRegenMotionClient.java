package net.mcreator.bleachcraft.client.heilig;

import java.lang.reflect.Field;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.quincy.LichtRegenMath;
import net.mcreator.bleachcraft.ability.quincy.LichtSchildRushMath;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.network.LichtRegenPayload;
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

/** Client-side motion control for the local player during Licht Regen:
 *  cast, rush, impact, then the flip, hover and drop. Movement input is
 *  cleared while the skill runs, and using a Quincy ranged item is blocked.
 *  Timeouts return to idle if the ending payload never arrives. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class LichtRegenMotionClient {
    /**
     * Ticks a CAST may last without a RUSH or ending payload before the client returns to idle on
     * its own.
     */
    private static final int CAST_TIMEOUT_TICKS = 23;
    /**
     * Extra ticks allowed past the rush itself; the RUSH failsafe fires after RUSH_GRACE_TICKS +
     * 12 = 22 ticks.
     */
    private static final int RUSH_GRACE_TICKS = 10;
    /**
     * Ticks IMPACT may last without a FLIP or ending payload before the client returns to idle.
     */
    private static final int IMPACT_TIMEOUT_TICKS = 24;
    /** Forward probe distance used to detect a ledge during the rush. */
    private static final double HOP_PROBE = 0.7;
    /**
     * Upward speed given to hop onto a ledge; existing upward speed that is larger is kept.
     */
    private static final double HOP_VELOCITY = 0.42;
    /** Minimum ticks between two lock messages. */
    private static final int DENY_MESSAGE_INTERVAL_TICKS = 20;

    enum Phase { IDLE, CAST, RUSH, IMPACT, FLIP, HOVER, DROP }

    /**
     * Single client-wide state: only the local player is tracked, so a new CAST or RUSH replaces
     * any earlier run.
     */
    private static Phase phase = Phase.IDLE;
    private static int entityId = -1;
    private static int phaseTicks;
    private static float lockedYaw;
    private static float currentYaw;
    /**
     * Horizontal direction for the flip and hover steps; it falls back to (0, 0, -1) when the FLIP
     * vector gives none.
     */
    private static Vec3 back = new Vec3(0, 0, -1);
    /** Game time of the last lock message; Long.MIN_VALUE means none shown yet. */
    private static long lastDenyMessageTick = Long.MIN_VALUE;

    /**
     * Resolved once at class load; null when the field cannot be reached, and then only key
     * presses are cleared.
     */
    private static final Field MOVE_VECTOR = findMoveVectorField();

    private LichtRegenMotionClient() {}

    /** Applies a Licht Regen payload addressed to the local player. */
    public static void accept(LichtRegenPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Payloads for any other entity, or arriving before a player exists, are dropped.
        if (payload == null || player == null || payload.entityId() != player.getId()) return;
        switch (payload.phase()) {
            case CAST -> enter(Phase.CAST, player, payload.direction());
            case RUSH -> enter(Phase.RUSH, player, payload.direction());
            case CONTACT -> {
                // CONTACT with no active run is ignored, so a late contact cannot start IMPACT
                // from idle.
                if (phase != Phase.IDLE) {
                    stopMotion(player);
                    set(Phase.IMPACT);
                }
            }
            case MISS -> {
                // Only a rush carries horizontal speed worth damping; other phases end without
                // touching velocity.
                if (phase == Phase.RUSH) stopMotion(player);
                reset();
            }
            case FLIP -> {
                // FLIP may arrive after a timeout reset, so the tracked entity is set again here.
                entityId = player.getId();
                back = LichtSchildRushMath.flat(payload.vector(),
                        new Vec3(0, 0, -1));
                set(Phase.FLIP);
            }
            case FADE -> {
                // FADE only shortens FLIP or HOVER; in other phases the local timers decide when
                // to drop.
                if (phase == Phase.HOVER || phase == Phase.FLIP) set(Phase.DROP);
            }
            case LAND -> reset();
            case CLEAR -> {
                if (phase == Phase.RUSH) stopMotion(player);
                reset();
            }
        }
    }

    /**
     * DROP is left out so abilities are free again while the player falls.
     */
    public static boolean isLocked() {
        return phase != Phase.IDLE && phase != Phase.DROP;
    }

    /** Body yaw held during CAST, RUSH and IMPACT for the given entity;
     *  NaN otherwise. */
    static float heldYaw(int id) {
        return id == entityId && (phase == Phase.CAST || phase == Phase.RUSH
                || phase == Phase.IMPACT) ? currentYaw : Float.NaN;
    }

    /** Shows the lock message, at most once per DENY_MESSAGE_INTERVAL_TICKS.
     *  A game time that went backwards shows it again at once. */
    public static void notifyLocked() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.gui == null) return;
        long tick = client.level.getGameTime();
        // Shows the message on the first call, after the interval, or when game time went back,
        // for example after joining another world.
        if (lastDenyMessageTick == Long.MIN_VALUE
                || tick - lastDenyMessageTick >= DENY_MESSAGE_INTERVAL_TICKS
                || tick < lastDenyMessageTick) {
            lastDenyMessageTick = tick;
            client.gui.hud.setOverlayMessage(Component.literal(
                    "Abilities are locked during Licht Regen."), false);
        }
    }

    /**
     * The phase is set before the yaw is locked so that phaseTicks starts at zero for the new
     * phase.
     */
    private static void enter(Phase next, LocalPlayer player, Vec3 direction) {
        set(next);
        entityId = player.getId();
        lockedYaw = LichtSchildRushMath.yawFromHeading(direction);
        currentYaw = lockedYaw;
        // Stop drawing a Quincy ranged item that was in use when the phase began.
        if (player.isUsingItem()
                && QuincyBasicCombatService.isQuincyRangedStack(player.getUseItem())) {
            player.stopUsingItem();
        }
    }

    private static void set(Phase next) {
        phase = next;
        phaseTicks = 0;
    }

    private static void reset() {
        phase = Phase.IDLE;
        entityId = -1;
        phaseTicks = 0;
    }

    /**
     * Keeps 10% of horizontal speed and any downward speed, but drops upward speed, so a stop
     * cannot launch the player.
     */
    private static void stopMotion(LocalPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        player.setDeltaMovement(velocity.x * 0.1D,
                Math.min(velocity.y, 0.0D), velocity.z * 0.1D);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (phase == Phase.IDLE) return;
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // Any change to the player, such as death, spectating, mounting or a respawn with a new
        // id, ends the run at once.
        if (player == null || player.getId() != entityId || !player.isAlive()
                || player.isSpectator() || player.isPassenger()) {
            reset();
            return;
        }
        // Phase timers do not advance while the game is paused.
        if (client.isPaused()) return;
        phaseTicks++;
        switch (phase) {
            case CAST -> { if (phaseTicks > CAST_TIMEOUT_TICKS) reset(); }
            case RUSH -> {
                // Failsafe in case neither CONTACT nor MISS arrives.
                if (phaseTicks > RUSH_GRACE_TICKS + 12) { stopMotion(player); reset(); }
            }
            case IMPACT -> { if (phaseTicks > IMPACT_TIMEOUT_TICKS) reset(); }
            // FLIP lasts 9 ticks and HOVER 32 before the client moves on by itself; FADE can move
            // on sooner.
            case FLIP -> { if (phaseTicks >= 9) set(Phase.HOVER); }
            case HOVER -> { if (phaseTicks >= 32) set(Phase.DROP); }
            case DROP -> {
                // End on landing; the first ticks are skipped while the on-ground
                // state may still be stale, and 80 ticks is a failsafe.
                if ((phaseTicks >= 2 && player.onGround()) || phaseTicks > 80) reset();
            }
            default -> {}
        }
    }

    /**
     * LOWEST priority so the cleared input is written after every other listener has changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (phase == Phase.IDLE || !(event.getEntity() instanceof LocalPlayer player)
                || player.getId() != entityId) return;
        if (phase == Phase.DROP) {
            // During DROP, input stays free and only vertical speed is shaped.
            Vec3 velocity = player.getDeltaMovement();
            player.setDeltaMovement(velocity.x,
                    LichtRegenMath.dropVertical(velocity.y), velocity.z);
            return;
        }
        ClientInput input = event.getInput();
        if (input != null) {
            // Both key presses and the move vector are cleared, since the vector is filled from
            // the keys before this event.
            input.keyPresses = Input.EMPTY;
            zeroMoveVector(input);
        }
        switch (phase) {
            case CAST, IMPACT -> {
                Vec3 velocity = player.getDeltaMovement();
                player.setDeltaMovement(0.0D, Math.min(velocity.y, 0.0D), 0.0D);
            }
            case RUSH -> {
                // The rush yaw may steer toward the camera yaw, but within limits set around the
                // locked yaw.
                currentYaw = LichtRegenMath.steerYaw(
                        lockedYaw, currentYaw, player.getYRot());
                Vec3 heading = LichtSchildRushMath.headingFromYaw(currentYaw);
                double y = player.getDeltaMovement().y;
                // The ledge probe runs only while grounded, so a hop is never added in mid-air.
                if (player.onGround() && LichtSchildRushMath.classify(
                        player.getBoundingBox(), heading, HOP_PROBE,
                        box -> player.level().noCollision(player, box))
                        == LichtSchildRushMath.Obstacle.LEDGE) {
                    // Hop onto a ledge ahead while grounded.
                    y = Math.max(y, HOP_VELOCITY);
                }
                double speed = 0.5D;
                player.setDeltaMovement(heading.x * speed, y, heading.z * speed);
            }
            case FLIP -> player.setDeltaMovement(LichtRegenMath.flipStep(phaseTicks, back));
            case HOVER -> player.setDeltaMovement(LichtRegenMath.hoverStep(phaseTicks, back));
            default -> {}
        }
        // Reset every tick so the forced motion never builds up fall damage.
        player.resetFallDistance();
    }

    /** While locked, cancels using a Quincy ranged item in either hand,
     *  without a swing, and shows the lock message. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isLocked() || !event.isUseItem()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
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
        // Cleared too, so the first lock message in the next session is shown at once.
        lastDenyMessageTick = Long.MIN_VALUE;
    }

    /** Clears the movement the input already made from its keys (the field is protected). */
    public static void zeroMoveVector(ClientInput input) {
        if (MOVE_VECTOR == null) return;
        try {
            MOVE_VECTOR.set(input, Vec2.ZERO);
        } catch (IllegalAccessException | RuntimeException exception) {
            // Key presses are already cleared; a failed write is ignored.
        }
    }

    private static Field findMoveVectorField() {
        try {
            Field field = ClientInput.class.getDeclaredField("moveVector");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Without the field only the key presses are cleared.
            BleachcraftMod.LOGGER.warn(
                    "Licht Regen motion could not access ClientInput.moveVector",
                    exception);
            return null;
        }
    }
}
