/*
 * Declares every item the mod adds and queues it with a Forge DeferredRegister for the item
 * registry under the bleachcraft namespace. Each field holds a RegistryObject whose supplier
 * builds the item only when the registry event runs, so the item classes, spawn eggs and block
 * items are not built while this class loads. Spawn eggs are tied to entity types from
 * BleachcraftModEntities. BARRIER is turned into an item from a block in BleachcraftModBlocks
 * through the private block helper. An item is reached through its field's get() once registration
 * has run, and calling get() earlier throws.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.item.HollowmaskItem;
import net.mcreator.bleachcraft.item.IchigoArmorItem;
import net.mcreator.bleachcraft.item.NormalzanpakutoItem;
import net.mcreator.bleachcraft.item.NozarashiItem;
import net.mcreator.bleachcraft.item.RyujinchakaItem;
import net.mcreator.bleachcraft.item.RyujinchakashikaiItem;
import net.mcreator.bleachcraft.item.SodenoshirayukiItem;
import net.mcreator.bleachcraft.item.SodenoshirayukishikaiItem;
import net.mcreator.bleachcraft.item.SpiritbowItem;
import net.mcreator.bleachcraft.item.SuzumushiItem;
import net.mcreator.bleachcraft.item.TensazangetsuItem;
import net.mcreator.bleachcraft.item.TypechangerItem;
import net.mcreator.bleachcraft.item.YamamotoaromorItem;
import net.mcreator.bleachcraft.item.ZangetsuItem;
import net.mcreator.bleachcraft.item.ZankanotachiItem;
import net.mcreator.bleachcraft.item.ZarakisetItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BleachcraftModItems {
	/**
	 * REGISTRY must stay the first static field. Every later initializer, including BARRIER
	 * through block(), calls REGISTRY.register while the class initializes, so a field placed
	 * above this one would see null. The namespace string becomes the first part of each id, so
	 * "zangetsu" is stored as bleachcraft:zangetsu.
	 */
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "bleachcraft");
	/**
	 * Each supplier returns a new instance, so the registry holds one object per name. A name must
	 * be lowercase to form a valid id and must not repeat another name in this register.
	 */
	public static final RegistryObject<Item> ZANGETSU = REGISTRY.register("zangetsu", () -> new ZangetsuItem());
	public static final RegistryObject<Item> TENSAZANGETSU = REGISTRY.register("tensazangetsu", () -> new TensazangetsuItem());
	/**
	 * ForgeSpawnEggItem takes the RegistryObject itself rather than its get() value, so the entity
	 * type is resolved after registration instead of while this supplier runs. The two ints are
	 * the egg's base and highlight colours, in the order the constructor expects, and this egg
	 * passes the same value for both.
	 */
	public static final RegistryObject<Item> FISHBONE_D_SPAWN_EGG = REGISTRY.register("fishbone_d_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.FISHBONE_D, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> TYPECHANGER = REGISTRY.register("typechanger", () -> new TypechangerItem());
	/**
	 * Armor pieces are nested classes such as HollowmaskItem.Helmet. Only the Helmet of
	 * HollowmaskItem is registered.
	 */
	public static final RegistryObject<Item> HOLLOWMASK_HELMET = REGISTRY.register("hollowmask_helmet", () -> new HollowmaskItem.Helmet());
	public static final RegistryObject<Item> ICHIGO_ARMOR_HELMET = REGISTRY.register("ichigo_armor_helmet", () -> new IchigoArmorItem.Helmet());
	public static final RegistryObject<Item> ICHIGO_ARMOR_CHESTPLATE = REGISTRY.register("ichigo_armor_chestplate", () -> new IchigoArmorItem.Chestplate());
	public static final RegistryObject<Item> ICHIGO_ARMOR_LEGGINGS = REGISTRY.register("ichigo_armor_leggings", () -> new IchigoArmorItem.Leggings());
	public static final RegistryObject<Item> ICHIGO_ARMOR_BOOTS = REGISTRY.register("ichigo_armor_boots", () -> new IchigoArmorItem.Boots());
	public static final RegistryObject<Item> SKELETONHOLLOW_SPAWN_EGG = REGISTRY.register("skeletonhollow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.SKELETONHOLLOW, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> FISHHOLLOW_SPAWN_EGG = REGISTRY.register("fishhollow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.FISHHOLLOW, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> DOGHOLLOW_SPAWN_EGG = REGISTRY.register("doghollow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.DOGHOLLOW, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> REDHOLLOW_SPAWN_EGG = REGISTRY.register("redhollow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.REDHOLLOW, -16777216, -16777216, new Item.Properties()));
	/**
	 * Unlike the eggs above it, this egg passes two different colour values, so its highlight
	 * differs from its base.
	 */
	public static final RegistryObject<Item> ICHIGO_SPAWN_EGG = REGISTRY.register("ichigo_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.ICHIGO, -39424, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> ZARAKISET_HELMET = REGISTRY.register("zarakiset_helmet", () -> new ZarakisetItem.Helmet());
	public static final RegistryObject<Item> ZARAKISET_CHESTPLATE = REGISTRY.register("zarakiset_chestplate", () -> new ZarakisetItem.Chestplate());
	public static final RegistryObject<Item> ZARAKISET_LEGGINGS = REGISTRY.register("zarakiset_leggings", () -> new ZarakisetItem.Leggings());
	public static final RegistryObject<Item> ZARAKISET_BOOTS = REGISTRY.register("zarakiset_boots", () -> new ZarakisetItem.Boots());
	public static final RegistryObject<Item> NORMALZANPAKUTO = REGISTRY.register("normalzanpakuto", () -> new NormalzanpakutoItem());
	public static final RegistryObject<Item> ZARAKI_SPAWN_EGG = REGISTRY.register("zaraki_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.ZARAKI, -13421773, -1, new Item.Properties()));
	public static final RegistryObject<Item> SODENOSHIRAYUKI = REGISTRY.register("sodenoshirayuki", () -> new SodenoshirayukiItem());
	public static final RegistryObject<Item> SODENOSHIRAYUKISHIKAI = REGISTRY.register("sodenoshirayukishikai", () -> new SodenoshirayukishikaiItem());
	public static final RegistryObject<Item> RUKIA_SPAWN_EGG = REGISTRY.register("rukia_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.RUKIA, -16777216, -16711681, new Item.Properties()));
	public static final RegistryObject<Item> GILLIAN_SPAWN_EGG = REGISTRY.register("gillian_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.GILLIAN, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> DELL_SPAWN_EGG = REGISTRY.register("dell_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.DELL, -1, -1, new Item.Properties()));
	/**
	 * Only the Helmet and Chestplate of YamamotoaromorItem are registered, while IchigoArmorItem
	 * and ZarakisetItem register all four pieces.
	 */
	public static final RegistryObject<Item> YAMAMOTOAROMOR_HELMET = REGISTRY.register("yamamotoaromor_helmet", () -> new YamamotoaromorItem.Helmet());
	public static final RegistryObject<Item> YAMAMOTOAROMOR_CHESTPLATE = REGISTRY.register("yamamotoaromor_chestplate", () -> new YamamotoaromorItem.Chestplate());
	public static final RegistryObject<Item> YAMAMOTOGENRYUSAISIGEKUNI_SPAWN_EGG = REGISTRY.register("yamamotogenryusaisigekuni_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.YAMAMOTOGENRYUSAISIGEKUNI, -1, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> RYUJINCHAKA = REGISTRY.register("ryujinchaka", () -> new RyujinchakaItem());
	public static final RegistryObject<Item> RYUJINCHAKASHIKAI = REGISTRY.register("ryujinchakashikai", () -> new RyujinchakashikaiItem());
	public static final RegistryObject<Item> ZANKANOTACHI = REGISTRY.register("zankanotachi", () -> new ZankanotachiItem());
	public static final RegistryObject<Item> SWORDHOLLOW_SPAWN_EGG = REGISTRY.register("swordhollow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.SWORDHOLLOW, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> BADHOLLOW_SPAWN_EGG = REGISTRY.register("badhollow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.BADHOLLOW, -16777216, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> SUZUMUSHI = REGISTRY.register("suzumushi", () -> new SuzumushiItem());
	/**
	 * BARRIER goes through block() instead of register() so the item takes its name from the
	 * block's id. That id can be read from the RegistryObject before the block itself is built.
	 */
	public static final RegistryObject<Item> BARRIER = block(BleachcraftModBlocks.BARRIER);
	public static final RegistryObject<Item> TOSEN_SPAWN_EGG = REGISTRY.register("tosen_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.TOSEN, -13434829, -39373, new Item.Properties()));
	public static final RegistryObject<Item> NOZARASHI = REGISTRY.register("nozarashi", () -> new NozarashiItem());
	public static final RegistryObject<Item> SPIRITBOW = REGISTRY.register("spiritbow", () -> new SpiritbowItem());
	public static final RegistryObject<Item> ISHIDAURYU_SPAWN_EGG = REGISTRY.register("ishidauryu_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.ISHIDAURYU, -16777165, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> SADOYASUTORA_SPAWN_EGG = REGISTRY.register("sadoyasutora_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.SADOYASUTORA, -13434880, -16777216, new Item.Properties()));
	public static final RegistryObject<Item> INOUEORIHIME_SPAWN_EGG = REGISTRY.register("inoueorihime_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.INOUEORIHIME, -26368, -1, new Item.Properties()));
	public static final RegistryObject<Item> GRIMMJOW_SPAWN_EGG = REGISTRY.register("grimmjow_spawn_egg",
			() -> new ForgeSpawnEggItem(BleachcraftModEntities.GRIMMJOW, -16724737, -1, new Item.Properties()));

	/**
	 * Builds a BlockItem for a block registered elsewhere and uses the value of
	 * block.getId().m_135815_() as the item's name. block.get() is called inside the supplier, not
	 * in this method, because this method runs while the class loads, before any block exists.
	 * Blocks are registered before items, so the block is present by the time the supplier runs.
	 */
	private static RegistryObject<Item> block(RegistryObject<Block> block) {
		return REGISTRY.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), new Item.Properties()));
	}
}
