package net.mcreator.bleachcraft.client.vizard;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.vizard.VizardMaskBreak;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.explode.ExplodeVfxBatch;
import net.mcreator.bleachcraft.client.vfx.PixelDebris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mask's worn effects: the ink streaks and embers while it is put on,
 * chips as it takes damage, shards when it is knocked off and embers when it
 * breaks.
 *
 * <p>Everything is placed relative to the player's head or body each time,
 * so the effects follow the player.
 */
public final class VizardMaskEffects {

    private VizardMaskEffects() {}

    /** Scale from model units to world units. */
    private static final float MODEL_SCALE = 0.9375f;

    /**
     * One sixty-fourth of a block scaled to world size: 0.9375 / 32 = 0.029296875.
     */
    private static final float TEXEL = 0.029296875f; // one texel's world size

    /** Texture of the ink streaks drawn while the mask is put on. */
    private static final Identifier INK_TEXTURE = Identifier
            .fromNamespaceAndPath("bleachcraft", "textures/vfx/vizard_mask_ink.png");

    private static final DeathdealingBakedClips.Source INK = new DeathdealingBakedClips.Source(
            "vizard_ink",
            Identifier.fromNamespaceAndPath("bleachcraft", "vizard_mask_ink"),
            INK_TEXTURE,
            Identifier.fromNamespaceAndPath("bleachcraft", "vizard_mask_ink"),
            clip -> true);

    /** The baked clip the ink streaks are sampled from. */
    private static final String INK_CLIP = "vizard_mask_ink_don";
    /**
     * Dons older than this are dropped, and the ink clip is baked at this length.
     */
    private static final double INK_LENGTH = 2.0; // the clip's length in seconds

    // ---- the don: front-driven particle streaming ----------------------------

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Keyed by entity id, so a new cue for the same player replaces the running don.
     */
    private static final Map<Integer, Don> DONS = new ConcurrentHashMap<>();

    private static final class Don {
        final int entityId;
        final int maskId;
        final long start;
        /**
         * Starts above any front value, so the first tick streams every texel above the first
         * front.
         */
        float lastFront = 99f;

        Don(int entityId, int maskId, long start) {
            this.entityId = entityId;
            this.maskId = maskId;
            this.start = start;
        }
    }

    // ---- shared frame maths --------------------------------------------------

    /**
     * A player frame: origin at the player's feet, the yaw's right and
     * forward axes, and a pitch tilting points around 1.5 units up, all
     * scaled to world size.
     */
    private record Frame(Vec3 origin, Vec3 right, Vec3 forward, float pitch) {
        /**
         * Lab x is negated, and texel() negates mask x again, so texel x reaches geo() with its
         * own sign.
         */
        Vec3 lab(float x, float y, float z) {
            // Lab coordinates are in 1/16 units with x mirrored.
            return geo(-x / 16f, y / 16f, z / 16f);
        }

        Vec3 texel(VizardMaskData.Mask mask, int t) {
            return lab(-mask.x(t), mask.y(t), mask.z(t));
        }

        Vec3 geo(float gx, float gy, float gz) {
            // Pitch rotates the forward and up offsets about a pivot 1.5 model units above the
            // feet, then the point is lifted back by 1.5.
            double fwd = -gz, up = gy - 1.5;
            double c = Math.cos(pitch), s = Math.sin(pitch);
            double fwd2 = fwd * c + up * s;
            double up2 = up * c - fwd * s;
            return origin.add(right.scale(gx * MODEL_SCALE))
                    .add(0, (1.5 + up2) * MODEL_SCALE, 0)
                    .add(forward.scale(fwd2 * MODEL_SCALE));
        }

        /** Outward = mask-cell position minus head centre. */
        Vec3 direction(Vec3 world) {
            // 1.640625 is 1.75 model units times MODEL_SCALE, the head centre above the feet.
            return world.subtract(origin.add(0, 1.640625, 0));
        }
    }

    private static Frame frame(Player player, float partial, boolean head) {
        float yaw = head ? Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot)
                : Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        // Body frames get no pitch, so ink and don particles do not tilt with the head.
        float pitch = head ? Mth.lerp(partial, player.xRotO, player.getXRot()) * Mth.DEG_TO_RAD : 0f;
        double r = yaw * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
        return new Frame(player.getPosition(partial), right, forward, pitch);
    }

    private static Identifier maskTexture(VizardMaskData.Mask mask) {
        return VizardMaskCatalog.getTexture(mask.id());
    }

    /** One piece at a mask texel's position, drawn with that texel's UV. */
    private static PixelDebris.Piece texelPiece(VizardMaskData.Mask mask, int t, Frame f,
            double t0, double life, Vec3 v, float size, int mode, int argb,
            PixelDebris.Motion motion) {
        Vec3 at = f.texel(mask, t);
        float[] uv = PixelDebris.texel(mask.u(t), mask.v(t), mask.w(), mask.h());
        return new PixelDebris.Piece(t0, life, at, v, size, uv[0], uv[1], uv[2], uv[3],
                mode, argb, motion, RANDOM.nextFloat() * 6.28f);
    }

    private static Vec3 outward(Frame f, VizardMaskData.Mask mask, int t,
            double speed, double up) {
        Vec3 at = f.texel(mask, t);
        // The forward bias pushes debris off the face even from texels at the sides.
        Vec3 dir = f.direction(at).normalize().add(f.forward().scale(0.6));
        return dir.normalize().scale(speed * (0.7 + 0.6 * RANDOM.nextDouble()))
                .add((RANDOM.nextDouble() - 0.5) * 0.4, up + RANDOM.nextDouble() * 0.6,
                        (RANDOM.nextDouble() - 0.5) * 0.4);
    }

    /**
     * Damage chips: the texels whose break threshold lies between the old and
     * the new damage amount are thrown off, at most 90 of them.
     */
    private static void chips(Player player, VizardMaskData.Mask mask, int before, int step, long start) {
        VizardMaskField field = fieldFor(player, mask);
        float lo = VizardMaskBreak.amount(before);
        float hi = VizardMaskBreak.amount(step);
        Frame f = frame(player, 0f, true);
        List<Integer> taken = new ArrayList<>();
        for (int t = 0; t < mask.count(); t++)
            if (field.s[t] >= lo && field.s[t] < hi) taken.add(t);
        // Above 90 texels the picks are random with repeats, so a texel can be thrown twice and
        // others not at all.
        int keep = Math.min(taken.size(), 90);
        List<PixelDebris.Piece> pieces = new ArrayList<>();
        int white = PixelDebris.color(0xFFFFFF, 0f);
        for (int i = 0; i < keep; i++) {
            // When every candidate fits, each is taken once in order.
            int t = taken.get(taken.size() <= keep ? i : RANDOM.nextInt(taken.size()));
            pieces.add(texelPiece(mask, t, f, start / 20.0 + RANDOM.nextDouble() * 0.08,
                    0.7 + RANDOM.nextDouble() * 0.5, outward(f, mask, t, 1.1, 0.6),
                    TEXEL * (1f + RANDOM.nextFloat() * 0.6f), 2,
                    white, PixelDebris.Motion.THROWN));
        }
        PixelDebris.add(maskTexture(mask), pieces);
    }

    /**
     * Knock-off: the still intact texels fly off as larger pieces from where
     * they sat on the mask, with a handful of embers among them.
     */
    private static void shards(Player player, VizardMaskData.Mask mask, int step, long start) {
        VizardMaskField field = fieldFor(player, mask);
        float amount = VizardMaskBreak.amount(step);
        Frame f = frame(player, 0f, true);
        List<Integer> intact = new ArrayList<>();
        for (int t = 0; t < mask.count(); t++)
            if (field.s[t] >= amount) intact.add(t);
        int keep = Math.min(intact.size(), 170);
        List<PixelDebris.Piece> pieces = new ArrayList<>();
        int white = PixelDebris.color(0xFFFFFF, 0f);
        for (int i = 0; i < keep; i++) {
            int t = intact.get(intact.size() <= keep ? i : RANDOM.nextInt(intact.size()));
            // Game ticks become seconds by dividing by 20; each 1.0 of pop delay adds 0.12 s.
            double t0 = start / 20.0 + field.pop[t] * 0.12; // staggered by the texel's pop delay
            pieces.add(texelPiece(mask, t, f, t0, 0.8 + RANDOM.nextDouble() * 0.6,
                    outward(f, mask, t, 2.2, 0.9),
                    TEXEL * (1.2f + RANDOM.nextFloat() * 0.8f), 2,
                    white, PixelDebris.Motion.THROWN));
        }
        int ember = PixelDebris.color(0xFF2A1A, 1.2f);
        // Ember texels are random picks with repeats among the intact ones; no embers when none
        // are intact.
        for (int i = 0; i < Math.min(30, intact.size()); i++) {
            int t = intact.get(RANDOM.nextInt(intact.size()));
            pieces.add(texelPiece(mask, t, f, start / 20.0 + field.pop[t] * 0.12,
                    0.45, outward(f, mask, t, 0.6, 0.3),
                    TEXEL, 3, ember, PixelDebris.Motion.DRIFT));
        }
        PixelDebris.add(maskTexture(mask), pieces);
    }

    /**
     * Break-off: a few of the still intact texels drift off as embers,
     * timed by how early each one dissolves.
     */
    private static void burnAway(Player player, VizardMaskData.Mask mask, int step, long start) {
        VizardMaskField field = fieldFor(player, mask);
        float amount = VizardMaskBreak.amount(step);
        Frame f = frame(player, 0f, true);
        List<PixelDebris.Piece> pieces = new ArrayList<>();
        int ember = PixelDebris.color(0xFF2A1A, 1.2f);
        for (int t = 0; t < mask.count(); t++) {
            if (field.s[t] < amount || RANDOM.nextFloat() > 0.08f) continue; // gone already, or not picked
            // Cells that dissolve earlier leave first.
            double rel = 0.08 + 0.30 * Math.clamp((field.dissolve[t] + 0.10) / 1.3, 0, 1);
            pieces.add(texelPiece(mask, t, f, start / 20.0 + rel, 0.4 + RANDOM.nextDouble() * 0.3,
                    outward(f, mask, t, 0.3, 0.4),
                    TEXEL, 3, ember, PixelDebris.Motion.DRIFT));
        }
        PixelDebris.add(maskTexture(mask), pieces);
    }

    private static VizardMaskField fieldFor(Player player, VizardMaskData.Mask mask) {
        return VizardMaskTextures.field(mask, VizardMaskBreak.pattern(player.getUUID()),
                VizardMaskBreak.seed(player.getUUID()));
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || DONS.isEmpty()) return;
        long now = mc.level.getGameTime();
        int ember = PixelDebris.color(0xFF2A1A, 1.2f);
        DONS.values().removeIf(don -> {
            double age = (now - don.start) / 20.0;
            // Dons scheduled more than one second ahead are treated as stale and dropped.
            if (age > INK_LENGTH || age < -1) return true; // expired
            if (age < 0) return false; // not started yet
            Entity entity = mc.level.getEntity(don.entityId);
            // A player not loaded right now keeps the don; it resumes when the entity is back, or
            // expires by age.
            if (!(entity instanceof Player player)) return false;
            VizardMaskData.Mask mask = VizardMaskData.mask(don.maskId);
            if (mask == null) return true;
            // Particles stream only where the front advanced since the last
            // tick; a receding front streams nothing.
            float front = VizardMaskData.front(age);
            // Front values fall as the reveal advances; only a lower front than last tick streams
            // particles.
            if (front >= don.lastFront) return false;
            VizardMaskField field = fieldFor(player, mask);
            Frame f = frame(player, 0f, false);
            List<PixelDebris.Piece> pieces = new ArrayList<>();
            for (int t = 0; t < mask.count(); t++) {
                float h = field.h[t];
                // Only texels whose height lies in the band crossed since last tick qualify, and
                // about one in eight of those is emitted.
                if (h > front && h <= don.lastFront && RANDOM.nextInt(8) == 0)
                    pieces.add(texelPiece(mask, t, f, now / 20.0,
                            0.35 + RANDOM.nextDouble() * 0.25, outward(f, mask, t, 0.25, 0.25),
                            TEXEL, 3, ember, PixelDebris.Motion.DRIFT));
            }
            // Updated only after an advance, so a receding front waits until it passes its
            // previous lowest point.
            don.lastFront = front;
            PixelDebris.add(maskTexture(mask), pieces);
            return false;
        });
    }

    // ---- rendering -----------------------------------------------------------

    private static void submit(SubmitCustomGeometryEvent event) {
        // Pending clips are baked only while a don runs and a camera is available.
        if (DONS.isEmpty() || !DeathdealingBakedClips.hasPending()) return;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        DeathdealingBakedClips.bakePending(event.getSubmitNodeCollector(), camera);
    }

    private static final class InkSource implements ExplodeVfxBatch.LiveSource {

        @Override
        public boolean active() {
            return !DONS.isEmpty();
        }

        @Override
        public Identifier texture() {
            return INK_TEXTURE;
        }

        @Override
        public int write(VertexConsumer out, boolean warp, double now, Vec3 cam) {
            if (warp || DONS.isEmpty()) return 0;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return 0;
            DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(INK, INK_CLIP, INK_LENGTH);
            float[][] plan = VizardMaskData.inkPlan();
            if (baked == null || baked.vertices() == 0 || plan == null) return 0;
            // The baked clip holds one quad per streak, then one glint quad; vertex count split
            // evenly across them.
            int planes = plan.length + 1; // streaks + the trailing glint quad
            int per = baked.vertices() / planes; // vertices per streak
            // Fewer than four vertices per plane cannot hold a quad, so nothing is drawn.
            if (per < 4) return 0;
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            int written = 0;
            int argb = PixelDebris.color(0xFF2A1A, 1.0f);
            for (Don don : DONS.values()) {
                double sec = (now - don.start) / 20.0;
                if (sec < 0 || sec > INK_LENGTH) continue;
                Entity entity = mc.level.getEntity(don.entityId);
                if (!(entity instanceof Player player)) continue;
                Frame f = frame(player, partial, false);
                float[] pos = sample(baked, sec);
                for (int i = 0; i < plan.length; i++) {
                    float t0 = plan[i][0], t1 = plan[i][1];
                    if (sec < t0 || sec > t1) continue;
                    // Fade each streak in and out within its own time span.
                    float opacity = (float) Math.min(Math.clamp((sec - t0) / 0.05, 0, 1),
                            Math.clamp((t1 - sec) / 0.03, 0, 1));
                    written += streak(out, pos, baked.uv(), i * per, f, cam, 6, argb, opacity, 1f);
                }
                // The last quad flares briefly after 1.4 seconds, then shrinks away.
                float glint = sec < 1.4 ? 0f
                        : sec < 1.47 ? (float) Mth.lerp((sec - 1.4) / 0.07, 1.0, 0.6)
                        : (float) Math.max(0.0, Mth.lerp((sec - 1.47) / 0.09, 0.6, 0.0));
                if (glint > 0.01f)
                    written += streak(out, pos, baked.uv(), plan.length * per, f, cam,
                            3, PixelDebris.color(0xFF2A1A, 1.6f), 1f, glint);
            }
            return written;
        }
    }

    private static float[] sample(DeathdealingBakedClips.Baked baked, double seconds) {
        int n = baked.steps().length;
        // Maps time onto the step index range; with 5 steps over 2 s, 1.0 s gives step 2.0. The
        // floor of length guards a zero-length clip.
        double fstep = Math.clamp(seconds, 0, baked.length()) * (n - 1) / Math.max(1e-6, baked.length());
        // Clamping to the last step keeps the end of the clip from indexing past the array.
        int i0 = Math.min(n - 1, (int) Math.floor(fstep));
        int i1 = Math.min(n - 1, i0 + 1);
        float k = (float) (fstep - i0);
        float[] from = baked.steps()[i0], to = baked.steps()[i1];
        float[] out = new float[from.length];
        for (int i = 0; i < out.length; i++) out[i] = from[i] + (to[i] - from[i]) * k;
        return out;
    }

    /**
     * One clip quad written as a camera-facing streak: the quad keeps its long
     * axis, and its width is turned to face the camera. Opacity goes into the
     * second uv2 value, scale shrinks the streak around its centre.
     */
    private static int streak(VertexConsumer out, float[] pos, float[] uv, int v0,
            Frame f, Vec3 cam, int mode, int argb, float opacity, float scale) {
        Vec3[] p = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            int o = (v0 + k) * 3;
            p[k] = f.geo(pos[o], pos[o + 1], pos[o + 2]);
        }
        Vec3 centre = p[0].add(p[1]).add(p[2]).add(p[3]).scale(0.25);
        Vec3 e1 = p[1].subtract(p[0]), e2 = p[3].subtract(p[0]);
        boolean e1Long = e1.lengthSqr() >= e2.lengthSqr();
        Vec3 axis = (e1Long ? e1 : e2).normalize(); // the streak's length
        Vec3 across = e1Long ? e2 : e1;
        double width = across.length();
        if (width < 1e-6) return 0; // degenerate quad: nothing to draw
        across = across.scale(1.0 / width);
        // The width points perpendicular to both the long axis and the view direction, so the
        // streak faces the camera.
        Vec3 side = axis.cross(cam.subtract(centre));
        if (side.lengthSqr() < 1e-10) return 0; // camera on the stroke
        side = side.normalize();
        // Flipping to match the original across direction keeps each corner on its original side,
        // so UVs stay attached to the right corners.
        if (side.dot(across) < 0) side = side.scale(-1); // keep corner pairing
        // The second uv2 value carries transparency: opacity 1 gives 0, opacity 0 gives 255.
        int a = Math.round((1f - Math.clamp(opacity, 0f, 1f)) * 255);
        for (int k = 0; k < 4; k++) {
            Vec3 d = p[k].subtract(centre);
            double a2 = d.dot(axis);
            double sign = d.dot(across) >= 0 ? 1 : -1;
            Vec3 at = centre.add(axis.scale(a2 * scale))
                    .add(side.scale(sign * width * 0.5 * scale))
                    .subtract(cam);
            out.addVertex((float) at.x, (float) at.y, (float) at.z)
                    .setUv(uv[(v0 + k) * 2], uv[(v0 + k) * 2 + 1])
                    .setColor(argb)
                    .setUv2(mode, a);
        }
        return 4;
    }

    // ---- registration --------------------------------------------------------

    private static boolean registered;

    public static void register(IEventBus modBus) {
        // Guards against adding the listeners twice when register is called again.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(VizardMaskEffects::tick);
        NeoForge.EVENT_BUS.addListener(VizardMaskEffects::submit);
        // A different world has different entities: forget them all.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            DONS.clear();
            PixelDebris.clear();
        });
        ExplodeParticleBridge.registerLive(new InkSource());
    }

    /** Plays the effect for a mask cue on this player. */
    static void onCue(Player player, VizardMaskVfxClient.State state, int kind, long now) {
        VizardMaskData.Mask mask = VizardMaskData.mask(state.maskId);
        if (mask == null) return;
        switch (kind) {
            case 0 -> {
                DONS.put(player.getId(), new Don(player.getId(), mask.id(), now));
                // Requesting the clip at cue time lets it bake before the ink is first drawn.
                DeathdealingBakedClips.get(INK, INK_CLIP, INK_LENGTH); // warm the clip
            }
            case 1 -> {
                DONS.remove(player.getId());
                burnAway(player, mask, state.step, now);
            }
            case 2 -> {
                DONS.remove(player.getId());
                shards(player, mask, state.step, now);
            }
            case 3 -> {
                // Burst each damage step once, on its own step cue.
                if (state.stepTick == now && state.step > state.stepBefore)
                    chips(player, mask, state.stepBefore, state.step, now);
            }
            default -> {}
        }
    }
}
