/*
 * Runs the planner's scripted build-and-undo flow from BuildPlannerChecks on the server thread at
 * x 300, and checks that its report starts with the wall step.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The build planner through the mod's own flow: walls with connected windows, stairs and railings, built and undone. */
class BuildPlannerItemTest {
	@Test
	void buildsAWallStairsAndARailingAndUndoesThem() {
		BlocksHost.onServer(() -> {
			assertTrue(BuildPlannerChecks.flow(BlocksHost.level(), new BlockPos(300, 0, 0)).startsWith("Wall built"));
		});
	}
}
