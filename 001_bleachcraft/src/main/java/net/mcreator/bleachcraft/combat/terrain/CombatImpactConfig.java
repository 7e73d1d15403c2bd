/*
 * Defines two NeoForge config specs: a server one with the terrain destruction switch and the
 * rebuild delay, and a client one with camera shake strength and mob health bar options. Both
 * specs and every value handle are built once in the static initializer, so the handles can be
 * read only after register has attached the specs to the mod container and the config files have
 * loaded. The static helpers combine the server values with the level's dimension and game rules
 * to answer whether destruction and rebuilding apply.
 */
package net.mcreator.bleachcraft.combat.terrain;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class CombatImpactConfig {
	public static final ModConfigSpec SERVER;
	public static final ModConfigSpec CLIENT;
	public static final ModConfigSpec.BooleanValue TERRAIN_DESTRUCTION;
	public static final ModConfigSpec.IntValue REBUILD_DELAY_SECONDS;
	public static final ModConfigSpec.DoubleValue IMPACT_SHAKE_STRENGTH;
	public static final ModConfigSpec.BooleanValue MOB_HEALTH_BARS;
	public static final ModConfigSpec.DoubleValue MOB_HEALTH_BAR_DISTANCE;

	static {
		var server = new ModConfigSpec.Builder();
		// Keys pushed here sit under the terrainDestruction section until the matching pop; build
		// must come after every define, since the built spec is fixed.
		server.push("terrainDestruction");
		TERRAIN_DESTRUCTION = server.comment("Permanent terrain damage from BleachCraft combat only. Cosmetics remain enabled.").define("enabled", true);
		REBUILD_DELAY_SECONDS = server.comment("Seconds after the last destruction in an area before it rebuilds (gamerule combat_destruction_rebuild).")
				.defineInRange("rebuildDelaySeconds", 30, 5, 600);
		server.pop();
		SERVER = server.build();

		var client = new ModConfigSpec.Builder();
		// The range 0.0 to 1.0 makes 1.0 the strongest shake as well as the default.
		IMPACT_SHAKE_STRENGTH = client.comment("Impact camera shake intensity. Zero disables shake; does not change aim.").defineInRange("impactShakeStrength", 1.0, 0.0, 1.0);
		client.push("mobHealthBars");
		MOB_HEALTH_BARS = client.comment("World-space health bars over damaged, targeted or aggressive mobs.").define("enabled", true);
		MOB_HEALTH_BAR_DISTANCE = client.comment("Farthest distance in blocks at which a mob health bar is shown.").defineInRange("maxDistance", 32.0, 8.0, 64.0);
		client.pop();
		CLIENT = client.build();
	}

	private CombatImpactConfig() {}

	/** Never in the inner world or tutorial island; elsewhere governed by the config and the gamerule. */
	public static boolean destructionEnabled(ServerLevel level) {
		if (level != null && BleachDimensions.INNER_WORLD.equals(level.dimension())) return false;
		if (level != null && BleachDimensions.TUTORIAL_ISLAND.equals(level.dimension())) return false;
		return TERRAIN_DESTRUCTION.get() && (level == null || (Boolean) level.getGameRules().get((GameRule) BleachcraftGameRules.COMBAT_DESTRUCTION.get()));
	}

	/** Whether destroyed terrain rebuilds after the configured delay. */
	public static boolean rebuildEnabled(ServerLevel level) {
		// Unlike destructionEnabled, there is no null guard here, so level must be non-null.
		return (Boolean) level.getGameRules().get((GameRule) BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get());
	}

	public static int rebuildDelayTicks() {
		// Seconds become ticks at 20 per second: the default of 30 gives 600 ticks, and the
		// allowed range of 5 to 600 gives 100 to 12000.
		return REBUILD_DELAY_SECONDS.get() * 20;
	}

	public static void register(ModContainer container) {
		// Server and client specs go to separate files, so each side only loads the options it
		// uses.
		container.registerConfig(ModConfig.Type.SERVER, SERVER, "bleachcraft-combat-server.toml");
		container.registerConfig(ModConfig.Type.CLIENT, CLIENT, "bleachcraft-combat-client.toml");
	}
}
