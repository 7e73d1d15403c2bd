package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.combat.MoveScale;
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
 * Client receiver for the Senkei sword formation: registers the sword's sprite set, tracks
 * each live cast by {@code castId} and spawns its sword particles. Several casts can be alive
 * on one client at once, so each is tracked independently.
 */
public final class SenbonzakuraSenkeiClient {
    /**
     * Keyed by castId; a repeated start with the same id replaces the earlier cast.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static SpriteSet sprites;
    private static boolean registered;

    private SenbonzakuraSenkeiClient() {
    }

    public static void register(IEventBus modBus) {
        // Guards against adding the listeners twice if register is called again.
        if (registered) return;
        registered = true;
        modBus.addListener(SenbonzakuraSenkeiClient::providers);
        // Casts from one world must not carry over into the next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> CASTS.clear());
    }

    private static void providers(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(BleachParticleTypes.SENKEI_SWORD, set -> {
            sprites = set;
            // Only the sprite set is captured; the provider returns null, so nothing spawns
            // through the particle type and swords are added directly below.
            return (type, level, x, y, z, dx, dy, dz, rand) -> null;
        });
    }

    public static void accept(SenbonzakuraSenkeiPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        double[] d = payload.data();
        switch (payload.kind()) {
            case 0 -> {
                // A start needs the origin (d[0..2]) plus d[3] for the formation.
                if (d.length < 4) return;
                // the formation is sized by the caster's body scale
                double size = SenbonzakuraSenkeiMotion.size(MoveScale.of(mc.level.getEntity(payload.entityId())));
                SenbonzakuraSenkeiMotion.Formation formation =
                        SenbonzakuraSenkeiMotion.senkei(payload.castId(), d[3], size);
                Cast cast = new Cast(new Vec3(d[0], d[1], d[2]), payload.tick(), formation);
                // Tracked even when too far to draw, so later payloads for this cast still apply
                // to it.
                CASTS.put(payload.castId(), cast);
                // swords are only spawned for casts within 128 blocks of the local player
                if (sprites != null && mc.player != null
                        && mc.player.position().distanceToSqr(cast.origin) < 128.0 * 128.0) {
                    for (int i = 0; i < formation.count(); i++) {
                        mc.particleEngine.add(new SenkeiSwordParticle(mc.level, sprites, cast, i));
                    }
                }
            }
            case 2 -> {
                Cast cast = CASTS.get(payload.castId());
                if (cast != null && d.length >= 3) {
                    SenbonzakuraSenkeiMotion.call(cast.formation, payload.entityId(), (int) payload.tick(), d);
                }
            }
            case 3 -> {
                Cast cast = CASTS.get(payload.castId());
                if (cast == null) return;
                cast.target = payload.entityId();
                SenbonzakuraSenkeiMotion.ikka(cast.formation, (int) payload.tick());
            }
            case 4 -> {
                Cast cast = CASTS.get(payload.castId());
                if (cast != null && d.length >= 3) {
                    SenbonzakuraSenkeiMotion.launch(cast.formation, d);
                }
            }
            case 6 -> {
                Cast cast = CASTS.get(payload.castId());
                if (cast == null || d.length < 3) return;
                cast.target = payload.entityId();
                cast.condensed = true;
                SenbonzakuraSenkeiMotion.ikka(cast.formation, (int) payload.tick());
                SenbonzakuraSenkeiMotion.launch(cast.formation, d);
            }
            // Every kind not listed above, including 1 and 5, stops and untracks the cast.
            default -> {
                Cast cast = CASTS.remove(payload.castId());
                if (cast != null) {
                    // stopping ends the formation at the current tick
                    cast.formation.duration = Math.max(0, cast.tick(mc.level.getGameTime()));
                }
            }
        }
        // drop casts that are well past their duration
        long gameTime = mc.level.getGameTime();
        // Grace of 200 ticks past the duration; payloads that return early skip this sweep.
        CASTS.values().removeIf(c -> c.tick(gameTime) > c.formation.duration + 200);
    }

    /** One live cast as the client knows it: where it stands, when it started, its formation
     *  and the entity it targets, if any. */
    static final class Cast {
        final Vec3 origin;
        final long startTick;
        final SenbonzakuraSenkeiMotion.Formation formation;
        int target = -1;
        /** Set once the cast has been condensed onto its target. */
        boolean condensed;

        Cast(Vec3 origin, long startTick, SenbonzakuraSenkeiMotion.Formation formation) {
            this.origin = origin;
            this.startTick = startTick;
            this.formation = formation;
        }

        int tick(long gameTime) {
            // Negative while the client clock is still before the start tick.
            return (int) (gameTime - startTick);
        }

        /** The formation's scale. */
        double size() {
            return formation.scale;
        }

        /** A local cast-space point converted to world space. */
        Vec3 toWorld(double[] p) {
            double k = formation.scale;
            // Local units scale by formation.scale; for example origin x 10, scale 2, p[0] 3 gives
            // x 16.
            return new Vec3(origin.x + p[0] * k, origin.y + p[1] * k, origin.z + p[2] * k);
        }

        /** The live mark (local cast space): the target's center while it exists on the client,
         *  else the formation's recorded mark. */
        double[] markAt(int ignored) {
            Minecraft mc = Minecraft.getInstance();
            Entity e = (mc.level != null && target >= 0) ? mc.level.getEntity(target) : null;
            // Falls back to the stored mark when there is no target or the entity isn't loaded on
            // the client.
            if (e == null) return formation.mark;
            Vec3 c = e.getBoundingBox().getCenter();
            double k = formation.scale;
            // Inverse of toWorld; for example origin x 10, scale 2, target center x 14 gives local
            // x 2.
            return new double[] {
                    (c.x - origin.x) / k, (c.y - origin.y) / k, (c.z - origin.z) / k};
        }

        /** Sword {@code copy}'s pose at {@code local} ticks into the cast; follows the live mark
         *  when an Ikka is active and no fixed mark is set. */
        SenbonzakuraSenkeiMotion.Pose pose(int copy, int local) {
            return SenbonzakuraSenkeiMotion.pose(formation, copy, local,
                    formation.ikka >= 0 && formation.mark == null ? this::markAt : null);
        }

        /** Spawns the petal burst for sword {@code copy} from the given position and direction. */
        void scatter(int copy, int local, double[] at, double[] dir) {
            Minecraft mc = Minecraft.getInstance();
            SpriteSet petalSprites = SenbonzakuraPetalsClient.sprites();
            // No petals are spawned until the petal sprite set is available.
            if (mc.level == null || petalSprites == null) return;
            // The seed depends on the formation seed, the sword and the tick, so each sword's
            // burst is reproducible.
            int seed = SenbonzakuraSenkeiMotion.scatterSeed(formation.seed, copy, local);
            SenbonzakuraPetalParticle.Frame frame = new SenbonzakuraPetalParticle.Frame(origin,
                    new Vec3(1, 0, 0), new Vec3(0, 0, 1), startTick, seed, () -> null).scaled(formation.scale);
            for (SenbonzakuraPetalMotion.Petal petal : SenbonzakuraSenkeiMotion.scatterBurst(seed, at, dir, local)) {
                mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, petalSprites, frame, petal));
            }
        }
    }

}
