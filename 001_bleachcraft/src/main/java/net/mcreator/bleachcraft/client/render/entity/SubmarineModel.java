/*
 * Chooses the submarine's model and texture from the appearance variant stored in its render
 * state, falling back to SubmarineAppearance.BASE for any other state, while animations always
 * come from one fixed resource. Its static block registers three Molang queries that expose the
 * render state's forward, side and vertical values to animations, and these return 0.0 for other
 * states.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.loading.math.MolangQueries;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.minecraft.resources.Identifier;

public final class SubmarineModel extends GeoModel<SubmarineEntity> {
    public static final Identifier RESOURCE =
            Identifier.fromNamespaceAndPath("bleachcraft", "submarine");

    @Override
    public Identifier getModelResource(GeoRenderState state) {
        return appearance(state).model();
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return appearance(state).texture();
    }

    @Override
    public Identifier getAnimationResource(SubmarineEntity entity) {
        return RESOURCE;
    }

    private static SubmarineAppearance.Variant appearance(GeoRenderState state) {
        return state instanceof SubmarineRenderState submarine
                ? submarine.appearance : SubmarineAppearance.BASE;
    }

    static {
        // Runs once when this class initializes, so the queries exist only after SubmarineModel
        // has loaded.
        MolangQueries.setActorVariable("query.bleachcraft_submarine_forward", actor ->
                actor.renderState() instanceof SubmarineRenderState state ? state.forward : 0.0);
        MolangQueries.setActorVariable("query.bleachcraft_submarine_side", actor ->
                actor.renderState() instanceof SubmarineRenderState state ? state.side : 0.0);
        MolangQueries.setActorVariable("query.bleachcraft_submarine_vertical", actor ->
                actor.renderState() instanceof SubmarineRenderState state ? state.vertical : 0.0);
    }
}
