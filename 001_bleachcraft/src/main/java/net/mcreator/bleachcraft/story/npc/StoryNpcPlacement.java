package net.mcreator.bleachcraft.story.npc;

import java.util.Comparator;
import java.util.UUID;

import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.maiden.MaidenRegistry;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Puts named NPCs into the world, finds them, and makes them go away.
 */
public final class StoryNpcPlacement
{
	/** How long a departing human takes to leave, in ticks. */
	public static final int LEAVE_TICKS = 22;

	private StoryNpcPlacement()
	{
	}

	/**
	 * Put {@code definition} into {@code level} at {@code pos}.
	 *
	 * @param yaw  the direction the character should face
	 * @param owner the player it is placed for, or {@code null}
	 * @return the placed entity, or {@code null} if it could not be created or the level refused it
	 */
	public static @Nullable Entity spawn(ServerLevel level, StoryNpcDefinition definition, Vec3 pos,
			float yaw, @Nullable UUID owner)
	{
		// Any missing argument makes the call a no-op returning null, so callers need only the one
		// null check they already make for a refused spawn.
		if (level == null || definition == null || pos == null)
			return null;

		Mob entity = switch (definition.body())
		{
			case MAIDEN -> {
				MaidenEntity maiden = MaidenRegistry.MAIDEN.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
				// A maiden body without a maiden on its definition is still placed, just without
				// setup, so its name and look stay at the entity defaults.
				if (maiden != null && definition.maiden() != null)
					maiden.setup(definition.maiden(), owner);
				yield maiden;
			}
			case HUMAN -> {
				HumanNpcEntity human = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
				if (human != null)
					human.setup(definition.id());
				yield human;
			}
			case YUME -> BleachEntities.YUME.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
		};

		// Covers both a failed create and an entity type that does not implement StoryNpc; either
		// way nothing is indexed or added.
		if (!(entity instanceof StoryNpc npc))
			return null;

		// Head and body rotation are set separately from the snap, or a fresh mob renders facing
		// its default direction for its first ticks.
		entity.snapTo(pos.x, pos.y, pos.z, yaw, 0);
		entity.setYHeadRot(yaw);
		entity.setYBodyRot(yaw);
		npc.markPlaced(pos, owner);

		// Recorded in the index before it is added to the level.
		PlacedNpcs index = PlacedNpcs.get(level);
		// The index entry goes in before addFreshEntity, so anything reacting to the entity
		// joining the level can already find it placed.
		index.put(entry(entity, definition, level, pos, owner));

		if (!level.addFreshEntity(entity))
		{
			// Not added after all, so drop it from the index again.
			index.forget(entity.getUUID());
			return null;
		}
		return entity;
	}

	/** The persistence entry for a copy of {@code definition} standing at {@code pos}. */
	static PlacedNpcs.Entry entry(Entity entity, StoryNpcDefinition definition, ServerLevel level,
			Vec3 pos, @Nullable UUID owner)
	{
		// The stored position is the containing block, so 10.7, 64.2, -3.5 is kept as 10, 64, -4.
		BlockPos block = BlockPos.containing(pos);
		return new PlacedNpcs.Entry(entity.getUUID(), definition.id(), level.dimension().identifier().toString(),
				block.getX(), block.getY(), block.getZ(), owner);
	}

	/**
	 * Remove a placed NPC by id, wherever it is.
	 *
	 * <p>Returns whether anything of that id was found, either loaded in a level or in the index.
	 */
	public static boolean remove(MinecraftServer server, UUID entity)
	{
		if (server == null || entity == null)
			return false;

		boolean removed = false;
		for (ServerLevel level : server.getAllLevels())
		{
			// Every level is searched because the caller only knows the UUID, not the dimension
			// the NPC stands in.
			Entity found = level.getEntity(entity);
			// Only placed NPCs are removed here; a StoryNpc with that UUID that was never placed
			// stays put.
			if (found instanceof StoryNpc npc && npc.placed())
			{
				leave(found);
				removed = true;
			}
		}

		// A copy that is not loaded exists only in the index, so remove it there as well.
		return PlacedNpcs.get(server.overworld()).forget(entity) || removed;
	}

	/**
	 * Remove one NPC.
	 *
	 * <p>A human that has already been sent on is left alone. A human someone can see leaves with a
	 * dissolve effect sent to the players tracking it. Anything else is simply discarded.
	 */
	public static void leave(Entity entity)
	{
		if (entity == null || entity.isRemoved())
			return;

		HumanNpcEntity human = entity instanceof HumanNpcEntity h ? h : null;
		// Stops a second removal from restarting the leave timer or sending a second dissolve
		// effect.
		if (human != null && human.sentOn())
			return; // already on their way

		if (human != null && entity.level() instanceof ServerLevel level && seen(level, entity))
		{
			// The human leaves over LEAVE_TICKS rather than being discarded at once, giving the
			// dissolve effect time to play on the clients.
			human.leave(LEAVE_TICKS);

			PacketDistributor.sendToPlayersTrackingEntity(entity,
					new DeathDissolvePayload(entity.getId(), 5,
							(float) entity.getX(), (float) (entity.getY() + entity.getBbHeight()), (float) entity.getZ(),
							0f, 1f, 0f, -1,
							0, human.getRandom().nextFloat(), level.getGameTime()));
		}
		else
		{
			entity.discard();
		}
	}

	/** Whether a player within 64 blocks is sent {@code entity}. */
	private static boolean seen(ServerLevel level, Entity entity)
	{
		for (ServerPlayer player : level.players())
			if (player.distanceToSqr(entity) < 4096.0
					&& entity.broadcastToPlayer(player))
				return true;
		return false;
	}

	/** The living placed NPC nearest to {@code from}, within {@code range}. */
	public static @Nullable Entity nearest(ServerLevel level, Vec3 from, double range)
	{
		// The box around the point is a cube, so a mob in a corner can be up to range times the
		// square root of 3 away; the nearest is picked by true distance.
		return level.getEntitiesOfClass(Mob.class, new AABB(from, from).inflate(range),
						mob -> mob instanceof StoryNpc npc && npc.placed() && mob.isAlive())
				.stream().min(Comparator.comparingDouble(mob -> mob.distanceToSqr(from)))
				.orElse(null);
	}
}
