// Stand-in for the host (net.minecraft.world.level.saveddata): the members the mods call; not the real library.
package net.minecraft.world.level.saveddata;

/** The weather of a level: rain and thunder, and how long each state lasts (the stand-in's weather does not change by itself). */
public class WeatherData extends SavedData {
    private final boolean raining;
    private final boolean thundering;

    public WeatherData(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public int getRainTime() {
        return 0;
    }

    public int getThunderTime() {
        return 0;
    }

    public int getClearWeatherTime() {
        return 0;
    }
}
