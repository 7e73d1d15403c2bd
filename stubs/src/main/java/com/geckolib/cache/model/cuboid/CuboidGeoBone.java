// Stand-in for the host (com.geckolib.cache.model.cuboid): the members the mods call; not the real library.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A bone made of cubes. */
public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;

    public CuboidGeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float baseRotX, float baseRotY,
            float baseRotZ, GeoCube[] cubes) {
        super(parent, name, pivotX, pivotY, pivotZ, baseRotX, baseRotY, baseRotZ);
        this.cubes = cubes;
    }

    @Override
    protected void renderGeometry(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        for (GeoCube cube : this.cubes) {
            cube.render(poseStack, consumer, packedLight, packedOverlay, color);
        }
    }
}
