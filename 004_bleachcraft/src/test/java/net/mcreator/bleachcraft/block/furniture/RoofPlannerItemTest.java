/*
 * Drives the roof planner on the server thread in two ways. One goes through RoofPlannerChecks'
 * scripted flows, whose returned status text must start with the expected success message. The
 * other calls RoofPlannerItem's static click, build, button and undo directly, passing null for
 * the other arguments. Each flow uses its own origin so their builds never overlap.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The roof planner through the mod's own flows: every refusal, build, rebuild, undo and redo they check. */
class RoofPlannerItemTest {
	@Test
	void tracesAnLShapedOutlineBuildsTheRoofAndUndoesItExactly() {
		BlocksHost.onServer(() -> {
			assertTrue(RoofPlannerChecks.flow(BlocksHost.level(), new BlockPos(0, 80, 0)).startsWith("Roof built"));
		});
	}

	@Test
	void domeAndFlareModesBuildAsPlannedAndUndo() {
		BlocksHost.onServer(() -> {
			assertTrue(RoofPlannerChecks.domeFlow(BlocksHost.level(), new BlockPos(100, 0, 0)).startsWith("Dome built"));
			assertTrue(RoofPlannerChecks.flareFlow(BlocksHost.level(), new BlockPos(200, 0, 0)).startsWith("Flare built"));
		});
	}

	@Test
	void aRebuildThatWouldLeaveTheWorldKeepsTheLastRoofAndItsUndo() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			// So near the top of the world that a 1:2 roof over 16 blocks fits and a 1:1 roof does not.
			BlockPos origin = new BlockPos(300, level.getMaxY() - 7, 0);
			ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("roof_planner")));
			// Five corner clicks trace a 16×16 square, and the last click repeats the first to
			// close the outline.
			for (int[] c : new int[][] {{0, 0}, {16, 0}, {16, 16}, {0, 16}, {0, 0}})
				RoofPlannerItem.click(level, null, stack, origin.offset(c[0], 0, c[1]), Vec3.atLowerCornerOf(origin.offset(c[0], 1, c[1])), null, null);
			assertTrue(RoofPlannerItem.build(level, null, stack).startsWith("Roof built"));
			// B_PITCH changes the pitch so the next build would leave the world. That refusal must
			// keep the first roof and its undo, which the final undo checks.
			RoofPlannerItem.button(level, null, stack, RoofPlannerItem.B_PITCH);
			assertTrue(RoofPlannerItem.build(level, null, stack).startsWith("The plan leaves the world"));
			assertTrue(RoofPlannerItem.undo(level, null).startsWith("Roof removed"));
		});
	}
}
