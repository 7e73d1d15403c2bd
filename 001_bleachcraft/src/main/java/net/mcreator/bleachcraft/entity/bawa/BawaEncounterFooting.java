/*
 * Precomputes 40 horizontal offsets in an unmodifiable list, ordered by radius: eight directions
 * 45 degrees apart at each radius 4, 8, 12, 16 and 24.
 */
package net.mcreator.bleachcraft.entity.bawa;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class BawaEncounterFooting {
	private BawaEncounterFooting() {
	}

	public static final List<Vec3> OFFSETS = offsets();

	private static List<Vec3> offsets() {
		ArrayList<Vec3> positions = new ArrayList<>();
		for (int radius : new int[]{4, 8, 12, 16, 24}) {
			for (int direction = 0; direction < 8; direction++) {
				double angle = direction * Math.PI / 4.0D;
				positions.add(new Vec3(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius));
			}
		}
		return List.copyOf(positions);
	}
}
