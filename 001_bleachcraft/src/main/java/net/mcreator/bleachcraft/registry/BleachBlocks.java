/*
 * Declares the mod's block register and its entries: each field hands BLOCKS a supplier that
 * builds the block only when registration runs, with properties copied in full from a vanilla
 * block and stamped with the matching bleachcraft key. Small helpers group blocks by the vanilla
 * block they copy, and the leaf helpers also attach a coloured falling-leaf particle. The static
 * initializer runs after every field above and then calls bootstrap on five other classes.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.block.AirWalkPlatformBlock;
import net.mcreator.bleachcraft.block.HydrothermalVentBlock;
import net.mcreator.bleachcraft.block.InnerWorldWaterBlock;
import net.mcreator.bleachcraft.block.UraharaShopSignBlock;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.mcreator.bleachcraft.spiritore.SpiritOre;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.DryVegetationBlock;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.UntintedParticleLeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BleachBlocks {
    /**
     * Every block in this class goes into this one register under the bleachcraft namespace; the
     * suppliers passed to it are not run here, so the blocks behind these fields only exist once
     * the register's registration has run.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bleachcraft");

    public static final DeferredBlock<Block> GIFT_BEREICH_FLOOR = registerStone("gift_bereich_floor");

    /**
     * Copies stone's properties, then turns off occlusion so neighbouring faces still render
     * behind it and drops the loot table so breaking it yields nothing.
     */
    public static final DeferredBlock<Block> AIR_WALK_PLATFORM = BLOCKS.register("air_walk_platform",
            () -> new AirWalkPlatformBlock(properties("air_walk_platform", Blocks.STONE).noOcclusion().noLootTable()));

    public static final DeferredBlock<Block> DANGAI_WALL = registerStone("dangai_wall");

    public static final DeferredBlock<Block> DANGAI_FLOOR = registerStone("dangai_floor");

    public static final DeferredBlock<Block> DANGAI_CEILING = registerStone("dangai_ceiling");

    public static final DeferredBlock<Block> ZANGETSU_SKYSCRAPER_PANEL = registerMetal("zangetsu_skyscraper_panel");

    public static final DeferredBlock<Block> ZANGETSU_SKYSCRAPER_WINDOW = registerGlass("zangetsu_skyscraper_window");

    public static final DeferredBlock<Block> ZANGETSU_SKYSCRAPER_TRIM = registerMetal("zangetsu_skyscraper_trim");

    /**
     * The lambda ignores the state, so every state of this block gives light level 6 on the 0 to
     * 15 scale.
     */
    public static final DeferredBlock<Block> ZANGETSU_SKYSCRAPER_LIT_WINDOW = BLOCKS.register("zangetsu_skyscraper_lit_window",
            () -> new Block(properties("zangetsu_skyscraper_lit_window", Blocks.IRON_BLOCK).lightLevel(state -> 6)));

    /**
     * Destroy time -1 makes it unbreakable by mining and the very high blast resistance stops
     * explosions from clearing it; no mob may spawn on it, pistons cannot move it, and it has no
     * loot table.
     */
    public static final DeferredBlock<Block> INNER_WORLD_WATER = BLOCKS.register("inner_world_water",
            () -> new InnerWorldWaterBlock(properties("inner_world_water", Blocks.GLASS)
                    .mapColor(MapColor.WATER)
                    .sound(InnerWorldWaterBlock.SOUND)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .isValidSpawn((state, level, pos, type) -> false)
                    .pushReaction(PushReaction.BLOCK)));

    public static final DeferredBlock<Block> URAHARA_SHOP_SIGN = BLOCKS.register("urahara_shop_sign",
            () -> new UraharaShopSignBlock(properties("urahara_shop_sign", Blocks.OAK_PLANKS).noOcclusion().noLootTable()));

    /**
     * Leaves from registerLeaves are plain Blocks, so they take oak leaves' sound, strength and
     * other properties but none of the leaf block's own behaviour.
     */
    public static final DeferredBlock<Block> SILBERN_SAKURA_LEAVES = registerLeaves("silbern_sakura_leaves");

    public static final DeferredBlock<Block> SILBERN_FROST_LEAVES = registerLeaves("silbern_frost_leaves");

    public static final DeferredBlock<Block> SCHATTEN_SAKURA_LEAVES = registerLeaves("schatten_sakura_leaves");

    public static final DeferredBlock<Block> SCHATTEN_SNOW = BLOCKS.register("schatten_snow",
            () -> new SnowLayerBlock(properties("schatten_snow", Blocks.SNOW)));

    public static final DeferredBlock<Block> SCHATTEN_ICE = BLOCKS.register("schatten_ice",
            () -> new Block(properties("schatten_ice", Blocks.PACKED_ICE)));

    /**
     * SandBlock's first argument is the colour of the dust particles it drops while falling;
     * everything else is copied from vanilla sand.
     */
    public static final DeferredBlock<Block> WHITE_SAND = BLOCKS.register("white_sand",
            () -> new SandBlock(new ColorRGBA(14802900), properties("white_sand", Blocks.SAND)));

    public static final DeferredBlock<Block> WHITE_CACTUS = BLOCKS.register("white_cactus",
            () -> new CactusBlock(properties("white_cactus", Blocks.CACTUS)));

    public static final DeferredBlock<Block> WHITE_DEAD_BUSH = BLOCKS.register("white_dead_bush",
            () -> new DryVegetationBlock(properties("white_dead_bush", Blocks.DEAD_BUSH)));

    public static final DeferredBlock<Block> SOULLANDS_DEAD_BUSH = BLOCKS.register("soullands_dead_bush",
            () -> new Block(properties("soullands_dead_bush", Blocks.DEAD_BUSH)));

    public static final DeferredBlock<Block> WHITE_SANDSTONE = BLOCKS.register("white_sandstone",
            () -> new Block(properties("white_sandstone", Blocks.SANDSTONE)));

    public static final DeferredBlock<Block> SALT_CRUST = BLOCKS.register("salt_crust",
            () -> new Block(properties("salt_crust", Blocks.SANDSTONE).strength(0.6F)));

    public static final DeferredBlock<Block> WEATHERED_QUARTZ = BLOCKS.register("weathered_quartz",
            () -> new Block(properties("weathered_quartz", Blocks.CALCITE)));

    public static final DeferredBlock<Block> DEAD_SHRUB_LEAVES = registerLeaves("dead_shrub_leaves");

    public static final DeferredBlock<Block> GOLDEN_REISHI_TURF = BLOCKS.register("golden_reishi_turf",
            () -> new Block(properties("golden_reishi_turf", Blocks.GRASS_BLOCK)));

    /**
     * Typed as the subclass so callers reach HydrothermalVentBlock members without a cast; every
     * state gives light level 10.
     */
    public static final DeferredBlock<HydrothermalVentBlock> ERUPTING_HYDROTHERMAL_VENT = BLOCKS.register("erupting_hydrothermal_vent",
            () -> new HydrothermalVentBlock(properties("erupting_hydrothermal_vent", Blocks.BASALT).lightLevel(state -> 10)));

    public static final DeferredBlock<Block> GOLDEN_REISHI_LOAM = BLOCKS.register("golden_reishi_loam",
            () -> new Block(properties("golden_reishi_loam", Blocks.DIRT)));

    public static final DeferredBlock<Block> PALE_REISHI_STONE = registerStone("pale_reishi_stone");

    public static final DeferredBlock<Block> WEATHERED_PALE_REISHI_STONE = registerStone("weathered_pale_reishi_stone");

    public static final DeferredBlock<Block> GOLDEN_REISHI_LEAVES = registerReishiLeaves("golden_reishi_leaves", -2574520);

    public static final DeferredBlock<Block> JACARANDA_SPIRIT_LEAVES = registerReishiLeaves("jacaranda_spirit_leaves", -5407539);

    public static final DeferredBlock<Block> AUTUMN_REISHI_LEAVES = registerReishiLeaves("autumn_reishi_leaves", -2852040);

    /**
     * Colour ints handed to the leaf particle options below, kept as public named constants rather
     * than literals.
     */
    public static final int RED_MAPLE_COLOR = -4700622;
    public static final int DUSKY_COLOR = -10268305;
    public static final DeferredBlock<Block> RED_MAPLE_LEAVES = registerReishiLeaves("red_maple_leaves",
            RED_MAPLE_COLOR);
    public static final DeferredBlock<Block> DUSKY_LEAVES = registerReishiLeaves("dusky_leaves",
            DUSKY_COLOR);

    public static final int SILVER_COLOR = -3615274;
    public static final int WHITE_BLOSSOM_COLOR = -1379857;
    public static final DeferredBlock<Block> SILVER_LEAVES = registerReishiLeaves("silver_leaves",
            SILVER_COLOR);
    public static final DeferredBlock<Block> WHITE_BLOSSOM_LEAVES = registerReishiLeaves("white_blossom_leaves",
            WHITE_BLOSSOM_COLOR);

    public static final int FIR_COLOR = -11703709;
    public static final int PINE_COLOR = -9142182;
    public static final DeferredBlock<Block> FIR_LEAVES = registerNeedles("fir_leaves",
            FIR_COLOR);
    public static final DeferredBlock<Block> PINE_NEEDLES = registerNeedles("pine_needles",
            PINE_COLOR);

    static {
        // Runs once, when this class is first initialized and only after every field initializer
        // above, so BLOCKS and all block fields are already set when these bootstraps run; moved
        // above the fields, they would run while BLOCKS is still null.
        HuecoGeologyBlocks.bootstrap();
        BleachFlora.bootstrap();
        ReishiBonfires.bootstrap();
        SilbernPaletteBlocks.bootstrap();
        SpiritOre.bootstrap();
    }

    /**
     * No instances; the class only holds static registrations.
     */
    private BleachBlocks() {
    }

    /**
     * Needles copy spruce leaves and pass 0 as the leaf-particle chance, so no falling-leaf
     * particles appear, though the tinted particle option is still built from color.
     */
    private static DeferredBlock<Block> registerNeedles(String id, int color) {
        return BLOCKS.register(id, () -> new UntintedParticleLeavesBlock(0.0F,
                ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, color),
                properties(id, Blocks.SPRUCE_LEAVES)));
    }

    /**
     * Same as registerNeedles but copying oak leaves with a leaf-particle chance of 0.018, about
     * 1.8 percent per roll, each particle tinted with color.
     */
    private static DeferredBlock<Block> registerReishiLeaves(String id, int color) {
        return BLOCKS.register(id, () -> new UntintedParticleLeavesBlock(0.018F,
                ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, color),
                properties(id, Blocks.OAK_LEAVES)));
    }

    /**
     * The three one-argument helpers below this one differ only in which vanilla block they copy
     * and all build a plain Block.
     */
    private static DeferredBlock<Block> registerStone(String id) {
        return BLOCKS.register(id, () -> new Block(properties(id, Blocks.STONE)));
    }

    private static DeferredBlock<Block> registerMetal(String id) {
        return BLOCKS.register(id, () -> new Block(properties(id, Blocks.IRON_BLOCK)));
    }

    private static DeferredBlock<Block> registerGlass(String id) {
        return BLOCKS.register(id, () -> new Block(properties(id, Blocks.GLASS)));
    }

    private static DeferredBlock<Block> registerLeaves(String id) {
        return BLOCKS.register(id, () -> new Block(properties(id, Blocks.OAK_LEAVES)));
    }

    /**
     * ofFullCopy takes every property of source, such as strength, sound and map colour, and setId
     * stamps the key built from id; callers pass the same id they register under so key and name
     * agree, e.g. "salt_crust" in both register and properties.
     */
    private static BlockBehaviour.Properties properties(String id, Block source) {
        return BlockBehaviour.Properties.ofFullCopy(source).setId(blockKey(id));
    }

    /**
     * Builds the key bleachcraft:<id> in the block registry, e.g. bleachcraft:white_sand.
     */
    private static ResourceKey<Block> blockKey(String id) {
        return ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("bleachcraft", id));
    }
}
