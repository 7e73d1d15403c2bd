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

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightSource;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSparkleEmitter;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.VfxGlowMaterials;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * GeckoLib-Renderer für EINEN Teil des {@code sankt_zwinger}-VFX.
 * Eine Instanz pro {@link Kind} und {@link Layer} ⇒ Model/Texture je Teil-
 * Identität.
 *
 * <p>Zwei Ebenen-Pässe:
 * <ul>
 *   <li>{@link Layer#REIATSU} — der Reiatsu-Kern: Vanilla-Pass, am Shader-Pfad
 *       zusätzlich ein Reiatsu-Materialknoten; {@code lit_*}-Bones sind VÖLLIG
 *       VERSTECKT.</li>
 *   <li>{@link Layer#LIT} — nur die {@code lit_*}-Subtrees: Vanilla-Pass plus
 *       die {@code _glow}-Maske, am Shader-Pfad als Reiatsu-Knoten, sonst als
 *       eigene Glow-Geometrie.</li>
 * </ul></p>
 */
public class SanktZwingerVfxRenderer
        extends GeoObjectRenderer<SanktZwingerVfxObject, SanktZwingerVfxRenderer.Frame, GeoRenderState> {

    /**
     * Key for the per-frame state in the render data; read by this renderer and by
     * SanktZwingerVfxObject's controller.
     */
    public static final DataTicket<Frame> FRAME =
            DataTicket.create("bleachcraft_sankt_zwinger_vfx_frame", Frame.class);

    /** Teil-Identitäten des {@code sankt_zwinger}-VFX. */
    public enum Kind {
        BANDS("sankt_zwinger_bands", true, false),
        SIGIL("sankt_zwinger_sigil", false, true),
        COLUMN_CROSS("sankt_zwinger_column_cross", true, true),
        COLUMN_HAGAL("sankt_zwinger_column_hagal", true, true),
        HALO("sankt_zwinger_halo", false, true),
        STRIKE("sankt_zwinger_strike", true, true),
        WARD("sankt_zwinger_ward", false, true);

        public final Identifier model;
        public final Identifier texture;
        /** Leuchtmaske für den {@link Layer#LIT}-Pass. */
        public final Identifier glow;
        /** Hat eine {@link Layer#LIT}-Schicht. */
        public final boolean lit;
        /** Hat den Reiatsu-Kern ({@link Layer#REIATSU}-Pass). */
        public final boolean reiatsu;

        Kind(String assetName, boolean lit, boolean reiatsu) {
            this.model = Identifier.fromNamespaceAndPath("bleachcraft", assetName);
            this.texture = Identifier.fromNamespaceAndPath(
                    "bleachcraft", "textures/vfx/" + assetName + ".png");
            this.glow = Identifier.fromNamespaceAndPath(
                    "bleachcraft", "textures/vfx/" + assetName + "_glow.png");
            this.lit = lit;
            this.reiatsu = reiatsu;
        }

        public boolean has(Layer layer) {
            // Any layer other than LIT counts as REIATSU.
            return layer == Layer.LIT ? this.lit : this.reiatsu;
        }
    }

    /** Die zwei Ebenen-Pässe jedes Teils. */
    public enum Layer { REIATSU, LIT }

    /**
     * @param color        RGB-Farbe; ohne Shader direkt gemalt, mit Shader ins
     *                     Material übernommen
     * @param profile      Reiatsu-Profil-Snapshot für das Shader-Material
     * @param alpha        Sichtbarkeit, auf 0..1 geklemmt
     * @param distanceSq   quadrierter Abstand, an den Reiatsu-Knoten weitergereicht
     */
    public record Frame(
            String key,
            String clip,
            double seconds,
            boolean loop,
            Vec3 position,
            Quaternionf rotation,
            Vector3f scale,
            int color,
            ReiatsuProfileSnapshot profile,
            float alpha,
            double distanceSq) {
    }

    private static final int FULL_BRIGHT = 15728880;

    private final Kind kind;
    private final Layer layer;

    /** Anteil der Frame-Farbe in der sonst weißen LIT-Tönung. */
    static final float LIT_TINT = 0.25F;
    /** Weißanteil der Glow-Farbe ohne Shader. */
    static final float GLOW_WHITE = 0.35F;
    static final String LIT_PREFIX = "lit_";

    public SanktZwingerVfxRenderer(Kind kind, Layer layer) {
        super(new Model(kind));
        this.kind = kind;
        this.layer = layer;
    }

    public Kind kind() {
        return kind;
    }

    public Layer layer() {
        return layer;
    }

    @Override
    public void addRenderData(SanktZwingerVfxObject animatable, Frame frame,
                              GeoRenderState state, float partialTick) {
        state.addGeckolibData(FRAME, frame);
        // Treibt die Clip-Zeit aus der clip-lokalen Sekunde statt aus WORLD_TIME.
        state.addGeckolibData(DataTickets.TICK, frame.seconds() * 20.0D);
        state.addGeckolibData(DataTickets.PACKED_LIGHT, FULL_BRIGHT);
    }

    @Override
    public int getRenderColor(SanktZwingerVfxObject animatable, Frame frame, float partialTick) {
        int alpha = Math.round(Math.clamp(frame.alpha(), 0.0F, 1.0F) * 255.0F) << 24;
        if (this.layer == Layer.LIT) {
            // LIT uses the mostly white tint whether or not the shader is on; only the alpha is
            // taken from the frame.
            return alpha | (litTint(frame.color()) & 0xFFFFFF);
        }
        // Mit Shader bekommt der Vanilla-Pass eine feste Grundfarbe; die
        // Frame-Farbe wird nur ohne Shader gemalt.
        return alpha | ((ReiatsuShaderClient.isActive()
                ? 0x4A90D9 : frame.color()) & 0xFFFFFF);
    }

    @Override
    public RenderType getRenderType(GeoRenderState state, Identifier texture) {
        // Reiatsu-Schicht ohne Shader ⇒ Translucent; sonst Cutout.
        if (this.layer != Layer.LIT && !ReiatsuShaderClient.isActive()) {
            return RenderTypes.entityTranslucent(texture);
        }
        return RenderTypes.entityCutout(texture);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
        Frame frame = pass.getGeckolibData(FRAME);
        if (frame == null || frame.position() == null) return;
        // Position relativ zur Kamera.
        Vec3 eye = pass.cameraState().pos;
        pass.poseStack().translate(frame.position().x - eye.x,
                frame.position().y - eye.y, frame.position().z - eye.z);
        if (frame.rotation() != null) pass.poseStack().mulPose(frame.rotation());
        if (frame.scale() != null) {
            pass.poseStack().scale(frame.scale().x, frame.scale().y, frame.scale().z);
        }
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
        for (GeoBone bone : pass.model().boneLookup().get().values()) {
            BoneSnapshot snapshot = snapshots.get(bone);
            if (snapshot == null) continue;
            // Nullskala versteckt den Bone samt Kindern.
            if (hidden(snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ())) {
                // Zero scale wins over both layer rules and hides the whole subtree.
                snapshot.skipRender(true).skipChildrenRender(true);
                continue;
            }
            if (this.layer == Layer.REIATSU) {
                // REIATSU-Pass: ALLE lit_*-Subtrees VÖLLIG VERSTECKT.
                boolean lit = bone.name().startsWith(LIT_PREFIX);
                // Only the lit_ bone is tested here, but hiding its children takes out its whole
                // subtree.
                snapshot.skipRender(lit).skipChildrenRender(lit);
            } else {
                // LIT-Pass: nur Bones in einem lit_*-Subtree rendern; die Kinder
                // werden weiter besucht.
                snapshot.skipRender(!inLitSubtree(bone)).skipChildrenRender(false);
            }
        }
    }

    /** True ⇔ {@code bone} oder einer seiner Vorfahren ein {@code lit_*}-Bone
     *  ist. */
    static boolean inLitSubtree(GeoBone bone) {
        // Walks up to the root; the cost grows with bone depth and is paid for every bone on every
        // LIT pass.
        for (GeoBone b = bone; b != null; b = b.parent()) {
            if (b.name().startsWith(LIT_PREFIX)) return true;
        }
        return false;
    }

    @Override
    public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass,
                                  OrderedSubmitNodeCollector submitNodeCollector, RenderType renderType) {
        Frame frame = pass.getGeckolibData(FRAME);
        if (frame == null) return;

        if (this.layer == Layer.LIT) {
            submitLit(pass, submitNodeCollector, renderType, frame);
            return;
        }

        if (!ReiatsuShaderClient.isActive()) {
            // Shader aus ⇒ nur der Vanilla-Pass der Reiatsu-Schicht.
            super.submitRenderTasks(pass, submitNodeCollector, renderType);
            return;
        }

        // Shader-Pfad der REIATSU-Schicht: zuerst der Vanilla-Pass als Basis,
        // danach der Reiatsu-Materialknoten darüber.
        super.submitRenderTasks(pass, submitNodeCollector, renderType);
        ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                ReiatsuShaderDescriptor.defaultSpiritBow(), frame.profile(), frame.color());
        // Frame alpha with white RGB; the colour comes from the material.
        int renderColor = pass.renderColor() & 0xFF000000 | 0x00FFFFFF;
        submitNodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                node(pass, frame, this.kind.texture, material, renderColor, ""));
    }

    /** LIT-Pass: zuerst der Vanilla-Pass, danach die Glow-Maske — mit Shader als
     *  Reiatsu-Knoten, sonst als eigene Glow-Geometrie. */
    private void submitLit(RenderPassInfo<GeoRenderState> pass,
                           OrderedSubmitNodeCollector submitNodeCollector,
                           RenderType renderType, Frame frame) {
        // The alpha already holds the clamped frame alpha from getRenderColor.
        int alpha = pass.renderColor() & 0xFF000000;

        if (ReiatsuShaderClient.isActive()) {
            super.submitRenderTasks(pass, submitNodeCollector, renderType);
            ReiatsuMaterialState material = ReiatsuMaterialState.resolve(
                    ReiatsuShaderDescriptor.lichtRegenBurst(),
                    frame.profile(), frame.color());
            submitNodeCollector.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    node(pass, frame, this.kind.glow, material, alpha | 0xFFFFFF, "_glow"));
            return;
        }

        // Computed before the lambda because the callback captures it and runs later.
        int glowColor = alpha | glowTint(frame.color());

        // Vanilla-Pass der LIT-Schicht.
        super.submitRenderTasks(pass, submitNodeCollector, renderType);

        // Glow-Maske als eigene Geometrie mit der Glow-Farbe.
        PoseStack poses = pass.poseStack();
        submitNodeCollector.submitCustomGeometry(poses, VfxGlowMaterials.glow(this.kind.glow),
                (pose, buffer) -> {
                    // Same protected push, set, pop as the Reiatsu node, so the shared pose stack
                    // is left unchanged.
                    poses.pushPose();
                    try {
                        poses.last().set(pose);
                        pass.renderPosed(() -> pass.model().render(pass, buffer,
                                pass.packedLight(), pass.packedOverlay(), glowColor));
                    } finally {
                        poses.popPose();
                    }
                });
    }

    private ReiatsuSubmitNode node(RenderPassInfo<GeoRenderState> pass, Frame frame,
                                   Identifier texture, ReiatsuMaterialState material,
                                   int renderColor, String diagnosticSuffix) {
        PoseStack poses = pass.poseStack();
        return new ReiatsuSubmitNode(
                poses.last(),
                texture,
                material,
                ReiatsuRenderContext.WORLD,
                (pose, buffer) -> {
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
                this.kind.model.getPath() + diagnosticSuffix,
                ReiatsuSparkleEmitter.none(),
                ReiatsuLightSource.origin(),
                ReiatsuLightAnchor.none());
    }

    /** Farbe der {@link Layer#LIT}-Schicht: Weiß mit {@link #LIT_TINT} Anteil der Frame-Farbe. */
    static int litTint(int rgb) {
        // With LIT_TINT 0.25 and a red frame colour 0xFF0000, the result is 0xFFBFBF: red stays
        // 255, and green and blue round to 191.
        return mix(0xFFFFFF, rgb, LIT_TINT);
    }

    /** Glow-Farbe ohne Shader: Reiatsu-Glühfarbe mit {@link #GLOW_WHITE} Weißanteil. */
    static int glowTint(int rgb) {
        // The glow colour is moved 35% towards white; channel 0 becomes round(0.35 * 255) = 89.
        return mix(ReiatsuColor.glowRgb(rgb), 0xFFFFFF, GLOW_WHITE);
    }

    /** {@code fraction} Anteil von {@code bRgb} über {@code aRgb}. */
    static int mix(int aRgb, int bRgb, float fraction) {
        // Each channel is rounded on its own, so the result stays in the 0..255 range for fraction
        // 0..1; values outside that range are not clamped.
        int r = Math.round(((aRgb >> 16) & 0xFF) * (1F - fraction)
                + ((bRgb >> 16) & 0xFF) * fraction);
        int g = Math.round(((aRgb >> 8) & 0xFF) * (1F - fraction)
                + ((bRgb >> 8) & 0xFF) * fraction);
        int b = Math.round((aRgb & 0xFF) * (1F - fraction) + (bRgb & 0xFF) * fraction);
        // The alpha byte is always zero; callers OR in their own alpha.
        return (r << 16) | (g << 8) | b;
    }

    static boolean hidden(float scaleX, float scaleY, float scaleZ) {
        return Math.abs(scaleX * scaleY * scaleZ) < 1.0E-9F;
    }

    /** Jede Teil-Identität ihr EIGENES Model/Texture. */
    private static final class Model extends GeoModel<SanktZwingerVfxObject> {
        private final Kind kind;

        private Model(Kind kind) {
            this.kind = kind;
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return this.kind.model;
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return this.kind.texture;
        }

        @Override
        public Identifier getAnimationResource(SanktZwingerVfxObject animatable) {
            return this.kind.model;
        }
    }
}
