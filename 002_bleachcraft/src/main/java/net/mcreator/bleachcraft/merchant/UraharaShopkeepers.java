package net.mcreator.bleachcraft.merchant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Npcs;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Quests;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/// Urahara Shop, shopkeeper side.
///
/// Each generated Urahara Shop gets its shopkeeper placed behind the counter
/// the first time a player comes within [#RANGE] of it while its chunks are
/// loaded. Placed shops are recorded in [UraharaShopsSavedData], so a shop
/// receives its shopkeeper only once.
///
/// No chunks are loaded here: a shop whose chunks are not loaded is simply
/// not visited until they are. One player is checked per [#PERIOD] ticks.
@EventBusSubscriber(modid = "bleachcraft")
public final class UraharaShopkeepers {

	/// Id of the shopkeeper.
	public static final String SHOPKEEPER = "urahara_shopkeeper";

	/// Distance from the shop's footprint center within which a player
	/// causes the shopkeeper to be placed.
	public static final double RANGE = 48.0;

	/// Check cadence in ticks: half a second.
	static final int PERIOD = 10;

	/// Within this many blocks of the story Urahara's spot in the shop the
	/// shopkeeper is hidden from that story's player.
	static final double STORY_HIDE = 8.0;

	/// Index into the player list of the next player checked.
	private static int next;

	private UraharaShopkeepers() {
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (server.getTickCount() % PERIOD != 0)
			return;
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		if (players.isEmpty())
			return;
		next = (next + 1) % players.size();
		ServerPlayer player = players.get(next);
		if (player.isSpectator() || !(player.level() instanceof ServerLevel level) || level != server.overworld())
			return;
		Holder<Structure> shop = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
				.get(Arc6Quests.SHOP).orElse(null);
		if (shop == null)
			return;
		visit(level, shop.value(), player);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		next = 0;
	}

	/// Places the shopkeeper of every shop in range of the player whose
	/// chunks are loaded and who has none yet.
	private static void visit(ServerLevel level, Structure shop, ServerPlayer player) {
		UraharaShopsSavedData placed = UraharaShopsSavedData.get(level);
		int reach = (int) Math.ceil(RANGE) >> 4;
		ChunkPos here = player.chunkPosition();
		for (int cx = here.x() - reach - 1; cx <= here.x() + reach + 1; cx++) {
			for (int cz = here.z() - reach - 1; cz <= here.z() + reach + 1; cz++) {
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null)
					continue;
				StructureStart start = chunk.getStartForStructure(shop);
				ChunkPos startChunk = new ChunkPos(cx, cz);
				if (start == null || !start.isValid() || placed.placed(startChunk))
					continue;
				BoundingBox box = start.getBoundingBox();
				BlockPos centre = box.getCenter();
				if (player.distanceToSqr(centre.getX() + 0.5, player.getY(), centre.getZ() + 0.5) > RANGE * RANGE
						|| !loaded(level, box))
					continue;
				Vec3 at = Arc6Quests.insideShop(level, shop, startChunk.getWorldPosition());
				if (at == null || !(start.getPieces().getFirst() instanceof PoolElementStructurePiece piece))
					continue;
				// Behind the counter, facing the storefront.
				BlockPos front = piece.getPosition().offset(Arc6Quests.SHOP_FRONT.rotate(piece.getRotation()));
				float yaw = (float) Math.toDegrees(Math.atan2(-(front.getX() + 0.5 - at.x), front.getZ() + 0.5 - at.z));
				if (placeShopkeeper(level, at, yaw) != null) {
					placed.markPlaced(startChunk);
					BleachcraftMod.LOGGER.info("Urahara Shop at {}: shopkeeper placed at {}", centre, BlockPos.containing(at));
				}
			}
		}
	}

	/// Whether every chunk under the shop is loaded.
	private static boolean loaded(ServerLevel level, BoundingBox box) {
		for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
			for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
				if (level.getChunkSource().getChunkNow(cx, cz) == null)
					return false;
		return true;
	}

	/// Puts a shopkeeper at a spot, facing `yaw`; null when none could be placed.
	public static @Nullable Entity placeShopkeeper(ServerLevel level, Vec3 at, float yaw) {
		return StoryNpcPlacement.spawn(level, Arc6Npcs.URAHARA_SHOPKEEPER_NPC, at, yaw, null);
	}

	/// The shopkeeper is hidden from a player whose story Urahara stands in
	/// this shop, so the player never sees two of him.
	public static boolean hiddenFor(HumanNpcEntity shopkeeper, ServerPlayer player) {
		if (!AcademyWorld.has(player, Arc6Npcs.URAHARA))
			return false;
		QuestMarkers.Marker inside = QuestMarkers.get(StoryState.of(player), "arc6.shop_inside");
		return inside != null
				&& shopkeeper.level().dimension().identifier().toString().equals(inside.dimension())
				&& shopkeeper.distanceToSqr(inside.x() + 0.5, inside.y(), inside.z() + 0.5) <= STORY_HIDE * STORY_HIDE;
	}
}
