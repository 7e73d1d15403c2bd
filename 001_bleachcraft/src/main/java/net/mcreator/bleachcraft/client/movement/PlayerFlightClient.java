/*
 * Holds per-player flight snapshots received from the server and turns them into a flight input
 * that drives client-side flight geometry every player tick. accept stores a snapshot keyed by
 * UUID. flightInput reads live abilities and keys for the local player, and the stored snapshot
 * for other players. onPlayerTick passes the result to PlayerFlightGeometry, but switches it off
 * while an authored weapon action owns the pose. Entries are cleared on login and logout, removed
 * on clone, and pruned when a player entity leaves a client level.
 */
package net.mcreator.bleachcraft.client.movement;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.mcreator.bleachcraft.network.PlayerFlightStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class PlayerFlightClient {

    /**
     * Keyed by UUID, but each entry carries the entity id it was sent for, so a leftover entry for
     * an earlier entity of the same player is ignored.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private PlayerFlightClient() {
    }

    public static void accept(PlayerFlightStatePayload payload) {
        // Payloads without a player id or with a negative entity id are dropped.
        if (payload == null || payload.playerId() == null || payload.entityId() < 0) {
            return;
        }

        // Each payload replaces the whole previous snapshot for that player.
        STATES.put(payload.playerId(), new State(payload.entityId(), payload.creativeFlightActive(), payload.customFlightActive(), payload.forwardInput(), payload.leftInput()));
    }

    public static boolean isFlying(AbstractClientPlayer player) {
        return flightInput(player).active();
    }

    public static FlightInput flightInput(AbstractClientPlayer player) {
        if (!isPresentationEligible(player)) {
            return FlightInput.NONE;
        }

        State state = STATES.get(player.getUUID());
        boolean matchingState = state != null && state.entityId == player.getId();
        // The local player uses live data: creative flight comes from its own abilities, and only
        // custom flight depends on the server snapshot.
        if (player == Minecraft.getInstance().player && player instanceof LocalPlayer localPlayer) {
            boolean active = player.getAbilities().flying || matchingState && state.customFlightActive;
            if (!active) {
                return FlightInput.NONE;
            }

            var input = localPlayer.input;
            Input keys = input == null ? Input.EMPTY : input.keyPresses;
            // Example: forward and back both held gives forward 0, and left alone gives left 1;
            // with no input object every axis is 0.
            return new FlightInput(true, axis(keys.forward(), keys.backward()), axis(keys.left(), keys.right()));
        }

        // Other players count as flying if either flag is set, and their axes come straight from
        // the last payload.
        return matchingState && (state.creativeFlightActive || state.customFlightActive)
                ? new FlightInput(true, state.forwardInput, state.leftInput)
                : FlightInput.NONE;
    }

    private static int axis(boolean positive, boolean negative) {
        return positive == negative ? 0 : positive ? 1 : -1;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        FlightInput input = flightInput(player);
        boolean authoredAction = HumanoidWeaponAnimations.ownsAuthoredAction(HumanoidWeaponAnimations.capture(player));
        // Geometry is still updated with active false when not flying, so it can wind down rather
        // than stay posed.
        PlayerFlightGeometry.update(player, input.active() && !authoredAction, input.forward(), input.left());
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        STATES.clear();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    @SubscribeEvent
    public static void onClientClone(ClientPlayerNetworkEvent.Clone event) {
        // Both the old and the new player objects are cleared, so no geometry or snapshot carries
        // over to the replacement entity.
        PlayerFlightGeometry.clear(event.getOldPlayer());
        PlayerFlightGeometry.clear(event.getNewPlayer());
        STATES.remove(event.getOldPlayer().getUUID());
        STATES.remove(event.getNewPlayer().getUUID());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof Player player)) {
            return;
        }

        PlayerFlightGeometry.clear(player);
        // Removes the entry only when it belongs to this entity id, so a fresher entry for a
        // re-added entity under the same UUID survives.
        STATES.computeIfPresent(player.getUUID(), (ignored, state) -> state.entityId == player.getId() ? null : state);
    }

    /**
     * Dead players, spectators, riders and elytra gliders get no flight presentation, even if a
     * snapshot says they are flying.
     */
    private static boolean isPresentationEligible(AbstractClientPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isFallFlying();
    }

    /**
     * forward and left are −1, 0 or 1 for the local player; for others they are the payload bytes
     * as received.
     */
    public record FlightInput(boolean active, int forward, int left) {
        public static final FlightInput NONE = new FlightInput(false, 0, 0);
    }

    private record State(int entityId, boolean creativeFlightActive, boolean customFlightActive, byte forwardInput, byte leftInput) {
    }
}
