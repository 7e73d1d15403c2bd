/*
 * Spawns the petals of a Shukei slash stroke over time instead of all at once. stroke() queues a
 * Run holding a caster frame and the stroke's petals, and emit() releases each petal as a particle
 * once its birth tick is near, on the stroke call itself and on every client tick. A Run is
 * dropped when nothing remains pending, and all runs are cleared on logout or when no level is
 * loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.combat.MoveScale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SenbonzakuraShukeiSlashClient {
    private SenbonzakuraShukeiSlashClient() {}

    /**
     * pending is a mutable copy, so emit can remove released petals without touching the list
     * strokeFeathers returned.
     */
    private record Run(SenbonzakuraPetalParticle.Frame frame, long startTick, List<SenbonzakuraPetalMotion.Petal> pending) {}

    private static final double VIEW = 96;
    private static final List<Run> RUNS = new ArrayList<>();
    private static boolean registered;

    /**
     * Guard so the tick and logout listeners are added once.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(SenbonzakuraShukeiSlashClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut logout) -> RUNS.clear());
    }

    public static int slashSeed(int entityId, int stroke, long startTick) {
        // Mixes caster, stroke number and start tick into one seed; startTick is cut to int and
        // the sum may wrap.
        return entityId * 7919 + stroke * 104729 + (int) startTick * 31337;
    }

    public static void stroke(Entity caster, int stroke, long startTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || caster == null || SenbonzakuraHakuteikenClient.sprites() == null) return;
        double scale = MoveScale.of(caster);
        double view = VIEW * scale;
        // Strokes beyond the scaled view distance are not queued at all.
        if (mc.gameRenderer.mainCamera().position().distanceToSqr(caster.position()) > view * view) return;
        int seed = slashSeed(caster.getId(), stroke, startTick);
        SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(
                caster.position(), caster.getYRot(), startTick, seed, () -> null).scaled(scale);
        RUNS.add(new Run(frame, startTick, new ArrayList<>(SenbonzakuraShukeiSlashMotion.strokeFeathers(seed, stroke))));
        // Emitting at once lets petals born in the first ticks appear without waiting for the next
        // client tick.
        emit(mc.level.getGameTime());
    }

    private static void tick(ClientTickEvent.Post tick) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, queued runs cannot spawn particles, so they are discarded.
        if (mc.level == null) { RUNS.clear(); return; }
        emit(mc.level.getGameTime());
    }

    private static void emit(long now) {
        Minecraft mc = Minecraft.getInstance();
        SpriteSet sprites = SenbonzakuraHakuteikenClient.sprites();
        if (mc.level == null || sprites == null) return;
        RUNS.removeIf(run -> {
            Iterator<SenbonzakuraPetalMotion.Petal> it = run.pending.iterator();
            while (it.hasNext()) {
                SenbonzakuraPetalMotion.Petal petal = it.next();
                // Releases each petal one tick before its birth tick: with start 100 and born 5,
                // it leaves the queue once now reaches 104.
                if (run.startTick + petal.born() - 1 > now) continue;
                it.remove();
                // A petal released after its lifetime is dropped without a particle; with life 10
                // it still spawns at now = 104 because 115 > 104.
                if (run.startTick + petal.born() + petal.life() > now)
                    mc.particleEngine.add(new SenbonzakuraPetalParticle(mc.level, sprites, run.frame, petal));
            }
            // Returning true removes the Run from RUNS once every petal has left its queue.
            return run.pending.isEmpty();
        });
    }
}
