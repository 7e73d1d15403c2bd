// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

/**
 * The game's blocks that the mods name, registered under their ids with the block tags their names put them in
 * (the stand-in ships no tag data).
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollision()), "replaceable");
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new AmethystClusterBlock(7.0F, 3.0F, Properties.of().strength(1.5F).noOcclusion()));
    public static final Block ALLIUM = register("allium", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_overworld");
    public static final Block ANDESITE_WALL = register("andesite_wall", new WallBlock(Properties.of().strength(1.5F, 6.0F).forceSolidOn()), "walls");
    public static final Block AZURE_BLUET = register("azure_bluet", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    /**
     * Bamboo here has no collision and breaks instantly. The game's bamboo stalk has a collision
     * shape and a hardness of 1.0.
     */
    public static final Block BAMBOO = register("bamboo", new Plant(Properties.of().noCollision().instabreak()), "sword_instantly_mines", "sword_efficient");
    public static final Block BARREL = register("barrel", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.8F).noOcclusion()));
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(Properties.of().strength(2.0F)), "base_stone_nether");
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Plant(Properties.of().noCollision().instabreak()), "sword_efficient");
    public static final Block BIRCH_LEAVES = register("birch_leaves", new Leaves(Properties.of().strength(0.2F).noOcclusion()), "leaves", "replaceable_by_trees", "sword_efficient");
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().strength(2.0F)), "logs");
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_nether");
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLUE_ICE = register("blue_ice", new HalfTransparentBlock(Properties.of().strength(0.5F)), "ice");
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block BRICKS = register("bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BRICK_SLAB = register("brick_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block BRICK_WALL = register("brick_wall", new WallBlock(Properties.of().strength(1.5F, 6.0F).forceSolidOn()), "walls");
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(Properties.of().replaceable().noCollision()), "replaceable");
    public static final Block CACTUS = register("cactus", new CactusBlock(Properties.of().strength(0.4F)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * Light is 15 in every state and the block has no lit property. The game's campfire gives
     * light only while lit.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(0.3F).lightLevel(state -> 15).noOcclusion()));
    public static final Block CAULDRON = register("cauldron", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new Leaves(Properties.of().strength(0.2F).noOcclusion()), "leaves", "replaceable_by_trees", "sword_efficient");
    public static final Block CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(Properties.of().strength(2.0F)), "logs");
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F)));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * Every ore here drops a constant 0 experience. In the game, coal ore drops 0 to 2, and
     * diamond, emerald and lapis ores drop more.
     */
    public static final Block COAL_ORE = register("coal_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(1.5F, 6.0F)), "dirt");
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollision().strength(4.0F)), "sword_efficient");
    public static final Block COMPOSTER = register("composter", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final CopperSet CUT_COPPER = new CopperSet("cut_copper", Block::new, false);
    public static final CopperSet CUT_COPPER_SLAB = new CopperSet("cut_copper_slab", SlabBlock::new, false);
    public static final Block DANDELION = register("dandelion", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new Leaves(Properties.of().strength(0.2F).noOcclusion()), "leaves", "replaceable_by_trees", "sword_efficient");
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)), "logs");
    public static final Block DEAD_BUSH = register("dead_bush", new DryVegetationBlock(Properties.of().replaceable().noCollision().instabreak()), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_overworld");
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new RedStoneOreBlock(Properties.of().strength(3.0F)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_overworld");
    public static final Block DIORITE_WALL = register("diorite_wall", new WallBlock(Properties.of().strength(1.5F, 6.0F).forceSolidOn()), "walls");
    /**
     * Dirt, like most plain blocks in this stub, gets hardness 1.5 and resistance 6.0. The game's
     * dirt breaks at 0.5, so mining times and hardness checks on these blocks differ from the
     * game.
     */
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(1.5F, 6.0F)), "dirt");
    public static final Block EMERALD_ORE = register("emerald_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block END_ROD = register("end_rod", new Block(Properties.of().strength(0.3F).lightLevel(state -> 14).noOcclusion()));
    public static final Block FERN = register("fern", new Plant(Properties.of().replaceable().noCollision().instabreak()), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block FIRE = register("fire", new Block(Properties.of().replaceable().noCollision().instabreak().lightLevel(state -> 15)), "replaceable", "fire");
    public static final Block FURNACE = register("furnace", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GLASS = register("glass", new HalfTransparentBlock(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * The glass pane takes the iron bars' strength 5.0 here, while the game's glass pane breaks at
     * 0.3.
     */
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block GOLD_ORE = register("gold_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_overworld");
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(1.5F, 6.0F)), "dirt", "grass_blocks");
    public static final Block GRAVEL = register("gravel", new ColoredFallingBlock(new ColorRGBA(0x807C7B), Properties.of().strength(0.6F)));
    public static final Block HEAVY_CORE = register("heavy_core", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ICE = register("ice", new HalfTransparentBlock(Properties.of().strength(0.5F)), "ice");
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_CHAIN = register("iron_chain", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_ORE = register("iron_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(BlockSetType.IRON, Properties.of().strength(5.0F).noOcclusion()));
    public static final Block KELP = register("kelp", new Plant(Properties.of().noCollision().instabreak()), "sword_efficient");
    public static final Block KELP_PLANT = register("kelp_plant", new Plant(Properties.of().noCollision().instabreak()), "sword_efficient");
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.of().strength(0.4F).noOcclusion()));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().strength(3.5F).lightLevel(state -> 15).noOcclusion()));
    public static final Block LAPIS_ORE = register("lapis_ore", new DropExperienceBlock(ConstantInt.of(0), Properties.of().strength(3.0F)));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(Properties.of().replaceable().noCollision().instabreak()), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().replaceable().noCollision().strength(100.0F)), "replaceable");
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().replaceable().noCollision().strength(-1.0F, 3600000.0F)), "replaceable");
    public static final CopperSet LIGHTNING_ROD = new CopperSet("lightning_rod", Rod::new, false);
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.3F).lightLevel(state -> 3)));
    public static final Block MELON = register("melon", new Block(Properties.of().strength(1.5F, 6.0F)), "sword_efficient");
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(1.5F, 6.0F)), "dirt");
    public static final Block MOSS_CARPET = register("moss_carpet", new Plant(Properties.of().noCollision().instabreak()), "sword_efficient");
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().strength(1.5F, 6.0F)), "dirt");
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, Properties.of().strength(3.0F).noOcclusion()), "doors");
    public static final Block OAK_LEAVES = register("oak_leaves", new Leaves(Properties.of().strength(0.2F).noOcclusion()), "leaves", "replaceable_by_trees", "sword_efficient");
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)), "logs");
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block PACKED_ICE = register("packed_ice", new HalfTransparentBlock(Properties.of().strength(0.5F)), "ice");
    public static final Block PALE_OAK_LEAVES = register("pale_oak_leaves", new Leaves(Properties.of().strength(0.2F).noOcclusion()), "leaves", "replaceable_by_trees", "sword_efficient");
    public static final Block PALE_OAK_LOG = register("pale_oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)), "logs");
    public static final Block PINK_TULIP = register("pink_tulip", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(1.5F, 6.0F)), "dirt");
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new PointedDripstoneBlock(DRIPSTONE_BLOCK.defaultBlockState(), Properties.of().strength(1.5F, 3.0F).noOcclusion()), "speleothems");
    public static final Block POLISHED_ANDESITE_STAIRS = register("polished_andesite_stairs", new StairBlock(POLISHED_ANDESITE.defaultBlockState(), Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BASALT = register("polished_basalt", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POPPY = register("poppy", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noCollision().strength(0.25F)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().strength(1.5F, 6.0F)), "sword_efficient");
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new RedStoneOreBlock(Properties.of().strength(3.0F)));
    /**
     * The torch gives light 7 in every state and has no lit property. The game's redstone torch is
     * dark while unlit.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(Properties.of().strength(0.3F).lightLevel(state -> 7).noCollision()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new SandBlock(new ColorRGBA(0xDBD3A0), Properties.of().strength(0.5F)), "sand");
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SEAGRASS = register("seagrass", new Plant(Properties.of().replaceable().noCollision().instabreak()), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().strength(0.3F).lightLevel(state -> 15)));
    public static final Block SHORT_GRASS = register("short_grass", new Plant(Properties.of().replaceable().noCollision().instabreak()), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block SHULKER_BOX = register("shulker_box", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMALL_DRIPLEAF = register("small_dripleaf", new Plant(Properties.of().noCollision().instabreak()), "sword_efficient");
    public static final Block SMOKER = register("smoker", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().replaceable().strength(0.1F)), "replaceable");
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().strength(0.3F).lightLevel(state -> 10).noOcclusion()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().replaceable().noCollision().instabreak().lightLevel(state -> 15)), "replaceable", "fire");
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(BlockSetType.SPRUCE, Properties.of().strength(3.0F).noOcclusion()), "doors");
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new Leaves(Properties.of().strength(0.2F).noOcclusion()), "leaves", "replaceable_by_trees", "sword_efficient");
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block SPRUCE_TRAPDOOR = register("spruce_trapdoor", new TrapDoorBlock(BlockSetType.SPRUCE, Properties.of().strength(3.0F).noOcclusion()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_overworld");
    public static final Block STONECUTTER = register("stonecutter", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock(Properties.of().strength(1.5F, 6.0F).forceSolidOn()), "walls");
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block STRIPPED_PALE_OAK_WOOD = register("stripped_pale_oak_wood", new RotatedPillarBlock(Properties.of().strength(2.0F)), "logs");
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().replaceable().noCollision()), "replaceable");
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Plant(Properties.of().noCollision().instabreak()), "sword_efficient");
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of().replaceable().noCollision().instabreak()), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block TARGET = register("target", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TERRACOTTA = register("terracotta", new Block(Properties.of().strength(1.5F, 6.0F)), "terracotta");
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5F, 6.0F)), "base_stone_overworld");
    public static final Block VINE = register("vine", new VineBlock(Properties.of().replaceable().noCollision().strength(0.2F)), "replaceable", "replaceable_by_trees", "sword_efficient");
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().replaceable().noCollision().strength(100.0F)), "replaceable", "replaceable_by_trees");
    public static final Block WHITE_TULIP = register("white_tulip", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final Block WITHER_ROSE = register("wither_rose", new Plant(Properties.of().noCollision().instabreak()), "flowers", "sword_efficient");
    public static final ColorSet CONCRETE = new ColorSet("concrete", Block::new);
    public static final ColorSet DYED_TERRACOTTA = new ColorSet("terracotta", Block::new);
    public static final ColorSet STAINED_GLASS = new ColorSet("stained_glass", HalfTransparentBlock::new);
    public static final ColorSet STAINED_GLASS_PANE = new ColorSet("stained_glass_pane", IronBarsBlock::new);
    public static final ColorSet WOOL = new ColorSet("wool", Block::new);


    static {
        // Blocks that 004's planners and palettes name only by id.
        for (String log : List.of("spruce_log", "stripped_acacia_log", "stripped_bamboo_block", "stripped_birch_log", "stripped_cherry_log",
                "stripped_dark_oak_log", "stripped_jungle_log", "stripped_mangrove_log", "stripped_oak_log", "stripped_pale_oak_log",
                "stripped_spruce_log")) {
            register(log, new RotatedPillarBlock(Properties.of().strength(2.0F)), log.endsWith("_log") ? new String[] {"logs"} : new String[0]);
        }
        for (String block : List.of("bamboo_planks", "dark_oak_planks", "deepslate_bricks", "mud_bricks", "packed_mud", "polished_deepslate",
                "quartz_bricks", "smooth_sandstone", "white_concrete_powder")) {
            register(block, new Block(Properties.of().strength(1.5F, 6.0F)));
        }
    }

    private Blocks() {
    }

    private static <B extends Block> B register(String name, B block, String... tags) {
        Holder.Reference<Block> holder = Registry.registerForHolder(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
        List<TagKey<Block>> keys = new ArrayList<>();
        for (String tag : tags) {
            keys.add(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(tag)));
        }
        // Tags are bound once, here, from the names listed beside each block, so a block is in
        // exactly those tags and no others. The game instead binds block tags from data pack tag
        // files when they load, so a block not listed with a tag here is outside it even where the
        // game's data includes it.
        holder.bindTags(keys);
        return block;
    }

    /** One block of a kind in each dye colour. */
    public static final class ColorSet {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        private ColorSet(String kind, Function<Properties, Block> factory) {
            for (DyeColor color : DyeColor.values()) {
                // Every block in a colour set gets hardness 1.0. The game's wool, concrete,
                // terracotta and stained glass each have their own values.
                blocks.put(color, register(color.name().toLowerCase(Locale.ROOT) + "_" + kind, factory.apply(Properties.of().strength(1.0F))));
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }

        public Block white() {
            return pick(DyeColor.WHITE);
        }
    }

    /** A copper block in its four stages of weathering, unwaxed or waxed. */
    public static final class CopperSet {
        private final List<Block> stages = new ArrayList<>();
        private final CopperSet waxed;

        private CopperSet(String kind, Function<Properties, Block> factory, boolean waxed) {
            for (String stage : List.of("", "exposed_", "weathered_", "oxidized_")) {
                stages.add(register((waxed ? "waxed_" : "") + stage + kind, factory.apply(Properties.of().strength(3.0F, 6.0F))));
            }
            this.waxed = waxed ? this : new CopperSet(kind, factory, true);
        }

        public CopperSet waxed() {
            return waxed;
        }

        public Block exposed() {
            return stages.get(1);
        }

        public Block weathered() {
            return stages.get(2);
        }

        public Block oxidized() {
            return stages.get(3);
        }
    }

    /** A rod standing out of the block it faces away from (lightning rods). */
    private static final class Rod extends Block {
        private Rod(Properties properties) {
            super(properties);
            // The rod's state has only the facing property. The game's lightning rod also carries
            // powered and waterlogged properties.
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, net.minecraft.core.Direction.UP));
        }

        @Override
        protected MapCodec<? extends Rod> codec() {
            return simpleCodec(Rod::new);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.FACING);
        }
    }

    /** Leaves of the game's trees. */
    private static final class Leaves extends LeavesBlock {
        private Leaves(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Leaves> codec() {
            return simpleCodec(Leaves::new);
        }
    }

    /** The game's small plants. */
    private static final class Plant extends VegetationBlock {
        private Plant(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Plant> codec() {
            return simpleCodec(Plant::new);
        }
    }
}
