/*
 * Configures the moonlit necropolis arena purely by overriding ExportedArena settings: theme and
 * lab ids, a 96-block radius with a 110-block margin, a tint, no edge fog and an atmosphere
 * without weather.
 */
package net.mcreator.bleachcraft.world.inner.arena;

public final class MoonlitNecropolisArena extends ExportedArena {
    public static final String THEME = "moonlit_necropolis";

    @Override public String themeId() { return THEME; }
    @Override public String labId() { return "moonlit_castle"; }

    @Override public int radius() { return 96; }
    @Override public int margin() { return 110; }

    @Override public int hexTint() { return 0xff9a3c; }
    @Override public boolean edgeFog() { return false; }

    @Override
    public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0x28324e, 0.0045F, InnerWorldAtmosphere.Weather.NONE);
    }
}
