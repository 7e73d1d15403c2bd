// Stand-in for the host (net.minecraft.world.level.material): the members the mods call; not the real library.
package net.minecraft.world.level.material;

/** The colour a block shows on a map: an id and an RGB value. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    /**
     * Ids here run from 0 to 4, but the game numbers its colours differently (water is 12), so
     * packed ids here don't match the game's.
     */
    public static final MapColor WATER = new MapColor(1, 0x4060FF);
    public static final MapColor QUARTZ = new MapColor(2, 0xFFFCF5);
    public static final MapColor COLOR_ORANGE = new MapColor(3, 0xD87F33);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(4, 0x6699D8);
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The colour's id with a brightness, as maps store it. */
    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id);
    }

    /** The shade of a map colour. */
    public enum Brightness {
        LOW(0),
        NORMAL(1),
        HIGH(2);

        public final int id;

        Brightness(int id) {
            this.id = id;
        }
    }
}
