// Stand-in for the host (net.minecraft.client.particle): the members the mods call; not the real library.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import org.joml.Quaternionf;

/** A particle drawn as one camera-facing textured quad. */
public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * ((float) Math.random() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        this.quadSize = 0.1F * ((float) Math.random() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        // Roll is ignored here; Minecraft turns the camera rotation by the roll, eased between
        // oRoll and roll.
        extractRotatedQuad(state, camera, camera.rotation(), partialTick);
    }

    protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float partialTick) {
        float px = (float) (xo + (x - xo) * partialTick - camera.position().x);
        float py = (float) (yo + (y - yo) * partialTick - camera.position().y);
        float pz = (float) (zo + (z - zo) * partialTick - camera.position().z);
        state.add(getLayer(), px, py, pz, rotation.x, rotation.y, rotation.z, rotation.w, getQuadSize(partialTick),
                getU0(), getU1(), getV0(), getV1(), packColor(), getLightCoords(partialTick));
    }

    private int packColor() {
        return (int) (alpha * 255.0F) << 24 | (int) (rCol * 255.0F) << 16 | (int) (gCol * 255.0F) << 8 | (int) (bCol * 255.0F);
    }

    public float getQuadSize(float partialTick) { return quadSize; }

    /**
     * Always full bright here; Minecraft reads the light at the particle's block.
     */
    protected int getLightCoords(float partialTick) { return 0xF000F0; }

    protected float getU0() { return sprite.getU0(); }
    protected float getU1() { return sprite.getU1(); }
    protected float getV0() { return sprite.getV0(); }
    protected float getV1() { return sprite.getV1(); }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (isAlive()) setSprite(sprites.get(age, lifetime));
    }

    public void setColor(float red, float green, float blue) {
        this.rCol = red;
        this.gCol = green;
        this.bCol = blue;
    }

    protected void setAlpha(float alpha) { this.alpha = alpha; }

    /** Which pass a quad particle is drawn in, with which texture atlas and pipeline. */
    public record Layer(boolean translucent, net.minecraft.resources.Identifier textureAtlasLocation,
            com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
        public static final Layer OPAQUE = new Layer(false, net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES,
                net.minecraft.client.renderer.RenderPipelines.OPAQUE_PARTICLE);
        public static final Layer TRANSLUCENT = new Layer(true, net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES,
                net.minecraft.client.renderer.RenderPipelines.TRANSLUCENT_PARTICLE);
    }
}
