/*
 * Builds a three-level bone tree (sheath, then template, then guard and blade) with flat cubes at
 * known heights, and checks that GiraldaSheathSling.measure finds the guard and the blade by their
 * names under the template. It returns the guard's centre in pixels and a unit axis toward the
 * blade. With the guard at 0.5 blocks and the blade at 1.5 blocks, the centre is 0.5 × 16 = 8
 * pixels and the axis is straight up.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GiraldaSheathSlingTest {
	@Test
	void theSlingIsMeasuredFromTheSheathTemplatesGuardToItsBlade() {
		// All pivots and rotations are zero, so the cube vertices are used as they stand, with no
		// offset.
		CuboidGeoBone sheath = new CuboidGeoBone(null, "sheath_katana", 0, 0, 0, 0, 0, 0, new GeoCube[0]);
		CuboidGeoBone template = new CuboidGeoBone(sheath, "zanpakuto_template", 0, 0, 0, 0, 0, 0, new GeoCube[0]);
		CuboidGeoBone guard = new CuboidGeoBone(template, "zanpakuto_tsuba_guard", 0, 0, 0, 0, 0, 0, new GeoCube[] {square(0.5f)});
		CuboidGeoBone blade = new CuboidGeoBone(template, "zanpakuto_tsuba_blade2", 0, 0, 0, 0, 0, 0, new GeoCube[] {square(1.5f)});
		// The parent is given in each constructor, but the children arrays still have to be set
		// afterwards for the tree to be walkable downward.
		sheath.setChildren(new GeoBone[] {template});
		template.setChildren(new GeoBone[] {guard, blade});
		GiraldaSheathSling.Rest rest = GiraldaSheathSling.measure(sheath);
		assertNotNull(rest);
		assertEquals(8.0, rest.guard().y(), 1e-4, "the guard's centre, in pixels");
		assertEquals(1.0, rest.axis().y(), 1e-6, "pointing from the guard up the blade");
	}

	/** A flat square one block wide at height {@code y} blocks. */
	private static GeoCube square(float y) {
		// Corners are at ±0.5 in x and z, so the square's centre is at x 0, z 0.
		GeoVertex[] v = {new GeoVertex(-0.5f, y, -0.5f, 0, 0), new GeoVertex(0.5f, y, -0.5f, 1, 0),
				new GeoVertex(0.5f, y, 0.5f, 1, 1), new GeoVertex(-0.5f, y, 0.5f, 0, 1)};
		// One upward quad on a cube of size 1×0×1, with zero origin and pivot.
		return new GeoCube(new GeoQuad[] {new GeoQuad(v, 0, 1, 0, Direction.UP)}, Vec3.ZERO, Vec3.ZERO,
				new Vec3(1, 0, 1), 0, false);
	}
}
