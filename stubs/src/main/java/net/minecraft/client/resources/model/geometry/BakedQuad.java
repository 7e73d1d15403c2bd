// Stand-in for the host (net.minecraft.client.resources.model.geometry): the members the mods call; not the real library.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

/** A baked quad: four corners, their packed texture coordinates, the face it belongs to and its material. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    public long packedUV(int corner) {
        return switch (corner) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    /** How a quad is drawn: its sprite, pass, tint, shading and light. */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType, int tintIndex,
            boolean shade, int lightEmission) {
        public static final int FLAG_TRANSLUCENT = 1;
        public static final int FLAG_CUTOUT = 2;

        /** The material flags of the quad's pass. */
        public int flags() {
            return layer == ChunkSectionLayer.TRANSLUCENT ? FLAG_TRANSLUCENT : layer == ChunkSectionLayer.CUTOUT ? FLAG_CUTOUT : 0;
        }
    }
}
