/*
 * Builds a shirt's texel table from a two-bone geometry, then checks a tear field over it: at tear
 * level 0 no texel of the shirt is gone, and at level 1 the right sleeve loses texels starting
 * from its lowest ones. The table's count, part, and xyz arrays are read together by texel index,
 * and xyz holds three floats per texel.
 */
package net.mcreator.bleachcraft.client.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class GarmentTearTexelsTest {
	private static final String SHIRT = """
			{"minecraft:geometry": [{"bones": [
			  {"name": "bipedBody", "pivot": [0, 24, 0], "cubes": [{"origin": [-4, 12, -2], "size": [8, 12, 4], "uv": [16, 16]}]},
			  {"name": "bipedRightArm", "pivot": [-5, 22, 0], "cubes": [{"origin": [-8, 12, -2], "size": [4, 12, 4], "uv": [40, 16]}]}
			]}]}""";

	@Test
	void aTornShirtLosesItsSleeveFromTheCuffUp() {
		JsonObject geo = JsonParser.parseString(SHIRT).getAsJsonObject();
		// The texture is 64 by 64 and the sampler answers 255 at every pixel.
		GarmentTexels.Table table = GarmentTexels.fromGeo(geo, 64, 64, (x, y) -> 255, 0);
		// Two boxes, each counted as front and back, left and right sides, and top and bottom: the
		// body is 2*(96+48)+2*32 = 352 and the sleeve is 2*(48+48)+2*16 = 224, for 576 texels.
		assertEquals(2 * (8 * 12 + 4 * 12) + 2 * 8 * 4 + 2 * (4 * 12 + 4 * 12) + 2 * 4 * 4, table.count());
		GarmentTear.Field field = new GarmentTear.Field(table, GarmentTear.kindOf("shirt"), false, "shirt");
		float lowestKept = Float.MAX_VALUE, highestGone = -Float.MAX_VALUE;
		int gone = 0;
		for (int t = 0; t < table.count(); t++) {
			assertTrue(!field.gone(t, 0, 0), "an undamaged shirt keeps every texel");
			// Only texels of part 1 are checked further, and the x assertion below places them on
			// the sleeve.
			if (table.part()[t] != 1)
				continue;
			// The right sleeve sits on the wearer's right (+x) of the body box.
			assertTrue(table.xyz()[t * 3] > 3.9f);
			float y = table.xyz()[t * 3 + 1];
			if (field.gone(t, 1, 0)) {
				gone++;
				highestGone = Math.max(highestGone, y);
			} else {
				lowestKept = Math.min(lowestKept, y);
			}
		}
		assertTrue(gone > 0, "a first tear takes the sleeve's end");
		// The 3-unit slack lets the cut edge be ragged while still requiring every removed texel
		// to sit below the lowest kept one.
		assertTrue(highestGone < lowestKept + 3f, "from the cuff up");
	}
}
