/*
 * Registers white copies of vanilla stone, deepslate, sediment, dripstone and ore blocks, each
 * built from the source block's copied properties with a quartz map colour. Every static field
 * goes through register, which adds the deferred block to BleachBlocks.BLOCKS and records it by
 * path in ENTRIES; registerItems and entries later read that map. Calling bootstrap triggers that
 * static initialisation. mapNativeVein turns the blocks of vanilla copper and iron ore veins
 * white, and isWhiteGeology tests the block tag.
 */
package net.mcreator.bleachcraft.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.jspecify.annotations.Nullable;

public final class HuecoGeologyBlocks {
	/**
	 * Must stay above the block fields: static initialisers run in textual order, so register
	 * would meet a null map otherwise. LinkedHashMap keeps declaration order for item registration
	 * and entries().
	 */
	private static final Map<String, DeferredBlock<Block>> ENTRIES = new LinkedHashMap<>();

	/**
	 * Membership comes from tag data, not from ENTRIES, so a block counts for isWhiteGeology only
	 * if the tag file lists it.
	 */
	public static final TagKey<Block> GEOLOGY = TagKey.create(Registries.BLOCK,
			Identifier.fromNamespaceAndPath("bleachcraft", "hueco_mundo/white_geology"));

	public static final DeferredBlock<Block> WHITE_STONE = plain("white_stone", Blocks.STONE);
	public static final DeferredBlock<Block> WHITE_COBBLESTONE = plain("white_cobblestone", Blocks.COBBLESTONE);
	/**
	 * Deepslate is an axis-rotatable pillar, so the white version uses RotatedPillarBlock to keep
	 * the axis property.
	 */
	public static final DeferredBlock<Block> WHITE_DEEPSLATE = register("white_deepslate", Blocks.DEEPSLATE,
			RotatedPillarBlock::new);
	public static final DeferredBlock<Block> WHITE_COBBLED_DEEPSLATE = plain("white_cobbled_deepslate",
			Blocks.COBBLED_DEEPSLATE);
	public static final DeferredBlock<Block> WHITE_GRANITE = plain("white_granite", Blocks.GRANITE);
	public static final DeferredBlock<Block> WHITE_DIORITE = plain("white_diorite", Blocks.DIORITE);
	public static final DeferredBlock<Block> WHITE_ANDESITE = plain("white_andesite", Blocks.ANDESITE);
	public static final DeferredBlock<Block> WHITE_TUFF = plain("white_tuff", Blocks.TUFF);
	/**
	 * Gravel falls, so it needs a falling block, which also takes a colour for its falling
	 * particles.
	 */
	public static final DeferredBlock<Block> WHITE_GRAVEL = register("white_gravel", Blocks.GRAVEL,
			properties -> new ColoredFallingBlock(new ColorRGBA(0xFFE0E1DB), properties));
	public static final DeferredBlock<Block> WHITE_DRIPSTONE_BLOCK = plain("white_dripstone_block",
			Blocks.DRIPSTONE_BLOCK);
	/**
	 * The factory reads WHITE_DRIPSTONE_BLOCK only when the registry builds this block, which
	 * works because that block is registered earlier in this class.
	 */
	public static final DeferredBlock<Block> WHITE_POINTED_DRIPSTONE = register("white_pointed_dripstone",
			Blocks.POINTED_DRIPSTONE,
			properties -> new PointedDripstoneBlock(WHITE_DRIPSTONE_BLOCK.get().defaultBlockState(), properties));

	/**
	 * The xp arguments are an inclusive experience range: coal's 0..2 becomes UniformInt, while
	 * iron's 0,0 becomes ConstantInt 0, so the metal ores drop no experience.
	 */
	public static final DeferredBlock<Block> WHITE_COAL_ORE = xp("white_coal_ore", Blocks.COAL_ORE, 0, 2);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_COAL_ORE = xp("white_deepslate_coal_ore",
			Blocks.DEEPSLATE_COAL_ORE, 0, 2);
	public static final DeferredBlock<Block> WHITE_IRON_ORE = xp("white_iron_ore", Blocks.IRON_ORE, 0, 0);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_IRON_ORE = xp("white_deepslate_iron_ore",
			Blocks.DEEPSLATE_IRON_ORE, 0, 0);
	public static final DeferredBlock<Block> WHITE_COPPER_ORE = xp("white_copper_ore", Blocks.COPPER_ORE, 0, 0);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_COPPER_ORE = xp("white_deepslate_copper_ore",
			Blocks.DEEPSLATE_COPPER_ORE, 0, 0);
	public static final DeferredBlock<Block> WHITE_GOLD_ORE = xp("white_gold_ore", Blocks.GOLD_ORE, 0, 0);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_GOLD_ORE = xp("white_deepslate_gold_ore",
			Blocks.DEEPSLATE_GOLD_ORE, 0, 0);
	/**
	 * Redstone ores skip xp because they need RedStoneOreBlock for its lit state.
	 */
	public static final DeferredBlock<Block> WHITE_REDSTONE_ORE = register("white_redstone_ore",
			Blocks.REDSTONE_ORE, RedStoneOreBlock::new);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_REDSTONE_ORE = register("white_deepslate_redstone_ore",
			Blocks.DEEPSLATE_REDSTONE_ORE, RedStoneOreBlock::new);
	public static final DeferredBlock<Block> WHITE_LAPIS_ORE = xp("white_lapis_ore", Blocks.LAPIS_ORE, 2, 5);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_LAPIS_ORE = xp("white_deepslate_lapis_ore",
			Blocks.DEEPSLATE_LAPIS_ORE, 2, 5);
	public static final DeferredBlock<Block> WHITE_DIAMOND_ORE = xp("white_diamond_ore", Blocks.DIAMOND_ORE, 3, 7);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_DIAMOND_ORE = xp("white_deepslate_diamond_ore",
			Blocks.DEEPSLATE_DIAMOND_ORE, 3, 7);
	public static final DeferredBlock<Block> WHITE_EMERALD_ORE = xp("white_emerald_ore", Blocks.EMERALD_ORE, 3, 7);
	public static final DeferredBlock<Block> WHITE_DEEPSLATE_EMERALD_ORE = xp("white_deepslate_emerald_ore",
			Blocks.DEEPSLATE_EMERALD_ORE, 3, 7);

	private HuecoGeologyBlocks() {
	}

	/**
	 * Empty; calling it forces this class to initialise, which runs every register call above.
	 */
	static void bootstrap() {
	}

	/**
	 * Registers one BlockItem per recorded path under the same bleachcraft id; block.get() sits
	 * inside the item supplier, so it resolves only when the item registry runs.
	 */
	static void registerItems() {
		ENTRIES.forEach((path, block) -> BleachItems.ITEMS.register(path,
				() -> new BlockItem(block.get(),
						new Item.Properties().setId(ResourceKey.create(Registries.ITEM,
								Identifier.fromNamespaceAndPath("bleachcraft", path))).useBlockDescriptionPrefix())));
	}

	/**
	 * Returns an unmodifiable snapshot in declaration order, so callers cannot change ENTRIES.
	 */
	public static List<DeferredBlock<Block>> entries() {
		return List.copyOf(ENTRIES.values());
	}

	public static boolean isWhiteGeology(BlockState state) {
		return state.is(GEOLOGY);
	}

	// Swaps the blocks of vanilla ore veins for their white counterparts; anything else passes through.
	public static @Nullable BlockState mapNativeVein(@Nullable BlockState natural) {
		// Null in, null out, so callers can pass a missing state straight through.
		if (natural == null) {
			return null;
		}
		// Copper ore with granite make up copper veins, and deepslate iron ore with tuff make up
		// iron veins; other vein blocks, such as raw ore blocks, come back unchanged.
		if (natural.is(Blocks.COPPER_ORE)) {
			return WHITE_COPPER_ORE.get().defaultBlockState();
		}
		if (natural.is(Blocks.DEEPSLATE_IRON_ORE)) {
			return WHITE_DEEPSLATE_IRON_ORE.get().defaultBlockState();
		}
		if (natural.is(Blocks.GRANITE)) {
			return WHITE_GRANITE.get().defaultBlockState();
		}
		if (natural.is(Blocks.TUFF)) {
			return WHITE_TUFF.get().defaultBlockState();
		}
		return natural;
	}

	private static DeferredBlock<Block> plain(String path, Block source) {
		return register(path, source, Block::new);
	}

	private static DeferredBlock<Block> xp(String path, Block source, int min, int max) {
		return register(path, source, properties -> new DropExperienceBlock(
				min == max ? ConstantInt.of(min) : UniformInt.of(min, max), properties));
	}

	/**
	 * Copies every property of the source, then overrides the map colour and sets the block id;
	 * the path serves as both the registry name and the ENTRIES key.
	 */
	private static DeferredBlock<Block> register(String path, Block source,
			Function<BlockBehaviour.Properties, Block> factory) {
		DeferredBlock<Block> result = BleachBlocks.BLOCKS.register(path, () -> factory.apply(
				BlockBehaviour.Properties.ofFullCopy(source).mapColor(MapColor.QUARTZ).setId(ResourceKey
						.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("bleachcraft", path)))));
		ENTRIES.put(path, result);
		return result;
	}
}
