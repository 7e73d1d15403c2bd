/*
 * Finds the block of water under or around the camera and works out where its surface and bottom
 * are and whether open sky lies above it. It does this by walking the camera's block column in the
 * camera's chunk. update() fills a shared static cache, resampling at most once per game tick and
 * camera block, and also records the camera Y on every call. The getters turn that cache into
 * offsets from the camera, a submerged flag, an open-sky flag and an RGB daylight transmission.
 * clear() resets the cache to "not sampled", and a system property switches the feature off.
 */
package net.mcreator.bleachcraft.shadercompat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class UnderwaterEnvironment {
	/**
	 * Caps the first downward walk at the camera block plus 64 blocks below it, so at most 65
	 * blocks are checked before giving up.
	 */
	private static final int MAX_AIR_SEARCH = 64;
	/**
	 * Applies to the total number of blocks read across all four walks of one sample; going past
	 * it abandons the sample with reason "sample_limit".
	 */
	private static final int MAX_COLUMN_SAMPLES = 1024;
	/**
	 * Never returned directly; each caller gets a new copy, so changing a returned vector cannot
	 * alter this constant.
	 */
	private static final Vector3f NEUTRAL_TRANSMISSION = new Vector3f(1f, 1f, 1f);

	private static ClientLevel cachedLevel;
	private static BlockPos cachedCameraBlock;
	/**
	 * Long.MIN_VALUE means nothing has been sampled yet, and diagnostics() reports it as null.
	 */
	private static long cachedTick = Long.MIN_VALUE;
	private static Column cachedColumn = Column.unknown("not_sampled", 0);
	/**
	 * Refreshed on every update() even when the column is reused, so offsets follow movement
	 * inside one block.
	 */
	private static double cameraY;
	private static boolean cameraSubmerged;

	private UnderwaterEnvironment() {
	}

	public static void update() {
		if (!enabled()) {
			clear();
			cachedColumn = Column.unknown("disabled", 0);
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			clear();
			return;
		}
		Vec3 camera = minecraft.gameRenderer.mainCamera().position();
		// NaN or infinite coordinates give no usable block position, so the cache is dropped and
		// the reason is kept for diagnostics.
		if (!Double.isFinite(camera.x) || !Double.isFinite(camera.y) || !Double.isFinite(camera.z)) {
			clear();
			cachedColumn = Column.unknown("invalid_camera", 0);
			return;
		}
		BlockPos cameraBlock = BlockPos.containing(camera.x, camera.y, camera.z);
		long tick = level.getGameTime();
		// Resample at most once per tick and camera block
		if (cachedLevel != level || cachedTick != tick || !cameraBlock.equals(cachedCameraBlock)) {
			cachedLevel = level;
			cachedCameraBlock = cameraBlock;
			cachedTick = tick;
			cachedColumn = sample(level, cameraBlock);
		}
		// Sampling is keyed to the whole block, but this keeps the exact eye height for the offset
		// getters.
		cameraY = camera.y;
		// True only when the camera block itself held water (otherwise cameraWaterSurface is
		// negative infinity) and the eye is below that block's fluid top; e.g. water block 62 with
		// fluid height 0.5 gives 62.5, so an eye at 62.3 is submerged and one at 62.7 is not.
		cameraSubmerged = cachedColumn.found && cachedColumn.cameraWaterSurface > cameraY;
	}

	/**
	 * Leaves cachedLevel null and cachedTick at the sentinel, so the next update() always
	 * resamples.
	 */
	public static void clear() {
		cachedLevel = null;
		cachedCameraBlock = null;
		cachedTick = Long.MIN_VALUE;
		cachedColumn = Column.unknown("not_sampled", 0);
		cameraY = 0.0;
		cameraSubmerged = false;
	}

	/**
	 * The property is read on every call and defaults to true when unset; any value other than a
	 * case-insensitive "true" disables the feature.
	 */
	public static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty("bleachcraft.underwaterAttenuation", "true"));
	}

	/**
	 * Positive when the surface is above the eye; e.g. surfaceY 63.0 with cameraY 60.5 gives 2.5,
	 * and 0 when no column was found.
	 */
	public static float surfaceOffset() {
		return cachedColumn.found ? (float) (cachedColumn.surfaceY - cameraY) : 0f;
	}

	/**
	 * bottomY is the Y of the lowest water block, i.e. its bottom face, so this is negative while
	 * the eye is above it.
	 */
	public static float bottomOffset() {
		return cachedColumn.found ? (float) (cachedColumn.bottomY - cameraY) : 0f;
	}

	public static boolean cameraSubmerged() {
		return enabled() && cameraSubmerged;
	}

	public static boolean waterColumnOpenSky() {
		return enabled() && cachedColumn.found && cachedColumn.openSky;
	}

	public static boolean incomingDaylightEnabled() {
		return cameraSubmerged() && waterColumnOpenSky();
	}

	public static Vector3f daylightTransmission() {
		if (!incomingDaylightEnabled())
			return new Vector3f(NEUTRAL_TRANSMISSION);
		// Per-channel exponential falloff below the first few blocks of water
		double depth = Math.max(cachedColumn.surfaceY - cameraY - 4.0, 0.0);
		// The first four blocks below the surface are free, then red fades fastest and blue
		// slowest; 10 blocks down gives depth 6 and roughly (0.81, 0.90, 0.93).
		return new Vector3f(
				(float) Math.exp(-0.035 * depth),
				(float) Math.exp(-0.018 * depth),
				(float) Math.exp(-0.012 * depth));
	}

	/**
	 * A LinkedHashMap keeps the keys in insertion order, and fields that mean nothing without a
	 * found column or a sample are stored as null.
	 */
	public static Map<String, Object> diagnostics() {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("enabled", enabled());
		values.put("found", cachedColumn.found);
		values.put("reason", cachedColumn.reason);
		values.put("sampledBlocks", cachedColumn.sampledBlocks);
		values.put("cameraBlock", cachedCameraBlock == null ? null : cachedCameraBlock.toShortString());
		values.put("tick", cachedTick == Long.MIN_VALUE ? null : cachedTick);
		values.put("cameraSubmerged", cameraSubmerged());
		values.put("openSky", cachedColumn.openSky);
		values.put("waterColumnOpenSky", waterColumnOpenSky());
		values.put("incomingDaylightEnabled", incomingDaylightEnabled());
		values.put("surfaceY", cachedColumn.found ? cachedColumn.surfaceY : null);
		values.put("bottomY", cachedColumn.found ? cachedColumn.bottomY : null);
		values.put("surfaceOffset", surfaceOffset());
		values.put("bottomOffset", bottomOffset());
		Vector3f transmission = daylightTransmission();
		values.put("daylightTransmission", new float[]{transmission.x, transmission.y, transmission.z});
		return values;
	}

	/**
	 * Runs four walks in order: down through air to the first water block, up from it to the
	 * surface, down from it to the bottom, and up from above the surface to the build ceiling to
	 * test for sky. Any failure returns an unknown Column that names the reason and the number of
	 * blocks read.
	 */
	private static Column sample(ClientLevel level, BlockPos cameraBlock) {
		// Shifting by 4 turns block X/Z into chunk coordinates; getChunkNow does not load chunks,
		// so an unloaded chunk gives null.
		LevelChunk chunk = level.getChunkSource().getChunkNow(cameraBlock.getX() >> 4, cameraBlock.getZ() >> 4);
		if (chunk == null)
			return Column.unknown("chunk_unloaded", 0);
		int minY = level.getMinY();
		int maxY = level.getMaxY();
		int cameraBlockY = cameraBlock.getY();
		if (cameraBlockY < minY || cameraBlockY > maxY)
			return Column.unknown("outside_build_height", 0);
		// One mutable position is reused for every read and only its Y changes.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(cameraBlock.getX(), cameraBlockY, cameraBlock.getZ());
		int sampled = 0;
		int waterY = Integer.MIN_VALUE;
		double cameraWaterSurface = Double.NEGATIVE_INFINITY;
		// Walk down through air until the first water block
		for (int y = cameraBlockY; y >= minY && cameraBlockY - y <= MAX_AIR_SEARCH; y--) {
			sampled++;
			if (sampled > MAX_COLUMN_SAMPLES)
				return Column.unknown("sample_limit", sampled);
			pos.setY(y);
			BlockState state = chunk.getBlockState(pos);
			FluidState fluid = state.getFluidState();
			if (fluid.is(FluidTags.WATER)) {
				waterY = y;
				// Only a camera block that is water gets a surface height here, which is what
				// update() compares against.
				if (y == cameraBlockY)
					cameraWaterSurface = y + fluid.getHeight(level, pos);
				break;
			}
			if (!state.isAir())
				return Column.unknown("solid_above_water", sampled);
		}
		if (waterY == Integer.MIN_VALUE)
			return Column.unknown("no_water_within_" + MAX_AIR_SEARCH + "_air_blocks", sampled);
		// Ends as the top of the highest contiguous water block, including its fluid height.
		double surfaceY = Double.NaN;
		// Stays at maxY + 1 if the loop never finds a non-water block, which the check below
		// treats as failure.
		int firstAboveY = maxY + 1;
		for (int y = waterY; y <= maxY; y++) {
			sampled++;
			if (sampled > MAX_COLUMN_SAMPLES)
				return Column.unknown("sample_limit", sampled);
			pos.setY(y);
			FluidState fluid = chunk.getBlockState(pos).getFluidState();
			if (!fluid.is(FluidTags.WATER)) {
				firstAboveY = y;
				break;
			}
			surfaceY = y + fluid.getHeight(level, pos);
		}
		if (firstAboveY > maxY)
			return Column.unknown("water_reaches_build_ceiling", sampled);
		// lowestWaterY starts at the first water block, so single-block water gives the same Y for
		// both ends.
		int lowestWaterY = waterY;
		int firstBelowY = minY - 1;
		for (int y = waterY - 1; y >= minY; y--) {
			sampled++;
			if (sampled > MAX_COLUMN_SAMPLES)
				return Column.unknown("sample_limit", sampled);
			pos.setY(y);
			if (!chunk.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
				firstBelowY = y;
				break;
			}
			lowestWaterY = y;
		}
		if (firstBelowY < minY)
			return Column.unknown("water_reaches_build_floor", sampled);
		// Any non-air block up to the build ceiling counts as cover, even a transparent one.
		boolean openSky = true;
		for (int y = firstAboveY; y <= maxY; y++) {
			sampled++;
			if (sampled > MAX_COLUMN_SAMPLES)
				return Column.unknown("sample_limit", sampled);
			pos.setY(y);
			if (!chunk.getBlockState(pos).isAir()) {
				openSky = false;
				break;
			}
		}
		// The int lowestWaterY widens to the double bottomY field.
		return new Column(true, surfaceY, lowestWaterY, cameraWaterSurface, openSky, "ok", sampled);
	}

	/**
	 * Unknown columns carry found=false and a negative infinity camera surface, so submersion and
	 * open-sky checks fail for them.
	 */
	private record Column(boolean found, double surfaceY, double bottomY, double cameraWaterSurface, boolean openSky,
			String reason, int sampledBlocks) {
		static Column unknown(String reason, int sampledBlocks) {
			return new Column(false, 0.0, 0.0, Double.NEGATIVE_INFINITY, false, reason, sampledBlocks);
		}
	}
}
