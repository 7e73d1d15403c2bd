package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Resolves ruin block names to block states, once per name and state, with a
 * vanilla stand-in for a mod block that is not registered.
 */
public final class HuecoRuinPalette {
	private static final Map<String, Optional<BlockState>> CACHE = new ConcurrentHashMap<>();

	/** Id prefix to vanilla stand-in; first match wins, and an empty stand-in
	 * places nothing. */
	private static final String[][] FALLBACK = {
		{ "bleachcraft:las_noches_concrete_pillar_", "quartz_pillar" },
		{ "bleachcraft:las_noches_pale_stone_stairs", "quartz_stairs" },
		{ "bleachcraft:las_noches_pale_stone", "smooth_quartz" },
		{ "bleachcraft:las_noches_dressed_stone", "quartz_bricks" },
		{ "bleachcraft:las_noches_enamel_block", "white_concrete" },
		{ "bleachcraft:las_noches_ivory_floor", "smooth_sandstone" },
		{ "bleachcraft:las_noches_blue_stone", "light_gray_concrete" },
		{ "bleachcraft:las_noches_cornice", "smooth_quartz_slab" },
		{ "bleachcraft:hueco_mundo_rock_cluster_", "" },
	};

	private HuecoRuinPalette() {}

	/** Default state of the block, or {@code null} for an empty stand-in. */
	public static @Nullable BlockState of(String name) {
		return of(name, null);
	}

	/** @param state encoded block-state properties ("half=lower,shape=straight"). */
	public static @Nullable BlockState of(String name, @Nullable String state) {
		// The key includes the state, so each name and state pair resolves once. An empty state
		// shares the bare name's entry.
		String key = state == null || state.isEmpty() ? name : name + "[" + state + "]";
		// If resolve throws, nothing is cached and the next call tries again.
		return CACHE.computeIfAbsent(key, k -> Optional.ofNullable(resolve(name, state))).orElse(null);
	}

	private static @Nullable BlockState resolve(String name, @Nullable String state) {
		// A name without a namespace is taken as a minecraft block.
		String full = name.contains(":") ? name : "minecraft:" + name;
		Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(full));
		if (block.isEmpty()) {
			String stand = standIn(full);
			// An unregistered block with no matching prefix is an error, not a silent skip.
			if (stand == null) throw new IllegalArgumentException("Hueco ruins: unknown block " + full);
			if (stand.isEmpty()) return null;
			block = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(stand));
			if (block.isEmpty())
				throw new IllegalStateException("Hueco ruins: missing vanilla stand-in " + stand);
		}
		return withState(block.get().defaultBlockState(), state);
	}

	/** @return the stand-in id, or {@code null} when nothing matches. */
	static @Nullable String standIn(String full) {
		for (String[] f : FALLBACK) {
			if (full.startsWith(f[0])) return f[1];
		}
		return null;
	}

	/** Every stand-in, empty ones included, in table order. */
	static String[] standIns() {
		String[] out = new String[FALLBACK.length];
		for (int i = 0; i < FALLBACK.length; i++) out[i] = FALLBACK[i][1];
		return out;
	}

	/** Applies encoded properties, e.g. {@code "half=lower,shape=straight"}. */
	static BlockState withState(BlockState result, @Nullable String state) {
		if (state == null) return result;
		for (String part : state.split(",")) {
			int eq = part.indexOf('=');
			// Parts without '=' or with an empty key are skipped.
			if (eq <= 0) continue;
			result = with(result, part.substring(0, eq).trim(), part.substring(eq + 1).trim());
		}
		return result;
	}

	private static BlockState with(BlockState state, String key, String value) {
		Property<?> property = state.getBlock().getStateDefinition().getProperty(key);
		// Unknown property names leave the state as it is.
		return property == null ? state : set(state, property, value);
	}

	private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value) {
		// Values the property cannot parse leave the state as it is.
		return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
	}
}
