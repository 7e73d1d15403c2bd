package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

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
}
