/*
 * On the client, ties the menu type TYPE_GUI to TypeGUIScreen, so opening that menu shows this
 * screen.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.client.gui.TypeGUIScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BleachcraftModScreens {
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
		// Client setup may run off the main thread, and enqueueWork defers the mapping to it
		// because the shared screen map is not synchronized.
		event.enqueueWork(() -> {
			MenuScreens.m_96206_(BleachcraftModMenus.TYPE_GUI.get(), TypeGUIScreen::new);
		});
	}
}
