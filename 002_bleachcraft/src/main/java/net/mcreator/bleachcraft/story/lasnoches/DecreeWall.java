package net.mcreator.bleachcraft.story.lasnoches;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.quest.Decrees;
import net.mcreator.bleachcraft.story.quest.ObjectiveType;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The decree wall in Las Noches: a wall of {@value #WIDE} by {@value #HIGH}
 * panels, each the {@code bleachcraft:las_noches_monitor_wall} block shown
 * through a {@link Display.BlockDisplay}, with an {@code Interaction} entity
 * over every column of the bottom row. Clicking the wall opens the decree
 * board for a player who receives decrees.
 *
 * <p>Whether the wall stands is judged from the world: every cell has to be
 * backed by a Las Noches block. A missing monitor block is reported once in
 * the console and leaves the wall unbuilt.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class DecreeWall {
	/** Marks the display entities and the interactions together. */
	public static final String TAG = "bc_decree_wall";

	/**
	 * Looked up by name in the block registry, so the wall is built only where a block with this
	 * id is registered.
	 */
	static final String BLOCK = "bleachcraft:las_noches_monitor_wall";
	/** Panels across. */
	static final int WIDE = 3;
	/** Panels high. */
	static final int HIGH = 2;

	/** Ticks between checks of the wall. */
	static final int INTERVAL = 100;
	/** How close a player has to be for the wall to be put up. */
	static final double NEAR = 96.0;
	/**
	 * Set the first time the missing block is reported and never cleared, so the warning appears
	 * at most once while the class is loaded.
	 */
	private static boolean warned;

	private DecreeWall() {}

	/** The direction the wall faces, from the spot's yaw. */
	static Direction facing(LasNochesSpots.Spot spot) {
		// The spot's yaw is rounded to the nearest horizontal direction.
		return Direction.fromYRot(spot.yaw());
	}

	/**
	 * The panel cells, bottom row first, each row from one side to the other:
	 * the six positions the wall occupies, rotated into the world frame.
	 */
	static List<BlockPos> cells(LasNochesSpots.Spot spot) {
		Direction facing = facing(spot);
		// The row runs along this axis, square to the way the wall faces.
		Direction along = facing.getCounterClockWise();
		List<BlockPos> out = new ArrayList<>(WIDE * HIGH);
		// Bottom row first. k runs -1..1, giving three cells centred on the spot's position.
		// columns() relies on this order.
		for (int up = 0; up < HIGH; up++)
			for (int k = -1; k <= 1; k++)
				out.add(spot.pos().relative(along, k).above(up));
		return out;
	}

	/** The block each cell leans against, which says whether the wall still stands. */
	static BlockPos backing(LasNochesSpots.Spot spot, BlockPos cell) {
		// One block behind the cell, on the side opposite to where the wall faces.
		return cell.relative(facing(spot).getOpposite());
	}

	/** The three cells of the bottom row, where the click targets stand. */
	static List<BlockPos> columns(LasNochesSpots.Spot spot) {
		// The first WIDE entries are the bottom row because cells() lists that row first.
		return cells(spot).subList(0, WIDE);
	}

	/** A point just above the middle of the wall, nudged toward its front. */
	public static Vec3 markAt(LasNochesSpots.Spot spot) {
		Direction facing = facing(spot);
		// HIGH above the spot is the block just over the top row. For a spot at (10, 64, 20)
		// facing south (step Z +1), the mark is (10.5, 66.25, 20.6).
		BlockPos top = spot.pos().above(HIGH);
		return new Vec3(top.getX() + .5 + facing.getStepX() * .1, top.getY() + .25,
				top.getZ() + .5 + facing.getStepZ() * .1);
	}

	/**
	 * The box around all six cells, grown by one block on every side. For a 3 by 2 by 1 wall that
	 * gives 5 by 4 by 3. The box is never null because cells() always returns six entries.
	 */
	static AABB area(LasNochesSpots.Spot spot) {
		AABB box = null;
		for (BlockPos cell : cells(spot)) {
			AABB one = new AABB(cell);
			box = box == null ? one : box.minmax(one);
		}
		return box.inflate(1.0);
	}

	@Nullable
	static BlockState panel(LasNochesSpots.Spot spot) {
		// Empty when the monitor block is not registered. The caller then treats the wall as
		// impossible to build.
		Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(BLOCK));
		if (block.isEmpty())
			return null;
		BlockState state = block.get().defaultBlockState();
		// The panel is turned to face out only if the block has a horizontal facing; otherwise its
		// default state is used.
		return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing(spot))
				: state;
	}

	/** Whether every cell of the wall is backed by a Las Noches block. */
	public static boolean standing(ServerLevel level) {
		LasNochesSpots.Spot spot = LasNochesSpots.DECREE_WALL;
		for (BlockPos cell : cells(spot)) {
			BlockState wall = level.getBlockState(backing(spot, cell));
			// Any namespace counts as long as the block's path starts with "las_noches". The first
			// cell without such a backing fails the whole wall.
			if (wall.isAir() || !BuiltInRegistries.BLOCK.getKey(wall.getBlock()).getPath().startsWith("las_noches"))
				return false;
		}
		return true;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Runs once every 100 ticks, which is every 5 seconds at 20 ticks a second.
		if (server.getTickCount() % INTERVAL != 0 || !LasNochesSpots.present())
			return;
		ServerLevel level = server.getLevel(BleachDimensions.HUECO_MUNDO);
		if (level == null || level.players().isEmpty())
			return;
		// Only put the wall up while a player is within range of it.
		Vec3 at = LasNochesSpots.DECREE_WALL.feet();
		boolean near = false;
		for (ServerPlayer player : level.players())
			if (player.distanceToSqr(at) <= NEAR * NEAR) {
				near = true;
				break;
			}
		if (near)
			ensure(level);
	}

	/** The wall's display and interaction entities as they are alive. */
	public static List<Entity> entities(ServerLevel level) {
		// Only tagged, living entities inside area() are found, so parts must be placed inside
		// that box.
		return level.getEntities((Entity) null, area(LasNochesSpots.DECREE_WALL),
				e -> e.isAlive() && e.entityTags().contains(TAG));
	}

	/**
	 * Puts the wall up unless it already stands intact. An incomplete set of
	 * entities is cleared and built whole. Without the monitor block, or when
	 * the backing is gone, any leftover entities are removed and nothing is
	 * built.
	 */
	public static boolean ensure(ServerLevel level) {
		LasNochesSpots.Spot spot = LasNochesSpots.DECREE_WALL;
		// Nothing is counted, removed or spawned unless entities tick at the spot.
		if (!level.isPositionEntityTicking(spot.pos()))
			return false;
		List<Entity> have = entities(level);
		BlockState panel = panel(spot);
		if (panel != null && standing(level)) {
			if (complete(spot, have))
				return true;
			// The partial set is removed first, so the rebuild never leaves duplicates behind.
			have.forEach(Entity::discard);
			int made = 0;
			for (BlockPos cell : cells(spot))
				if (display(level, cell, panel))
					made++;
			for (BlockPos column : columns(spot))
				if (click(level, column))
					made++;
			// Expected parts: 3 × 2 displays plus 3 interactions, 9 in all.
			BleachcraftMod.LOGGER.info("Decree wall put up at {} ({} of {} parts)", spot.pos().toShortString(), made,
					WIDE * HIGH + WIDE);
			// True only when all nine parts were placed.
			return made == WIDE * HIGH + WIDE;
		}
		// Only a missing block is reported. A missing backing clears the entities without a
		// message.
		if (panel == null && !warned) {
			// The monitor block is not registered; say so once.
			warned = true;
			BleachcraftMod.LOGGER.warn(
					"Decree wall: no {} block (Blocks jar too old or missing); the wall is not put up", BLOCK);
		}
		have.forEach(Entity::discard);
		return false;
	}

	/** Whether the standing entities are exactly the wall, nothing more and nothing less. */
	static boolean complete(LasNochesSpots.Spot spot, List<Entity> have) {
		List<BlockPos> cells = cells(spot);
		List<BlockPos> columns = columns(spot);
		int displays = 0;
		int clicks = 0;
		for (Entity e : have) {
			// The 0.01 nudge keeps a coordinate that lands a hair below a whole number in the
			// intended cell. Displays sit on the cell's corner and interactions on its bottom
			// centre, so both map to their own cell.
			BlockPos at = BlockPos.containing(e.getX() + .01, e.getY() + .01, e.getZ() + .01);
			// An entity of any other kind, or in any other cell, makes the set incomplete.
			if (e instanceof Display.BlockDisplay && cells.contains(at))
				displays++;
			else if (e instanceof Interaction && columns.contains(at))
				clicks++;
			else
				return false;
		}
		return displays == cells.size() && clicks == columns.size();
	}

	/** One panel: a block display filling the cell with the monitor block. */
	private static boolean display(ServerLevel level, BlockPos cell, BlockState panel) {
		CompoundTag data = new CompoundTag();
		// Identity rotations (0, 0, 0, 1), no translation and unit scale, so the block fills
		// exactly one cell from the entity's origin.
		data.put("block_state", NbtUtils.writeBlockState(panel));
		CompoundTag t = new CompoundTag();
		t.put("left_rotation", floats(0F, 0F, 0F, 1F));
		t.put("right_rotation", floats(0F, 0F, 0F, 1F));
		t.put("translation", floats(0F, 0F, 0F));
		t.put("scale", floats(1F, 1F, 1F));
		data.put("transformation", t);
		// The display is placed at the cell's minimum corner, because a block display draws the
		// block from its origin toward +x, +y and +z.
		return spawn(level, EntityTypes.BLOCK_DISPLAY, data, new Vec3(cell.getX(), cell.getY(), cell.getZ()));
	}

	/**
	 * A click target one block wide and two high, standing on the floor of
	 * its column. {@code response} makes the interaction answer clicks.
	 */
	private static boolean click(ServerLevel level, BlockPos column) {
		CompoundTag box = new CompoundTag();
		// Two blocks high, so one interaction covers both rows of its column.
		box.putFloat("width", 1F);
		box.putFloat("height", 2F);
		box.putBoolean("response", true);
		return spawn(level, EntityTypes.INTERACTION, box, Vec3.atBottomCenterOf(column));
	}

	private static boolean spawn(ServerLevel level, EntityType<?> type, CompoundTag data, Vec3 at) {
		try {
			// The entity is built from the tag and moved onto its spot before it is returned.
			Entity entity = EntityType.loadEntityRecursive(type, data, level, EntitySpawnReason.EVENT, e -> {
				e.snapTo(at.x, at.y, at.z, 0F, 0F);
				return e;
			});
			if (entity == null)
				return false;
			// The tag is added before the entity joins the level; otherwise entities() would never
			// find it.
			entity.addTag(TAG);
			return level.addFreshEntity(entity);
		} catch (RuntimeException failed) {
			// Reported rather than crashed; the wall goes up without this part.
			BleachcraftMod.LOGGER.warn("Decree wall: cannot place a {}", type, failed);
			return false;
		}
	}

	/**
	 * A list of float tags, kept in the order given.
	 */
	private static ListTag floats(float... values) {
		ListTag list = new ListTag();
		for (float v : values)
			list.add(FloatTag.valueOf(v));
		return list;
	}

	/** Whether the entity is one of the wall's click targets. */
	public static boolean isWall(@Nullable Entity entity) {
		// Only interactions count; the block displays are never treated as the wall here.
		return entity instanceof Interaction && entity.isAlive() && entity.entityTags().contains(TAG);
	}

	/** A player's click on the wall is handled here and consumed. */
	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		// Only server players are handled, so client-side events pass through untouched.
		if (!(event.getEntity() instanceof ServerPlayer player) || !isWall(event.getTarget()))
			return;
		use(player);
		event.setCancellationResult(InteractionResult.SUCCESS);
		// Cancelling with SUCCESS ends the click here, so nothing else acts on the interaction.
		event.setCanceled(true);
	}

	/** Hitting the wall does nothing. */
	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		if (event.getEntity() instanceof ServerPlayer && isWall(event.getTarget()))
			event.setCanceled(true);
	}

	/**
	 * What a click on the wall does: opens the decree board for a player who
	 * receives decrees; anyone else is told they cannot use it.
	 */
	public static boolean use(ServerPlayer player) {
		// The refusal is shown above the hotbar, not in chat.
		if (!Decrees.receives(player)) {
			player.sendSystemMessage(Component.translatable("decree.bleachcraft.wall.not_arrancar"), true);
			return false;
		}
		// The board packet is sent only when the player has a connection; the result is true
		// either way.
		if (player.connection != null)
			PacketDistributor.sendToPlayer(player, new DecreeWallPayload());
		return true;
	}

	/** Whether this is the objective of interacting with the decree wall. */
	static boolean decreeStep(QuestDefinition.@Nullable Objective objective) {
		return objective != null && objective.type() == ObjectiveType.INTERACT
				&& "arrancar.order".equals(objective.key());
	}

	/** Whether the player holds no active order of the decree faction. */
	static boolean noneUnderway(ServerPlayer player) {
		QuestLog log = QuestService.log(player);
		for (String id : log.active()) {
			QuestLog.Progress progress = log.get(id);
			QuestDefinition quest = QuestRegistry.get(id);
			// Returns false on the first active order whose quest belongs to Decrees.FACTION. A
			// missing progress, quest or order is skipped.
			if (progress != null && progress.isOrder() && quest != null && quest.order() != null
					&& quest.order().faction() == Decrees.FACTION)
				return false;
		}
		return true;
	}

	/**
	 * Whether the wall should be pointed at this player: on the decree step,
	 * inside Las Noches, with no decree order underway, and while the wall
	 * stands or its chunk is not loaded.
	 */
	static boolean leads(ServerPlayer player, QuestDefinition.@Nullable Objective objective) {
		// An unloaded wall chunk counts as standing, so the waypoint still shows from far away.
		// standing() is reached only when the chunk is loaded.
		return decreeStep(objective) && LasNochesSpots.present()
				&& LasNochesHollowZone.inside(player) && player.level() instanceof ServerLevel level
				&& noneUnderway(player)
				&& (!level.hasChunkAt(LasNochesSpots.DECREE_WALL.pos()) || standing(level));
	}
}
