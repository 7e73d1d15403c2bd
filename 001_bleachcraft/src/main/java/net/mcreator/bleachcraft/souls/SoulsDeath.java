package net.mcreator.bleachcraft.souls;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The death penalty: lose every carried soul and leave a remnant holding
 * them at the death site.
 * <p>
 * The drop point for void, lava and fluid deaths comes from a rolling
 * buffer of recent safe-ground samples ({@link #sample});
 * {@link #onLivingDeath} resolves the spot and spawns the
 * {@link SoulsPickupEntity}. If the remnant can't be placed, the failure
 * is logged and no remnant marker is kept.
 */
public final class SoulsDeath {

    /**
     * Up to 24 samples are kept per player; the oldest are dropped first.
     */
    private static final int BUFFER_SIZE = 24;
    /**
     * Passed to pickSafeSample as the allowed distance in game ticks from the death time.
     */
    private static final long BUFFER_WINDOW = 100L;

    private record Sample(ResourceKey<Level> dimension, Vec3 at, long time) {
    }

    private SoulsDeath() {
    }

    /**
     * Per-player-tick hook: records a safe drop position. Skipped while
     * airborne, in water or lava, burning or flying.
     */
    public static void sample(ServerPlayer player) {
        if (player == null || player.isSpectator() || !player.isAlive()
                || !player.onGround() || player.isInWater() || player.isInLava()
                || player.isOnFire() || player.getAbilities().flying) {
            return;
        }
        Deque<Sample> buffer = SAFE_GROUND.computeIfAbsent(player.getUUID(), uuid -> new ArrayDeque<>());
        // The deque is not thread-safe; both this and safeGround lock on it.
        synchronized (buffer) {
            buffer.addLast(new Sample(player.level().dimension(), player.position(), player.level().getGameTime()));
            while (buffer.size() > BUFFER_SIZE) {
                buffer.removeFirst();
            }
        }
    }

    /** Drops the player's sample buffer and HUD state when they leave the server. */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SAFE_GROUND.remove(player.getUUID());
            Souls.forget(player);
        }
    }

    /**
     * LivingDeathEvent entry: empties the wallet and leaves the remnant.
     * On the tutorial island nothing is lost and the death notice reports
     * no souls dropped.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        // Cancelled deaths keep the wallet untouched.
        if (event == null || event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BleachcraftModVariables.PlayerVariables vars = net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
        // Without variables or on the tutorial island the wallet is left alone, and the client
        // still gets a zero death notice.
        if (vars == null || TutorialIslandService.isOnIsland(player)) {
            // Nothing dropped, nothing to collect.
            SoulsDeathPayload.send(player, 0L);
            return;
        }
        long carried = Math.max(0L, vars.CarriedSouls);
        // Any old marker is cleared first, so after any death at most the newest remnant is
        // tracked.
        vars.SoulRemnantId = "";
        vars.CarriedSouls = 0L;
        // An empty wallet spawns no remnant and reports 0 dropped.
        if (carried > 0L) {
            String remnantId = UUID.randomUUID().toString();
            vars.SoulRemnantId = remnantId;
            // Void / lava / fluid deaths resolve through the recent safe-ground
            // buffer; everything else drops at the death spot itself.
            boolean needsSafe = event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)
                    || player.isInLava() || player.isInWater()
                    || player.getY() < level.getMinY();
            Vec3 safe = needsSafe ? safeGround(player, level.getGameTime()) : null;
            // With no usable sample, the drop is the death spot clamped into the world; one block
            // is then added on top.
            Vec3 dropAt = (safe != null ? safe : clampToWorld(level, player.position())).add(0.0, 1.0, 0.0);
            SoulsPickupEntity dropped = SoulsPickupEntity.spawn(level, dropAt, player, carried,
                    SoulsPickupEntity.Kind.REMNANT, remnantId);
            if (dropped == null) {
                // No remnant exists, so no marker is kept.
                vars.SoulRemnantId = "";
                BleachcraftMod.LOGGER.warn("Souls: could not leave {}'s remnant of {} souls at {}",
                        player.getName().getString(), carried, dropAt);
            }
        }
        vars.syncPlayerVariables(player);
        Souls.send(player, 0L);
        // Dropped souls are reported only when a remnant marker survived, so a failed spawn
        // reports 0.
        SoulsDeathPayload.send(player, vars.SoulRemnantId.isEmpty() ? 0L : carried);
    }

    private static Vec3 clampToWorld(ServerLevel level, Vec3 at) {
        // Void deaths carry the player below the world; the entity needs
        // an in-world spawn
        return new Vec3(at.x, Math.max(level.getMinY() + 1.0, at.y), at.z);
    }

    /** A safe sample in the player's dimension near the given time, if any. */
    @Nullable
    private static Vec3 safeGround(ServerPlayer player, long deathTime) {
        Deque<Sample> buffer = SAFE_GROUND.get(player.getUUID());
        if (buffer == null) {
            return null;
        }
        ResourceKey<Level> dimension = player.level().dimension();
        synchronized (buffer) {
            // Only samples from the death dimension are eligible, so a sample from another
            // dimension is never used.
            Sample[] candidates = buffer.stream()
                    .filter(sample -> sample.dimension().equals(dimension))
                    .toArray(Sample[]::new);
            long[] times = new long[candidates.length];
            for (int i = 0; i < candidates.length; i++) {
                times[i] = candidates[i].time();
            }
            int index = SoulsRules.pickSafeSample(times, deathTime, BUFFER_WINDOW);
            // Returns null when pickSafeSample finds no sample within the window.
            return index < 0 ? null : candidates[index].at();
        }
    }

    /** Recent safe drop positions per player. */
    private static final Map<UUID, Deque<Sample>> SAFE_GROUND = new ConcurrentHashMap<>();
}
