/*
 * Adds three built-in server data packs, for Soul Society, Silbern and Hueco Mundo ecology,
 * whenever the mod with id biomesoplenty is loaded.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class SoulSocietyBopCompatibility {
	private SoulSocietyBopCompatibility() {}

	public static void addPacks(AddPackFindersEvent event) {
		// Client resource pack discovery, and any run without that mod, leaves the pack list
		// unchanged.
		if (event.getPackType() != PackType.SERVER_DATA || !ModList.get().isLoaded("biomesoplenty")) return;
		// Each pack is read from its own folder under the bleachcraft resourcepacks path, passed
		// true for the flag and placed at the top of the pack order, above packs added earlier.
		event.addPackFinders(Identifier.fromNamespaceAndPath("bleachcraft", "resourcepacks/soul_society_bop"),
				PackType.SERVER_DATA, Component.literal("Soul Society: Biomes O' Plenty ecology"), PackSource.BUILT_IN,
				true, Pack.Position.TOP);
		event.addPackFinders(Identifier.fromNamespaceAndPath("bleachcraft", "resourcepacks/silbern_bop"),
				PackType.SERVER_DATA, Component.literal("Silbern: Biomes O' Plenty ecology"), PackSource.BUILT_IN, true,
				Pack.Position.TOP);
		event.addPackFinders(Identifier.fromNamespaceAndPath("bleachcraft", "resourcepacks/hueco_mundo_bop"),
				PackType.SERVER_DATA, Component.literal("Hueco Mundo: Biomes O' Plenty ecology"), PackSource.BUILT_IN,
				true, Pack.Position.TOP);
	}
}
