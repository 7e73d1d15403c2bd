package net.mcreator.bleachcraft.client.menu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws a player puppet as a waist-up dialogue portrait inside a gui frame,
 * fitting the figure's bounds (body, back-sheathed weapon and any registered
 * extents) into the frame.
 */
public final class DialoguePortrait {

    /** Air margin around the figure the fit keeps clear. */
    static final float MARGIN = 0.04f;

    /**
     * Not read by the code in these files.
     */
    static final float LEGACY_FILL = 1.08f;
    /** How far above the frame top the fit may grow, as a fraction of the window height. */
    static final float MAX_TOP = 0.11f;
    /** How far the fit may widen the frame. */
    static final float MAX_WIDEN = 1.45f;

    /** Air above the bounding box top, in blocks. */
    static final double HEADROOM = 0.32;

    /** Minimum body half-width, in blocks. */
    static final double BODY_HALF_WIDTH = 0.42;
    /** Extent of a back-sheathed weapon above the bounding box top, in blocks. */
    static final double BACK_WEAPON_TOP = 0.42;
    /** Half-width of a back-sheathed weapon, in blocks. */
    static final double BACK_WEAPON_HALF_WIDTH = 0.60;

    /** Waist height as a fraction of the figure height. */
    static final double WAIST_FRACTION = 0.45;

    /**
     * Pixels per block that fit the upper body (55 % of the height plus the
     * headroom, with margin) into a frame of the given height.
     */
    static float waistUpPixelsPerBlock(float frameHeight, double height) {
        double upper = height * 0.55 + HEADROOM;
        // For example, a 1.8-block figure with a 100 px frame gives upper = 0.99 + 0.32 = 1.31 and
        // ppb = 100 / (1.31*1.04), about 73.
        return (float) (frameHeight / (upper * (1.0 + MARGIN)));
    }

    /** Providers that may widen the portrait's figure bounds. */
    private static final List<BiFunction<AbstractClientPlayer, DialoguePortraitFit.Bounds, DialoguePortraitFit.Bounds>> EXTENTS = new CopyOnWriteArrayList<>();

    private DialoguePortrait() {}

    /**
     * Register a provider whose returned bounds are unioned into the portrait's
     * figure; {@code null} providers are ignored.
     */
    public static void registerExtent(BiFunction<AbstractClientPlayer, DialoguePortraitFit.Bounds, DialoguePortraitFit.Bounds> provider) {
        if (provider != null) {
            EXTENTS.add(provider);
        }
    }

    /**
     * The portrait's figure: the body box, widened by a back-sheathed weapon,
     * plus whatever the registered providers add. Failing providers are skipped.
     */
    static DialoguePortraitFit.Bounds boundsOf(AbstractClientPlayer puppet, EntityRenderState state) {
        // Height is floored at 0.5 blocks so a tiny or zero box still gives a usable fit.
        double height = Math.max(0.5, state.boundingBoxHeight);
        DialoguePortraitFit.Bounds bounds = new DialoguePortraitFit.Bounds(
                Math.max(BODY_HALF_WIDTH, state.boundingBoxWidth * 0.75), -0.02, height + HEADROOM);
        AppearanceVariables appearance = AppearanceVariables.get(puppet);
        ItemStack weapon = WeaponSlotClientState.getWeapon(puppet.getId());
        if (weapon != null && !weapon.isEmpty() && appearance != null && "back".equals(appearance.SheatheLayout)) {
            bounds = bounds.union(new DialoguePortraitFit.Bounds(BACK_WEAPON_HALF_WIDTH, 0, height + BACK_WEAPON_TOP));
        }
        for (var provider : EXTENTS) {
            try {
                DialoguePortraitFit.Bounds wider = provider.apply(puppet, bounds);
                if (wider != null) {
                    bounds = bounds.union(wider);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return bounds;
    }

    /**
     * Draw the puppet inside the frame {@code x0,y0..x1,y1}. A positive
     * {@code scale} pins the pixels per block; otherwise the waist-up fit of
     * {@link DialoguePortraitFit#fitWaistUp} chooses the scale and frame. The
     * puppet's rotations are restored after the render state is extracted, and
     * held items, name tag and score are hidden.
     *
     * @param graphics   the gui graphics extractor to draw into
     * @param puppet     the player to draw
     * @param x0         left edge (gui px)
     * @param y0         top edge (gui px)
     * @param x1         right edge (gui px)
     * @param y1         bottom edge (gui px)
     * @param scale      >0 pins px/block; <=0 fits it
     * @param bodyYaw    degrees the body faces
     * @param headYaw    degrees the head faces
     * @param previewId  id for the idle preview
     * @param prepare    optional render state customisation
     * @return {@code true} when a portrait was drawn
     */
    public static boolean draw(GuiGraphicsExtractor graphics, AbstractClientPlayer puppet, int x0, int y0, int x1, int y1, float scale, float bodyYaw, float headYaw, long previewId, @Nullable Consumer<AvatarRenderState> prepare) {
        Minecraft minecraft = Minecraft.getInstance();
        if (graphics == null || puppet == null || x1 <= x0 || y1 <= y0) {
            return false;
        }
        // The puppet may be a live entity. The rotations are saved so that posing it for
        // extraction leaves no trace, even if extraction throws.
        float savedYRot = puppet.getYRot();
        float savedYRotO = puppet.yRotO;
        float savedHead = puppet.yHeadRot;
        float savedHeadO = puppet.yHeadRotO;
        float savedBody = puppet.yBodyRot;
        float savedBodyO = puppet.yBodyRotO;
        float savedXRot = puppet.getXRot();
        float savedXRotO = puppet.xRotO;
        EntityRenderState state;
        try {
            puppet.setYRot(bodyYaw);
            puppet.yRotO = bodyYaw;
            puppet.yHeadRot = headYaw;
            puppet.yHeadRotO = headYaw;
            puppet.yBodyRot = bodyYaw;
            puppet.yBodyRotO = bodyYaw;
            puppet.setXRot(0f);
            puppet.xRotO = 0f;
            // The partial tick is 1, so with the old rotations set equal to the new ones the pose
            // is exact, not interpolated.
            state = minecraft.getEntityRenderDispatcher().extractEntity(puppet, 1f);
        } catch (RuntimeException exception) {
            return false;
        } finally {
            puppet.setYRot(savedYRot);
            puppet.yRotO = savedYRotO;
            puppet.yHeadRot = savedHead;
            puppet.yHeadRotO = savedHeadO;
            puppet.yBodyRot = savedBody;
            puppet.yBodyRotO = savedBodyO;
            puppet.setXRot(savedXRot);
            puppet.xRotO = savedXRotO;
        }
        if (!(state instanceof AvatarRenderState avatar)) {
            return false;
        }
        HumanoidPlayerRenderer.orientPreview(avatar, bodyYaw);
        // Head yaw is stored relative to the body, wrapped to -180..180.
        avatar.yRot = Mth.wrapDegrees(headYaw - bodyYaw);
        avatar.nameTag = null;
        avatar.scoreText = null;
        avatar.isInvisible = false;
        avatar.rightHandItemStack = ItemStack.EMPTY;
        avatar.leftHandItemStack = ItemStack.EMPTY;
        avatar.rightHandItemState.clear();
        avatar.leftHandItemState.clear();
        HumanoidPlayerRenderer.markIdlePreview(avatar, previewId);
        // The caller's customisation runs last, so it can override any of the defaults set above.
        if (prepare != null) {
            prepare.accept(avatar);
        }
        DialoguePortraitFit.Rect preferred = new DialoguePortraitFit.Rect(x0, y0, x1, y1);
        float height = Math.max(0.5f, state.boundingBoxHeight);
        float pixelsPerBlock;
        float focus;
        DialoguePortraitFit.Rect frame;
        if (scale > 0f) {
            pixelsPerBlock = scale;
            // Keep the head inside the frame at the pinned scale.
            float halfView = (y1 - y0) * 0.5f / pixelsPerBlock;
            // The focus is kept at least at mid-height, and raised so the head top plus 0.1 blocks
            // stays inside the half view.
            focus = Math.max(height * 0.5f, height + 0.1f - halfView);
            frame = preferred;
        } else {
            // The frame may grow up to MAX_TOP of the window height from the top and widen by MAX_WIDEN.
            float unitY = Math.abs(1f / Math.max(0.0001f, unitOf(graphics))) * minecraft.getWindow().getGuiScaledHeight();
            DialoguePortraitFit.Rect max = new DialoguePortraitFit.Rect(x0, Math.min(y0, MAX_TOP * unitY), x0 + (x1 - x0) * MAX_WIDEN, y1);
            DialoguePortraitFit.Fit fit = DialoguePortraitFit.fitWaistUp(
                    DialoguePortraitFit.waistUp(boundsOf(puppet, state), height * WAIST_FRACTION),
                    preferred, max, waistUpPixelsPerBlock(y1 - y0, height), MARGIN);
            pixelsPerBlock = fit.pixelsPerBlock();
            focus = fit.focusY();
            frame = fit.frame();
        }
        int fx0 = Mth.floor(frame.x0());
        int fy0 = Mth.floor(frame.y0());
        int fx1 = Mth.ceil(frame.x1());
        int fy1 = Mth.ceil(frame.y1());
        // The entity is drawn in screen coordinates, so map the frame through the current pose.
        Matrix3x2f matrix = new Matrix3x2f(graphics.pose());
        Vector2f a = matrix.transformPosition(new Vector2f(fx0, fy0));
        Vector2f b = matrix.transformPosition(new Vector2f(fx1, fy1));
        int gx0 = Mth.floor(Math.min(a.x, b.x));
        int gy0 = Mth.floor(Math.min(a.y, b.y));
        int gx1 = Mth.ceil(Math.max(a.x, b.x));
        int gy1 = Mth.ceil(Math.max(a.y, b.y));
        if (gx1 <= gx0 || gy1 <= gy0) {
            return false;
        }
        // Gui pixels per local unit, used so pixelsPerBlock given in local units renders at the
        // right size on screen.
        float unit = Math.abs(b.y - a.y) / Math.max(1, fy1 - fy0);
        // The scissor takes local coordinates, while entity takes the transformed screen rect.
        graphics.enableScissor(fx0, fy0, fx1, fy1);
        try {
            graphics.entity(state,
                    pixelsPerBlock * unit,
                    new Vector3f(0f, focus, 0f),
                    new Quaternionf().rotateZ((float) Math.PI),
                    new Quaternionf(),
                    gx0, gy0, gx1, gy1);
        } finally {
            graphics.disableScissor();
        }
        return true;
    }

    private static float unitOf(GuiGraphicsExtractor graphics) {
        Matrix3x2f matrix = new Matrix3x2f(graphics.pose());
        Vector2f a = matrix.transformPosition(new Vector2f(0f, 0f));
        Vector2f b = matrix.transformPosition(new Vector2f(0f, 1f));
        return Math.abs(b.y - a.y);
    }
}
