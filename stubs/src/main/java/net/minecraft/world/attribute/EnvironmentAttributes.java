// Stand-in for the host (net.minecraft.world.attribute): the members the mods call; not the real library.
package net.minecraft.world.attribute;

/** The environment values the code reads, with the defaults the stand-in gives every place. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>("sky_color", 0x78A7FF);
    public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>("fog_color", 0xC0D8FF);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0F);
    public static final EnvironmentAttribute<Integer> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>("sky_light_level", 15);
    public static final EnvironmentAttribute<Integer> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("sky_light_color", 0xFFFFFF);
    public static final EnvironmentAttribute<Integer> AMBIENT_LIGHT_COLOR = new EnvironmentAttribute<>("ambient_light_color", 0x000000);
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F);
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("moon_angle", 180.0F);
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("star_brightness", 0.0F);
    public static final EnvironmentAttribute<Integer> CLOUD_COLOR = new EnvironmentAttribute<>("cloud_color", 0xCCFFFFFF);
    public static final EnvironmentAttribute<Integer> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("sunrise_sunset_color", 0x00000000);
    public static final EnvironmentAttribute<Integer> WATER_FOG_COLOR = new EnvironmentAttribute<>("water_fog_color", 0x050533);
    public static final EnvironmentAttribute<Float> WATER_FOG_START_DISTANCE = new EnvironmentAttribute<>("water_fog_start_distance", -8.0F);
    public static final EnvironmentAttribute<Float> WATER_FOG_END_DISTANCE = new EnvironmentAttribute<>("water_fog_end_distance", 96.0F);
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>("bed_rule", BedRule.AT_NIGHT);

    private EnvironmentAttributes() {}
}
