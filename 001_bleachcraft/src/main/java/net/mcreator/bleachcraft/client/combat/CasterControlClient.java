package net.mcreator.bleachcraft.client.combat;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.network.CasterControlPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Client side of caster control: receives the {@link CasterControlPayload} and drives the two
 * suppression layers — blanking the local player's movement input, and
 * {@link AbilityFacingHold facing holds}.
 *
 * <p>Subscribed to {@code MovementInputUpdateEvent}, not keyboard events, so the suppression holds
 * for any source of movement input.</p>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class CasterControlClient {

    /** Game tick up to which movement input is blanked; renewed by each payload. 0 = not locked. */
    private static long inputUntil = 0L;

    /**
     * Yaw of each facing hold this client installed, by entity id. A hold still carrying that yaw is
     * ours to release; one that does not is someone else's.
     */
    private static final Map<Integer, Float> HELD = new HashMap<>();

    private CasterControlClient() {
    }

    /** Apply one payload. */
    public static void accept(CasterControlPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Payloads that arrive with no level loaded are dropped, because expiry ticks need the
        // level's game time.
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        int id = payload.entityId();

        if (mc.player != null && id == mc.player.getId()) {
            // Only a payload aimed at the local player touches input blanking; zero or negative
            // ticks end the lock at once.
            inputUntil = payload.inputTicks() > 0 ? now + payload.inputTicks() : 0L;
        }

        if (payload.lookTicks() > 0) {
            // Leave a fixed hold installed by something else untouched.
            Float ours = HELD.get(id);
            // A fixed hold with no recorded yaw of ours belongs to another source and is not
            // overwritten.
            if (ours == null && AbilityFacingHold.fixedHeld(id, now)) return;

            // Hold the facing locally and remember it as ours.
            AbilityFacingHold.hold(id, payload.yaw(), payload.pitch(), now + payload.lookTicks());
            // The yaw recorded here is what the release branch below compares against.
            HELD.put(id, payload.yaw());
        } else {
            Float ours = HELD.remove(id);
            AbilityFacingHold.Facing active = AbilityFacingHold.active(id, now);
            // Release only a hold still carrying our own yaw. A foreign hold renews or lapses on its own.
            if (ours != null && active != null && Math.abs(active.yaw() - ours) < 0.001f) {
                AbilityFacingHold.release(id);
            }
        }
    }

    /** {@code true} while the local player's movement input is being blanked. */
    public static boolean inputLocked() {
        return active(inputUntil);
    }

    private static boolean active(long until) {
        // Zero means unlocked. It is checked before touching Minecraft, so the check is cheap when
        // idle.
        if (until == 0L) return false;
        Minecraft mc = Minecraft.getInstance();
        // A dead or absent player is never locked, even if the deadline has not passed.
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) return false;
        return mc.level.getGameTime() < until;
    }

    // ── Movement blanking (HIGHEST priority) ────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!inputLocked()) return;
        // Running at HIGHEST priority means later listeners see the blanked input.
        event.getInput().keyPresses = Input.EMPTY;
        LichtSchildRushClient.zeroMoveVector(event.getInput());
    }

    // ── Cleanup ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        inputUntil = 0L;
        // State is static, so without this a lock or hold would carry into the next server
        // session.
        HELD.clear();
    }
}
