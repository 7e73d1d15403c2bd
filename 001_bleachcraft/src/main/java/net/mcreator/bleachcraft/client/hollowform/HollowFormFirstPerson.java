/*
 * Draws the local player's Hollow body in first person using two listeners on the NeoForge event
 * bus, and nothing runs until register adds both. onExtract counts every frame and, when the
 * player is in a resolved form and viewing in first person, snapshots a GeckoLib render state
 * turned to the camera yaw, together with the form's rig offset. onSubmit draws that snapshot
 * shifted along the view direction. The shared counters frame and succeededFrame tie both phases
 * to shouldSuppressVanillaHands, so the hands are hidden only after the newest extract has been
 * drawn.
 */
package net.mcreator.bleachcraft.client.hollowform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * First-person Hollow-form body.
 *
 * <ul>
 *   <li>{@code onExtract} builds the render state for one frame and stores it in the
 *       frame's {@code LevelRenderState}, tagged with that frame's token;</li>
 *   <li>{@code onSubmit} only draws data carrying the current token.</li>
 * </ul>
 *
 * <p>{@code shouldSuppressVanillaHands} reports whether this frame's draw succeeded,
 * so a failed GeckoLib pass falls back to the vanilla first-person hands.</p>
 */
public final class HollowFormFirstPerson {
    /**
     * Key under which onExtract stores the Frame in the LevelRenderState and under which onSubmit
     * reads it back.
     */
    private static final ContextKey<Frame> FRAME =
            new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_first_person"));

    /**
     * token is the value of frame when the state was extracted; onSubmit draws only if it still
     * equals frame.
     */
    private record Frame(long token, HollowFormGeoRenderer.State state, Vec3 offset, float yaw) {
    }

    /**
     * Cached renderer, rebuilt when the renderer context object changes or after an exception sets
     * it to null.
     */
    private static HollowFormGeoRenderer renderer;
    private static EntityRendererProvider.Context rendererContext;
    /**
     * Incremented once per extract, so the first frame is 1.
     */
    private static long frame;
    /**
     * Starts at -1, which frame never reaches, so the vanilla hands stay until the first
     * successful draw.
     */
    private static long succeededFrame = -1L;

    private HollowFormFirstPerson() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(HollowFormFirstPerson::onExtract);
        NeoForge.EVENT_BUS.addListener(HollowFormFirstPerson::onSubmit);
    }

    /**
     * Unlike shouldSuppressVanillaHands, this checks only that a form resolves, not the camera or
     * whether the draw succeeded.
     */
    public static boolean owns(LocalPlayer player) {
        return player != null && HollowForms.resolve(player) != null;
    }

    /**
     * True only while this frame's draw actually ran, so a failed pass always brings
     * the vanilla first-person hands back.
     */
    public static boolean shouldSuppressVanillaHands(LocalPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        return player != null
                && minecraft.player == player
                && minecraft.getCameraEntity() == player
                && minecraft.options.getCameraType().isFirstPerson()
                && succeededFrame == frame;
    }

    private static void onExtract(ExtractLevelRenderStateEvent event) {
        // Counted before any early return, so a skipped frame leaves succeededFrame behind and the
        // vanilla hands come back.
        frame++;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null
                || minecraft.level == null
                || minecraft.level != event.getLevel()
                || event.getCamera().entity() != player
                || !minecraft.options.getCameraType().isFirstPerson()
                || player.isSpectator()
                || player.isSleeping()
                || event.getCamera().isPanoramicMode()) {
            return;
        }
        HollowForm form = HollowForms.resolve(player);
        EntityRendererProvider.Context context = HollowFormPlayerRenderer.context();
        if (form == null || context == null) {
            return;
        }
        try {
            // The context is compared by identity; a new context object produces a new renderer.
            if (renderer == null || rendererContext != context) {
                renderer = new HollowFormGeoRenderer(context);
                rendererContext = context;
            }
            float partialTick = event.getDeltaTracker()
                    .getGameTimeDeltaPartialTick(!event.getLevel().tickRateManager().isEntityFrozen(player));
            HollowFormGeoRenderer.State state = renderer.createRenderState(player, partialTick);
            float yaw = event.getCamera().yRot();
            // Body and head are set to the camera yaw and the pitch is zeroed, so the body stays
            // upright and faces the horizontal view direction.
            state.bodyRot = yaw;
            state.yRot = yaw;
            state.xRot = 0.0F;
            state.nameTag = null;
            HollowFormView.FirstPerson rig = HollowFormView.firstPerson(form);
            // Bones listed by the rig are hidden later in
            // HollowFormGeoRenderer.adjustModelBonesForRender.
            state.skipped = rig.skipped();
            event.getRenderState().setRenderData(FRAME, new Frame(frame, state, rig.offset(), yaw));
        } catch (RuntimeException exception) {
            // Drop the renderer so it is rebuilt; vanilla hands stay visible meanwhile.
            renderer = null;
            BleachcraftMod.LOGGER.error("Falling back to vanilla first-person hands for the Hollow body", exception);
        }
    }

    private static void onSubmit(SubmitCustomGeometryEvent event) {
        LevelRenderState levelState = event.getLevelRenderState();
        Frame current = levelState.getRenderData(FRAME);
        if (current == null
                || current.token() != frame
                || renderer == null
                || levelState.cameraRenderState == null
                || levelState.cameraRenderState.isPanoramicMode) {
            return;
        }
        try {
            // At yaw 0 the forward vector is (0, 1), that is +Z; at yaw 90 it is (-1, 0), that is
            // -X.
            float yawRadians = current.yaw() * Mth.DEG_TO_RAD;
            double forwardX = -Mth.sin(yawRadians);
            double forwardZ = Mth.cos(yawRadians);
            Vec3 offset = current.offset();
            // A fresh stack that copies only the event's top pose, so the translation below leaves
            // the event's own stack unchanged.
            PoseStack poseStack = new PoseStack();
            poseStack.last().set(event.getPoseStack().last());
            // Shift the body by the rig offset: z along the horizontal view direction, y upwards.
            poseStack.translate(forwardX * offset.z, offset.y, forwardZ * offset.z);
            renderer.submit(
                    current.state(),
                    poseStack,
                    event.getSubmitNodeCollector(),
                    levelState.cameraRenderState
            );
            // Recorded only after submit returns without throwing; shouldSuppressVanillaHands
            // compares this value with frame.
            succeededFrame = current.token();
        } catch (RuntimeException exception) {
            // With the renderer null, later submits return early until onExtract rebuilds it.
            renderer = null;
            BleachcraftMod.LOGGER.error("Falling back to vanilla first-person hands for the Hollow body", exception);
        }
    }
}
