// Stand-in for the host (net.minecraft.client.renderer.entity.state): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.state;

import com.geckolib.renderer.base.GeoRenderState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;

/**
 * What a renderer needs of an entity for one frame, copied out of the entity. Also carries extra data by
 * key (the loader's render data) and, as GeckoLib's mixin makes it in the game, GeckoLib's data.
 */
public class EntityRenderState implements GeoRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float partialTick;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public Component scoreText;
    public List<LeashState> leashStates;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) { return (T) renderData.get(key); }

    @SuppressWarnings("unchecked")
    public <T> T getRenderDataOrDefault(ContextKey<T> key, T defaultValue) { return (T) renderData.getOrDefault(key, defaultValue); }

    /** A leash from this entity to its holder. */
    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
    }

    /** A piece of the shadow under the entity. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
