/*
 * Client-side input lock. While locked, key presses are replaced by an all-false input and the
 * move vector is zeroed, mouse buttons are cancelled, and use and attack interactions are
 * cancelled without a swing. The lock is a game-tick deadline set by setLocked and checked lazily
 * by isLocked on each event. Logging out clears it. register() receives the mod bus but attaches
 * every listener to the game bus.
 */
package net.mcreator.bleachcraft.client;

import net.mcreator.bleachcraft.client.heilig.LichtRegenMotionClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SakanadePossessionClient {
    private static final Input NO_KEYS = new Input(false, false, false, false, false, false, false);
    /**
     * 0 means unlocked; any other value is the game tick at which the lock ends.
     */
    private static long lockedUntilTick;

    private SakanadePossessionClient() {}

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(SakanadePossessionClient::onMovementInput);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionClient::onMouseButton);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionClient::onInteractionKeyMapping);
        NeoForge.EVENT_BUS.addListener(SakanadePossessionClient::onClientLogout);
    }

    public static void setLocked(boolean locked, int durationTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        // Example: now 500 with duration 40 locks ticks 500 to 539, and isLocked clears it at 540.
        // A duration below 1 still locks for one tick, and with no level the deadline is just the
        // duration.
        lockedUntilTick = locked ? now + Math.max(1, durationTicks) : 0L;
    }

    public static boolean isLocked() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the deadline cannot be compared, so any non-zero deadline counts as
        // locked.
        if (minecraft == null || minecraft.level == null) return lockedUntilTick > 0L;
        if (lockedUntilTick > 0L && minecraft.level.getGameTime() >= lockedUntilTick) lockedUntilTick = 0L;
        return lockedUntilTick > 0L;
    }

    private static void onMovementInput(MovementInputUpdateEvent event) {
        if (!isLocked()) return;
        ClientInput input = event.getInput();
        // Key presses are swapped for an all-false input and the movement vector is cleared so the player gets no movement from keys.
        if (input != null) {
            input.keyPresses = NO_KEYS;
            LichtRegenMotionClient.zeroMoveVector(input);
        }
    }

    private static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // Mouse presses are blocked only in game; with a screen open they pass through to the
        // screen.
        if (isLocked() && isInGame()) event.setCanceled(true);
    }

    private static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!isLocked() || !isInGame()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lockedUntilTick = 0L;
    }

    private static boolean isInGame() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.player != null && minecraft.level != null && minecraft.gui.screen() == null;
    }
}
