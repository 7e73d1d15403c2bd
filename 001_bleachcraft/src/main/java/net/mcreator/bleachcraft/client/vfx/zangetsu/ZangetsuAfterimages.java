/*
 * Keeps a bounded, oldest-first list of ghost records and draws the live ones each frame as posed,
 * tinted body meshes. add() rejects a bad position, evicts from the front until there is room,
 * unpacks the palette into an RGB tint and requests the clip's baked frames. submit() finishes any
 * pending bakes, then walks the list, removing expired ghosts and passing ready ones to draw(),
 * which submits four passes per ghost. The list is private static state touched only by add, clear
 * and submit, and it is emptied whenever no level is loaded.
 */
package net.mcreator.bleachcraft.client.vfx.zangetsu;

import com.geckolib.cache.model.GeoBone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * The Zangetsu afterimages: standing ghosts of the player body at 0.9375 scale, each a
 * prebaked clip frame drawn with the deathdealing material. A ghost rises and fades over
 * its life and is then dropped; at most MAX are kept.
 */
final class ZangetsuAfterimages {
    /**
     * Cap on stored ghosts: add removes from the front until the size is below this before
     * appending, so at most 12 remain and the oldest go first.
     */
    static final int MAX = 12;
    private static final float PLAYER_SCALE = 0.9375F;

    /**
     * Bone filter for both bake sources: it walks parent links to the root and excludes the bone
     * if it or any ancestor has a name starting with "bipedHeadwear", so every child of such a
     * bone is dropped too.
     */
    private static boolean kept(GeoBone bone) {
        for (GeoBone b = bone; b != null; b = b.parent()) if (b.name().startsWith("bipedHeadwear")) return false;
        return true;
    }

    /**
     * The male and female sources differ only in bake name, model and texture; both use the same
     * animation and bone filter, and source(boolean) picks between them.
     */
    private static final DeathdealingBakedClips.Source MALE = new DeathdealingBakedClips.Source(
            "zangetsu_body_male", HumanoidPlayerAssetCatalog.bodyRuntimeModel(false),
            HumanoidPlayerAssetCatalog.bodyTexture(false, false), HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION,
            ZangetsuAfterimages::kept);
    private static final DeathdealingBakedClips.Source FEMALE = new DeathdealingBakedClips.Source(
            "zangetsu_body_female", HumanoidPlayerAssetCatalog.bodyRuntimeModel(true),
            HumanoidPlayerAssetCatalog.bodyTexture(true, false), HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION,
            ZangetsuAfterimages::kept);

    /**
     * born is a game tick, while life is compared against seconds in submit; tint holds 0..1 RGB
     * values; clipSeconds picks the single baked frame that is shown.
     */
    private record Ghost(Vec3 feet, float yaw, boolean female, String clip, double clipSeconds, double clipLength,
                         double born, float life, float[] tint) {
    }

    private static final List<Ghost> GHOSTS = new ArrayList<>();

    private ZangetsuAfterimages() {
    }

    private static DeathdealingBakedClips.Source source(boolean female) {
        return female ? FEMALE : MALE;
    }

    /** Requests the clip's baked frames ahead of use. */
    static void prebake(boolean female, String clip, double clipLength) {
        DeathdealingBakedClips.get(source(female), clip, clipLength);
    }

    /** Drop a standing ghost. The oldest ghosts are dropped beyond MAX; the clip's frames
     *  are requested right away. */
    static void add(Vec3 feet, float bodyYaw, boolean female, String clip, double clipSeconds, double clipLength,
                    double bornTick, float life, int palette) {
        // A null or non-finite position is ignored, so no NaN position reaches draw.
        if (feet == null || !feet.isFinite()) return;
        while (GHOSTS.size() >= MAX) GHOSTS.removeFirst();
        // Unpacks 0xRRGGBB, so 0x00BFFF gives {0, 191/255 ≈ 0.749, 1.0}.
        float[] tint = {((palette >> 16) & 255) / 255.0F, ((palette >> 8) & 255) / 255.0F, (palette & 255) / 255.0F};
        GHOSTS.add(new Ghost(feet, bodyYaw, female, clip, clipSeconds, clipLength, bornTick, life, tint));
        prebake(female, clip, clipLength);
    }

    static void clear() {
        GHOSTS.clear();
    }

    /** Bakes pending clips and draws the living ghosts. No camera this frame =
     *  nothing is submitted. */
    static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, ghosts are discarded rather than kept for a later world.
        if (mc.level == null) {
            GHOSTS.clear();
            return;
        }
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // Pending bakes run before the empty check, so clips requested through prebake still bake
        // when no ghost exists.
        if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(collector, camera);
        if (GHOSTS.isEmpty()) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        float time = DeathdealingDraw.time(partial);
        Vector3f r = camera.orientation.transform(new Vector3f(1, 0, 0));
        float[] right = {r.x, r.y, r.z};
        Iterator<Ghost> it = GHOSTS.iterator();
        while (it.hasNext()) {
            Ghost g = it.next();
            // Age in seconds from ticks, for example born 1000 and now 1030.5 gives 1.525 s. A
            // ghost is removed once it is past its life, or if it was born more than 20 ticks in
            // the future.
            double seconds = (now - g.born()) / 20.0;
            if (seconds > g.life() || seconds < -1) {
                it.remove();
                continue;
            }
            // A ghost born up to one second ahead is kept but not drawn until its birth tick.
            if (seconds < 0) continue;
            DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(source(g.female()), g.clip(),
                    g.clipLength());
            DeathdealingDraw.Mesh body = baked == null ? null
                    : baked.sample(g.clipSeconds(), false);
            if (body == null) continue; // not baked yet; skipped this frame
            // Mirrors yaw about 180 degrees, so yaw 0 gives π and yaw 90 gives π/2.
            float facing = (float) Math.toRadians(180f - g.yaw());
            draw(collector, g.feet(), camera.pos, body, DeathdealingDraw.inflated(body, 0.035F), facing,
                    (float) (seconds / g.life()), time, g.tint(), right);
        }
    }

    private static void draw(SubmitNodeCollector collector, Vec3 feet, Vec3 cam, DeathdealingDraw.Mesh body,
                             DeathdealingDraw.Mesh hull, float facing, float age, float time, float[] tint,
                             float[] right) {
        // The position is made camera-relative, and d2, the squared distance, goes to
        // DeathdealingDraw.submit with each pass.
        double fx = feet.x - cam.x;
        double fy = feet.y - cam.y;
        double fz = feet.z - cam.z;
        double d2 = fx * fx + fy * fy + fz * fz;
        // Four passes: centred body, body nudged to either side along the camera's right,
        // and the inflated hull.
        for (int pass = 0; pass < 4; pass++) {
            // Pass 1 shifts along +right and pass 2 along -right, by 0.035 blocks at birth up to
            // 0.085 at end of life; for example, age 0.5 gives 0.06.
            float nudge = pass == 1 ? 0.035F + age * 0.05F : pass == 2 ? -(0.035F + age * 0.05F) : 0;
            DeathdealingDraw.Batch b = new DeathdealingDraw.Batch(pass == 3 ? hull : body, 1);
            // The ghost rises 0.12 blocks over its life; only the x and z parts of the right
            // vector are applied.
            b.put(fx + right[0] * nudge, fy + age * 0.12F, fz + right[2] * nudge,
                    PLAYER_SCALE, PLAYER_SCALE, PLAYER_SCALE, facing, 1.0F, -1);
            DeathdealingMaterial.Builder m = DeathdealingDraw.poison(b, 8, time, 1.0F, age, fx, fy, fz, 1.0F)
                    .set(2, 0, 1, 0, pass)
                    .rgb(3, tint, 1.0F)
                    .rgb(8, new float[]{1.0F, 1.0F, 1.0F}, 1.0F);
            // Each pass gets its own key, and only the centred pass 0 passes a colour, the tint at
            // half alpha.
            DeathdealingDraw.submit(collector, m, b, d2, "zangetsu_afterimage_" + pass,
                    pass == 0 ? DeathdealingDraw.argb(tint, 0.5F) : 0);
        }
    }
}
