/*
 * Registers the spirit ore content in the bleachcraft namespace: four ore variant blocks, raw and
 * refined storage blocks, plain and dyed reishi items, and item and block tags. All blocks are
 * registered during static initialization, and bootstrap only exists to trigger that class
 * loading. registerItems must run after that, because it walks BLOCKS to create one BlockItem per
 * block before filling the item fields. registerEvents hooks the hollow-drop listener onto the
 * global NeoForge bus.
 */
package net.mcreator.bleachcraft.spiritore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

public final class SpiritOre {

	/**
	 * Records every block registered here by name, in insertion order. It has to be declared above
	 * ORES and the block fields, because their initializers write into it while the class is still
	 * loading.
	 */
	private static final Map<String, DeferredBlock<Block>> BLOCKS = new LinkedHashMap<>();

	/** Light level emitted by the ore blocks and the spirit block. */
	public static final int LIGHT = 4;

	public enum Variant {
		/**
		 * With soulsFor, STONE at level 50 yields 30 × (1 + 0.02 × 50) = 60 souls.
		 */
		STONE("spirit_ore", Blocks.IRON_ORE, 30),
		DEEPSLATE("deepslate_spirit_ore", Blocks.DEEPSLATE_IRON_ORE, 40),
		WHITE_STONE("white_stone_spirit_ore", Blocks.IRON_ORE, 40),
		WHITE_DEEPSLATE("white_deepslate_spirit_ore", Blocks.DEEPSLATE_IRON_ORE, 50);

		public final String id;
		/** Vanilla ore whose block properties this variant copies. */
		final Block source;
		/** Souls for mining this variant at level 0. */
		public final int baseSouls;

		Variant(String id, Block source, int baseSouls) {
			this.id = id;
			this.source = source;
			this.baseSouls = baseSouls;
		}
	}

	/**
	 * Runs as soon as the class is first touched, so the ores go into BLOCKS ahead of the two
	 * storage blocks below.
	 */
	public static final Map<Variant, DeferredBlock<Block>> ORES = registerOres();

	/**
	 * Both storage blocks copy their vanilla iron counterpart and switch the map colour to light
	 * blue. Only the refined block also emits LIGHT.
	 */
	public static final DeferredBlock<Block> RAW_SPIRIT_BLOCK = block("raw_spirit_block", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.RAW_IRON_BLOCK).mapColor(MapColor.COLOR_LIGHT_BLUE));
	public static final DeferredBlock<Block> SPIRIT_BLOCK = block("spirit_block", () -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_LIGHT_BLUE).lightLevel(s -> LIGHT));

	/**
	 * These item fields stay null until registerItems runs.
	 */
	public static DeferredItem<Item> RAW_SPIRIT_ORE;
	public static DeferredItem<Item> SPIRIT_INGOT;
	public static DeferredItem<Item> REISHI_THREAD;
	public static DeferredItem<Item> REISHI_CLOTH;

	/**
	 * Filled by registerItems in DyeColor.values() order.
	 */
	public static final Map<DyeColor, DeferredItem<Item>> DYED_REISHI_CLOTH = new LinkedHashMap<>();

	public static final TagKey<Item> REISHI_CLOTHS = itemTag("reishi_cloths");

	/** Block tag for the spirit ore blocks. */
	public static final TagKey<Block> SPIRIT_ORES_BLOCKS = TagKey.create(Registries.BLOCK, id("spirit_ores"));
	/** Item twin of the spirit ore block tag. */
	public static final TagKey<Item> SPIRIT_ORES_ITEMS = itemTag("spirit_ores");

	private SpiritOre() {
	}

	/** Touch hook so class init registers the deferreds. */
	public static void bootstrap() {
	}

	/**
	 * Each entry in BLOCKS, ores and storage blocks alike, gets a BlockItem under the same name.
	 * useBlockDescriptionPrefix makes the item take the block's translation key.
	 */
	public static void registerItems() {
		// BlockItems for all four ore blocks + spirit blocks.
		BLOCKS.forEach((name, block) -> BleachItems.ITEMS.register(name, () -> new BlockItem(block.get(), properties(name).useBlockDescriptionPrefix())));

		RAW_SPIRIT_ORE = item("raw_spirit_ore");
		SPIRIT_INGOT = item("spirit_ingot");
		REISHI_THREAD = item("reishi_thread");
		REISHI_CLOTH = item("reishi_cloth");

		// One dyed reishi cloth per dye color.
		for (DyeColor color : DyeColor.values()) {
			// For example, DyeColor.RED gives "red_reishi_cloth".
			String path = color.getSerializedName() + "_reishi_cloth";
			DYED_REISHI_CLOTH.put(color, item(path));
		}
	}

	public static void registerEvents(IEventBus modBus) {
		NeoForge.EVENT_BUS.addListener(SpiritOreHollowDrops::onLivingDrops);
	}

	public static List<DeferredBlock<Block>> oreBlocks() {
		// Returns an immutable snapshot in Variant declaration order.
		return List.copyOf(ORES.values());
	}

	private static Map<Variant, DeferredBlock<Block>> registerOres() {
		Map<Variant, DeferredBlock<Block>> map = new LinkedHashMap<>();
		for (Variant variant : Variant.values()) {
			// The supplier captures the variant, so each SpiritOreBlock knows its own base souls.
			// setId keys the properties to the same id that the block is registered under.
			DeferredBlock<Block> block = BleachBlocks.BLOCKS.register(variant.id, () -> new SpiritOreBlock(variant, BlockBehaviour.Properties
					.ofFullCopy(variant.source)
					.lightLevel(s -> LIGHT)
					.setId(ResourceKey.create(Registries.BLOCK, id(variant.id)))));
			map.put(variant, block);
			BLOCKS.put(variant.id, block);
		}
		// Callers get a read-only view, so ORES cannot be changed after class initialization.
		return Collections.unmodifiableMap(map);
	}

	private static DeferredBlock<Block> block(String name, Supplier<BlockBehaviour.Properties> props) {
		// The properties supplier is only called when the deferred block is created, not when this
		// helper runs.
		DeferredBlock<Block> block = BleachBlocks.BLOCKS.register(name, () -> new Block(props.get().setId(ResourceKey.create(Registries.BLOCK, id(name)))));
		BLOCKS.put(name, block);
		return block;
	}

	private static DeferredItem<Item> item(String name) {
		return BleachItems.ITEMS.register(name, () -> new Item(properties(name)));
	}

	private static Item.Properties properties(String name) {
		// Items and BlockItems both take their registry key from this, so their ids match their
		// registration names.
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)));
	}

	private static TagKey<Item> itemTag(String name) {
		return TagKey.create(Registries.ITEM, id(name));
	}

	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
