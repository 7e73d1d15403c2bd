/*
 * Spawns Senbonzakura petal effects on the client. It registers the particle providers and keeps
 * two queues: scatters, released as seven bands from breakBand, and stroke runs, released as one
 * streamBand per tick. emit releases whatever has come due whenever an effect is queued and after
 * every client tick. That tick also starts strokes for human NPCs whose attack clip names one.
 * Shred bursts spawn at once without queuing, and all queues are cleared on logout or when no
 * level is loaded.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SenbonzakuraPetalsClient {
    /**
     * Fixed seed for petals from the plain particle types, whose frames use world axes.
     */
    static final int FREE_SEED = 24240;

    public static final SenbonzakuraPetalMotion.Blade STANCE_BLADE =
            rigBlade(new double[] { 6.68, 12.16, -2.83 }, new double[] { 18.46, 28.19, -19.94 }, 0.33969465648854963);

    /**
     * Converts guard and tip from pixel units by a factor of 0.05859375 each, so guard x 6.68
     * becomes about 0.391; steel passes through unchanged.
     */
    public static SenbonzakuraPetalMotion.Blade rigBlade(double[] guardPx, double[] tipPx, double steel) {
        double k = 0.05859375;
        return new SenbonzakuraPetalMotion.Blade(
                new double[] { guardPx[0] * k, guardPx[1] * k, guardPx[2] * k },
                new double[] { tipPx[0] * k, tipPx[1] * k, tipPx[2] * k }, steel);
    }

    /**
     * Set by whichever provider factory ran last; scatter, stroke and shred do nothing while it is
     * null.
     */
    private static SpriteSet sprites;
    private static final List<Scatter> SCATTERS = new ArrayList<>();
    private static final List<StrokeRun> STROKE_RUNS = new ArrayList<>();
    /**
     * Maps an NPC id to the last action sequence already handled, so each sequence starts its
     * stroke once.
     */
    private static final Map<Integer, Integer> NPC_STROKES = new HashMap<>();
    private static ClientLevel npcLevel;

    private SenbonzakuraPetalsClient() {
    }

    private static boolean registered;

    /**
     * Guarded so repeat calls do not add the listeners twice. The logout listener drops all
     * pending effects and NPC bookkeeping along with blade-break state.
     */
    public static void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        SenbonzakuraMaterials.register(modBus);
        modBus.addListener(SenbonzakuraPetalsClient::providers);
        ClientEntityIndex.track(HumanNpcEntity.class);
        NeoForge.EVENT_BUS.addListener(SenbonzakuraPetalsClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            SCATTERS.clear();
            STROKE_RUNS.clear();
            NPC_STROKES.clear();
            npcLevel = null;
            SenbonzakuraBladeBreak.clear();
        });
    }

    private static void providers(RegisterParticleProvidersEvent event) {
        // Both types share free; the static variant passes half the given velocity.
        event.registerSpriteSet(BleachParticleTypes.SENBONZAKURA_PETALS, set -> {
            sprites = set;
            return (type, level, x, y, z, dx, dy, dz, random) -> free(level, set, x, y, z, dx, dy, dz);
        });
        event.registerSpriteSet(BleachParticleTypes.SENBONZAKURA_PETALS_STATIC, set -> {
            sprites = set;
            return (type, level, x, y, z, dx, dy, dz, random) -> free(level, set, x, y, z, dx * 0.5, dy * 0.5, dz * 0.5);
        });
    }

    private static int freeCount;

    private static SenbonzakuraPetalParticle free(ClientLevel level, SpriteSet set,
            double x, double y, double z, double dx, double dy, double dz) {
        // Each free petal is born at the current game time and takes the next freeCount index, so
        // petals sharing FREE_SEED still differ.
        int born = (int) level.getGameTime();
        SenbonzakuraPetalMotion.Petal petal = SenbonzakuraPetalMotion.free(FREE_SEED, freeCount++, born,
                new double[] { x, y, z }, new double[] { dx, dy, dz });
        return new SenbonzakuraPetalParticle(level, set, SenbonzakuraPetalParticle.Frame.world(FREE_SEED), petal);
    }

    public static void scatter(Entity caster, SenbonzakuraPetalMotion.Blade blade, int breakDelay, int seed) {
        scatter(caster, blade, breakDelay, seed, false);
    }

    public static void scatter(Entity caster, SenbonzakuraPetalMotion.Blade blade, int breakDelay, int seed,
            boolean held) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || caster == null || sprites == null) return;
        long now = mc.level.getGameTime();
        int id = caster.getId();
        // The anchor looks the caster up by id on every call and returns null once it is gone or
        // dead, so particles stop reacting to it.
        SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(caster.position(),
                bodyYaw(caster), now, seed, () -> {
            Entity e = Minecraft.getInstance().level == null ? null
                    : Minecraft.getInstance().level.getEntity(id);
            return e != null && e.isAlive() ? e.position() : null;
        });
        // Holder is the caster id only for held scatters, letting each band re-centre on it; -1
        // keeps the cast-time frame. Emitting at once spawns any band already due.
        SCATTERS.add(new Scatter(frame, blade, breakDelay, held ? id : -1));
        emit(mc.level);
    }

    private static float bodyYaw(Entity entity) {
        return entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
    }

    static SpriteSet sprites() {
        return sprites;
    }

    public static final String STROKE_CLIP = "senbon_petal_m1_";

    public static final String KAGEYOSHI_CLIP = "senbon_kageyoshi_m1_";

    public static int strokeSeed(int seed, int stroke, long startTick) {
        // Example: seed 42, stroke 2 and startTick 10 give 42 + 15838 + 1047290 = 1063170; int
        // arithmetic wraps on large values.
        return seed + stroke * 7919 + (int) startTick * 104729;
    }

    // Maps a clip name to its stroke index: shikai clips use the first four strokes, bankai clips the rest.
    public static int strokeOf(String clip) {
        if (clip == null) return -1;
        boolean bankai = clip.startsWith(KAGEYOSHI_CLIP);
        if (!bankai && !clip.startsWith(STROKE_CLIP)) return -1;
        int first = bankai ? 4 : 0;
        int count = bankai ? SenbonzakuraPetalMotion.STROKES.length - first : 4;
        try {
            // The suffix is a 1-based number: senbon_petal_m1_2 gives stroke 1,
            // senbon_kageyoshi_m1_3 gives 6 if enough strokes exist, and senbon_petal_m1_5 or a
            // non-numeric suffix gives -1.
            int i = Integer.parseInt(clip.substring(bankai ? KAGEYOSHI_CLIP.length() : STROKE_CLIP.length())) - 1;
            return i >= 0 && i < count ? first + i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void stroke(Entity caster, int stroke, long startTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || caster == null || sprites == null || stroke < 0
                || stroke >= SenbonzakuraPetalMotion.STROKES.length) return;
        int seed = strokeSeed(caster.getId(), stroke, startTick);
        // Unlike scatter, the frame uses entity yaw and a null anchor, so the stroke stays where
        // it was cast.
        SenbonzakuraPetalParticle.Frame frame = SenbonzakuraPetalParticle.Frame.caster(caster.position(),
                caster.getYRot(), startTick, seed, () -> null);
        STROKE_RUNS.add(new StrokeRun(frame, SenbonzakuraPetalMotion.STROKES[stroke]));
        emit(mc.level);
    }

    public static void shred(Vec3 at, Vec3 travel, int size) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || sprites == null || at == null) return;
        long now = mc.level.getGameTime();
        // The seed mixes the truncated position with the current tick, so bursts at different
        // places or times differ. The frame sits at the hit point with world axes, and the whole
        // burst is added at once.
        int seed = SenbonzakuraPetalMotion.shredSeed((int) (at.x * 31.0 + at.z * 17.0), now);
        SenbonzakuraPetalParticle.Frame frame = new SenbonzakuraPetalParticle.Frame(at, new Vec3(1, 0, 0),
                new Vec3(0, 0, 1), now, seed, () -> null);
        ParticleEngine engine = mc.particleEngine;
        for (SenbonzakuraPetalMotion.Petal petal : SenbonzakuraPetalMotion.shredBurst(seed, new double[3],
                new double[] { travel.x, travel.y, travel.z }, 1, size)) {
            engine.add(new SenbonzakuraPetalParticle(mc.level, sprites, frame, petal));
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level nothing can spawn, so pending effects are discarded rather than released
        // later.
        if (level == null) {
            SCATTERS.clear();
            STROKE_RUNS.clear();
            NPC_STROKES.clear();
            npcLevel = null;
            return;
        }
        npcStrokes(level);
        emit(level);
    }

    // Starts petal strokes for NPC attack actions, once per action sequence.
    private static void npcStrokes(ClientLevel level) {
        // Ids from a previous level must not suppress strokes in the new one.
        if (level != npcLevel) {
            NPC_STROKES.clear();
            npcLevel = level;
        }
        if (ClientEntityIndex.isEmpty(HumanNpcEntity.class, level)) return;
        long now = level.getGameTime();
        ClientEntityIndex.forEach(HumanNpcEntity.class, level, npc -> {
            if (npc.actionKind() != 1) return;
            int stroke = strokeOf(npc.actionName());
            // Petal stroke clips take precedence; the shukei slash lookup runs only when the name
            // is not one.
            int slash = stroke < 0 ? SenbonzakuraShukeiSlashMotion.strokeOf(npc.actionName()) : -1;
            if (stroke < 0 && slash < 0) return;
            // put records the sequence before the checks, so an action already past its
            // actionTicks is still marked seen and never fires later. Example: start 100 and ticks
            // 10 fire at game time 110 but not 111.
            Integer seen = NPC_STROKES.put(npc.getId(), npc.actionSequence());
            if (seen != null && seen == npc.actionSequence() || now - npc.actionStart() > npc.actionTicks()) return;
            if (slash >= 0) {
                SenbonzakuraShukeiSlashClient.stroke(npc, slash, npc.actionStart());
            } else {
                // Petal strokes begin three ticks after the action starts, slashes at the start
                // itself.
                stroke(npc, stroke, npc.actionStart() + 3L);
            }
        });
    }

    // Spawns the petals that have come due for every pending scatter and stroke run.
    private static void emit(ClientLevel level) {
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        SCATTERS.removeIf(s -> {
            // Reads one tick ahead of the frame clock, so a band due next tick spawns now, and the
            // loop catches up on missed ticks: startTick 100, breakDelay 3 and game time 104 give
            // t 5, releasing bands 0 to 2 in one call.
            int t = s.frame.tick(level.getGameTime()) + 1;
            while (s.nextBand < 7 && t >= s.breakDelay + s.nextBand) {
                int born = s.breakDelay + s.nextBand;
                SenbonzakuraPetalParticle.Frame frame = s.bandFrame(level);
                // For held scatters SenbonzakuraBladeBreak may supply the blade as currently drawn
                // in the band's frame; otherwise the scatter's own blade is used.
                SenbonzakuraPetalMotion.Blade drawn = s.holder < 0 ? null
                        : SenbonzakuraBladeBreak.bladeIn(frame, s.holder);
                for (SenbonzakuraPetalMotion.Petal petal : SenbonzakuraPetalMotion.breakBand(frame.seed(),
                        drawn != null ? drawn : s.blade, s.nextBand, born)) {
                    engine.add(new SenbonzakuraPetalParticle(level, sprites, frame, petal));
                }
                s.nextBand++;
            }
            // A scatter is dropped once all seven bands have been emitted.
            return s.nextBand >= 7;
        });
        STROKE_RUNS.removeIf(s -> {
            int t = s.frame.tick(level.getGameTime()) + 1;
            // Emits one streamBand per tick from firstTick through lastTick inclusive, with the
            // same one-tick lookahead and catch-up as scatters.
            while (s.nextTick <= s.def.lastTick() && t >= s.nextTick) {
                for (SenbonzakuraPetalMotion.Petal petal : SenbonzakuraPetalMotion.streamBand(s.frame.seed(), s.def,
                        s.nextTick)) {
                    engine.add(new SenbonzakuraPetalParticle(level, sprites, s.frame, petal));
                }
                s.nextTick++;
            }
            return s.nextTick > s.def.lastTick();
        });
    }

    private static final class StrokeRun {
        final SenbonzakuraPetalParticle.Frame frame;
        final SenbonzakuraPetalMotion.Stroke def;
        int nextTick;

        StrokeRun(SenbonzakuraPetalParticle.Frame frame, SenbonzakuraPetalMotion.Stroke def) {
            this.frame = frame;
            this.def = def;
            this.nextTick = def.firstTick();
        }
    }

    private static final class Scatter {
        final SenbonzakuraPetalParticle.Frame frame;
        final SenbonzakuraPetalMotion.Blade blade;
        final int breakDelay;
        /**
         * Id of the entity whose position and body yaw each new band follows, or -1 for none.
         */
        final int holder;
        int nextBand;

        Scatter(SenbonzakuraPetalParticle.Frame frame, SenbonzakuraPetalMotion.Blade blade, int breakDelay,
                int holder) {
            this.frame = frame;
            this.blade = blade;
            this.breakDelay = breakDelay;
            this.holder = holder;
        }

        // Re-centres each band on the holder's current position and body yaw while it is alive.
        SenbonzakuraPetalParticle.Frame bandFrame(ClientLevel level) {
            Entity e = holder < 0 ? null : level.getEntity(holder);
            if (e != null && e.isAlive()) {
                return SenbonzakuraPetalParticle.Frame.caster(e.position(), SenbonzakuraPetalsClient.bodyYaw(e),
                        frame.startTick(), frame.seed(), frame.anchor());
            }
            // Without a live holder the band uses the frame captured at cast time.
            return frame;
        }
    }
}
