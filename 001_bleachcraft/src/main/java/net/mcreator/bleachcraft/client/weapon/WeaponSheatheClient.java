/*
 * Holds sheathe and draw timelines that the server sends, keyed by player UUID, and turns them
 * into playback frames. accept stores a payload unless a newer sequence is already held, and frame
 * maps a game time to a phase from 0 to 1 along that timeline, returning null once it is inactive
 * or past its end. localActionLocked calls frame for the local player, and two highest-priority
 * listeners use it to cancel interaction keys and to clear jump and sneak input while a timeline
 * runs. loopPhase keeps a separate per-player cyclic clock, and timelines are dropped on logout,
 * when an entity leaves a client level, or when the local player dies.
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

/**
 * Client receiver for sheathing animation state sent by the server.
 * This class only plays the received timeline and locks local actions while it runs.
 */
public final class WeaponSheatheClient {

    /**
     * Filled by accept; entries are removed on logout, when the entity leaves the level, or when
     * the local player dies.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * accept never touches these clocks, so a cycle keeps its phase when a new timeline arrives.
     */
    private static final Map<UUID, LoopClock> LOOPS = new ConcurrentHashMap<>();

    private WeaponSheatheClient() {}

    /**
     * The bus argument is unused; every listener goes on the game event bus. Highest priority lets
     * the lock cancel or rewrite input before other listeners see it.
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
        // Locked only while the player is alive and frame finds an active timeline that has not
        // run past its end.
        return player != null && player.isAlive() && frame(player.getUUID()) != null;
    }

    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (localActionLocked() && Minecraft.getInstance().gui.screen() == null) {
            // Turning off the hand swing as well keeps the arm from animating for a press that was
            // cancelled.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void onMovement(MovementInputUpdateEvent event) {
        if (!localActionLocked()) return;
        Input keys = event.getInput().keyPresses;
        // The Input arguments run forward, backward, left, right, jump, shift, sprint, so walking
        // directions and sprint are kept while jump and sneak are forced off.
        event.getInput().keyPresses = new Input(
                keys.forward(), keys.backward(), keys.left(), keys.right(),
                false, false, keys.sprint());
    }

    private static void onTick(ClientTickEvent.Post ignored) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && !player.isAlive()) STATES.remove(player.getUUID());
    }

    public static void accept(WeaponSheatheStatePayload payload) {
        if (payload == null || payload.playerId() == null) return;
        STATES.compute(payload.playerId(), (id, prior) -> {
            // A payload with a lower sequence than the stored one is ignored, and an equal
            // sequence replaces it. With 7 stored, 6 is dropped and 7 or 8 is taken.
            if (prior != null && payload.sequence() < prior.sequence()) return prior;
            return new State(payload.family(), payload.locomotion(), payload.drawing(),
                    payload.startGameTime(), Math.max(1, payload.durationTicks()),
                    payload.sequence(), payload.active());
        });
    }

    public static Frame frame(UUID playerId, double gameTime) {
        State state = playerId == null ? null : STATES.get(playerId);
        if (state == null || !state.active() || !Double.isFinite(gameTime)) return null;
        double playback = WeaponSheatheTiming.playbackTicks(
                state.family(), state.locomotion(), state.drawing());
        // Falls back to the received duration when the timing table gives no positive playback
        // length.
        if (playback <= 0.0) playback = state.durationTicks();
        // Example: start 100, playback 20 and game time 110 give phase 0.5; times before the start
        // clamp to 0.
        double phase = Math.clamp((gameTime - state.startGameTime()) / playback, 0.0, 1.0);
        // The frame lasts one tick past the duration: with start 100 and duration 20 it returns
        // through 121. When playback is shorter than the duration, phase stays at 1 until then.
        if (gameTime > state.startGameTime() + state.durationTicks() + 1.0) return null;
        return new Frame(state.family(), state.locomotion(), state.drawing(), phase,
                state.durationTicks(), state.sequence());
    }

    public static Frame frame(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? null : frame(playerId, minecraft.level.getGameTime());
    }

    public static void clear() { STATES.clear(); LOOPS.clear(); }

    /** Persistent cyclic clock for a received locomotion style. Start/stop endpoints use frame(). */
    public static double loopPhase(UUID playerId, String locomotion, double gameTime) {
        if (playerId == null || !Double.isFinite(gameTime)) return 0.0;
        // A new clock starts at the current time, so its first phase is 0.
        LoopClock clock = LOOPS.computeIfAbsent(playerId, ignored -> new LoopClock(gameTime));
        synchronized (clock) {
            // Time running backwards adds nothing, and lastTime only ever moves forward.
            double elapsed = Math.max(0.0, gameTime - clock.lastTime);
            // Cycle length in ticks per locomotion style.
            double cycleTicks = switch (locomotion) {
                case "run" -> 6.288;
                case "walk" -> 10.915999999999999;
                default -> 40.0;
            };
            // Example: with the default 40-tick cycle, 10 elapsed ticks add 0.25; the modulo wraps
            // the phase back into [0, 1).
            clock.phase = (clock.phase + elapsed / cycleTicks) % 1.0;
            clock.lastTime = Math.max(clock.lastTime, gameTime);
            return clock.phase;
        }
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) { clear(); }
    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only client-side levels are handled, so leaving a server level leaves these maps
        // unchanged.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof Player player) {
            STATES.remove(player.getUUID());
            LOOPS.remove(player.getUUID());
        }
    }

    /**
     * After accept, durationTicks is always at least 1.
     */
    private record State(String family, String locomotion, boolean drawing,
                         long startGameTime, int durationTicks, long sequence, boolean active) {}

    private static final class LoopClock {
        double lastTime;
        double phase;

        LoopClock(double lastTime) {
            this.lastTime = lastTime;
        }
    }

    public record Frame(String family, String initialLocomotion, boolean drawing,
                        double phase, int durationTicks, long sequence) {}
}
