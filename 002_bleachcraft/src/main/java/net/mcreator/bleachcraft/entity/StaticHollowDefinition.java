/*
 * Holds the fixed stats and asset naming for each static hollow type. Each constant feeds base
 * attributes such as health, damage, speed, armor, range, step height, flying speed, experience,
 * render scale and shadow radius. It also supplies the names used to find the model, texture and
 * animation clips. The shorter constructor defaults the asset name to the registry name and uses
 * an empty clip prefix. maxHealth() scales the stored value, and loopClip applies per-model
 * renames to ambient clip names.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.resources.Identifier;

public enum StaticHollowDefinition {
	/**
	 * The columns are registry name, display name, base health, attack, movement speed, armor,
	 * knockback resistance, follow range, step height, flying speed, experience, render scale and
	 * shadow radius. Some entries add an asset name and a clip prefix.
	 */
	DEMI_MINDLESS("hollow_demi_mindless", "Mindless Hollow", 20.0D, 4.0D, 0.27D, 1.0D, 0.05D, 112.0D, 0.60D, 0.0D, 5, 0.42F, 0.45F),
	SCORPION("hollow_scorpion", "Scorpion Hollow", 28.0D, 5.0D, 0.26D, 1.0D, 0.08D, 76.0D, 0.90D, 0.0D, 7, 1.00F, 0.55F),
	/**
	 * Mosquito is the only entry with a nonzero flying speed, 0.30.
	 */
	MOSQUITO("hollow_mosquito", "Mosquito Hollow", 22.0D, 2.0D, 0.30D, 0.0D, 0.02D, 72.0D, 1.00D, 0.30D, 6, 1.00F, 0.35F),
	ADJUCHA_TENTACLES("hollow_adjucha_tentacles", "Tentacle Adjucha", 85.0D, 9.0D, 0.27D, 4.0D, 0.20D, 48.0D, 1.15D, 0.0D, 18, 1.00F, 0.85F),
	ADJUCHA_HORNED("hollow_adjucha_horned", "Horned Adjucha", 95.0D, 11.0D, 0.29D, 5.0D, 0.25D, 48.0D, 1.15D, 0.0D, 20, 1.00F, 0.75F),
	/**
	 * clip("idle") here gives "animation.hollow_adjucha_remake.idle", and the model and animation
	 * load from "hollow_adjucha_remake".
	 */
	ADJUCHA_MASKED("hollow_adjucha_masked", "Masked Adjuchas", 95.0D, 11.0D, 0.29D, 5.0D, 0.25D, 48.0D, 1.15D, 0.0D, 20, 1.00F, 0.60F,
			"hollow_adjucha_remake", "animation.hollow_adjucha_remake."),
	/**
	 * Panther loads "hollow_grimmjow" with an empty clip prefix, so clip names pass through
	 * unprefixed.
	 */
	ADJUCHA_PANTHER("hollow_adjucha_panther", "Panther Adjuchas", 85.0D, 11.0D, 0.32D, 4.0D, 0.20D, 48.0D, 1.15D, 0.0D, 20, 0.90F, 0.75F,
			"hollow_grimmjow", ""),
	CYCLOPS("hollow_cyclops", "Cyclops Hollow", 32.0D, 6.0D, 0.24D, 2.0D, 0.10D, 72.0D, 0.60D, 0.0D, 8, 0.42F, 0.55F),
	VASTO_WATER("hollow_vasto_water", "Water Vasto Lorde", 150.0D, 16.0D, 0.33D, 12.0D, 0.70D, 64.0D, 1.00D, 0.0D, 60, 1.00F, 0.75F,
			"vasto_water_lorde", "animation.vastolorde_water."),
	VASTO_WHITE("hollow_vasto_white", "White Vasto Lorde", 150.0D, 16.0D, 0.35D, 12.0D, 0.70D, 64.0D, 1.00D, 0.0D, 60, 1.00F, 0.75F,
			"vastolorde_white", ""),
	BOSS_DEMON("hollow_boss_demon", "Hollow Demon Boss", 900.0D, 24.0D, 0.63375D, 12.0D, 0.75D, 96.0D, 2.25D, 0.0D, 50, 1.00F, 1.25F);

	private final String registryName;
	private final String displayName;
	private final double maxHealth;
	private final double attackDamage;
	private final double movementSpeed;
	private final double armor;
	private final double knockbackResistance;
	private final double followRange;
	private final double stepHeight;
	private final double flyingSpeed;
	private final int experience;
	private final float renderScale;
	private final float shadowRadius;
	// Asset file names under assets/bleachcraft/ do not always match the registry name.
	private final String assetName;
	private final String clipPrefix;

	/**
	 * Applied only when the value is read, so the table above stores half the real health.
	 */
	public static final double HEALTH_MULTIPLIER = 2.0D;

	StaticHollowDefinition(String registryName, String displayName, double maxHealth, double attackDamage, double movementSpeed,
			double armor, double knockbackResistance, double followRange, double stepHeight, double flyingSpeed,
			int experience, float renderScale, float shadowRadius) {
		// With the asset name equal to the registry name and an empty prefix, clip(name) returns
		// name unchanged.
		this(registryName, displayName, maxHealth, attackDamage, movementSpeed, armor, knockbackResistance, followRange, stepHeight, flyingSpeed, experience,
				renderScale, shadowRadius, registryName, "");
	}

	StaticHollowDefinition(String registryName, String displayName, double maxHealth, double attackDamage, double movementSpeed,
			double armor, double knockbackResistance, double followRange, double stepHeight, double flyingSpeed,
			int experience, float renderScale, float shadowRadius, String assetName, String clipPrefix) {
		this.assetName = assetName;
		this.clipPrefix = clipPrefix;
		this.registryName = registryName;
		this.displayName = displayName;
		this.maxHealth = maxHealth;
		this.attackDamage = attackDamage;
		this.movementSpeed = movementSpeed;
		this.armor = armor;
		this.knockbackResistance = knockbackResistance;
		this.followRange = followRange;
		this.stepHeight = stepHeight;
		this.flyingSpeed = flyingSpeed;
		this.experience = experience;
		this.renderScale = renderScale;
		this.shadowRadius = shadowRadius;
	}

	public String registryName() {
		return registryName;
	}

	public String displayName() {
		return displayName;
	}

	public double maxHealth() {
		// For example, a Vasto's 150 becomes 300 and the demon boss's 900 becomes 1800.
		return maxHealth * HEALTH_MULTIPLIER;
	}

	public double attackDamage() {
		return attackDamage;
	}

	public double movementSpeed() {
		return movementSpeed;
	}

	public double armor() {
		return armor;
	}

	public double knockbackResistance() {
		return knockbackResistance;
	}

	public double followRange() {
		return followRange;
	}

	public double stepHeight() {
		return stepHeight;
	}

	public double flyingSpeed() {
		return flyingSpeed;
	}

	public int experience() {
		return experience;
	}

	public float renderScale() {
		return renderScale;
	}

	public float shadowRadius() {
		return shadowRadius;
	}

	public Identifier modelLocation() {
		// The model and the animation share one identifier, "bleachcraft:<assetName>", with no
		// folder or extension added here.
		return Identifier.fromNamespaceAndPath("bleachcraft", assetName);
	}

	public Identifier textureLocation() {
		// Panther is the only entry whose texture differs from its asset name. Water Vasto, for
		// example, resolves to "textures/hollows/vasto_water_lorde.png".
		String texture = this == ADJUCHA_PANTHER ? "hollow_adjucha_grimmjow" : assetName;
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/hollows/" + texture + ".png");
	}

	public Identifier animationLocation() {
		return Identifier.fromNamespaceAndPath("bleachcraft", assetName);
	}

	public String clip(String name) {
		// Plain concatenation with no separator added, so the prefix must carry its own trailing
		// dot.
		return clipPrefix + name;
	}

	/**
	 * The idle/walking clip ids, which differ per model. Panther names its ambient
	 * clips "waiting"/"walking"; the default set is idle/walk. The White Vasto clips
	 * carry a "wv_" prefix instead of the clip prefix.
	 */
	public String loopClip(String name) {
		if (this == ADJUCHA_PANTHER) {
			return "idle".equals(name) ? "waiting" : "walk".equals(name) ? "walking" : name;
		}
		// Water Vasto maps "walk" to "animation.vastolorde_water.walk". Entries with an empty
		// prefix return the name unchanged.
		return this == VASTO_WHITE ? "wv_" + name : clip(name);
	}

	/** True for any of the Adjuchas variants. */
	public boolean isAdjuchas() {
		return this == ADJUCHA_TENTACLES || this == ADJUCHA_HORNED
				|| this == ADJUCHA_MASKED || this == ADJUCHA_PANTHER;
	}

	/** True for the Water and White Vasto Lorde. */
	public boolean isVasto() {
		return this == VASTO_WATER || this == VASTO_WHITE;
	}
}
