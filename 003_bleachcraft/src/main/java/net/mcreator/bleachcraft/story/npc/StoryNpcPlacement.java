package net.mcreator.bleachcraft.story.npc;

import java.util.Comparator;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.maiden.MaidenRegistry;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcRegistry;
import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/// Bringing a story NPC out into the world, taking placed ones out again, and finding the nearest one.
///
/// Placing is a single step: the definition plus a position come in, a body goes out, and the body is
/// recorded in [PlacedNpcs].
public final class StoryNpcPlacement {
	private StoryNpcPlacement() {}

	/// Bring `definition` into the world at `at`, made to face `yaw`, and index it. `owner` (the player
	/// commanding the spawn, when there is one) is recorded with it. Returns the entity, or null when
	/// nothing could be placed.
	public static @Nullable Entity spawn(ServerLevel level, StoryNpcDefinition definition, Vec3 at, float yaw, @Nullable UUID owner) {
		if (level == null || definition == null || at == null) return null;
		Mob body = switch (definition.body()) {
			case YUME -> BleachEntities.YUME.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
			case MAIDEN -> {
				MaidenEntity maiden = MaidenRegistry.MAIDEN.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
				if (maiden != null && definition.maiden() != null) maiden.setup(definition.maiden(), owner);
				yield maiden;
			}
			case HUMAN -> {
				HumanNpcEntity human = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
				// The definition id picks how this human is set up.
				if (human != null) human.setup(definition.id());
				yield human;
			}
		};
		// Every body kind must also be a StoryNpc; a failed create (null) or any other type ends
		// the spawn here, before anything is indexed.
		if (!(body instanceof StoryNpc npc)) return null;

		// Keep the spot off water.
		at = SiteGround.offWater(level, at, 16);

		// With an owner, a spot inside a wall is moved to a clear one nearby.
		if (owner != null) {
			SpawnSpot.Result fitted = SpawnSpot.check(level, at, yaw);
			if (fitted.moved()) {
				BleachcraftMod.LOGGER.info("Story NPC {} moved from walled-in {} to {}", definition.id(),
						BlockPos.containing(at), BlockPos.containing(fitted.at()));
				at = fitted.at();
				yaw = fitted.yaw();
			}
		}

		// Head and body rotation are set as well as the yaw, so the body faces `yaw` from its
		// first tick instead of turning into it.
		body.snapTo(at.x, at.y, at.z, yaw, 0f);
		body.setYHeadRot(yaw);
		body.setYBodyRot(yaw);
		npc.markPlaced(at, owner);
		PlacedNpcs index = PlacedNpcs.get(level);
		index.put(entry(body, definition, level, at, owner));
		// The index entry is written before the body joins the level, so a failed add must take it
		// back out; otherwise the index would list a body that never existed.
		if (!level.addFreshEntity(body)) {
			index.forget(body.getUUID());
			return null;
		}
		return body;
	}

	/// The index record for a body being placed: where, for which character, and, when the owner is
	/// online, that owner's active character.
	static PlacedNpcs.Entry entry(Entity entity, StoryNpcDefinition definition, ServerLevel level, Vec3 at, @Nullable UUID owner) {
		BlockPos pos = BlockPos.containing(at);
		// Offline owners and unowned spawns leave the character id null.
		ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
		UUID character = player == null ? null : Souls.activeCharacterId(player);
		return new PlacedNpcs.Entry(entity.getUUID(), definition.id(), level.dimension().identifier().toString(),
				pos.getX(), pos.getY(), pos.getZ(), owner, character);
	}

	/// How many ticks the leaving dissolve plays for.
	public static final int LEAVE_TICKS = 22;

	/// Remove a placed character from the world and un-index it. Returns true when something was
	/// actually removed, either a loaded body or an index entry. Loaded bodies go through [#leave].
	public static boolean remove(MinecraftServer server, UUID entity) {
		if (server == null || entity == null) return false;
		boolean removed = false;
		for (ServerLevel level : server.getAllLevels()) {
			Entity found = level.getEntity(entity);
			// Every level is searched, since the caller only knows the UUID. Only bodies marked
			// placed are removed this way.
			if (found instanceof StoryNpc npc && npc.placed()) {
				leave(found);
				removed = true;
			}
		}
		// The index lives on the overworld, whichever dimension the body was in. Both sides of the
		// `||` are evaluated, so the entry is forgotten even when a body was found.
		return PlacedNpcs.get(server.overworld()).forget(entity) || removed;
	}

	/// The way a placed character leaves. A human one that a player can see plays the dissolve for
	/// [#LEAVE_TICKS]; a human one that was sent on is left alone; anything else is discarded at once.
	public static void leave(Entity entity) {
		if (entity == null || entity.isRemoved()) return;
		HumanNpcEntity human = entity instanceof HumanNpcEntity h ? h : null;
		// A human that was sent on is left untouched, even if it is not seen.
		if (human != null && human.sentOn()) return;
		if (human == null || !(entity.level() instanceof ServerLevel level) || !seen(level, entity)) {
			entity.discard();
			return;
		}
		human.leave(LEAVE_TICKS);
		// The dissolve effect starts at the top of the body: its y is the feet plus the bounding
		// box height.
		PacketDistributor.sendToPlayersTrackingEntity(entity, new DeathDissolvePayload(
				entity.getId(), 5,
				(float) entity.getX(), (float) (entity.getY() + entity.getBbHeight()), (float) entity.getZ(),
				0f, 1f, 0f, -1, 0, human.getRandom().nextFloat(), level.getGameTime()),
				new CustomPacketPayload[0]);
	}

	/// True when some player in the level is within 64 blocks of the entity and is sent it.
	private static boolean seen(ServerLevel level, Entity entity) {
		for (ServerPlayer player : level.players()) {
			// Squared distance against 64 * 64 = 4096 avoids a square root per player.
			if (player.distanceToSqr(entity) < 64 * 64 && entity.broadcastToPlayer(player)) return true;
		}
		return false;
	}

	/// The placed, living story NPC closest to `from`, within `range` blocks.
	public static @Nullable Entity nearest(ServerLevel level, Vec3 from, double range) {
		// The box is `from` grown by `range` on every axis, so corners reach past `range`. The
		// minimum squared distance picks the closest one, and null comes back when none is in the
		// box.
		return level.getEntitiesOfClass(Mob.class, new AABB(from, from).inflate(range),
						candidate -> candidate instanceof StoryNpc npc && npc.placed() && candidate.isAlive()).stream()
				.min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(from)))
				.orElse(null);
	}
}
