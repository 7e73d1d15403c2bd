/*
 * Gives six custom leaf blocks fixed tint colours on the client. register attaches registerColors
 * to the given event bus. When the tint-source registration event fires, each leaf block is paired
 * with a single constant colour, so its tint does not change with where the block stands.
 */
package net.mcreator.bleachcraft.client.world;

import java.util.List;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

public final class BiomeFoliageColors {

    private BiomeFoliageColors() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(BiomeFoliageColors::registerColors);
    }

    private static void registerColors(RegisterColorHandlersEvent.BlockTintSources event) {
        // Each call registers a one-element tint list for one block. The block is looked up from
        // its registry holder when the event fires, so the blocks must already be registered by
        // then.
        event.register(List.of(BlockTintSources.constant(0xFFB84632)), new Block[]{BleachBlocks.RED_MAPLE_LEAVES.get()});
        event.register(List.of(BlockTintSources.constant(0xFF63516F)), new Block[]{BleachBlocks.DUSKY_LEAVES.get()});
        event.register(List.of(BlockTintSources.constant(0xFFC8D5D6)), new Block[]{BleachBlocks.SILVER_LEAVES.get()});
        event.register(List.of(BlockTintSources.constant(0xFFEAF1EF)), new Block[]{BleachBlocks.WHITE_BLOSSOM_LEAVES.get()});
        event.register(List.of(BlockTintSources.constant(0xFF4D6A63)), new Block[]{BleachBlocks.FIR_LEAVES.get()});
        event.register(List.of(BlockTintSources.constant(0xFF74805A)), new Block[]{BleachBlocks.PINE_NEEDLES.get()});
    }
}
