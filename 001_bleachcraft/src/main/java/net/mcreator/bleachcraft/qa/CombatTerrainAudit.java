/*
 * Builds and checks one named terrain-destruction scenario against the combat destruction service.
 * The constructor resets a 23×23 patch to stone below and air above a center block, then applies
 * that scenario's blocks, rules and hook fields. It submits one or six requests and keeps the
 * returned results. The caller then calls tick with a rising age until it returns true. tick caps
 * each tick's growth in destroyed blocks, returns false while any result is incomplete, then
 * asserts the scenario's expected outcome and restores the rules. The two static event handlers
 * read static fields the constructor sets. Any failed check throws IllegalStateException.
 */
package net.mcreator.bleachcraft.qa;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionEvent;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Deterministic terrain destruction scenario driven through the destruction service and its event. */
@EventBusSubscriber(modid = "bleachcraft")
public final class CombatTerrainAudit {
	/**
	 * Each name has a branch in tick's switch; any other scenario string reaches the default
	 * branch there and throws.
	 */
	public static final List<String> CASES = List.of("ordinary_no_drops", "disabled", "disable_queued", "mob_griefing",
			"immune_and_storage", "chest", "empty_chest", "double_chest_half", "shulker", "protection", "cancel_event",
			"concurrent", "changed_state", "unloaded", "world_border", "unload_cleanup");

	private final ServerLevel level;
	private final Entity source;
	private final BlockPos center;
	private final String scenario;
	/**
	 * The service's results for this run; tick sums their destroyed lists to measure progress.
	 */
	private final List<CombatTerrainDestructionService.Result> results = new ArrayList<>();
	/**
	 * Destroyed-block total seen at the previous tick, so tick can check how much work happened in
	 * one tick.
	 */
	private int previous;
	/**
	 * These static fields are shared by every instance and read by the event handlers, so a newer
	 * audit's constructor overwrites an older one's hooks.
	 */
	private static ServerLevel protectedLevel;
	private static BlockPos protectedPosition;
	private static UUID canceledSource;

	public CombatTerrainAudit(ServerLevel level, Entity source, Vec3 origin, String scenario) {
		this.level = level;
		this.source = source;
		// The block under the origin's block, so stone ends at this y and the surface sits just
		// above it.
		this.center = BlockPos.containing(origin).below();
		this.scenario = scenario;
		// Destruction and mob griefing are forced on and rebuild off, so destroyed blocks stay
		// gone for the checks; later branches switch off only what their scenario tests.
		CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
		level.getGameRules().set(GameRules.MOB_GRIEFING, true, level.getServer());
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, level.getServer());
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), false, level.getServer());
		protectedLevel = null;
		protectedPosition = null;
		canceledSource = null;
		// Removes loose items within 16 blocks of center, so later counts see only drops from this
		// run.
		for (ItemEntity item : items())
			item.discard();
		// Relative to center, y -3..0 becomes stone and 1..4 air, across x and z -11..11.
		for (int x = -11; x <= 11; x++)
			for (int z = -11; z <= 11; z++) {
				for (int y = -3; y <= 4; y++)
					level.setBlock(center.offset(x, y, z), y <= 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
			}
		if (scenario.equals("disabled"))
			CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);
		if (scenario.equals("ordinary_no_drops")) {
			level.setBlock(center.above(), Blocks.OAK_DOOR.defaultBlockState(), 3);
			level.setBlock(center.above(2), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
		}
		if (scenario.equals("mob_griefing"))
			level.getGameRules().set(GameRules.MOB_GRIEFING, false, level.getServer());
		if (scenario.equals("immune_and_storage")) {
			level.setBlock(center, Blocks.BEDROCK.defaultBlockState(), 3);
			level.setBlock(center.east(), Blocks.OBSIDIAN.defaultBlockState(), 3);
			level.setBlock(center.west(), Blocks.CHISELED_BOOKSHELF.defaultBlockState(), 3);
			level.setBlock(center.north(), Blocks.WATER.defaultBlockState(), 3);
		}
		// contains("chest") matches "chest", "empty_chest" and "double_chest_half". Slot 0 gets 13
		// diamonds in every case except empty_chest, and the cast assumes the new block entity is
		// a Container.
		if (scenario.contains("chest") || scenario.equals("shulker")) {
			level.setBlock(center, scenario.equals("shulker") ? Blocks.SHULKER_BOX.defaultBlockState() : Blocks.CHEST.defaultBlockState(), 3);
			if (!scenario.equals("empty_chest"))
				((Container) level.getBlockEntity(center)).setItem(0, new ItemStack(Items.DIAMOND, 13));
			// Turns center into the right half of a north-facing double chest. The east half holds
			// 17 emeralds and is protected, so only the center half can be broken.
			if (scenario.equals("double_chest_half")) {
				level.setBlock(center, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)
						.setValue(ChestBlock.TYPE, ChestType.RIGHT), 3);
				level.setBlock(center.east(), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH)
						.setValue(ChestBlock.TYPE, ChestType.LEFT), 3);
				((Container) level.getBlockEntity(center.east())).setItem(0, new ItemStack(Items.EMERALD, 17));
				protectedLevel = level;
				protectedPosition = center.east();
			}
		}
		if (scenario.equals("protection")) {
			protectedLevel = level;
			protectedPosition = center;
		}
		if (scenario.equals("cancel_event"))
			canceledSource = source.getUUID();
		// Concurrent submits six requests that differ by attack index and by the 42 + i argument.
		int count = scenario.equals("concurrent") ? 6 : 1;
		for (int i = 0; i < count; i++) {
			CombatTerrainDestructionService.Request request = new CombatTerrainDestructionService.Request(source,
					new CombatTerrainDestructionService.AttackId(source.getUUID(), "qa_" + scenario, i),
					scenario.equals("unloaded") ? new Vec3(1_000_000, 190, 1_000_000)
					: scenario.equals("world_border") ? new Vec3(30_000_010, 190, 0) : Vec3.atBottomCenterOf(center.above()),
					42 + i, DestructionProfile.BAWA_DIVE);
			results.add(CombatTerrainDestructionService.submit(level, request));
			// Resubmitting the same request, with the same attack id, must report status
			// "duplicate".
			if (scenario.equals("ordinary_no_drops"))
				require(CombatTerrainDestructionService.submit(level, request).status().equals("duplicate"), "Duplicate queued crater");
		}
		// Unloads right after submitting, so tick expects nothing destroyed.
		if (scenario.equals("unload_cleanup"))
			CombatTerrainDestructionService.unload(new LevelEvent.Unload(level));
		// Changes center after the request is queued; tick expects this replacement block to
		// survive.
		if (scenario.equals("changed_state"))
			level.setBlock(center, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
	}

	public boolean tick(int age) {
		// Example: with one result, previous 120 and total 184, the delta is 64 and passes both
		// budgets; 185 would fail the per-impact one.
		int total = results.stream().mapToInt(r -> r.destroyed().size()).sum();
		require(total - previous <= 256, "Exceeded per-level work budget");
		if (results.size() == 1)
			require(total - previous <= 64, "Exceeded per-impact work budget");
		previous = total;
		// Switches destruction off after the first tick's work; the check below allows at most 64
		// destroyed blocks, one tick's per-impact budget.
		if (scenario.equals("disable_queued") && age == 1)
			CombatImpactConfig.TERRAIN_DESTRUCTION.set(false);

		// Pending work returns false until age 60, which throws.
		if (results.stream().anyMatch(r -> !r.complete())) {
			require(age < 60, "Queue stalled");
			return false;
		}
		for (CombatTerrainDestructionService.Result result : results)
			require(result.destroyed().size() <= 640, "Crater exceeded 640 blocks");

		switch (scenario) {
			case "ordinary_no_drops" -> {
				require(total > 300, "Crater too small");
				require(items().isEmpty(), "Ordinary blocks dropped items");
			}
			// These scenarios expect no block destroyed and center still the original stone.
			case "disabled", "mob_griefing", "cancel_event", "unloaded", "world_border", "unload_cleanup" ->
					require(total == 0 && level.getBlockState(center).is(Blocks.STONE), "Disabled/protected crater changed terrain");
			case "disable_queued" -> require(total <= 64, "Disabling config did not cancel pending work");
			case "immune_and_storage" -> {
				require(level.getBlockState(center).is(Blocks.BEDROCK), "Bedrock destroyed");
				require(level.getBlockState(center.east()).is(Blocks.OBSIDIAN), "Resistance limit ignored");
				require(level.getBlockEntity(center.west()) != null, "Unsupported storage removed");
			}
			case "chest", "empty_chest", "double_chest_half" -> {
				// count sums stack sizes, so one chest item and 13 diamonds must lie on the ground
				// (0 for empty_chest).
				require(count(Items.CHEST) == 1, "Chest block item duplicated/lost");
				require(count(Items.DIAMOND) == (scenario.equals("empty_chest") ? 0 : 13), "Chest contents duplicated/lost");
				// The protected east half must keep its 17 emeralds in slot 0, with no emeralds
				// dropped loose.
				if (scenario.equals("double_chest_half"))
					require(level.getBlockEntity(center.east()) instanceof Container container
									&& container.getItem(0).is(Items.EMERALD) && container.getItem(0).getCount() == 17 && count(Items.EMERALD) == 0,
							"Surviving chest half lost/duplicated inventory");
			}
			case "shulker" -> {
				// The box must drop as one item with no loose diamonds, and its container
				// component must still hold 13 diamonds.
				require(count(Items.SHULKER_BOX) == 1 && count(Items.DIAMOND) == 0, "Shulker spilled/duplicated items");
				ItemStack stack = items().stream().map(ItemEntity::getItem).filter(s -> s.is(Items.SHULKER_BOX)).findFirst().orElseThrow();
				ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
				require(contents != null && contents.nonEmptyItemCopyStream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum() == 13,
						"Portable storage data lost");
			}
			case "protection" -> require(level.getBlockState(center).is(Blocks.STONE), "Protection hook ignored");
			case "changed_state" -> require(level.getBlockState(center).is(Blocks.DIAMOND_BLOCK), "Stale request removed replacement block");
			case "concurrent" -> require(total > 300, "Concurrent requests failed");
			default -> throw new IllegalStateException(scenario);
		}
		// Reached only after every check passes; clears the hook fields and turns config and mob
		// griefing back on.
		protectedLevel = null;
		protectedPosition = null;
		canceledSource = null;
		CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
		level.getGameRules().set(GameRules.MOB_GRIEFING, true, level.getServer());
		return true;
	}

	private List<ItemEntity> items() {
		// Block box of center grown by 16 on each side, a 33-block cube.
		return level.getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(16));
	}

	private int count(Item item) {
		// Adds stack counts rather than entities; stacks of 7 and 6 diamonds count 13.
		return items().stream().map(ItemEntity::getItem).filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
	}

	private static void require(boolean value, String reason) {
		if (!value)
			throw new IllegalStateException(reason);
	}

	/**
	 * Level is compared by identity; while the fields are null no event matches.
	 */
	@SubscribeEvent
	public static void protect(LivingDestroyBlockEvent event) {
		if (event.getEntity().level() == protectedLevel && event.getPos().equals(protectedPosition))
			event.setCanceled(true);
	}

	/**
	 * Cancels the service's event for requests whose source UUID matches; equals(null) is false
	 * while unset.
	 */
	@SubscribeEvent
	public static void cancel(CombatTerrainDestructionEvent event) {
		if (event.getRequest().source().getUUID().equals(canceledSource))
			event.setCanceled(true);
	}
}
