/*
 * Tells whether a biome plays a given marine role in either dimension: each role pairs a
 * bleachcraft biome key with one under the silbern/ path, and a holder matches if it is either.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class MirroredMarineBiomes {
	/**
	 * The deep role uses deep_ocean on one side but deep_frozen_ocean under silbern/; the other
	 * roles keep the same name on both sides.
	 */
	private static final Pair DEEP = pair("deep_ocean", "deep_frozen_ocean");
	private static final Pair ABYSSAL = pair("abyssal_trench", "abyssal_trench");
	private static final Pair CHALLENGER = pair("challenger_deep", "challenger_deep");
	private static final Pair MARIANA = pair("mariana_trench", "mariana_trench");

	private MirroredMarineBiomes() {}

	/**
	 * Role strings outside the four cases match nothing.
	 */
	public static boolean is(Holder<Biome> biome, String role) {
		return switch (role) {
			case "deep_ocean" -> DEEP.contains(biome);
			case "abyssal_trench" -> ABYSSAL.contains(biome);
			case "challenger_deep" -> CHALLENGER.contains(biome);
			case "mariana_trench" -> MARIANA.contains(biome);
			default -> false;
		};
	}

	/**
	 * True for abyssal trench, challenger deep and mariana trench biomes; only the last two have
	 * vents.
	 */
	public static boolean hasOutcrops(Holder<Biome> biome) {
		return is(biome, "abyssal_trench") || hasVents(biome);
	}

	public static boolean hasVents(Holder<Biome> biome) {
		return is(biome, "challenger_deep") || is(biome, "mariana_trench");
	}

	private static ResourceKey<Biome> key(String path) {
		return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", path));
	}

	private static Pair pair(String soul, String silbern) {
		return new Pair(key(soul), key("silbern/" + silbern));
	}

	private record Pair(ResourceKey<Biome> soul, ResourceKey<Biome> silbern) {
		boolean contains(Holder<Biome> biome) {
			return biome.is(soul) || biome.is(silbern);
		}
	}
}
