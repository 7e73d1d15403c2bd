/*
 * Packs the pattern shader's uniforms as three std140 vec4s. The first holds the viewport centre
 * and scale. The other two hold the min/max sizes for stars, energy and ripples, cast to float.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;

import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.minecraft.client.renderer.DynamicUniformStorage;

record ReiatsuPatternUniforms(float centerX, float centerY, float scale,
                              ReiatsuVisualProfile.PatternSize sizes) implements DynamicUniformStorage.DynamicUniform {
    /**
     * Three vec4s of 16 bytes each make 48 bytes.
     */
    static final int SIZE = new Std140SizeCalculator().putVec4().putVec4().putVec4().get();

    /**
     * Example: 1920x1080 gives centre (960, 540) and scale 3/1080 ≈ 0.00278; zero sizes clamp to 1
     * to avoid dividing by zero.
     */
    static ReiatsuPatternUniforms forViewport(int width, int height, ReiatsuVisualProfile.PatternSize sizes) {
        int safeHeight = Math.max(1, height);
        return new ReiatsuPatternUniforms(Math.max(1, width) * 0.5F, safeHeight * 0.5F, 3.0F / safeHeight, sizes);
    }

    @Override
    public void write(ByteBuffer buffer) {
        // Unused fourth components are written as 0 to fill each vec4.
        Std140Builder.intoBuffer(buffer)
                .putVec4(centerX, centerY, scale, 0.0F)
                .putVec4((float) sizes.starsMin(), (float) sizes.starsMax(), (float) sizes.energyMin(), (float) sizes.energyMax())
                .putVec4((float) sizes.ripplesMin(), (float) sizes.ripplesMax(), 0.0F, 0.0F);
    }
}
