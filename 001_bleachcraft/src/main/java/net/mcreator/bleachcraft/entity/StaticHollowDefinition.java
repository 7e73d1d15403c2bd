/*
 * Fixed stat table for hollow mob types: each constant supplies a registry name, a display name,
 * base attributes, experience and render scale and shadow size. Every accessor returns its stored
 * value unchanged except maxHealth, which doubles the base health. The model, texture and
 * animation identifiers are all built from the registry name in the "bleachcraft" namespace.
 */
package net.mcreator.bleachcraft.entity;

import net.minecraft.resources.Identifier;

public enum StaticHollowDefinition {

	/**
	 * Argument order follows the constructor: health, attack, speed, armor, knockback resistance,
	 * follow range, step height, flying speed, experience, render scale, shadow radius.
	 */
	DEMI_MINDLESS("hollow_demi_mindless", "Mindless Hollow", 20, 4, 0.27, 1, 0.05D, 112, 0.60D, 0.0D, 5, 0.42F, 0.45F),
	SCORPION("hollow_scorpion", "Scorpion Hollow", 28, 5, 0.26, 1, 0.08D, 76, 0.90D, 0.0D, 7, 1.0F, 0.55F),
	MOSQUITO("hollow_mosquito", "Mosquito Hollow", 22, 2, 0.30, 0, 0.02D, 72, 1.00D, 0.30D, 6, 1.0F, 0.35F),
	ADJUCHA_TENTACLES("hollow_adjucha_tentacles", "Tentacle Adjucha", 85, 9, 0.27, 4, 0.20D, 48, 1.15D, 0.0D, 18, 1.0F, 0.85F),
	ADJUCHA_HORNED("hollow_adjucha_horned", "Horned Adjucha", 95, 11, 0.29, 5, 0.25D, 48, 1.15D, 0.0D, 20, 1.0F, 0.75F),
	CYCLOPS("hollow_cyclops", "Cyclops Hollow", 32, 6, 0.24, 2, 0.10D, 72, 0.60D, 0.0D, 8, 0.42F, 0.55F),
	BOSS_DEMON("hollow_boss_demon", "Hollow Demon Boss", 900, 24, 0.63375D, 12, 0.75D, 96, 2.25D, 0.0D, 50, 1.0F, 1.25F);

	/**
	 * Used only by maxHealth: base 20 becomes 40, and the boss's 900 becomes 1800.
	 */
	public static final double HEALTH_MULTIPLIER = 2.0D;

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

	StaticHollowDefinition(String registryName, String displayName, double maxHealth, double attackDamage, double movementSpeed, double armor, double knockbackResistance, double followRange,
			double stepHeight, double flyingSpeed, int experience, float renderScale, float shadowRadius) {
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
		return this.registryName;
	}

	public String displayName() {
		return this.displayName;
	}

	/**
	 * Base health times HEALTH_MULTIPLIER; SCORPION's 28 is returned as 56.
	 */
	public double maxHealth() {
		return this.maxHealth * HEALTH_MULTIPLIER;
	}

	public double attackDamage() {
		return this.attackDamage;
	}

	public double movementSpeed() {
		return this.movementSpeed;
	}

	public double armor() {
		return this.armor;
	}

	public double knockbackResistance() {
		return this.knockbackResistance;
	}

	public double followRange() {
		return this.followRange;
	}

	public double stepHeight() {
		return this.stepHeight;
	}

	public double flyingSpeed() {
		return this.flyingSpeed;
	}

	public int experience() {
		return this.experience;
	}

	public float renderScale() {
		return this.renderScale;
	}

	public float shadowRadius() {
		return this.shadowRadius;
	}

	/**
	 * Model and animation share the same identifier, which is the registry name in the
	 * "bleachcraft" namespace.
	 */
	public Identifier modelLocation() {
		return Identifier.fromNamespaceAndPath("bleachcraft", this.registryName);
	}

	/**
	 * For example, "bleachcraft:textures/hollows/hollow_scorpion.png" for SCORPION.
	 */
	public Identifier textureLocation() {
		return Identifier.fromNamespaceAndPath("bleachcraft", "textures/hollows/" + this.registryName + ".png");
	}

	public Identifier animationLocation() {
		return Identifier.fromNamespaceAndPath("bleachcraft", this.registryName);
	}
}
