package net.mcreator.bleachcraft.story.lasnoches;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.portal.GargantaReturnAnchor;
import net.mcreator.bleachcraft.portal.QuestPortalService;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestRules;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.SafeArrival;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Garganta on the Las Noches porch that carries a player back to the
 * Human World.
 *
 * <p>The gate is opened only while a player inside Las Noches has an active
 * story quest whose current step heads for the Overworld, and it is closed
 * again once nothing sends them there. It uses the
 * {@link QuestPortalService.Theme#GARGANTA} theme of the quest portal service.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GargantaGate {
	/** The hop name the quest portal service knows this gate by. */
	public static final String HOP = "las_noches_garganta";

	/** Ticks between checks of each player. */
	static final int INTERVAL = 20;
	/** How long an opened Garganta stands. */
	static final int OPEN_TICKS = 12_000;

	/**
	 * Compared as a string with the dimension named in the objective's area.
	 */
	static final String HUMAN_WORLD = "minecraft:overworld";
	/** The last quest stage each player was told about, so the message is not repeated. */
	private static final Map<UUID, String> TOLD = new ConcurrentHashMap<>();

	private GargantaGate() {}

	/** Whether an objective is about to send somebody back to the Human World. */
	static boolean departs(QuestDefinition.@Nullable Objective objective) {
		QuestDefinition.Area area = objective == null ? null : objective.area();
		// A null objective or an objective without an area never departs.
		return area != null && HUMAN_WORLD.equals(area.dimension());
	}

	/** Whether the objective names a place of its own: a marker or a position. */
	static boolean sited(QuestDefinition.@Nullable Objective objective) {
		QuestDefinition.Area area = objective == null ? null : objective.area();
		return area != null && (!area.marker().isEmpty() || area.hasPosition());
	}

	/** The active quests to test, the tracked one first. */
	private static List<String> stories(QuestLog log) {
		List<String> out = new ArrayList<>();
		// The tracked quest goes first only if it is set and still active; no id is listed twice.
		if (!log.tracked().isEmpty() && log.active().contains(log.tracked()))
			out.add(log.tracked());
		for (String id : log.active())
			if (!out.contains(id))
				out.add(id);
		return out;
	}

	/**
	 * The active story quest (not an order) whose current step heads for the
	 * Human World, or {@code null} when there is none.
	 */
	@Nullable
	static String departing(QuestLog log) {
		for (String id : stories(log)) {
			QuestDefinition quest = QuestRegistry.get(id);
			QuestLog.Progress progress = log.get(id);
			// Orders are skipped. The first story in stories() order wins.
			if (quest == null || progress == null || quest.isOrder())
				continue;
			if (departs(QuestRules.current(quest, progress)))
				return id;
		}
		return null;
	}

	/**
	 * Whether the gate's porch stands: a Las Noches floor with room for a
	 * player above it. An unloaded porch counts as standing unless
	 * {@code loadedOnly} is set.
	 */
	static boolean porch(ServerLevel level, boolean loadedOnly) {
		BlockPos feet = LasNochesSpots.GARGANTA_GATE.pos();
		if (!level.hasChunkAt(feet))
			return !loadedOnly;
		BlockState floor = level.getBlockState(feet.below());
		// The floor's path must start with "las_noches", and both the feet block and the head
		// block must have no collision shape.
		return !floor.isAir() && BuiltInRegistries.BLOCK.getKey(floor.getBlock()).getPath().startsWith("las_noches")
				&& level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
				&& level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
	}

	static boolean inPalace(ServerPlayer player) {
		return LasNochesSpots.present() && player.isAlive() && !player.isSpectator()
				&& LasNochesHollowZone.inside(player)
				&& QuestPortalService.gargantaUser(player);
	}

	static boolean leads(ServerPlayer player, QuestDefinition.@Nullable Objective objective) {
		// porch(level, false) lets an unloaded porch still show the waypoint.
		return departs(objective) && inPalace(player)
				&& player.level() instanceof ServerLevel level && porch(level, false);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		long now = server.getTickCount();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Spreads players across the 20 ticks by entity id, so each is checked once a second
			// but not all on one tick. For example, id 7 is checked at tick 53, since (53 + 7) mod
			// 20 = 0. floorMod keeps the result non-negative.
			if (Math.floorMod(now + player.getId(), INTERVAL) != 0)
				continue;
			if (!BleachDimensions.HUECO_MUNDO.equals(player.level().dimension()))
				continue;
			// Close this gate once nothing sends the player home; open it
			// when something does and no portal is open yet.
			String open = QuestPortalService.openHop(player);
			// Outside the palace, quest stays null, so the gate gets closed.
			String quest = inPalace(player) ? departing(QuestService.log(player)) : null;
			if (quest == null) {
				// Only this gate's own hop is closed; any other portal the player has open is left
				// alone.
				if (HOP.equals(open))
					QuestPortalService.close(player);
				continue;
			}
			// Opens only when the player has no portal open at all.
			if (open == null)
				open(player, quest);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// After rejoining, the player is told again.
		TOLD.remove(event.getEntity().getUUID());
	}

	/** Opens the gate for this player toward the given quest's destination. */
	static boolean open(ServerPlayer player, String questId) {
		if (!(player.level() instanceof ServerLevel level))
			return false;
		LasNochesSpots.Spot gate = LasNochesSpots.GARGANTA_GATE;
		// Unlike leads(), opening needs the porch loaded, entity-ticking and actually standing.
		if (!level.isPositionEntityTicking(gate.pos()) || !porch(level, true))
			return false;
		QuestLog log = QuestService.log(player);
		QuestDefinition quest = QuestRegistry.get(questId);
		QuestLog.Progress progress = log.get(questId);
		QuestDefinition.Objective step = quest == null || progress == null ? null
				: QuestRules.current(quest, progress);
		QuestPortalService.Target target = target(player, step);
		if (target == null)
			return false;
		if (!QuestPortalService.openAt(player, level, gate.feet(), gate.yaw(), OPEN_TICKS, target,
				QuestPortalService.Theme.GARGANTA, HOP,
				p -> BleachcraftMod.LOGGER.info("Las Noches Garganta gate: {} crossed to the Human World",
						p.getGameProfile().name())))
			return false;
		// Tell the player once per quest stage.
		String token = questId + "#" + (progress == null ? 0 : progress.stage());
		if (!token.equals(TOLD.put(player.getUUID(), token)))
			player.sendSystemMessage(Component.translatable("quest.bleachcraft.las_noches.garganta_gate"), true);
		return true;
	}

	/**
	 * Where the gate carries somebody: the mission column if there is one,
	 * else the recorded Overworld return anchor unless the step names a place
	 * of its own, else the usual arrival point.
	 */
	static QuestPortalService.@Nullable Target target(ServerPlayer player, QuestDefinition.@Nullable Objective step) {
		MinecraftServer server = player.level().getServer();
		ServerLevel world = server == null ? null : server.getLevel(Level.OVERWORLD);
		// Without an Overworld, there is no target and the gate stays shut.
		if (world == null)
			return null;
		BlockPos mission = DimensionTravelHelper.missionColumn(player, Level.OVERWORLD);
		if (mission != null) {
			// If no safe surface is found at the mission column, the player lands at the usual
			// arrival point.
			return new QuestPortalService.Target(Level.OVERWORLD, mission.getX(), mission.getZ(),
					level -> SafeArrivalResolver.findSurface(level, player, mission)
							.map(SafeArrival::feet)
							.map(feet -> new QuestPortalService.Landing(feet, player.getYRot()))
							.orElseGet(() -> usual(level, player)));
		}
		// A step that names its own place ignores the anchor. Only an anchor recorded in the
		// Overworld is used.
		Optional<GargantaReturnAnchor> back = sited(step) ? Optional.empty() : GargantaReturnAnchor.read(player)
				.filter(anchor -> Level.OVERWORLD.equals(anchor.dimension()));
		if (back.isPresent()) {
			Vec3 feet = back.get().position();
			float yaw = back.get().yaw();
			return new QuestPortalService.Target(Level.OVERWORLD, (int) Math.floor(feet.x),
					(int) Math.floor(feet.z),
					level -> QuestPortalService.standable(level, feet)
							? new QuestPortalService.Landing(feet, yaw) : usual(level, player));
		}
		BlockPos hint = DimensionTravelHelper.arrivalHint(world);
		return new QuestPortalService.Target(Level.OVERWORLD, hint.getX(), hint.getZ(),
				level -> usual(level, player));
	}

	/**
	 * Null when no arrival point can be found.
	 */
	private static QuestPortalService.@Nullable Landing usual(ServerLevel level, ServerPlayer player) {
		return DimensionTravelHelper.arrivalFeet(player, level)
				.map(feet -> new QuestPortalService.Landing(feet, player.getYRot())).orElse(null);
	}
}
