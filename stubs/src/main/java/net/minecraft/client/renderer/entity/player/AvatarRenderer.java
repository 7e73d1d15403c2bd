// Stand-in for the host (net.minecraft.client.renderer.entity.player): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.player;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

/** Draws players and anything that looks like one, with the wide or slim player model. */
public class AvatarRenderer<AvatarlikeEntity extends Avatar & ClientAvatarEntity>
        extends LivingEntityRenderer<AvatarlikeEntity, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        // The player geometry is built in code here, where the game bakes it from the player model
        // layer supplied by the context.
        super(context, new PlayerModel(createRoot(slim), slim), 0.5F);
        // Only the held-item layer is added here; the game's player renderer also adds layers such
        // as armor, cape, custom head, arrows and shoulder parrots.
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(AvatarlikeEntity entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Only id, skin and crouching are copied here; the game also fills the outer-layer flags,
        // parrots, arrow counts and the rest, so in this stub those keep their defaults.
        state.id = entity.getId();
        state.skin = entity.getSkin();
        state.isCrouching = entity.isCrouching();
    }

    /** Crouching players are drawn a little lower. */
    @Override
    public Vec3 getRenderOffset(AvatarRenderState state) {
        return state.isCrouching ? new Vec3(0.0, state.scale * -2.0 / 16.0, 0.0) : super.getRenderOffset(state);
    }

    /** The player's parts, in pixels, each with its outer layer as a child. */
    private static ModelPart createRoot(boolean slim) {
        int arm = slim ? 3 : 4;
        Map<String, ModelPart> root = new HashMap<>();
        root.put("head", part(-4, -8, -4, 8, 8, 8, PartPose.ZERO, "hat"));
        root.put("body", part(-4, 0, -2, 8, 12, 4, PartPose.ZERO, "jacket"));
        root.put("right_arm", part(-3, -2, -2, arm, 12, 4, PartPose.offset(-5, 2, 0), "right_sleeve"));
        root.put("left_arm", part(-1, -2, -2, arm, 12, 4, PartPose.offset(5, 2, 0), "left_sleeve"));
        root.put("right_leg", part(-2, 0, -2, 4, 12, 4, PartPose.offset(-1.9F, 12, 0), "right_pants"));
        root.put("left_leg", part(-2, 0, -2, 4, 12, 4, PartPose.offset(1.9F, 12, 0), "left_pants"));
        return new ModelPart(List.of(), root);
    }

    private static ModelPart part(float x, float y, float z, float w, float h, float d, PartPose pose, String layer) {
        ModelPart outer = new ModelPart(List.of(new ModelPart.Cube(x - 0.25F, y - 0.25F, z - 0.25F, w + 0.5F, h + 0.5F, d + 0.5F)), Map.of());
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(x, y, z, w, h, d)), Map.of(layer, outer));
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
