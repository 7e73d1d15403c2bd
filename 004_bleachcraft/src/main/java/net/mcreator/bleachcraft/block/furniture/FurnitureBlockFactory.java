/*
 * Builds the blocks and block items for furniture and building designs in the "bleachcraft"
 * namespace, choosing each block class and its properties from the design's id and kind. create
 * makes one block per design in a fixed order: it picks a vanilla block to copy properties from,
 * then decides occlusion, then applies sound and strength overrides, then maps the kind to a block
 * class. createPart does the same for one numbered part of a multi-block assembly, where only the
 * last part gives off light. blockKey and id give the registry keys that both factory methods set
 * on their properties, and createItem wraps a finished block in its item.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class FurnitureBlockFactory {
    /**
     * Shared by id, so every block key and item key made here has this namespace.
     */
    public static final String NAMESPACE = "bleachcraft";
    /**
     * Design ids that stay occluding even when the design is not a full block; in create they only
     * affect whether noOcclusion is applied.
     */
    private static final Set<String> SOLID = Set.of(
            "las_noches_pale_stone", "las_noches_dressed_stone", "las_noches_blue_stone",
            "las_noches_charcoal_stone", "las_noches_enamel_block");
    /**
     * Design ids that get the metal sound but keep the strength copied from their source block.
     */
    private static final Set<String> METAL = Set.of(
            "seireitei_lab_bench", "seireitei_stove", "seireitei_instrument_console", "seireitei_sealed_canister", "seireitei_brazier", "seireitei_iron_grille", "seireitei_candle_stand", "seireitei_steel_floor", "seireitei_steel_floor_slab", "seireitei_steel_floor_stairs", "seireitei_steel_floor_wall");
    /**
     * Design ids that get the metal sound; for the window_pane kind, membership also stops the
     * glass sound from replacing it.
     */
    private static final Set<String> KARAKURA_METAL = Set.of(
            "karakura_sash_window", "karakura_sash_window_frosted", "karakura_sash_door",
            "karakura_entrance_door", "karakura_shop_door_aluminium", "karakura_shop_shutter",
            "karakura_roll_shutter", "karakura_window_pane_aluminium", "karakura_window_grille",
            "karakura_classroom_door", "karakura_gate", "karakura_balcony_rail",
            "karakura_canopy_aluminium", "karakura_sill", "plate_aluminium");
    /**
     * Ids of "table" or "mat" designs that become OrientedTableBlock instead of a connected table.
     */
    private static final Set<String> ORIENTED = Set.of("las_noches_v3_council_table");
    /**
     * Checked against the design kind, not the id. A kind in this set keeps occlusion on, and all
     * except "stair" can pick stone bricks as the source when the id has no "oak".
     */
    private static final Set<String> BUILDING = Set.of("stair", "block", "slab", "stairs", "wall", "plate",
            "roof_tile", "roof_peak", "asphalt", "asphalt_slab", "wall_cap");
    /**
     * Design ids that get the metal sound plus strength 2.0 with blast resistance 6.0.
     */
    private static final Set<String> KARAKURA_STREET_METAL = Set.of(
            "karakura_mesh_fence", "karakura_guard_rail", "karakura_vending_machine_red",
            "karakura_vending_machine_white", "karakura_vending_machine_blue", "karakura_ac_unit",
            "karakura_mailbox", "karakura_gas_meter", "karakura_newspaper_box",
            "karakura_curve_mirror", "karakura_road_sign", "karakura_street_light",
            "karakura_porch_light", "karakura_ceiling_light", "karakura_wire_anchor");
    /**
     * Checked against the kind in the occlusion test, so these two trim kinds stay occluding like
     * full blocks.
     */
    private static final Set<String> SHAPED = Set.of("ln_architrave", "ln_chamfer");
    /**
     * Ids that copy oak planks. They are also left out of the stone sound that other "karakura_"
     * ids receive.
     */
    private static final Set<String> WOOD = Set.of(
            "karakura_board_siding", "karakura_timber_band", "karakura_timber_frame", "karakura_flooring", "karakura_flooring_dark",
            "karakura_board_siding_slab", "karakura_board_siding_stairs", "karakura_board_siding_wall",
            "karakura_flooring_slab", "karakura_flooring_stairs", "karakura_flooring_wall", "karakura_flooring_dark_slab", "karakura_flooring_dark_stairs", "karakura_flooring_dark_wall");

    /**
     * Only static factory methods; no instances.
     */
    private FurnitureBlockFactory() {
    }

    /**
     * Builds block number part of the assembly registered under design.id(). The light lambda
     * compares part with assembly.count() - 1, so only the last part shines: with a count of 3,
     * part 2 returns design.light() and parts 0 and 1 return 0. The special classes are tested
     * before the generic decor checks, so a design listed in one of their sets never reaches
     * RackBlock or LongPropBlock.
     */
    public static Block createPart(final FurnitureDesign design, final int part, final String name) {
        FurnitureAssemblies.Assembly assembly = FurnitureAssemblies.get(design.id());
        BlockBehaviour.Properties p = BlockBehaviour.Properties.ofFullCopy(Blocks.STONE).setId(blockKey(name)).noOcclusion()
                .lightLevel(s -> part == assembly.count() - 1 ? design.light() : 0);
        // Set before any branch, so the wool sound and 0.8 strength reach whichever part class is
        // chosen below.
        if (design.id().startsWith("las_noches_v3_couch_")) {
            p.sound(SoundType.WOOL).strength(0.8F);
        }
        if (design.id().equals("silbern_rose_window_5")) {
            return new SilbernRoseWindowBlock(design, part, p);
        }
        if (ArchBarsBlock.all().contains(design.id())) {
            return new ArchBarsBlock(design, part, p);
        }
        if (TurnChairBlock.DESIGNS.contains(design.id())) {
            return new TurnChairBlock(design, part, p);
        }
        if (SpiralStairBlock.IDS.contains(design.id())) {
            return new SpiralStairBlock(design, part, p);
        }
        if (TurnPillarBlock.is(design.id())) {
            return new TurnPillarBlock(design, part, p);
        }
        // Designs with decor slots replace the last-part light rule with RackBlock::light and get
        // the wood sound with 1.5 strength.
        if (!design.decor().slots().isEmpty()) {
            p.sound(SoundType.WOOD).strength(1.5F).lightLevel(RackBlock::light);
            return RackBlock.create(design, part, p);
        }
        // Only reached when there are no slots; a decor toggle alone selects the long prop block.
        if (design.decor().toggle() != null) {
            return LongPropBlock.create(design, part, p);
        }
        return new MultiFurnitureBlock(design, part, p);
    }

    /**
     * Builds the single block for a design. Roof kinds that SilbernRoofs handles skip all of the
     * property logic here. The steps below run in order on one properties object, and each later
     * setter replaces an earlier one, so a switch case that sets sound or strength wins over the
     * prefix rules before it.
     */
    public static Block create(final FurnitureDesign design) {
        if (SilbernRoofs.KINDS.contains(design.kind())) {
            return SilbernRoofs.create(design);
        }
        // The first matching test picks the block to copy. For example, kind "tree_log" with id
        // "hueco_mundo_quartz_log" copies calcite, but kind "tree_leaves" with a quartz id copies
        // oak planks. Kind "slab" with id "foo_slab", not a full block and with no listed prefix,
        // falls through to stone bricks. Kind "stair" never gets stone bricks, so it ends on stone
        // or oak planks.
        Block source = design.kind().startsWith("tree_")
                ? ((design.id().startsWith("hueco_mundo_quartz") && !design.kind().equals("tree_leaves")) ? Blocks.CALCITE : Blocks.OAK_PLANKS)
                : WOOD.contains(design.id())
                ? Blocks.OAK_PLANKS
                : design.kind().equals("glass")
                ? Blocks.GLASS
                : design.kind().equals("sb_banner")
                ? Blocks.WOOL.white()
                : design.kind().equals("sand")
                ? Blocks.SAND
                : design.kind().equals("roof_tile") || design.kind().equals("roof_ridge") || design.kind().equals("roof_peak")
                ? Blocks.DEEPSLATE_TILES
                : design.id().startsWith("las_noches_") || design.id().startsWith("silbern_") || design.id().startsWith("karakura_") || design.fullBlock()
                ? Blocks.STONE
                : BUILDING.contains(design.kind()) && !design.kind().equals("stair") && !design.id().contains("oak")
                ? Blocks.STONE_BRICKS
                : Blocks.OAK_PLANKS;
        // Light starts as the design's fixed level; some cases below replace it with a lambda that
        // reads the state.
        BlockBehaviour.Properties p = BlockBehaviour.Properties.ofFullCopy(source).setId(blockKey(design.id())).lightLevel(state -> design.light());
        boolean grate = design.id().startsWith("las_noches_grate");
        // Grates always lose occlusion. Other designs lose it unless they are full blocks, are
        // listed in SOLID, or have a kind in BUILDING or SHAPED.
        if (grate || (!design.fullBlock() && !SOLID.contains(design.id()) && !BUILDING.contains(design.kind()) && !SHAPED.contains(design.kind()))) {
            p.noOcclusion();
        }
        if (grate) {
            p.sound(SoundType.METAL).strength(2.0F, 6.0F);
        }
        // Only the id's ending picks the material sound for stairs and railings; any other ending
        // keeps the sound of the copied block.
        if (design.kind().equals("stair") || design.kind().equals("railing")) {
            String id = design.id();
            if (id.endsWith("timber")) {
                p.sound(SoundType.WOOD).strength(2.0F, 3.0F);
            } else if (id.endsWith("steel") || id.endsWith("iron")) {
                p.sound(SoundType.METAL);
            } else if (id.endsWith("glass")) {
                p.sound(SoundType.GLASS);
            }
        }
        // Runs after the stair check, so terrazzo stairs always end with the stone sound and
        // 1.5/6.0 strength.
        if (design.id().startsWith("stair_karakura_terrazzo")) {
            p.sound(SoundType.STONE).strength(1.5F, 6.0F);
        }
        if (design.id().equals("seireitei_tatami_floor_slab")) {
            p.sound(SoundType.WOOL).strength(1.2F);
        }
        // An if/else chain in which the first match wins: "karakura_sign_banner_x" gets wool
        // before the broader "karakura_sign_" metal rule, and both come before the catch-all stone
        // rule for "karakura_" ids that are not wood. A mat ending in "_floor", or a full-block
        // mat, skips the soft wool rule and can fall through to the later tests.
        if (design.kind().equals("mat") && !design.id().endsWith("_floor") && !design.fullBlock()) {
            p.sound(SoundType.WOOL).strength(0.1F);
        } else if (design.id().startsWith("las_noches_v3_couch_")) {
            p.sound(SoundType.WOOL).strength(0.8F);
        } else if (METAL.contains(design.id()) || KARAKURA_METAL.contains(design.id())) {
            p.sound(SoundType.METAL);
        } else if (KARAKURA_STREET_METAL.contains(design.id())) {
            p.sound(SoundType.METAL).strength(2.0F, 6.0F);
        } else if (design.id().startsWith("karakura_sign_banner_")) {
            p.sound(SoundType.WOOL).strength(0.8F);
        } else if (design.id().startsWith("karakura_sign_")) {
            p.sound(SoundType.METAL).strength(1.5F, 6.0F);
        } else if (design.id().startsWith("karakura_") && !WOOD.contains(design.id())) {
            p.sound(SoundType.STONE).strength(1.5F, 6.0F);
        }
        // Maps the kind to its block class. Kinds not listed here reach default, which checks
        // three exact ids and otherwise builds a FacingFurnitureBlock.
        return switch (design.kind()) {
            // Within "table" and "mat", the ORIENTED set wins over innerCorners, which wins over
            // the frieze id; everything else becomes a connected block.
            case "table", "mat" -> ORIENTED.contains(design.id())
                    ? new OrientedTableBlock(design, p)
                    : design.innerCorners()
                    ? new ConnectedCornerFurnitureBlock(design, p)
                    : design.id().equals("silbern_slot_frieze")
                    ? new SilbernFriezeBlock(design, p)
                    : new ConnectedFurnitureBlock(design, p);
            case "window" -> new ConnectedWindowBlock(design, p);
            case "sliding_door", "sliding_window" -> SlidingDoorBlock.create(design, p);
            case "roof_tile" -> new RoofTileBlock(design, p);
            case "roof_ridge" -> new RoofRidgeBlock(design, p);
            case "roof_peak" -> new RoofPeakBlock(design, p);
            case "gutter" -> new GutterBlock(p.sound(SoundType.METAL));
            case "downpipe" -> new DownpipeBlock(p.sound(SoundType.METAL));
            case "pillow" -> new PillowBlock(design, p.sound(SoundType.WOOL).strength(0.2F));
            case "pipe" -> new IndustrialPipeBlock(p.sound(SoundType.METAL).strength(2.0F, 6.0F));
            case "sky_panel" -> new SkyPanelBlock(p);
            case "glow_wall" -> new GlowWallBlock(p);
            // Here the light comes from the state's LIGHT property, replacing the fixed design
            // light set earlier.
            case "light_well" -> new LightWellBlock(p.lightLevel(state -> state.getValue(SpecialBlock.LIGHT)).sound(SoundType.GLASS));
            case "sky_block" -> new SkyBlock(p.lightLevel(state -> state.getValue(SpecialBlock.LIGHT)));
            case "fx_night", "fx_barrier", "fx_garganta", "fx_channel", "fx_senkaimon", "fx_koi", "fx_fog" -> {
                // substring(3) drops the "fx_" prefix, so "fx_senkaimon" becomes "SENKAIMON" for
                // valueOf, which throws IllegalArgumentException if the enum has no constant of
                // that name.
                FxBlock.Fx fx = FxBlock.Fx.valueOf(design.kind().substring(3).toUpperCase(Locale.ROOT));
                BlockBehaviour.Properties q = p.lightLevel(state -> state.getValue(SpecialBlock.LIGHT));
                // Each effect gets its own collision, sound and strength on top of the
                // state-driven light. Night and channel fall to default and keep q as built.
                BlockBehaviour.Properties properties = switch (fx) {
                    case BARRIER -> q.sound(SoundType.GLASS).strength(0.6F);
                    case GARGANTA, FOG -> q.noCollision().strength(0.5F);
                    case SENKAIMON -> q.noCollision().sound(SoundType.WOOD).strength(0.5F);
                    case KOI -> q.sound(SoundType.STONE).strength(1.5F);
                    default -> q;
                };
                yield FxBlock.create(fx, properties);
            }
            case "fx_emitter" -> new FxEmitterBlock(design, p);
            case "tatami" -> new TatamiBlock(p.sound(SoundType.WOOL).strength(1.2F));
            case "tile" -> new TileBlock(design, p);
            // A stair id listed in DetailStairBlock.DESIGNS takes priority over the exact
            // "stair_floating" id; all other stairs become BleachStairBlock.
            case "stair" -> DetailStairBlock.DESIGNS.contains(design.id()) ? new DetailStairBlock(design, p)
                    : design.id().equals("stair_floating") ? new FloatingStairBlock(design, p) : new BleachStairBlock(design, p);
            case "railing" -> new RailingBlock(design, p);
            case "stone_path" -> new StonePathBlock(design, p.sound(SoundType.STONE).strength(0.8F));
            // Listed Karakura metal panes keep the metal sound set earlier; all other panes switch
            // to glass.
            case "window_pane" -> new WindowPaneBlock(design, KARAKURA_METAL.contains(design.id()) ? p : p.sound(SoundType.GLASS));
            // Doors and gates use PushReaction.DESTROY, so a piston breaks them instead of moving
            // them.
            case "hinged_door" -> new FurnitureDoorBlock(design, p.pushReaction(PushReaction.DESTROY));
            case "tall_door" -> TallDoorBlock.create(design, p.pushReaction(PushReaction.DESTROY));
            case "slit_window" -> new SlitWindowBlock(design, p);
            case "dot_slot" -> new DotSlotBlock(design, p);
            case "sliding_gate" -> new SlidingGateBlock(design, p.pushReaction(PushReaction.DESTROY));
            case "inlay_landing" -> new InlayLandingBlock(design, p);
            case "stair_parapet" -> new StairParapetBlock(design, p);
            case "silbern_lancet" -> SilbernLancetBlock.create(design, p);
            case "twin" -> new TwinFurnitureBlock(design, p);
            case "weapon" -> new SheathedWeaponBlock(design, p.sound(SoundType.CHAIN).strength(0.6F).pushReaction(PushReaction.DESTROY));
            case "weapon_blade" -> new WeaponBlock(design, p.sound(SoundType.METAL).strength(0.6F).pushReaction(PushReaction.DESTROY));
            case "weapon_rack" -> new WeaponRackBlock(design, p.strength(1.5F));
            // The decor's drawable flag picks the blade block over the plain surface block.
            case "surface" -> design.decor().drawable() ? new BladeBlock(design, p) : new SurfaceFurnitureBlock(design, p);
            case "glass" -> new FurnitureGlassBlock(p);
            case "block", "sand" -> new Block(p);
            case "antenna_mast" -> new AntennaMastBlock(design, p.sound(SoundType.METAL));
            case "slab" -> new SlabBlock(p);
            // The vanilla stair is built on the stone bricks default state, whatever block the
            // properties were copied from.
            case "stairs" -> new StairBlock(Blocks.STONE_BRICKS.defaultBlockState(), p);
            // forceSolidOn makes walls, fences and the paired gate count as solid even though
            // their shape is not a full cube.
            case "wall" -> new WallBlock(p.forceSolidOn());
            case "panel_wall" -> new PanelWallBlock(design, p);
            case "light_line" -> new LightLineBlock(design, p.sound(SoundType.GLASS));
            case "ln_trim" -> new TrimBlock(design, p);
            case "ln_band" -> new TrimBlock.Band(design, p);
            case "ln_cap" -> new ParapetCapBlock(design, p);
            case "ln_pilaster" -> new BladePilasterBlock(design, p);
            case "ln_architrave" -> new ArchitraveBlock(design, p);
            case "ln_chamfer" -> new WallChamferBlock(design, p);
            // Leaves also override the copied map color, and they never suffocate, block vision,
            // conduct redstone or allow mob spawns.
            case "leaves" -> new Block(p.mapColor(MapColor.COLOR_ORANGE).strength(0.2F).sound(SoundType.CHERRY_LEAVES)
                    .isSuffocating((s, l, q) -> false).isViewBlocking((s, l, q) -> false)
                    .isRedstoneConductor((s, l, q) -> false).isValidSpawn((state, level, pos, entityType) -> false)
                    .ignitedByLava().pushReaction(PushReaction.DESTROY));
            case "wall_cap" -> new WallCapBlock(p);
            case "timber_band" -> new TimberBandBlock(p);
            case "axis_floor" -> new HorizontalAxisBlock(false, p);
            case "cladding" -> new HorizontalAxisBlock(true, p);
            case "pillar" -> new RotatedPillarBlock(p);
            // treeWood gives logs and branches their sound and strength; branches also drop
            // occlusion because of their thin shape.
            case "tree_log" -> new TreeBlocks.Log(treeWood(design, p));
            case "tree_branch" -> new TreeBlocks.Branch(treeWood(design, p).noOcclusion());
            // Crowns sound like amethyst clusters for any "hueco_mundo_" id, not only the quartz
            // ones, and like cherry leaves otherwise.
            case "tree_leaves" -> new TreeBlocks.Crown(p.strength(0.2F)
                    .sound(design.id().startsWith("hueco_mundo_") ? SoundType.AMETHYST_CLUSTER : SoundType.CHERRY_LEAVES)
                    .noOcclusion().isSuffocating((s, l, q) -> false).isViewBlocking((s, l, q) -> false)
                    .isRedstoneConductor((s, l, q) -> false).isValidSpawn((state, level, pos, entityType) -> false)
                    .pushReaction(PushReaction.DESTROY));
            case "sb_trim" -> new SilbernTrimBlock(design, p);
            case "sb_band" -> new SilbernTrimBlock.Band(design, p);
            case "sb_merlon" -> new SilbernTrimBlock.Seated(design, p);
            case "sb_stack" -> new SilbernStackBlock(design, p);
            case "sb_rib" -> new SilbernStackBlock.Faced(design, p);
            case "sb_buttress" -> new SilbernButtressBlock(design, p);
            case "sb_coping" -> new SilbernCopingBlock(design, p);
            case "sb_motif" -> new SilbernMotifBlock(design, design.light() > 0 ? p.sound(SoundType.GLASS) : p);
            case "sb_banner" -> new SilbernBannerBlock(design, p);
            // The lamp post's light is computed by SilbernLampPostBlock.light from the state and
            // the design's base light.
            case "sb_lamp_post" -> new SilbernLampPostBlock(design,
                    p.sound(SoundType.METAL).lightLevel(s -> SilbernLampPostBlock.light(s, design.light())));
            // Plates whose id contains "oak" switch to the wood sound and 2.0/3.0 strength; other
            // plates keep the stone brick properties chosen above.
            case "plate" -> new PlateBlock(design.id().contains("oak") ? p.sound(SoundType.WOOD).strength(2.0F, 3.0F) : p);
            case "asphalt" -> new AsphaltBlock(p);
            case "asphalt_slab" -> new AsphaltSlabBlock(p);
            case "side_drain" -> new SideDrainBlock(design, p);
            case "axis" -> new AxisFurnitureBlock(design, p);
            case "ac_unit" -> new AcUnitBlock(design, p);
            case "road_sign" -> new RoadSignBlock(design, p);
            case "utility_pole" -> new UtilityPoleBlock(design, p);
            case "wire_anchor" -> new WireAnchorBlock(design, p);
            case "bars" -> new IronBarsBlock(p);
            case "fence" -> new FenceBlock(p.forceSolidOn());
            case "run_trim" -> new RunTrimBlock(design, p);
            case "roll_shutter" -> new RollShutterBlock(design, p);
            case "balcony_rail" -> new BalconyRailBlock(design, p);
            case "gate" -> new PairedGateBlock(design, p.forceSolidOn());
            case "sign_board" -> new SignBoardBlock(design, p);
            case "sign_column" -> new SignColumnBlock(design, p);
            case "sign_word" -> SignWordBlock.create(design, p);
            default -> design.id().equals("las_noches_v3_council_cup") ? new CupBlock(design, p)
                    : design.id().equals("seireitei_map_table") ? new MapTableBlock(design, p)
                    : design.id().equals("stair_grand_landing") ? new LandingBlock(design, p) : new FacingFurnitureBlock(design, p);
        };
    }

    /**
     * The item is registered under the same path as its block, so the block and item ids match.
     * useBlockDescriptionPrefix makes the item use the block's translation key. Railings get a
     * special item class; every other block gets FurnitureBlockItem.
     */
    public static Item createItem(final Block block, final String name) {
        Item.Properties properties = new Item.Properties().useBlockDescriptionPrefix()
                .setId(ResourceKey.create(Registries.ITEM, id(name)));
        return block instanceof RailingBlock ? new RailingItem(block, properties) : new FurnitureBlockItem(block, properties);
    }

    /**
     * The block's registry key. create and createPart set it on the properties before any block is
     * built from them.
     */
    public static ResourceKey<Block> blockKey(final String name) {
        return ResourceKey.create(Registries.BLOCK, id(name));
    }

    /**
     * Quartz designs get the calcite sound and all others the wood sound; both use strength 2.0
     * with blast resistance 3.0, matching the source block chosen in create.
     */
    private static BlockBehaviour.Properties treeWood(final FurnitureDesign design, final BlockBehaviour.Properties p) {
        return design.id().startsWith("hueco_mundo_quartz")
                ? p.sound(SoundType.CALCITE).strength(2.0F, 3.0F)
                : p.sound(SoundType.WOOD).strength(2.0F, 3.0F);
    }

    /**
     * Puts the path under the mod namespace; for example, "karakura_gate" becomes
     * bleachcraft:karakura_gate.
     */
    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
