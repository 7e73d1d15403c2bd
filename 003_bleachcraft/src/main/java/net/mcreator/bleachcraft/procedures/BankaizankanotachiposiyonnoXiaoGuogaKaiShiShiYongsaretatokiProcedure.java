package net.mcreator.bleachcraft.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;

/**
 * Breaks blocks in a flat disc at height y around (x, y, z). It walks 30 rings of growing radius
 * and samples 72 points per ring. A point's block is broken only when the game rule f_46132_ holds
 * and the block state equals the default state of Blocks.f_50083_.
 */
public class BankaizankanotachiposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		
			double xmob = 0;
			
			double zknockback = 0;
			
			double suususususususu = 0;
			
			double attck = 0;
			
			double yknockback = 0;
			
			double loop = 0;
			
			double X = 0;
			
			double Y = 0;
			
			double Z = 0;
			
			double xknockback = 0;
		double dis = 0;
		
			// rings of growing radius around the entity, one point every 5 degrees
			for(int index0 = 0; index0 < (int) (30); index0++) {
				// The radius grows by 1 before each ring, so the rings have radius 1 through 30.
				suususususususu = (suususususususu + (double)1);
				// Each ring restarts at the entity's m_146908_ angle; 72 steps of 5 degrees cover
				// a full 360.
				loop = (double) Math.toRadians(entity.m_146908_());
				xmob = suususususususu;
				xmob = suususususususu;
				for(int index1 = 0; index1 < (int) (72); index1++) {
					X = (double) (x + Math.cos(loop) * (double)xmob);
					Y = (double) (y + 0);
					Z = (double) (z + Math.sin(loop) * (double)xmob);
					loop = (double) (loop + Math.toRadians(5));
					if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) {
						// Only an exact match with that block's default state counts. m_46961_ is
						// called with false.
						if(world.m_8055_(BlockPos.m_274561_(X, Y, Z)) == Blocks.f_50083_.m_49966_()) {
							world.m_46961_(BlockPos.m_274561_(X, Y, Z), false);
						}
					}
				}
			}
	}
}
