/*
 * Renders a SubmarineEntity inside a GUI rectangle through the picture-in-picture system. submit
 * extracts the entity's render state, marks it for preview with optional glowing bones, and queues
 * a State. That State holds the rectangle, a fit scale, an extra yaw turn, a copy of the current
 * pose and the scissor area. The registered Renderer later draws it into a texture from a fixed
 * pitched and yawed view plus the turn, offset by LIFT and DEPTH. project applies the same
 * offsets, rotation and scale to a model-space point, giving its position over the preview.
 */
package net.mcreator.bleachcraft.client.mount;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Set;

import net.mcreator.bleachcraft.client.render.entity.SubmarineRenderState;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class SubmarinePreview {
    // 預覽視角：PITCH 為俯視角（度）、YAW 為水平轉角（度）。
    static final float PITCH = 18F;
    static final float YAW = -38F;
    static final float LIFT = -2.15F; // 模型垂直位移
    static final float DEPTH = -0.86F; // 模型前後位移

    private SubmarinePreview() {}

    public static void register(IEventBus bus) {
        bus.addListener(SubmarinePreview::registerRenderer);
    }

    private static void registerRenderer(RegisterPictureInPictureRenderersEvent event) {
        event.register(State.class, Renderer::new);
    }

    /**
     * Shorthand for no extra turn, no glowing bones and zero glow.
     */
    public static void submit(
            GuiGraphicsExtractor graphics,
            SubmarineEntity submarine,
            int x0,
            int y0,
            int x1,
            int y1,
            float partialTick) {
        submit(graphics, submarine, x0, y0, x1, y1, partialTick, 0F, Set.of(), 0F);
    }

    public static void submit(
            GuiGraphicsExtractor graphics,
            SubmarineEntity submarine,
            int x0,
            int y0,
            int x1,
            int y1,
            float partialTick,
            float turn,
            Set<String> glowBones,
            float glow) {
        // Empty or inverted rectangles and removed entities draw nothing.
        if (x1 <= x0 || y1 <= y0 || submarine.isRemoved()) return;
        EntityRenderState extracted = Minecraft.getInstance()
                .getEntityRenderDispatcher()
                .extractEntity(submarine, partialTick);
        // Anything other than a SubmarineRenderState is skipped silently.
        if (!(extracted instanceof SubmarineRenderState renderState)) return;
        // Runs on the freshly extracted state before the preview fields are set.
        renderState.prepareForPreview();
        renderState.previewGlowBones = glowBones; // 指定預覽中要發光的骨骼
        renderState.previewGlow = glow;
        // The pose is copied into a new Matrix3x2f, so later changes to the graphics pose do not
        // reach the queued state.
        graphics.submitPictureInPictureRenderState(new State(
                renderState,
                x0,
                y0,
                x1,
                y1,
                scale(x0, y0, x1, y1),
                turn,
                new Matrix3x2f(graphics.pose()),
                graphics.peekScissorStack()));
    }

    /**
     * Fits 6.4 × 5.4 model units and takes the tighter axis: a 128 × 108 panel gives min(20, 20) =
     * 20 px per unit, and 128 × 54 gives 10.
     */
    static float scale(int x0, int y0, int x1, int y1) {
        return Math.min((x1 - x0) / 6.4F, (y1 - y0) / 5.4F);
    }

    // 把模型座標投影成螢幕座標（與 Renderer 同一套變換，原點為面板中心）。
    public static float[] project(int x0, int y0, int x1, int y1, float turn, float px, float py, float pz) {
        // Model coordinates are divided by 16, and x is negated. Screen y is subtracted from the
        // centre because it grows downward.
        Vector3f v = new Vector3f(-px / 16F, py / 16F + LIFT, pz / 16F + DEPTH);
        view(turn).transform(v);
        float scale = scale(x0, y0, x1, y1);
        return new float[] {(x0 + x1) / 2F + v.x * scale, (y0 + y1) / 2F - v.y * scale};
    }

    /**
     * In this composition the yaw (YAW + turn) acts on a vector first and the pitch second.
     */
    static Quaternionf view(float turn) {
        return new Quaternionf()
                .rotationX((float) Math.toRadians(PITCH))
                .rotateY((float) Math.toRadians(YAW + turn));
    }

    /**
     * bounds passes scissorArea to getBounds, so the preview is limited by the scissor active at
     * submit time.
     */
    public record State(
            SubmarineRenderState submarine,
            int x0,
            int y0,
            int x1,
            int y1,
            float scale,
            float turn,
            Matrix3x2f pose,
            @Nullable ScreenRectangle scissorArea)
            implements PictureInPictureRenderState {
        @Override
        public @Nullable ScreenRectangle bounds() {
            return PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea);
        }
    }

    public static final class Renderer extends PictureInPictureRenderer<State> {
        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            pose.scale(1F, -1F, -1F);
            pose.mulPose(view(state.turn()));
            pose.translate(0F, LIFT, DEPTH);
            CameraRenderState camera = new CameraRenderState();
            // The entity is submitted at the origin with a camera turned half a turn about Y.
            camera.orientation = new Quaternionf().rotateY((float) Math.PI);
            minecraft.getEntityRenderDispatcher().submit(
                    state.submarine(),
                    camera,
                    0D,
                    0D,
                    0D,
                    pose,
                    collector);
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            return height / 2F;
        }

        @Override
        protected String getTextureLabel() {
            return "bleachcraft submarine console";
        }
    }
}
