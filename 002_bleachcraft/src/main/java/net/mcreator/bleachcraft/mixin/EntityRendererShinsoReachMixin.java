package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.shinso.ShinsoSwordRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps an entity holding a shinsō in its main hand rendered when vanilla culls it but the blade's
 * reach is still in view.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererShinsoReachMixin {

    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private void bleachcraft$shinsoReach(Entity entity, Frustum culler, double camX, double camY, double camZ,
            CallbackInfoReturnable<Boolean> cir) {
        // This only ever turns a culled result into visible. It never hides an entity vanilla
        // would draw.
        if (cir.getReturnValueZ()) return; // already visible
        // Non-living entities are checked with a null stack.
        LivingEntity holder = entity instanceof LivingEntity living ? living : null;
        if (!ShinsoSwordRenderer.isShinsoItem(holder == null ? null : holder.getMainHandItem())) return;
        if (!entity.shouldRender(camX, camY, camZ)) return; // the entity's own distance check still wins
        // The blade's reach is tested against the frustum, not the holder's own bounding box.
        if (ShinsoSwordRenderer.visibleByReach(entity, culler)) cir.setReturnValue(true);
    }
}
