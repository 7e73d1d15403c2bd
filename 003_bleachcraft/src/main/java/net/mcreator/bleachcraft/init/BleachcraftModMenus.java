/*
 * Registers the one menu type the mod adds, type_gui, under the bleachcraft namespace.
 * IForgeMenuType.create lets TypeGUIMenu's constructor receive extra data written by the server
 * when the menu opens. The supplier runs only when the menu registry fires.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.world.inventory.TypeGUIMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BleachcraftModMenus {
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "bleachcraft");
	public static final RegistryObject<MenuType<TypeGUIMenu>> TYPE_GUI = REGISTRY.register("type_gui", () -> IForgeMenuType.create(TypeGUIMenu::new));
}
