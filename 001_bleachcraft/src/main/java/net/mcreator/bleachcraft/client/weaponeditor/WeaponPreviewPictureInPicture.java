/*
 * Renders a rotatable 3D weapon preview inside a GUI rectangle through the picture-in-picture
 * pipeline. submit copies the stack with editor-preview flags, decides whether greatsword parts
 * apply, picks a size and center profile, resolves the item model into a render state, computes
 * scale and clamped pitch, and hands a WeaponPreviewRenderState to the graphics context. The
 * renderer registered on the mod bus later draws that state into a texture, and an optional cache
 * key lets an identical preview reuse it.
 */
package net.mcreator.bleachcraft.client.weaponeditor;

import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

import org.joml.Matrix3x2f;

public final class WeaponPreviewPictureInPicture {
    /**
     * Profile extents and centers are in model pixels; dividing by this converts them to world
     * units.
     */
    private static final float MODEL_PIXELS_PER_WORLD_UNIT = 16.0F;
    /**
     * Multiplies the summed width and depth to estimate a greatsword's on-screen width.
     */
    private static final float GREATSWORD_PROJECTED_WIDTH_FACTOR = 0.70710677F;

    private WeaponPreviewPictureInPicture() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(WeaponPreviewPictureInPicture::registerRenderer);
    }

    private static void registerRenderer(RegisterPictureInPictureRenderersEvent event) {
        event.register(WeaponPreviewRenderState.class, WeaponPreviewRenderer::new);
    }

    /**
     * Uncached preview at the default view scale.
     */
    public static void submit(GuiGraphicsExtractor graphics, ItemStack stack, String tier, WeaponEditorLayout.Rect bounds,
            float yaw, float pitch) {
        submit(graphics, stack, tier, bounds, yaw, pitch, false);
    }

    /**
     * View scale defaults to 1.
     */
    public static void submit(GuiGraphicsExtractor graphics,
            ItemStack stack,
            String tier,
            WeaponEditorLayout.Rect bounds,
            float yaw,
            float pitch,
            boolean cached) {
        submit(graphics, stack, tier, bounds, yaw, pitch, cached, 1.0F);
    }

    /**
     * @param cached    whether the rendered preview gets a cache key so its texture can be reused.
     * @param viewScale multiplier applied to the computed preview scale.
     */
    public static void submit(GuiGraphicsExtractor graphics,
            ItemStack stack,
            String tier,
            WeaponEditorLayout.Rect bounds,
            float yaw,
            float pitch,
            boolean cached,
            float viewScale) {
        // Draws nothing for a missing graphics context, stack or bounds, or an empty stack.
        if (graphics == null || stack == null || stack.isEmpty() || bounds == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Works on a flagged copy so the caller's stack is never altered and model resolution sees
        // the preview tier.
        ItemStack previewStack = previewCopy(stack, tier);
        boolean greatsword = CustomZanpakutoData.usesGreatswordParts(previewStack, tier);
        PreviewProfile profile = PreviewProfile.resolve(previewStack, tier);
        TrackingItemStackRenderState state = new TrackingItemStackRenderState();
        // The greatsword flag chooses the display context used to resolve the model.
        minecraft.getItemModelResolver().updateForTopItem(state, previewStack, previewDisplayContext(greatsword),
                minecraft.level, minecraft.player, 0);
        // viewScale is applied after clamping, so the final scale can fall outside the 16 to 240
        // range.
        float scale = previewScale(bounds, profile, greatsword) * viewScale;
        // Bounds go in as corners; the pose is copied and the scissor captured so the texture is
        // placed and clipped as at submit time. The cache key joins tier, item-and-components hash
        // and the requested, unclamped yaw and pitch, so a change to any of them forces a fresh
        // render.
        graphics.submitPictureInPictureRenderState(new WeaponPreviewRenderState(
                state, bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                scale, yaw, clampPreviewPitch(greatsword, pitch),
                profile.centerX(), profile.centerY(), profile.centerZ(),
                new Matrix3x2f(graphics.pose()), graphics.peekScissorStack(),
                cached
                        ? tier + "|" + ItemStack.hashItemAndComponents(previewStack) + "|" + yaw + "|" + pitch
                        : null));
    }

    static ItemDisplayContext previewDisplayContext(boolean greatswordPreview) {
        // Kept in step with clampPreviewPitch and previewScale, which also branch on the
        // greatsword flag computed in submit.
        return greatswordPreview ? ItemDisplayContext.NONE : ItemDisplayContext.FIXED;
    }

    /**
     * Keeps the pitch within 70 degrees of the base pitch for the preview type.
     */
    static float clampPreviewPitch(boolean greatswordPreview, float requestedDegrees) {
        // Other weapons start at 180 degrees: a request of 0 clamps to 110 for a katana but stays
        // 0 for a greatsword, and 300 clamps to 250 and 70 respectively.
        float basePitch = greatswordPreview ? 0.0F : 180.0F;
        return Math.clamp(requestedDegrees, basePitch - 70.0F, basePitch + 70.0F);
    }

    /**
     * Fits greatswords to the bounds from their model profile; other weapons use a fraction of the bounds.
     */
    static float previewScale(WeaponEditorLayout.Rect bounds, PreviewProfile profile, boolean greatswordPreview) {
        if (!greatswordPreview) {
            // Example: 200x150 bounds give 150 * 0.16 = 24, already inside the 16 to 55 clamp.
            float legacy = Math.min(bounds.width(), bounds.height()) * 0.16F;
            return Math.max(16.0F, Math.min(55.0F, legacy));
        }
        // The 0.1 floors keep a degenerate profile from dividing by zero.
        float height = Math.max(0.1F, profile.height() / MODEL_PIXELS_PER_WORLD_UNIT);
        float projectedWidth = ((profile.width() + profile.depth()) * GREATSWORD_PROJECTED_WIDTH_FACTOR)
                / MODEL_PIXELS_PER_WORLD_UNIT;
        // Example with ZANGETSU in 200x150 bounds: height 170.109/16 ≈ 10.63, projected width
        // (3.1+19.671)*0.7071/16 ≈ 1.01, byHeight ≈ 108/10.63 ≈ 10.2, byWidth ≈ 152/1.01 ≈ 151;
        // the smaller, 10.2, is raised to the 16 floor.
        float byHeight = bounds.height() * 0.72F / height;
        float byWidth = bounds.width() * 0.76F / Math.max(0.1F, projectedWidth);
        return Math.max(16.0F, Math.min(240.0F, Math.min(byHeight, byWidth)));
    }

    public static ItemStack previewCopy(ItemStack source, String tier) {
        if (source == null || source.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = source.copy();
        // Merges two flags into the copy's custom data, storing the tier in normalized form.
        net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, copy,
                tag -> {
                    tag.putBoolean("bc_zan_editor_preview", true);
                    tag.putString("bc_zan_preview_tier", CustomZanpakutoData.normalizeTier(tier));
                });
        return copy;
    }

    /**
     * The renderer translates by the negated center divided by 16, so this point sits at the
     * rotation origin.
     */
    record PreviewProfile(float centerX, float centerY, float centerZ,
                          float width, float height, float depth) {
        private static final PreviewProfile BORK = new PreviewProfile(
                0.0F, -2.537F, 3.736F, 2.625F, 54.050F, 38.237F);
        private static final PreviewProfile ICHIGO = new PreviewProfile(
                0.200F, 10.005F, -3.336F, 7.300F, 55.129F, 32.220F);
        private static final PreviewProfile ZANGETSU = new PreviewProfile(
                0.0F, 40.154F, -6.414F, 3.100F, 170.109F, 19.671F);
        private static final PreviewProfile YOUR_MOONLIGHT = new PreviewProfile(
                0.0F, 8.327F, 0.0F, 2.500F, 47.154F, 9.000F);
        private static final PreviewProfile YOUR_BLOODSTONE = new PreviewProfile(
                0.0F, 6.199F, -0.050F, 1.504F, 43.010F, 8.591F);
        private static final PreviewProfile YOUR_WYLD = new PreviewProfile(
                -3.104F, 4.787F, -0.031F, 23.815F, 40.023F, 1.823F);
        private static final PreviewProfile YOUR_SCARLET = new PreviewProfile(
                0.200F, 4.588F, 0.607F, 7.300F, 43.707F, 7.939F);
        private static final PreviewProfile YOUR_STARSCOURGE = new PreviewProfile(
                0.0F, 4.976F, 7.216F, 2.610F, 43.119F, 23.307F);
        /**
         * Every non-greatsword weapon shares this 16x32x16 profile with its center at the origin.
         */
        private static final PreviewProfile KATANA = new PreviewProfile(
                0.0F, 0.0F, 0.0F, 16.0F, 32.0F, 16.0F);

        /**
         * Largest of the three extents.
         */
        float maxDimension() {
            return Math.max(width, Math.max(height, depth));
        }

        static PreviewProfile resolve(ItemStack stack, String tier) {
            // Any stack or tier without greatsword parts gets KATANA whatever its guard.
            if (!CustomZanpakutoData.usesGreatswordParts(stack, tier)) return KATANA;
            String guard = CustomZanpakutoData.getGuard(stack, tier);

            // Unknown greatsword bases fall back to the Ichigo profile.
            return switch (CustomZanpakutoData.normalizeGreatswordBase(guard)) {
                case "bork" -> BORK;
                case "moonlight" -> YOUR_MOONLIGHT;
                case "bloodstone" -> YOUR_BLOODSTONE;
                case "wyld" -> YOUR_WYLD;
                case "scarlet" -> YOUR_SCARLET;
                case "starscourge" -> YOUR_STARSCOURGE;
                case "zangetsu" -> ZANGETSU;
                default -> ICHIGO;
            };
        }
    }
}
