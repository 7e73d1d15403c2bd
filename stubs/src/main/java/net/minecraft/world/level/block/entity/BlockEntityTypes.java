// Stand-in for the host (net.minecraft.world.level.block.entity): the members the mods call; not the real library.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's block entity types that the mods name (their block entities are plain: the stand-in's storage blocks hold no inventory). */
public final class BlockEntityTypes {
    public static final BlockEntityType<?> CHEST = register("chest", Blocks.CHEST);
    /**
     * Only CHEST lists a valid block here. Every other type gets an empty set, whereas the game's
     * types name their own blocks, such as the barrel block for BARREL.
     */
    public static final BlockEntityType<?> TRAPPED_CHEST = register("trapped_chest");
    public static final BlockEntityType<?> BARREL = register("barrel");
    public static final BlockEntityType<?> SHULKER_BOX = register("shulker_box");
    public static final BlockEntityType<?> FURNACE = register("furnace");
    public static final BlockEntityType<?> BLAST_FURNACE = register("blast_furnace");
    public static final BlockEntityType<?> SMOKER = register("smoker");
    public static final BlockEntityType<?> HOPPER = register("hopper");
    public static final BlockEntityType<?> DISPENSER = register("dispenser");
    public static final BlockEntityType<?> DROPPER = register("dropper");

    private BlockEntityTypes() {
    }

    private static BlockEntityType<?> register(String name, Block... blocks) {
        BlockEntityType<?>[] type = new BlockEntityType<?>[1];
        type[0] = new BlockEntityType<BlockEntity>((pos, state) -> new BlockEntity(type[0], pos, state) {
        }, blocks);
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name), type[0]);
    }
}
