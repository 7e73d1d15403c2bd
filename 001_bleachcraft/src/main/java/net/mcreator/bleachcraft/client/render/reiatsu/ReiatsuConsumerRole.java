package net.mcreator.bleachcraft.client.render.reiatsu;

/**
 * Roles of Reiatsu consumers; each tells whether the role may customize its profile.
 */
public enum ReiatsuConsumerRole {
	/**
	 * Only BOW, SPIRIT_WEAPON, PROJECTILE and VOLLSTANDIG allow profile customization.
	 */
	GENERIC(false),
	BOW(true),
	SPIRIT_WEAPON(true),
	PROJECTILE(true),
	VOLLSTANDIG(true),
	BLUT_VENE(false),
	TRANSLUCENT_SHELL(false),
	RANSOTENGAI(false),
	LETZT_STIL_WING(false);

	private final boolean profileCustomizationEnabled;

	ReiatsuConsumerRole(boolean profileCustomizationEnabled) {
		this.profileCustomizationEnabled = profileCustomizationEnabled;
	}

	public boolean profileCustomizationEnabled() {
		return profileCustomizationEnabled;
	}
}
