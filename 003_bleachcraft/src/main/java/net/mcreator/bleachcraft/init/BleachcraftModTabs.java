/*
 * Builds and registers four creative-mode tabs under the "bleachcraft" namespace through one
 * DeferredRegister, and adds one spawn egg to a vanilla tab. Each tab is a RegistryObject whose
 * supplier runs a builder: it sets a title from a translation key, an icon stack, and a lambda
 * that adds a fixed list of BleachcraftModItems entries. Because the item lookups sit inside
 * lambdas, the `.get()` calls run only when a tab is built or its contents are gathered, not when
 * this class loads. Nothing here registers REGISTRY with an event bus, so the tabs exist only once
 * that is done.
 */
package net.mcreator.bleachcraft.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class BleachcraftModTabs {
	/**
	 * Entries added here are deferred: each supplier below is stored and only invoked when the
	 * registry it targets is populated, so the fields stay unresolved until then.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "bleachcraft");
	/**
	 * The tab id "bleachitem" combines with the namespace above, and the title key follows the
	 * same "item_group.bleachcraft.<id>" pattern used by every tab here. The icon supplier creates
	 * a new HOLLOWMASK_HELMET stack each time it is called.
	 */
	public static final RegistryObject<CreativeModeTab> BLEACHITEM = REGISTRY.register("bleachitem",
			() -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.bleachcraft.bleachitem")).m_257737_(() -> new ItemStack(BleachcraftModItems.HOLLOWMASK_HELMET.get())).m_257501_((parameters, tabData) -> {
				// Items appear in the tab in exactly the order of these calls, so reordering lines
				// reorders the tab.
				tabData.m_246326_(BleachcraftModItems.TYPECHANGER.get());
				tabData.m_246326_(BleachcraftModItems.SPIRITBOW.get());
				tabData.m_246326_(BleachcraftModItems.ICHIGO_ARMOR_HELMET.get());
				tabData.m_246326_(BleachcraftModItems.ICHIGO_ARMOR_CHESTPLATE.get());
				tabData.m_246326_(BleachcraftModItems.ICHIGO_ARMOR_LEGGINGS.get());
				tabData.m_246326_(BleachcraftModItems.ICHIGO_ARMOR_BOOTS.get());
				tabData.m_246326_(BleachcraftModItems.ZARAKISET_HELMET.get());
				tabData.m_246326_(BleachcraftModItems.ZARAKISET_CHESTPLATE.get());
				tabData.m_246326_(BleachcraftModItems.ZARAKISET_LEGGINGS.get());
				tabData.m_246326_(BleachcraftModItems.ZARAKISET_BOOTS.get());
			}).m_257652_());
	/**
	 * The icon is the vanilla item Items.f_42564_, not a mod item. The tab lists eight spawn eggs.
	 */
	public static final RegistryObject<CreativeModeTab> ENTITYTAG = REGISTRY.register("entitytag", () -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.bleachcraft.entitytag")).m_257737_(() -> new ItemStack(Items.f_42564_)).m_257501_((parameters, tabData) -> {
		tabData.m_246326_(BleachcraftModItems.ICHIGO_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.RUKIA_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.INOUEORIHIME_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.SADOYASUTORA_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.ISHIDAURYU_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.ZARAKI_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.TOSEN_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.YAMAMOTOGENRYUSAISIGEKUNI_SPAWN_EGG.get());
	}).m_257652_());
	/**
	 * The icon is ZANGETSU, and ZANGETSU is also listed as the second entry.
	 */
	public static final RegistryObject<CreativeModeTab> ZANPAKUTO = REGISTRY.register("zanpakuto",
			() -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.bleachcraft.zanpakuto")).m_257737_(() -> new ItemStack(BleachcraftModItems.ZANGETSU.get())).m_257501_((parameters, tabData) -> {
				tabData.m_246326_(BleachcraftModItems.NORMALZANPAKUTO.get());
				tabData.m_246326_(BleachcraftModItems.ZANGETSU.get());
				tabData.m_246326_(BleachcraftModItems.TENSAZANGETSU.get());
				tabData.m_246326_(BleachcraftModItems.SODENOSHIRAYUKI.get());
				tabData.m_246326_(BleachcraftModItems.SODENOSHIRAYUKISHIKAI.get());
				tabData.m_246326_(BleachcraftModItems.RYUJINCHAKA.get());
				tabData.m_246326_(BleachcraftModItems.RYUJINCHAKASHIKAI.get());
				tabData.m_246326_(BleachcraftModItems.ZANKANOTACHI.get());
				tabData.m_246326_(BleachcraftModItems.SUZUMUSHI.get());
				tabData.m_246326_(BleachcraftModItems.NOZARASHI.get());
			}).m_257652_());
	/**
	 * The icon is the vanilla item Items.f_42560_. The tab lists nine spawn eggs.
	 */
	public static final RegistryObject<CreativeModeTab> HOLLOWTAG = REGISTRY.register("hollowtag", () -> CreativeModeTab.builder().m_257941_(Component.m_237115_("item_group.bleachcraft.hollowtag")).m_257737_(() -> new ItemStack(Items.f_42560_)).m_257501_((parameters, tabData) -> {
		tabData.m_246326_(BleachcraftModItems.FISHHOLLOW_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.SKELETONHOLLOW_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.REDHOLLOW_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.FISHBONE_D_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.DOGHOLLOW_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.SWORDHOLLOW_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.BADHOLLOW_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.GILLIAN_SPAWN_EGG.get());
		tabData.m_246326_(BleachcraftModItems.GRIMMJOW_SPAWN_EGG.get());
	}).m_257652_());

	/**
	 * This method is called once for each tab whose contents are being built. The event's tab key
	 * is compared by identity with the vanilla constant CreativeModeTabs.f_256731_, so only that
	 * one tab receives DELL_SPAWN_EGG and all other tabs pass through unchanged. DELL_SPAWN_EGG
	 * appears in none of the four tabs above.
	 */
	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		if (tabData.getTabKey() == CreativeModeTabs.f_256731_) {
			tabData.m_246326_(BleachcraftModItems.DELL_SPAWN_EGG.get());
		}
	}
}
