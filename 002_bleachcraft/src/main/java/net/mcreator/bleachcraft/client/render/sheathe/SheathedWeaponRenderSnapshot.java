/*
 * Carries the render facts for one player's stowed weapon: identity, suppression reason, drawn
 * state, sheathe descriptors, colors, embedded weapon state and Quincy parts. The constructor
 * normalizes its input, turning null strings into "" and null suppression into
 * NO_SUPPORTED_WEAPON. It also forces every color fully opaque and makes an unmodifiable copy of
 * the Quincy list. drawnOut and slung are the only mutable fields; they start at 0 and are set
 * afterwards through chaining setters that clamp into [0, 1]. The snapshot is visible only when
 * suppression is NONE.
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
 * Render-only facts for a stowed held weapon.
 */
public final class SheathedWeaponRenderSnapshot {
    /**
     * Required; the constructor throws NullPointerException when it is null.
     */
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
     * Not final: these keep 0.0 until withDrawnOut or withSlung change them on this same instance
     * after construction.
     */
    private double drawnOut;
    private double slung;

    SheathedWeaponRenderSnapshot(
        UUID playerId,
        int entityId,
        Suppression suppression,
        boolean drawn,
        String race,
        String sheatheType,
        String sheatheLayout,
        Identifier sheatheModel,
        Identifier sheatheTexture,
        String sheatheRoot,
        boolean accessoryTint,
        int baseColor,
        int accessoryColor,
        int wrapColor,
        ZanpakutoVisualState embeddedZanpakuto,
        Identifier fixedEmbeddedItem,
        ItemStackRenderState fixedEmbeddedItemState,
        List<QuincyPart> quincyParts
    ) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.entityId = entityId;
        // A missing reason defaults to a hiding value, so a null suppression can never make the
        // snapshot visible.
        this.suppression = suppression == null ? Suppression.NO_SUPPORTED_WEAPON : suppression;
        this.drawn = drawn;
        this.race = race == null ? "" : race;
        this.sheatheType = sheatheType == null ? "" : sheatheType;
        this.sheatheLayout = sheatheLayout == null ? "" : sheatheLayout;
        this.sheatheModel = sheatheModel;
        this.sheatheTexture = sheatheTexture;
        this.sheatheRoot = sheatheRoot == null ? "" : sheatheRoot;
        this.accessoryTint = accessoryTint;
        // Alpha is forced to 0xff and the RGB bits are kept, for example 0x00336699 becomes
        // 0xff336699.
        this.baseColor = opaque(baseColor);
        this.accessoryColor = opaque(accessoryColor);
        this.wrapColor = opaque(wrapColor);
        this.embeddedZanpakuto = embeddedZanpakuto;
        this.fixedEmbeddedItem = fixedEmbeddedItem;
        this.fixedEmbeddedItemState = fixedEmbeddedItemState;
        // List.copyOf returns an unmodifiable list and throws NullPointerException if any part is
        // null.
        this.quincyParts = quincyParts == null ? List.of() : List.copyOf(quincyParts);
    }

    /**
     * Builds an empty snapshot with white colors and drawn false. It is hidden only when reason is
     * not NONE; a null reason becomes NO_SUPPORTED_WEAPON.
     */
    public static SheathedWeaponRenderSnapshot hidden(UUID playerId, int entityId, Suppression reason) {
        return new SheathedWeaponRenderSnapshot(playerId, entityId, reason, false, "", "", "", null, null, "", false, 0xffffffff, 0xffffffff, 0xffffffff, null, null, null, List.of());
    }

    public UUID playerId() { return playerId; }

    public int entityId() { return entityId; }

    public Suppression suppression() { return suppression; }

    /**
     * Every other Suppression value, including each named override, hides the weapon.
     */
    public boolean visible() { return suppression == Suppression.NONE; }

    public boolean drawn() { return drawn; }

    public boolean weaponSheathed() { return !drawn; }

    /** Drawn-out share, clamped to [0, 1]. */
    public double drawnOut() { return drawnOut; }

    /**
     * Non-finite input becomes 0 and the rest is clamped, for example 1.4 gives 1.0, -0.2 gives
     * 0.0 and NaN gives 0.0. It returns this for chaining.
     */
    SheathedWeaponRenderSnapshot withDrawnOut(double share) {
        drawnOut = Double.isFinite(share) ? Math.max(0.0D, Math.min(1.0D, share)) : 0.0D;
        return this;
    }

    /** Stowed-posture weight, clamped to [0, 1]. */
    public double slung() { return slung; }

    /**
     * Same clamping as withDrawnOut, for example 2.0 gives 1.0 and infinity gives 0.0.
     */
    SheathedWeaponRenderSnapshot withSlung(double weight) {
        slung = Double.isFinite(weight) ? Math.max(0.0D, Math.min(1.0D, weight)) : 0.0D;
        return this;
    }

    public String race() { return race; }

    public String sheatheType() { return sheatheType; }

    public String sheatheLayout() { return sheatheLayout; }

    public Identifier sheatheModel() { return sheatheModel; }

    public Identifier sheatheTexture() { return sheatheTexture; }

    public String sheatheRoot() { return sheatheRoot; }

    public boolean accessoryTint() { return accessoryTint; }

    public int baseColor() { return baseColor; }

    public int accessoryColor() { return accessoryColor; }

    public int wrapColor() { return wrapColor; }

    public ZanpakutoVisualState embeddedZanpakuto() { return embeddedZanpakuto; }

    public Identifier fixedEmbeddedItem() { return fixedEmbeddedItem; }

    public ItemStackRenderState fixedEmbeddedItemState() { return fixedEmbeddedItemState; }

    public List<QuincyPart> quincyParts() { return quincyParts; }

    /**
     * True only when the weapon is not drawn and an embedded zanpakuto or fixed item render state
     * is present; a fixedEmbeddedItem identifier alone does not count.
     */
    public boolean hasEmbeddedWeapon() {
        return weaponSheathed()
            && (embeddedZanpakuto != null || fixedEmbeddedItemState != null);
    }

    public enum Suppression {
        NONE,
        NO_SUPPORTED_WEAPON,
        NONE_SELECTED,
        NONHUMANOID_HOLLOW,
        LOS_LOBOS_OVERRIDE,
        PANTERA_OVERRIDE,
        TIBURON_OVERRIDE,
        TIGRE_OVERRIDE,
        GIRALDA_OVERRIDE
    }

    /**
     * Pairs a Quincy stow visual with its optional item state, reiatsu material and camera
     * distance. visual and lightAnchor must be non-null.
     */
    public static final class QuincyPart {
        private final QuincyStowRenderPolicy.Part visual;
        private final ItemStackRenderState anchoredItemState;
        private final ReiatsuMaterialState reiatsuMaterial;
        private final ReiatsuLightAnchor lightAnchor;
        private final double distanceToCameraSq;

        /** Part without reiatsu material or light anchor. */
        public QuincyPart(
            QuincyStowRenderPolicy.Part visual,
            ItemStackRenderState anchoredItemState
        ) {
            // Defaults to no material, ReiatsuLightAnchor.none() and a camera distance of 0.
            this(visual, anchoredItemState, null, ReiatsuLightAnchor.none(), 0.0D);
        }

        public QuincyPart(
            QuincyStowRenderPolicy.Part visual,
            ItemStackRenderState anchoredItemState,
            ReiatsuMaterialState reiatsuMaterial,
            ReiatsuLightAnchor lightAnchor,
            double distanceToCameraSq
        ) {
            this.visual = Objects.requireNonNull(visual, "visual");
            this.anchoredItemState = anchoredItemState;
            this.reiatsuMaterial = reiatsuMaterial;
            this.lightAnchor = Objects.requireNonNull(lightAnchor, "lightAnchor");
            this.distanceToCameraSq = distanceToCameraSq;
        }

        public QuincyStowRenderPolicy.Part visual() { return visual; }

        ItemStackRenderState anchoredItemState() { return anchoredItemState; }

        ReiatsuMaterialState reiatsuMaterial() { return reiatsuMaterial; }

        ReiatsuLightAnchor lightAnchor() { return lightAnchor; }

        double distanceToCameraSq() { return distanceToCameraSq; }
    }

    /**
     * Keeps the low 24 RGB bits and sets alpha to 0xff, so 0xffffffff stays 0xffffffff.
     */
    private static int opaque(int color) {
        return 0xff000000 | (color & 0x00ffffff);
    }
}
