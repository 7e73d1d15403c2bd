/*
 * Adjusts the bounding box of every Entity on return. Spider hollows, their parts, acidwire parts
 * and Bawa Bawa parts swap in bounds taken from their regions, and any other entity keeps
 * vanilla's box. The instanceof checks run in order and the first match decides.
 */
package net.mcreator.bleachcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.List;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.BawaBawaPartEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.AcidwirePart;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Multipart entities report bounds derived from their parts' regions once
 * all parts exist; until then the vanilla box is returned unchanged.
 */
@Mixin(Entity.class)
abstract class BawaPartBoundsMixin {
	@ModifyReturnValue(method = "getBoundingBox", at = @At("RETURN"))
	private AABB bleachcraft$interpolatedPartBounds(AABB original) {
		if (((Object) this) instanceof SpiderHollowEntity spider)
			return bleachcraft$allPresent(spider.getParts())
				? spider.movementBounds() : original;
		if (((Object) this) instanceof AcidwirePart acidwirePart)
			return acidwirePart.ready()
				? acidwirePart.regionBounds() : original;
		if (((Object) this) instanceof SpiderPart spiderPart) {
			SpiderHollowEntity parent = (SpiderHollowEntity) spiderPart.getParent();
			// Falls back to vanilla's box when the parent is missing or any of its part slots is
			// still null.
			if (parent == null || !bleachcraft$allPresent(parent.getParts()))
				return original;
			List<BawaBox> regions = spiderPart.regions();
			// A part without regions collapses to a zero-size box at the parent's position.
			if (regions.isEmpty())
				return new AABB(parent.position(), parent.position());
			// Unions the region boxes; for example [0,0,0]-[1,1,1] and [2,0,0]-[3,1,1] give
			// [0,0,0]-[3,1,1].
			AABB bounds = regions.get(0).bounds();
			for (int i = 1; i < regions.size(); i++)
				bounds = bounds.minmax(regions.get(i).bounds());
			return bounds;
		}
		if (((Object) this) instanceof BawaBawaPartEntity part) {
			BawaBawaEntity parent = part.getParent();
			return parent != null && bleachcraft$allPresent(parent.getParts())
				? part.region().bounds() : original;
		}
		return original;
	}

	/**
	 * A null array or any null slot counts as not ready, while an empty array passes.
	 */
	private static boolean bleachcraft$allPresent(Object[] parts) {
		if (parts == null)
			return false;
		for (Object part : parts)
			if (part == null)
				return false;
		return true;
	}
}
