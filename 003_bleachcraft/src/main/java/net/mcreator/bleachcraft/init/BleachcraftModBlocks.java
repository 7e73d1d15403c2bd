/*
 * Declares the mod's block registry under the bleachcraft namespace and queues one entry, barrier.
 * Its BarrierBlock is built by the supplier when the registry fires, not when the class loads.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.block.BarrierBlock;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BleachcraftModBlocks {
	public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, "bleachcraft");
	public static final RegistryObject<Block> BARRIER = REGISTRY.register("barrier", () -> new BarrierBlock());
}
