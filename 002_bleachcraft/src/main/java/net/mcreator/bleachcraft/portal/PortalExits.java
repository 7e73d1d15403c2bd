package net.mcreator.bleachcraft.portal;

import net.mcreator.bleachcraft.story.quest.MissionArrival;
import net.mcreator.bleachcraft.world.AsyncSafeArrivalResolver;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalService;
import net.mcreator.bleachcraft.world.SafeLanding;
import net.mcreator.bleachcraft.world.SilbernArrivalService;
import net.mcreator.bleachcraft.world.bonfire.BonfireRecall;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Chooses where a portal crossing arrives: a bonfire recall first, then a live mission column,
 * then a nearby return point, otherwise the scaled crossing.
 */
public final class PortalExits {
	/** A return point is used only within this horizontal distance of the mapped crossing. */
	public static final double RETURN_SNAP = 48.0;

	/** Distance kept inside the destination's world border. */
	private static final int BORDER_MARGIN = 64;

	private PortalExits() {}

	/** A chosen arrival column, with an optional exact point and where the choice came from. */
	public record Exit(BlockPos column, @Nullable Vec3 returnPoint, boolean mission, boolean bonfire) {
		/** Yaw applied when arriving at a bonfire. */
		public static final float FACE_BONFIRE = 180.0F;
	}

	/**
	 * Picks the exit: a bonfire recall, then a live mission column, then the return point if it lies
	 * within {@link #RETURN_SNAP} of the mapped column, otherwise the mapped column.
	 */
	public static Exit exit(ServerPlayer player, ResourceKey<Level> target, @Nullable Vec3 returnPoint) {
		Vec3 bonfire = BonfireRecall.crossing(player, target);
		// The bonfire position also serves as the exact point, so the search runs near it.
		if (bonfire != null)
			return new Exit(BlockPos.containing(bonfire), bonfire, false, true);
		BlockPos mapped = mapped(player, target);
		// A mission column outranks any return point. It receives the mapped column as input.
		BlockPos mission = MissionArrival.column(player, target, mapped).orElse(null);
		if (mission != null)
			return new Exit(mission, null, true, false);
		// Horizontal distance only, measured to the centre of the mapped column.
		if (returnPoint != null && Math.hypot(returnPoint.x - (mapped.getX() + 0.5),
				returnPoint.z - (mapped.getZ() + 0.5)) <= RETURN_SNAP)
			return new Exit(BlockPos.containing(returnPoint), returnPoint, false, false);
		return new Exit(mapped, null, false, false);
	}

	/** Starts the arrival search near the exact return point, or around the exit column. */
	public static AsyncSafeArrivalResolver.Search search(ServerLevel level, ServerPlayer player,
			Exit exit, EntityDimensions dimensions) {
		return exit.returnPoint() != null
				? AsyncSafeArrivalResolver.near(level, player, exit.returnPoint(), dimensions)
				: SafeLanding.search(level, player, exit.column(), dimensions);
	}

	/**
	 * The player's position scaled into the target dimension and kept inside its border, or the
	 * target's arrival hint or default spawn when the dimensions are not mapped.
	 */
	public static BlockPos mapped(ServerPlayer player, ResourceKey<Level> target) {
		MinecraftServer server = player.level().getServer();
		ResourceKey<Level> from = player.level().dimension();
		String fromId = from.identifier().toString();
		String toId = target.identifier().toString();
		ServerLevel targetLevel = server == null ? null : server.getLevel(target);
		// Falls back to the hint or spawn when the server or target level is missing, or when
		// either dimension has no scale.
		if (server != null && targetLevel != null && PortalCoordinateMap.mapped(fromId, toId)) {
			int[] at = PortalCoordinateMap.map(fromId, anchor(server, from),
					toId, anchor(server, target), player.getX(), player.getZ(), 29_999_000);
			// Keep the player comfortably inside, not on, the border before surface sampling.
			WorldBorder border = targetLevel.getWorldBorder();
			// For example, a border with minimum X of -1000 keeps x at or above -936.
			int x = (int) Math.max(border.getMinX() + BORDER_MARGIN,
					Math.min(border.getMaxX() - BORDER_MARGIN, at[0]));
			int z = (int) Math.max(border.getMinZ() + BORDER_MARGIN,
					Math.min(border.getMaxZ() - BORDER_MARGIN, at[1]));
			// Only the column matters here; Y 0 is a placeholder and the arrival search picks the
			// height.
			return new BlockPos(x, 0, z);
		}
		BlockPos hint = DimensionTravelHelper.arrivalHint(targetLevel);
		return hint != null ? hint.atY(0) : BleachDimensions.getDefaultSpawn(target).atY(0);
	}

	/** The point each dimension's scaled distance is measured from. */
	static int[] anchor(MinecraftServer server, ResourceKey<Level> dimension) {
		BlockPos at;
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) at = SeireiteiCityLayout.ARRIVAL;
		else if (BleachDimensions.SILBERN.equals(dimension)) at = SilbernArrivalService.CITY_ARRIVAL_COLUMN;
		else if (BleachDimensions.HUECO_MUNDO.equals(dimension)) at = HuecoMundoArrivalService.center();
		else {
			LevelData.RespawnData spawn = server.getRespawnData();
			// Also used for any dimension not listed above. It takes the server respawn position
			// when that lies in the Overworld, otherwise the origin.
			at = Level.OVERWORLD.equals(spawn.dimension()) ? spawn.pos() : BlockPos.ZERO;
		}
		return new int[]{at.getX(), at.getZ()};
	}
}
