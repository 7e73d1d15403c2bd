package net.mcreator.bleachcraft.client.underbelly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The epithet inscriptions drawn on a target's chest.
 *
 * <p>Per target: Inscribe -&gt; Inscribed -&gt; Dissolve. The cue carries
 * {@code (casterId, targetId, gameTime, holdTicks)} and the animation time is
 * {@code now - startTick}. A mark whose target is gone is dropped.
 */
final class UnderbellyInscriptions {
    private UnderbellyInscriptions() {}

    // The writing point on a standard-sized body, scaled by the entity's bounding box.
    static final double CHEST_UP = 1.15625;
    static final double CHEST_OUT = 0.14375;
    // Extra lift off the chest so the mark is not hidden inside the body.
    static final double PROUD = 0.01875;
    static final float RED_SCALE = 1.1f;
    static final double INSCRIBE = 0.3, DISSOLVE = 0.8;
    /**
     * This is the cap on live marks; when a new mark arrives at the cap, the oldest is dropped
     * first.
     */
    static final int MAX = 48;

    /** One mark in the world. */
    record Inscription(int casterId, int targetId, long startTick, int holdTicks, int colour, float scale, long seed) {}

    private static final List<Inscription> LIST = new ArrayList<>();

    static void add(UnderbellyCuePayload p) {
        // A negative target id carries no mark.
        if (p.targetId() < 0) return;
        // A same-colour mark from the same caster on the same target restarts.
        LIST.removeIf(i -> i.casterId() == p.casterId() && i.targetId() == p.targetId() && i.colour() == p.colour());
        while (LIST.size() >= MAX) LIST.remove(0);
        // The hold is in ticks, taken from the cue's first value, and is at least 1.
        int hold = Math.max(1, Math.round(p.value(0, 200f)));
        LIST.add(new Inscription(p.casterId(), p.targetId(), p.gameTime(), hold, p.colour(),
                p.value(1, 1f), p.seed()));
    }

    static boolean isEmpty() { return LIST.isEmpty(); }

    static void clear() { LIST.clear(); }

    /** Drops marks that are past their hold time plus a short margin. */
    static void tick(double now) {
        // The 16 ticks are DISSOLVE (0.8 s at 20 ticks per second), plus one tick of slack.
        LIST.removeIf(i -> now - i.startTick() > i.holdTicks() + 16.0 + 1.0);
    }

    /** The mark's point on the target's chest: height, facing, and width follow the body. */
    static Vec3 chest(Entity e, float pt, double proud) {
        // A body 1.8 tall and 0.6 wide gives factors of 1. Any width below 0.3 is held at a factor
        // of 0.5.
        double kh = e.getBbHeight() / 1.8;
        double kw = Math.max(0.5, e.getBbWidth() / 0.6);
        Vec3 at = e.getPosition(pt);
        Vec3 out = facing(e, pt);
        return at.add(0, CHEST_UP * kh, 0).add(out.scale(CHEST_OUT * kw + proud));
    }

    /** The body's horizontal facing direction. */
    static Vec3 facing(Entity e, float pt) {
        float yaw = e instanceof LivingEntity le
                ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) : e.getYRot(pt);
        double r = Math.toRadians(yaw);
        // Yaw 0 faces +z and yaw 90 faces -x.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Queues every live mark into the VFX batch, dropping marks whose target is gone. */
    static void buildBatch(ClientLevel level, double now, float pt) {
        if (LIST.isEmpty()) return;
        Iterator<Inscription> it = LIST.iterator();
        while (it.hasNext()) {
            Inscription i = it.next();
            Entity e = level.getEntity(i.targetId());
            // A removed target drops its mark, while an invisible target keeps the mark but skips
            // drawing it.
            if (e == null || e.isRemoved()) { it.remove(); continue; }
            if (e.isInvisible()) continue;   // the writing vanishes with the figure
            double t = (now - i.startTick()) / 20.0;
            // A cue stamped later than this client's game time waits without drawing.
            if (t < 0) continue;
            double hold = i.holdTicks() / 20.0;
            String clip;
            double ct;
            boolean loop = false;
            float inscribe = 1, dissolve = 0;
            // The phases, in seconds, are: inscribe from 0 to 0.3, inscribed until hold, then
            // dissolve for 0.8 more. A hold under 0.3 s skips the inscribed phase.
            if (t < INSCRIBE) {
                clip = "epithet_inscribe"; ct = t; inscribe = (float) (t / INSCRIBE);
            } else if (t < hold) {
                clip = "epithet_inscribed"; ct = t - INSCRIBE; loop = true;
            } else if (t < hold + DISSOLVE) {
                clip = "epithet_dissolve"; ct = t - hold;
                double k = Math.min(1.0, ct / DISSOLVE);
                // This is smoothstep: k = 0.25 gives 0.15625 and k = 0.5 gives 0.5.
                dissolve = (float) (k * k * (3 - 2 * k));
            } else continue;
            // Colour 1 draws 10% larger, and the lift off the chest grows with the scale.
            float scale = (float) UnderbellyScale.inscribed(e) * (i.colour() == 1 ? RED_SCALE : 1f);
            Vec3 at = chest(e, pt, PROUD * scale);
            UnderbellyVfxBatch.Look look = new UnderbellyVfxBatch.Look(i.colour(),
                    UnderbellyModels.palette(i.colour(), UnderbellyModels.reiatsu(level, i.casterId())),
                    1f, UnderbellyModels.power("underbelly_epithet"), dissolve,
                    Math.floorMod(i.seed(), 97L), 0f, inscribe);
            UnderbellyVfxBatch.model("underbelly_epithet", clip, ct, loop, at,
                    UnderbellyClient.orient(facing(e, pt)), scale, look);
        }
    }
}
