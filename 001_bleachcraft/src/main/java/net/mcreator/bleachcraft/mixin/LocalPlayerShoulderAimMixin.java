package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.ShoulderAim;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Replaces the crosshair's look ray with the shoulder-aim direction from
// ShoulderAim, when one is available. The block and entity hit test mirrors
// vanilla's pick along that direction from the eye position.
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerShoulderAimMixin {
	/**
	 * Cancelling at HEAD replaces vanilla's whole pick; a null direction falls through to the
	 * vanilla ray unchanged.
	 */
	@Inject(method = "pick(Lnet/minecraft/world/entity/Entity;DDF)Lnet/minecraft/world/phys/HitResult;",
			at = @At("HEAD"), cancellable = true)
	private static void bleachcraft$shoulderPick(Entity cameraEntity, double blockRange, double entityRange, float partialTicks,
			CallbackInfoReturnable<HitResult> cir) {
		Vec3 direction = ShoulderAim.direction(cameraEntity, partialTicks);
		if (direction == null)
			return;

		// The ray is cast to the longer of the two ranges, and each result is cut back to its own
		// range afterwards by the filter.
		double maxRange = Math.max(blockRange, entityRange);
		double maxRangeSq = Mth.square(maxRange);
		Vec3 tip = cameraEntity.getEyePosition(partialTicks);
		BlockHitResult block = cameraEntity.level().clip(new ClipContext(tip, tip.add(direction.scale(maxRange)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, cameraEntity));
		double blockDistanceSq = block.getLocation().distanceToSqr(tip);
		// A block hit shortens the entity search to the block distance, so entities behind a wall
		// are not picked. On a miss, maxRange and maxRangeSq stay at the full range.
		if (block.getType() != HitResult.Type.MISS) {
			maxRangeSq = blockDistanceSq;
			maxRange = Math.sqrt(maxRangeSq);
		}
		Vec3 view = tip.add(direction.scale(maxRange));
		// Inflating by 1.0 widens the swept box so entities whose boxes only graze the ray are
		// still tested.
		AABB search = cameraEntity.getBoundingBox().expandTowards(direction.scale(maxRange)).inflate(1.0);
		EntityHitResult entity = ProjectileUtil.getEntityHitResult(cameraEntity, tip, view, search, EntitySelector.CAN_BE_PICKED, maxRangeSq);
		// An entity wins only when strictly nearer than the block point; on a miss,
		// blockDistanceSq is the full ray length, so any entity found in range wins.
		cir.setReturnValue(entity != null && entity.getLocation().distanceToSqr(tip) < blockDistanceSq ? bleachcraft$filter(entity, tip, entityRange) : bleachcraft$filter(block, tip, blockRange));
	}

	// A hit nearer than the requested range is kept; anything farther is
	// turned into a miss at the hit location.
	private static HitResult bleachcraft$filter(HitResult hit, Vec3 tip, double requestedRange) {
		Vec3 location = hit.getLocation();
		if (location.closerThan(tip, requestedRange))
			return hit;
		// The miss faces the approximate direction from the eye to the hit, and its position is
		// the block containing that point.
		Direction face = Direction.getApproximateNearest(location.x - tip.x, location.y - tip.y, location.z - tip.z);
		return BlockHitResult.miss(location, face, BlockPos.containing(location));
	}

	// Syncs the aim point after the vanilla position send.
	@Inject(method = "sendPosition()V", at = @At("TAIL"))
	private void bleachcraft$sendAimPoint(CallbackInfo ci) {
		ShoulderAim.sync((LocalPlayer) (Object) this);
	}

	// The rotations sent to the server come from ShoulderAim instead of the
	// player's own yaw and pitch.
	@Redirect(method = "sendPosition()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getYRot()F"))
	private float bleachcraft$sentYRot(LocalPlayer player) {
		return ShoulderAim.serverYRot(player);
	}

	@Redirect(method = "sendPosition()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getXRot()F"))
	private float bleachcraft$sentXRot(LocalPlayer player) {
		return ShoulderAim.serverXRot(player);
	}
}
