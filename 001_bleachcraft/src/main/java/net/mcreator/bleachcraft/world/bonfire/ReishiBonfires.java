/*
 * Registers the Reishi Bonfire block with the shared block register, its block entity type with a
 * register held here, and its block item with the shared item register. The static fields register
 * when the class loads, which bootstrap forces. registerItems adds the item, and register attaches
 * the local register to the mod bus and installs the rest cleanup listeners.
 */
package net.mcreator.bleachcraft.world.bonfire;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the Reishi Bonfire block, its block entity and its item.
 */
public final class ReishiBonfires {
	public static final String ID = "reishi_bonfire";

	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bleachcraft");

	/**
	 * Hardness 25 and blast resistance 1200 make it hard to break. Every state emits the same
	 * BLOCK_LIGHT, and PushReaction.BLOCK stops pistons from moving it.
	 */
	public static final DeferredBlock<ReishiBonfireBlock> BLOCK = BleachBlocks.BLOCKS.register(ID,
			() -> new ReishiBonfireBlock(BlockBehaviour.Properties.of()
						.setId(ResourceKey.create(Registries.BLOCK, id()))
						.mapColor(MapColor.COLOR_LIGHT_BLUE)
						.strength(25.0F, 1200.0F)
						.sound(SoundType.BONE_BLOCK)
						.noOcclusion()
						.pushReaction(PushReaction.BLOCK)
						.lightLevel(state -> ReishiBonfireLook.BLOCK_LIGHT)));

	/**
	 * BLOCK.get() runs inside the supplier, so the type is only built once the block exists, and
	 * it is valid only on that block.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReishiBonfireBlockEntity>> BLOCK_ENTITY =
			BLOCK_ENTITIES.register(ID, () -> new BlockEntityType<>(
					ReishiBonfireBlockEntity::new, BLOCK.get()));

	private ReishiBonfires() {}

	/** Loads this class so its static registrations run. */
	public static void bootstrap() {}

	public static void registerItems() {
		// useBlockDescriptionPrefix gives the item the block's translation key, so both show the
		// same name.
		BleachItems.ITEMS.register(ID, () -> new BlockItem(BLOCK.get(),
				new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, id()))));
	}

	public static void register(IEventBus modBus) {
		// Without this, the block registers through the shared register but the block entity type
		// never reaches the registry.
		BLOCK_ENTITIES.register(modBus);
		ReishiBonfireRests.register();
	}

	/**
	 * The block and item keys both use this, so they match the bleachcraft:reishi_bonfire name the
	 * registers use.
	 */
	static Identifier id() {
		return Identifier.fromNamespaceAndPath("bleachcraft", ID);
	}
}
