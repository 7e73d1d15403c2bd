// Stand-in for the host (com.geckolib.renderer.base): the members the mods call; not the real library.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One render pass of one render state: the renderer, the state, the pose stack (relative to the camera), the baked
 * model and its bone snapshots, and what layers asked to run at bones. Its data is the render state's.
 */
public final class RenderPassInfo<R extends GeoRenderState> implements GeoRenderState {
    /** Told where a bone's pivot ended up: in the world, in the model and relative to the model's root. */
    @FunctionalInterface
    public interface BonePositionListener {
        void onPosition(Vec3 worldPosition, Vec3 modelPosition, Vec3 rootPosition);
    }

    private final GeoRenderer<?, ?, R> renderer;
    private final R renderState;
    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final CameraRenderState cameraState;
    private final boolean willRender;
    private final Matrix4f preRenderMatrixState;
    private final BoneSnapshots boneSnapshots;
    private final Map<String, List<BonePositionListener>> positionListeners = new HashMap<>();
    private final Map<GeoBone, List<PerBoneRender<R>>> boneRenderTasks = new LinkedHashMap<>();

    private RenderPassInfo(GeoRenderer<?, ?, R> renderer, R renderState, PoseStack poseStack, BakedGeoModel model,
            CameraRenderState cameraState, boolean willRender) {
        this.renderer = renderer;
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.model = model;
        this.cameraState = cameraState;
        this.willRender = willRender;
        this.preRenderMatrixState = new Matrix4f(poseStack.last().pose());
        this.boneSnapshots = BoneSnapshots.create(model);
    }

    /** A pass over the renderer's model for the state. */
    public static <R extends GeoRenderState> RenderPassInfo<R> create(GeoRenderer<?, ?, R> renderer, R renderState, PoseStack poseStack,
            CameraRenderState cameraState, boolean willRender) {
        return new RenderPassInfo<>(renderer, renderState, poseStack, renderer.getBakedModel(renderState), cameraState, willRender);
    }

    public GeoRenderer<?, ?, R> renderer() {
        return this.renderer;
    }

    public R renderState() {
        return this.renderState;
    }

    public PoseStack poseStack() {
        return this.poseStack;
    }

    public BakedGeoModel model() {
        return this.model;
    }

    public CameraRenderState cameraState() {
        return this.cameraState;
    }

    public boolean willRender() {
        return this.willRender;
    }

    public BoneSnapshots boneSnapshots() {
        return this.boneSnapshots;
    }

    /** The pose before the renderer moved it for this model. */
    public Matrix4f getPreRenderMatrixState() {
        return this.preRenderMatrixState;
    }

    public int packedLight() {
        return this.renderState.getOrDefaultGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);
    }

    public int packedOverlay() {
        return this.renderState.getOrDefaultGeckolibData(DataTickets.PACKED_OVERLAY, GeoRenderer.NO_OVERLAY);
    }

    public int renderColor() {
        return this.renderState.getOrDefaultGeckolibData(GeoRenderer.RENDER_COLOR, -1);
    }

    /** The pass reads and writes the data of its render state. */
    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return this.renderState.getDataMap();
    }

    public void addBonePositionListener(String boneName, BonePositionListener listener) {
        this.positionListeners.computeIfAbsent(boneName, name -> new ArrayList<>()).add(listener);
    }

    public void addBoneRenderTask(GeoBone bone, PerBoneRender<R> task) {
        this.boneRenderTasks.computeIfAbsent(bone, key -> new ArrayList<>()).add(task);
    }

    public Map<GeoBone, List<PerBoneRender<R>>> getBoneRenderTasks() {
        return this.boneRenderTasks;
    }

    /**
     * Runs the task with every bone of the model carrying its snapshot and position listeners, then tells the
     * listeners where their bones are.
     */
    public void renderPosed(Runnable task) {
        Map<String, GeoBone> bones = this.model.boneLookup().get();
        bones.forEach((name, bone) -> {
            bone.frameSnapshot = this.boneSnapshots.get(bone);
            bone.positionListeners = this.positionListeners.get(name);
        });
        try {
            if (!this.positionListeners.isEmpty()) {
                PoseStack walk = new PoseStack();
                walk.last().set(this.poseStack.last());
                for (GeoBone bone : this.model.topLevelBones()) {
                    walk(walk, bone);
                }
            }
            task.run();
        } finally {
            bones.values().forEach(bone -> {
                bone.frameSnapshot = null;
                bone.positionListeners = null;
            });
        }
    }

    private void walk(PoseStack walk, GeoBone bone) {
        walk.pushPose();
        RenderUtil.prepMatrixForBoneAndUpdateListeners(walk, bone, this);
        for (GeoBone child : bone.children()) {
            walk(walk, child);
        }
        walk.popPose();
    }

    /** Tells the bone's listeners where its pivot is under the given pose. */
    void firePositionListeners(GeoBone bone, Matrix4f pose) {
        if (bone.positionListeners == null) {
            return;
        }
        Vector3f local = pose.transformPosition(bone.pivotX() / 16F, bone.pivotY() / 16F, bone.pivotZ() / 16F, new Vector3f());
        Vector3f model = new Matrix4f(this.preRenderMatrixState).invert().transformPosition(local, new Vector3f());
        Vec3 camera = this.cameraState == null || this.cameraState.pos == null ? Vec3.ZERO : this.cameraState.pos;
        Vec3 world = new Vec3(camera.x + local.x, camera.y + local.y, camera.z + local.z);
        Vec3 modelPosition = new Vec3(model.x, model.y, model.z);
        for (BonePositionListener listener : bone.positionListeners) {
            listener.onPosition(world, modelPosition, modelPosition);
        }
    }

    /** Fires the bone's listeners; for RenderUtil, which poses the bones. */
    public static void notifyBonePosition(RenderPassInfo<?> pass, GeoBone bone, Matrix4f pose) {
        if (pass != null) {
            pass.firePositionListeners(bone, pose);
        }
    }
}
