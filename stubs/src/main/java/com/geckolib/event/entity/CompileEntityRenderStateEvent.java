// Stand-in for the host (com.geckolib.event.entity): the members the mods call; not the real library.
package com.geckolib.event.entity;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Posted on the game bus once a GeckoLib entity renderer has filled an entity's render state. */
public class CompileEntityRenderStateEvent extends Event {
    private final Entity animatable;
    private final EntityRenderState renderState;

    public <T extends Entity & GeoAnimatable> CompileEntityRenderStateEvent(T animatable, EntityRenderState renderState) {
        this.animatable = animatable;
        this.renderState = renderState;
    }

    public Entity getAnimatable() {
        return this.animatable;
    }

    public EntityRenderState getRenderState() {
        return this.renderState;
    }
}
