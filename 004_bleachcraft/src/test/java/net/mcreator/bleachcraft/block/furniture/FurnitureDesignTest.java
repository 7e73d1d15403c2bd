/*
 * Calls the design classes directly to check three things: which pieces a design shows for a part
 * and a flag test, how a south-facing shape turns to the other facings, and which designs have an
 * assembly. Exactly the designs of kind "multi" need one, and every arch bay must have one.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class FurnitureDesignTest {
	@Test
	void piecesShowByPartSurfaceAndFlagAndNoPiecesIsAFullBlock() {
		// The square table's top always shows; each pair of legs only while its side is open.
		FurnitureDesign table = FurnitureDesign.get("las_noches_council_table_square");
		// One leg is 2 by 14 by 2 pixels out of 16³ = 4096 per block; the north flag hides a pair,
		// so twice this volume.
		double leg = 2 * 14 * 2 / 4096.0;
		// The shape arguments are the part, a second argument passed as null here, and the flag
		// test.
		assertEquals(volume(table.shape(null, null, k -> false)) - 2 * leg, volume(table.shape(null, null, k -> k.equals("north"))), 1e-9);
		// A multi-block design shapes each part apart: the council chair's back is part 1 only.
		FurnitureDesign chair = FurnitureDesign.get("las_noches_v3_council_chair");
		// In pixels: x 2 to 14, y 0 to 10, z 12 to 14.
		assertEquals(new AABB(2 / 16.0, 0, 12 / 16.0, 14 / 16.0, 10 / 16.0, 14 / 16.0), chair.shape("1", null, k -> false).bounds());
		// A design with no pieces gives the full cube, volume 1.
		assertEquals(1.0, volume(FurnitureDesign.get("las_noches_white").shape(null, null, k -> false)), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> FurnitureDesign.get("no_such_design"));
	}

	private static double volume(VoxelShape shape) {
		// Sums the box volumes, which equals the shape's volume only where its boxes do not
		// overlap.
		return shape.toAabbs().stream().mapToDouble(b -> b.getXsize() * b.getYsize() * b.getZsize()).sum();
	}

	@Test
	void southFacingShapesTurnAboutTheBlockCentre() {
		VoxelShape south = Shapes.box(0, 0, 0, 0.5, 1, 0.25);
		assertEquals(south.bounds(), FurnitureDesign.rotate(south, Direction.SOUTH).bounds());
		// A quarter turn moves the box at x 0 to 0.5, z 0 to 0.25 to x 0.75 to 1, z 0 to 0.5;
		// north is the half turn and east the other quarter.
		assertEquals(new AABB(0.75, 0, 0, 1, 1, 0.5), FurnitureDesign.rotate(south, Direction.WEST).bounds());
		assertEquals(new AABB(0.5, 0, 0.75, 1, 1, 1), FurnitureDesign.rotate(south, Direction.NORTH).bounds());
		assertEquals(new AABB(0, 0, 0.5, 0.25, 1, 1), FurnitureDesign.rotate(south, Direction.EAST).bounds());
	}

	@Test
	void everyMultiBlockDesignHasItsAssemblyAndEveryArchBayIsOne() {
		for (FurnitureDesign design : FurnitureDesign.all())
			assertEquals(design.kind().equals("multi"), FurnitureAssemblies.get(design.id()) != null, design.id());
		for (String id : ArchBarsBlock.all())
			assertNotNull(FurnitureAssemblies.get(id), id);
	}
}
