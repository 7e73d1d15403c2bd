/*
 * Holds the fixed table of Dangai portals. For each one it derives where the portal entity stands,
 * where its map icon floats, which chunk it lies in and which dimension it leads to. Callers look
 * specs up by id or by player distance. Every distance test measures in three dimensions from a
 * spec's spawn centre.
 */
package net.mcreator.bleachcraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DangaiPortalRegistry {
	/**
	 * Kept squared so comparisons skip the square root; 64 means a radius of 8 blocks.
	 */
	private static final double INTERACTION_DISTANCE_SQ = 8.0 * 8.0;
	private static final double ICON_Y = 79.0D;
	/**
	 * Every portal stands at this height whatever its marker's y of 67, and its icon sits one
	 * block lower at ICON_Y.
	 */
	private static final int PORTAL_FLOOR_Y = 80;

	private static final PortalSpec[] PORTALS = new PortalSpec[] {
			new PortalSpec(0, "Overworld", marker(-219, 67, 420), -90.0F, Level.OVERWORLD,
					icon("overworld_icon")),
			new PortalSpec(1, "Soul Society", marker(609, 67, 1280), 90.0F, BleachDimensions.SOUL_SOCIETY,
					icon("soul_society_icon")),
			new PortalSpec(2, "Hueco Mundo", marker(-549, 67, 1220), -90.0F, BleachDimensions.HUECO_MUNDO,
					icon("hueco_mundo_icon")),
			new PortalSpec(3, "Silbern", marker(509, 67, 1100), 90.0F, BleachDimensions.SILBERN,
					icon("silbern_icon")),
			new PortalSpec(4, "???", marker(1209, 67, 1300), 90.0F, BleachDimensions.DANGAI, null)
	};

	private DangaiPortalRegistry() {
	}

	public static PortalSpec[] portals() {
		// Returns a copy of the array, so callers cannot replace or reorder entries in the shared
		// table.
		return PORTALS.clone();
	}

	/**
	 * Matches on the id field, not the array index, and returns null for an unknown id.
	 */
	public static PortalSpec byId(int id) {
		for (PortalSpec spec : PORTALS) {
			if (spec.id == id)
				return spec;
		}
		return null;
	}

	public static PortalSpec nearestInteractable(Vec3 playerPos) {
		if (playerPos == null)
			return null;
		PortalSpec nearest = null;
		// Starts at the interaction limit, so only specs within 8 blocks can win, and null comes
		// back when none is in range. Because of <=, a later spec at exactly the same distance
		// replaces an earlier one.
		double nearestDistSq = INTERACTION_DISTANCE_SQ;
		for (PortalSpec spec : PORTALS) {
			double distSq = spec.distanceSqTo(playerPos);
			if (distSq <= nearestDistSq) {
				nearest = spec;
				nearestDistSq = distSq;
			}
		}
		return nearest;
	}

	private static BlockPos marker(int x, int y, int z) {
		return new BlockPos(x, y, z);
	}

	private static Identifier icon(String name) {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/dangai/" + name + ".png");
	}

	public static final class PortalSpec {
		public final int id;
		public final String label;
		public final BlockPos marker;
		public final BlockPos spawnBlock;
		public final double spawnX;
		public final double spawnY;
		public final double spawnZ;
		public final double iconX;
		public final double iconY;
		public final double iconZ;
		public final float yaw;
		public final ResourceKey<Level> targetDimension;
		public final Identifier iconTexture;
		public final int chunkX;
		public final int chunkZ;

		private PortalSpec(int id, String label, BlockPos marker, float yaw,
				ResourceKey<Level> targetDimension, Identifier iconTexture) {
			this.id = id;
			this.label = label;
			this.marker = marker;
			this.spawnBlock = new BlockPos(marker.getX(), PORTAL_FLOOR_Y, marker.getZ());
			this.spawnX = marker.getX() + 0.5D;
			this.spawnY = PORTAL_FLOOR_Y;
			this.spawnZ = marker.getZ() + 0.5D;
			this.iconX = marker.getX() + 0.5D;
			this.iconY = ICON_Y;
			this.iconZ = marker.getZ() + 0.5D;
			this.yaw = yaw;
			this.targetDimension = targetDimension;
			this.iconTexture = iconTexture;
			// An arithmetic shift floors toward negative infinity. For example, spawnX -218.5
			// floors to -219, and -219 >> 4 gives chunk -14.
			this.chunkX = Mth.floor(this.spawnX) >> 4;
			this.chunkZ = Mth.floor(this.spawnZ) >> 4;
		}

		public Vec3 spawnCenter() {
			return new Vec3(this.spawnX, this.spawnY, this.spawnZ);
		}

		public Vec3 iconPosition() {
			return new Vec3(this.iconX, this.iconY, this.iconZ);
		}

		/**
		 * Only a spec whose target is the Dangai itself, the "???" entry, counts as unlinked.
		 */
		public boolean isLinked() {
			return !BleachDimensions.DANGAI.equals(this.targetDimension);
		}

		public boolean isWithinInteractionRange(Vec3 playerPos) {
			return this.distanceSqTo(playerPos) <= INTERACTION_DISTANCE_SQ;
		}

		public double distanceSqTo(Vec3 playerPos) {
			if (playerPos == null)
				return Double.MAX_VALUE;
			double dx = playerPos.x - this.spawnX;
			double dy = playerPos.y - this.spawnY;
			double dz = playerPos.z - this.spawnZ;
			return dx * dx + dy * dy + dz * dz;
		}

		/**
		 * The box reaches 3 blocks each way horizontally and runs from 1 block below the floor to
		 * portalHeight plus 2 above it.
		 */
		public AABB searchBox(double portalHeight) {
			return new AABB(this.spawnX - 3.0D, this.spawnY - 1.0D, this.spawnZ - 3.0D,
					this.spawnX + 3.0D, this.spawnY + portalHeight + 2.0D, this.spawnZ + 3.0D);
		}
	}
}
