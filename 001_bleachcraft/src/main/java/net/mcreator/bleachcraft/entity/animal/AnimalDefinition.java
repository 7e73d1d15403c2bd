/*
 * Fixed table of animal species: each constant holds its registry id, asset stem, movement kind,
 * box size, shadow, health, damage, speed, range, death duration and texture variants. Derived
 * helpers turn these into aquatic and shark flags, a spawn category, model and texture identifiers
 * under the bleachcraft namespace, and a pulsing block light for the glowing sea squid.
 */
package net.mcreator.bleachcraft.entity.animal;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.MobCategory;

public enum AnimalDefinition {
	/**
	 * Arguments follow the constructor order: id, stem, movement, width, height, health, damage,
	 * speed, range, death ticks, shadow, variants; shadow comes second to last here although it is
	 * stored right after height.
	 */
	BEAR("bear", "animal_bear", Movement.LAND, 2.5F, 2.5F, 75.0, 12.0, 0.27, 32.0, 40, 1.15F,
			List.of("brown", "black", "polar")),
	/**
	 * A single empty variant means one unnamed look, so textureId adds no suffix.
	 */
	OWL("owl", "animal_owl", Movement.FLYING, 1.0F, 1.375F, 15.0, 3.0, 0.30, 28.0, 30, 0.45F, List.of("")),
	/**
	 * Damage 0.0 marks species without an attack; the behavior audit skips strike checks for them.
	 */
	RACCOON("raccoon", "animal_raccoon", Movement.LAND, 0.75F, 0.75F, 20.0, 0.0, 0.30, 16.0, 45, 0.38F,
			List.of("")),
	SKUNK("skunk", "animal_skunk", Movement.LAND, 0.625F, 0.625F, 18.0, 0.0, 0.28, 16.0, 50, 0.34F,
			List.of("")),
	ELK("elk", "animal_elk", Movement.LAND, 1.25F, 1.75F, 45.0, 6.0, 0.32, 24.0, 60, 0.65F, List.of("")),
	RED_PANDA("red_panda", "animal_red_panda", Movement.LAND, 0.75F, 0.75F, 18.0, 0.0, 0.30, 16.0, 20,
			0.36F, List.of("")),
	CAPYBARA("capybara", "animal_capybara", Movement.LAND, 1.0F, 1.0F, 24.0, 0.0, 0.28, 16.0, 20,
			0.46F, List.of("")),
	ANGLER_FISH("angler_fish", "animal_angler_fish", Movement.AQUATIC, 0.75F, 0.56F, 24.0, 5.0, 0.55, 28.0,
			40, 0.34F, List.of("black", "green", "red")),
	SOUL_KOI("soul_koi", "animal_coy_fish", Movement.AQUATIC, 0.55F, 0.30F, 10.0, 0.0, 0.22, 8.0, 30,
			0.25F, List.of("orange", "yellow", "black", "gold")),
	HAMMERHEAD_SHARK("hammerhead_shark", "animal_shark_hammerhead", Movement.AQUATIC, 2.75F, 1.64F, 50.0,
			8.0, 0.75, 48.0, 40, 1.15F, List.of("")),
	GREAT_WHITE_SHARK("great_white_shark", "animal_shark_great_white", Movement.AQUATIC, 3.125F, 1.64F, 60.0,
			10.0, 0.85, 64.0, 40, 1.30F, List.of("")),
	SEA_SQUID("sea_squid", "animal_sea_squid", Movement.AQUATIC, 0.75F, 0.625F, 16.0, 0.0, 0.55, 16.0, 40,
			0.34F, List.of("black", "white", "glowing"));

	public enum Movement { LAND, FLYING, AQUATIC }

	private final String id;
	private final String stem;
	private final Movement movement;
	private final float width;
	private final float height;
	private final float shadow;
	private final double health;
	private final double damage;
	private final double speed;
	private final double range;
	private final int deathTicks;
	private final List<String> variants;

	AnimalDefinition(String id, String stem, Movement movement, float width, float height, double health,
			double damage, double speed, double range, int deathTicks, float shadow, List<String> variants) {
		this.id = id;
		this.stem = stem;
		this.movement = movement;
		this.width = width;
		this.height = height;
		this.health = health;
		this.damage = damage;
		this.speed = speed;
		this.range = range;
		this.deathTicks = deathTicks;
		this.shadow = shadow;
		this.variants = variants;
	}

	public String registryId() {
		return id;
	}

	public String assetStem() {
		return stem;
	}

	public Movement movement() {
		return movement;
	}

	public float width() {
		return width;
	}

	public float height() {
		return height;
	}

	public float shadow() {
		return shadow;
	}

	public double health() {
		return health;
	}

	public double damage() {
		return damage;
	}

	public double speed() {
		return speed;
	}

	public double range() {
		return range;
	}

	public int deathTicks() {
		return deathTicks;
	}

	public List<String> variants() {
		return variants;
	}

	public boolean aquatic() {
		return movement == Movement.AQUATIC;
	}

	public boolean shark() {
		return this == HAMMERHEAD_SHARK || this == GREAT_WHITE_SHARK;
	}

	/**
	 * Only the glowing sea squid gets extra light, fading linearly over ten dark ticks: 0 ticks →
	 * 15, 5 → 7 (0.5 × 15, truncated), 10 or more → 0. The result never drops below worldLight.
	 */
	public int blockLight(String variant, int darkTicks, int worldLight) {
		if (this == SEA_SQUID && variant.equals("glowing")) {
			float pulse = Math.clamp(1.0F - darkTicks / 10.0F, 0.0F, 1.0F);
			return Math.max(worldLight, (int) (pulse * 15.0F));
		}
		return worldLight;
	}

	/**
	 * Angler fish is checked first because it is also aquatic; sharks come before the general
	 * aquatic case, and every land or flying species falls through to CREATURE.
	 */
	public MobCategory category() {
		return this == ANGLER_FISH ? MobCategory.UNDERGROUND_WATER_CREATURE
				: shark() ? MobCategory.WATER_CREATURE : aquatic() ? MobCategory.WATER_AMBIENT : MobCategory.CREATURE;
	}

	public Identifier modelId() {
		return id("animals/" + stem);
	}

	/**
	 * Example: BEAR with "brown" gives textures/entity/animals/animal_bear_brown.png, while an
	 * empty variant gives animal_bear.png with no underscore.
	 */
	public Identifier textureId(String variant) {
		return id("textures/entity/animals/" + stem + (variant.isEmpty() ? "" : "_" + variant) + ".png");
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
