/*
 * Keeps the client's view of Senkei casts, keyed by cast id, and updates it from the server's
 * payloads. A start payload builds a formation and spawns one sword particle per sword for nearby
 * players. Later payloads pick a target, trigger Ikka, launch or end that same formation. The
 * sword sprite set comes from a particle provider registration. Casts are cleared on logout, and
 * casts that ended more than 200 ticks ago are pruned.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.network.SenbonzakuraSenkeiPayload;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of Senbonzakura Kageyoshi's Senkei: tracks casts from the server's payloads
 * and spawns their sword particles.
 */
public final class SenbonzakuraSenkeiClient {
    /**
     * Cast state shared with the sword particles, which are given the same Cast objects that later
     * payloads change.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /**
     * Stays null until the provider event has run, and no swords are spawned before then.
     */
    private static SpriteSet sprites;
    private static boolean registered;

    private SenbonzakuraSenkeiClient() {
    }

    public static void register(IEventBus modBus) {
        // Guard so repeated calls don't register the listeners twice.
        if (registered)
            return;
        registered = true;
        modBus.addListener(SenbonzakuraSenkeiClient::providers);
        // Clears casts on logout so ids and start ticks from one session don't carry into the
        // next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> CASTS.clear());
    }

    /**
     * Captures the sword sprite set.
     */
    private static void providers(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(BleachParticleTypes.SENKEI_SWORD, spriteSet -> {
            // The provider factory hands back a provider that always yields null.
            sprites = spriteSet;
            // The swords are spawned directly in accept; this provider only captures the sprite set.
            return (type, level, x, y, z, mx, my, mz, random) -> null;
        });
    }

    public static void accept(SenbonzakuraSenkeiPayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        var data = payload.data();
        switch (payload.kind()) {
            // The start payload needs four values: origin x, y and z, then the value handed to
            // senkei. Resending a cast id replaces its earlier entry.
            case 0 -> {
                if (data.length < 4)
                    return;
                var formation = SenbonzakuraSenkeiMotion.senkei(payload.castId(), data[3]);
                var cast = new Cast(new Vec3(data[0], data[1], data[2]), payload.tick(), formation);
                CASTS.put(payload.castId(), cast);
                // Compares squared distances, so 16384 is a 128-block radius. The cast is still
                // tracked even when no swords are spawned.
                if (sprites != null && mc.player != null
                        && mc.player.position().distanceToSqr(cast.origin) < 128 * 128)
                    for (var i = 0; i < formation.count(); i++)
                        mc.particleEngine.add(new SenkeiSwordParticle(mc.level, sprites, cast, i));
            }
            // Needs at least three data values before forwarding the entity id, tick and data to
            // call.
            case 2 -> {
                var cast = CASTS.get(payload.castId());
                if (cast != null && data.length >= 3)
                    SenbonzakuraSenkeiMotion.call(cast.formation, payload.entityId(), (int) payload.tick(), data);
            }
            // Records the target entity, which markAt then reads, and starts Ikka at the payload's
            // tick.
            case 3 -> {
                var cast = CASTS.get(payload.castId());
                if (cast == null)
                    return;
                cast.target = payload.entityId();
                SenbonzakuraSenkeiMotion.ikka(cast.formation, (int) payload.tick());
            }
            case 4 -> {
                var cast = CASTS.get(payload.castId());
                if (cast != null && data.length >= 3)
                    SenbonzakuraSenkeiMotion.launch(cast.formation, data);
            }
            case 6 -> {
                var cast = CASTS.get(payload.castId());
                if (cast == null || data.length < 3)
                    return;
                // One signal, two actions: mark the target as condensed, then Ikka and launch.
                cast.target = payload.entityId();
                cast.condensed = true;
                SenbonzakuraSenkeiMotion.ikka(cast.formation, (int) payload.tick());
                SenbonzakuraSenkeiMotion.launch(cast.formation, data);
            }
            // Any other kind ends the cast. Math.max turns a negative elapsed tick into 0.
            // Removing the entry means later payloads for this id are ignored.
            default -> {
                var cast = CASTS.remove(payload.castId());
                if (cast != null)
                    // End the formation at the current tick.
                    cast.formation.duration = Math.max(0, cast.tick(mc.level.getGameTime()));
            }
        }
        // Drop casts that ended long ago.
        CASTS.values().removeIf(c -> c.tick(mc.level.getGameTime()) > c.formation.duration + 200);
    }

    /**
     * One cast: its origin, start tick and formation, plus the entity it is aimed at.
     */
    static final class Cast {
        final Vec3 origin;
        final long startTick;
        final SenbonzakuraSenkeiMotion.Formation formation;
        int target = -1;
        boolean condensed;

        Cast(Vec3 origin, long startTick, SenbonzakuraSenkeiMotion.Formation formation) {
            this.origin = origin;
            this.startTick = startTick;
            this.formation = formation;
        }

        /**
         * Cast to int; for example, game time 1050 with start 1000 gives 50. A cast that started
         * at 1000 with duration 60 is pruned after game time 1260.
         */
        int tick(long gameTime) {
            return (int) (gameTime - startTick);
        }

        /**
         * Adds the offset to the origin with no rotation.
         */
        Vec3 toWorld(double[] p) {
            return new Vec3(origin.x + p[0], origin.y + p[1], origin.z + p[2]);
        }

        // The target's center relative to the origin, or the formation's mark if there is no target.
        double[] markAt(int ignored) {
            var mc = Minecraft.getInstance();
            Entity e = mc.level != null && target >= 0 ? mc.level.getEntity(target) : null;
            if (e == null)
                return formation.mark;
            var c = e.getBoundingBox().getCenter();
            return new double[] { c.x - origin.x, c.y - origin.y, c.z - origin.z };
        }

        /**
         * The live target lookup is passed only after Ikka has set ikka to zero or more and the
         * formation has no fixed mark.
         */
        SenbonzakuraSenkeiMotion.Pose pose(int i, int t) {
            return SenbonzakuraSenkeiMotion.pose(formation, i, t,
                    formation.ikka >= 0 && formation.mark == null ? this::markAt : null);
        }

        /**
         * Spawns nothing until the petal client has its sprites. The seed comes from the formation
         * seed, sword index and tick.
         */
        void scatter(int i, int t, double[] at, double[] dir) {
            var mc = Minecraft.getInstance();
            var petalSprites = SenbonzakuraPetalsClient.sprites();
            if (mc.level != null && petalSprites != null) {
                var seed = SenbonzakuraSenkeiMotion.scatterSeed(formation.seed, i, t);
                var frame = new SenbonzakuraPetalParticle.Frame(origin,
                        new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), startTick, seed, () -> null);
                for (var petal : SenbonzakuraSenkeiMotion.scatterBurst(seed, at, dir, t))
                    mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, petalSprites, frame, petal));
            }
        }
    }
}
