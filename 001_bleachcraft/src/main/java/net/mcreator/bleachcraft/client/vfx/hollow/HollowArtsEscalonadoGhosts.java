/*
 * Draws five afterimage copies of the player body for each nearby ESCALON_3 cast, once register
 * has hooked submit into the custom-geometry event. Each frame, submit keeps casts inside the
 * lab-tick window and within 160 blocks of the camera, bakes the body clip lazily, then draw
 * places every copy on an arc from the cast frame origin to the caster's tick-34 position. Sampled
 * meshes are cached statically per copy index, so every cast shares the same poses.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.geckolib.cache.model.GeoBone;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.deathdealing.EnhancedHirenkyakuClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Escalonado 3 ▸ gêmeos (afterimages) do corpo que saem dos pés da caster e seguem em arco até a posição
 * dela no tick 34. Ativo entre os ticks 32 e 43.9 do cast.
 */
final class HollowArtsEscalonadoGhosts {

    /** Clipe de animação de onde saem as poses dos gêmeos. */
    static final String CLIP = "hollow_escalon_3";
    private static final double CLIP_SECONDS = 2.2;
    /** Corpo do jogador sem a camada da cabeça (bipedHeadwear). */
    static final DeathdealingBakedClips.Source BODY = new DeathdealingBakedClips.Source("hollow_arts_body",
            HumanoidPlayerAssetCatalog.bodyRuntimeModel(false), HumanoidPlayerAssetCatalog.bodyTexture(false, false),
            Identifier.fromNamespaceAndPath("bleachcraft", "player_hollow_arts"),
            b -> !under(b, "bipedHeadwear"));
    /** Malhas amostradas por gêmeo: [normal, inflada]. */
    private static final DeathdealingDraw.Mesh[][] BODIES = new DeathdealingDraw.Mesh[5][];

    private static boolean registered;

    private HollowArtsEscalonadoGhosts() {}

    /** Idempotente. */
    static synchronized void register() {
        // The flag plus synchronized keeps the listener from being added twice, even by concurrent
        // calls.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(HollowArtsEscalonadoGhosts::submit);
    }

    private static boolean under(GeoBone bone, String prefix) {
        // Tests the bone itself and then each ancestor, so bones nested anywhere under a headwear
        // bone are excluded too.
        for (GeoBone b = bone; b != null; b = b.parent()) if (b.name().startsWith(prefix)) return true;
        return false;
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        DeathdealingBakedClips.Baked baked = null;
        boolean any = false;
        for (var cast : HollowArtsClient.casts()) {
            if (cast.move != HollowArtsMath.Move.ESCALON_3) continue;
            double t = cast.labTick(partial);
            // Casts that ended are cut at endLab even if the window is still open.
            if (t < 32 || t > 43.9 || (cast.ended() && t >= cast.endLab())) continue;
            if (cast.feet.distanceTo(camera.pos) > 160) continue;
            if (!any) {
                any = true;
                // enquanto o clipe não está assado, não desenha nada neste frame
                baked = DeathdealingBakedClips.get(BODY, CLIP, CLIP_SECONDS);
                // Baking is attempted once per frame and only when some cast qualifies; until it
                // is ready, pending bakes are submitted and the frame is abandoned, later casts
                // included.
                if (baked == null) {
                    if (DeathdealingBakedClips.hasPending()) DeathdealingBakedClips.bakePending(collector, camera);
                    return;
                }
            }
            // Rotating +X by the camera orientation gives the camera's right axis in world space.
            draw(collector, camera.pos, cast, t, baked, camera.orientation.transform(new Vector3f(1, 0, 0)));
        }
    }

    private static void draw(SubmitNodeCollector collector, Vec3 cam, HollowArtsClient.Cast cast, double t,
            DeathdealingBakedClips.Baked baked, Vector3f r) {
        double[] home = {0, 0, 0};
        double[] over = HollowArtsEscalonadoRenderer.casterAt(cast, 34.0);
        float[] right = {r.x, r.y, r.z};
        // Unpacks a 0xRRGGBB int into 0..1 channels.
        float[] tint = {((cast.rgb >> 16) & 255) / 255f, ((cast.rgb >> 8) & 255) / 255f, (cast.rgb & 255) / 255f};
        float facing = (float) Math.toRadians(180.0f - cast.yaw);
        for (int k = 0; k < 5; k++) {
            double f = k / 5.0;
            double born = 32.0 + k * 0.4;
            double until = 34.5 + k * 0.5;
            double local = (t - born) / 20.0;
            // Age holds at 0.08 until `until`, then climbs to 1 over 0.32 s (6.4 ticks): copy 0
            // shows from tick 32 to 40.9, copy 4 from 33.6 to 42.9.
            double age = t < until ? 0.08 : 0.08 + 0.92 * (((t - until) / 20.0) / 0.32);
            // pisca nos primeiros 0.1 s de vida
            boolean on = local >= 0 && age < 1.0
                    && (local >= 0.10 || Math.floor(local / 0.025) % 2 == 0);
            // During the first 0.1 s a copy shows only in even 0.025 s slots, giving the blink.
            if (!on) continue;
            DeathdealingDraw.Mesh[] body = BODIES[k];
            // Each copy samples its own pose at (1 + 0.45k)/20 s; a null sample leaves the slot
            // empty so it is retried next frame.
            if (body == null) {
                DeathdealingDraw.Mesh mesh = baked.sample((1.0 + k * 0.45) / 20.0, false);
                if (mesh == null) continue;
                body = new DeathdealingDraw.Mesh[] {mesh, DeathdealingDraw.inflated(mesh, 0.035f)};
                BODIES[k] = body;
            }
            // Smoothstep of f; since f stops at 0.8, the last copy reaches only 0.896 of the way.
            double e = f * f * (3 - 2 * f);
            // posição ao longo de um arco entre o início e a caster
            double[] pos = HollowCeroXMath.lerp(home, over, e);
            // Lift peaks mid-arc: copy 2 (f = 0.4) rises about 0.86 blocks.
            pos[1] += 0.9 * Math.sin(Math.PI * f);
            Vec3 feet = cast.frame().toWorld(pos);
            EnhancedHirenkyakuClient.afterimage(collector, feet, cam, body[0], body[1],
                    facing, (float) age, (float) (t / 20.0), tint, right);
        }
    }

}
