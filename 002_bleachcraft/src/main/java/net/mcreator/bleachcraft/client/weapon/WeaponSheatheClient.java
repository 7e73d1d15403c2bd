/*
 * Keeps, per player UUID, the latest weapon sheathe or draw state sent by the server and turns it
 * into an animation phase for any game time. accept stores a payload only if its sequence is not
 * older than the stored one. frame derives the phase from the elapsed ticks and returns null once
 * the state is inactive or finished. While the local player has a frame, its interaction keys are
 * cancelled and two movement flags are cleared. A separate looping clock per player is kept
 * alongside, and both maps are emptied on logout, when a player leaves a client level, or through
 * forget and clear.
 */
package net.mcreator.bleachcraft.client.weapon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.network.WeaponSheatheStatePayload;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTiming;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class WeaponSheatheClient {
    /**
     * One state per player, replaced only by a payload whose sequence is equal or newer.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, LoopClock> LOOPS = new ConcurrentHashMap<>();

    private WeaponSheatheClient() {}

    /**
     * The passed bus is not used; every listener goes on the NeoForge game bus, with interaction
     * and movement at HIGHEST priority so they act before other listeners.
     */
    public static void register(IEventBus ignored) {
        NeoForge.EVENT_BUS.addListener(WeaponSheatheClient::onLogout);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheClient::onEntityLeaveLevel);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, WeaponSheatheClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, WeaponSheatheClient::onMovement);
        NeoForge.EVENT_BUS.addListener(WeaponSheatheClient::onTick);
    }

    public static boolean localActionLocked() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isAlive() && frame(player.getUUID()) != null;
    }

    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Clicks are left alone while a screen is open, so GUIs keep working during the animation.
        if (!localActionLocked() || Minecraft.getInstance().gui.screen() != null) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    private static void onMovement(MovementInputUpdateEvent event) {
        if (!localActionLocked()) return;
        Input keys = event.getInput().keyPresses;
        // Rebuilds the record with its fifth and sixth flags, jump and shift in Minecraft's Input,
        // forced off, while directions and sprint pass through.
        event.getInput().keyPresses = new Input(
                keys.forward(), keys.backward(), keys.left(), keys.right(), false, false, keys.sprint());
    }

    private static void onTick(ClientTickEvent.Post ignored) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the dead local player's state is dropped here; its loop clock stays.
        if (player != null && !player.isAlive()) STATES.remove(player.getUUID());
    }

    public static void accept(WeaponSheatheStatePayload payload) {
        if (payload == null || payload.playerId() == null) return;
        STATES.compute(payload.playerId(), (id, prior) -> {
            // An older sequence keeps the prior state, but an equal one replaces it.
            if (prior != null && payload.sequence() < prior.sequence()) return prior;
            return new State(
                    payload.family(),
                    payload.locomotion(),
                    payload.drawing(),
                    payload.startGameTime(),
                    Math.max(1, payload.durationTicks()),
                    payload.sequence(),
                    payload.active());
        });
    }

    public static Frame frame(UUID playerId, double gameTime) {
        State state = playerId == null ? null : STATES.get(playerId);
        if (state == null || !state.active() || !Double.isFinite(gameTime)) return null;
        double playbackTicks = WeaponSheatheTiming.playbackTicks(
                state.family(), state.locomotion(), state.drawing());
        if (playbackTicks <= 0.0d) playbackTicks = state.durationTicks();
        // With start 100, playback 20 and game time 110, the phase is 0.5; from 120 on it holds at
        // 1.
        double phase = Math.clamp((gameTime - state.startGameTime()) / playbackTicks, 0.0d, 1.0d);
        // With duration 20 the frame ends after tick 121. If playback is longer than duration, the
        // phase never reaches 1.
        if (gameTime > state.startGameTime() + state.durationTicks() + 1d) return null;
        return new Frame(
                state.family(), state.locomotion(), state.drawing(), phase, state.durationTicks(), state.sequence());
    }

    public static Frame frame(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : frame(playerId, minecraft.level.getGameTime());
    }

    public static void forget(UUID playerId) {
        if (playerId == null) return;
        STATES.remove(playerId);
        LOOPS.remove(playerId);
    }

    public static void clear() {
        STATES.clear();
        LOOPS.clear();
    }

    /**
     * The first call makes a clock at the given time and returns 0. Each later call adds the
     * elapsed time divided by the cycle, wrapping at 1. Walking 5.458 ticks adds 0.5, and an
     * earlier time adds nothing.
     */
    public static double loopPhase(UUID playerId, String locomotion, double gameTime) {
        if (playerId == null || !Double.isFinite(gameTime)) return 0d;
        LoopClock clock = LOOPS.computeIfAbsent(playerId, ignored -> new LoopClock(gameTime));
        // Both fields are read and written together, so updates to one clock are serialised.
        synchronized (clock) {
            double elapsed = Math.max(0d, gameTime - clock.lastTime);
            double cycleTicks = switch (locomotion) {
                case "walk" -> 10.915999999999999d;
                case "run" -> 6.288d;
                default -> 40.0d;
            };
            clock.phase = (clock.phase + elapsed / cycleTicks) % 1d;
            clock.lastTime = Math.max(clock.lastTime, gameTime);
            return clock.phase;
        }
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        clear();
    }

    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Server-side leave events are ignored; only the client maps are cleared.
        if (!event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof Player player) {
            STATES.remove(player.getUUID());
            LOOPS.remove(player.getUUID());
        }
    }

    public record Frame(
            String family,
            String initialLocomotion,
            boolean drawing,
            double phase,
            int durationTicks,
            long sequence) {}

    private record State(
            String family,
            String locomotion,
            boolean drawing,
            long startGameTime,
            int durationTicks,
            long sequence,
            boolean active) {}

    private static final class LoopClock {
        double lastTime;
        double phase;

        LoopClock(double lastTime) {
            this.lastTime = lastTime;
        }
    }
}
