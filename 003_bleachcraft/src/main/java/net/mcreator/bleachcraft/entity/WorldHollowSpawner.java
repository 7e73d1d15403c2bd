package net.mcreator.bleachcraft.entity;

import java.util.List;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A sparse trickle of ambient hostile Hollows around eligible players in the Overworld, Soul Society
 * and Silbern.
 *
 * Both density ceilings are per player:
 *
 * <ul>
 * <li>a near box ({@code NEARBY} blocks) capped at the config's nearby cap;</li>
 * <li>a wide box ({@code WIDE} blocks) whose cap scales with the number of eligible players, never
 * below the nearby cap and never above the config's wide maximum.</li>
 * </ul>
 *
 * Spawns land between {@code MIN_RADIUS} and {@code MAX_RADIUS} blocks from the player, on dry ground
 * outside hollow-free zones; beasts are picked one time in four, Demi Hollows otherwise.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WorldHollowSpawner {
	/** Closest spawn distance from the player. */
	static final int MIN_RADIUS = 28;
	/** Farthest spawn distance from the player. */
	static final int MAX_RADIUS = 64;
	/** Hollows within this many blocks of a player count towards the nearby cap. */
	static final int NEARBY = 96;
	/** Hollows within this many blocks of a player count towards the wide cap. */
	static final int WIDE = 256;
	/** Landing spots tried per spawn. */
	static final int ATTEMPTS = 4;

	private WorldHollowSpawner() {
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || level.players().isEmpty())
			return;
		// Ambient Hollows roam the Overworld, Soul Society and Silbern only.
		boolean overworld = Level.OVERWORLD.equals(level.dimension());
		boolean soulSociety = BleachDimensions.SOUL_SOCIETY.equals(level.dimension());
		boolean silbern = BleachDimensions.SILBERN.equals(level.dimension());
		if (!overworld && !soulSociety && !silbern)
			return;
		// Spawns can be switched off per dimension in the server config.
		if (!BleachServerConfig.hollowSpawnsEnabled(level.dimension()))
			return;

		BleachServerConfig.AmbientHollows ambient = BleachServerConfig.ambientHollows(false);
		// Spawning runs only on game ticks that are multiples of the interval; an interval of 0 or
		// less is treated as 1, which means every tick.
		if (ambient.chance() <= 0.0 || level.getGameTime() % Math.max(1, ambient.interval()) != 0L)
			return;

		List<ServerPlayer> players = level.players().stream().filter(WorldHollowSpawner::eligible).toList();
		if (players.isEmpty())
			return;
		// Headcount scales the wide ceiling, not the chance; it never drops below the nearby cap.
		int wideCap = Math.min(ambient.wideMax(),
				Math.max(ambient.nearbyCap(), players.size() * ambient.widePerPlayer()));
		for (ServerPlayer player : players) {
			// Each eligible player rolls the chance separately, and players standing in a
			// hollow-free zone never get spawns.
			if (level.getRandom().nextDouble() > ambient.chance()
					|| BleachServerConfig.hollowFreeZone(level.dimension(), player.getX(), player.getZ()))
				continue;
			// Hollows within the wide box around the player.
			List<Entity> wide = level.getEntities((Entity) null, new AABB(player.blockPosition()).inflate(WIDE),
					BleachServerConfig::isHollowMob);
			// A full wide box skips the nearby count.
			if (wide.size() >= wideCap)
				continue;
			AABB near = new AABB(player.blockPosition()).inflate(NEARBY);
			// The near count reuses the wide query, since the near box lies inside the wide box.
			if (wide.stream().filter(e -> near.intersects(e.getBoundingBox())).count() >= ambient.nearbyCap())
				continue;
			// Up to four random landing spots are tried, and at most one Hollow spawns per player
			// per pass.
			for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
				if (trySpawn(level, player))
					break;
			}
		}
	}

	private static boolean eligible(ServerPlayer player) {
		return player.isAlive() && !player.isCreative() && !player.isSpectator();
	}

	private static boolean trySpawn(ServerLevel level, ServerPlayer player) {
		RandomSource random = level.getRandom();
		double angle = random.nextDouble() * Math.PI * 2.0;
		double distance = MIN_RADIUS + random.nextDouble() * (MAX_RADIUS - MIN_RADIUS);
		// Math.floor keeps negative coordinates on the right block, where a plain int cast would
		// round toward zero.
		int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
		int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
		if (!level.hasChunk(x >> 4, z >> 4))
			return false; // never force a chunk load for a background spawn
		// The landing site must lie outside hollow-free zones too.
		if (BleachServerConfig.hollowFreeZone(level.dimension(), x, z))
			return false;
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// This checks the block under the surface height, which is the top solid or fluid block.
		if (!level.getFluidState(new BlockPos(x, y, z).below()).isEmpty())
			return false; // never on water

		// The beast pool is chosen with a 1-in-4 chance; the other two values pick within the
		// pool.
		String id = StarterHollows.pick(random.nextInt(4) == 0 ? StarterHollows.BEAST : StarterHollows.DEMI,
				random.nextInt(8), random.nextDouble());
		Entity entity = OrderSites.create(level, id);
		if (!(entity instanceof Mob mob))
			return false;
		Vec3 foot = OrderSites.safeSpot(level, x, z, 2.0, random, entity.getDimensions(entity.getPose()));
		entity.snapTo(foot.x, foot.y, foot.z, random.nextFloat() * 360f, 0f);
		// After the mob is placed, the landing spot is rechecked against the mob's real size,
		// rejecting spots inside blocks or touching liquid.
		if (!level.noCollision(entity) || level.containsAnyLiquid(entity.getBoundingBox()))
			return false;
		try {
			mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.NATURAL, null);
		} catch (RuntimeException e) {
			// A failing finalizer still lets the Hollow spawn.
		}
		level.addFreshEntity(entity);
		return true;
	}

}
