/*
 * Every PERIOD overworld ticks, ambient souls far from every player are culled first, then, with
 * probability CHANCE, one spawn is tried near a randomly picked player. The spawn point lies on a
 * ring 28 to 48 blocks out, and the attempt is dropped on any failed check. The TAG it receives is
 * what later culls and the near-count look for.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ambient lost souls in the overworld: now and then one spawns some distance from a random player,
 * and any that no player is within {@link #FORGET} blocks of is discarded. At most {@link #CAP_NEAR}
 * are spawned within {@link #NEAR} blocks of the chosen player.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class AmbientLostSouls {
	public static final String TAG = "bc_ambient_lost_soul";
	static final int PERIOD = 600, NEAR = 96, CAP_NEAR = 2, FORGET = 160;
	static final double CHANCE = .25;
	private AmbientLostSouls() {}

	@SubscribeEvent public static void onServerTick(ServerTickEvent.Post event) {
		var server = event.getServer();
		ServerLevel level = server.overworld();
		// With PERIOD 600 this passes at game times 0, 600, 1200 and so on.
		if (level.getGameTime() % PERIOD != 0) return;
		List<ServerPlayer> players = level.players();
		if (players.isEmpty()) return;
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof HumanNpcEntity && entity.entityTags().contains(TAG)) {
				boolean seen = false;
				// The comparison uses squared distance: 160 * 160 = 25600, so a soul 161 blocks
				// from every player is discarded.
				for (var p : players) if (p.distanceToSqr(entity) < FORGET * (double) FORGET) { seen = true; break; }
				if (!seen) entity.discard();
			}
		}
		if (level.getRandom().nextDouble() >= CHANCE) return;
		ServerPlayer player = players.get(level.getRandom().nextInt(players.size()));
		// A spectator pick skips this period's spawn rather than trying another player.
		if (player.level() != level || player.isSpectator()) return;
		int near = 0;
		for (Entity entity : level.getAllEntities()) if (entity instanceof HumanNpcEntity && entity.entityTags().contains(TAG) && entity.distanceToSqr(player) < NEAR * (double) NEAR) near++;
		if (near >= CAP_NEAR) return;
		double angle = level.getRandom().nextDouble() * Math.PI * 2;
		// The distance is in [28, 48). For example, angle 0 and a random value of 0.5 give 38
		// blocks along +x.
		double distance = 28 + level.getRandom().nextDouble() * 20;
		int x = player.blockPosition().getX() + (int) (Math.cos(angle) * distance);
		int z = player.blockPosition().getZ() + (int) (Math.sin(angle) * distance);
		// x >> 4 floors to the chunk coordinate, so block -1 maps to chunk -1.
		if (!level.hasChunk(x >> 4, z >> 4)) return;
		// The heightmap lookup replaces the y of 0 with the surface height of that column.
		BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
		// Ambient spawn point must be dry land.
		if (!level.getFluidState(ground).isEmpty() || !level.getFluidState(ground.below()).isEmpty()) return;
		if (!level.canSeeSky(ground)) return;
		var spirit = RaceNpcs.spawnPlus(level, Vec3.atBottomCenterOf(ground), false, level.getRandom().nextLong());
		// spawnPlus can return null, and then nothing is tagged.
		if (spirit != null) spirit.addTag(TAG);
	}
}
