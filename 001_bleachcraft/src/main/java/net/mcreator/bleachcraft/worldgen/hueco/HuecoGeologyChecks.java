/*
 * Runs a self-test in a live server level. Each registered white geology block is compared with
 * the vanilla block whose id is its own path minus the "white_" prefix. Beyond those per-block
 * rows, it checks block classes, the vein mapping and a placed pointed-dripstone fixture. inspect
 * builds an insertion-ordered report holding per-block rows, a list of failure labels and an
 * overall passed flag. pointedFixture temporarily rewrites five blocks above and below the shared
 * probe position and restores them before returning.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.DirectionalPlaceContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SpeleothemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Holder for static checks only; the private constructor keeps it from being instantiated.
 */
public final class HuecoGeologyChecks {
    private HuecoGeologyChecks() {
    }

    /**
     * Report keys come out in insertion order: materials, native_block_behaviors,
     * vein_result_mapping, pointed_dripstone, failures, passed. The last one is true only when no
     * check added a failure label.
     */
    public static Map<String, Object> inspect(ServerLevel level) {
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        ArrayList<String> failures = new ArrayList<>();
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        // Single probe position for destroy speed, drops and XP. It is also the fixture base, so
        // blocks at y 201 to 205 are touched.
        BlockPos position = new BlockPos(0, 202, 0);
        ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
        ItemStack silk = pick.copy();
        silk.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
        ItemStack fortune = pick.copy();
        fortune.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE), 3);

        for (DeferredBlock<Block> entry : HuecoGeologyBlocks.entries()) {
            String id = entry.getId().getPath();
            Block block = entry.get();
            BlockState state = block.defaultBlockState();
            // Strips the first six characters and looks the rest up in the vanilla namespace, e.g.
            // "white_copper_ore" becomes "copper_ore".
            Block original = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id.substring("white_".length())));
            ItemStack item = new ItemStack(block);
            // A missing translation renders as the raw key, so the hover name differing from the
            // description id means a translation exists.
            boolean description = item.getItem().getDescriptionId().equals("block.bleachcraft." + id)
                    && !item.getHoverName().getString().equals(item.getItem().getDescriptionId());
            // Exact float equality; any difference in hardness fails the row.
            boolean hardness = state.getDestroySpeed(level, position) == original.defaultBlockState().getDestroySpeed(level, position);
            boolean tools = true;
            // The correct-tool answer must agree with the vanilla block for every listed tool,
            // including a non-pickaxe.
            for (Item tool : java.util.List.of(Items.WOODEN_PICKAXE, Items.STONE_PICKAXE, Items.IRON_PICKAXE, Items.DIAMOND_PICKAXE, Items.WOODEN_SHOVEL)) {
                ItemStack stack = new ItemStack(tool);
                tools &= stack.isCorrectToolForDrops(state) == stack.isCorrectToolForDrops(original.defaultBlockState());
            }
            // Drops are computed with no entity and no block entity. The silk result must be
            // exactly one stack, of count one, of the block's own item.
            List<ItemStack> silkDrops = Block.getDrops(state, level, position, null, null, silk);
            boolean silkSelf = silkDrops.size() == 1 && silkDrops.getFirst().is(block.asItem()) && silkDrops.getFirst().getCount() == 1;
            // Exact runtime class equality, so a subclass of the vanilla class fails here.
            boolean classMatches = block.getClass() == original.getClass();
            boolean rowPassed = description && hardness && tools && silkSelf && classMatches;

            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("id", entry.getId().toString());
            row.put("name", item.getHoverName().getString());
            row.put("description_id", item.getItem().getDescriptionId());
            row.put("native_class", classMatches);
            row.put("native_hardness", hardness);
            row.put("native_tool_tiers", tools);
            row.put("silk_touch_self", silkSelf);
            if (id.endsWith("_ore")) {
                // The expected drop item is whatever the vanilla ore yields to an unenchanted
                // pick. That ore must drop something, since getFirst throws on an empty list.
                List<ItemStack> nativeDrops = Block.getDrops(original.defaultBlockState(), level, position, null, null, pick);
                Item expectedItem = nativeDrops.getFirst().getItem();
                boolean mineral = true;
                int plainMax = 0;
                int fortuneMax = 0;
                // Start values lie outside any expected range, so the first sample replaces both
                // bounds.
                int xpMinimum = 100;
                int xpMaximum = -1;
                // Drops and XP are random, so 128 samples are taken and only their extremes are
                // compared. For diamond, the observed minimum and maximum must be exactly 3 and 7.
                for (int sample = 0; sample < 128; sample++) {
                    List<ItemStack> plainDrops = Block.getDrops(state, level, position, null, null, pick);
                    List<ItemStack> fortuneDrops = Block.getDrops(state, level, position, null, null, fortune);
                    mineral &= plainDrops.size() == 1 && plainDrops.getFirst().is(expectedItem)
                            && fortuneDrops.size() == 1 && fortuneDrops.getFirst().is(expectedItem);
                    plainMax = Math.max(plainMax, plainDrops.getFirst().getCount());
                    fortuneMax = Math.max(fortuneMax, fortuneDrops.getFirst().getCount());
                    int xp = block.getExpDrop(state, level, position, null, null, pick);
                    xpMinimum = Math.min(xpMinimum, xp);
                    xpMaximum = Math.max(xpMaximum, xp);
                }
                // The first matching substring wins; ids matching none of them, such as iron or
                // copper, expect exactly zero XP. For example, "white_deepslate_lapis_ore" yields
                // {2, 5}.
                int[] xpBounds = id.contains("coal") ? new int[] {0, 2}
                        : id.contains("lapis") ? new int[] {2, 5}
                        : id.contains("redstone") ? new int[] {1, 5}
                        : id.contains("diamond") || id.contains("emerald") ? new int[] {3, 7}
                        : new int[] {0, 0};
                boolean xp = xpMinimum == xpBounds[0] && xpMaximum == xpBounds[1];
                row.put("mineral_drops", mineral);
                row.put("plain_max", plainMax);
                row.put("fortune_iii_max", fortuneMax);
                row.put("xp_min", xpMinimum);
                row.put("xp_max", xpMaximum);
                // Fortune III must have produced at least one stack larger than every plain stack
                // seen.
                rowPassed &= mineral && fortuneMax > plainMax && xp;
            }
            row.put("passed", rowPassed);
            if (!rowPassed) {
                failures.add(id + " material/loot contract");
            }
            rows.add(row);
        }
        report.put("materials", rows);

        // Unlike the per-row class check, instanceof also accepts subclasses here.
        boolean nativeClasses = HuecoGeologyBlocks.WHITE_GRAVEL.get() instanceof ColoredFallingBlock
                && HuecoGeologyBlocks.WHITE_DEEPSLATE.get() instanceof RotatedPillarBlock
                && HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get() instanceof PointedDripstoneBlock
                && HuecoGeologyBlocks.WHITE_REDSTONE_ORE.get() instanceof RedStoneOreBlock;
        // Null must map to null, and raw ore blocks and air must come back as the identical state
        // instance (reference comparison). Vanilla ores and stones must map to their white
        // counterparts.
        boolean mapper = HuecoGeologyBlocks.mapNativeVein(null) == null
                && HuecoGeologyBlocks.mapNativeVein(Blocks.RAW_COPPER_BLOCK.defaultBlockState()) == Blocks.RAW_COPPER_BLOCK.defaultBlockState()
                && HuecoGeologyBlocks.mapNativeVein(Blocks.RAW_IRON_BLOCK.defaultBlockState()) == Blocks.RAW_IRON_BLOCK.defaultBlockState()
                && HuecoGeologyBlocks.mapNativeVein(Blocks.AIR.defaultBlockState()) == Blocks.AIR.defaultBlockState()
                && HuecoGeologyBlocks.mapNativeVein(Blocks.COPPER_ORE.defaultBlockState()).is(HuecoGeologyBlocks.WHITE_COPPER_ORE.get())
                && HuecoGeologyBlocks.mapNativeVein(Blocks.DEEPSLATE_IRON_ORE.defaultBlockState()).is(HuecoGeologyBlocks.WHITE_DEEPSLATE_IRON_ORE.get())
                && HuecoGeologyBlocks.mapNativeVein(Blocks.GRANITE.defaultBlockState()).is(HuecoGeologyBlocks.WHITE_GRANITE.get())
                && HuecoGeologyBlocks.mapNativeVein(Blocks.TUFF.defaultBlockState()).is(HuecoGeologyBlocks.WHITE_TUFF.get());
        report.put("native_block_behaviors", nativeClasses);
        report.put("vein_result_mapping", mapper);
        if (!nativeClasses || !mapper) {
            failures.add("Native behavior/vein material mapping");
        }

        Map<String, Object> pointed = pointedFixture(level, position);
        report.put("pointed_dripstone", pointed);
        // A missing or non-boolean passed entry counts as a failure.
        if (!Boolean.TRUE.equals(pointed.get("passed"))) {
            failures.add("Pointed dripstone fixture");
        }
        report.put("failures", failures);
        report.put("passed", failures.isEmpty());
        return report;
    }

    /**
     * Builds a column: dripstone substrate at base-1, an upward tip at base, a downward tip at
     * base+1 and a substrate ceiling at base+2. It then checks support, tip merging, waterlogging,
     * loss of support and falling.
     */
    private static Map<String, Object> pointedFixture(ServerLevel level, BlockPos base) {
        // Loads the chunk so the reads and writes below hit a loaded chunk.
        level.getChunk(base);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        for (int y = -1; y <= 3; y++) {
            saved.put(base.above(y), level.getBlockState(base.above(y)));
        }
        // Snapshots existing falling entities in a box reaching three blocks beyond the base
        // block. Only entities spawned by this fixture are then counted and later discarded.
        java.util.List<FallingBlockEntity> before = level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(base).inflate(3.0));
        try {
            // Flag 2 sends the change to clients without neighbour updates, so clearing the column
            // does not disturb adjacent blocks.
            saved.keySet().forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2));
            BlockState substrate = HuecoGeologyBlocks.WHITE_DRIPSTONE_BLOCK.get().defaultBlockState();
            BlockState up = HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get().defaultBlockState()
                    .setValue(SpeleothemBlock.TIP_DIRECTION, Direction.UP)
                    .setValue(SpeleothemBlock.THICKNESS, SpeleothemThickness.TIP);
            BlockState down = up.setValue(SpeleothemBlock.TIP_DIRECTION, Direction.DOWN);
            level.setBlock(base.below(), substrate, 2);
            level.setBlock(base.above(2), substrate, 2);
            level.setBlock(base, up, 2);
            // The upward tip rests on the floor substrate; the downward tip, tested at base+1,
            // hangs from the ceiling at base+2.
            boolean support = up.canSurvive(level, base) && down.canSurvive(level, base.above());
            // Place as if looking upward, so the new tip hangs down onto the upward tip
            DirectionalPlaceContext context = new DirectionalPlaceContext(level, base.above(), Direction.UP,
                    new ItemStack(HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get()), Direction.DOWN) {
                @Override
                public Direction getNearestLookingVerticalDirection() {
                    return Direction.UP;
                }
            };
            // Placement may return null; then nothing is placed and the merge check fails.
            BlockState mergedDown = HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get().getStateForPlacement(context);
            if (mergedDown != null) {
                level.setBlock(base.above(), mergedDown, 2);
            }
            // Recomputes the upward tip's shape against the block now above it. The result is only
            // inspected, never written to the level.
            BlockState mergedUp = up.updateShape(level, level, base, Direction.UP, base.above(), level.getBlockState(base.above()), level.getRandom());
            boolean merged = mergedDown != null
                    && mergedUp.getValue(SpeleothemBlock.THICKNESS) == SpeleothemThickness.TIP_MERGE
                    && mergedDown.getValue(SpeleothemBlock.THICKNESS) == SpeleothemThickness.TIP_MERGE;
            // Checks only the fluid reported by a waterlogged state; nothing is placed.
            boolean waterlogging = up.setValue(SpeleothemBlock.WATERLOGGED, true).getFluidState().is(Fluids.WATER);
            // Removing the ceiling takes away the downward tip's support for the next two checks.
            level.setBlock(base.above(2), Blocks.AIR.defaultBlockState(), 2);
            boolean unsupported = !down.canSurvive(level, base.above());
            // Ticks the unsupported downward tip directly, expecting it to spawn a falling entity
            // that carries white pointed dripstone.
            down.tick(level, base.above(), level.getRandom());
            List<FallingBlockEntity> falling = level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(base).inflate(3.0));
            boolean fell = falling.stream().anyMatch(fallingEntity -> !before.contains(fallingEntity)
                    && fallingEntity.getBlockState().is(HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get()));

            result.put("supported_both_directions", support);
            result.put("opposed_tips_merge", merged);
            result.put("player_water_waterlogging", waterlogging);
            result.put("unsupported_rejected", unsupported);
            result.put("native_falling_entity", fell);
            result.put("speleothem_tag", up.is(BlockTags.SPELEOTHEMS));
            result.put("passed", support && merged && waterlogging && unsupported && fell && up.is(BlockTags.SPELEOTHEMS));
        } finally {
            // Runs even when a check throws. It discards falling entities the fixture created,
            // then writes back the saved states from base-1 up to base+3.
            for (FallingBlockEntity entity : level.getEntitiesOfClass(FallingBlockEntity.class, new AABB(base).inflate(3.0))) {
                if (!before.contains(entity)) {
                    entity.discard();
                }
            }
            saved.forEach((pos, state) -> level.setBlock(pos, state, 2));
        }
        return result;
    }
}
