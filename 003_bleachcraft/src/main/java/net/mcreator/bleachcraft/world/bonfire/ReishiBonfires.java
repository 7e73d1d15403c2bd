/*
 * Registers the Reishi Bonfire block, its block entity type and two items that place that block: a
 * plain block item and the Soul Campfire. Setup has an order: calling bootstrap loads the class,
 * which runs the static block and block entity registrations. registerItems queues both items on
 * the shared item register and is the only place CAMPFIRE_ITEM is set. register attaches the block
 * entity register to the mod bus, sets up rests, and adds the network listener on the mod bus and
 * the server, login, logout and dimension-change listeners on the game bus.
 */
package net.mcreator.bleachcraft.world.bonfire;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration root for the Reishi Bonfire: its block, block entity and items, including the
 * Soul Campfire item.
 */
public final class ReishiBonfires {

    /**
     * Used as the registry path for the block, the block entity type and the plain block item;
     * id() turns it into the full identifier.
     */
    public static final String ID = "reishi_bonfire";

    /**
     * Block entity types get their own register in the bleachcraft namespace, and it is only
     * attached to the mod bus in register(modBus).
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bleachcraft");

    /**
     * Light-blue, hard and blast-resistant bonfire block with bone sounds, no occlusion, light
     * level 11, and which pistons cannot push.
     */
    public static final DeferredBlock<ReishiBonfireBlock> BLOCK = BleachBlocks.BLOCKS.register(ID, () -> new ReishiBonfireBlock(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, id())).mapColor(MapColor.COLOR_LIGHT_BLUE).strength(25.0F, 1200.0F).sound(SoundType.BONE_BLOCK)
            .noOcclusion().pushReaction(PushReaction.BLOCK).lightLevel(state -> 11)));

    /**
     * The type is valid only for BLOCK; BLOCK.get() is called inside the supplier, so it resolves
     * when the registry fires, after the block exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReishiBonfireBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register(ID, () -> new BlockEntityType<>(ReishiBonfireBlockEntity::new, BLOCK.get()));

    /** Item id of the Soul Campfire (see {@link SoulCampfire}). */
    public static final String CAMPFIRE_ID = "soul_campfire";

    private ReishiBonfires() {
    }

    /** Calling this loads the class, which registers the block and block entity above. */
    public static void bootstrap() {
    }

    /**
     * Stays null until registerItems runs; SoulCampfire.is checks for null, so any lookup made
     * earlier returns false.
     */
    public static DeferredItem<SoulCampfireItem> CAMPFIRE_ITEM;

    public static void registerItems() {
        // The plain item uses the block's description prefix, so it shows the block's name.
        BleachItems.ITEMS.register(ID, () -> new BlockItem(BLOCK.get(), new Item.Properties().useBlockDescriptionPrefix()
                .setId(ResourceKey.create(Registries.ITEM, id()))));
        // A second item for the same block, with a stack size of one, fire resistance and rare
        // rarity, under its own identifier.
        CAMPFIRE_ITEM = BleachItems.ITEMS.register(CAMPFIRE_ID, () -> new SoulCampfireItem(BLOCK.get(), new Item.Properties().stacksTo(1)
                .fireResistant().rarity(Rarity.RARE)
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("bleachcraft", CAMPFIRE_ID)))));
    }

    /**
     * Only BonfireTravelNet::register goes on the mod bus; the tick, stopping, login, logout and
     * dimension-change handlers go on the NeoForge game bus.
     */
    public static void register(IEventBus modBus) {
        BLOCK_ENTITIES.register(modBus);
        ReishiBonfireRests.register();
        modBus.addListener(BonfireTravelNet::register);
        NeoForge.EVENT_BUS.addListener(BonfireKeeper::onServerTick);
        NeoForge.EVENT_BUS.addListener(BonfireKeeper::onServerStopping);
        NeoForge.EVENT_BUS.addListener(BonfireTravel::onLogin);
        NeoForge.EVENT_BUS.addListener(BonfireTravel::onLogout);
        NeoForge.EVENT_BUS.addListener(BonfireTravel::onChangedDimension);
    }

    static Identifier id() {
        return Identifier.fromNamespaceAndPath("bleachcraft", ID);
    }
}
