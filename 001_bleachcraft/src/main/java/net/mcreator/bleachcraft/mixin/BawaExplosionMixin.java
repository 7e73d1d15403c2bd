/*
 * Replaces the detonate-event call inside hurtEntities with three steps: the victim list is
 * normalized, the NeoForge event fires on it, then the Bawa handling runs with the explosion's
 * source, damage source and calculator. All three steps share the same list objects, so changes
 * made by event listeners reach the Bawa handling.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.List;

import net.mcreator.bleachcraft.combat.BawaExplosions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Normalizes the victim list before NeoForge's detonate event fires, then
 * applies the Bawa explosion handling with the same entity and block lists.
 */
@Mixin(ServerExplosion.class)
abstract class BawaExplosionMixin {
	/**
	 * Shadowed explosion fields, read only to pass them along to BawaExplosions.apply.
	 */
	@Shadow @Final private Entity source;
	@Shadow @Final private DamageSource damageSource;
	@Shadow @Final private ExplosionDamageCalculator damageCalculator;

	@Redirect(
			method = "hurtEntities(Ljava/util/List;)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/neoforged/neoforge/event/EventHooks;onExplosionDetonate(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/ServerExplosion;Ljava/util/List;Ljava/util/List;)V"))
	private void bleachcraft$aggregateRegions(Level level, ServerExplosion explosion,
			List<Entity> entities, List<BlockPos> blocks) {
		// Normalizing before the event means listeners already see the adjusted victims.
		BawaExplosions.normalizeVictims(entities);
		EventHooks.onExplosionDetonate(level, explosion, entities, blocks);
		BawaExplosions.apply((ServerLevel) level, explosion, source, damageSource,
				damageCalculator, entities, blocks);
	}
}
