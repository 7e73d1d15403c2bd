/*
 * Renders one part of the sankt_bogen effect per Kind, each part with its own model, texture and
 * shader material. addRenderData stores the per-frame Frame under FRAME, drives the animation tick
 * from the frame's clip-local seconds and forces full-bright light; the later pass methods read it
 * back. adjustRenderPose places the model relative to the camera, adjustModelBonesForRender hides
 * zero-scale bones, and submitRenderTasks picks either the vanilla translucent pass or a single
 * Reiatsu node, depending on whether the Reiatsu shader is active.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * GeckoLib-Renderer für die VFX {@code sankt_bogen}. Eine Instanz pro
 * {@link Kind} ⇒ jede Teil-Identität hat ihr EIGENES Model/Texture.
 *
 * <p>Eingabe ist ein pro Frame gebauter {@link Frame}. Der Renderer addet ihn
 * als Render-Data: {@link DataTickets#TICK} treibt die Clip-Abtastzeit aus der
 * clip-lokalen Sekunde, {@link #adjustRenderPose} setzt Position/Drehung/Skala.</p>
 *
 * <p>Materialwahl:
 * <ul>
 *   <li><b>Reiatsu-Shader aktiv</b>: ein Reiatsu-Knoten mit dem Burst-Material
 *       (für {@link Kind#burstMaterial}) bzw. dem Standard-Bogenmaterial.</li>
 *   <li><b>Kein Reiatsu-Shader</b>: ein normaler Translucent-Pass.</li>
 * </ul>
 */
public class SanktBogenVfxRenderer
        extends GeoObjectRenderer<SanktBogenVfxObject, SanktBogenVfxRenderer.Frame, GeoRenderState> {

    /**
     * Carries the Frame from addRenderData into the pass methods, which do nothing for a part
     * whose render state lacks it.
     */
    public static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_sankt_bogen_vfx_frame", Frame.class);
    /**
     * Packed light applied to every part, so the effect is not dimmed by world lighting.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Each constant derives both resource ids from its asset name; for example IMPACT yields model
     * bleachcraft:sankt_bogen_impact and texture bleachcraft:textures/vfx/sankt_bogen_impact.png.
     */
    public enum Kind {
        BOW("sankt_bogen_bow", false),
        ARROW("sankt_bogen_arrow", false),
        IMPACT("sankt_bogen_impact", true),
        BURST("sankt_bogen_burst", true),
        SUMMON("sankt_bogen_summon", true);

        public final Identifier model;
        public final Identifier texture;
        /** Nutzt das {@code lichtRegenBurst}-Material statt des Standard-Bogenmaterials. */
        public final boolean burstMaterial;

        Kind(String assetName, boolean burstMaterial) {
            this.model = Identifier.fromNamespaceAndPath("bleachcraft", assetName);
            this.texture = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/" + assetName + ".png");
            this.burstMaterial = burstMaterial;
        }
    }

    /**
     * Voll aufgelöster Darstellungszustand eines VFX-Teils für genau einen Frame.
     *
     * @param profile  Reiatsu-Profil-Snapshot für das Shader-Material
     * @param alpha    Sichtbarkeit, auf 0..1 geklemmt
     * @param distanceSq quadrierter Abstand, an den Reiatsu-Knoten weitergereicht
     */
    public record Frame(
            String key, String clip, double seconds, boolean loop,
            Vec3 position, Quaternionf rotation, Vector3f scale,
            int color, ReiatsuProfileSnapshot profile, float alpha, double distanceSq
    ) {}

    /**
     * Fixed per instance; it selects the model resources and, through burstMaterial, the shader
     * descriptor.
     */
    private final Kind kind;

    /**
     * The Model and the renderer are built from the same Kind, so textures and material always
     * match the part.
     */
    public SanktBogenVfxRenderer(Kind kind) {
        super(new Model(kind));
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void addRenderData(SanktBogenVfxObject animatable, Frame frame,
                              GeoRenderState state, float partialTick) {
        // Stored first so that adjustRenderPose and submitRenderTasks can find the frame later in
        // the pass.
        state.addGeckolibData(FRAME, frame);
        // Treibt die Clip-Zeit aus der clip-lokalen Sekunde statt aus WORLD_TIME.
        state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0D);
        state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
    }

    @Override
    public int getRenderColor(SanktBogenVfxObject animatable, Frame frame, float partialTick) {
        // Alpha is clamped before scaling, so 1.2 gives 255 and 0.5 gives round(127.5) = 128,
        // shifted into the top byte as 0x80000000.
        int alpha = Math.round(Math.clamp(frame.alpha(), 0.0F, 1.0F) * 255.0F) << 24;
        // Only the low 24 bits of the frame colour are kept, so any alpha bits in it are dropped;
        // colour 0x4A90D9 at alpha 0.5 gives 0x804A90D9.
        return alpha | (frame.color() & 0xFFFFFF);
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        // Always translucent, so the alpha from getRenderColor blends in both shader states.
        return RenderTypes.entityTranslucent(texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        // Without a position no transform is applied at all, including rotation and scale.
        if (frame == null || frame.position() == null) return;
        // Position relativ zur Kamera.
        Vec3 eye = pass.cameraState().pos;
        // Translate, then rotate, then scale: rotation pivots on the frame position and the scale
        // acts along the rotated axes.
        pass.poseStack().translate(frame.position().x - eye.x,
                frame.position().y - eye.y, frame.position().z - eye.z);
        if (frame.rotation() != null) pass.poseStack().mulPose(frame.rotation());
        if (frame.scale() != null) {
            pass.poseStack().scale(frame.scale().x, frame.scale().y, frame.scale().z);
        }
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
        // Every bone is visited each frame, and both skip flags are written explicitly, so a bone
        // whose scale becomes non-zero is drawn again.
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null) continue;
            // Nullskala versteckt den Bone samt Kindern.
            boolean hidden = hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
                                  OrderedSubmitNodeCollector submitNodeCollector, RenderType renderType) {
        Frame frame = pass.getGeckolibData(FRAME);
        // Without a frame nothing is submitted, not even the vanilla pass.
        if (frame == null) return;
        if (!ReiatsuShaderClient.isActive()) {
            // Shader aus: normaler Vanilla-Pass.
            super.submitRenderTasks(pass, submitNodeCollector, renderType);
            return;
        }

        // Shader aktiv: ein Reiatsu-Knoten statt des Vanilla-Passes; Alpha aus der
        // Render-Farbe, RGB weiß.
        ReiatsuShaderDescriptor descriptor = kind.burstMaterial ? ReiatsuShaderDescriptor.lichtRegenBurst()
                : ReiatsuShaderDescriptor.defaultSpiritBow();
        // The frame colour reaches the material here rather than the vertex colour.
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(descriptor, frame.profile(), frame.color());
        // Keeps only the alpha byte and sets RGB to white, so tint comes from the material;
        // 0x804A90D9 becomes 0x80FFFFFF.
        int white = pass.renderColor() & 0xFF000000 | 0x00FFFFFF;
        // On this path the Reiatsu node replaces the vanilla pass; the model is drawn once,
        // through the node.
        submitNodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                node(pass, frame, kind.texture, material, white));
    }

    /**
     * Builds a deferred submit whose callback replays the model render later with the pose it is
     * handed, using the pass's light, overlay and the given colour.
     */
    private ReiatsuSubmitNode node(RenderPassInfo<GeoRenderState> pass, Frame frame,
                                   Identifier texture, ReiatsuMaterialState material, int renderColor) {
        PoseStack poses = pass.poseStack();
        return new ReiatsuSubmitNode(
                poses.last(),
                texture,
                material,
                net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.WORLD,
                (pose, buffer) -> {
                    // The stack is pushed and popped around the replay so that overwriting its top
                    // with the supplied pose does not leak into later rendering, even if rendering
                    // throws.
                    poses.pushPose();
                    try {
                        poses.last().set(pose);
                        pass.renderPosed(() -> pass.model().render(
                                pass, buffer, pass.packedLight(), pass.packedOverlay(), renderColor));
                    } finally {
                        poses.popPose();
                    }
                },
                frame.distanceSq(),
                kind.model.getPath(),
                net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter.none(),
                net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource.origin(),
                net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor.none());
    }

    /** {@code true} ⇒ die Skala ist praktisch null, der Bone unsichtbar. */
    static boolean hidden(float scaleX, float scaleY, float scaleZ) {
        // The product is zero when any single axis is zero; scales 1, 1, 0 hide the bone, while
        // abs keeps mirrored (negative) scales visible.
        return Math.abs(scaleX * scaleY * scaleZ) < 1.0E-9F;
    }

    /** Jede Teil-Identität ihr EIGENES Model/Texture. */
    private static final class Model extends GeoModel<SanktBogenVfxObject> {
        /**
         * Model lookups ignore the render state and depend only on this Kind.
         */
        private final Kind kind;

        private Model(Kind kind) {
            this.kind = kind;
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return kind.model;
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return kind.texture;
        }

        @Override
        public Identifier getAnimationResource(SanktBogenVfxObject animatable) {
            // Animationen liegen unter derselben Ressource wie das Modell.
            return kind.model;
        }
    }
}
