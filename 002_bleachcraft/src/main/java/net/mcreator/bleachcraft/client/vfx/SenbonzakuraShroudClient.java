/*
 * Plays a petal shroud on the client from network payloads keyed by cast id. A kind 0 payload
 * spawns 760 petal particles whose frame follows the caster's feet through a Cast, and any other
 * kind ends that cast, pins its anchor and sends its petals to SenbonzakuraShroudMotion.counter
 * with a scaled mark. The Cast follows the caster for at most 60 ticks, then stays put; casts left
 * without an ending are pruned only when a new cast starts.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.network.SenbonzakuraShroudPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SenbonzakuraShroudClient {
    private SenbonzakuraShroudClient() {}

    /**
     * Base view distance, multiplied by the caster's scale and compared squared.
     */
    private static final double VIEW = 96;
    /**
     * Keyed by the payload's cast id, which also serves as the petal seed.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static final int FORGET = 80;
    private static boolean registered;

    private static final class Cast {
        final List<SenbonzakuraPetalMotion.Petal> petals = new ArrayList<>();
        final long startTick;
        final int casterId;
        final double scale;
        /**
         * last keeps the most recent caster position so the frame stays put if the caster
         * disappears; once pin is set it overrides following.
         */
        Vec3 last;
        Vec3 pin;

        Cast(long startTick, int casterId, Vec3 origin, double scale) {
            this.startTick = startTick;
            this.casterId = casterId;
            this.last = origin;
            this.scale = scale;
        }

        Vec3 feet() {
            if (pin != null) return pin;
            Minecraft mc = Minecraft.getInstance();
            Entity caster = mc.level == null ? null : mc.level.getEntity(casterId);
            if (caster != null && caster.isAlive()) last = caster.position();
            // startTick comes from the payload tick and is compared with the level's game time, so
            // both are read on the same clock.
            if (mc.level != null && mc.level.getGameTime() - startTick >= 60) pin = last;
            return last;
        }
    }

    public static void register() {
        // Guard so repeated calls add only one logout listener.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut logout) -> CASTS.clear());
    }

    public static void accept(SenbonzakuraShroudPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        SpriteSet sprites = SenbonzakuraPetalsClient.sprites();
        if (mc.level == null || sprites == null) return;
        int seed = payload.castId();
        if (payload.kind() == 0) {
            long now = mc.level.getGameTime();
            // Drops casts more than FORGET ticks old that never received an end payload.
            CASTS.values().removeIf(c -> now - c.startTick > FORGET);
            double scale = MoveScale.of(mc.level.getEntity(payload.casterId()));
            double view = VIEW * scale;
            // Casts beyond the scaled view distance are ignored entirely, so their later end
            // payload finds no entry.
            if (mc.gameRenderer.mainCamera().position().distanceToSqr(payload.at()) > view * view) return;
            Cast cast = new Cast(payload.tick(), payload.casterId(), payload.at(), scale);
            SenbonzakuraPetalParticle.Frame frame = new SenbonzakuraPetalParticle.Frame(
                    payload.at(), new Vec3(1, 0, 0), new Vec3(0, 0, 1), payload.tick(), seed, cast::feet, true).scaled(scale);
            // The same Petal objects go both into cast.petals and to the particles, and the end
            // branch later hands those objects to counter.
            for (int n = 0; n < 760; n++) {
                SenbonzakuraPetalMotion.Petal petal = SenbonzakuraShroudMotion.petal(seed, n);
                cast.petals.add(petal);
                mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, frame, petal));
            }
            // A repeated cast id replaces the earlier entry.
            CASTS.put(seed, cast);
        } else {
            // Removing first means a second end payload for the same id does nothing.
            Cast cast = CASTS.remove(seed);
            if (cast == null) return;
            // Pinning before counter stops the frame from following the caster while the petals
            // turn toward the mark.
            cast.pin = cast.feet();
            // Divides by the cast's scale to match the scaled frame; at scale 2, (10, 4, 6)
            // becomes (5, 2, 3).
            double[] mark = { payload.at().x / cast.scale, payload.at().y / cast.scale, payload.at().z / cast.scale };
            for (SenbonzakuraPetalMotion.Petal petal : cast.petals)
                SenbonzakuraShroudMotion.counter(seed, petal, (int) payload.tick(), mark);
        }
    }
}
