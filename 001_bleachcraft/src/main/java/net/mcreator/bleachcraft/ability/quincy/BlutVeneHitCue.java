/*
 * Turns each server-side hit on a player into a directed impact cue: onHit finds where the damage
 * came from, converts that world point into the player's body-local model pixels, scores its
 * strength against max health and passes it through a per-player Limiter. The limiter either
 * returns the cue for sending at once or holds the strongest one as pending. onServerTick polls
 * every limiter after each server tick to flush pending cues once the interval allows and to drop
 * idle ones, and onLogout discards a player's limiter. LIMITERS, keyed by player UUID, is the only
 * shared state.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.BlutVenePayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bridges server damage events to the Blut Vene directed impact cue.
 *
 * <p>The resolved world hit point is converted to player-local model space,
 * clamped onto the body on the server, and sent to the player and everyone
 * tracking them.
 *
 * <p>Cues are rate limited per player; within the interval only the strongest
 * pending hit is kept and sent once the interval has passed.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class BlutVeneHitCue {
    /**
     * Minimum gap between two sent cues for one player, in server ticks.
     */
    public static final int MIN_INTERVAL_TICKS = 3;

    /** Chest height in model pixels, used when no hit origin is known. */
    static final float DEFAULT_CHEST_Y = 18F;

    /**
     * Entries are created on a player's first hit and removed when idle or on logout.
     */
    private static final Map<UUID, Limiter> LIMITERS = new ConcurrentHashMap<>();

    private BlutVeneHitCue() {}

    static void onHit(ServerPlayer p, DamageSource source, float finalDamage) {
        if (p == null || p.level().isClientSide())
            return;
        float[] local = localHitPoint(p, source);
        float strength = BlutVenePayload.strengthFor(finalDamage, p.getMaxHealth());
        // The server tick count is the clock the limiter measures intervals in.
        long now = p.level().getServer().getTickCount();
        // A null return means the hit was folded into the pending cue, which onServerTick sends
        // later.
        Cue cue = LIMITERS.computeIfAbsent(p.getUUID(), u -> new Limiter()).offer(now, local[0], local[1], local[2], strength);
        if (cue != null)
            send(p, cue);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (LIMITERS.isEmpty())
            return;
        MinecraftServer srv = event.getServer();
        long now = srv.getTickCount();
        Iterator<Map.Entry<UUID, Limiter>> it = LIMITERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Limiter> e = it.next();
            Limiter l = e.getValue();
            // Polling clears the pending cue even when the player is offline or dead, so such cues
            // are dropped rather than retried.
            Cue cue = l.poll(now);
            if (cue != null) {
                ServerPlayer p = srv.getPlayerList().getPlayer(e.getKey());
                if (p != null && p.isAlive())
                    send(p, cue);
            }
            // Idle means nothing pending and the interval already elapsed; a fresh Limiter made on
            // the next hit sends at once, just as this one would have.
            if (l.idle(now))
                it.remove();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LIMITERS.remove(event.getEntity().getUUID());
    }

    private static void send(ServerPlayer p, Cue cue) {
        BleachNetwork.sendBlutVeneToTrackingAndSelf(p, cue.x, cue.y, cue.z, cue.strength);
    }

    /** Converts a world-space damage origin to body-local model space. */
    static float[] localHitPoint(ServerPlayer p, DamageSource source) {
        Vec3 world = worldHitPoint(p, source);
        if (world == null) {
            // No origin: feet for fall damage, chest otherwise.
            boolean fall = source != null && source.is(DamageTypeTags.IS_FALL);
            // With no origin, fall damage starts at the feet (0,0,0) and any other damage at the
            // chest front (0,18,2); the feet point lies inside the leg box, so clampToBody moves
            // it to the front face and returns (0,0,2).
            return clampToBody(0F, fall ? 0F : DEFAULT_CHEST_Y, fall ? 0F : 2F);
        }

        // A non-positive scale falls back to 1.
        float scale = p.getScale() > 0F ? p.getScale() : 1F;
        Vec3 feet = p.position();
        return projectToBody(world.x - feet.x, world.y - feet.y, world.z - feet.z, p.yBodyRot, scale);
    }

    static Vec3 worldHitPoint(ServerPlayer p, DamageSource source) {
        if (source == null)
            return null;
        Entity direct = source.getDirectEntity();
        if (direct != null && direct != p) {
            // For a living attacker the midpoint of eye position and box centre is used; eyes 1.62
            // and centre 0.9 above its feet give a point 1.26 up.
            if (direct instanceof LivingEntity le)
                return le.getEyePosition().add(le.getBoundingBox().getCenter()).scale(0.5);
            return direct.getBoundingBox().getCenter();
        }

        // Without a distinct direct entity, a recorded source position comes next, then the
        // attacker's centre; damage with none of these yields null.
        Vec3 position = source.getSourcePosition();
        if (position != null)
            return position;
        Entity attacker = source.getEntity();
        if (attacker != null && attacker != p)
            return attacker.getBoundingBox().getCenter();
        return null;
    }

    /** World offset from feet -> body-local model pixels. */
    public static float[] projectToBody(double dx, double dy, double dz, float bodyYawDeg, float scale) {
        double yaw = Math.toRadians(bodyYawDeg);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        // One block is 16 model pixels at scale 1; a larger player shrinks the offset so it maps
        // onto the same model.
        double px = 16.0 / (scale > 0F && Float.isFinite(scale) ? (double) scale : 1.0);
        // Rotates the offset into the body frame: at yaw 0 the body faces +z, so an attacker one
        // block ahead (dz = 1) gives front = 16 and one block toward +x gives left = 16.
        double left = (dx * cos + dz * sin) * px;
        double front = (-dx * sin + dz * cos) * px;
        double up = dy * px;
        if (!Double.isFinite(left) || !Double.isFinite(front) || !Double.isFinite(up))
            return clampToBody(0F, DEFAULT_CHEST_Y, 2F);
        return clampToBody((float) left, (float) up, (float) front);
    }

    /** Clamps a point onto the body surface; points inside are pushed to the nearest face. */
    public static float[] clampToBody(float x, float y, float z) {
        // Body bounds in pixels: legs 0 to 12 (half-width 4, half-depth 2), torso and arms 12 to
        // 24 (8 by 2), head 24 to 32 (4 by 4).
        float cy = Math.clamp(y, 0F, 32F);
        float hx;
        float hz;
        if (cy >= 24F) {
            hx = 4F;
            hz = 4F;
        } else if (cy >= 12F) {
            hx = 8F;
            hz = 2F;
        } else {
            hx = 4F;
            hz = 2F;
        }
        // Outside uses the unclamped y, so a point above 32 or below 0 counts as outside even when
        // x and z are in bounds, and its clamped result already lies on the top or bottom.
        boolean outside = y > 32F || y < 0F || Math.abs(x) > hx || Math.abs(z) > hz;

        float cx = Math.clamp(x, -hx, hx);
        float cz = Math.clamp(z, -hz, hz);
        // An inside point is pushed to its nearest face, ties going to front or back, then the
        // sides, then the top, which only the head has; e.g. (1, 20, 0.5) is 7 from a side and 1.5
        // from the front, so it becomes (1, 20, 2).
        if (!outside) {
            float toX = hx - Math.abs(cx);
            float toZ = hz - Math.abs(cz);
            float toTop = cy >= 24F ? 32F - cy : Float.MAX_VALUE;
            if (toZ <= toX && toZ <= toTop)
                cz = cz < 0F ? -hz : hz;
            else if (toX <= toTop)
                cx = cx < 0F ? -hx : hx;
            else
                cy = 32F;
        }
        return new float[] {cx, cy, cz};
    }

    /** Coalesces packet frequency, keeping the strongest pending hit. */
    static final class Limiter {
        /**
         * Starting far in the past lets the first offer send at once, and halving Long.MIN_VALUE
         * keeps now - lastSent from overflowing.
         */
        private long lastSent = Long.MIN_VALUE / 2L;
        private Cue pending;

        Cue offer(long now, float x, float y, float z, float strength) {
            // An immediate send needs both the elapsed interval and no pending cue, so a new hit
            // never jumps ahead of one already waiting.
            if (now - lastSent >= MIN_INTERVAL_TICKS && pending == null) {
                lastSent = now;
                return new Cue(x, y, z, strength);
            }
            // Equal strength replaces, so the newest of equally strong hits wins; e.g. sent at
            // tick 100, hits at 101 (0.3) and 102 (0.2) leave 0.3 pending, which poll sends at
            // 103.
            if (pending == null || strength >= pending.strength)
                pending = new Cue(x, y, z, strength);
            return null;
        }

        Cue poll(long now) {
            if (pending == null || now - lastSent < MIN_INTERVAL_TICKS)
                return null;
            Cue cue = pending;
            pending = null;
            // Sending from poll restarts the interval just as a direct send does.
            lastSent = now;
            return cue;
        }

        boolean idle(long now) {
            return pending == null && now - lastSent >= MIN_INTERVAL_TICKS;
        }
    }

    /**
     * Hit point in body-local model pixels plus the strength from BlutVenePayload.strengthFor.
     */
    record Cue(float x, float y, float z, float strength) {}
}
