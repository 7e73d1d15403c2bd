/*
 * Removes the BARRIER shell around the centre stored as "X", "Y", "Z" in persistent data. It
 * sweeps a fixed radius of 15 rather than reading "r", so only barriers at that distance are
 * found. Any other block at a sampled point is left alone, and removed barriers drop nothing.
 */
package net.mcreator.bleachcraft.procedures;

import net.mcreator.bleachcraft.init.BleachcraftModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BankaienmakorogiposiyonXiaoGuogaQieretaShiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double vx = 0;
		double r = 0;
		double vy = 0;
		r = 15;
		vx = 12;
		vy = 90;
		// Remove the barrier blocks on the sphere shell around the stored centre
		for (int index0 = 0; index0 < 360; index0++) {
			for (int index1 = 0; index1 < 192; index1++) {
				if ((world.m_8055_(BlockPos.m_274561_((entity.getPersistentData().m_128459_("X") - r * Math.cos(Math.toRadians(vy)) * Math.sin(Math.toRadians(vx))), (entity.getPersistentData().m_128459_("Y") + 1 - r * Math.sin(Math.toRadians(vy))),
						(entity.getPersistentData().m_128459_("Z") + r * Math.cos(Math.toRadians(vy)) * Math.cos(Math.toRadians(vx)))))).m_60734_() == BleachcraftModBlocks.BARRIER.get()) {
					world.m_46961_(
							BlockPos.m_274561_((entity.getPersistentData().m_128459_("X") - r * Math.cos(Math.toRadians(vy)) * Math.sin(Math.toRadians(vx))), (entity.getPersistentData().m_128459_("Y") + 1 - r * Math.sin(Math.toRadians(vy))),
									(entity.getPersistentData().m_128459_("Z") + r * Math.cos(Math.toRadians(vy)) * Math.cos(Math.toRadians(vx)))),
							false);
				}
				vy += 1;
			}
			vy = 90;
			vx += 1;
		}
	}
}
