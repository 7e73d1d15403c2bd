/*
 * Probes Hueco Mundo's sky and weather behavior and returns the findings as an ordered map. It
 * moves each default clock of the overworld and Hueco through four times of day to check that
 * Hueco stays dark with an unchanged sun and moon angle. It then forces rain and thunder to check
 * that Hueco suppresses them without touching shared or overworld weather. A finally block
 * restores the clocks and clears the forced weather, then records whether the packed clock state
 * matches the starting one.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.Vec3;

public final class HuecoEnvironmentChecks {

	private HuecoEnvironmentChecks() {
	}

	public static Map<String, Object> inspect(ServerLevel hueco) {
		// Runs only when the system property bleachcraft.huecoAudit is true, because the probe
		// shifts server clocks and weather.
		if (!Boolean.getBoolean("bleachcraft.huecoAudit"))
			throw new IllegalStateException("Hueco environment probe requires the isolated audit flag");
		if (!BleachDimensions.HUECO_MUNDO.equals(hueco.dimension()))
			throw new IllegalArgumentException("Expected Hueco Mundo");
		ServerLevel overworld = hueco.getServer().overworld();
		// Baselines are taken before anything changes, so the later comparison can detect leaks
		// into shared or overworld weather.
		var sharedBefore = sharedWeather(hueco.getWeatherData());
		float overworldRain = overworld.getRainLevel(1.0F), overworldThunder = overworld.getThunderLevel(1.0F);
		hueco.updateSkyBrightness();

		Map<String, Object> result = new LinkedHashMap<>();
		result.put("has_fixed_time", hueco.dimensionType().hasFixedTime());
		result.put("sky_light_level", hueco.environmentAttributes().getDimensionValue(EnvironmentAttributes.SKY_LIGHT_LEVEL));
		result.put("sky_darken", hueco.getSkyDarken());
		result.put("bright_outside", hueco.isBrightOutside());
		result.put("dark_outside", hueco.isDarkOutside());
		Vec3 skyPosition = new Vec3(0.5, 100.0, 0.5);
		// These angles at a fixed sky point are the reference that every time sample must equal.
		float expectedSun = hueco.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, skyPosition);
		float expectedMoon = hueco.environmentAttributes().getValue(EnvironmentAttributes.MOON_ANGLE, skyPosition);
		result.put("sun_angle", expectedSun);
		result.put("moon_angle", expectedMoon);
		result.put("can_have_weather", hueco.canHaveWeather());

		ServerClockManager clocks = hueco.getServer().clockManager();
		PackedClockStates clockStateBefore = clocks.packState();
		Map<Holder<WorldClock>, Long> originalTicks = new LinkedHashMap<>();
		// putIfAbsent keeps one saved count when both dimensions use the same clock, so that clock
		// is moved and restored once.
		for (ServerLevel level : List.of(overworld, hueco)) {
			level.dimensionType().defaultClock().ifPresent(clock ->
				originalTicks.putIfAbsent(clock, clocks.getTotalTicks(clock)));
		}

		boolean nightAtEveryTime = true;
		try {
			List<Map<String, Object>> timeSamples = new ArrayList<>();
			result.put("time_samples", timeSamples);
			for (int face : new int[]{0, 6000, 12000, 18000}) {
				for (Holder<WorldClock> clock : originalTicks.keySet()) {
					long current = clocks.getTotalTicks(clock);
					// Moves the clock to the face within its current 24000-tick day: a clock at
					// 30500 with face 6000 targets 30000 and steps back 500 ticks.
					long target = Math.floorDiv(current, 24000L) * 24000L + face;
					clocks.addTicks(clock, Math.toIntExact(target - current));
				}
				hueco.updateSkyBrightness();
				float sun = hueco.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, skyPosition);
				float moon = hueco.environmentAttributes().getValue(EnvironmentAttributes.MOON_ANGLE, skyPosition);
				boolean samplePassed = hueco.isDarkOutside()
					&& !hueco.isBrightOutside()
					&& sun == expectedSun
					&& moon == expectedMoon;
				nightAtEveryTime &= samplePassed;
				timeSamples.add(Map.of(
					"clock_face", face,
					"sun_angle", sun,
					"moon_angle", moon,
					"sky_darken", hueco.getSkyDarken(),
					"dark_outside", hueco.isDarkOutside(),
					"passed", samplePassed));
			}

			// Both levels are forced to full, so a pass shows active suppression rather than a
			// merely clear sky.
			hueco.setRainLevel(1.0F);
			hueco.setThunderLevel(1.0F);
			boolean weatherSuppressed = !hueco.canHaveWeather()
				&& !hueco.isRaining()
				&& !hueco.isThundering()
				&& hueco.getRainLevel(0.5F) == 0.0F
				&& hueco.getThunderLevel(0.5F) == 0.0F;
			result.put("forced_local_weather_suppressed", weatherSuppressed);
			boolean otherWeatherIntact = sharedBefore.equals(sharedWeather(hueco.getWeatherData()))
				&& overworld.getRainLevel(1.0F) == overworldRain
				&& overworld.getThunderLevel(1.0F) == overworldThunder;
			result.put("shared_and_overworld_weather_unchanged", otherWeatherIntact);
			result.put("passed", nightAtEveryTime && weatherSuppressed && otherWeatherIntact);
		} finally {
			for (Map.Entry<Holder<WorldClock>, Long> saved : originalTicks.entrySet()) {
				// Each step is the difference to the saved total, which undoes all sample shifts
				// in one call per clock, even if a sample threw.
				clocks.addTicks(saved.getKey(), Math.toIntExact(saved.getValue() - clocks.getTotalTicks(saved.getKey())));
			}
			for (ServerLevel level : hueco.getServer().getAllLevels()) {
				level.updateSkyBrightness();
			}
			boolean clockStateRestored = clockStateBefore.equals(clocks.packState());
			result.put("all_clock_states_restored", clockStateRestored);
			// A mismatch in the packed clock state overrides any earlier pass.
			if (!clockStateRestored)
				result.put("passed", false);
			hueco.setRainLevel(0.0F);
			hueco.setThunderLevel(0.0F);
		}
		return result;
	}

	/**
	 * Shared weather fields as one list, so two snapshots compare with equals.
	 */
	private static List<Object> sharedWeather(WeatherData data) {
		return List.of(
			data.isRaining(), data.isThundering(), data.getRainTime(), data.getThunderTime(),
			data.getClearWeatherTime());
	}
}
