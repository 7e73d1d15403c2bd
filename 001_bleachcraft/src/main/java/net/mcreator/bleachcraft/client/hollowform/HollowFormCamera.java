package net.mcreator.bleachcraft.client.hollowform;

import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The third-person pivot for a transformed player, raised by the form's lift so the
 * camera clears the body, and cut short under a ceiling.
 *
 * <p>The pivot is only ever moved <em>up</em>.
 *
 * <p>Applied only in third person ({@link net.minecraft.client.CameraType#isFirstPerson}
 * false): in first person the pivot <em>is</em> the eye and must not be touched.
 */
public final class HollowFormCamera {

	private HollowFormCamera() {
	}

	public static Vec3 pivot(Player player, Vec3 pivot) {
		// In first person the pivot is the eye and is returned untouched.
		if (Minecraft.getInstance().options.getCameraType().isFirstPerson()) return pivot;
		HollowForm form = HollowForms.resolve(player);
		if (form == null) return pivot;
		// The form's lift, scaled with the player.
		double lift = HollowFormView.of(form).lift() * player.getScale();
		if (lift <= 0.001) return pivot;
		// Walk the lift back down to the first solid block in the way, holding a
		// small stand-off off the ceiling, so the pivot never ends up inside it.
		Vec3 top = pivot.add(0, lift + 0.2, 0);
		HitResult hit = player.level().clip(
				new ClipContext(pivot, top, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
		if (hit.getType() != HitResult.Type.MISS)
			lift = Math.max(0, hit.getLocation().y - pivot.y - 0.2);
		return pivot.add(0, lift, 0);
	}
}
