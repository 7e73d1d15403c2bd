/*
 * Registers the flora blocks named in IDS, one block entity type shared by all of them, and a
 * block item for each. The static initializer queues every block on BleachBlocks.BLOCKS and fills
 * BLOCKS. The block entity supplier reads BLOCKS only when the registry fires, so it sees every
 * entry. registerItems walks the same map. register(bus) attaches only the block entity register,
 * because the blocks and items sit on registers held by BleachBlocks and BleachItems.
 */
package net.mcreator.bleachcraft.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.block.BioluminescentFloraBlock;
import net.mcreator.bleachcraft.block.BioluminescentFloraBlockEntity;
import net.mcreator.bleachcraft.block.StackableGlowKelpBlock;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All nine bioluminescent flora blocks and their shared block entity. */
public final class BleachFlora {
	/**
	 * Order here becomes the insertion order of BLOCKS, and so the order in which blocks and items
	 * are queued.
	 */
	public static final List<String> IDS = List.of(
			"cyan_starbloom", "violet_starbloom", "amber_starbloom",
			"cyan_ribbon_kelp", "violet_lantern_kelp",
			"teal_glowmat", "indigo_glowmat", "lime_glowmat",
			"cyan_glow_kelp");

	/**
	 * LinkedHashMap keeps the IDS order; keys are the bare ids without a namespace.
	 */
	public static final Map<String, DeferredBlock<? extends Block>> BLOCKS = new LinkedHashMap<>();

	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bleachcraft");
	/**
	 * The valid-block array is built from BLOCKS when this supplier runs, calling get on each
	 * deferred block, so it relies on blocks being registered before block entity types.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BioluminescentFloraBlockEntity>> BLOCK_ENTITY =
			BLOCK_ENTITIES.register("bioluminescent_flora", () -> new BlockEntityType<>(
					BioluminescentFloraBlockEntity::new, BLOCKS.values().stream().map(DeferredHolder::get).toArray(Block[]::new)));

	static {
		for (String id : IDS) {
			// Only this id gets StackableGlowKelpBlock; every other id gets
			// BioluminescentFloraBlock, which also receives its id.
			if (id.equals("cyan_glow_kelp")) {
				BLOCKS.put(id, BleachBlocks.BLOCKS.register(id, () -> new StackableGlowKelpBlock(properties(id))));
			} else {
				BLOCKS.put(id, BleachBlocks.BLOCKS.register(id, () -> new BioluminescentFloraBlock(id, properties(id))));
			}
		}
	}

	private BleachFlora() {
	}

	/**
	 * The body is empty; calling it only forces class initialization, which runs the static block
	 * and queues the blocks.
	 */
	public static void bootstrap() {
	}

	public static void register(IEventBus bus) {
		BLOCK_ENTITIES.register(bus);
	}

	/**
	 * Each item reuses its block's id in the bleachcraft namespace; useBlockDescriptionPrefix
	 * takes the item's name key from the block.
	 */
	public static void registerItems() {
		BLOCKS.forEach((id, block) -> BleachItems.ITEMS.register(id,
				() -> new BlockItem(block.get(), new Item.Properties().useBlockDescriptionPrefix()
						.setId(ResourceKey.create(Registries.ITEM, identifier(id))))));
	}

	private static BlockBehaviour.Properties properties(String id) {
		// Light is 0 unless waterlogged; then ids ending "_glowmat" give 4 and the rest give 6,
		// e.g. waterlogged "teal_glowmat" gives 4 and "cyan_starbloom" gives 6. Every block using
		// these properties, the kelp included, must have the WATERLOGGED property in its state for
		// getValue to succeed.
		return BlockBehaviour.Properties.ofFullCopy(Blocks.SEAGRASS)
				.setId(ResourceKey.create(Registries.BLOCK, identifier(id)))
				.noCollision().noOcclusion().instabreak()
				.lightLevel(state -> state.getValue(BioluminescentFloraBlock.WATERLOGGED)
						? (id.endsWith("_glowmat") ? 4 : 6) : 0);
	}

	private static Identifier identifier(String id) {
		return Identifier.fromNamespaceAndPath("bleachcraft", id);
	}
}
