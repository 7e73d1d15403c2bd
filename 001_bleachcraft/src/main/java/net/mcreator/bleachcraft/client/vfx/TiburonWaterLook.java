package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The look layer over Tiburón's move frames: runs the motion builders while collecting
 *  splash emitters, swaps in the tsunami's wave surface and the M1 trail, and restyles
 *  sprites as particles. */
final class TiburonWaterLook {

    private TiburonWaterLook() { }

    record Built(TiburonMovesMotion.Frame frame, List<TiburonMovesMotion.Splash> splashes) { }

    /** Size scale applied to every particle sprite. */
    static final float SPR_PAD = 1.8f;

    /** Builds a move's frame in particle-life mode, collecting splash emitters. Cascada's
     *  emitters are lifted by the target's height; tsunami keeps only the first pass's ripples
     *  and draws its own wave; m1 drops some sprite kinds and adds the trail. */
    static Built move(String move, double t, TiburonMovesMotion.Ctx ctx) {
        List<TiburonMovesMotion.Splash> splashes = new ArrayList<>();
        TiburonMovesMotion.Frame frame = run(splashes, () -> TiburonMovesMotion.build(move, t, ctx));
        List<TiburonWaterMotion.Quad> quads = frame.quads();
        List<TiburonWaterMotion.Sprite> sprites = frame.sprites();
        List<TiburonWaterMotion.Band> bands = frame.bands();
        // Skipped when the target height is 0, since the lift would change nothing.
        if (move.equals("cascada") && ctx.target[1] != 0) {
            for (TiburonMovesMotion.Splash e : splashes)
                e.c = new double[]{e.c[0], e.c[1] + ctx.target[1], e.c[2]};
        }
        if (move.equals("tsunami")) {
            // Drop the first pass's surface and the splashes drawn onto it, keep its ripples,
            // and build the wave on top.
            List<TiburonWaterMotion.Quad> kit = quads;
            // Compared by identity: only splashes writing into this frame's own quad list go;
            // splashes bound for other lists are kept.
            splashes.removeIf(sp -> sp.out == kit);
            List<TiburonWaterMotion.Quad> wq = new ArrayList<>(TiburonTsunamiWave.keepRipples(kit));
            List<TiburonWaterMotion.Sprite> ws = new ArrayList<>();
            // The wave is built in particle-life mode as well, and its splashes join the same
            // list.
            run(splashes, () -> { TiburonTsunamiWave.build(t, ctx.seed, wq, ws); return null; });
            quads = wq;
            sprites = ws;
        } else if (move.equals("m1")) {
            // Keep the motion's quads, drop sprite kinds 9, 5 and 3, and add the trail.
            List<TiburonWaterMotion.Quad> tq = new ArrayList<>(quads);
            List<TiburonWaterMotion.Sprite> ts = new ArrayList<>();
            for (TiburonWaterMotion.Sprite s : sprites)
                if (s.kind() != 9 && s.kind() != 5 && s.kind() != 3) ts.add(s);
            // TiburonM1Trail.build runs outside run(), so SPLASHES is set here by hand and cleared
            // in finally even if the trail throws; PARTICLE_LIFE stays false for the trail.
            TiburonMovesMotion.SPLASHES = splashes;   // the trail's splashes are collected here too
            try {
                TiburonM1Trail.build(t, ctx, tq, ts);
            } finally {
                TiburonMovesMotion.SPLASHES = null;
            }
            quads = tq;
            sprites = ts;
            bands = new ArrayList<>();   // no bands with the trail
        }
        return new Built(new TiburonMovesMotion.Frame(quads, particles(sprites), bands),
                splashes);
    }

    /** Release cutscene frame, built in particle-life mode with its sprites restyled as particles. */
    static Built release(double t, int seed) {
        List<TiburonMovesMotion.Splash> splashes = new ArrayList<>();
        TiburonMovesMotion.Frame frame = run(splashes, () -> TiburonReleaseCutsceneFx.build(t, seed));
        return new Built(new TiburonMovesMotion.Frame(frame.quads(), particles(frame.sprites()),
                frame.bands()), splashes);
    }

    private static <T> T run(List<TiburonMovesMotion.Splash> splashes, Supplier<T> build) {
        // These are static switches read by the builders; finally resets them after a throw so
        // later builds do not run in this mode or write into this list.
        TiburonMovesMotion.SPLASHES = splashes;
        TiburonWaterMotion.PARTICLE_LIFE = true;
        try {
            return build.get();
        } finally {
            TiburonMovesMotion.SPLASHES = null;
            TiburonWaterMotion.PARTICLE_LIFE = false;
        }
    }

    /** Restyles sprites as particles: drops kind 7, turns kind 5 streaks into round drops,
     *  scales everything by {@link #SPR_PAD} and keeps all but kind 8 just short of opaque. */
    static List<TiburonWaterMotion.Sprite> particles(List<TiburonWaterMotion.Sprite> in) {
        List<TiburonWaterMotion.Sprite> out = new ArrayList<>(in.size());
        for (TiburonWaterMotion.Sprite s : in) {
            if (s.kind() == 7) continue;
            int kind = s.kind();
            double w = s.w(), h = s.h();
            double[] axis = s.axis();
            if (kind == 5) {   // streak → round drop
                kind = 3;
                // The drop's width is the streak's width divided by 0.6, and its height is 1.25
                // times that, so a streak 0.6 wide becomes a drop 1 wide and 1.25 tall.
                w = s.w() / 0.6;
                h = w * 1.25;
                axis = null;
            }
            // Every kind but 8 has its alpha capped at 0.998, which keeps it just short of fully
            // opaque.
            double a = kind == 8 ? s.a() : Math.min(s.a(), 0.998);
            out.add(new TiburonWaterMotion.Sprite(s.c(), w * SPR_PAD, h * SPR_PAD,
                    kind, axis, s.r(), s.g(), a, s.cell(), s.scroll(), s.k()));
        }
        return out;
    }
}
