/*
 * Registers the Silbern palette: frosted and glacial ice with slabs and stairs, blue and indigo
 * crystal blocks, and crystal clusters that need no support. Each helper sets strength, light and
 * friction on copied vanilla properties and hands them to register, which records the deferred
 * block in ENTRIES in declaration order for registerItems and entries. Stairs read their base
 * block's default state when built, so each base is declared before its stairs.
 */
package net.mcreator.bleachcraft.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredBlock;

public final class SilbernPaletteBlocks {
	/**
	 * The wildcard value type lets the map hold slabs, stairs and clusters under their own types;
	 * it must precede the block fields because static initialisers run in order.
	 */
	private static final Map<String, DeferredBlock<? extends Block>> ENTRIES = new LinkedHashMap<>();

	public static final DeferredBlock<Block> FROSTED_ICE = ice("silbern_frosted_ice");
	public static final DeferredBlock<SlabBlock> FROSTED_ICE_SLAB = slab("silbern_frosted_ice_slab");
	public static final DeferredBlock<StairBlock> FROSTED_ICE_STAIRS = stairs("silbern_frosted_ice_stairs",
			FROSTED_ICE);
	public static final DeferredBlock<Block> GLACIAL_ICE = ice("silbern_glacial_ice");
	public static final DeferredBlock<SlabBlock> GLACIAL_ICE_SLAB = slab("silbern_glacial_ice_slab");
	public static final DeferredBlock<StairBlock> GLACIAL_ICE_STAIRS = stairs("silbern_glacial_ice_stairs",
			GLACIAL_ICE);
	public static final DeferredBlock<Block> BLUE_CRYSTAL_BLOCK = crystal("silbern_blue_crystal_block");
	public static final DeferredBlock<Block> INDIGO_CRYSTAL_BLOCK = crystal("silbern_indigo_crystal_block");
	public static final DeferredBlock<FreeCluster> BLUE_CRYSTAL_CLUSTER = cluster("silbern_blue_crystal_cluster");
	public static final DeferredBlock<FreeCluster> INDIGO_CRYSTAL_CLUSTER = cluster(
			"silbern_indigo_crystal_cluster");

	private SilbernPaletteBlocks() {
	}

	static void bootstrap() {
	}

	static void registerItems() {
		ENTRIES.forEach((path, block) -> BleachItems.ITEMS.register(path,
				() -> new BlockItem(block.get(),
						new Item.Properties().setId(ResourceKey.create(Registries.ITEM,
								Identifier.fromNamespaceAndPath("bleachcraft", path))).useBlockDescriptionPrefix())));
	}

	public static List<DeferredBlock<? extends Block>> entries() {
		return List.copyOf(ENTRIES.values());
	}

	private static DeferredBlock<Block> ice(String path) {
		// Copies packed ice, then sets hardness 1.5, blast resistance 6, friction 0.7 and light
		// level 3; slab and stairs repeat these values so the set matches.
		return register(path, Blocks.PACKED_ICE,
				properties -> new Block(properties.strength(1.5F, 6.0F).friction(0.7F).lightLevel(state -> 3)));
	}

	private static DeferredBlock<SlabBlock> slab(String path) {
		return register(path, Blocks.PACKED_ICE,
				properties -> new SlabBlock(properties.strength(1.5F, 6.0F).friction(0.7F).lightLevel(state -> 3)));
	}

	private static DeferredBlock<StairBlock> stairs(String path, DeferredBlock<Block> base) {
		return register(path, Blocks.PACKED_ICE, properties -> new StairBlock(base.get().defaultBlockState(),
				properties.strength(1.5F, 6.0F).friction(0.7F).lightLevel(state -> 3)));
	}

	/**
	 * Crystal blocks copy the amethyst block with light 5, while clusters glow brighter at 7.
	 */
	private static DeferredBlock<Block> crystal(String path) {
		return register(path, Blocks.AMETHYST_BLOCK,
				properties -> new Block(properties.strength(1.5F, 6.0F).lightLevel(state -> 5)));
	}

	private static DeferredBlock<FreeCluster> cluster(String path) {
		return register(path, Blocks.AMETHYST_CLUSTER,
				properties -> new FreeCluster(properties.strength(1.5F, 6.0F).lightLevel(state -> 7)));
	}

	/**
	 * Generic over B so callers keep the concrete type, such as DeferredBlock<SlabBlock>; unlike
	 * the Hueco helper it keeps the copied map colour.
	 */
	private static <B extends Block> DeferredBlock<B> register(String path, Block source,
			Function<BlockBehaviour.Properties, B> factory) {
		DeferredBlock<B> result = BleachBlocks.BLOCKS.register(path, () -> factory.apply(
				BlockBehaviour.Properties.ofFullCopy(source).setId(ResourceKey.create(Registries.BLOCK,
						Identifier.fromNamespaceAndPath("bleachcraft", path)))));
		ENTRIES.put(path, result);
		return result;
	}

	/**
	 * An amethyst-style cluster whose shape uses height 7 and inset 3, the values vanilla passes
	 * for its full amethyst cluster.
	 */
	public static final class FreeCluster extends AmethystClusterBlock {
		FreeCluster(BlockBehaviour.Properties properties) {
			super(7.0F, 3.0F, properties);
		}

		// Survives without a supporting block.
		@Override
		protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
			// Because survival never fails, the cluster can be placed on any face, and removing
			// the block it faces does not break it.
			return true;
		}
	}
}
