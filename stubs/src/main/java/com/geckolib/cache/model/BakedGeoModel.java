// Stand-in for the host (com.geckolib.cache.model): the members the mods call; not the real library.
package com.geckolib.cache.model;

import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Vector3f;

/** A model baked from a geometry file: its bone trees, named locators and properties. */
public class BakedGeoModel {
    /** Stands in for a model that could not be found or read. */
    public static final BakedGeoModel MISSINGNO = new BakedGeoModel(new GeoBone[0], Map.of(), new Properties("missingno", 16, 16), Map::of);

    private final GeoBone[] topLevelBones;
    private final Map<String, Vector3f> locators;
    private final Properties properties;
    private final Supplier<Map<String, GeoBone>> boneLookup;

    public BakedGeoModel(GeoBone[] topLevelBones, Map<String, Vector3f> locators, Properties properties,
            Supplier<Map<String, GeoBone>> boneLookup) {
        this.topLevelBones = topLevelBones;
        this.locators = locators;
        this.properties = properties;
        this.boneLookup = boneLookup;
    }

    /** A model over the given top bones, looking bones up by name through the whole tree. */
    public BakedGeoModel(GeoBone[] topLevelBones, Map<String, Vector3f> locators, Properties properties) {
        this(topLevelBones, locators, properties, lookup(topLevelBones));
    }

    private static Supplier<Map<String, GeoBone>> lookup(GeoBone[] topLevelBones) {
        Map<String, GeoBone> bones = new LinkedHashMap<>();
        for (GeoBone bone : topLevelBones) {
            collect(bone, bones);
        }
        Map<String, GeoBone> view = Map.copyOf(bones);
        return () -> view;
    }

    private static void collect(GeoBone bone, Map<String, GeoBone> bones) {
        bones.put(bone.name(), bone);
        for (GeoBone child : bone.children()) {
            collect(child, bones);
        }
    }

    /** The identifier and texture size the geometry file declares. */
    public record Properties(String identifier, int textureWidth, int textureHeight) {
    }

    public GeoBone[] topLevelBones() {
        return this.topLevelBones;
    }

    public Map<String, Vector3f> locators() {
        return this.locators;
    }

    public Properties properties() {
        return this.properties;
    }

    public Supplier<Map<String, GeoBone>> boneLookup() {
        return this.boneLookup;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(this.boneLookup.get().get(name));
    }

    public boolean isMissingno() {
        return this == MISSINGNO;
    }

    /** Hands every bone tree, posed by the pass, to the consumer. */
    public <R extends GeoRenderState> void render(RenderPassInfo<R> renderPassInfo, VertexConsumer consumer, int packedLight,
            int packedOverlay, int color) {
        for (GeoBone bone : this.topLevelBones) {
            bone.render(renderPassInfo, renderPassInfo.poseStack(), consumer, packedLight, packedOverlay, color);
        }
    }
}
