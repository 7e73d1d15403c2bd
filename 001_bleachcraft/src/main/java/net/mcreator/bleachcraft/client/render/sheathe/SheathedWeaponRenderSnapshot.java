/*
 * Holds one player's sheathed-weapon render decisions as an immutable value. The constructor turns
 * null strings into empty ones, null suppression into NO_SUPPORTED_WEAPON and a null part list
 * into an empty list, forces all three colors opaque, and copies the Quincy parts. hidden() builds
 * a snapshot that carries only an identity and a reason. Derived queries combine the drawn flag
 * with the embedded-weapon fields. QuincyPart pairs one stow-policy part with its item render
 * state, reiatsu material, light anchor and squared camera distance.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuLightAnchor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;

/**
 * Immutable per-player sheathing decisions.
 */
public final class SheathedWeaponRenderSnapshot {

	/**
	 * NONE is the only value for which visible() returns true; every other value records why
	 * nothing is drawn.
	 */
	public enum Suppression {
		NONE, NO_SUPPORTED_WEAPON, NONE_SELECTED, NONHUMANOID_HOLLOW, LOS_LOBOS_OVERRIDE, PANTERA_OVERRIDE, TIBURON_OVERRIDE
	}

	private final UUID playerId;
	private final int entityId;
	private final Suppression suppression;
	private final boolean drawn;
	private final String race;
	private final String sheatheType;
	private final String sheatheLayout;
	private final Identifier sheatheModel;
	private final Identifier sheatheTexture;
	private final String sheatheRoot;
	private final boolean accessoryTint;
	private final int baseColor;
	private final int accessoryColor;
	private final int wrapColor;
	private final ZanpakutoVisualState embeddedZanpakuto;
	private final Identifier fixedEmbeddedItem;
	private final ItemStackRenderState fixedEmbeddedItemState;
	private final List<QuincyPart> quincyParts;

	/**
	 * playerId is required and a null throws NullPointerException; the model, texture, embedded
	 * zanpakuto and fixed item fields may stay null.
	 */
	SheathedWeaponRenderSnapshot(UUID playerId, int entityId, Suppression suppression, boolean drawn, String race, String sheatheType, String sheatheLayout, Identifier sheatheModel, Identifier sheatheTexture, String sheatheRoot, boolean accessoryTint, int baseColor, int accessoryColor, int wrapColor, ZanpakutoVisualState embeddedZanpakuto, Identifier fixedEmbeddedItem, ItemStackRenderState fixedEmbeddedItemState,
			List<QuincyPart> quincyParts) {
		this.playerId = Objects.requireNonNull(playerId, "playerId");
		this.entityId = entityId;
		// A missing reason falls back to a hidden state, NO_SUPPORTED_WEAPON, rather than to NONE,
		// so an incomplete snapshot never shows a sheathe.
		this.suppression = suppression == null ? Suppression.NO_SUPPORTED_WEAPON : suppression;
		this.drawn = drawn;
		this.race = race == null ? "" : race;
		this.sheatheType = sheatheType == null ? "" : sheatheType;
		this.sheatheLayout = sheatheLayout == null ? "" : sheatheLayout;
		this.sheatheModel = sheatheModel;
		this.sheatheTexture = sheatheTexture;
		this.sheatheRoot = sheatheRoot == null ? "" : sheatheRoot;
		this.accessoryTint = accessoryTint;
		// Alpha is overwritten and RGB kept, so 0x00123456 is stored as 0xff123456.
		this.baseColor = opaque(baseColor);
		this.accessoryColor = opaque(accessoryColor);
		this.wrapColor = opaque(wrapColor);
		this.embeddedZanpakuto = embeddedZanpakuto;
		this.fixedEmbeddedItem = fixedEmbeddedItem;
		this.fixedEmbeddedItemState = fixedEmbeddedItemState;
		// List.copyOf returns an unmodifiable copy and throws on null elements, so later changes
		// to the caller's list do not reach the snapshot.
		this.quincyParts = quincyParts == null ? List.of() : List.copyOf(quincyParts);
	}

	/**
	 * Each -1 color passes through opaque() unchanged as 0xffffffff. A null reason becomes
	 * NO_SUPPORTED_WEAPON through the constructor.
	 */
	public static SheathedWeaponRenderSnapshot hidden(UUID playerId, int entityId, Suppression reason) {
		return new SheathedWeaponRenderSnapshot(playerId, entityId, reason, false, "", "", "", null, null, "", false, -1, -1, -1, null, null, null, List.of());
	}

	public UUID playerId() {
		return playerId;
	}

	public int entityId() {
		return entityId;
	}

	public Suppression suppression() {
		return suppression;
	}

	public boolean visible() {
		return suppression == Suppression.NONE;
	}

	public boolean drawn() {
		return drawn;
	}

	/**
	 * The drawn flag is ignored here. A null tier counts as released, because
	 * "sealed".equals(null) is false.
	 */
	public boolean releasedKatana() {
		return embeddedZanpakuto != null && !embeddedZanpakuto.usesGreatswordModel() && !"sealed".equals(embeddedZanpakuto.tier());
	}

	public boolean weaponSheathed() {
		return !drawn;
	}

	public String race() {
		return race;
	}

	public String sheatheType() {
		return sheatheType;
	}

	public String sheatheLayout() {
		return sheatheLayout;
	}

	public Identifier sheatheModel() {
		return sheatheModel;
	}

	public Identifier sheatheTexture() {
		return sheatheTexture;
	}

	public String sheatheRoot() {
		return sheatheRoot;
	}

	public boolean accessoryTint() {
		return accessoryTint;
	}

	public int baseColor() {
		return baseColor;
	}

	public int accessoryColor() {
		return accessoryColor;
	}

	public int wrapColor() {
		return wrapColor;
	}

	public ZanpakutoVisualState embeddedZanpakuto() {
		return embeddedZanpakuto;
	}

	public Identifier fixedEmbeddedItem() {
		return fixedEmbeddedItem;
	}

	public ItemStackRenderState fixedEmbeddedItemState() {
		return fixedEmbeddedItemState;
	}

	public List<QuincyPart> quincyParts() {
		return quincyParts;
	}

	/**
	 * Requires the weapon to be sheathed (not drawn). A fixedEmbeddedItem identifier without a
	 * fixedEmbeddedItemState does not count as an embedded weapon.
	 */
	public boolean hasEmbeddedWeapon() {
		return weaponSheathed() && (embeddedZanpakuto != null || fixedEmbeddedItemState != null);
	}

	public static final class QuincyPart {
		private final QuincyStowRenderPolicy.Part visual;
		private final ItemStackRenderState anchoredItemState;
		private final ReiatsuMaterialState reiatsuMaterial;
		private final ReiatsuLightAnchor lightAnchor;
		private final double distanceToCameraSq;

		/**
		 * Defaults to no reiatsu material, ReiatsuLightAnchor.none() and a camera distance of 0.0.
		 */
		public QuincyPart(QuincyStowRenderPolicy.Part visual, ItemStackRenderState anchoredItemState) {
			this(visual, anchoredItemState, null, ReiatsuLightAnchor.none(), 0.0);
		}

		/**
		 * visual and lightAnchor must be non-null, while anchoredItemState and reiatsuMaterial may
		 * be null.
		 */
		public QuincyPart(QuincyStowRenderPolicy.Part visual, ItemStackRenderState anchoredItemState, ReiatsuMaterialState reiatsuMaterial, ReiatsuLightAnchor lightAnchor, double distanceToCameraSq) {
			this.visual = Objects.requireNonNull(visual, "visual");
			this.anchoredItemState = anchoredItemState;
			this.reiatsuMaterial = reiatsuMaterial;
			this.lightAnchor = Objects.requireNonNull(lightAnchor, "lightAnchor");
			this.distanceToCameraSq = distanceToCameraSq;
		}

		public QuincyStowRenderPolicy.Part visual() {
			return visual;
		}

		ItemStackRenderState anchoredItemState() {
			return anchoredItemState;
		}

		ReiatsuMaterialState reiatsuMaterial() {
			return reiatsuMaterial;
		}

		ReiatsuLightAnchor lightAnchor() {
			return lightAnchor;
		}

		double distanceToCameraSq() {
			return distanceToCameraSq;
		}
	}

	/**
	 * Keeps the low 24 RGB bits and sets the top byte to 0xff, so any input alpha, including
	 * negative ints, becomes fully opaque.
	 */
	private static int opaque(int color) {
		return 0xff000000 | (color & 0x00ffffff);
	}
}
