/*
 * Defines three portal kinds, each bundling asset identifiers, phase durations in ticks, a size
 * and a default destination dimension. The constructor turns the raw path strings into identifiers
 * in the "bleachcraft" namespace. getTotalTicks sums the three phases, resolveDestination picks
 * where a portal leads from the current dimension, and byIndex maps a stored number back to a
 * constant.
 */
package net.mcreator.bleachcraft.portal;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public enum PortalType {
	SENKAIMON(0, "senkaimon", "Senkaimon", "senkaimon", "textures/entities/senkaimon.png", "senkaimon", 300, 5, 200, 15, 2.8F, 5.5F, BleachDimensions.SOUL_SOCIETY),
	SHADOWS(1, "shadows", "Schatten", "schatten_travel_portal", "textures/vfx/schatten_portal.png", "schatten_travel_portal", 300, 3, 200, 4, 2.4F, 2.8F, BleachDimensions.SILBERN),
	GARGANTA(2, "garganta", "Garganta", "garganta", "textures/entities/garganta.png", "garganta", 300, 5, 198, 20, 5.53125F, 4.0F, BleachDimensions.HUECO_MUNDO);

	/**
	 * Declared values 0, 1 and 2 follow the declaration order; byIndex looks constants up by this
	 * number.
	 */
	private final int index;
	/**
	 * PortalExitSavedData uses this string as the outer key of its exit map.
	 */
	private final String id;
	private final String displayName;
	private final Identifier model;
	private final Identifier texture;
	private final Identifier animation;
	private final int cooldownTicks;
	private final int startupTicks;
	private final int activeTicks;
	private final int despawnTicks;
	private final float width;
	private final float height;
	private final ResourceKey<Level> defaultDestination;

	/**
	 * Model and animation are bare names, while texture is a full path including the file
	 * extension.
	 */
	PortalType(int index, String id, String displayName, String model, String texture, String animation, int cooldownTicks, int startupTicks, int activeTicks, int despawnTicks, float width, float height, ResourceKey<Level> defaultDestination) {
		this.index = index;
		this.id = id;
		this.displayName = displayName;
		this.model = Identifier.fromNamespaceAndPath("bleachcraft", model);
		this.texture = Identifier.fromNamespaceAndPath("bleachcraft", texture);
		this.animation = Identifier.fromNamespaceAndPath("bleachcraft", animation);
		this.cooldownTicks = cooldownTicks;
		this.startupTicks = startupTicks;
		this.activeTicks = activeTicks;
		this.despawnTicks = despawnTicks;
		this.width = width;
		this.height = height;
		this.defaultDestination = defaultDestination;
	}

	public int getIndex() {
		return this.index;
	}

	public String getId() {
		return this.id;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public Identifier getModel() {
		return this.model;
	}

	public Identifier getTexture() {
		return this.texture;
	}

	public Identifier getAnimation() {
		return this.animation;
	}

	public int getCooldownTicks() {
		return this.cooldownTicks;
	}

	public int getStartupTicks() {
		return this.startupTicks;
	}

	public int getActiveTicks() {
		return this.activeTicks;
	}

	public int getDespawnTicks() {
		return this.despawnTicks;
	}

	/**
	 * For example, SENKAIMON gives 5 + 200 + 15 = 220 ticks, SHADOWS gives 3 + 200 + 4 = 207, and
	 * GARGANTA gives 5 + 198 + 20 = 223.
	 */
	public int getTotalTicks() {
		return this.startupTicks + this.activeTicks + this.despawnTicks;
	}

	public float getWidth() {
		return this.width;
	}

	public float getHeight() {
		return this.height;
	}

	/**
	 * Only two pairs are special-cased: SENKAIMON opened from Soul Society and GARGANTA opened
	 * from Hueco Mundo both lead to the overworld. Every other combination, including a null
	 * current dimension, returns the default destination.
	 */
	public ResourceKey<Level> resolveDestination(ResourceKey<Level> currentDimension) {
		if (this == SENKAIMON && BleachDimensions.SOUL_SOCIETY.equals(currentDimension)) {
			return Level.OVERWORLD;
		}
		if (this == GARGANTA && BleachDimensions.HUECO_MUNDO.equals(currentDimension)) {
			return Level.OVERWORLD;
		}
		return this.defaultDestination;
	}

	/**
	 * Performs a linear scan over the constants. An unknown index such as 7 or -1 falls back to
	 * SENKAIMON instead of returning null.
	 */
	public static PortalType byIndex(int index) {
		for (PortalType type : values()) {
			if (type.index == index) {
				return type;
			}
		}
		return SENKAIMON;
	}
}
