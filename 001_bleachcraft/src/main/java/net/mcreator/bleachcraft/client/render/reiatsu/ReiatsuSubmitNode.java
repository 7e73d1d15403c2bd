/*
 * Carries everything one shader submission needs until the feature renderer draws it: pose,
 * texture, material, render context, geometry callback, distance, batch key, sparkles and
 * lighting. The compact constructor fixes the node at creation: the pose is copied, required
 * fields are null-checked, geometry is passed through ReiatsuReduxRouting, the batch key is
 * extended with the bloom radius and optional parts are defaulted. The shorter constructors only
 * supply those defaults, and featureType ties every node to the single TYPE.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.BatchableSubmit;
import net.minecraft.resources.Identifier;

/**
 * One Reiatsu Shader submission of custom geometry, batched by key and bloom radius.
 */
public record ReiatsuSubmitNode(
        PoseStack.Pose pose,
        Identifier texture,
        ReiatsuMaterialState material,
        ReiatsuRenderContext context,
        SubmitNodeCollector.CustomGeometryRenderer geometry,
        double distance,
        String batchKey,
        ReiatsuSparkleEmitter sparkleEmitter,
        ReiatsuLightSource lightSource,
        ReiatsuLightAnchor lightAnchor) implements BatchableSubmit {
    /**
     * Shared by all nodes and keyed by the raw float bits of the bloom radius; a concurrent map,
     * so simultaneous computeIfAbsent calls need no outside lock.
     */
    private static final ConcurrentHashMap<Integer, String> BLOOM_SUFFIXES = new ConcurrentHashMap<>();
    public static final FeatureRendererType<ReiatsuSubmitNode> TYPE =
            FeatureRendererType.create("bleachcraft:reiatsu_shader");

    public ReiatsuSubmitNode {
        // Copying fixes the transform at submission, so later pushes and pops on the caller's
        // PoseStack do not move this geometry.
        pose = Objects.requireNonNull(pose, "pose").copy();
        texture = Objects.requireNonNull(texture, "texture");
        material = Objects.requireNonNull(material, "material");
        context = Objects.requireNonNull(context, "context");
        // The stored geometry is whatever the router returns for this pose, texture, material and
        // context, not necessarily the callback passed in.
        geometry = ReiatsuReduxRouting.route(pose, texture, material, context,
                Objects.requireNonNull(geometry, "geometry"));
        // With no explicit key, nodes batch by texture alone. A bloom radius of 1.0 has bits
        // 0x3F800000, so key "k" becomes "k|bloom-radius=3f800000"; the bits are printed unsigned,
        // so a negative radius also gives a plain hex suffix.
        String baseBatchKey = batchKey != null ? batchKey : texture.toString();
        // Surfaces with different bloom radii must not merge into one batch. The suffix is
        // memoized per radius so building the key does not allocate a new string each time.
        batchKey = baseBatchKey + BLOOM_SUFFIXES.computeIfAbsent(
                Float.floatToIntBits(ReiatsuPostPolicy.configuredBloomRadius(material)),
                bits -> "|bloom-radius=" + Integer.toUnsignedString(bits, 16));
        // Null sparkles, light source or anchor are replaced by the neutral instances, so the
        // fields are never null after construction.
        sparkleEmitter = Objects.requireNonNullElse(sparkleEmitter, ReiatsuSparkleEmitter.none());
        lightSource = Objects.requireNonNullElse(lightSource, ReiatsuLightSource.origin());
        lightAnchor = Objects.requireNonNullElse(lightAnchor, ReiatsuLightAnchor.none());
    }

    public ReiatsuSubmitNode(PoseStack.Pose pose, Identifier texture,
            ReiatsuMaterialState material, ReiatsuRenderContext context,
            SubmitNodeCollector.CustomGeometryRenderer geometry, double distance,
            String batchKey) {
        // Defaults: no sparkles, light at the origin and no light anchor.
        this(pose, texture, material, context, geometry, distance, batchKey,
                ReiatsuSparkleEmitter.none(), ReiatsuLightSource.origin(),
                ReiatsuLightAnchor.none());
    }

    public ReiatsuSubmitNode(PoseStack.Pose pose, Identifier texture,
            ReiatsuMaterialState material, ReiatsuRenderContext context,
            SubmitNodeCollector.CustomGeometryRenderer geometry, double distance,
            String batchKey, ReiatsuSparkleEmitter sparkleEmitter) {
        this(pose, texture, material, context, geometry, distance, batchKey,
                sparkleEmitter, ReiatsuLightSource.origin(), ReiatsuLightAnchor.none());
    }

    public ReiatsuSubmitNode(PoseStack.Pose pose, Identifier texture,
            ReiatsuMaterialState material, ReiatsuRenderContext context,
            SubmitNodeCollector.CustomGeometryRenderer geometry, double distance,
            String batchKey, ReiatsuSparkleEmitter sparkleEmitter,
            ReiatsuLightSource lightSource) {
        this(pose, texture, material, context, geometry, distance, batchKey,
                sparkleEmitter, lightSource, ReiatsuLightAnchor.none());
    }

    /**
     * Every node reports the same TYPE, which routes all of them to one feature renderer.
     */
    public FeatureRendererType<ReiatsuSubmitNode> featureType() {
        return TYPE;
    }
}
