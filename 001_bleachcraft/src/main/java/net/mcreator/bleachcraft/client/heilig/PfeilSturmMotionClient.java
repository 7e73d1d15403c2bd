package net.mcreator.bleachcraft.client.heilig;

import net.mcreator.bleachcraft.ability.quincy.PfeilSturmMath;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.network.PfeilSturmPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Input;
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
 * Client-side lock for Pfeil Sturm: while the cast sequence runs, the local
 * player's movement is frozen and interaction input is swallowed.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class PfeilSturmMotionClient {
    /** Force-release after the longest cast sequence plus some slack. */
    static final int LOCK_FAILSAFE_TICKS = PfeilSturmMath.maxSequenceTicks() + 20;

    private static final int DENY_MESSAGE_INTERVAL_TICKS = 20;

    private static boolean locked;
    /**
     * While true the player hovers at zero vertical speed instead of only falling.
     */
    private static boolean airHold;     // set while the server holds the air pose
    private static int entityId = -1;
    private static int lockTicks;
    /**
     * Counts ticks since the last STEP; more than 8 ends the hover.
     */
    private static int airTicks;        // bounds airHold independently of lockTicks
    private static long lastDenyMessageTick = Long.MIN_VALUE;

    private PfeilSturmMotionClient() {
    }

    /** Applies the lock state carried by a Pfeil Sturm payload for the local player. */
    public static void accept(PfeilSturmPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (payload == null || player == null || payload.casterId() != player.getId()) {
            return;
        }
        switch (payload.phase()) {
            case CHARGE -> {
                locked = true;
                // A fresh charge always starts on the ground hold; the air pose only comes from
                // STEP cues.
                airHold = false;
                entityId = player.getId();
                lockTicks = 0;
                if (player.isUsingItem()
                        && QuincyBasicCombatService.isQuincyRangedStack(player.getUseItem())) {
                    player.stopUsingItem();
                }
            }
            case STEP -> {
                if (!locked) {
                    // Lock even if the charge cue was missed.
                    locked = true;
                    entityId = player.getId();
                    lockTicks = 0;
                }
                // Every STEP renews or ends the air hold and restarts its 8-tick window.
                airHold = payload.flag();
                airTicks = 0;
                if (airHold) {
                    // Zeroing velocity at once stops upward or sideways drift before the next
                    // input update holds the hover.
                    player.setDeltaMovement(Vec3.ZERO);
                }
            }
            case END, CANCEL, CLEAR -> reset();
        }
    }

    public static boolean isLocked() {
        return locked;
    }

    /** Shows the abilities-locked overlay, at most once per
     *  {@link #DENY_MESSAGE_INTERVAL_TICKS}. */
    public static void notifyLocked() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gui == null) {
            return;
        }
        long now = minecraft.level.getGameTime();
        if (lastDenyMessageTick == Long.MIN_VALUE
                || now - lastDenyMessageTick >= DENY_MESSAGE_INTERVAL_TICKS
                || now < lastDenyMessageTick) {
            lastDenyMessageTick = now;
            minecraft.gui.hud.setOverlayMessage(Component
                    .literal("Abilities are locked during Pfeil Sturm."), false);
        }
    }

    private static void reset() {
        locked = false;
        airHold = false;
        entityId = -1;
        lockTicks = 0;
        airTicks = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!locked) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || player.getId() != entityId
                || !player.isAlive() || player.isSpectator()) {
            reset();
            return;
        }
        // Without counting during pause, the failsafe could expire while the game is paused
        // mid-cast.
        if (minecraft.isPaused()) {
            return;     // keep the lock without counting while paused
        }
        // Releases the lock 20 ticks after the longest sequence even if END or CANCEL is lost.
        if (++lockTicks > LOCK_FAILSAFE_TICKS) {
            reset();
            return;
        }
        if (airHold && ++airTicks > 8) {
            // No STEP refreshed the air hold in time: let the player fall.
            airHold = false;
        }
    }

    /**
     * While locked, clears the player's movement input and stops horizontal
     * motion; during an air hold the player hovers, otherwise only falling is
     * allowed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!locked || !(event.getEntity() instanceof LocalPlayer player)
                || player.getId() != entityId) {
            return;
        }
        ClientInput input = event.getInput();
        if (input != null) {
            input.keyPresses = Input.EMPTY;
            LichtSchildRushClient.zeroMoveVector(input);
        }
        Vec3 motion = player.getDeltaMovement();
        // Horizontal motion is always zero; outside an air hold upward speed is cancelled but
        // falling continues.
        player.setDeltaMovement(0.0, airHold ? 0.0 : Math.min(motion.y, 0.0), 0.0);
        // Reset each update so a fall during or after the lock deals no damage gathered while
        // locked.
        player.resetFallDistance();
    }

    /**
     * While locked and no screen is open, cancels every interaction key mapping;
     * use-item presses also show the locked notice.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        // Open screens keep their own input.
        if (!locked || Minecraft.getInstance().gui.screen() != null) {
            return;
        }
        event.setSwingHand(false);
        event.setCanceled(true);
        if (event.isUseItem()) {
            notifyLocked();
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        lastDenyMessageTick = Long.MIN_VALUE;
    }
}
