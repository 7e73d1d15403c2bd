/*
 * Renders entity previews into cached picture-in-picture textures for the character creator. State
 * carries each tile's content key, entity supplier, placement and zoom. Renderer compares the
 * content key with the one it last drew to decide whether to reuse its texture or render again.
 * Re-renders of non-live tiles draw on a static budget shared by all tiles. beginFrame has to run
 * each frame to refill it; otherwise changed tiles keep their old picture once the budget is
 * spent.
 */
package net.mcreator.bleachcraft.client.customization;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Hosts the entity tiles of the character creator as picture-in-picture renders.
 *
 * <p>Tiles are cached by their content key: once rendered, the texture is
 * reused every frame and the entity is only re-rendered when the key changes
 * ({@code textureIsReadyToBlit} declines otherwise). A small per-frame budget
 * keeps a state change from updating every tile in one frame.
 */
public final class CachedTilePictureInPicture {

    /** Re-renders allowed per frame. */
    private static final int RENDERS_PER_FRAME = 6;

    /**
     * Shared by every Renderer instance; it is only decremented by takeBudget and only refilled by
     * beginFrame.
     */
    private static int budget = RENDERS_PER_FRAME;

    private CachedTilePictureInPicture() {
    }

    public static void register(IEventBus modBus) {
        // Must be called on the mod event bus, because the renderer is added during that bus's
        // registration event.
        modBus.addListener(CachedTilePictureInPicture::registerRenderer);
    }

    private static void registerRenderer(RegisterPictureInPictureRenderersEvent event) {
        event.register(State.class, Renderer::new);
        // Also registers the fitted weapon preview's renderer.
        FittedWeaponPreview.registerRenderer(event);
    }

    /** Resets the per-frame re-render budget. */
    public static void beginFrame() {
        budget = RENDERS_PER_FRAME;
    }

    /**
     * Spends one unit and returns true, or returns false at zero without going negative. Example:
     * if seven cached tiles change in one frame, six re-render and the seventh keeps its old
     * texture until the next frame's beginFrame.
     */
    private static boolean takeBudget() {
        if (budget <= 0) {
            return false;
        }
        budget--;
        return true;
    }

    /** Entity-in-UI tile state, plus a cache key, a zoom factor and a live flag. */
    public static final class State implements PictureInPictureRenderState {

        private final String slot;
        private final String content;
        private final Supplier<@Nullable EntityRenderState> extract;
        private final Vector3fc translation;
        private final Quaternionfc rotation;
        private final int x0;
        private final int y0;
        private final int x1;
        private final int y1;
        private final float scale;
        private final Matrix3x2fc pose;
        private final @Nullable ScreenRectangle scissorArea;
        private final @Nullable ScreenRectangle bounds;
        private final float zoom;
        private final boolean live;

        public State(String slot, String content, Supplier<@Nullable EntityRenderState> extract,
                Vector3fc translation, Quaternionfc rotation, int x0, int y0, int x1, int y1, float scale,
                Matrix3x2fc pose, @Nullable ScreenRectangle scissorArea) {
            // Defaults to a zoom of 1 and a non-live tile, so the tile is cached by its content
            // key.
            this(slot, content, extract, translation, rotation, x0, y0, x1, y1, scale, pose, scissorArea, 1.0F, false);
        }

        public State(String slot, String content, Supplier<@Nullable EntityRenderState> extract,
                Vector3fc translation, Quaternionfc rotation, int x0, int y0, int x1, int y1, float scale,
                Matrix3x2fc pose, @Nullable ScreenRectangle scissorArea, float zoom, boolean live) {
            this.slot = slot;
            this.content = content;
            this.extract = extract;
            this.translation = translation;
            this.rotation = rotation;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.scale = scale;
            this.pose = pose;
            this.scissorArea = scissorArea;
            this.bounds = PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea);
            // A zoom below 1 is clamped to 1, so this factor can enlarge a tile but never shrink
            // it.
            this.zoom = Math.max(1.0F, zoom);
            this.live = live;
        }

        public int x0() { return x0; }
        public int y0() { return y0; }
        public int x1() { return x1; }
        public int y1() { return y1; }
        public float scale() { return scale; }
        public Matrix3x2fc pose() { return pose; }
        public @Nullable ScreenRectangle scissorArea() { return scissorArea; }
        public @Nullable ScreenRectangle bounds() { return bounds; }

        @Override
        public boolean equals(Object other) {
            // Only slot, width, height and scale are compared. Two states that differ in position,
            // content, rotation, zoom or liveness are equal; content changes are caught by the
            // drawn key instead.
            return other instanceof State state
                    && slot.equals(state.slot)
                    && x1 - x0 == state.x1 - state.x0
                    && y1 - y0 == state.y1 - state.y0
                    && Float.compare(scale, state.scale) == 0;
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, keeping the two consistent.
            return Objects.hash(slot, x1 - x0, y1 - y0, scale);
        }
    }

    static final class Renderer extends PictureInPictureRenderer<State> {

        /**
         * Content key of the last completed render. It is null before the first render and after a
         * render with no entity, which forces a render on the next frame.
         */
        private @Nullable String drawn;

        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        /**
         * Returning true reuses the existing texture; returning false makes the renderer call
         * renderToTexture again.
         */
        @Override
        protected boolean textureIsReadyToBlit(State state) {
            // Live tiles re-render every frame; others only when their
            // content key changes (budgeted).
            if (state.live || drawn == null) {
                return false;
            }
            // When the content is unchanged, no budget is spent.
            if (drawn.equals(state.content)) {
                return true;
            }
            // Re-render if the budget allows, otherwise keep the old texture this frame.
            return !takeBudget();
        }

        @Override
        protected void renderToTexture(State state, PoseStack poseStack, SubmitNodeCollector collector) {
            // The entity state is pulled only here, so building it costs nothing on frames where
            // the texture is reused.
            EntityRenderState renderState = state.extract.get();
            if (renderState == null) {
                // Clearing the key makes the next frame try again rather than treat an empty
                // texture as current.
                drawn = null;
                return;
            }
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            // Magnify the tile by its zoom factor.
            poseStack.scale(state.zoom, state.zoom, 1.0F);
            // The translation comes after the zoom scale, so it is multiplied by the zoom. With
            // zoom 2, a translation of 1 moves the entity 2 units.
            poseStack.translate(state.translation.x(), state.translation.y(), state.translation.z());
            poseStack.mulPose(state.rotation);
            CameraRenderState camera = new CameraRenderState();
            // The camera is turned half a turn about the vertical axis before the entity is
            // submitted.
            camera.orientation = new Quaternionf().rotateY(Mth.PI);
            Minecraft.getInstance().getEntityRenderDispatcher().submit(
                    renderState, camera, 0.0, 0.0, 0.0, poseStack, collector);
            // The key is recorded only after the entity has been submitted, so a render that
            // returned early never marks the tile as drawn.
            drawn = state.content;
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // Puts the vertical origin at half the texture height.
            return height / 2.0F;
        }

        @Override
        protected String getTextureLabel() {
            return "bleachcraft creator tile";
        }
    }
}
