/*
 * Adds the admin command /spawndummy. It spawns a target dummy of a chosen type ahead of the
 * source and turns it to face the source. Its despawn forms discard living dummies in a cube
 * around the source position, either the nearest one or all within a range. The type word is
 * parsed by DummyType.fromInput.
 */
package net.mcreator.bleachcraft.command.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpawnDummyCommand extends BleachCommand {

	/**
	 * Only the x and z of the normalized 3D look vector are used, so looking up shortens the
	 * offset. At 60° up, the horizontal part is 0.5, which puts the dummy 2 blocks away.
	 */
	private static final double SPAWN_DISTANCE = 4.0D;
	/**
	 * Half-width of the cube searched by bare despawn.
	 */
	private static final double NEAREST_DESPAWN_RANGE = 128.0D;
	/**
	 * These are suggestion hints only, and a word outside this list still reaches fromInput.
	 */
	private static final List<String> TYPE_SUGGESTIONS = Arrays.asList(
			"normal",
			"iframes",
			"armor_minimal",
			"armor_light",
			"armor_medium",
			"armor_high",
			"hyperarmor",
			"superarmor",
			"parry",
			"clash");

	private SpawnDummyCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("spawndummy")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(c -> spawn(c.getSource(), TargetDummyEntity.DummyType.NORMAL))
				.then(Commands.literal("despawn")
						.executes(c -> despawnNearest(c.getSource()))
						.then(Commands.argument("range", DoubleArgumentType.doubleArg(1.0D, 512.0D))
								.executes(c -> despawnRange(c.getSource(),
										DoubleArgumentType.getDouble(c, "range")))))
				.then(Commands.argument("type", StringArgumentType.word())
						.suggests((c, b) -> SharedSuggestionProvider.suggest(TYPE_SUGGESTIONS, b))
						.executes(c -> spawn(c.getSource(),
								StringArgumentType.getString(c, "type")))));
	}

	/**
	 * A null from fromInput means the word matched no type.
	 */
	private static int spawn(CommandSourceStack source, String typeRaw) {
		TargetDummyEntity.DummyType type = TargetDummyEntity.DummyType.fromInput(typeRaw);
		if (type == null) {
			return error(source, "Invalid dummy type. Use normal, iframes, armor_minimal, armor_light, "
					+ "armor_medium, armor_high, hyperarmor, superarmor, parry, or clash.");
		}
		return spawn(source, type);
	}

	/**
	 * Mirroring for CLASH happens only when the source is a player, so a command block spawns an
	 * unmirrored dummy. Position and rotation are set before addFreshEntity. The method returns 1
	 * whatever success returns.
	 */
	private static int spawn(CommandSourceStack source, TargetDummyEntity.DummyType type) {
		ServerLevel level = source.getLevel();
		TargetDummyEntity dummy = BleachEntities.TARGET_DUMMY.get().create(level, EntitySpawnReason.TRIGGERED);
		if (dummy == null) {
			return error(source, "Unable to create target dummy.");
		}
		dummy.setDummyType(type);
		net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
		if (type == TargetDummyEntity.DummyType.CLASH && sourceEntity instanceof ServerPlayer sp) {
			dummy.configureMirror(sp);
		}
		placeEntityFacingSource(dummy, calculateSpawnPlacement(source, SPAWN_DISTANCE));
		level.addFreshEntity(dummy);
		success(source, "Spawned target dummy: " + type.getId());
		return 1;
	}

	private static int despawnNearest(CommandSourceStack source) {
		Vec3 pos = source.getPosition();
		List<TargetDummyEntity> dummies = findDummies(source.getLevel(), pos, NEAREST_DESPAWN_RANGE);
		if (dummies.isEmpty()) {
			return error(source, "No target dummy found within "
					+ trimRange(NEAREST_DESPAWN_RANGE) + " blocks.");
		}
		// Comparing squared distances avoids square roots. The list is non-empty here, so orElse
		// never supplies null.
		TargetDummyEntity nearest = dummies.stream()
				.min(Comparator.comparingDouble(dummy -> dummy.distanceToSqr(pos)))
				.orElse(null);
		if (nearest == null) return 0;
		removeDummy(nearest);
		success(source, "Despawned nearest target dummy.");
		return 1;
	}

	/**
	 * This reports the count even when it is zero, and returns 1 either way.
	 */
	private static int despawnRange(CommandSourceStack source, double range) {
		Vec3 pos = source.getPosition();
		List<TargetDummyEntity> dummies = findDummies(source.getLevel(), pos, range);
		for (TargetDummyEntity dummy : dummies) {
			removeDummy(dummy);
		}
		success(source, "Despawned " + dummies.size()
				+ " target dummy(s) within " + trimRange(range) + " blocks.");
		return 1;
	}

	/**
	 * The box is an axis-aligned cube of side 2 × range, so its corners reach about 1.73 × range
	 * from the center. Only living dummies are kept.
	 */
	private static List<TargetDummyEntity> findDummies(ServerLevel level, Vec3 center, double range) {
		AABB box = new AABB(
				center.x - range, center.y - range, center.z - range,
				center.x + range, center.y + range, center.z + range);
		return level.getEntitiesOfClass(
				TargetDummyEntity.class,
				box,
				LivingEntity::isAlive);
	}

	private static void removeDummy(TargetDummyEntity dummy) {
		dummy.discard();
	}

	/**
	 * The look falls back to +Z when there is no source entity or when the look vector is near
	 * zero (squared length below 1e-4).
	 */
	private static SpawnPlacement calculateSpawnPlacement(CommandSourceStack source, double distance) {
		ServerLevel level = source.getLevel();
		Vec3 origin = source.getPosition();
		Vec3 look = new Vec3(0.0D, 0.0D, 1.0D);
		net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
		if (sourceEntity != null) {
			look = sourceEntity.getLookAngle();
		}
		if (look.lengthSqr() < 1.0E-4D) {
			look = new Vec3(0.0D, 0.0D, 1.0D);
		}
		look = look.normalize();

		double spawnX = origin.x + look.x * distance;
		double spawnZ = origin.z + look.z * distance;
		int surfaceY = level.getHeight(
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				Mth.floor(spawnX),
				Mth.floor(spawnZ));
		// A dummy never spawns below the source. A source at y 64 over ground at 70 gives 70,
		// while a source flying at 90 over ground at 70 gives 90, which leaves the dummy in the
		// air.
		double spawnY = Math.max(origin.y, surfaceY);
		return new SpawnPlacement(origin, spawnX, spawnY, spawnZ, sourceEntity != null);
	}

	private static void placeEntityFacingSource(net.minecraft.world.entity.Entity entity, SpawnPlacement placement) {
		entity.setPos(placement.x, placement.y, placement.z);
		if (!placement.faceSource) {
			return;
		}

		double dx = placement.sourceOrigin.x - placement.x;
		double dz = placement.sourceOrigin.z - placement.z;
		// Yaw is atan2(−dx, dz) in degrees, where 0 faces +Z. With the source 4 blocks toward +Z,
		// dx is 0 and dz is 4, so the yaw is 0 and the dummy faces the source.
		float yaw = (float) (Math.atan2(-dx, dz) * (180.0D / Math.PI));

		// Current and previous rotations get the same value, so the first rendered frame does not
		// interpolate from a stale angle.
		entity.setYRot(yaw);
		entity.yRotO = yaw;
		if (entity instanceof LivingEntity living) {
			living.setYHeadRot(yaw);
			living.yHeadRotO = yaw;
			living.setYBodyRot(yaw);
			living.yBodyRotO = yaw;
		}
	}

	/**
	 * Whole values print without decimals and others with one decimal, so 128.0 gives "128" and
	 * 12.5 gives "12.5".
	 */
	private static String trimRange(double range) {
		if (range == Math.rint(range)) {
			return Integer.toString((int) range);
		}
		return String.format(java.util.Locale.ROOT, "%.1f", range);
	}

	/**
	 * An immutable placement. faceSource is true only when the command source has an entity to
	 * face.
	 */
	private static final class SpawnPlacement {
		private final Vec3 sourceOrigin;
		private final double x;
		private final double y;
		private final double z;
		private final boolean faceSource;

		private SpawnPlacement(Vec3 sourceOrigin, double x, double y, double z, boolean faceSource) {
			this.sourceOrigin = sourceOrigin;
			this.x = x;
			this.y = y;
			this.z = z;
			this.faceSource = faceSource;
		}
	}
}
