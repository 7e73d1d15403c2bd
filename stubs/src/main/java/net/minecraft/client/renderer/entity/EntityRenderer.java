// Stand-in for the host (net.minecraft.client.renderer.entity): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws one kind of entity: copies what it needs into a render state, then submits it. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    /** A new render state filled from the entity at this partial tick. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.xo + (entity.getX() - entity.xo) * partialTick;
        state.y = entity.yo + (entity.getY() - entity.yo) * partialTick;
        state.z = entity.zo + (entity.getZ() - entity.zo) * partialTick;
        state.partialTick = partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isDiscrete();
        state.displayFireAnimation = entity.displayFireAnimation();
        state.lightCoords = getPackedLightCoords(entity, partialTick);
        state.shadowRadius = getShadowRadius(state);
        // Nothing here sets distanceToCameraSq, so the name check uses whatever the state already
        // holds; the game fills it in from the dispatcher's camera distance first.
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? entity.getDisplayName() : null;
    }

    private int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
        // Sky light is fixed at 15 here, while the game reads the level's sky light at this
        // position.
        return getBlockLightLevel(entity, pos) << 4 | 15 << 20;
    }

    /**
     * Gives 0 when not on fire, where the game's version returns the level's block light at the
     * position.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) { return entity.isOnFire() ? 15 : 0; }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) { }

    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum == null || frustum.isVisible(getBoundingBoxForCulling(entity).inflate(0.5));
    }

    protected AABB getBoundingBoxForCulling(T entity) { return entity.getBoundingBox(); }

    public Vec3 getRenderOffset(S state) { return Vec3.ZERO; }

    protected float getShadowRadius(S state) { return shadowRadius; }

    protected float getShadowStrength(S state) { return shadowStrength; }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        double cutoff = getNameRenderCutoffDistance(entity);
        return entity.hasCustomName() && entity.isCustomNameVisible() && distanceToCameraSq < cutoff * cutoff;
    }

    /** How far from the camera the name tag still shows. */
    protected double getNameRenderCutoffDistance(T entity) { return 64.0; }
}
