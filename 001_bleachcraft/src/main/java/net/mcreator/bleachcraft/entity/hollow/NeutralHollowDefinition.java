/*
 * Each constant holds one neutral hollow's id, display name and hitbox width and height. The
 * methods derive its registry name and asset locations from the id, and return base stats, most of
 * which are the same fixed values for both constants.
 */
package net.mcreator.bleachcraft.entity.hollow;

import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowClassification;
import net.mcreator.bleachcraft.entity.classification.HollowRank;
import net.minecraft.resources.Identifier;

/**
 * Definition of a neutral-faction hollow: its id, display name, size, base
 * stats and asset locations.
 */
public enum NeutralHollowDefinition {
	PESCHE("pesche", "Pesche", 1.25F, 3.5F),
	DONDOCHAKKA("dondochakka", "Dondochakka", 3.5F, 4.0F);

	private final String name;
	private final String displayName;
	private final float width;
	private final float height;

	NeutralHollowDefinition(String name, String displayName, float width, float height) {
		this.name = name;
		this.displayName = displayName;
		this.width = width;
		this.height = height;
	}

	/** Registry path. */
	public String registryName() {
		// Prefixed id, e.g. PESCHE gives "hollow_pesche". The model, animation and texture
		// locations all build on this value.
		return "hollow_" + this.name;
	}

	public String displayName() {
		return this.displayName;
	}

	public float width() {
		return this.width;
	}

	public float height() {
		return this.height;
	}

	public float shadowRadius() {
		// Half the width, so PESCHE casts a 0.625 shadow and DONDOCHAKKA a 1.75 one.
		return this.width / 2.0F;
	}

	public double maxHealth() {
		return 500.0D;
	}

	/** Melee punch damage. */
	public double attackDamage() {
		// Damage is looked up per constant in DuoTuning rather than stored in the enum fields.
		return DuoTuning.punch(this);
	}

	public double movementSpeed() {
		return 0.3D;
	}

	public double followRange() {
		return 32.0D;
	}

	public double stepHeight() {
		return 0.6D;
	}

	/** GeckoLib model location. */
	public Identifier modelLocation() {
		return resource(this.registryName());
	}

	public Identifier textureLocation() {
		return resource("textures/hollows/" + this.registryName() + ".png");
	}

	public Identifier animationLocation() {
		return resource(this.registryName());
	}

	public String animationKey(String clip) {
		// Uses the bare id, not the registry name: animationKey("walk") on PESCHE gives
		// "animation.pesche.walk". An empty clip yields the prefix that NeutralDuoPose hands to
		// its samplers.
		return "animation." + this.name + "." + clip;
	}

	/** Neutral characters are plain Adjuchas. */
	public HollowClassification classification() {
		// A new classification record is built on each call.
		return new HollowClassification(HollowRank.ADJUCHA, BossCategory.ORDINARY);
	}

	private static Identifier resource(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
