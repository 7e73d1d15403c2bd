/*
 * Replaces the debug hitbox drawing for two entity kinds before the vanilla renderer draws
 * anything. Neutral hollows get their own drawing and then still fall through to the vanilla box.
 * Submarines draw their part regions and cancel the vanilla box.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.entity.NeutralDuoHitboxDebug;
import net.mcreator.bleachcraft.client.render.entity.SubmarineHitboxDebug;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.minecraft.client.renderer.debug.EntityHitboxDebugRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shows submarine part regions; server outlines show collision regions.
 */
@Mixin(EntityHitboxDebugRenderer.class)
abstract class SubmarineHitboxDebugMixin {

	@Inject(method = "showHitboxes(Lnet/minecraft/world/entity/Entity;FZ)V", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$submarineParts(Entity entity, float partialTick, boolean server, CallbackInfo ci) {
		if (entity instanceof NeutralHollowEntity duo) {
			NeutralDuoHitboxDebug.draw(duo, partialTick);
			return;
		}
		if (entity instanceof SubmarineEntity sub) {
			int color = server ? 0xFF00FF00 : 0xFFFFFFFF;
			// Server-side outlines use the collision regions and client ones use the regions for
			// this partial tick, each in its own color.
			SubmarineHitboxDebug.draw(server ? sub.collisionRegions() : sub.regions(partialTick), color);
			ci.cancel();
			return;
		}
	}
}
