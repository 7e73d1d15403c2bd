package net.mcreator.bleachcraft.block.furniture;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** What a piece of {@code mount="wall"} furniture hangs on the wall as. */
public enum Mount implements StringRepresentable {
    NONE,
    KATANA,
    WAKIZASHI,
    TANTO,
    TACHI,
    KODACHI,
    ZANPAKUTO,
    NODACHI,
    NAGINATA,
    YARI,
    YUMI,
    KASA,
    ONI_MASK,
    HANNYA_MASK,
    TESSEN,
    JUZU,
    KISERU,
    SCROLL_CASE,
    LANTERN,
    QUIVER,
    // Posed variants: drawn blades and cloth-covered polearms
    KATANA_DRAWN,
    WAKIZASHI_DRAWN,
    TANTO_DRAWN,
    TACHI_DRAWN,
    KODACHI_DRAWN,
    ZANPAKUTO_DRAWN,
    NODACHI_DRAWN,
    NAGINATA_COVERED,
    YARI_COVERED;

    private static final String DRAWN = "_drawn", COVERED = "_covered";

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lowercase form the same under every default locale, so ids like
        // "katana" always match.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** The plain form of this piece: a drawn sword maps to its sheathed base. */
    public Mount base() {
        // KATANA_DRAWN gives "katana_drawn", then "katana", then KATANA; a name with neither
        // suffix returns itself.
        String n = getSerializedName();
        for (String suffix : new String[] {DRAWN, COVERED}) {
            if (n.endsWith(suffix)) return Mount.of(n.substring(0, n.length() - suffix.length()));
        }
        return this;
    }

    /** The piece you get back when you grab this one: a drawn blade sheathes, a sheathed one draws */
    public @Nullable Mount toggled() {
        // NONE has nothing to toggle.
        if (this == NONE) return null;
        if (base() != this) return base();
        // A base tries its _drawn form first, then _covered: KATANA gives KATANA_DRAWN, NAGINATA
        // gives NAGINATA_COVERED, and LANTERN gives null.
        return Mount.of(getSerializedName() + DRAWN) != null
                ? Mount.of(getSerializedName() + DRAWN)
                : Mount.of(getSerializedName() + COVERED);
    }

    /** True for the posed (drawn / cloth-covered) variants */
    public boolean posed() {
        return base() != this;
    }

    public static @Nullable Mount of(@Nullable String id) {
        if (id == null) return null;
        // Null or an unknown id gives null.
        for (Mount m : values()) if (m.getSerializedName().equals(id)) return m;
        return null;
    }

    /** The decor item of this piece's base form */
    public @Nullable Item item() {
        if (this == NONE) return null;
        // Posed variants share their base's "decor_" item.
        return BuiltInRegistries.ITEM.getValue(FurnitureBlockFactory.id("decor_" + base().getSerializedName()));
    }

    /** The mount of a given furniture item, if it hangs on a wall */
    public static @Nullable Mount forItem(Item item) {
        if (item instanceof BlockItem b && b.getBlock() instanceof FacingFurnitureBlock f)
            return Mount.of(f.design().decor().mountAs());
        return null;
    }
}
