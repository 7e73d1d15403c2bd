/*
 * Checks what the mod registers and what it requires to load. The first test goes through every
 * FurnitureDesign and expands multi-part assemblies into their block ids. Every block must be
 * registered, and only the first part may have an item; the roof planner item, block entity types,
 * seat entity and menus must be registered too. The second test builds a fresh ModContainer from
 * the mod's own resources, lists only that mod and clears the standalone property, then expects
 * construction to fail with a "needs BleachCraft" message. The mod list and the property are
 * global, so both are restored in finally.
 */
package net.mcreator.bleachcraft.blocks.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.mcreator.bleachcraft.block.furniture.BlocksHost;
import net.mcreator.bleachcraft.block.furniture.FurnitureAssemblies;
import net.mcreator.bleachcraft.block.furniture.FurnitureBlockFactory;
import net.mcreator.bleachcraft.block.furniture.FurnitureDesign;
import net.mcreator.bleachcraft.block.furniture.RoofPlannerItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingException;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.jupiter.api.Test;

class BleachcraftBlocksNeoForgeTest {
	@Test
	void theModRegistersEveryDesignWithItsItemAndTheTools() {
		// Called so the host server is up and the registries are filled before they are read.
		BlocksHost.server();
		for (FurnitureDesign design : FurnitureDesign.all()) {
			FurnitureAssemblies.Assembly assembly = FurnitureAssemblies.get(design.id());
			// A design with no assembly is a single block under its own id.
			List<String> ids = assembly == null ? List.of(design.id()) : assembly.ids();
			for (String id : ids)
				assertTrue(BuiltInRegistries.BLOCK.containsKey(FurnitureBlockFactory.id(id)), id);
			// Only the first part of an assembly has an item, and it places that part.
			assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id(ids.get(0))), ids.get(0));
			if (ids.size() > 1)
				assertFalse(BuiltInRegistries.ITEM.containsKey(FurnitureBlockFactory.id(ids.get(1))), ids.get(1));
		}
		assertInstanceOf(RoofPlannerItem.class, BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("roof_planner")));
		// Block entity types, then the seat entity, then the menus, each looked up by id.
		for (String type : List.of("roof_fill", "arch_fill", "tile", "wire", "weapon_rack"))
			assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(FurnitureBlockFactory.id(type)), type);
		assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(FurnitureBlockFactory.id("furniture_seat")));
		for (String menu : List.of("chisel", "tile_planner", "hammer", "map_table", "roof_planner", "build_planner"))
			assertTrue(BuiltInRegistries.MENU.containsKey(FurnitureBlockFactory.id(menu)), menu);
	}

	@Test
	void withoutTheCoreModOrTheOptOutConstructionFails() throws Exception {
		BlocksHost.server();
		List<ModContainer> loaded = ModList.get().getContainers();
		// clearProperty returns the value it removed, which is kept to put back in finally.
		String standalone = System.clearProperty(BleachCraftRequirement.STANDALONE_PROPERTY);
		try {
			Path resources = Path.of(BleachcraftBlocksNeoForge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			ModContainer container = new ModContainer(new ModFileInfo(resources).getMods().get(0));
			// The mod list now holds only this mod, so the core mod it needs is missing.
			ModList.set(List.of(container));
			IEventBus bus = BusBuilder.builder().build();
			// check returns false here. The failure itself only surfaces once the construct event
			// is posted on the same bus and its enqueued work is run.
			assertFalse(BleachCraftRequirement.check(bus, container));
			FMLConstructModEvent construct = new FMLConstructModEvent();
			bus.post(construct);
			// runEnqueuedWork is where the queued failure is thrown as a ModLoadingException.
			ModLoadingException failure = assertThrows(ModLoadingException.class, construct::runEnqueuedWork);
			assertTrue(failure.getMessage().contains("needs BleachCraft"), failure.getMessage());
		} finally {
			ModList.set(loaded);
			System.setProperty(BleachCraftRequirement.STANDALONE_PROPERTY, standalone);
		}
	}
}
